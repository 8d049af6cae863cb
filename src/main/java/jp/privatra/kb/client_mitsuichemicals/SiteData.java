/*
 * Mutable holder for one row of the page list; title, URL and page ID stay null until they are
 * set.
 */
package jp.privatra.kb.client_mitsuichemicals;

/**
 * ページ一覧の1行分の情報 (タイトル、URL、ページID)
 */
public class SiteData {

	private String title = null;

	private String url = null;

	private String pageId = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
}
