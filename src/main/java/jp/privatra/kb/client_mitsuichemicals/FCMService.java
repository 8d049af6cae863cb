/*
 * Turns Firebase Cloud Messaging traffic into app actions. Incoming data is copied into a Bundle
 * and passed to onReceivePush. That method accepts only codes 1, 2, 3, 4 and 99, stops voice
 * translation for 1, 2, 4 and 99, then uses the stored foreground flag to choose a dialog, a
 * status-bar notification or both. Code 99 also requests an account lock on a worker thread. Token
 * refreshes and deleted-message events go to the static listener list as PushEvent actions 0 and
 * 3.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.push.PushDialogActivity;
import jp.privatra.kb.client_mitsuichemicals.push.PushEvent;
import jp.privatra.kb.client_mitsuichemicals.push.PushEventListener;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * Firebase Cloud Messagingを受信するService
 * 
 */
public class FCMService extends FirebaseMessagingService {

	/**
	 * ログタグ<br>
	 */
	static final String TAG = "FCMService";
	
	/** プッシュイベント受信リスナー */
	private static List<PushEventListener> pushListener = new CopyOnWriteArrayList<PushEventListener>();
	
	/** SharedPreference名 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

	/** 通知チャネルID */
	private static final String CHANNEL_ID = "push";
	
	/**
	 * プッシュイベント受信リスナーの追加
	 *
	 */
	public static void addPushEventListener(PushEventListener listener) {
		// The list is copy-on-write, so dispatch loops iterate a snapshot that adds or removes
		// during an event do not disturb. A listener added twice is called twice.
		pushListener.add(listener);
	}

	/**
	 * プッシュイベント受信リスナーの削除
	 *
	 */
	public static void removePushEventListener(PushEventListener listener) {
		pushListener.remove(listener);
	}
	
	/**
	 * プッシュメッセージを受信した際のイベント
	 */
	public static void onReceivePush(String functioncode,String pushMessage,Context context,Bundle bundle){
		
		try{
			Log.d(TAG,"functioncode:"+functioncode);
			Log.d(TAG, "message:"+pushMessage);
			
			// Unknown codes return here before any side effect. A null code makes this String
			// switch throw NullPointerException, which the outer catch logs as FCMS0003.
			switch(functioncode){
				case "1":
				case "2":
				case "3":
				case "4":
				case "99":
					break;
				default:
					return;
			}
			
			// Code 3 falls to default and does nothing here; code 4 also keeps the bundle through
			// PushUtil.setPushNotificationData.
			switch(functioncode){
				case "1":
				case "2":
				case "99":
					{
						//音声翻訳ボタン（iBeacon）を停止
						WebViewActivity activity = WebViewActivity.activity;
						if(null != activity){
							activity.stopVoiceTranslation();
						}
						break;
					}
				case "4":
					{
						//音声翻訳ボタン（iBeacon）を停止
						WebViewActivity activity = WebViewActivity.activity;
						if(null != activity){
							activity.stopVoiceTranslation();
						}
						//プッシュ通知データを保持
						PushUtil.setPushNotificationData(bundle);
						break;
					}
				default:
			}
			
			
			/*	
			 * フォアグランドの場合はダイアログを表示させる。バックグランドの場合は表示させない。
			 */
			boolean isForeGround = false;
			try{
				//SharedPreferenceインスタンスの生成
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
				// If the preference cannot be read, the flag stays false and the push is handled
				// as a background one.
				isForeGround = sp.getBoolean("appliForeGround", false);
			}catch(Exception e){
				Log.e(TAG,"FCM0002",e.toString());
			}
			
			// Example: code 99 in the foreground skips both dialog and notification but still
			// locks. Code 3 in the foreground shows the dialog and also posts a notification. Any
			// code in the background gets only the notification.
			if (PushUtil.isShowPushMessage()) {
				// 画面側にダイアログ表示（バックグランド時は表示しないようにする。
				if(isForeGround && functioncode.equals("99")){

					// 遠隔ロックの実行。
					// フォアグラウンドでの遠隔ロック時は通知+ダイアログ表示を行わない。
				}else{
					// 通知バー表示	
					// function1,2,3,4共通処理
					if (isForeGround) {
						Intent i = new Intent(context, PushDialogActivity.class);
						// NEW_TASK is required to start an activity from a non-activity context
						// such as this service.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
						i.putExtra("app_foreground", isForeGround);

						i.putExtra("functioncode", functioncode);
						i.putExtra("message", pushMessage);
						i.putExtra("bundle", bundle);
						context.startActivity(i);
					}
					
					//Push通知発報処理
					generateNotification(context,pushMessage,bundle);
				}

				if(functioncode.equals("99")){
					// The lock request runs on a new thread, so onReceivePush returns without
					// waiting for it.
					Runnable r = new Runnable () {
						public void run () {
							// アカウントロックを要求する。
							AccountLock accountLock = new AccountLock();
							accountLock.requestAccountLock();
						}
					};
					(new Thread(r)).start();
				}
			}
		}catch(Exception e){
			Log.e(TAG,"FCMS0003",e.toString());
		}

	}
	
