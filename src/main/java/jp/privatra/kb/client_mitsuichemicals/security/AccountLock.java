/*
 * Wipes the app's local data when an account is locked or the client is reinitialised, and records
 * each operation as a preference flag that a later launch can read back. initialize must run
 * first, because every dialog, file deletion and UI post uses the static activity and handler it
 * stores. requestAccountLock and requestInitialize follow the same sequence: set a flag, wait on a
 * progress dialog, delete everything except user info, disconnect from the relay server, and then
 * remove user info, the certificate and cached files. Outcomes are shown through EMDialog, whose
 * button presses come back to onDialogButtonClicked, which either relaunches the main activity or
 * clears all app user data.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.PdfRendererActivity;
import jp.privatra.kb.client_mitsuichemicals.PrintSettings;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.db.KaisakuWebSqlDatabase;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.EditImageManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentDialog;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.KaisakuLogger;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * <pre>
 * アプリ起動で禁止されるアカウントを、アプリが所持するユーザ情報やデータを一部を残して全て消去し、再度アプリ起動が出来な
 * くなる（アプリ起動時に「このアカウントの利用が制限されている」旨のメッセージを表示する）
 * <pre>
 */
public class AccountLock implements EMOnClickListener {
	private static final String   TAG                                 = "AccountLock";
	/**
	 * Preference file that holds user info and also the "lock" and "iif" flags read by
	 * isAccountLock and isInitializing.
	 */
	private static final String   SP_NAME_USER_INFO                   = "SHAREDPREFERENCE_NAME_USERINFO";
	/**
	 * Result codes returned by requestInitialize.
	 */
	public static final int       RESULT_CODE_INIT_SUCCESS            = 0;
	public static final int       RESULT_CODE_INIT_NETWORK_ERROR      = 98;
	public static final int       RESULT_CODE_INIT_ERROR              = 99;
	/**
	 * Dialog IDs that onDialogButtonClicked switches on to choose between relaunching the app and
	 * wiping all user data.
	 */
	public static final int       DIALOG_ID_APP_ALLFINISH             = 1;
	public static final int       DIALOG_ID_ACCOUNTLOCK_FINISH        = 2;
	
