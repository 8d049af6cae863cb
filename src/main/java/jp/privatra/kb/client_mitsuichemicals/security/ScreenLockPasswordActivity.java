/*
 * Collects a screen-lock password of MIN_LENGTH to MAX_LENGTH characters, typed twice, and stores
 * its hash through SharedPreferencesManager. Tapping OK disables the inputs, and a worker thread
 * then validates both fields, saves the value and posts a dialog. onDialogButtonClicked handles
 * the dialog's positive button: after an error it re-enables the inputs, and after success it sets
 * RESULT_OK and finishes. The back key is swallowed, so it cannot close this screen.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.privatra.kb.client_mitsuichemicals.CommonActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * スクリーンロックパスワード登録Activity
 *
 */
public class ScreenLockPasswordActivity extends CommonActivity implements EMOnClickListener{

	// ログタグ
	static final String TAG = "ScreenLockPasswordActivity";

	/**
	 * This is the same file name as SharedPreferencesManager.SHAREDPREFERENCE_NAME, so the
	 * password goes into the file that getBoolean(), putBoolean() and clearData() use, and
	 * clearData() erases it as well.
	 */
	private static final String SP_NAME = SharedPreferencesManager.SHAREDPREFERENCE_NAME;
	/**
	 * In onDialogButtonClicked, DIALOG_ID_COMPLETE and DIALOG_ID_SCREENLOCK_PASSWORD_COMPLETE both
	 * lead to RESULT_OK and finish(). DIALOG_ID_ERROR has no case there, so pressing a button on
	 * such a dialog changes nothing on this screen.
	 */
	private static final int DIALOG_ID_COMPLETE = 1;
	private static final int DIALOG_ID_ERROR = 2;
	/**
	 * With this id, onDialogButtonClicked returns result code 9999 instead of RESULT_OK.
	 */
	private static final int DIALOG_ID_APP_ALLFINISH = 3;
	private static final int DIALOG_ID_ERROR_SCREENLOCK_PASSWORD = 4;
	private static final int DIALOG_ID_SCREENLOCK_PASSWORD_COMPLETE = 5;

	// パスワード長
	private static final int MIN_LENGTH = 4;
	/**
	 * Both fields are checked against this inclusive range: lengths 4 to 8 pass, while 3 or 9
	 * fail.
	 */
	private static final int MAX_LENGTH = 8;

	private TextView lockpasswordTextView = null;
	private TextView lockpasswordTwiceTextView = null;
	private Button screenLockOKButton = null;

	/**
	 * Holds this so that the click listener and the worker thread can pass the Activity to
	 * EMDialog. It stays null when isProcessKill() skips setup.
	 */
	ScreenLockPasswordActivity activity = null;
	/**
	 * The Handler is created in onCreate, which runs on the main thread, so runnables posted
	 * through it run there too.
	 */
	private Handler handler = null;

