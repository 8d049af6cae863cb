/*
 * Keeps the published pages of one list version, indexed two ways. A map from id to EntryPageInfo
 * serves lookups. An id list keeps registration order for getEntryPageList and count. addEntryPage
 * writes both, while update touches only the map.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.ArrayList;
import java.util.HashMap;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
  * 公開ページ管理クラス
  * 
  * 
  */
public class EntryPageList {
	private static final String TAG = "EntryPageList";
	
	// ハッシュマップ
	private HashMap<String, EntryPageInfo> ep_map = null;
	
	// ID リスト
	private ArrayList<String> ep_list = null;
	
	private String version = null;
	
	
	/** コンストラクタ */
	public EntryPageList(String version){
		Log.d(TAG, "[Called] EntryPageList(version=" + version + ")");
		
		ep_map = new HashMap<String, EntryPageInfo>();
		ep_list = new ArrayList<String>();
		this.version = version;
	}
	
	/** 公開ページ情報を登録する */
	public void addEntryPage(String id, String version, String defo, String visible){
		Log.d(TAG, "[Called] addEntryPage(id=" + id + ", version=" + version + ")" );
		
		// A repeated id replaces the map entry but is appended to ep_list again, so count and
		// getEntryPageList then include it twice.
		ep_map.put(id, new EntryPageInfo(id, version, defo, visible));
		
		ep_list.add(id);
	}
	/** 公開ページリストを取得する */
	public String[] getEntryPageList(){
		Log.d(TAG, "[Called] getEntryPageList()");
		
		return(ep_list.toArray(new String[0]));
	}
	
	/** 公開ページリストのカウントを取得する */
	public int count(){
		Log.d(TAG, "[Called] count()");
		return ep_list.size();
	}
	
	/** version を取得 */
	public String getVersion(){
		Log.d(TAG, "[Called] getVersion()");
		return version;
	}
	/** 公開ページ情報を取得する */
	public EntryPageInfo getEntryPageInfo(String id){
		Log.d(TAG, "[Called] getEntryPageInfo(id=" + id + ")");
		return ep_map.get(id);
	}
	/** 公開ページ情報を更新する */
	public void update(EntryPageInfo updateinfo){
		Log.d(TAG, "[Called] update(updateinfo=" + updateinfo + ")");
		// An id that was never registered is added to the map only, so it is found by
		// getEntryPageInfo but is absent from count and the id list.
		ep_map.put(updateinfo.getId(), updateinfo);
	}
	/** 公開ページバージョンアップチェック */
	public boolean checkVersionUp(EntryPageInfo info) {
		Log.d(TAG, "[Called] checkVersionUp(info=" + info + ")");
		// The result is true unless a stored entry has a non-null version equal to the incoming
		// one. For example, stored "3" against incoming "4" gives true, and "3" against "3" gives
		// false.
		EntryPageInfo current_info = ep_map.get(info.getId());
		if (current_info != null){
			String ver = current_info.getVersion();
			if ((ver != null) && (ver.equals(info.getVersion()))){
				return false;
			}
		}
		return true;
	}
}
