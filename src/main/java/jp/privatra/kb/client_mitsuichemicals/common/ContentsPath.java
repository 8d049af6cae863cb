/*
 * Holds a server path (URL) paired with the local path of its offline copy; the constructor sets
 * both values and the class has no setters.
 */
package jp.privatra.kb.client_mitsuichemicals.common;

/**
 * オフラインコンテンツのパス対応
 * サーバ上のパス(URL)と、端末内にコピーしたファイルのパスを組で保持する。
 */
public class ContentsPath {

	/** サーバ上のパス(URL) */
	private String path = null;

	/** 端末内のファイルパス */
	private String localPath = null;

	public ContentsPath(String path, String localPath) {
		this.path = path;
		this.localPath = localPath;
	}

	public String getPath() {
		return path;
	}

	public String getLocalPath() {
		return localPath;
	}
}
