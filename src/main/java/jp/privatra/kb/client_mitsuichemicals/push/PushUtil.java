/*
 * Keeps the device's push-messaging state and turns incoming push payloads into stored records.
 * Paired setters and getters keep flags, IDs, a request counter, a send time and the latest
 * function code in the preferences store named by SP_NAME, so a getter returns what its setter
 * last wrote. Authentication and lock flags are read from a second store. Firebase token fetch and
 * delete are wrapped so the caller blocks until the asynchronous task ends. An incoming Bundle is
 * flattened into a JSONObject of string fields, which is then either saved as the pending push or
 * inserted into the notification list, and the list is trimmed to a configured maximum. Each
 * method catches its own exceptions, logs a code and returns a default instead of throwing.
 */
package jp.privatra.kb.client_mitsuichemicals.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONObject;

/**
 * プッシュ関連 ユーティリティクラス
 * 
 * プッシュ機能に使用する共通の処理をまとめたクラス
 */
public class PushUtil
{
	/**
	 * ログメッセージ用タグ
	 */
	private final static String TAG = "PushUtil";

	/**
	 * ShardPreferencesの名前
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

	/**
	 * ShardPreferencesの名前
	 */
	private static final String SP_NAME_USER_INFO = "SHAREDPREFERENCE_NAME_USERINFO";

	/**
	 * Filled from the sender_id string resource by init(), so getSenderID() returns the empty
	 * string until init has run or if that lookup threw.
	 */
	private static String SENDER_ID = "";

	// プッシュ機能コード

	/**
	 * 機能コード＝アクセス強制チェック
	 */
	public static final String PUSH_FUNCTION_DATA_RREFRESH = "1";

	/**
	 * 機能コード＝証明書更新
	 */
	public static final String PUSH_FUNCTION_DATA_RENEW = "2";

	/**
	 * 機能コード＝強制メッセージ
	 */
	public static final String PUSH_FUNCTION_SEND_MESSAGE = "3";

	/**
	 * 機能コード＝自動シンクロ
	 */
	public static final String PUSH_FUNCTION_SEND_DATA = "4";

	/**
	 * 機能コード＝アカウントロック
	 */
	public static final String PUSH_FUNCTION_ACCOUNT_LOCK = "99";

	/**
	 * SendPushDataオブジェクトのdataキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_DATA = "data";
	/**
	 * SendPushDataオブジェクトのsentキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_SENT = "sent";

	/**
	 * SendPushDataオブジェクトのpidキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_PID = "pid";
	/**
	 * SendPushDataオブジェクトのwinキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_WIN = "win";
	/**
	 * SendPushDataオブジェクトのlistキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_LIST = "list";
	/**
	 * SendPushDataオブジェクトのfunctioncodeキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_FUNCTIONCODE = "functioncode";
	/**
	 * SendPushDataオブジェクトのmessageキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_MESSAGE = "message";
	/**
	 * SendPushDataオブジェクトのurlキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_URL = "url";

	/**
	 * SendPushDataオブジェクトのpushidキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_PUSH_ID = "pushid";

	/**
	 * SendPushDataオブジェクトのpushidsキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_PUSH_IDS = "pushids";

	public static final String PUSH_DATA_KEY_PUSH_LIST = "pushNotificationList";

	/**
	 * SendPushDataオブジェクトのresultCodeキー 文字列型
	 */
	public static final String PUSH_DATA_KEY_RESULT_CODE = "resultCode";

	/**
	 * JSON key under which changeBundleToJSON stores the sent time. It differs from the dotted
	 * Bundle key below, so the Bundle is read with one key and the JSON with the other.
	 */
	public final static String PUSH_DATA_KEY_GOOGLE_SENT_TIME = "google_sent_time";

	/**
	 * プッシュメッセージBundleのgoogle.sent_timeキー Long型
	 */
	public final static String PUSH_DATA_KEY_GOOGLE_SENT_TIME_BUNDLE = "google.sent_time";

	/**
	 * 送信プッシュデータ表示 一覧表示
	 */
	public static final String SEND_PUSH_DATA_DISPLAY_LIST = "0";

	/**
	 * 送信プッシュデータ表示 ウィンドウ表示
	 */
	public static final String SEND_PUSH_DATA_DISPLAY_WINDOW = "1";

	/**
	 * 送信プッシュデータ表示 新規表示
	 */
	public static final String SEND_PUSH_DATA_WINDOW_NEW = "0";

