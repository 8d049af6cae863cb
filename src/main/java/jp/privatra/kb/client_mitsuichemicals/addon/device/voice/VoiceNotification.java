/*
 * Posts and removes a single ongoing notification shown while voice input runs. It always uses the
 * same notification id, so each post replaces the previous one and cancel removes it. Once
 * cancelOnFinish has run, the isFinished flag is never cleared, so notice does nothing for the
 * rest of the object's life.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.voice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.privatra.kb.client_mitsuichemicals.R;

/**
 * 音声入力時の通知を担うクラス。
 */
public class VoiceNotification {
	/**
	 * Activity
	 */
	private Activity activity;
	/**
	 * notification ID
	 */
	private int id;
	/**
	 * 解析終了フラグ
	 */
	private boolean isFinished;

	/**
	 * コンストラクタ
	 * @param activity Avtivity
	 */
	public VoiceNotification(Activity activity) {
		this.activity = activity;
		// Fixed id shared by notify and cancel; both must use it for cancel to reach the posted
		// notification.
		this.id = 111;
		this.isFinished = false;
	}

	/**
	 * 音声入力中通知処理
	 */
	public void noticeWorking() {
		this.notice("音声入力中");
	}

	/**
	 * notificationキャンセル処理
	 */
	public void cancel() {
		NotificationManagerCompat manager = NotificationManagerCompat.from(this.activity);
		manager.cancel(this.id);
	}

	/**
	 * cancel()を行い、isFinished = trueにして以降の通知を止める
	 */
	public void cancelOnFinish() {
		this.cancel();
		this.isFinished = true;
	}

	/**
	 * notification表示
	 * @param text 表示文字
	 */
	private void notice(String text) {
		// 解析終了後の場合は通知しない
		if (isFinished) return;

		NotificationCompat.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification must belong to a channel, so the channel is registered
			// before every post and the builder below is tied to the same channel id.
			NotificationChannel channel = new NotificationChannel("sample_notification_channel", "This is notificationChannel1", NotificationManager.IMPORTANCE_HIGH);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(true); //バイブレーションのオンオフ
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			mBuilder = new NotificationCompat.Builder(activity, "sample_notification_channel");
		} else {
			mBuilder = new NotificationCompat.Builder(activity);
		}

		mBuilder.setSmallIcon(R.drawable.ic_mic_black_24dp)
				.setContentTitle(activity.getString(R.string.app_name))
				.setContentText(text)
				.setDefaults(Notification.DEFAULT_ALL)
				.setPriority(NotificationCompat.PRIORITY_MAX);
		// The full-screen intent wraps an empty Intent, and the PendingIntent is created
		// immutable.
		mBuilder.setFullScreenIntent(PendingIntent.getActivity(activity.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE), true);
		Notification notification = mBuilder.getNotification();
		// Plain assignment replaces any flags the builder set, leaving only FLAG_NO_CLEAR so the
		// user cannot swipe the notification away.
		notification.flags = Notification.FLAG_NO_CLEAR;
		NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
		manager.notify(id, notification);
	}
}
