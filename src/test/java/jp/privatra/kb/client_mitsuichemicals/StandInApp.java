package jp.privatra.kb.client_mitsuichemicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import stubs.server.StandIn;

/**
 * Test fixture: the stand-in servers (stubs/data) and the app run from its launcher as a user
 * would, up to the web screen after a first registration.
 */
final class StandInApp {

	private static StandIn server;
	/** The stand-in's data folder: a copy of stubs/data that tests may edit (read on each request). */
	static File data;

	/** The stand-in servers on a copy of stubs/data, started once per JVM; the run trusts their certificate. */
	static synchronized StandIn server() {
		if (server == null) {
			try {
				server = start(d -> data = d.toFile());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Other stand-in servers, on a new copy of stubs/data that edit changes first (given its data folder). */
	static StandIn start(Consumer<Path> edit) throws IOException {
		Path root = Files.createTempDirectory("standin");
		Files.createDirectories(root.resolve("server"));
		Files.copy(Paths.get("stubs/server/standin.p12"), root.resolve("server/standin.p12"));
		try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, root.resolve(Paths.get("stubs").relativize(f).toString()));
			}
		}
		edit.accept(root.resolve("data"));
		return StandIn.start(root.resolve("data").toFile());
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
		EMInitialization form = (EMInitialization) next(launch());
		idle();
		int[] ids = { R.id.initialize_label_coid, R.id.initialize_label_copassword, R.id.initialize_label_userid,
				R.id.initialize_label_userpassword, R.id.initialize_label_relay_domain };
		String[] texts = { ci, cpass, ui, upass, server().domain() };
		for (int i = 0; i < ids.length; i++) {
			((TextView) form.findViewById(ids[i])).setText(texts[i]);
		}
		form.findViewById(R.id.initialize_button_submit).performClick();
		return form;
	}

	/**
	 * First registration as user1 of C001, its settings download, the "registered" dialog
	 * answered, and the app started again: returns the web screen, its entry page loading.
	 */
	static WebViewActivity register() {
		return register("pass1");
	}

	/** register() with the given text in the user password field. */
	static WebViewActivity register(String upass) {
		EMInitialization form = submit("C001", "cpass1", "user1", upass);
		waitUntil(form::isFinishing, 30000);
		shadowOf(KaisakuBrowserActivity.activity).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitUntil(() -> dialog() != null && "登録成功".contentEquals(shadowOf(dialog()).getTitle()), 60000);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		WebViewActivity web = (WebViewActivity) waitFor(launch());
		waitUntil(() -> lastUrl(WebViewActivity.webView) != null, 30000);
		return web;
	}

	/** register() against the other stand-in servers. */
	static WebViewActivity register(StandIn other) {
		StandIn own = server();
		server = other;
		try {
			return register();
		} finally {
			server = own;
		}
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
		for (idle(); !condition.getAsBoolean(); idle()) {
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

	/** Opens the web screen's main menu (the menu key) and taps the row with the label. */
	static void menu(WebViewActivity web, int label) {
		web.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ListView list = (ListView) shadowOf(dialog()).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (web.getString(label).equals(list.getAdapter().getItem(i))) {
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		throw new AssertionError("no menu " + web.getString(label));
	}

	/**
	 * What the web view gets for the URL: fetched through the agent, the proxy setProxy gives it, on
	 * a connection of its own (the agent keeps a kept-alive connection's route for later requests
	 * to the same host:port, so local, relay and direct URLs of one host would share one route).
	 */
	static String fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort())));
			c.setReadTimeout(30000);
			c.setRequestProperty("Connection", "close");
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The URL the web view was last told to load (a javascript: call included). */
	static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The JavaScript interface object the page sees under the name. */
	static Object js(WebView webView, String name) {
		return shadowOf(webView).getJavascriptInterface(name);
	}
}