	/**
	 * 送信プッシュデータ表示 ウィンドウ表示 アクティブ
	 */
	public static final String SEND_PUSH_DATA__WINDOW_ACTIVE = "1";

	/**
	 * プッシュID更新通知要求最大数
	 */
	public static final int REQUEST_COUNT_MAX = 5;

	public static final int SEND_PUSH_INFO_OK = 0;

	public static final int SEND_PUSH_INFO_NOT_NETWORK = 1;

	public static final int SEND_PUSH_INFO_NOT_NEW_PUSH_ID = 2;

	public static final int SEND_PUSH_INFO_NO_UPDATE = 3;

	/**
	 * コンストラクタ
	 * 
	 * 外部から呼び出し不可
	 */
	private PushUtil()
	{
	}

	/**
	 * プッシュ通知設定の初期化処理
	 * 
	 * @param context
	 *            呼び出し元コンテキスト
	 */
	public static void init(Context context)
	{
		Log.d(TAG, "[Called] init()");

		try
		{
			// The resource is read before the two resets, so if the lookup throws, both resets are
			// skipped and the stored end flag and counter keep their old values.
			SENDER_ID = context.getString(R.string.sender_id);

			setPushIDRequestEnd(false);

			setPushIDRequestCount(0);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0001", e.toString());
		}
	}

	/**
	 * GCMへの登録処理（現在はログ出力のみ）
	 * 
	 * @param context
	 */
	public static void register(Context context)
	{
		Log.d(TAG, "[Called] register()");
	}

