/*
 * Holds the delivery record of one published page. The constructor sets the id, version and two
 * flag strings. Title, URL, zip name, redirect URL and a file list are filled in later through
 * setters. Every accessor logs through Log before it reads or writes. checkVersion compares the
 * stored version with one held on the device. checkURLFilter tests a URL for exact membership in
 * the file list. Both answer false whenever the data they compare is missing.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.Arrays;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 公開ページのデータ詳細。
 * 
 *
 */
public class EntryPageInfo {
	
	public final static String BACKUP_DIR_NAME = "OfflineContentsBackup";
	
	private static final String TAG = "EntryPageInfo";
	
	/** 配信ID */
	private String id = null;
	
	/** バージョン */
	private String version = null;
	
	/** タイトル */
	private String title = null;
	
	/** URL */
	private String url = null;
	
	/** Zip名 */
	private String zipname = null;
	
	/** ファイルリスト */
	private String[] url_filter_list = null;
	
	/** 強制ダウンロード「1:強制ダウンロード」*/
	private String defaultFlg = null;
	
	/** 閲覧許可「1:オン」 */
	private String visible = null;
	
	/** rd_url */
	private String rd_url = null;
 	
	/** コンストラクタ. */
	public EntryPageInfo(String id, String version, String defaultFlg, String visible){
		// Only four fields are set here; title, url, zipname, rd_url and the file list stay null
		// until their setters run.
		Log.d(TAG, "EntryPageInfo(id=" + id + 
				", version=" + version +
				", defaultFlg=" + defaultFlg + 
				", visible=" + visible + ")");
		
		this.id = id;
		this.version = version;
		this.defaultFlg = defaultFlg;
		this.visible = visible;
	}
	
	/** id を取得する */
	public String getId(){
		Log.d(TAG, "getId()");
		return id;
	}
	
	/** id を set する */
	public void setId(String id){
		Log.d(TAG, "getVersion(id=" + id + ")");
		this.id = id;
	}

	
	/** version を取得する */
	public String getVersion(){
		Log.d(TAG, "getVersion()");
		return version;
	}
	
	/** version を set する */
	public void setVersion(String version){
		Log.d(TAG, "setVersion(version=" + version + ")");
		this.version = version;
	}
	
	/** title を取得する */
	public String getTitle(){
		Log.d(TAG, "getTitle()");
		return title;
	}
	
	/** title を set する */
	public void setTitle(String title){
		Log.d(TAG, "setTitle(title=" + title + ")");
		this.title = title;
	}
	
	/** URL を取得 */
	public String getUrl(){
		Log.d(TAG, "getUrl()");
		return url;
	}

	/** URL を set する */
	public void setUrl(String url){
		Log.d(TAG, "setUrl(url=" + url + ")");
		this.url = url;
	}
	
	/** Zip名を取得 */
	public String getZipname(){
		Log.d(TAG, "getZipname()");
		return zipname;
	}
	
	/** Zip名 を set する */
	public void setZipname(String zipname){
		Log.d(TAG, "setZipname(zipname=" + zipname + ")");
		this.zipname = zipname;
	}
	
	/** 強制ダウンロード「1:強制ダウンロード」を取得 */
	public String getDefaultFlg() {
		Log.d(TAG, "getDefaultFlg() defaultFlg=" + defaultFlg);
		return defaultFlg;
	}

	/** 強制ダウンロード「1:強制ダウンロード」を set する */
	public void setDefaultFlg(String defaultFlg) {
		Log.d(TAG, "setDefaultFlg() defaultFlg=" + defaultFlg);
		this.defaultFlg = defaultFlg;
	}

	/** 閲覧許可「1:オン」を取得 */
	public String getVisible() {
		Log.d(TAG, "getvisible() visible=" + visible);
		return visible;
	}

	/** 閲覧許可「1:オン」を set する */
	public void setVisible(String visible) {
		Log.d(TAG, "setVisible() visible=" + visible);
		this.visible = visible;
	}

	/** rd_url を取得 */
	public String getRDUrl() {
		Log.d(TAG, "getRDUrl() rd_url=" + rd_url);
		// A missing redirect URL is returned as an empty string, so callers can call String
		// methods on the result without a null check.
		return rd_url == null ? "" : rd_url;
	}

	/** rd_url を set する */	
	public void setRDUrl(String rd_url) {
		Log.d(TAG, "setRDUrl() rd_url=" + rd_url);
		this.rd_url = rd_url;
	}

	/** ファイルリストを setする */
	public void setFileList(String[] filelist){
		// Arrays.toString prints "null" for a null argument, so logging is safe before the check
		// below.
		Log.d(TAG, "setFileList(filelist=" + Arrays.toString(filelist) + ")");
		// A null argument is ignored and the previous list is kept, so there is no way to clear
		// the list back to null. The array is stored by reference, so later changes by the caller
		// show through.
		if (filelist != null){
			url_filter_list = filelist;
		}
	}
	
	/** ファイルリストを取得する */
	public String[] getFileList(){
		return url_filter_list;
	}
	
	/** 起動しているモバイル端末に保持されている version と比較する */
	public boolean checkVersion(String cur_version){
		
		// A null stored version is never treated as current, even when cur_version is also null.
		if (version == null) {
			return false;
		}
		// String.equals compares exact text: "1.2" matches "1.2" but not "1.20" or " 1.2".
		if (version.equals(cur_version)){
			return true;
		}else {
			return false;
		}
	}
	
	/** 引数の url がファイルリストに含まれるかを確認する */
	public boolean checkURLFilter(String url){
		
		// With a null url or no file list the answer is false, so pages without a list never pass
		// the filter.
		if(url == null){
			return false;
		}
		if(url_filter_list == null){
			return false;
		}
		
		// A linear scan with case-sensitive exact matching; no prefix or pattern matching is done.
		for(int i=0; i<url_filter_list.length; i++){
			if(url.equals(url_filter_list[i])){
				return true;
			}
		}
		return false;
	}
}
