package jp.privatra.kb.client_mitsuichemicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.StandIn;

/**
 * Test fixture: the stand-in servers (stubs/data) and the app run from its launcher as a user
 * would, up to the web screen after a first registration.
 */
final class StandInApp {

	private static StandIn server;

	private StandInApp() {
	}

	/** The stand-in servers, started once per JVM; the run trusts their certificate. */
	static synchronized StandIn server() {
		if (server == null) {
			try {
				server = StandIn.start(new File("stubs/data"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Launches the app from KaisakuBrowserBaseActivity and returns the activity it starts next. */
	static Activity launch() {
		// a device has shared storage; the registration form asks whether it may manage it
		ShadowEnvironment.addExternalDir("sdcard");
		Activity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		return next(base);
	}

	/** Builds the activity that the given one started last (system screens skipped), or null. */
	static Activity next(Activity from) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null) {
				try {
					return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	/** Types the account into the registration form of a new install, presses submit, returns the form. */
	static EMInitialization submit(String ci, String cpass, String ui, String upass) {
		Activity kaisaku = launch();
		EMInitialization form = (EMInitialization) next(kaisaku);
		idle();
		type(form, R.id.initialize_label_coid, ci);
		type(form, R.id.initialize_label_copassword, cpass);
		type(form, R.id.initialize_label_userid, ui);
		type(form, R.id.initialize_label_userpassword, upass);
		type(form, R.id.initialize_label_relay_domain, server().domain());
		form.findViewById(R.id.initialize_button_submit).performClick();
		return form;
	}

	/**
	 * First registration as user1 of C001, its settings download, the "registered" dialog
	 * answered, and the app started again: returns the web screen, its entry page loading.
	 */
	static WebViewActivity register() {
		EMInitialization form = submit("C001", "cpass1", "user1", "pass1");
		waitUntil(form::isFinishing, 30000);
		Activity kaisaku = KaisakuBrowserActivity.activity;
		shadowOf(kaisaku).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitUntil(() -> dialog() != null && "登録成功".equals(shadowOf(dialog()).getTitle().toString()), 60000);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		WebViewActivity web = (WebViewActivity) waitFor(launch());
		waitUntil(() -> lastUrl(WebViewActivity.webView) != null, 30000);
		return web;
	}

	/** Waits for the activity to start the next one (through its handler or a thread) and builds it. */
	static Activity waitFor(Activity from) {
		Activity[] next = new Activity[1];
		waitUntil(() -> (next[0] = next(from)) != null, 30000);
		return next[0];
	}

	/** The dialog showing last, or null. */
	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Runs the main looper and waits (background threads run meanwhile) until the condition holds. */
	static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL the web view was last told to load (a javascript: call included). */
	static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The JavaScript interface object the page sees under the name. */
	static Object js(WebView webView, String name) {
		return shadowOf(webView).getJavascriptInterface(name);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
