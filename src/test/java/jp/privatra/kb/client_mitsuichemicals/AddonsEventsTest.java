/*
 * Robolectric tests that register the app through StandInApp and then drive the web screen through
 * the JavaScript objects the page sees. Each answer is checked against the last URL the WebView
 * was given, which is how the app calls back into the page. The tests cover the addon bridge
 * object and the options menu, the _menu_mani callbacks (including the exPassword field that only
 * the company site receives), the user id and the external browser intent, and background,
 * foreground and request-cancel events. Every test starts with StandInApp.register, which leaves
 * the screen's WebView in WebViewActivity.webView.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.addon.a3b.KaisakuA3BJavascriptInterface;
import jp.privatra.kb.client_mitsuichemicals.addon.menu.MenuManipulation;
import jp.privatra.kb.client_mitsuichemicals.addon.web.DefaultBrowserCommunication;

/** Addons (addon.xml and the built-in menu addon); _menu_mani; _kaisaku_a3b, _default_browser; page events. */
@RunWith(RobolectricTestRunner.class)
public class AddonsEventsTest {

	/** Waits for the page to be given the script. */
	static void sent(WebView page, String script) {
		// Polls for up to 20000 ms until the page's latest URL equals the script exactly; a later
		// script replacing it would keep the wait from matching.
		StandInApp.waitUntil(() -> script.equals(StandInApp.lastUrl(page)), 20000);
	}

	@Test
	public void addonMenusAndJavaScriptObject() throws Exception {
		WebViewActivity web = StandInApp.register();
		// the JavaScript addon's object, as the page's bridge calls it
		Object jsif = StandInApp.js(WebViewActivity.webView, "KaisakuJavaScriptIF");
		// getMethod finds public methods only. Android exposes only @JavascriptInterface methods
		// to page script, so the annotation check proves the page can call the method.
		Method show = jsif.getClass().getMethod("showMessage");
		assertTrue(show.isAnnotationPresent(JavascriptInterface.class));
		// The object's class need not be public; setAccessible lets reflection invoke the method
		// anyway.
		show.setAccessible(true);
		show.invoke(jsif);
		// the action bar's overflow button opens the options menu: the built-in addon's items, then the
		// two menu addons' items, shown but disabled
		assertTrue(web.getActionBar().isShowing());
		ArrayList<View> more = new ArrayList<>();
		// The overflow button is found by its accessibility label, the same route a user's tap
		// takes.
		web.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertTrue(more.get(0).performClick());
		// The popup opens through posted work, so the looper is drained before the menu is read.
		StandInApp.idle();
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(5, items.getCount());
		assertEquals("ページ選択", items.getItem(0).toString());
		assertEquals("アプリ終了", items.getItem(2).toString());
		assertEquals("アドオンメニュー1", items.getItem(3).toString());
		assertFalse(((MenuItem) items.getItem(3)).isEnabled());
		assertFalse(((MenuItem) items.getItem(4)).isEnabled());
		// Clicking through the popup's listener runs the item's action; isFinishing proves that
		// the third item closed the activity.
		assertTrue(menu.performItemClick(2));
		assertTrue(web.isFinishing());
	}

