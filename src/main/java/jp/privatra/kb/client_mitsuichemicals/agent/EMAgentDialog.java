/*
 * Shows dialogs for the agent threads on an Activity's UI by posting work to a shared Handler.
 * initialize stores the static activity and handler that every instance uses to build its dialogs.
 * Plain dialogs are built by EMDialog with this object as the click listener, and clicks for ids 1
 * to 13 are passed on to the relay server controller. The progress dialog is created through a
 * helper thread that posts to the handler; isProgressDialogShowing stays true until it exists, so
 * changing or dismissing it first waits for that.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 
 *	ダイアログの表示を行う。
 *
 */
public class EMAgentDialog implements EMOnClickListener {

	private static final String TAG				= "EMAgentDialog";
	/**
	 * Static, so the latest initialize call sets the activity and handler for all instances.
	 */
	private static Activity activity			= null;
	private static Handler handler				= null;
	private ProgressDialog progressDialog		= null;						// プログレスダイアログ
	/**
	 * True from the start of showProgressDialog until the posted Runnable has created and shown
	 * the dialog.
	 */
	public boolean isProgressDialogShowing		= false;					// プログレスダイアログ表示制御を行う変数


	/**
	 * 初期化
	 */
	public static void initialize(Activity activity, Handler handler) {
		Log.d(TAG, "[Called] initialize()");
		EMAgentDialog.activity = activity;
		EMAgentDialog.handler = handler;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener#onDialogButtonClicked(android.content.DialogInterface, int, int)
	 */
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked(dialog=" + dialog + ", which=" + which + ", dialogid=" + dialogid + ")");
		// Ids 1 to 13 go to the relay server controller; any other id is ignored.
		switch (dialogid) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// リレーサーバ制御側で処理する
			RelayServerControler.getRelayServerControler().onDialogButtonClicked(dialog, which, dialogid);
			break;
		default:
		}
	}


	/**
	 * ダイアログを表示する（メイン処理）
	 */
	public void showDialog(int id, String title, String message, int type) {
		Log.d(TAG, "[Called] showDialog(id=" + id + ", title=" + title + ", message=" + message + ", type=" + type + ")");
		EMDialog dialog = new EMDialog(activity, handler, this, id, title, message, type);
		dialog.postShowDialog();
	}


	/**
	 * ダイアログを生成して返す
	 */
	public EMDialog getDialog(int id, String title, String message, int type) {
		Log.d(TAG, "[Called] getDialog(id=" + id + ", title=" + title + ", message=" + message + ", type=" + type + ")");
		// Same construction as showDialog, but the dialog is returned without being posted for
		// display.
		return new EMDialog(activity, handler, this, id, title, message, type);
	}


	/**
	 *プログレスダイアログの表示
	 */
	public void showProgressDialog(final String title, final String message) {
		Log.d(TAG, "[Called] showProgressDialog(title=" + title + ", message=" + message + ")");

		// Raised before the helper thread starts, so a change or dismiss issued right after this
		// call already waits.
		isProgressDialogShowing = true;
		Runnable runnable = new Runnable() {
			public void run() {
				Handler handler = EMAgentDialog.handler;
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							// Runs on the handler's thread; the dialog cannot be cancelled by the
							// user.
							progressDialog = new ProgressDialog(activity);
							progressDialog.setTitle(title);
							progressDialog.setMessage(message);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(false);
							progressDialog.show();

							// Cleared only after show(), which releases any
							// waitShowingProgressDialog loop.
							isProgressDialogShowing = false;
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}


	/**
	 *プログレスダイアログのメッセージを変更
	 */
	public void changeMessageProgressDialog(final String message) {
		Log.d(TAG, "[Called] changeMessageProgressDialog(message=" + message + ")");
		// プログレスダイアログを表示しているか判定
		waitShowingProgressDialog();

		Runnable runnable = new Runnable() {
			public void run() {
				Handler handler = EMAgentDialog.handler;
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							progressDialog.setMessage(message);
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}


	/**
	 * プログレスダイアログの削除処理。
	 */
	public void deleteProgressDialog() {
		Log.d(TAG, "[Called] deleteProgressDialog()");
		// プログレスダイアログが表示されているかチェックする
		waitShowingProgressDialog();
		// Null when no progress dialog was shown; dismiss is called on the calling thread rather
		// than posted.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}


	/**
	 * 他スレッドがプログレスダイアログを表示中かどうかを判定し、待機させる。
	 */
	private void waitShowingProgressDialog() {
		Log.d(TAG, "[Called] waitShowingProgressDialog()");
		// Polls every 100 ms; an interrupt is logged and the wait goes on.
		while (isProgressDialogShowing == true) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				Log.e(TAG, "EMAD0001", "[msg] InterruptedException e=" + e.toString());
			}
		}
	}

	protected static Activity getActivity() {
		return activity;
	}
}
