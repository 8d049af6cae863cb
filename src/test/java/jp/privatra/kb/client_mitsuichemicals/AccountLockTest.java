/*
 * Tests the account lock that follows repeated wrong screen-lock passwords, and the initialisation
 * that a page can request through _menu_mani. Both tests check that the data was wiped by whether
 * entryPage.db still exists, and check the next start-up by driving the launcher again.
 * AccountSteps edits the data files and puts them back afterwards.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.addon.menu.MenuManipulation;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.security.EMUserAuthenticationActivity;

/** The account locked at the screen-lock failure limit, and the remote initialisation. */
@RunWith(RobolectricTestRunner.class)
public class AccountLockTest {

	private final AccountSteps steps = new AccountSteps();

	@After
	public void restore() throws Exception {
		KaisakuBrowserActivity.initScreenSaver();
		steps.restore();
	}

	@Test
	public void failureLimitLocksTheAccountWipesTheDataAndTheNextStartIsRefused() throws Exception {
		// The lock.txt values are raised so that, as the steps below show, the third wrong unlock
		// is the one that locks the account.
		steps.edit("corp/C001/lock.txt", "e_sc=0\ne_st=0", "e_sc=3\ne_st=2");
		steps.user("lock8", "pass8");
		ScreenLockTest.registerWithLockPassword("lock8", "pass8", "4321");
		Activity kaisaku = ScreenLockTest.launchAfterLockTime();
		EMUserAuthenticationActivity lock = (EMUserAuthenticationActivity) StandInApp.waitFor(kaisaku);
		// Failures one and two each show the error dialog, which must be answered before the next
		// attempt.
		for (int i = 1; i < 3; i++) {
			ScreenLockTest.unlock(lock, "0000");
			AccountSteps.ok(AccountSteps.await("エラー"));
		}
		ScreenLockTest.unlock(lock, "0000");
		// the third failure: the account is locked at the controller (/kbrelay/alc) and the app's data wiped
		AlertDialog locked = AccountSteps.await("認証エラー");
		assertEquals("サーバにて、当該アカウントの利用が制限されています。管理者に連絡して下さい。", AccountSteps.message(locked));
		// The lock screen ends with RESULT_CANCELED, so the app does not go on to its web screen.
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(lock).getResultCode());
		assertFalse(kaisaku.getDatabasePath("entryPage.db").exists());
		AccountSteps.ok(locked);
		// started again it asks for registration, and the controller refuses the locked account
		StandInApp.submit("C001", "cpass1", "lock8", "pass8");
		assertTrue(AccountSteps.message(AccountSteps.await("認証エラー")).startsWith("サーバにて、当該アカウントの利用が制限されています。"));
	}

	/** Remote initialisation: the page asks for it through _menu_mani.requestInitialize. */
	@Test
	public void initialisationWipesTheDataAndTheAppStartsAtTheRegistrationForm() throws Exception {
		WebViewActivity web = AccountSteps.register("user1", "pass1");
		assertTrue(web.getDatabasePath("entryPage.db").exists());
		MenuManipulation page = (MenuManipulation) StandInApp.js(WebViewActivity.webView, "_menu_mani");
		// The JavaScript-interface call is passed to WebSqlTest.bridge, and idle() then lets its
		// posted work finish before the results are checked.
		WebSqlTest.bridge(() -> {
			page.requestInitialize();
			return null;
		});
		StandInApp.idle();
		assertEquals("初期化処理が成功しました。\nアプリを再起動してください。",
				((TextView) web.findViewById(R.id.maintext)).getText().toString());
		assertNull(EMAgentSettings.getSessionId());
		assertFalse(web.getDatabasePath("entryPage.db").exists());
		// After the wipe, the launcher goes to the registration form (EMInitialization) again.
		assertTrue(StandInApp.next(StandInApp.launch()) instanceof EMInitialization);
	}
}