	@Test
	public void menuManipulation() {
		// the password field holds the user password and, after ':', the password getInfo hands on
		WebViewActivity web = StandInApp.register("pass1:ex1");
		WebView page = WebViewActivity.webView;
		String site = StandInApp.server().siteHost();
		MenuManipulation mani = (MenuManipulation) StandInApp.js(page, "_menu_mani");
		// The answer comes back asynchronously as a script; the JSON escapes each "/" in the URLs
		// as "\/".
		mani.getEntryPageList();
		sent(page, "javascript:HBS.Menu.getEntryPageListResultCallBackFnc([{\"title\":\"ポータル\",\"url\":\"http:\\/\\/" + site
				+ "\\/portal\\/index.html\",\"visibility\":1},{\"title\":\"音声入力\",\"url\":\"http:\\/\\/" + site
				+ "\\/relay\\/voice.html\",\"visibility\":1}]);");
		// Putting the page on the company site first matters: getInfo adds exPassword only for
		// that site, and the block after this contrasts it with another host.
		page.loadUrl("http://" + site + "/portal/index.html");
		mani.getInfo();
		// startsWith is used because more JSON fields follow appVersion; the password is checked
		// separately with contains.
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).startsWith("javascript:HBS.Menu.getInfoResultKBCallBackFnc({\"userId\":\"user1\",\"relayServerDomain\":\""
				+ StandInApp.server().relayHost() + "\",\"appVersion\":\"1.0\""), 10000);
		assertTrue(StandInApp.lastUrl(page).contains("\"exPassword\":\"ex1\""));
		// another site's page gets the rest, but not the password
		page.loadUrl("https://example.test/news");
		mani.getInfo();
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).startsWith("javascript:HBS.Menu.getInfoResultKBCallBackFnc({\"userId\":\"user1\""), 10000);
		assertFalse(StandInApp.lastUrl(page).contains("exPassword"));
		mani.updateUserInfo("{\"force\":true}");
		sent(page, "javascript:HBS.Menu.updateUserInfoResultCallBackFnc({\"resultCode\":0});");
		mani.hideToolbar();
		// Toolbar visibility changes on the UI thread, so the test waits instead of asserting at
		// once.
		StandInApp.waitUntil(() -> web.findViewById(R.id.menubar_top).getVisibility() == View.GONE, 10000);
		mani.showToolbar();
		StandInApp.waitUntil(() -> web.findViewById(R.id.menubar_top).getVisibility() == View.VISIBLE, 10000);
		// push is off for this company
		mani.getPushNotificationList();
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).contains("{\"resultCode\":90}"), 10000);
		// closing asks first; "no" is answered to the page
		mani.closeApplication(false);
		// The dialog is recognised by its title; StandInApp.dialog() can be null before the dialog
		// appears.
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && "終了確認".equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 10000);
		// The negative button is the "no" answer; the page then gets resultCode 90 and the
		// activity stays open.
		StandInApp.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		sent(page, "javascript:HBS.Menu.closeApplicationKBCallBackFnc({\"resultCode\":90});");
		assertFalse(web.isFinishing());
	}

	@Test
	public void userIdAndDefaultBrowser() {
		WebViewActivity web = StandInApp.register();
		WebView page = WebViewActivity.webView;
		// getUserId answers synchronously with the registered user, so no script has to be
		// awaited.
		assertEquals("user1", ((KaisakuA3BJavascriptInterface) StandInApp.js(page, "_kaisaku_a3b")).getUserId());
		((DefaultBrowserCommunication) StandInApp.js(page, "_default_browser")).openURL("https://example.test/news");
		// getNextStartedActivity gives the intent the activity started: a browsable VIEW intent
		// for the same URL.
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://example.test/news", browser.getDataString());
	}

	@Test
	public void foregroundBackgroundAndScreenOffEvents() {
		WebViewActivity web = StandInApp.register();
		WebView page = WebViewActivity.webView;
		// Instrumentation calls the lifecycle methods directly, in the order the system would use
		// for each scenario.
		Instrumentation device = new Instrumentation();
		// the user leaves the app (home key) and comes back
		device.callActivityOnPause(web);
		device.callActivityOnStop(web);
		sent(page, "javascript:try{HBS.Event.didEnterBackground();}catch(e){}");
		device.callActivityOnRestart(web);
		device.callActivityOnStart(web);
		device.callActivityOnResume(web);
		sent(page, "javascript:try{HBS.Event.didEnterForeground();}catch(e){}");
		// the screen goes off, then on again
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		sent(page, "javascript:try{HBS.Event.didEnterBackground();}catch(e){}");
		// Pause and resume without stop then bring the foreground event back.
		device.callActivityOnPause(web);
		device.callActivityOnResume(web);
		sent(page, "javascript:try{HBS.Event.didEnterForeground();}catch(e){}");
		// a cancelled request is told to the page once it has finished loading
		WebViewActivity.enableRequestCancel();
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		assertEquals("javascript:try{HBS.Event.enableRequestCancel();}catch(e){}", StandInApp.lastUrl(page));
	}
}
