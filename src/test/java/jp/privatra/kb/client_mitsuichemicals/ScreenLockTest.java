/*
 * Tests of the screen-lock password and the lock screen. @Before edits the corporation's lock
 * settings to 3 tries and 2 seconds through AccountSteps, and @After resets the screen saver state
 * before AccountSteps puts the file back. registerWithLockPassword() registers, fills the lock
 * password screen and confirms both dialogs in the order the app shows them; launchAfterLockTime()
 * waits for the lock timer to run out before starting the app again.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.security.EMScreensaverTimerControler;
import jp.privatra.kb.client_mitsuichemicals.security.EMUserAuthenticationActivity;
import jp.privatra.kb.client_mitsuichemicals.security.ScreenLockPasswordActivity;

/** The screen-lock password set after registration; the lock screen at start and after the lock time. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

	/**
	 * Keeps the edits so restore() can undo them after each test.
	 */
	private final AccountSteps steps = new AccountSteps();

	/** The corporation's lock settings: 3 tries, 2 seconds. */
	@Before
	public void lockOn() throws Exception {
		steps.edit("corp/C001/lock.txt", "e_sc=0\ne_st=0", "e_sc=3\ne_st=2");
	}

	@After
	public void restore() throws Exception {
		// Resets the screen saver state held on KaisakuBrowserActivity before the lock file is
		// restored.
		KaisakuBrowserActivity.initScreenSaver();
		steps.restore();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Registers, sets the lock password through the screen the app opens, and answers "registered". */
	static void registerWithLockPassword(String ui, String up, String lock) {
		Activity kaisaku = AccountSteps.submit(ui, up);
		// With lock settings on, the first screen after submitting is the lock password screen.
		ScreenLockPasswordActivity screen = (ScreenLockPasswordActivity) StandInApp.waitFor(kaisaku);
		type(screen, R.id.initialize_label_lockpassword, lock);
		type(screen, R.id.initialize_label_lockpassword_twice, lock);
		screen.findViewById(R.id.screenlock_ok_button).performClick();
		AccountSteps.ok(AccountSteps.await("登録完了"));
		// The screen's result is handed back only after its own dialog is confirmed; then the
		// registration success dialog appears.
		shadowOf(kaisaku).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		AccountSteps.ok(AccountSteps.await("登録成功"));
	}

	/** Starts the app once the lock time (of the last lock timer in this JVM) is over; returns the start-up activity. */
	static Activity launchAfterLockTime() {
		// Polls the lock timer with the current time for up to 10 seconds; with the 2-second
		// setting it runs out well within that.
		StandInApp.waitUntil(() -> EMScreensaverTimerControler.isOverTime(System.currentTimeMillis()), 10000);
		return StandInApp.launch();
	}

	/** Types the password on the lock screen and presses the button. */
	static void unlock(EMUserAuthenticationActivity lock, String password) {
		type(lock, R.id.screensaver_userpassword, password);
		lock.findViewById(R.id.screensaver_button_submit).performClick();
	}

	@Test
	public void passwordOf4To8TypedTwiceIsSet() {
		Activity kaisaku = AccountSteps.submit("user1", "pass1");
		ScreenLockPasswordActivity screen = (ScreenLockPasswordActivity) StandInApp.waitFor(kaisaku);
		// Three refused inputs: 3 digits (under 4), 9 digits (over 8), and two entries that
		// differ; each error dialog is dismissed before the next try.
		for (String[] wrong : new String[][] { { "123", "123" }, { "123456789", "123456789" }, { "1234", "1235" } }) {
			type(screen, R.id.initialize_label_lockpassword, wrong[0]);
			type(screen, R.id.initialize_label_lockpassword_twice, wrong[1]);
			screen.findViewById(R.id.screenlock_ok_button).performClick();
			AccountSteps.ok(AccountSteps.await("エラー"));
		}
		// Eight digits, the upper limit, typed twice the same, is accepted.
		type(screen, R.id.initialize_label_lockpassword, "12345678");
		type(screen, R.id.initialize_label_lockpassword_twice, "12345678");
		screen.findViewById(R.id.screenlock_ok_button).performClick();
		AccountSteps.ok(AccountSteps.await("登録完了"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void lockScreenAtStartAndAfterTheLockTimeOpensOnlyWithThePassword() {
		registerWithLockPassword("user1", "pass1", "4321");
		// started again: the lock screen comes first, a wrong password is refused, the right one opens the page
		Activity kaisaku = launchAfterLockTime();
		EMUserAuthenticationActivity lock = (EMUserAuthenticationActivity) StandInApp.waitFor(kaisaku);
		unlock(lock, "0000");
		AlertDialog error = AccountSteps.await("エラー");
		// A wrong password on the lock screen gives an error dialog with this message, and the
		// lock screen stays.
		assertEquals("パスワードが違います。", AccountSteps.message(error));
		AccountSteps.ok(error);
		unlock(lock, "4321");
		StandInApp.waitUntil(lock::isFinishing, 10000);
		// The lock screen's result goes back to the main activity with no data, after which it
		// opens the web screen.
		shadowOf(kaisaku).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), null);
		assertTrue(StandInApp.waitFor(kaisaku) instanceof WebViewActivity);
		// left alone for the lock time, the lock screen comes back over the page
		lock = (EMUserAuthenticationActivity) StandInApp.waitFor(kaisaku);
		unlock(lock, "4321");
		StandInApp.waitUntil(lock::isFinishing, 10000);
	}
}