	/**
	 * Activity立ち上げ処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate(savedInstanceState=" + savedInstanceState + ")");
		super.onCreate(savedInstanceState);
		// アプリが起動された時点のプロセスIDが変わっている場合は何もしない。
		if (this.isProcessKill()) {
			// プロセスが変わっているときの処理は不要
		} else {
			activity = this;

			handler = new Handler();

			// スクリーンロックパスワード画面の表示
			if (Build.VERSION.SDK_INT < 26) {
				setContentView(R.layout.screenlockpass);
			}else{
				View rootView = getLayoutInflater().inflate(R.layout.screenlockpass, null);
				AutofillSetting.disableAutofill(rootView);
				setContentView(rootView);
			}

			// Viewの取得
			lockpasswordTextView = (TextView)findViewById(R.id.initialize_label_lockpassword);
			lockpasswordTwiceTextView = (TextView)findViewById(R.id.initialize_label_lockpassword_twice);
			if (Build.VERSION.SDK_INT >= 26){
				AutofillSetting.removeAutofillFromMenu(lockpasswordTextView);
				AutofillSetting.removeAutofillFromMenu(lockpasswordTwiceTextView);
			}
			screenLockOKButton = (Button)findViewById(R.id.screenlock_ok_button);

			screenLockOKButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "[Called] onClick(v=" + v + ")");
					// Disabling the views before the thread starts stops a second tap from
					// launching another save while one is running. The views are re-enabled only
					// by the positive button of the error dialog.
					changeScreenLockPasswordViewEnable(false);

					Thread thread = new Thread() {
						@Override
						public void run() {
							Log.d(TAG, "run() in onclick()");
							// パスワードの入力チェックを行う
							if (checkScreenLockPassword()) {

								// スクリーンロックパスワードを保存する
								try {
									EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
									EMSharedPreference.EMEditer editor = sp.edit();

									if (editor != null) {
										String lockpass = lockpasswordTextView.getText().toString();
										// パスワードをハッシュ化する
										lockpass = HeaderUtil.makeHashString(lockpass);
										// Only the string returned by HeaderUtil.makeHashString is
										// stored under SP_KEY_LOCK_PASSWORD; the typed text is
										// never written.
										editor.putString(SharedPreferencesManager.SP_KEY_LOCK_PASSWORD, lockpass);
										editor.commit();
										// Example: entering 1234 in both fields stores the hash of
										// 1234 and posts this dialog. Both ids passed here map to
										// RESULT_OK followed by finish().
										EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_SCREENLOCK_PASSWORD_COMPLETE,
												"登録完了", getString(R.string.initialize_label_lockpassword)
														+ "を登録しました。\nこのパスワードは以降変更できません。\nパスワード管理には十分ご注意ください。",
												DIALOG_ID_COMPLETE);
										d.postShowDialog();

									} else {
										//設定ファイルが取得出来なかった場合
										EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
												"システムエラー", "システムエラーが発生しました。", DIALOG_ID_ERROR);
										d.postShowDialog();
									}
								} catch (Exception e) {
									Log.e(TAG, "SLPA0001", e.toString());
									EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR,
											"システムエラー", "システムエラーが発生しました。", DIALOG_ID_ERROR);
									d.postShowDialog();
								}

							}
						}
					};
					thread.start();
				}
			});
		}
	}
	/**
	 * 登録されたパスワードのチェック
	 */
	private boolean checkScreenLockPassword() {
		Log.d(TAG, "[Called] checkScreenLockPassword");
		boolean result = false;

		// 入力されたパスワード長を取得する
		int lockpassLength = lockpasswordTextView.getText().toString().length();
		int lockpasswordTwiceLength = lockpasswordTwiceTextView.getText().toString().length();

		// Length is tested before content, so a pair that is out of range gets the length message
		// even when the two strings also differ. For example, 123 and 12345 fail on the first
		// field's length of 3.
		if(lockpassLength < MIN_LENGTH || lockpassLength > MAX_LENGTH ||
				lockpasswordTwiceLength < MIN_LENGTH || lockpasswordTwiceLength > MAX_LENGTH){
			EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR_SCREENLOCK_PASSWORD,
				"エラー", "パスワードは、" + MIN_LENGTH + "桁以上" + MAX_LENGTH + "桁以内で入力して下さい。",
				DIALOG_ID_ERROR);
			d.postShowDialog();

		}else{
			// 文字列一致判定
			result = lockpasswordTextView.getText().toString().equals(
					lockpasswordTwiceTextView.getText().toString());

			// result is false on both failure paths, so the caller saves nothing. Each failure
			// dialog uses DIALOG_ID_ERROR_SCREENLOCK_PASSWORD, whose positive button re-enables
			// the inputs.
			if(!result){
				EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR_SCREENLOCK_PASSWORD,
					"エラー", "入力されたパスワードが一致しません。",
					DIALOG_ID_ERROR);
				d.postShowDialog();
			}
		}
		return result;
	}

	/**
	 * バックキーは無効にする
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {		
		
		Log.d(TAG, "[Called] dispatchKeyEvent(event=" + event + ")");
		// Returning true consumes every back key event, both down and up, before super sees it.
		// All other keys pass through unchanged.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 画面の有効無効設定
	 *
	 * @param mainview 有効フラグ
	 */
	private void changeScreenLockPasswordViewEnable(final boolean mainview) {
		Log.d(TAG, "[Called] changeScreenLockPasswordViewEnable(mainview=" + mainview + ")");
		// View state has to change on the main thread, so a call from the worker thread posts the
		// change through handler instead of running it directly.
		if(isCurrent()){
			// mainThread
			changeScreenLockPasswordEnable(mainview);

		}else{
			// subThread
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "run() in changeMainViewEnable()");
					changeScreenLockPasswordEnable(mainview);
				}
			};

			handler.post(r);
		}
	}

	/**
	 * メインスレッドかどうかの判定
	 *
	 * @return true:メインスレッド false:サブスレッド
	 */
	private boolean isCurrent() {
		Log.d(TAG, "[Called] isCurrent()");
		return (Thread.currentThread().equals(getMainLooper().getThread()));
	}

	/**
	 * 画面の有効無効設定
	 *
	 * @param mainview
	 */
	private void changeScreenLockPasswordEnable(boolean mainview) {
		Log.d(TAG, "[Called] changeScreenLockPasswordEnable(mainview=" + mainview + ")");
		lockpasswordTextView.setEnabled(mainview);
		lockpasswordTwiceTextView.setEnabled(mainview);
		screenLockOKButton.setEnabled(mainview);
	}

	/**
	 * EMDialog押下時イベント
	 */
	@Override
	public void onDialogButtonClicked(DialogInterface dialog,
									  int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked(dialog=" + dialog + ", which=" + which + ", dialogid=" + dialogid + ")");
		switch(dialogid){
		case DIALOG_ID_COMPLETE:
			if(which == DialogInterface.BUTTON_POSITIVE){

				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
			break;

		case DIALOG_ID_APP_ALLFINISH:

			if(which == DialogInterface.BUTTON_POSITIVE){
				Intent intent = activity.getIntent();

				// アプリケーション全体終了を判別させるための結果コード
				setResult(9999, intent);
				finish();
			}
			break;

			// Dialog表示後の遷移処理
		case DIALOG_ID_ERROR_SCREENLOCK_PASSWORD:
			if(which == DialogInterface.BUTTON_POSITIVE){

				// スクリーンロックパスワード入力画面の有効化
				changeScreenLockPasswordViewEnable(true);

				break;
			}else{
				// Any button other than the positive one returns without changes, and the inputs
				// stay disabled.
				return;
			}
		case DIALOG_ID_SCREENLOCK_PASSWORD_COMPLETE:
			if(which == DialogInterface.BUTTON_POSITIVE){

				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			}else{
				return;
			}
			default:
				break;
		}
	}
}
