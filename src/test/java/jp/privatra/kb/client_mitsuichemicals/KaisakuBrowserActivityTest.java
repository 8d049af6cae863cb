/*
 * Starts the start-up activity under Robolectric to check two of its rules. Once the
 * initialization input count is set to 1, a second start opens no screen and shows the limit
 * dialog instead. With e_mlt stored as 1 in the browser's preferences, startWebViewActivity opens
 * the tab screen and sets the static isMultiWindow flag, and a 9999 result then ends the activity.
 * The @After hook clears that flag because it outlives each test.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

/** The start-up screen's own rules: the registration limit, the web screen it opens and the exit code 9999. */
@RunWith(RobolectricTestRunner.class)
public class KaisakuBrowserActivityTest {

	@After
	public void singleWindowAgain() {
		// a static: later tests in this JVM must not see the tab screen
		KaisakuBrowserActivity.isMultiWindow = false;
	}

	@Test
	public void registrationLimitStopsTheStart() {
		KaisakuBrowserActivity first = Robolectric.buildActivity(KaisakuBrowserActivity.class).setup().get();
		// Drains the intent the first start queued, so the null asserted below concerns the second
		// start only.
		shadowOf(first).getNextStartedActivity();
		// The count lives on the shared Authentication instance, so the next activity built reads
		// it at start-up and hits the limit.
		Authentication.getAuthentication().setInitializationInputCount(1);

		KaisakuBrowserActivity kaisaku = Robolectric.buildActivity(KaisakuBrowserActivity.class).setup().get();
		assertNull(shadowOf(kaisaku).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("アプリ起動が制限されます"));
	}

	@Test
	public void multiWindowOpensTabScreenAndExitCodeEndsTheApp() throws Exception {
		KaisakuBrowserActivity kaisaku = Robolectric.buildActivity(KaisakuBrowserActivity.class).setup().get();
		shadowOf(kaisaku).getNextStartedActivity();
		EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").edit();
		editor.putInt("e_mlt", 1);
		editor.commit();

		// The -1 passed here travels on as the select id extra, which is checked on the started
		// intent below.
		kaisaku.startWebViewActivity(-1);
		// Runs the work queued on the main looper, so the started intent can be read on the next
		// line.
		shadowOf(kaisaku.getMainLooper()).idle();
		Intent web = shadowOf(kaisaku).getNextStartedActivity();
		assertEquals(WebViewTabActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(-1, web.getIntExtra(WebViewActivity.INTENT_EXTRA_DATA_SELECT_ID, 0));
		assertTrue(KaisakuBrowserActivity.isMultiWindow);

		// Delivers 9999 as the tab screen's result code; the activity finishing afterwards shows
		// that this code means exit.
		shadowOf(kaisaku).receiveResult(web, 9999, null);
		assertTrue(kaisaku.isFinishing());
	}
}
