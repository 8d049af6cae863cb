/*
 * Holds an entry-page list version and its list of server and local path pairs. Both fields stay
 * null until their setters run, and getPathList returns the same list object it was given.
 */
package jp.privatra.kb.client_mitsuichemicals.common;

import java.util.ArrayList;

/**
 * 現在のエントリーページ情報
 * 設定値取得時のバージョンと、オフラインコンテンツのパス対応一覧を保持する。
 */
public class CurrentEntryPage {

	/** エントリーページ一覧のバージョン */
	private String version = null;

	/** オフラインコンテンツのパス対応一覧 */
	private ArrayList<ContentsPath> pathList = null;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPathList(ArrayList<ContentsPath> pathList) {
		this.pathList = pathList;
	}

	public ArrayList<ContentsPath> getPathList() {
		return pathList;
	}
}
