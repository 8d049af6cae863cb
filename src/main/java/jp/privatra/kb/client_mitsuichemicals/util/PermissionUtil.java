/*
 * Asks for the runtime permissions each device feature needs, always through the same steps: build
 * a list of only the permissions not yet granted, then pass it to the private requestPermissions,
 * which calls ActivityCompat.requestPermissions only when the list is non-empty. Each feature
 * passes its own request code, so the Activity's onRequestPermissionsResult can tell which feature
 * asked. External storage works differently: it first shows an AlertDialog, and only the OK button
 * opens the settings screen or sends the request. Its boolean return means "already granted",
 * while every other method's return means "a request was sent".
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.R;

/**
 * パーミッションに関するユーティリティです
 */
public class PermissionUtil {
	/**
	 * リクエストコード(返却なし)
	 */
	public static final int REQUEST_PERMISSION_NO_RETURN = 0;
	/**
	 * リクエストコード(ピクチャーキャプチャ用)
	 */
	public static final int REQUEST_PERMISSION_PICTURE_CAPTURE = 1;
	/**
	 * リクエストコード(バーコードリーダー)
	 */
	public static final int REQUEST_PERMISSION_BARCODE_READER = 2;
	/**
	 * リクエストコード(GPS)
	 */
	public static final int REQUEST_PERMISSION_GPS = 3;
	/**
	 * リクエストコード(Bluetooth)
	 */
	public static final int REQUEST_PERMISSION_BLUETOOTH = 4;
	/**
	 * リクエストコード(音声翻訳)
	 */
	public static final int REQUEST_PERMISSION_MICROPHONE = 5;

	/**
	 * 外部ストレージアクセス許可を要求 許可の有無を戻り値で返す
	 * レースコンディションを避けるためにユーザーが許可を与えたかを
	 * リクエスト時に知る方法は無い(リクエスト→レスポンスの順序はシーケンシャルじゃない)
	 * 故に同期指定の設計とする。
	 * 許可を有してるなら関数の戻り値は真、有してないなら関数の戻り値は偽
	 * 許可を有していなくかつ許可を求めるのが望ましい場合はコールバック(onRequestPermissionsResult)
	 * にて関数内で各種処理を実行してください
	 *
	 * @param activity            Activity
	 * @return 許可を有しているなら関数の戻り値は真、有していないなら関数の戻り値は偽
	 */
	public static boolean requestExternalStoragePermission(Activity activity) {
		// Starts as true and is set to false only when access is missing, so a device that already
		// has access gets true with no dialog.
		boolean result = true;

		// From API 30 (R), broad file access is the all-files-access special permission, which is
		// granted on a settings screen rather than through the runtime permission dialog.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if(!Environment.isExternalStorageManager()) {
				//ファイルアクセス許可がない場合は、許可画面へ遷移
				//ダイアログを設定する
				String title = activity.getString(R.string.request_external_storage_permission_title);
				String message = activity.getString(R.string.request_external_storage_permission_message_1);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				//タイトル設定
				builder.setTitle(title);
				//メッセージ部設定
				builder.setMessage(message);
				//OKボタン押下時のイベントを追加
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system settings page for all-files access. The user's choice
						// is not reported back here, so the caller has to check again, for example
						// by calling this method a second time.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
						activity.startActivity(intent);
					}
				});

				//ダイアログを表示
				AlertDialog alert = builder.create();
				alert.show();

				// show() does not block, so false is returned while the dialog is still open,
				// before the user has chosen anything.
				result = false;
			}
		} else {
			// Below API 30, the classic WRITE_EXTERNAL_STORAGE runtime permission is checked
			// instead.
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				//ファイルアクセス許可がない場合は、許可リクエストを実施
				//ダイアログを設定する
				String title = activity.getString(R.string.request_external_storage_permission_title);
				String message = activity.getString(R.string.request_external_storage_permission_message_2);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				//タイトル設定
				builder.setTitle(title);
				//メッセージ部設定
				builder.setMessage(message);
				//OKボタン押下時のイベントを追加
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> permissions = new ArrayList<>();
						permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						// Uses code 0 (REQUEST_PERMISSION_NO_RETURN), the same code as the
						// notification request, so a result handler cannot tell these two requests
						// apart by code.
						requestPermissions(activity, permissions, REQUEST_PERMISSION_NO_RETURN);
					}
				});

				//ダイアログを表示
				AlertDialog alert = builder.create();
				alert.show();

				result = false;
			}
		}

		return result;
	}

	/**
	 * 通知許可のパーミッション要求
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestNotificationPermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();
		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older devices
		// the list stays empty, nothing is requested, and the method returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		return requestPermissions(activity, permissions, REQUEST_PERMISSION_NO_RETURN);
	}

	/**
	 * 写真アップロード用に足りないパーミッションを一括でRequest
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestPictureCapturePermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CAMERA);
		}
		// WRITE_EXTERNAL_STORAGE is added only up to API 29 (Q). For example, on API 28 with
		// neither permission granted, CAMERA and WRITE_EXTERNAL_STORAGE go out together in one
		// request with code 1. On API 30 and later only CAMERA can be requested.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		return requestPermissions(activity, permissions, REQUEST_PERMISSION_PICTURE_CAPTURE);
	}

	/**
	 * バーコードリーダー用に足りないパーミッションを一括でRequest
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestBarcodeReaderPermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CAMERA);
		}

		return requestPermissions(activity, permissions, REQUEST_PERMISSION_BARCODE_READER);
	}

	/**
	 * Bluetooth関係に足りないパーミッションを一括でRequest
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestBluetoothPermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();
		// The two API ranges do not overlap. At API 30 and below, only ACCESS_FINE_LOCATION is
		// checked. From API 31 (S), only BLUETOOTH_SCAN and BLUETOOTH_CONNECT are checked, so on
		// API 31 with both missing, both are requested with code 4.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_SCAN);
			}
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
		}
		return requestPermissions(activity, permissions, REQUEST_PERMISSION_BLUETOOTH);
	}

	/**
	 * 音声翻訳用に足りないパーミッションを一括でRequest
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestVoiceTranslationPermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}

		return requestPermissions(activity, permissions, REQUEST_PERMISSION_MICROPHONE);
	}

	/**
	 * GPS用に足りないパーミッションを一括でRequest
	 * @param activity Activity
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	public static boolean requestGPSPermission(Activity activity) {
		ArrayList<String> permissions = new ArrayList<>();

		// Both location levels are checked separately. If coarse is already granted and fine is
		// not, only ACCESS_FINE_LOCATION is requested.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		return requestPermissions(activity, permissions, REQUEST_PERMISSION_GPS);
	}

	/**
	 * パーミッションのリクエストを送ったか
	 * true を返却した場合 ActivityCompat::requestPermissions を実行します。
	 * onRequestPermissionsResultを受け取るので別途受け取り処理を実装してください。
	 *
	 * @param activity Activity
	 * @param permissions パーミッションリスト
	 * @param requestCode パーミッションリクエストに対して任意で設定できるコード
	 *
	 * @return リクエストを送った場合は true , 送らない場合は false
	 */
	private static boolean requestPermissions(Activity activity, ArrayList<String> permissions, int requestCode) {
		boolean requested = false;

		// An empty list means everything is granted or nothing applies on this API level. The
		// system is not called and false is returned. Otherwise the list is sent in insertion
		// order with the caller's request code.
		if (!permissions.isEmpty()) {
			ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
			requested = true;
		}

		return requested;
	}
}
