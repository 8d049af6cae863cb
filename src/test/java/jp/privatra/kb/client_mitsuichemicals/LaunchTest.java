/*
 * Starts the launcher activity with different intents and checks which screen it hands on to. A
 * .kmpcc file URI goes to the certificate import screen with its data kept. A link in the app's
 * remote URL scheme goes to the start-up screen, while the launcher keeps the link for a single
 * read. A plain main launch is followed one screen further, to the registration form with a
 * terminal id. launch builds the launcher and returns its next started intent, and view wraps a
 * URI in ACTION_VIEW.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.privatra.kb.client_mitsuichemicals.security.ClientCertificateActivity;

/** The launcher routes a certificate file, keeps a link, and a new install reaches the registration form. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Launches the launcher with the intent and returns the activity it starts. */
	static Intent launch(Intent intent) {
		// setup() runs create, start and resume, so whatever the launcher starts is already queued
		// when the next line reads it.
		Activity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, intent).setup().get();
		return shadowOf(base).getNextStartedActivity();
	}

	static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void certificateFileOpensImportScreen() {
		Intent next = launch(view("file:///sdcard/Download/user.kmpcc"));
		assertEquals(ClientCertificateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("file:///sdcard/Download/user.kmpcc", next.getDataString());
	}

	@Test
	public void linkIsKeptOnceForTheWebScreen() {
		String link = RuntimeEnvironment.getApplication().getString(R.string.remote_url_scheme) + "://?url=http://example.test/";
		Intent next = launch(view(link));
		assertEquals(KaisakuBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, KaisakuBrowserBaseActivity.getRemoteURL());
		// The second read is null, so getRemoteURL hands the stored link out once and clears it.
		assertNull(KaisakuBrowserBaseActivity.getRemoteURL());
	}

	@Test
	public void plainLaunchOnNewInstallReachesRegistration() {
		Intent main = launch(new Intent(Intent.ACTION_MAIN));
		// The launcher's forwarded main intent is used to build the start-up activity, whose own
		// next started intent is the registration form.
		Activity kaisaku = Robolectric.buildActivity(KaisakuBrowserActivity.class, main).setup().get();
		Intent next = shadowOf(kaisaku).getNextStartedActivity();
		assertEquals(EMInitialization.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra(EMInitialization.INTENT_EXTRA_DATA_TERMINAL_ID));
	}
}
