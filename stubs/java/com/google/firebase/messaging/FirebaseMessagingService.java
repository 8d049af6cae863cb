/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging:
 * Google's push service cannot be reached here. As the real one, the service takes the intents
 * FCM sends it and calls the hooks: a new token (FirebaseMessaging.ACTION_NEW_TOKEN, extra
 * "token") goes to onNewToken, a message (ACTION_MESSAGING_EVENT, its data as extras) to
 * onMessageReceived, a "deleted_messages" notice to onDeletedMessages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public FirebaseMessagingService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The hooks run here on the main thread that calls onStartCommand, whereas the library
		// runs them on a background executor.
		if (intent != null) {
			if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction())) {
				onNewToken(intent.getStringExtra("token"));
			} else if (FirebaseMessaging.ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
				Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
				if ("deleted_messages".equals(extras.getString("message_type"))) {
					onDeletedMessages();
				} else {
					onMessageReceived(new RemoteMessage(extras));
				}
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	public void onNewToken(String token) {
	}
}