	public static String getRegistrationId()
	{
		Log.d(TAG, "[Called] getRegistrationId()");
		// A one-slot array lets the anonymous listener, which can only capture effectively final
		// locals, hand the token back to this method.
		final String[] id = new String[1];
		try
		{
			// Count of 1: the listener counts down exactly once, on success or failure, and that
			// releases await() below.
			final CountDownLatch latch = new CountDownLatch(1);
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public void onComplete(@NonNull Task<String> task)
				{
					if (task.isSuccessful())
					{
						id[0] = task.getResult();
						Log.d("Installations", "Token received");
					} else
					{
						Log.e("Installations", "Unable to get Token");
					}
					latch.countDown();
				}
			});
			// Blocks the calling thread until the token task completes, and does not return if the
			// task never completes. An interrupt goes to the catch, and the method then returns
			// whatever id[0] holds.
			latch.await();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0003", e.toString());
		}
		// The token string on success. It is null when the task failed or the wait was interrupted
		// before the listener ran.
		return id[0];
	}

	public static String deleteRegistrationId()
	{
		Log.d(TAG, "[Called] getRegistrationId()");
		// Never reassigned, so the method always returns the empty string and the deletion's
		// outcome shows only in the log.
		String id = "";
		try
		{
			final CountDownLatch latch = new CountDownLatch(1);
			// Same latch pattern as the token fetch: the listener releases the wait whether or not
			// deletion succeeded.
			FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(@NonNull Task<Void> task)
				{
					if (task.isSuccessful())
					{
						Log.d("Installations", "token deleted");
					} else
					{
						Log.e("Installations", "Unable to delete token");
					}
					latch.countDown();
				}
			});
			latch.await();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0003", e.toString());
		}
		return id;
	}

	/**
	 * GCM SENDER ID の取得
	 * 
	 * @return SENDER ID
	 */
	public static String getSenderID()
	{
		Log.d(TAG, "[Called] getSenderID()");
		return SENDER_ID;
	}

	/**
	 * ネットワーク接続時にGCMへの登録処理を呼び出す
	 * 
	 * @param context
	 * @return ネットワークに接続されていない場合はfalse
	 */
	public static boolean setGCM(Context context)
	{
		Log.d(TAG, "[Called] setGCM()");
		// Starts true, so an exception during the connectivity lookup is logged but still reported
		// as connected.
		boolean isConnect = true;

		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// A null NetworkInfo means there is no active network. Both that case and a network
			// that is not connected return false.
			if (nInfo != null && nInfo.isConnected())
			{
				// register() only logs, so a true result means only that a network was connected
				// at the time of the check.
				register(context);
			} else
			{
				isConnect = false;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0004", e.toString());
		}
		return isConnect;
	}

	/**
	 * Push通信を行うかを取得する
	 * 
	 * @return Push通信を行う場合は、true.行わない場合はfalse.
	 */
	public static boolean isPush()
	{
		Log.d(TAG, "[Called] isPush()");
		boolean result = false;
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			// Returns false when pushEnable has never been written.
			result = sp.getBoolean("pushEnable", false);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0005", e.toString());
		}
		return result;
	}

	/**
	 * 新しく受信したPushIDを設定
	 * 
	 * @param pushID
	 */
	public static void setNewPushID(String pushID)
	{
		Log.d(TAG, "[Called] setNewPushID()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			// Kept under a different key from setPushID's "pushID", so a newly received ID and the
			// current ID can be held and compared separately. Each getter returns "" if its key
			// was never written.
			edit.putString("pushNewID", pushID);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0006", e.toString());
		}
	}

	/**
	 * 新しく受信したPushIDを取得
	 * 
	 * @return 新しく受信したPushID
	 */
	public static String getNewPushID()
	{
		Log.d(TAG, "[Called] getNewPushID()");
		String result = "";
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getString("pushNewID", "");
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0007", e.toString());
		}
		return result;
	}

	/**
	 * PushIDを設定
	 * 
	 * @param pushID
	 */
	public static void setPushID(String pushID)
	{
		Log.d(TAG, "[Called] setPushID()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putString("pushID", pushID);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0008", e.toString());
		}
	}

	/**
	 * PushIDを取得
	 * 
	 * @return PushID
	 */
	public static String getPushID()
	{
		Log.d(TAG, "[Called] getPushID()");
		String result = "";
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getString("pushID", "");
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0009", e.toString());
		}
		return result;
	}

	/**
	 * PushID送信処理の終了フラグを設定
	 * 
	 * @param pushEnd
	 */
	public static void setPushIDRequestEnd(boolean pushEnd)
	{
		Log.d(TAG, "[Called] setPushIDRequestEnd()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			// init() writes false here at start-up, so the flag describes only the current run.
			edit.putBoolean("pushIDRequestEnd", pushEnd);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0010", e.toString());
		}
	}

	/**
	 * PushID送信処理の終了フラグ
	 * 
	 * @return true=終了
	 */
	public static boolean getPushIDRequestEnd()
	{
		Log.d(TAG, "[Called] getPushIDRequestEnd()");
		boolean result = false;
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getBoolean("pushIDRequestEnd", false);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0011", e.toString());
		}
		return result;
	}

	/**
	 * PushID送信回数を設定
	 * 
	 * @param pushEnd
	 */
	public static void setPushIDRequestCount(int pushEnd)
	{
		Log.d(TAG, "[Called] setPushIDRequestCount()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			// The parameter is the count itself despite its name. init() resets it to 0, and the
			// getter also returns 0 when the key was never written.
			edit.putInt("pushIDRequestCount", pushEnd);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0012", e.toString());
		}
	}

	/**
	 * PushID送信回数を取得
	 * 
	 * @return PushID送信回数
	 */
	public static int getPushIDRequestCount()
	{
		Log.d(TAG, "[Called] getPushIDRequestCount()");
		int result = 0;
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getInt("pushIDRequestCount", 0);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0013", e.toString());
		}
		return result;
	}

	/**
	 * PushIDリクエスト送信時の時間を保存
	 */
	public static void setPushIDRequestSendTime()
	{
		Log.d(TAG, "[Called] setPushIDRequestSendTime()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			// Wall-clock milliseconds at the moment of the call. The getter returns 0 if this has
			// never run.
			edit.putLong("pushIDSendTime", System.currentTimeMillis());
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0014", e.toString());
		}
	}

	/**
	 * PushIDリクエスト送信時の時間取得
	 * 
	 * @return 送信時の時間（ミリ秒）
	 */
	public static long getPushIDRequestSendTime()
	{
		Log.d(TAG, "[Called] getPushIDRequestSendTime()");
		long result = 0;
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getLong("pushIDSendTime", 0);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0015", e.toString());
		}
		return result;
	}

	/**
	 * 新しい機能コードを登録
	 * 
	 * @param functionCode
	 */
	public static void setPushFunctionCode(String functionCode)
	{
		Log.d(TAG, "[Called] setPushFunctionCode()");
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			// Overwrites the previous code, so only the most recent function code is kept.
			edit.putString("pushFunctionCode", functionCode);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0016", e.toString());
		}
	}

	/**
	 * PUSH通知のタイプの取得
	 * 
	 * @return 機能コード
	 */
	public static String getPushFunctionCode()
	{
		Log.d(TAG, "[Called] getPushFunctionCode()");
		String result = "";
		try
		{
			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			result = sp.getString("pushFunctionCode", "");
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0017", e.toString());
		}
		return result;
	}

	/**
	 * プッシュメッセージ表示を行うか判定する すでに認証が終わっている中で、アカウントがロックされていない状態を確認
	 * 
	 * @return 表示を行う場合はtrue.行わない場合はfalse
	 */
	public static boolean isShowPushMessage()
	{
		Log.d(TAG, "[Called] getPushFunctionCode()");
		boolean result = false;
		try
		{
			// Reads the user-info store rather than SP_NAME. Both flags default to false when
			// absent.
			EMSharedPreference spUserInfo = SharedPreferencesManager
				.getSharedPreferences(SP_NAME_USER_INFO);
			// 認証情報の取得
			boolean authenticationEnd = spUserInfo.getBoolean(
				"authentication_end", false);

			boolean accountLock = spUserInfo.getBoolean("lock", false);

			// 認証済み、アカウントがロック状態出ない場合にはtrueを返す
			if (authenticationEnd && !accountLock)
			{
				result = true;
			}

		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0018", e.toString());
		}
		return result;
	}

	/**
	 * プッシュ送信データ 値登録
	 * 
	 * @param bundle
	 *            プッシュメッセージバンドル
	 */
	public static void setPushSendData(Bundle bundle)
	{
		Log.d(TAG, "[Called] setPushSendData()");
		try
		{
			String sendData = "";

			// A null bundle stores the empty string, which getPushSendData later cannot parse, so
			// it reads back as null.
			if (bundle != null)
			{
				// If changeBundleToJSON returns null, toString() throws, the catch skips the
				// write, and the previously stored data stays.
				sendData = changeBundleToJSON(bundle).toString();
			}

			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer edit = sp.edit();
			edit.putString("pushSendData", sendData);
			edit.commit();
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0019", e.toString());
		}

	}

	/**
	 * Bundleの値をJsonObjectに変換する
	 * 
	 * @param bundle
	 * @return 変換したJSONオブジェクト、問題があった場合はNull
	 */
	private static JSONObject changeBundleToJSON(Bundle bundle)
	{
		Log.d(TAG, "[Called] setPushSendData()");

		JSONObject result = null;
		try
		{
			// Copies only these nine fields, and other Bundle extras are dropped. Absent keys
			// become null values, which toPushNotificationData reads back as null through isNull.
			HashMap<String, String> map = new HashMap<String, String>();

			map.put(PUSH_DATA_KEY_DATA,
				bundle.getString(PUSH_DATA_KEY_DATA, null));
			map.put(PUSH_DATA_KEY_SENT,
				bundle.getString(PUSH_DATA_KEY_SENT, null));
			map.put(PUSH_DATA_KEY_PID, bundle.getString(PUSH_DATA_KEY_PID, null));
			map.put(PUSH_DATA_KEY_WIN, bundle.getString(PUSH_DATA_KEY_WIN, null));
			map.put(PUSH_DATA_KEY_LIST,
				bundle.getString(PUSH_DATA_KEY_LIST, null));
			map.put(PUSH_DATA_KEY_FUNCTIONCODE,
				bundle.getString(PUSH_DATA_KEY_FUNCTIONCODE, null));
			map.put(PUSH_DATA_KEY_MESSAGE,
				bundle.getString(PUSH_DATA_KEY_MESSAGE, null));
			map.put(PUSH_DATA_KEY_URL, bundle.getString(PUSH_DATA_KEY_URL, null));

			// The Bundle holds the sent time as a long under the dotted key, and getLong returns 0
			// when it is absent. For example, 12345L is stored as "12345", and a missing value is
			// stored as "0".
			map.put(PUSH_DATA_KEY_GOOGLE_SENT_TIME,
				String.valueOf(bundle.getLong(PUSH_DATA_KEY_GOOGLE_SENT_TIME_BUNDLE)));

			// Any exception while building the map leaves result null, which callers pass on to
			// toString() or toPushNotificationData.
			result = new JSONObject(map);
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0020", e.toString());
		}
		return result;
	}

	/**
	 * 送信プッシュデータの読み込み
	 * 
	 * @return 送信プッシュデータ
	 */
	public static PushNotificationData getPushSendData()
	{
		Log.d(TAG, "[Called] getPushSendData()");
		PushNotificationData result = null;
		try
		{
			String dataStr = "";

			EMSharedPreference sp = SharedPreferencesManager
				.getSharedPreferences(SP_NAME);
			// Yields "" when nothing was ever saved or when a null bundle was saved.
			dataStr = sp.getString("pushSendData", "");

			// Parsing "" throws a JSONException, which is caught, so the method returns null in
			// that case. Otherwise it returns a record, because toPushNotificationData itself
			// never returns null.
			result = toPushNotificationData(new JSONObject(dataStr));

		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0021", e.toString());
		}
		return result;
	}

	/**
	 * JSONオブジェクトをPushNotificationDataに変換する
	 * 
	 * @param json
	 *            プッシュ情報を含むJSONオブジェクト
	 * 
	 * @return 変換したPushNotificationData
	 */
	public static PushNotificationData toPushNotificationData(JSONObject json)
	{
		Log.d(TAG, "[Called] toPushNotificationData()");
		// Created before the try, so a null json or a failing read still returns a record: fields
		// set before the failure keep their values and the rest stay unset.
		PushNotificationData result = new PushNotificationData();
		try
		{
			// isNull is true both for a missing key and for a JSON null, so either case becomes a
			// Java null instead of throwing.
			result.setPushNotificationPushID(json.isNull(PUSH_DATA_KEY_PUSH_ID) ? null
				: json.getString(PUSH_DATA_KEY_PUSH_ID));

			result.setPushNotificationTextData(json.isNull(PUSH_DATA_KEY_DATA) ? null
				: json.getString(PUSH_DATA_KEY_DATA));

			result.setPushNotificationDatetime(json.isNull(PUSH_DATA_KEY_SENT) ? null
				: json.getString(PUSH_DATA_KEY_SENT));

			result.setPushNotificationPageID(json.isNull(PUSH_DATA_KEY_PID) ? null
				: json.getString(PUSH_DATA_KEY_PID));

			result.setPushNotificationWindow(json.isNull(PUSH_DATA_KEY_WIN) ? null
				: json.getString(PUSH_DATA_KEY_WIN));

			result.setPushNotificationListView(json.isNull(PUSH_DATA_KEY_LIST) ? null
				: json.getString(PUSH_DATA_KEY_LIST));

			result.setPushNotificationFunctionCode(json.isNull(PUSH_DATA_KEY_FUNCTIONCODE) ? null
				: json.getString(PUSH_DATA_KEY_FUNCTIONCODE));

			result.setPushNotificationMessage(json.isNull(PUSH_DATA_KEY_MESSAGE) ? null
				: json.getString(PUSH_DATA_KEY_MESSAGE));

			result.setPushNotificationPageURL(json.isNull(PUSH_DATA_KEY_URL) ? null
				: json.getString(PUSH_DATA_KEY_URL));

			// Holds the string written by changeBundleToJSON, for example "0" when the Bundle had
			// no sent time.
			result.setPushNotificationGoogleSentTime(json.isNull(PUSH_DATA_KEY_GOOGLE_SENT_TIME) ? null
				: json.getString(PUSH_DATA_KEY_GOOGLE_SENT_TIME));

		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0022", e.toString());
		}
		return result;
	}

	/**
	 * 受信プッシュ通知データを通知一覧用DBに格納する。
	 * 
	 * @param bundle
	 */
	public static void setPushNotificationData(Bundle bundle)
	{
		Log.d(TAG, "[Called] setPushNotificationData()");
		try
		{
			// When getTID() returns null, the push is not stored at all.
			if (TerminalID.getTID() != null)
			{
				PushNotificationDataManager dbManager = new PushNotificationDataManager();

				// The Bundle is first flattened to JSON and then mapped to a record. If the JSON
				// step returns null, the record comes back with its fields unset and is still
				// inserted.
				PushNotificationData notificationData = PushUtil
					.toPushNotificationData(changeBundleToJSON(bundle));

				dbManager.insertPushNotificationData(notificationData);

				// The full list is read back after the insert, so the new entry counts toward the
				// limit.
				List<PushNotificationData> list = dbManager.getPushNotificationDataAll();

				// Read through the static activity field. If that lookup throws, the catch logs it
				// after the insert has already been committed, and no trimming happens.
				int max = KaisakuBrowserActivity.activity.getResources().getInteger(
					R.integer.push_notification_list_max);

				/**
				 * 保持最大数を超えた位置以降のデータを削除する
				 */
				if (list.size() > max)
				{
					List<PushNotificationData> deleteList = new ArrayList<PushNotificationData>();
					// Everything from index max onward, in the order the manager returns, is
					// removed. For example, with max 100 and 103 entries, indexes 100 to 102 go,
					// which is three records.
					for (int i = max; i < list.size(); i++)
					{
						deleteList.add(list.get(i));
					}
					// One call deletes all the surplus records together. When the list is at or
					// under the limit, this step is skipped.
					dbManager.deletePushNotificationData(deleteList);
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, "PUUT0023", e.toString());
		}
	}

}
