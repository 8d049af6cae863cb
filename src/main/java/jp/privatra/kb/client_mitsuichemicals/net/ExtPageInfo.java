/*
 * Holds the external-page whitelist for one version. It has two lists: domain-and-port pairs, and
 * exact URLs. Plain URLs are stored as given. When the port is the default one, the same URL
 * without the port is stored too. Getters return array snapshots of the lists. An integer settings
 * value is kept alongside, starting at 0.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.agent.AgentUtils;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
  * 外部ページのURL格納陣。
  * 
  * 
  */
public class ExtPageInfo {
	private static final String TAG = "ExtPageInfo";

	// ホワイトリスト（ドメイン指定対応）
	private ArrayList<AllowedExtPageDomain> alloweddomainlist = null;
	
	// ホワイトリスト（完全一致対応）
	private ArrayList<String> allowedurlList = null;
	
	// みなし公開バージョン
	private String version = null;
	
	// 外部ページ設定
	private int extPageSettings = 0;

	
	/** コンストラクタ. */
	public ExtPageInfo(String version) {
		this.version = version;
		alloweddomainlist = new ArrayList<AllowedExtPageDomain>();
		allowedurlList = new ArrayList<String>();
	}
	
	/** 外部ページホワイトリスト（リソース部対応）のドメインを登録する */
	public void addAllowedDomain(String domain, String port){
		Log.d(TAG, "[Called] addAllowedDomain(url=" + domain + ")");
		
		// Domain and port are stored as plain strings with no parsing or duplicate check.
		alloweddomainlist.add(new AllowedExtPageDomain(domain,port));
	}
	
	/** 外部ページホワイトリス（リソース部対応）のURLを登録する */
	public void  addAllowedURL(String url){
		Log.d(TAG, "[Called] addAllowedURL(url=" + url + ")");
		
		// urlに登録
		allowedurlList.add(url);
		
		// デフォルトポートの場合,port指定部分を削除したURLも登録する
		if (AgentUtils.isDefaultPortURL(url)){
			// When AgentUtils reports a default port, the form returned by deleteDefaultPortURL is
			// stored as well. The list then holds both spellings of the same URL.
			allowedurlList.add(AgentUtils.deleteDefaultPortURL(url));
		}
	}
	
	/** 外部ページホワイトリス（リソース部対応）のドメインのリストを取得する */
	public AllowedExtPageDomain[] getAllowedDomain(){
		Log.d(TAG, "[Called] getAllowedDomain()");
		// toArray builds a new array, so callers can change the result without changing the list.
		return(alloweddomainlist.toArray(new AllowedExtPageDomain[0]));
	}
	
	/** 外部ページホワイトリス（リソース部対応）のURLのリストを取得する */
	public String[] getAllowedURL(){
		Log.d(TAG, "[Called] getAllowedURL()");
		return(allowedurlList.toArray(new String[0]));
	}
	
	/** みなし公開対応 version を取得 */
	public String getVersion(){
		Log.d(TAG, "[Called] getVersion()");
		return version;
	}
	
	/** 外部ページ設定を取得する*/
	public int getExtPageSettings() {
		Log.d(TAG, "getExtPageSettings()");
		return extPageSettings;
	}

	/** 外部ページ設定を登録する */
	public void setExtPageSettings(int extPageSettings) {
		Log.d(TAG, "setExtPageSettings(extPageSettings=" + extPageSettings + ")");
		this.extPageSettings = extPageSettings;
	}
	
	/** URLチェック（常に true を返す）*/
	boolean checkAllowedURL(String url){
		Log.d(TAG, "[Called] checkURL(url=" + url + ")");
		// The url argument is only logged; neither whitelist is consulted.
		return true;
	}
	
	
	/*********************************
	*       Definition Classes       *
	**********************************/
	/** AllowedExtPageDomain : ドメイン指定（リソース部対外） */
	public class AllowedExtPageDomain {
		public String domain = null;
		public String port = null;
		
		/** コンストラクタ */
		public AllowedExtPageDomain(String domain, String port) {
			this.domain = domain;
			this.port = port;
		}
	}
}
