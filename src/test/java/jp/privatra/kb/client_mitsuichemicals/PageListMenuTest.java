/*
 * Drives the web screen's toolbar, page list and menu dialogs the way a user taps them. The static
 * helpers are shared with MultiWindowTest and PdfPrintTest. rows reads labels or page titles from
 * a list adapter, and tap clicks the row with a given label. choose opens the main menu and walks
 * a path of labels, waiting for each new menu dialog in turn. expect follows a path and returns
 * the message of the dialog with a given title. The first test sets the home page and steps
 * through history, and the second checks every menu label and Other entry, then ends with the 9999
 * exit.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The page list and home page, the toolbar, the main menu and its "Other" menus. */
@RunWith(RobolectricTestRunner.class)
public class PageListMenuTest {

	/** The rows of a list: labels of a menu dialog, titles of the page list. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Page list rows are SiteData and contribute their title, while menu rows are plain
			// strings.
			out.add(item instanceof SiteData ? ((SiteData) item).getTitle() : (String) item);
		}
		return out;
	}

	/** Taps the row showing the label, as the user does. */
	static View tap(ListView list, String label) {
		// getView builds a fresh row from the adapter, and clicking it runs the listener the
		// adapter set on it; a label that is not in the list gives index -1.
		View row = list.getAdapter().getView(rows(list).indexOf(label), null, list);
		row.performClick();
		return row;
	}

	/** Opens the main menu with the toolbar's menu button and picks the labels one menu after another. */
	static void choose(WebViewActivity web, String... path) {
		web.findViewById(R.id.menu_button).performClick();
		AlertDialog menu = null;
		for (String label : path) {
			// The first step takes any menu dialog, and each later step passes the previous one,
			// so a stale dialog is never tapped again.
			menu = menuAfter(menu);
			tap((ListView) shadowOf(menu).getView(), label);
			// Lets the tap's main-thread work run before the next dialog is looked for.
			StandInApp.idle();
		}
	}

