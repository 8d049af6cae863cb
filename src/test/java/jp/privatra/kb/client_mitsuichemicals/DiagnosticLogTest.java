/*
 * Exercises the diagnostic log from start to finish. With the corporation's log and upload flags
 * on, registration creates BrowserAgentLog.log. A file padded to 500 KB is moved to
 * BrowserAgent_old.log when the next line is written. The upload menu refuses a wrong password,
 * KaisakuLogger then zips and sends the log directly, and the delete menu empties the current log.
 * Each check on file contents polls with waitUntil for up to 10 seconds instead of reading once.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import jp.privatra.kb.client_mitsuichemicals.util.KaisakuLogger;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/** The diagnostic log written and rotated; its upload behind the service password; deleted from the menu. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {

	private final AccountSteps steps = new AccountSteps();

	@After
	public void restore() throws Exception {
		steps.restore();
	}

	@Test
	public void logWrittenRotatedSentAndDeletedUploadNeedsTheServicePassword() throws Exception {
		// the corporation turns the log and its upload on
		steps.edit("corp/C001/corp.txt", "e_lo=0\ne_ls=0", "e_lo=1\ne_ls=1");
		WebViewActivity web = AccountSteps.register("user1", "pass1");
		File log = web.getFileStreamPath("BrowserAgentLog.log");
		File old = web.getFileStreamPath("BrowserAgent_old.log");
		// Registration alone must create the log file before the rotation step can pad it.
		StandInApp.waitUntil(log::isFile, 10000);

		// at 500 KB the next line starts a new file and the full one becomes the old one
		Files.write(log.toPath(), new byte[500 * 1024]);
		Log.e("DiagnosticLogTest", "T0001", "after rotation");
		// After rotation, the old file holds at least the padded 512000 bytes and the fresh file
		// carries the new line, with tag and code separated by spaces.
		StandInApp.waitUntil(() -> old.length() >= 500 * 1024 && read(log).contains(" DiagnosticLogTest T0001 after rotation "), 10000);
		assertTrue(log.length() < 500 * 1024);

		AccountSteps.choose(web, "その他", "ログ送信");
		AlertDialog d = AccountSteps.await("ログファイル送信");
		AccountSteps.fill(d, "not-the-password");
		AccountSteps.ok(d);
		assertEquals("ログファイル送信用パスワードが異なります。", AccountSteps.close("エラー"));

		// what the menu runs once the password is right: zipped, sent to the manager (SaveLog, https through the relay)
		KaisakuLogger logger = new KaisakuLogger();
		// presend() must report a positive count. send() must return RES_LOG_SEND_OK and leave no
		// BrowserAgentLog.zip behind.
		assertTrue(logger.presend() > 0);
		assertEquals(KaisakuLogger.RES_LOG_SEND_OK, logger.send());
		assertFalse(web.getFileStreamPath("BrowserAgentLog.zip").exists());

		Log.e("DiagnosticLogTest", "T0002", "before deletion");
		// Waits until the marker line is on disk, so its later absence shows a deletion and not a
		// line that was never written.
		StandInApp.waitUntil(() -> read(log).contains("before deletion"), 10000);
		AccountSteps.choose(web, "その他", "ログ削除");
		AccountSteps.ok(AccountSteps.await("確認"));
		// (the deletion logs a line of its own into a new file)
		assertFalse(read(log).contains("before deletion"));
	}

	static String read(File f) {
		try {
			// A missing file reads as an empty string, so polls can start before the log exists.
			// The bytes are decoded with the platform's default charset.
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		} catch (java.io.IOException e) {
			// Read failures become unchecked so that read() can be called inside waitUntil
			// lambdas.
			throw new IllegalStateException(e);
		}
	}
}
