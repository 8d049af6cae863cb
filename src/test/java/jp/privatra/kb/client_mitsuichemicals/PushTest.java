package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;

/** Push notifications, from the token registered at first start to the page a push names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * First text of each edited file; putIfAbsent keeps the text from before the first edit, so
	 * two edits of one file still restore the original.
	 */
	private final Map<Path, String> edited = new HashMap<>();
	/**
	 * Launcher controller created in register(); the background part of the first test pauses,
	 * stops and restarts it with the notification's intent.
	 */
	private ActivityController<KaisakuBrowserBaseActivity> base;

	@Test
	public void tokenRegisteredPushListedOpenedDeletedAndTapOpensItsPage() throws Exception {
		WebViewActivity web = register("user1");
		String token = PushUtil.getPushID();
		assertFalse(token.isEmpty());
		// The server keeps the token under "company/user", so a successful registration must have
		// sent exactly the token the app holds.
		assertEquals(token, StandInApp.server().data.pushIds.get("C001/user1"));

		// code 4 asking for the list: stored, shown in the list on return, opened from there
		push("functioncode", "4", "message", "m4", "data", "d4", "sent", "2026/01/02 10:00:00", "pid", "2", "win", "1", "list", "0");
		answer(web);
		ListView list = web.findViewById(R.id.pushinfo_list);
		// The one entry is the push just answered, read back from storage when the screen
		// returned.
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		StandInApp.idle();
		// Tapping an entry opens a confirmation dialog; its positive button loads the page the
		// push names (pid 2), polled for up to 10 seconds.
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInApp.waitUntil(() -> page2().equals(StandInApp.lastUrl(WebViewActivity.webView)), 10000);
		// deleted in the list's edit mode (the list opened from the main menu)
		StandInApp.menu(web, R.string.menu_phshinfo_list);
		web.findViewById(R.id.push_notification_edit).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.push_notification_delete_check).performClick();
		((ViewGroup) web.findViewById(R.id.pushinfo_list_toolbar)).getChildAt(0).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// Checks storage as well as the adapter, so the entry is gone from both.
		assertEquals(0, new PushNotificationDataManager().getPushNotificationDataAll().size());

		// app in the background: only the notification shows; its tap brings back the launcher
		// (single task), which opens the page the push names
		base.pause().stop();
		web.onPause();
		// Drops screens started earlier so the assertion below only sees what this push starts.
		drain(web);
		push("functioncode", "4", "message", "m5", "data", "d5", "sent", "2026/01/02 11:00:00", "pid", "2", "win", "1", "list", "1");
		assertNull(shadowOf(web).getNextStartedActivity());
		Notification n = shadowOf(notifications()).getNotification(0);
		// The notification must name a channel that exists, since a notification on an unknown
		// channel would not show.
		assertNotNull(notifications().getNotificationChannel(n.getChannelId()));
		// The notification's saved intent is delivered to the running launcher, as a single-task
		// launcher receives it.
		base.newIntent(shadowOf(n.contentIntent).getSavedIntent()).restart().resume();
		// Follows the launcher to the screen it starts and that screen to the next, which must be
		// a new web screen.
		assertNotSame(web, StandInApp.waitFor(StandInApp.waitFor(base.get())));
		StandInApp.waitUntil(() -> page2().equals(StandInApp.lastUrl(WebViewActivity.webView)), 10000);
		// One entry: the earlier one was deleted, and this push was stored even though the app was
		// in the background.
		assertEquals(1, new PushNotificationDataManager().getPushNotificationDataAll().size());
	}

	@Test
	public void code3NotifiesThePageAndCode1UpdatesTheSettings() throws Exception {
		WebViewActivity web = register("user1");
		WebView page = WebViewActivity.webView;
		// Reports the page as finished loading, so the app has a loaded page to send the push
		// event to.
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		push("functioncode", "3", "message", "m3");
		answer(web);
		assertEquals("javascript:try{HBS.Event.pushNotification('3');}catch(e){}", StandInApp.lastUrl(page));

		// Changes the page title on the server so that code 1's settings refresh can be seen; the
		// wait below allows up to 20 seconds for the download.
		edit("corp/C001/pages/2/page.txt", "title=音声入力", "title=音声入力2");
		push("functioncode", "1", "message", "m1");
		answer(web);
		assertEquals("javascript:try{HBS.Event.pushNotification('1');}catch(e){}", StandInApp.lastUrl(page));
		StandInApp.waitUntil(() -> "音声入力2".equals(Authentication.getAuthentication().getCurrentEPList().getEntryPageInfo("2").getTitle()), 20000);
	}

	@Test
	public void code99LocksTheAccountOtherCodesAreDropped() throws Exception {
		WebViewActivity web = register("user2");
		// Drops the screens started by the page so the next assertion only sees the effect of
		// these two pushes.
		drain(web);
		// neither shows a dialog or a notification in the foreground; 99 locks the account
		push("functioncode", "5", "message", "m");
		push("functioncode", "99", "message", "m99");
		assertNull(shadowOf(web).getNextStartedActivity());
		// Code 99 ends in the authentication error dialog, identified by its title.
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && "認証エラー".equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 20000);
		// remove is true only if the server marked this account as locked, and it clears the mark
		// so later tests are not affected.
		assertTrue(StandInApp.server().data.locked.remove("C001/user2"));
		assertNull(shadowOf(notifications()).getNotification(0));
		assertFalse(PushUtil.isShowPushMessage());
	}

	/** First registration as StandInApp.register, FCM's token service run when the app starts it. */
	WebViewActivity register(String user) {
		// The password is "pass" plus the fifth character of the user, so "user2" gives "pass2".
		EMInitialization form = StandInApp.submit("C001", "cpass1", user, "pass" + user.charAt(4));
		StandInApp.waitUntil(form::isFinishing, 30000);
		// The finished form's result is passed back to the main activity, as onActivityResult
		// would be.
		shadowOf(KaisakuBrowserActivity.activity).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// fcm() always returns true; it sits in the condition so that each poll runs any token
		// service the app started before the success dialog is checked.
		StandInApp.waitUntil(() -> fcm() && StandInApp.dialog() != null
				&& "登録成功".equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 60000);
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInApp.idle();
		// A fresh launcher with ACTION_MAIN, as at a normal start after registration.
		base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		WebViewActivity web = (WebViewActivity) StandInApp.waitFor(StandInApp.next(base.get()));
		StandInApp.waitUntil(() -> StandInApp.lastUrl(WebViewActivity.webView) != null, 30000);
		return web;
	}

	/** The corporation has push on while these tests run. */
	@Before
	public void pushOn() throws Exception {
		// Called before edit, which resolves its paths under StandInApp.data.
		StandInApp.server();
		edit("corp/C001/corp.txt", "e_push=0", "e_push=1");
	}

	@After
	public void restore() throws Exception {
		for (Map.Entry<Path, String> e : edited.entrySet()) {
			Files.writeString(e.getKey(), e.getValue());
		}
	}

	void edit(String file, String from, String to) throws Exception {
		Path p = StandInApp.data.toPath().resolve(file);
		String text = Files.readString(p);
		edited.putIfAbsent(p, text);
		Files.writeString(p, text.replace(from, to));
	}

	/** Runs the FCM service the app started (as FCM does when it hands out a new token). */
	static boolean fcm() {
		// Runs every service start queued so far, each on a new FCMService with flags 0 and start
		// id 1, until the queue is empty.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Robolectric.buildService(FCMService.class, i).create().startCommand(0, 1);
		}
		return true;
	}

	/** A push message (key, value, ...) as FCM hands it to the app. */
	static void push(String... keyValues) {
		Map<String, String> data = new HashMap<>();
		// Pairs are read two at a time, so ("functioncode", "3", "message", "m3") becomes
		// {functioncode=3, message=m3}.
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put(keyValues[i], keyValues[i + 1]);
		}
		Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** The push dialog over the web screen is answered; the web screen comes back. */
	static void answer(WebViewActivity web) {
		Activity dialog = StandInApp.next(web);
		// The web screen is paused while the dialog screen is in front and resumed after the
		// click, matching the order a real dialog screen causes.
		web.onPause();
		dialog.findViewById(R.id.start_activity).performClick();
		web.onResume();
		StandInApp.idle();
	}

	/** Forgets the screens started so far (the page's permission request). */
	static void drain(Activity a) {
		// Each call takes one started intent off the queue; the loop stops when the queue is
		// empty.
		while (shadowOf(a).getNextStartedActivity() != null) {
			// dropped
		}
	}

	static String page2() {
		return "http://" + StandInApp.server().siteHost() + "/relay/voice.html";
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