	/** Waits for a menu dialog other than the one given (submenus come up from a thread). */
	static AlertDialog menuAfter(AlertDialog previous) {
		// The ListView check skips plain message dialogs that may be showing at the same time.
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && StandInApp.dialog() != previous
				&& shadowOf(StandInApp.dialog()).getView() instanceof ListView, 10000);
		return StandInApp.dialog();
	}

	/** Picks the path and waits for the dialog titled so; returns its message. */
	static String expect(WebViewActivity web, String title, String... path) {
		choose(web, path);
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && title.equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 20000);
		// String.valueOf turns a missing message into the text null instead of throwing.
		String message = String.valueOf(shadowOf(StandInApp.dialog()).getMessage());
		// Dismissed so the next lookup doesn't find this dialog again.
		StandInApp.dialog().dismiss();
		return message;
	}

	@Test
	public void pageListHomeAndToolbar() {
		WebViewActivity web = StandInApp.register();
		WebView page = WebViewActivity.webView;
		String site = "http://" + StandInApp.server().siteHost();
		// Registration leaves the portal page loaded in the web view.
		assertEquals(site + "/portal/index.html", page.getUrl());
		web.findViewById(R.id.page_button).performClick();
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
		ListView list = (ListView) web.selectPageLayout.getChildAt(1);
		assertEquals(List.of("ポータル", "音声入力"), rows(list));
		// the second page becomes the home page, then opens
		tap(list, "音声入力").findViewById(R.id.home_layout).performClick();
		assertEquals(1, web.getHomeId());
		tap(list, "音声入力");
		StandInApp.waitUntil(() -> (site + "/relay/voice.html").equals(page.getUrl()), 20000);
		// Opening a page from the list hides the list again.
		assertEquals(View.INVISIBLE, web.selectPageLayout.getVisibility());
		// the web view's part: both pages in its history, the second one loading (the loading screen
		// shows until half of it came), then finished
		shadowOf(page).pushEntryToHistory(site + "/portal/index.html");
		shadowOf(page).pushEntryToHistory(site + "/relay/voice.html");
		// The progress view is shown from work that finishes later, so the test waits for it.
		shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
		StandInApp.waitUntil(() -> web.findViewById(R.id.mainprogressview).getVisibility() == View.VISIBLE, 10000);
		// 60 is past the half mark, so the loading screen is already hidden and the page accepts
		// input.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
		assertEquals(View.INVISIBLE, web.findViewById(R.id.mainprogressview).getVisibility());
		assertTrue(page.isEnabled());
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		// Back becomes enabled after the finished page, once the history has an entry before the
		// current one.
		StandInApp.waitUntil(() -> web.findViewById(R.id.back_button).isEnabled(), 10000);
		web.findViewById(R.id.back_button).performClick();
		assertEquals(site + "/portal/index.html", page.getUrl());
		web.findViewById(R.id.forword_button).performClick();
		assertEquals(site + "/relay/voice.html", page.getUrl());
	}

	@Test
	public void mainMenuAndOtherMenus() {
		WebViewActivity web = StandInApp.register();
		WebView page = WebViewActivity.webView;
		web.findViewById(R.id.menu_button).performClick();
		AlertDialog menu = menuAfter(null);
		assertEquals(List.of("ページ選択", "データ更新", "再読み込み", "停止", "その他", "アプリ終了"), rows((ListView) shadowOf(menu).getView()));
		tap((ListView) shadowOf(menu).getView(), "その他");
		menu = menuAfter(menu);
		assertEquals(List.of("バージョンアップ", "接続情報", "接続先の操作", "証明書管理", "ログ送信", "ログ削除", "データリフレッシュ"),
				rows((ListView) shadowOf(menu).getView()));
		// Dismissed so that choose starts again from a fresh main menu.
		menu.dismiss();
		choose(web, "再読み込み");
		StandInApp.waitUntil(() -> shadowOf(page).getLastLoadedUrl().endsWith("/portal/index.html"), 20000);
		choose(web, "停止");
		choose(web, "ページ選択");
		assertEquals(View.VISIBLE, web.selectPageLayout.getVisibility());
		web.selectPageLayout.setVisibility(View.INVISIBLE);
		// Each expect walks the labels checked above and returns the message of the dialog with
		// that title.
		assertEquals("ページ一覧・設定データは最新です。", expect(web, "更新なし", "データ更新"));
		// the controller holds version 1.0, the app's own
		assertEquals("1.0", expect(web, "現在のアプリバージョン", "その他", "接続情報", "アプリバージョン"));
		assertEquals("お使いのセキュアブラウザは最新です。", expect(web, "更新なし", "その他", "バージョンアップ"));
		assertEquals("user1", expect(web, "ユーザID", "その他", "接続情報", "ユーザID"));
		assertEquals(StandInApp.server().relayHost(), expect(web, "現在の中継サーバ", "その他", "接続情報", "現在の接続先"));
		expect(web, "切断完了", "その他", "接続先の操作", "接続切断");
		expect(web, "更新完了", "その他", "接続先の操作", "接続更新");
		expect(web, "証明書情報", "その他", "証明書管理", "証明書情報");
		expect(web, "証明書削除", "その他", "証明書管理", "証明書削除");
		expect(web, "ログファイル送信", "その他", "ログ送信");
		expect(web, "確認", "その他", "ログ削除");
		expect(web, "データリフレッシュ", "その他", "データリフレッシュ");
		// finishing: confirmed, the relay connection is closed and the screen ends with 9999
		choose(web, "アプリ終了");
		assertEquals("終了確認", shadowOf(StandInApp.dialog()).getTitle().toString());
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen finishes after the confirm, in work that runs later, so the test waits up to
		// 20 seconds.
		StandInApp.waitUntil(web::isFinishing, 20000);
		assertEquals(9999, shadowOf(web).getResultCode());
		// The static flag tells other code that the app menu ended the screen.
		assertTrue(WebViewActivity.isApplicationMenuFinish);
	}
}