	/** Viewの変更を行うために使用するActivity */
	private static Activity       activity                              = null;
	/** GUIスレッドのHandler */
	private static Handler        handler                               = null;

	
	
	
	/**
	 * <pre>
	 * 各種初期化
	 * </pre>
	 *
	 * @param activity Viewの変更を行うために使用するActivity
	 * @param handler GUIスレッドのHandler
	 */
	public static void initialize(Activity activity, Handler handler) {
		Log.d(TAG, "[Called] initialize()");
		// Stored in static fields, so every instance and both static cleanup methods share the
		// last activity and handler passed in; calling them before initialize dereferences null.
		AccountLock.activity = activity;
		AccountLock.handler = handler;
	}
	
	
	
	
	/**
	 * <pre>
	 * クライアントからサーバにアカウントロック要求をリクエストする
	 * </pre>
	 */
	public void requestAccountLock() {
		Log.d(TAG, "[Called] requestAccountLock()");
		// Becomes true only if disconnect returns true; if an exception is thrown before or inside
		// disconnect it stays false, and that decides which dialog the general catch shows.
		boolean isDelete = false;
		
		// Setting the flag before any deletion means isAccountLock returns true even when a later
		// step throws.
		this.setExecStatus();
		KaisakuBrowserActivity.initScreenSaver();
		
		// プログレス画面を表示する
		EMAgentDialog agentDialog = new EMAgentDialog();
		try {
			agentDialog.showProgressDialog("", "アカウントロック中です。");
			// Blocks the calling thread, checking every 100 ms until isProgressDialogShowing turns
			// false.
			while (agentDialog.isProgressDialogShowing) {
				try { Thread.sleep (100); } catch(Exception e) { Log.e(TAG, "AL0001", "[msg] Thread.sleep:"+e.toString()); }
			}
			
			// Local data other than user info is deleted before disconnect and lockAccount run, so
			// it is gone even when the server call fails; user info, the certificate and caches
			// are removed only when the server accepts the lock.
			RelayServerControler relayServerControler = RelayServerControler.getRelayServerControler();
			
			// ユーザ情報除くアプリデータを削除する
			this.deleteExceptUserData();
			
			// リレーサーバとのコネクションを切断する
			// 切断に失敗した時は回答無視
			isDelete = relayServerControler.disconnect();
			
			// アカウントロック要求する
			boolean result = relayServerControler.lockAccount();
			Log.d(TAG, "[msg] result="+result);
			// On success the finish dialog uses DIALOG_ID_ACCOUNTLOCK_FINISH, whose button wipes
			// all app user data; on a server refusal DIALOG_ID_APP_ALLFINISH relaunches the main
			// activity instead.
			if (result) {
				// ユーザ情報を消去する
				SharedPreferencesManager.clearUserData();
				
				// アプリケーションクライアント証明書のデータ削除（メモリ上、アプリケーションのファイルシステム）
				ClientCertificateActivity.deleteAppCer(activity);
				// キャッシュデータをすべて消去
				clearApplicationData();
				EMDialog dialog = new EMDialog(activity,handler,this,DIALOG_ID_ACCOUNTLOCK_FINISH,"認証エラー","サーバにて、当該アカウントの利用が制限されています。管理者に連絡して下さい。",2);
				dialog.postShowDialog();
			} else {
				EMDialog dialog = new EMDialog(activity,handler,this,DIALOG_ID_APP_ALLFINISH,"サーバエラー","サーバでエラーが発生しました。\n管理者に問い合わせて下さい。",2);
				dialog.postShowDialog();		
			}
		// IOExceptionが発生した場合
		}catch (IOException e){
			// An IOException from disconnect or lockAccount leaves user info and the certificate
			// in place and ends with the relaunch dialog.
			Log.e(TAG, "AL0002", e.toString());
			EMDialog d = new EMDialog(activity,handler,this,DIALOG_ID_APP_ALLFINISH,"通信エラー","通信中にエラーが発生しました。",2);
			d.postShowDialog();
			return;
		} catch (Exception e) {
			Log.e(TAG, "AL0003", e.toString());
			// If disconnect had already returned true, a system error is shown; otherwise the same
			// account-restricted text as the success path is shown, but with the relaunch dialog
			// ID and without user info having been cleared.
			if (isDelete) {
				EMDialog d = new EMDialog(activity,handler,this,DIALOG_ID_APP_ALLFINISH,"システムエラー","システムエラーが発生しました。",2);
				d.postShowDialog();
				return;
			} else {
				EMDialog dialog = new EMDialog(activity,handler,this,DIALOG_ID_APP_ALLFINISH,"認証エラー","サーバにて、当該アカウントの利用が制限されています。管理者に連絡して下さい。",2);
				dialog.postShowDialog();
				return;
			}
		}
		finally {
			// プログレス画面を消す
			agentDialog.deleteProgressDialog();
		}
	}
	
	
	
	
	/**
	 * <pre>
	 * アカウントロック実行状況をPreferenceにセットする
	 * </pre>
	 */
	private void setExecStatus() {
		Log.d(TAG, "[Called] setExecStatus()");
		EMSharedPreference sp;
		try {
			// SharedPreferenceを取得する
			sp = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
			EMSharedPreference.EMEditer editor = sp.edit();
			if (editor != null) {
				// Read back by isAccountLock; the key stays true until the preference file is
				// cleared.
				editor.putBoolean("lock", true);
				// SharedPreferenceにコミット
				editor.commit();
			}
		} catch (Exception e) {
			// アプリケーション継続不可
			Log.e(TAG, "AL0004", e.toString());
			// After posting the error dialog this method returns normally, so requestAccountLock
			// goes on with the deletion.
			EMDialog dialog = new EMDialog(activity,handler,this,
					DIALOG_ID_APP_ALLFINISH,
					"システムエラー","アプリケーションを継続動作出来ないエラーが発生しました。",1);
			dialog.postShowDialog();
		}
	}
	
	
	
	
	/**
	 * <pre>
	 * ユーザ情報除くアプリデータを削除する
	 * </pre>
	 */
	private boolean deleteExceptUserData() {
		// Each manager is skipped when its parameterless getInstance() returns null; any exception
		// propagates to the caller. Unlike deleteAppData it keeps user info and the certificate,
		// and it also cancels voice notifications and deletes the push registration ID.
		Log.d(TAG, "[Called] deleteExceptUserData()");
		
		// 印刷設定情報データを削除する
		PrintSettings.clearPrintData();
		
		// 認証SQLiteデータのローカルコンテンツを削除する
		Authentication.getAuthentication().clearLocalContents();

		// SharedPreferencesに保持されるデータ（ユーザ情報を除く）をすべて消去
		SharedPreferencesManager.clearData();

		// 認証SQLiteデータを全削除する
		Authentication.getAuthentication().clearAllDB();

		// 認証SQLiteのオフラインデータのバックアップを削除する
		Authentication.getAuthentication().deleteBackupOfflineContents();
		
		// 認証SQLiteの設定データのバックアップを削除する
		Authentication.getAuthentication().deleteBackupAppliSettingData();

		// KaisakuWebSqlDatabase全データを削除する
		KaisakuWebSqlDatabase websql = KaisakuWebSqlDatabase.getInstance();
		if (websql != null) {
			websql.clearAllDB();
		}

		// メディアデータを削除する
		MediaManager mediaManager = MediaManager.getInstance();
		if (mediaManager != null) {
			mediaManager.clearAllMediaData();
		}
		
		// 編集画像データを削除する
		EditImageManager editImageManager = EditImageManager.getInstance();
		if (editImageManager != null) {
			editImageManager.clearAllMediaData();
		}
		
		// イメージディレクトリのファイルを削除する
		MediaManagerUtil.cleanupImageDirectory();
		
		// ログデータを削除する
		KaisakuLogger logger = new KaisakuLogger();
		logger.deleteAll();		
		
		// クライアント内部IDデータを削除する
		TerminalID tid = new TerminalID(activity);
		tid.clearInnerTID();
		
		// PDFファイルを削除する
		PdfRendererActivity.deletePdfFile(activity);
		
		// 音声通知表示をキャンセルする
		WebViewActivity.cancelvoiceNotification();
		
		// プッシュIDを削除
		PushUtil.deleteRegistrationId();
		
		// Always returns true and both callers ignore the value; failures surface only as
		// exceptions.
		return true;
	}
	
	
	
	
	/**
	 * <pre>
	 * アカウントロック実行状況を取得する
	 * </pre>
	 */
	public boolean isAccountLock() {
		Log.d(TAG, "[Called] isAccountLock()");
		boolean result = false;
		// SharedPreferences 取得
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
			// Returns false when the key is absent or the preference lookup throws.
			result = sp.getBoolean("lock", false);
		} catch (Exception e) {
			Log.e(TAG, "AL0005", "[Called] SharedPreferencesManager no URL : " + e.toString());
		}
		return result;
	}

	
	
	
	/**
	 * <pre>
	 * アプリケーションデータを削除する
	 * </pre>
	 */
	public void deleteAppData() {
		// Full wipe including user info and the certificate; any exception is swallowed, so the
		// steps after a failing one are skipped without any log or dialog.
		try{
			// 印刷設定情報データを削除する
			PrintSettings.clearPrintData();

			// 認証SQLiteデータのローカルコンテンツを削除する
			Authentication.getAuthentication().clearLocalContents();

			// SharedPreferencesに保持されるデータ（ユーザ情報を除く）をすべて消去
			SharedPreferencesManager.clearData();

			// SharedPreferencesに保持されるユーザ情報データを削除する
			SharedPreferencesManager.clearUserData();

			// 認証SQLiteデータを全削除する
			Authentication.getAuthentication().clearAllDB();

			// アプリケーションクライアント証明書のデータ削除（メモリ上、アプリケーションのファイルシステム）
			ClientCertificateActivity.deleteAppCer(activity);

			// 認証SQLiteのオフラインデータのバックアップを削除する
			Authentication.getAuthentication().deleteBackupOfflineContents();

			// 認証SQLiteの設定データのバックアップを削除する
			Authentication.getAuthentication().deleteBackupAppliSettingData();

			// KaisakuWebSqlDatabase全データを削除する
			KaisakuWebSqlDatabase websql = KaisakuWebSqlDatabase.getInstance(activity,null);
			// Here getInstance is given the activity, unlike the parameterless calls in
			// deleteExceptUserData.
			if (websql != null) {
				websql.clearAllDB();
			}

			// メディアデータを削除する
			MediaManager mediaManager = MediaManager.getInstance(activity);
			if (mediaManager != null) {
				mediaManager.clearAllMediaData();
			}
			// 編集画像データを削除する
			EditImageManager editImageManager = EditImageManager.getInstance();
			if (editImageManager != null) {
				editImageManager.clearAllMediaData();
			}
			// イメージディレクトリのファイルを削除する
			MediaManagerUtil.cleanupImageDirectory();

			// ログデータを削除する
			KaisakuLogger logger = new KaisakuLogger();
			logger.deleteAll();
			
			// クライアント内部IDデータを削除する
			TerminalID tid = new TerminalID(activity);
			tid.clearInnerTID();
			

			// PDFファイルを削除する
			PdfRendererActivity.deletePdfFile(activity);
			
			// WebViewキャッシュデータをすべて消去
			clearApplicationData();
		}catch(Exception e){
		}
	}
	
	
	
	
	/**
	 * <pre>
	 * アカウントロック、エラーメッセージを表示する
	 * </pre>
	 */
	public void showAccountLockMessage() {
		// The wipe runs before the dialog is posted, so the data is gone whatever button the user
		// presses.
		KaisakuBrowserActivity.initScreenSaver();
		// アプリケーションデータを削除する
		this.deleteAppData();
		EMDialog dialog = 
				new EMDialog(activity,handler,this,DIALOG_ID_ACCOUNTLOCK_FINISH,"認証エラー",
						"サーバにて、当該アカウントの利用が制限されています。管理者に連絡してください。",2);
		dialog.postShowDialog();
	}

	
	
	
    /**
     * <pre>
	 * ダイアログボタンを選択した時に呼び出される
	 * </pre>
	 *
     * @param dialog
     * @param which ユーザが選択したボタン
     * @param dialogid ダイアログID
     */
	@Override
	public void onDialogButtonClicked(DialogInterface dialog,int which ,int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked(dialog="+dialog+", which="+which+", dialogid="+dialogid+")");
		
		switch(dialogid){
			case DIALOG_ID_APP_ALLFINISH:
				// Only the positive button relaunches; any other button on this dialog falls
				// through to break and does nothing.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// 初期画面に遷移
					Intent intent = new Intent(activity,KaisakuBrowserActivity.class );
					// CLEAR_TOP removes the activities above an existing KaisakuBrowserActivity in
					// the task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(intent, 0);
					// 起動しているアプリを最前面からバックで遷移させる
					activity.moveTaskToBack(true);
					return;
				}
				break;
			// Any button on this dialog triggers the full wipe.
			case DIALOG_ID_ACCOUNTLOCK_FINISH:
				// キャッシュ・データ削除
				clearApplicationUserData();
				break;
			default:
				break;
		}
	}

	
	
	
	/**
	 * <pre>
	 * cacheデータを削除する
	 * </pre>
	 */
	public static void clearApplicationData() {
		// Uses the static activity; the first exception is logged and the remaining deletions are
		// skipped.
		try {
			// cookie削除
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			// WebViewに保持する、BASIC認証データをすべて消去
			WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
			
			// 内部ファイルストレージディレクトリのデータすべて消去
			FileUtil.deleteFileDirectory(activity.getFilesDir());
			
			// キャッシュディレクトリのデータすべて消去
			FileUtil.deleteFileDirectory(activity.getCacheDir());
			
			// データベースディレクトリのデータすべて消去
			FileUtil.deleteFileDirectory(new File(activity.getCacheDir().getParentFile(), "databases"));
		} catch (Exception e) {
			Log.e(TAG, "AL0007", e.toString());
		}
	}
	
	
	
	
	
	/**
	 * <pre>
	 * ユーザデータを削除する
	 * </pre>
	 */
	public static void clearApplicationUserData() {
		try {
			// ActivityManager.clearApplicationUserData exists from API 19; on older devices
			// nothing is cleared here. On success Android also stops the app process.
			if (Build.VERSION.SDK_INT >= 19) {
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				am.clearApplicationUserData();
			}
		} catch(Exception e) {
			Log.e(TAG, "AL0008", e.toString());
		}
	}
	




	/**
	 * <pre>
	 * リレーサーバ初期化要求をリクエストする
	 * アプリ起動時に、ロック状態を解除する
	 * </pre>
	 *
	 * @return 0:成功, 99:失敗（内部エラー）, 98:失敗（ネットワークエラー）
	 */
	public int requestInitialize() {
		Log.d(TAG, "[Called] requestInitialize()");

		// Sets "iif" before any work, so isInitializing reports true even if initialisation fails.
		this.setExecInitStatus();
		KaisakuBrowserActivity.initScreenSaver();

		// プログレス画面を表示する
		EMAgentDialog agentDialog = new EMAgentDialog();
		try {
			agentDialog.showProgressDialog("", "初期化処理中");
			while (agentDialog.isProgressDialogShowing) {
				try { Thread.sleep (100); } catch(Exception e) { Log.e(TAG, "AL0001", "[msg] Thread.sleep:"+e.toString()); }
			}

			RelayServerControler relayServerControler = RelayServerControler.getRelayServerControler();

			// ユーザ情報除くアプリデータを削除する
			this.deleteExceptUserData();

			// リレーサーバとのコネクションを切断する
			boolean result = relayServerControler.disconnect();
			// At this point non-user data has already been deleted; user info and the certificate
			// are kept and 98 is returned.
			if (!result) {
				return RESULT_CODE_INIT_NETWORK_ERROR;
			}

			// ユーザ情報を消去する
			SharedPreferencesManager.clearUserData();

			// アプリケーションクライアント証明書のデータ削除（メモリ上、アプリケーションのファイルシステム）
			ClientCertificateActivity.deleteAppCer(activity);

			// キャッシュデータをすべて消去
			clearApplicationData();

			// 画面に終了メッセージを表示する
			handler.post(new Runnable() {
				public void run() {
					// Posted to the GUI handler because this method runs on the thread blocked in
					// the wait loop above.
					activity.setContentView(R.layout.screensaverforinit);
					TextView textView = (TextView)activity.findViewById(R.id.maintext);
					textView.setText("初期化処理が成功しました。\nアプリを再起動してください。");
				}
			});
			return RESULT_CODE_INIT_SUCCESS;
		}
		catch (Exception e) {
			Log.e(TAG, "AL0009", e.toString());
			// An IOException also lands here and yields 99; 98 is returned only when disconnect
			// returns false.
			return RESULT_CODE_INIT_ERROR;
		}
		finally {
			// プログレス画面を消す
			agentDialog.deleteProgressDialog();
		}
	}




	/**
	 * <pre>
	 * リレーサーバ初期化実行状況をPreferenceにセットする
	 * </pre>
	 */
	private void setExecInitStatus() {
		Log.d(TAG, "[Called] setExecInitStatus()");
		EMSharedPreference sp;
		try {
			// SharedPreferenceを取得する
			sp = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
			EMSharedPreference.EMEditer editor = sp.edit();
			if (editor != null) {
				// Read back by isInitializing.
				editor.putBoolean("iif", true);
				// SharedPreferenceにコミット
				editor.commit();
			}
		} catch (Exception e) {
			// アプリケーション継続不可
			Log.e(TAG, "AL0010", e.toString());
			EMDialog dialog = new EMDialog(activity,handler,this,
					DIALOG_ID_APP_ALLFINISH,
					"システムエラー","アプリケーションを継続動作出来ないエラーが発生しました。",1);
			dialog.postShowDialog();
		}
	}


	/**
	 * <pre>
	 * リレーサーバ初期化実行状況を取得する
	 * </pre>
	 */
	public boolean isInitializing() {
		Log.d(TAG, "[Called] isInitializing()");
		boolean result = false;
		// SharedPreferences 取得
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
			result = sp.getBoolean("iif", false);
		} catch (Exception e) {
			Log.e(TAG, "AL0011", "[Called] SharedPreferencesManager no URL : " + e.toString());
		}
		return result;
	}




}
