package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.privatra.kb.client_mitsuichemicals.addon.win.WindowOperater;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.WebViewUtil;
import stubs.server.StandIn;

/** Multi-window (e_mlt=1): tab gallery, new, select, close with confirm; _window_operater, _window_util. */
@RunWith(RobolectricTestRunner.class)
public class MultiWindowTest {

	/**
	 * Rewrites every line that starts with key= to key=value; (?m) makes ^ and $ match at each
	 * line, and a key that is missing leaves the file unchanged.
	 */
	static void set(Path file, String key, String value) {
		try {
			String s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			Files.write(file, s.replaceAll("(?m)^" + key + "=.*$", key + "=" + value).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static GridView gallery(WebViewTabActivity tabs) {
		// Robolectric's WebView has no engine to size it: each window gets a size, as on a device, for its preview
		ViewGroup container = tabs.findViewById(R.id.container_main);
		// Each window's own view is the first child of its wrapper in container_main; bounds of
		// 320 by 400 give every preview a nonzero size.
		for (int i = 0; i < container.getChildCount(); i++) {
			View window = ((ViewGroup) container.getChildAt(i)).getChildAt(0);
			window.setRight(320);
			window.setBottom(400);
		}
		// The tab button opens the gallery, which appears later, so the test waits until
		// window_preview_list exists and is shown.
		tabs.findViewById(R.id.tab_button).performClick();
		StandInApp.waitUntil(() -> tabs.findViewById(R.id.window_preview_list) != null
				&& tabs.findViewById(R.id.window_preview_list).isShown(), 10000);
		return tabs.findViewById(R.id.window_preview_list);
	}

	/** The page's part: answers each document.title read the app loads into the window, as its script would. */
	Thread page;

	void answerTitleReads(WebView window, String title) {
		WebViewUtil util = (WebViewUtil) StandInApp.js(window, "_window_util");
		// Polls every 5 ms until interrupted, answering with the title whenever the app has loaded
		// a URL mentioning callbackSetWindowTitle.
		page = new Thread(() -> {
			while (!Thread.interrupted()) {
				// It keeps answering as long as tag_window_title stays null on the window, and
				// stops once a title tag is set.
				if (window.getTag(R.id.tag_window_title) == null && String.valueOf(StandInApp.lastUrl(window)).contains("callbackSetWindowTitle")) {
					util.callbackSetWindowTitle(title);
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		page.start();
	}

	/** Tests after this one start single-window unless they register again. */
	@After
	public void singleWindow() {
		KaisakuBrowserActivity.isMultiWindow = false;
		// The interrupt ends the polling loop at its next check or wakes it from sleep, which
		// returns.
		if (page != null) page.interrupt();
	}

	@Test
	public void galleryNewSelectCloseAndWindowInterfaces() throws Exception {
		StandIn multi = StandInApp.start(d -> set(d.resolve("corp/C001/lock.txt"), "e_mlt", "1"));
		WebViewTabActivity tabs = (WebViewTabActivity) StandInApp.register(multi);
		String site = "http://" + multi.siteHost();
		WebView first = WebViewActivity.webView;
		// the page's part: its window.name and document.title handed back through _window_util
		((WebViewUtil) StandInApp.js(first, "_window_util")).callbackSetWindowName("main");
		answerTitleReads(first, "ポータル");
		WindowOperater op = (WindowOperater) StandInApp.js(first, "_window_operater");
		// The second window is added asynchronously, so the wait checks both the count of 2 and
		// that the new window became the current static webView.
		op.openWindow(site + "/index.html", "sub");
		StandInApp.waitUntil(() -> tabs.getWebViewListSize() == 2 && (site + "/index.html").equals(WebViewActivity.webView.getUrl()), 20000);
		WebView sub = WebViewActivity.webView;
		((WebViewUtil) StandInApp.js(sub, "_window_util")).callbackSetWindowName("sub");
		assertEquals("['main', 'sub']", op.getWindowList());
		// 0 is the success code; the second closeWindow below returns 1 once the name is no longer
		// open.
		assertEquals(0, op.showWindow("main"));
		StandInApp.waitUntil(() -> WebViewActivity.webView == first, 10000);

		// gallery: two windows, the first titled by its page; a new window opens the page list
		GridView grid = gallery(tabs);
		assertEquals("2", ((TextView) tabs.findViewById(R.id.window_counter)).getText().toString());
		// Row 0 is the first window, whose title comes from the answering thread.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("ポータル", ((TextView) row.findViewById(R.id.window_title)).getText().toString());
		tabs.findViewById(R.id.new_window).performClick();
		// new_window adds the third window at once and shows the page list, from which the new
		// window's page is picked.
		assertEquals(3, tabs.getWebViewListSize());
		assertEquals(View.VISIBLE, tabs.selectPageLayout.getVisibility());
		ListView list = (ListView) tabs.selectPageLayout.getChildAt(1);
		PageListMenuTest.tap(list, "音声入力");
		StandInApp.waitUntil(() -> (site + "/relay/voice.html").equals(WebViewActivity.webView.getUrl()), 20000);

		// select the second window in the gallery
		grid = gallery(tabs);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.window_preview).performClick();
		StandInApp.waitUntil(() -> WebViewActivity.webView == sub, 10000);

		// close confirmation on from the Other menu, then a window closed from the gallery
		PageListMenuTest.choose(tabs, "その他", "ウィンドウ終了確認", "○ 確認する");
		grid = gallery(tabs);
		// Row 2 is the window opened from the page list; with confirmation on, closing it shows a
		// dialog first and only the positive button closes it.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.window_close).performClick();
		assertEquals("このウィンドウを閉じますか？", shadowOf(StandInApp.dialog()).getMessage().toString());
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInApp.waitUntil(() -> tabs.getWebViewListSize() == 2, 10000);
		assertEquals("2", ((TextView) tabs.findViewById(R.id.window_counter)).getText().toString());

		// the page closes a window by name and turns the confirmation off
		assertEquals(0, op.closeWindow("sub"));
		StandInApp.waitUntil(() -> tabs.getWebViewListSize() == 1, 10000);
		assertEquals(1, op.closeWindow("sub"));
		assertEquals(0, op.setCloseConfirm("{\"enabled\":false}"));
		// The page's setting lands in shared preferences under windowCloseConfirm_enabled, which
		// is read here with a default of true.
		assertFalse(SharedPreferencesManager.getBoolean("windowCloseConfirm_enabled", true));

		// window.open() and window.close() in a page: the engine asks the chrome client
		WebView.WebViewTransport transport = first.new WebViewTransport();
		// The transport rides in obj, and the main-looper Handler gives the message a target so
		// the chrome client can send it on.
		Message open = Message.obtain(new Handler(Looper.getMainLooper()), () -> { });
		open.obj = transport;
		shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, open);
		assertEquals(2, tabs.getWebViewListSize());
		// The created window is handed back through the transport and also becomes the current
		// static webView.
		assertEquals(WebViewActivity.webView, transport.getWebView());
		// Closing that same window from the chrome client takes the count back to 1.
		shadowOf(first).getWebChromeClient().onCloseWindow(transport.getWebView());
		StandInApp.waitUntil(() -> tabs.getWebViewListSize() == 1, 10000);
	}
}
