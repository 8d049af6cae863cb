/*
 * Holds the lock and restriction settings received with a version. These are the password retry
 * limits for screen and app lock, a timeout, a session time, and integer flags for plugins,
 * screenshots, video download, HTTP mode, multiple windows, printing, mail and unpatched devices.
 * The short constructor fills only the first five values. The full one fills all of them.
 * isScreenLock derives whether screen lock applies from the retry limit and timeout. The flags are
 * plain ints with no range check.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * ロック関連の情報クラス。
 * 
 *
 */
public class LockInfo {
	private static final String TAG = "LockInfo";
	
	/** バージョン */
	private String version = null;
	
	 /** タイムアウト時間(sec) */
	private int time = 0;
	
	 /** パスワード入力上限回数（スクリーンロック） */
	private int count = 0;
	
	/** パスワード入力上限回数（アプリロック） */
	private int na = 0;
	
	/** セッション維持時間(sec) */
	private int sa = 0;
	
	/** vs : E-MAGカスタマイズバージョン */
	private String vs = null;
	
	/** pl : プラグイン禁止  */
	private int pl = 0;
	
	/** ms : スクリーンショット禁止  */
	private int ms = 0;
	
	/** kt : 動画ダウンロード禁止  */
	private int kt = 0;
	
	/** hm : HTTP mode  */
	private int hm = 0;
	
	/** mw : 複数ウィンドウ許可 */
	private int mw = 2;
	
	/** print : 印刷許可 */
	private int print = 2;
	
	/** me : E-MAG内メール配信可否 */
	private int me = 0;
	
	/** cr : 未パッチ端末の閲覧可否 */
	private int cr = 0;

	/**
	 * コンストラクタ
	 * @param version E-MAGカスタマイズバージョン
	 * @param count パスワード入力上限回数
	 * @param time タイムアウト時間
	 * @param na パスワード入力上限回数（アプリロック）
	 * @param sa セッション維持時間
	 */
	public LockInfo(String version, int count, int time, int na, int sa){
		// Count comes before time here, but after time in the fourteen-argument constructor.
		// Mixing them up silently changes what isScreenLock and the getters report.
		Log.d(TAG, "[Called] LockInfo(version=" + version + 
				", count=" + count + ", time=" + time + ", na=" + na + ", st=" + sa + ")");
		// vs stays null and the other flags keep their field defaults: 0, except mw and print,
		// which stay 2.
		this.version = version;
 		this.count = count;
 		this.time = time;
 		this.na = na;
 		this.sa = sa;
	}
	
	/**
	 * コンストラクタ
	 * @param version E-MAGカスタマイズバージョン
	 * @param time タイムアウト時間
	 * @param count パスワード入力上限回数
	 * @param na パスワード入力上限回数（アプリロック）
	 * @param sa セッション維持時間
	 * @param vs E-MAGカスタマイズバージョン
	 * @param pl プラグイン禁止
	 * @param ms スクリーンショット禁止
	 * @param kt 動画ダウンロード禁止
	 * @param hm HTTP mode
	 * @param mw 複数ウィンドウ許可/許可禁止
	 * @param print 印刷許可/禁止
	 * @param me E-MAG内メール配信可否
	 * @param cr 未パッチ端末の閲覧可否
	 */
	public LockInfo(String version, int time, int count, int na, int sa,
					String vs, int pl, int ms, int kt, int hm,
					int mw, int print, int me, int cr){
		Log.d(TAG, "[Called] LockInfo(version=" + version + 
				", time=" + time + ", count=" + count + ", na=" + na + ", sa=" + sa + 
				", vs=" + vs + ", pl=" + pl + ", ms=" + ms + ", kt=" + kt + ", hm=" + hm + ", mw" + mw +
				", print=" +print + ", me=" + me + "ccr=" + cr + ")");
		// Every value is stored as given with no range check.
		this.version = version;
		this.time = time;
 		this.count = count;
 		this.na = na;
 		this.sa = sa;
 		this.vs = vs;
 		this.pl = pl;
 		this.ms = ms;
 		this.kt = kt;
 		this.hm = hm;
 		this.mw = mw;
 		this.print = print;
 		this.me = me;
 		this.cr = cr;
	}
	
	/** version を取得 */
	public String getVersion(){
		Log.d(TAG, "[Called] getVersion()");
		return version;
	}
	
	/** 残り回数を取得 */
	public int getCount(){
		Log.d(TAG, "[Called] getCount()");
		return count;
	}
	
	/** 待ち時間(sec)を取得 */
	public int getTime(){
		Log.d(TAG, "[Called] getTime()");
		return time;
	}
	
	/** 残り回数を設定 */
	public void setCount(int count){
		Log.d(TAG, "[Called] setCount()");
		this.count = count;
	}
	
	/** 待ち時間(sec)を設定 */
	public void setTime(int time){
		Log.d(TAG, "[Called] getTime()");
		this.time = time;
	}
	
	/** パスワード入力上限回数（アプリロック）を取得 */
	public int getAuthenticationCount(){
		Log.d(TAG, "[Called] getAuthenticationCount()");
		return na;
	}
	
	/** セッション維持時間(sec)を取得 */
	public int getSessionTime(){
		Log.d(TAG, "[Called] getSessionTime()");
		return sa;
	}
	
	/** スクリーンロック状態 */
	public boolean isScreenLock(){
		Log.d(TAG, "[Called] isScreenLock()");
		
		boolean result = false;
		// Both limits must be positive. For example, count 5 and time 300 give true, while count 5
		// and time 0 give false.
		if(count > 0 && time > 0){
			result = true;
		}
		return result;
	}
	
	/** vs : E-MAGカスタマイズバージョンを取得 */
	public String getVs(){
		return vs;
	}
	
	/** vs : E-MAGカスタマイズバージョンを設定 */
	public void setVs(String vs){
		this.vs = vs;
	}
	
	/** pl : プラグイン禁止を取得 */
	public int getPl(){
		return pl;
	}
	
	/** pl : プラグイン禁止を設定 */
	public void setPl(int pl){
		this.pl = pl;
	}
	
	/** ms : スクリーンショット禁止を取得 */
	public int getMs(){
		return ms;
	}
	
	/** ms : スクリーンショット禁止を設定 */
	public void setMs(int ms){
		this.ms = ms;
	}
	
	/** kt : 動画ダウンロード禁止を取得 */
	public int getKt(){
		return kt;
	}
	
	/** kt : 動画ダウンロード禁止を設定 */
	public void setKt(int kt){
		this.kt = kt;
	}
	
	/** hm : HTTP mode を取得 */
	public int getHm(){
		return hm;
	}
	
	/** hm : HTTP mode を設定 */
	public void setHm(int hm){
		this.hm = hm;
	}
	
	/**　複数ウィンドウ許可/禁止を取得*/
	public int getMw() {
		// mw, print, me and cr have no setters, so they keep the values given at construction.
		return mw;
	}
	
	/**　印刷許可/禁止を取得*/
	public int getPrint() {
		return print;
	}
	
	/**　E-MAG内メール配信可否を取得*/
	public int getMe() {
		return me;
	}
	
	/** 未パッチ端末の閲覧可否を取得*/
	public int getCr() {
		return cr;
	}
}
