/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging: Google's
 * push service cannot be reached here. A message is its data bundle as FCM delivers it: the
 * sender's data pairs plus FCM's own "google.*" / "from" / "collapse_key" / "message_type" keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	/** A message carrying these data pairs, sent now. */
	public RemoteMessage(Map<String, String> data) {
		// The library has no constructor that takes a Map; it builds outgoing messages with
		// RemoteMessage.Builder.
		bundle = new Bundle();
		for (Map.Entry<String, String> e : data.entrySet()) {
			bundle.putString(e.getKey(), e.getValue());
		}
		bundle.putLong("google.sent_time", System.currentTimeMillis());
	}

	/** The sender's data pairs, without FCM's own keys. */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	/** When the message was sent, in milliseconds since the epoch (0 if unknown). */
	public long getSentTime() {
		Object value = bundle.get("google.sent_time");
		if (value instanceof Long) return (Long) value;
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
