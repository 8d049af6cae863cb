package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** First registration, settings download and the menu's update, the default page, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Test
	public void registrationDownloadsSettingsAndOpensTheDefaultPage() {
		// Counts the relay requests carried before this registration so that only its own calls
		// are checked.
		int before = StandInApp.server().relay.carried.size();
		StandInApp.register();
		List<String> carried = StandInApp.server().relay.carried;
		String calls = String.join("\n", carried.subList(before, carried.size()));
		for (String op : new String[] { "Authentication", "GetEntryUrlList", "GetPageInfo", "GetAccessInfo", "GetLockInfo",
				"GetSendSetting", "GetApplicallWhitelist", "GetExternalPageInfo", "SetDataupdateDate" }) {
			// The operation name is the assertion message, so a failure names the missing call.
			assertTrue(op, calls.contains("POST /km/" + op + "/C001 "));
		}
		assertEquals("http://" + StandInApp.server().siteHost() + "/portal/index.html", StandInApp.lastUrl(WebViewActivity.webView));
	}

	@Test
	public void menuUpdateFetchesChangedEntryPage() throws Exception {
		WebViewActivity web = StandInApp.register();
		String url = "http://" + StandInApp.server().siteHost() + "/portal/index.html";
		Path page = StandInApp.data.toPath().resolve("corp/C001/pages/1/files/portal/index.html");
		// The original bytes are kept so the finally block can put the page back.
		byte[] old = Files.readAllBytes(page);
		try {
			Files.write(page, "<p>changed</p>".getBytes(StandardCharsets.UTF_8));
			StandInApp.menu(web, R.string.menu_user_setting_update);
			StandInApp.waitUntil(() -> title("データ更新確認"), 30000);
			StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// fetch returns status and body together, so this waits until the changed page is
			// served from the app.
			StandInApp.waitUntil(() -> StandInApp.fetch(url).equals("200 <p>changed</p>"), 30000);
		} finally {
			Files.write(page, old);
		}
	}

	/** The file list and its blank line end one byte before the first 1024-byte read does: the zip must stay whole. */
	@Test
	public void pageContentsSurviveAFileListEndingAtTheFirstRead() throws Exception {
		// The server is started before its data directory is used.
		StandInApp.server();
		Path dir = StandInApp.data.toPath().resolve("corp/C001/pages/1/files/portal");
		// "portal/index.html,portal/style.css" + 4 x ",portal/<name>" + "\r\n\r\n" = 1023 bytes
		Path[] pads = new Path[4];
		for (int i = 0; i < 4; i++) {
			// Name lengths: "0" + 238 x's is 239 chars and the others 238; with ",portal/" each
			// that is 247 + 3 × 246 = 985, plus the 34 chars of the first two names and 4 for the
			// blank line, 1023 bytes.
			pads[i] = Files.write(dir.resolve(i + "x".repeat(i == 0 ? 238 : 237)), new byte[] { 1 });
		}
		try {
			StandInApp.register();
			// The page still starts with "<html>", so the zip after the list was read whole.
			assertTrue(StandInApp.fetch(StandInApp.lastUrl(WebViewActivity.webView)).startsWith("200 <html>"));
		} finally {
			for (Path f : pads) {
				Files.delete(f);
			}
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingRegistered() {
		StandInApp.submit("C001", "cpass1", "user1", "wrong");
		StandInApp.waitUntil(() -> title("登録失敗"), 30000);
		// The error dialog's message must carry the server's error code.
		assertTrue(shadowOf(StandInApp.dialog()).getMessage().toString().contains("KM04-004"));
		// started again, the app still asks for registration
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the failure the next start opens the registration form again, so nothing was
		// stored.
		assertEquals(EMInitialization.class, StandInApp.next(StandInApp.launch()).getClass());
	}

	private static boolean title(String title) {
		AlertDialog d = StandInApp.dialog();
		// String.valueOf turns a null title into "null", so a dialog without a title never
		// matches.
		return d != null && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}
}
