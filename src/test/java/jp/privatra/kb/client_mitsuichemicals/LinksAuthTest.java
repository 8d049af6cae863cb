package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The basic authentication dialog; tel:/mailto:/geo: links; local home.js/home.css. */
@RunWith(RobolectricTestRunner.class)
public class LinksAuthTest {

	/** What the web view's engine gets back from the dialog. */
	static class Handler extends HttpAuthHandler {
		/**
		 * Holds the last outcome, either user:password from proceed or the literal cancel, for the
		 * asserts to read.
		 */
		String answer;

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return true;
		}

		@Override
		public void proceed(String username, String password) {
			answer = username + ":" + password;
		}

		@Override
		public void cancel() {
			answer = "cancel";
		}
	}

	@Test
	public void basicAuthDialogAndAppLinks() {
		WebViewActivity web = StandInApp.register();
		WebView page = WebViewActivity.webView;
		WebViewClient client = shadowOf(page).getWebViewClient();
		// the page's server asks for an account: the dialog names the host and hands on what is typed
		Handler handler = new Handler();
		// The realm staff is passed but never checked; only the host and the typed fields matter
		// below.
		client.onReceivedHttpAuthRequest(page, handler, StandInApp.server().siteHost(), "staff");
		assertEquals("認証", shadowOf(StandInApp.dialog()).getTitle().toString());
		((EditText) StandInApp.dialog().findViewById(R.id.username_edit)).setText("user1");
		((EditText) StandInApp.dialog().findViewById(R.id.password_edit)).setText("secret");
		// The positive button hands both typed fields to proceed, which stores user1:secret.
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the queued main-thread work run before the handler's answer is read.
		StandInApp.idle();
		assertEquals("user1:secret", handler.answer);
		// another server: its host without the port in the message, the request cancelled
		Handler again = new Handler();
		// Given host:port, the dialog message drops the :8080 part, so the expected text is the
		// bare host followed by the message resource.
		client.onReceivedHttpAuthRequest(page, again, "intra.example.test:8080", "staff");
		// The message view is found as the first child of the parent layout of the username label.
		assertEquals("intra.example.test" + web.getString(R.string.basicAuth_dialog_message),
				((TextView) ((ViewGroup) StandInApp.dialog().findViewById(R.id.username_text).getParent()).getChildAt(0)).getText().toString());
		StandInApp.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StandInApp.idle();
		assertEquals("cancel", again.answer);

		// links the page's own engine can't open go to the phone, mail and map apps
		client.shouldOverrideUrlLoading(page, "tel:0312345678");
		// Each override call queues one intent, and reading it right away keeps the three links'
		// intents apart.
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
		client.shouldOverrideUrlLoading(page, "mailto:staff@example.test");
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// For mailto: the address ends up in EXTRA_EMAIL as a one-element array, not in the
		// intent's data.
		assertArrayEquals(new String[] { "staff@example.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		client.shouldOverrideUrlLoading(page, "geo:35.68,139.76");
		Intent map = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:35.68,139.76", map.getDataString());
	}

	@Test
	public void homeScriptAndStyleComeFromTheDevice() throws Exception {
		// the portal's common script and style, sent to the device as the contents of a hidden page
		stubs.server.StandIn hbs = StandInApp.start(d -> {
			try {
				// The hidden page's files sit under files/hbs inside its directory
				// corp/C001/pages/HBS.
				Path page = Files.createDirectories(d.resolve("corp/C001/pages/HBS/files/hbs"));
				Files.write(page.resolve("home.js"), "var HBS = {};".getBytes(StandardCharsets.UTF_8));
				Files.write(page.resolve("home.css"), "body { margin: 0; }".getBytes(StandardCharsets.UTF_8));
				// ../../page.txt resolves from files/hbs back to the HBS page directory; visible=0
				// keeps the page out of the page list.
				Files.write(page.resolve("../../page.txt"), "title=HBS\nurl=http://kaisaku-mobile-plus/hbs/index.html\ndefault=0\nvisible=0\n"
						.getBytes(StandardCharsets.UTF_8));
			} catch (java.io.IOException e) {
				// The Files calls throw a checked IOException that the lambda can't declare, so it
				// is wrapped in an unchecked one.
				throw new IllegalStateException(e);
			}
		});
		StandInApp.register(hbs);
		WebView page = WebViewActivity.webView;
		WebViewClient client = shadowOf(page).getWebViewClient();
		// hbs_js_url and hbs_css_url are resource strings; the test passes them unchanged, while
		// the versioned address below is not served from the device.
		WebResourceResponse js = client.shouldInterceptRequest(page, page.getContext().getString(R.string.hbs_js_url));
		assertEquals("var HBS = {};", new String(js.getData().readAllBytes(), StandardCharsets.UTF_8));
		WebResourceResponse css = client.shouldInterceptRequest(page, page.getContext().getString(R.string.hbs_css_url));
		assertEquals("body { margin: 0; }", new String(css.getData().readAllBytes(), StandardCharsets.UTF_8));
		// other addresses go to the network as usual
		assertNull(client.shouldInterceptRequest(page, "http://kaisaku-mobile-plus/hbs/home.js?v=2"));
	}
}
