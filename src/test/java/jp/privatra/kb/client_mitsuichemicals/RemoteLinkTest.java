/*
 * Builds a link in the app's own URL scheme carrying company, user, passwords and relay domain,
 * and hands it to the launcher through LaunchTest's view and launch helpers. The launcher starts
 * the registration form with an intent, which is built and run here, and each form field is
 * checked against the value from the link.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A registration link given to the launcher fills the registration form. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLinkTest {

	@Test
	public void registrationLinkFillsTheForm() {
		// a device has shared storage; the form asks whether it may manage it
		ShadowEnvironment.addExternalDir("sdcard");
		// The scheme comes from the app's resources, so the link matches whatever scheme the app
		// is configured to accept.
		String link = RuntimeEnvironment.getApplication().getString(R.string.remote_url_scheme)
				+ "://?cid=C001&cpass=cpw&uid=user1&upass=upw&domain=127.0.0.1:8443";
		Intent main = LaunchTest.launch(LaunchTest.view(link));
		Activity kaisaku = Robolectric.buildActivity(KaisakuBrowserActivity.class, main).setup().get();
		// The form's intent is the one the launcher started; building the form from it carries the
		// link's values over.
		Intent form = shadowOf(kaisaku).getNextStartedActivity();
		Activity init = Robolectric.buildActivity(EMInitialization.class, form).setup().get();
		// Runs work the form posted to the main looper, so the fields are filled before they are
		// read.
		shadowOf(init.getMainLooper()).idle();

		assertEquals("C001", text(init, R.id.initialize_label_coid));
		assertEquals("cpw", text(init, R.id.initialize_label_copassword));
		assertEquals("user1", text(init, R.id.initialize_label_userid));
		assertEquals("upw", text(init, R.id.initialize_label_userpassword));
		assertEquals("127.0.0.1:8443", text(init, R.id.initialize_label_relay_domain));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
