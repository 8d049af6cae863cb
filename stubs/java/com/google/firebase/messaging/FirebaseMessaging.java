/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging:
 * Google's push service cannot be reached here, so the registration token is made on the device
 * ("<random id>:<random UUID>") and kept in private preferences until deleteToken. When
 * getToken makes a new token, the app's FirebaseMessagingService (the service answering
 * ACTION_MESSAGING_EVENT in the manifest) is started with ACTION_NEW_TOKEN, as FCM does, so
 * that its onNewToken runs.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {

	static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	private static final String PREFS = "com.google.firebase.messaging";

	private final Context context;

	private FirebaseMessaging(Context context) {
		this.context = context;
	}

	/**
	 * The instance for the running application (found as the real one's start-up provider would).
	 * It keeps no state of its own, so a new one is handed out each time.
	 */
	public static FirebaseMessaging getInstance() {
		Context app = null;
		try {
			app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			// app stays null
		}
		if (app == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		}
		return new FirebaseMessaging(app);
	}

	public Task<String> getToken() {
		String token;
		boolean created = false;
		synchronized (FirebaseMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			token = prefs.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
				prefs.edit().putString("token", token).commit();
				created = true;
			}
		}
		if (created) {
			Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
			List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
			if (!services.isEmpty()) {
				Intent newToken = new Intent(ACTION_NEW_TOKEN)
						.setClassName(context, services.get(0).serviceInfo.name)
						.putExtra("token", token);
				context.startService(newToken);
			}
		}
		// The task is already complete when returned, while the library's getToken completes
		// later, once FCM has answered.
		return Tasks.forResult(token);
	}

	public Task<Void> deleteToken() {
		synchronized (FirebaseMessaging.class) {
			// Only the stored token is dropped here; the library also deletes it at FCM, so
			// messages can no longer reach it.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit();
		}
		return Tasks.forResult(null);
	}
}
