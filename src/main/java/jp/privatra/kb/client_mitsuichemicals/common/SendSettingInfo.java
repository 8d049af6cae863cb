/*
 * Holds the four-digit flag string that selects which extra values to send, and the URLs they are
 * sent for, which are collected one at a time by addUrl.
 */
package jp.privatra.kb.client_mitsuichemicals.common;

import java.util.ArrayList;

/**
 * 設定値送信情報
 * 送信する拡張情報のフラグ(uid,tid,dispsize,cidの4桁 "0"/"1")と、送信対象URL一覧を保持する。
 */
public class SendSettingInfo {

	/** 送信フラグ */
	private String settingInfo = null;

	/** 送信対象URL一覧 (一度も追加されていなければnull) */
	private ArrayList<String> urlList = null;

	public void setSettingInfo(String settingInfo) {
		this.settingInfo = settingInfo;
	}

	public String getSettingInfo() {
		return settingInfo;
	}

	public void addUrl(String url) {
		// The list is only created on the first addUrl, so getUrlList returns null rather than an
		// empty list until then; duplicate URLs are kept, in the order they were added.
		if (urlList == null) {
			urlList = new ArrayList<String>();
		}
		urlList.add(url);
	}

	public ArrayList<String> getUrlList() {
		return urlList;
	}
}
