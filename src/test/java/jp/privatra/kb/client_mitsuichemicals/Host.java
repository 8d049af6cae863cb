/*
 * Boots the program under Robolectric against StandIn servers loaded from stubs/data. It then
 * follows the chain of activities the program starts, building each in turn, until the current
 * screen has started nothing more. Finally it prints that screen's visible text views and any
 * dialog still showing. Intents without a component are reported and skipped, because they cannot
 * be built as program screens.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubs.server.StandIn;

/**
 * The host: runs the program under Robolectric as a device would. It starts the stand-in servers
 * (stubs/data), launches KaisakuBrowserBaseActivity (with the link -Duri=... as its data, if given),
 * opens every screen the program starts, and prints what the screen reached shows.
 * Run from the project folder: mvn -q test -Dtest=Host [-Duri=<link>]
 * (not a test: its name is outside surefire's default includes).
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	@Test
	public void run() throws Exception {
		StandIn servers = StandIn.start(new File("stubs/data"));
		System.out.println("stand-in servers up; registration domain: " + servers.domain());
		// the device's shared storage
		ShadowEnvironment.addExternalDir("sdcard");
		String uri = System.getProperty("uri");
		// Without a uri property the launcher starts as if from the home screen; with one, it
		// starts as a link opened with ACTION_VIEW.
		Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// setup() runs create, start, resume and visible, so any activity the first screen starts
		// is already recorded on its shadow.
		Activity screen = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, intent).setup().get();
		// Each pass reads the current screen's next started intent. A skipped system intent keeps
		// the same screen, and the loop ends when that screen has nothing more queued.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			if (next.getComponent() == null) {
				// a system screen (permission or settings): not part of the program
				System.out.println("system screen asked: " + next.getAction());
				continue;
			}
			// The class is loaded by name from the intent's component and built with that same
			// intent, so its data and extras reach the new screen.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Idling the main looper runs work the new screen has posted, so activities started
			// from posted tasks are caught on the next pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		// Only the latest dialog is checked, and it is printed only if it is still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		servers.stop();
	}

	/** Prints each visible text view: its id, its text and, when empty, its hint. */
	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			// A view without an id prints an empty name instead of triggering a resource lookup on
			// NO_ID.
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + t.getText()
					+ (t.getText().length() == 0 && t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		// Depth-first recursion over the children in layout order, so the output follows the view
		// tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
