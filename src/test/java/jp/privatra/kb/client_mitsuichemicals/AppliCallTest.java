/*
 * Drives the page's _appli_call bridge and checks the javascript: URL the page is then loaded
 * with. The helper call takes the bridge object from the page, invokes it on the bridge thread
 * through WebSqlTest.bridge, and returns the page's last URL. The first test finds the intent the
 * app started, answers it as the other app would, and checks the callback. The second test checks
 * the codes that come back at once for a refused, malformed, oversized or uninstalled target.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import jp.privatra.kb.client_mitsuichemicals.addon.device.AppliCall;

/** _appli_call starts an app of the company's allow list (manager GetApplicallWhitelist) and returns its answer. */
@RunWith(RobolectricTestRunner.class)
public class AppliCallTest {

	/**
	 * Only the target and the parameter string vary between cases; the other four arguments are
	 * fixed here.
	 */
	private static String call(WebView page, String url, String params) throws Exception {
		AppliCall call = (AppliCall) StandInApp.js(page, "_appli_call");
		WebSqlTest.bridge(() -> { call.invoke(url, 1, params, 1, "answer", Intent.ACTION_VIEW); return null; });
		return StandInApp.lastUrl(page);
	}

	@Test
	public void listedAppStartedAndAnswers() throws Exception {
		WebView page = WebSqlTest.page();
		// The target is a package name: the loop below looks for a started intent whose data is
		// that name followed by "://", and doc=A-1 must reach it as an extra named doc.
		call(page, "com.example.viewer", "doc=A-1&mode=view");
		IntentForResult started;
		do {
			// other screens the app started are passed over
			started = shadowOf(WebViewActivity.activity).getNextStartedActivityForResult();
		} while (!"com.example.viewer://".equals(started.intent.getDataString()));
		assertEquals("A-1", started.intent.getStringExtra("doc"));
		// the other app answers
		shadowOf(WebViewActivity.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("answer", "ok 1"));
		StandInApp.idle();
		assertEquals("javascript:HBS.AppliCall.takeAppliCallCallback(-1,'ok\\u00201');", StandInApp.lastUrl(page));
	}

	@Test
	public void refusedAndBadParameters() throws Exception {
		WebView page = WebSqlTest.page();
		// Each refused call answers with a code and 'null': 80 for a package not on the allow
		// list, 83 for a pair holding two equals signs, and 82 for a 200000-character parameter.
		assertEquals("javascript:HBS.AppliCall.takeAppliCallCallback(80,'null');", call(page, "com.other.app", ""));
		assertEquals("javascript:HBS.AppliCall.takeAppliCallCallback(83,'null');", call(page, "com.example.viewer", "doc=A=1"));
		assertEquals("javascript:HBS.AppliCall.takeAppliCallCallback(82,'null');", call(page, "com.example.viewer", "d=" + "x".repeat(200000)));
		// a listed app that is not installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric refuses intents that no installed activity
		// resolves, so the listed app counts as missing and the code is 81.
		assertEquals("javascript:HBS.AppliCall.takeAppliCallCallback(81,'null');", call(page, "com.example.viewer", ""));
	}
}
