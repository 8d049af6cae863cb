/*
 * Holds an option set received with a version: four integer flags for plugins, screenshots, video
 * download and HTTP mode. The fields start at -1, but the only constructor overwrites every one. A
 * -1 is therefore seen only when a caller passes it or sets it later.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * オプション設定の情報クラス。
 * 
 *
 */
public class OptionSetting {
	static final String TAG = "OptionSetting";
	
	/** バージョン */
	private String version = null;
	
	/** pl : プラグイン禁止  */
	private int pl = -1;
	
	/** ms : スクリーンショット禁止  */
	private int ms = -1;
	
	/** kt : 動画ダウンロード禁止  */
	private int kt = -1;
	
	/** hm : HTTP mode  */
	private int hm = -1;
	
	/**
	 * コンストラクタ
	 * @param version E-MAGカスタマイズバージョン
	 * @param pl プラグイン禁止
	 * @param ms スクリーンショット禁止
	 * @param kt 動画ダウンロード禁止
	 * @param hm HTTP mode
	 */
	public OptionSetting(String version, int pl, int ms, int kt, int hm){
		// Unlike the getters and setters, which log nothing, the constructor logs every value it
		// receives.
		Log.d(TAG, "[Called] OptionSetting(version=" + version + 
			" pl=" + pl + " ms=" + ms + " kt=" + kt + " hm=" + hm + ")");
		// Values are stored unchecked, so any int can come back from the getters.
		this.version = version;
		this.pl = pl;
		this.ms = ms;
		this.kt = kt;
		this.hm = hm;
	}
	
	/**
	 * version を取得します.
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * version を設定します.
	 * @param version version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * pl : プラグイン禁止を取得します.
	 * @return pl
	 */
	public int getPl() {
		return pl;
	}

	/**
	 * pl : プラグイン禁止を設定します.
	 * @param pl pl
	 */
	public void setPl(int pl) {
		this.pl = pl;
	}

	/**
	 * ms : スクリーンショット禁止を取得します.
	 * @return ms
	 */
	public int getMs() {
		return ms;
	}

	/**
	 * ms : スクリーンショット禁止を設定します.
	 * @param ms ms
	 */
	public void setMs(int ms) {
		this.ms = ms;
	}

	/**
	 * kt : 動画ダウンロード禁止を取得します.
	 * @return kt
	 */
	public int getKt() {
		return kt;
	}

	/**
	 * kt : 動画ダウンロード禁止を設定します.
	 * @param kt kt
	 */
	public void setKt(int kt) {
		this.kt = kt;
	}

	/**
	 * hm : HTTP mode を取得します.
	 * @return hm
	 */
	public int getHm() {
		return hm;
	}

	/**
	 * hm : HTTP mode を設定します.
	 * @param hm hm
	 */
	public void setHm(int hm) {
		this.hm = hm;
	}	
}
