/*
 * Helpers shared by the account and connection tests. edit and restore change the data files and
 * put them back, using a per-instance map of the original bytes, so every test class creates an
 * AccountSteps and calls restore() after each test. The static steps drive registration, start-up,
 * dialogs and menus by polling through StandInApp.waitUntil, which fails a test after its time
 * limit.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Steps of the account and connection tests: stand-in data edits undone afterwards, registration, menus, dialogs. */
final class AccountSteps {

	/**
	 * Keys keep their insertion order, and each value is the file's content from before its first
	 * edit.
	 */
	private final Map<Path, byte[]> saved = new LinkedHashMap<>();

	/** Replaces text in a file of the stand-in's data folder; restore() puts the file back. */
	void edit(String file, String from, String to) throws IOException {
		StandInApp.server();
		Path p = StandInApp.data.toPath().resolve(file);
		byte[] old = Files.readAllBytes(p);
		// putIfAbsent keeps the first original, so a file edited twice still goes back to its
		// untouched content.
		saved.putIfAbsent(p, old);
		String text = new String(old, StandardCharsets.UTF_8);
		// A missing text fails at once, naming the file, rather than letting the edit silently
		// change nothing.
		if (!text.contains(from)) {
			throw new AssertionError(file + ": " + from);
		}
		// String.replace changes every occurrence, not just the first.
		Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	void restore() throws IOException {
		for (Map.Entry<Path, byte[]> e : saved.entrySet()) {
			Files.write(e.getKey(), e.getValue());
		}
		saved.clear();
	}

	/** Adds a user of C001 for this test only (its state at the stand-in stays with its name). */
	void user(String ui, String up) throws IOException {
		// The new user goes on the line after "user2,pass2"; user("lock8", "pass8") adds the line
		// "lock8,pass8". The edit fails if that line is missing.
		edit("corp/C001/users.txt", "user2,pass2", "user2,pass2\n" + ui + "," + up);
	}

	/** Fills the registration form of a new install, submits it and hands its result back: returns the start-up activity. */
	static Activity submit(String ui, String up) {
		EMInitialization form = StandInApp.submit("C001", "cpass1", ui, up);
		StandInApp.waitUntil(form::isFinishing, 30000);
		Activity kaisaku = KaisakuBrowserActivity.activity;
		// The form's result code and intent are handed to the start-up activity by hand, the way
		// the system would when the form finishes.
		shadowOf(kaisaku).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		return kaisaku;
	}

	/** First registration of the user, "registered" answered, the app started again: the web screen. */
	static WebViewActivity register(String ui, String up) {
		submit(ui, up);
		ok(await("登録成功"));
		return start();
	}

	/** Starts the registered app from the launcher and returns the web screen once its page is loading. */
	static WebViewActivity start() {
		WebViewActivity web = (WebViewActivity) StandInApp.waitFor(StandInApp.launch());
		// A non-null last URL means the web view has started loading a page.
		StandInApp.waitUntil(() -> StandInApp.lastUrl(WebViewActivity.webView) != null, 30000);
		return web;
	}

	/** Waits for a showing dialog with the title (another may show over it, e.g. the agent's) and returns it. */
	static AlertDialog await(String title) {
		AlertDialog[] found = { null };
		try {
			StandInApp.waitUntil(() -> (found[0] = showing(title)) != null, 30000);
		} catch (AssertionError e) {
			// On timeout, the error also names the dialog that is showing, which helps explain a
			// test that waited for the wrong title.
			AlertDialog d = StandInApp.dialog();
			throw new AssertionError("no dialog " + title + (d == null ? "" : "; showing " + shadowOf(d).getTitle() + ": " + message(d)));
		}
		return found[0];
	}

	/** The last showing dialog with the title, or (title null) the last showing menu. */
	private static AlertDialog showing(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The list is searched from the newest dialog back, so when several match, the one shown
		// last wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
				AlertDialog d = (AlertDialog) shown.get(i);
				// A menu is recognised by having a ListView as its content view, since menus are
				// looked up without a title.
				if (title == null ? shadowOf(d).getView() instanceof ListView : title.equals(String.valueOf(shadowOf(d).getTitle()))) {
					return d;
				}
			}
		}
		return null;
	}

	/** Waits for the dialog with the title, closes it and returns its message. */
	static String close(String title) {
		AlertDialog d = await(title);
		d.dismiss();
		return message(d);
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses the dialog's positive button; its listener runs a moment later (EMDialog posts it from a thread). */
	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition only becomes true after 300 ms, so this waits that long, with 1000 ms as
		// the upper limit.
		long end = System.currentTimeMillis() + 300;
		StandInApp.waitUntil(() -> System.currentTimeMillis() > end, 1000);
	}

	/** Types the texts into the dialog's editable fields, in their order. */
	static void fill(AlertDialog d, String... texts) {
		List<EditText> fields = new ArrayList<>();
		collect(shadowOf(d).getView(), fields);
		for (int i = 0; i < texts.length; i++) {
			// Extra texts beyond the number of fields throw IndexOutOfBoundsException; fields left
			// over keep their text.
			fields.get(i).setText(texts[i]);
		}
	}

	private static void collect(View v, List<EditText> out) {
		// Only editable fields (those with a key listener) are collected, so read-only EditTexts
		// do not shift the order.
		if (v instanceof EditText && ((EditText) v).getKeyListener() != null) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens the main menu with the toolbar's menu button and taps the labels one menu after another. */
	static void choose(WebViewActivity web, String... path) {
		web.findViewById(R.id.menu_button).performClick();
		AlertDialog menu = null;
		for (String label : path) {
			AlertDialog previous = menu;
			AlertDialog[] found = { null };
			// The wait also requires a menu other than the previous one, so the step does not tap
			// the old menu again while the next one opens.
			StandInApp.waitUntil(() -> (found[0] = showing(null)) != null && found[0] != previous, 10000);
			menu = found[0];
			ListView list = (ListView) shadowOf(menu).getView();
			int row = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// With no break, the last row matching the label is the one chosen.
				if (label.equals(list.getAdapter().getItem(i))) {
					row = i;
				}
			}
			if (row < 0) {
				throw new AssertionError("no menu " + label);
			}
			// A new row view is made for the row and clicked, which runs the same click handling a
			// tap would; idle() then lets the next menu open.
			list.getAdapter().getView(row, null, list).performClick();
			StandInApp.idle();
		}
	}
}