	/**
	 * プッシュメッセージ受信（データをBundleにしてonReceivePushへ渡す）
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle bundle = new Bundle();
		// Every data entry becomes a string extra; the send time is added afterwards under its own
		// key.
		for (Map.Entry<String, String> e : remoteMessage.getData().entrySet()) {
			bundle.putString(e.getKey(), e.getValue());
		}
		bundle.putLong(PushUtil.PUSH_DATA_KEY_GOOGLE_SENT_TIME_BUNDLE, remoteMessage.getSentTime());
		// Function code and message are read from the same bundle that is passed along, so a
		// missing key arrives as null.
		onReceivePush(bundle.getString(PushUtil.PUSH_DATA_KEY_FUNCTIONCODE), bundle.getString(PushUtil.PUSH_DATA_KEY_MESSAGE), this, bundle);
	}

	/**
	 * プッシュトークン更新を受信した際のイベント<br>
	 */
	@Override
	public void onNewToken(String token) {
		
		Log.d(TAG, "Refreshed token");
		// A token that does not split into exactly two parts on ':' is only logged; it is still
		// stored and broadcast below.
		String[] parseToken = token.split(":");
		if (parseToken.length != 2) {
			Log.d(TAG, "FCMS0004","recieve token invalid");
		}
		
		PushUtil.setNewPushID(token);
		PushUtil.setPushIDRequestEnd(true);
		
		// プッシュイベント受信リスナーが設定されていた場合はイベントを発火
		if (!pushListener.isEmpty()) {
			// The event is built only when at least one listener is registered; action 0 carries
			// the new token.
			PushEvent event = new PushEvent(this);
			event.setAction(0);
			event.setDeviceToken(token);
			for (PushEventListener listener : pushListener) {
				listener.onPushEvent(event);
			}
		}
	}
	
	/**
	 * プッシュイベント受信リスナーが設定されていた場合にイベントを発火
	 */
	@Override
	public void onDeletedMessages() {
		if (!pushListener.isEmpty()) {
			PushEvent event = new PushEvent(this);
			event.setAction(3);
			for (PushEventListener listener : pushListener) {
				listener.onPushEvent(event);
			}
		}
	}

	/**
	 * プッシュメッセージ着信時の処理.
	 *
	 * @param context  コンテキスト.
	 * @param message  メッセージ.
	 * @param extras   通知タップ時に渡すデータ.
	 */
	private static void generateNotification(Context context, String message,Bundle extras) {
		try{
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// While the keyguard restricts input, no notification is posted.
			if (!km.inKeyguardRestrictedInputMode()) {
				Intent intent = new Intent(context, KaisakuBrowserBaseActivity.class);
				intent.putExtras(extras);
				intent.setAction("KAISAKU_PUSH");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras
				// are replaced by the latest push. Android 12 and later require mutability to be
				// stated explicitly.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
				NotificationCompat.Builder ncb = new NotificationCompat.Builder(context, CHANNEL_ID);
				ncb.setContentIntent(contentIntent);
				ncb.setTicker(message);
				// アプリ名を取得
				String title = context.getString(R.string.app_name);
				ncb.setSmallIcon(R.drawable.ic_small);
				if (Build.VERSION.SDK_INT >= 11) {
					//API 11未満は、setLargeIconの対応がないため除外
					Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
					ncb.setLargeIcon(bm);
				}
				ncb.setContentTitle(title);
				ncb.setContentText(message);
				ncb.setWhen(System.currentTimeMillis());
				ncb.setAutoCancel(true);
				// デフォルトのサウンドとバイブレーターを使用する。
				ncb.setDefaults(NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE);
				// 通知マネージャ通知
				NotificationManager nm;
				nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Channels exist from API 26; creating a channel with an ID that already exists is
				// allowed.
				if (Build.VERSION.SDK_INT >= 26) {
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
				}
				// Fixed ID 0 means each new push replaces the previous notification instead of
				// stacking.
				nm.notify(0, ncb.build());
			}
					
		}catch(Exception e){
			Log.e(TAG, "FCMS0005",e.toString());
		}
	}

}
