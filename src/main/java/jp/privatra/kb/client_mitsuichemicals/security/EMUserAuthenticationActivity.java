/*
 * Guards the screen saver with a password check: a touch or non-back key hides the saver view and
 * shows the password entry view, and the submit button checks the entered password on a new
 * thread. The entered text is passed through HeaderUtil.makeHashString and compared with the
 * "lockpassword" value read from EMSharedPreference in onCreate. Wrong entries are counted under
 * "screenlock_failed_count"; once the count reaches the allowed-times intent extra, an account
 * lock is requested. Dialogs are posted through the handler made in onCreate, and their buttons
 * come back through onDialogButtonClicked.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.privatra.kb.client_mitsuichemicals.CommonActivity;
import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.AuthenticationException;
import jp.privatra.kb.client_mitsuichemicals.net.EMException;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * スクリーンセーバー解除時のユーザー認証画面。
 */
public class EMUserAuthenticationActivity extends  CommonActivity implements EMOnClickListener{

	public static final String INTENT_EXTRA_DATA_USER_ID="userid";
	public static final String INTENT_EXTRA_DATA_TERMINAL_ID="terminalid";
	public static final String INTENT_EXTRA_DATA_MANAGER_DOMAIN="managerdomain";
	/** SharedPreferenceに渡す名前。 */
	public static final String INTENT_EXTRA_DATA_SP_NAME="sp_name";
	/** 許容されるパスワードの失敗回数 */
	public static final String INTENT_EXTRA_DATA_ALLOWED_TIMES="allowed_input_password_times";

	/**
	 * スクリーンセーバから起動する場合のリクエストコード。
	 */
	public static final int REQUEST_CODE_SCREENSAVE=0xAAAA;

	/**
	 * スクリーンセーバから起動して、初回入力の場合のリクエストコード。
	 */
	public static final int REQUEST_CODE_SCREENSAVE_FIRST=0xAAAB;

	/** ログで使用するTAG */
	private static final String TAG="EMUserAuthenticationActivity";

	/**
	 * 完了ダイアログの識別ID
	 */
	private static final int DIALOG_ID_COMPLETE=1;

	/**
	 * エラーダイアログの識別ID
	 */
	private static final int DIALOG_ID_ERROR=2;

	/**
	 * 強制終了確認ダイアログ
	 */
	private static final int DIALOG_ID_APPFINISH=3;

	/**
	 * アプリの更新の為の強制終了ダイアログ。
	 */
	public static final int DIALOG_ID_APPUPDATE=4;

	/**
	 * デフォルト値で使用するSharedPreference名。
	 */
	private static final String SP_NAME="SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

	/** ユーザーが入力するパスワードを表示するテキストビュー */
	private TextView upTextView=null;
	/** 認証ボタン */
	private Button authButton=null;

	/**
	 * Holds this activity so the anonymous runnables can pass it to EMDialog as both context and
	 * button listener.
	 */
	EMUserAuthenticationActivity activity=null;
	// UIスレッドへ処理を渡すためのハンドラー
	Handler handler=null;
	Thread th=null;

	/**
	 * スクリーンセーバで登録したパスワード。ユーザーが入力したパスワードと比較する。
	 */
	private String password=null;
	/**
	 * パスワードが間違った場合に許可する回数。
	 */
	private int allowed_times=0;

	/**
	 * Count of wrong passwords. onCreate reads it with a default of -1 when the key is absent, and
	 * checkAccountLock reads it again with a default of 0.
	 */
	private int failed_count=0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "[Called] " + "onCreate(savedInstanceState="
				+ savedInstanceState + ")");
		super.onCreate(savedInstanceState);
		// Returning here skips all view setup, so handler, upTextView and authButton stay null.
		if (isProcessKill()) {
			// isProcessKillメソッドがtrueの場合はreturnする
			return;
		}

		// キーボード関連の設定
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 画面設定
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Android8.0未満なら画面設定
			setContentView(R.layout.screensaver);
		}
		else {
			// Android8.0からはAutofill対応画面設定
			View view = getLayoutInflater().inflate(R.layout.screensaver, null);
			// The view is inflated first so autofill can be turned off before it becomes the
			// content view.
			AutofillSetting.disableAutofill(view);
			setContentView(view);
		}

		// スレッド用・・・
		handler = new Handler();
		activity = this;

		// パスワード入力欄の取得
		upTextView=(TextView)findViewById(R.id.screensaver_userpassword);
		Log.d(TAG, "upTextView==" + upTextView);

		// Android8.0からパスワード入力欄はオートフィル非対応
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 長押しメニューから自動入力を削除
			AutofillSetting.removeAutofillFromMenu(upTextView);
		}

		// ボタンのオブジェクトの取得
		authButton=(Button)this.findViewById(R.id.screensaver_button_submit);
		Log.d(TAG, "authButton==" + authButton);
		// Each press starts a new thread for the check. Results reach the UI only through
		// postShowDialog with the handler, or through changeAuthInputVisible.
		authButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.d(TAG, "[Called] onClick(v=" + v + ")");
				Runnable r = new Runnable() {
					public void run() {
						Log.d(TAG, "run() in onclick() ");
						try {
							// 入力データのチェック
							checkInput();

							// 入力データの取得
							String inputdata = upTextView.getText().toString();
							// ハッシュ化
							inputdata = HeaderUtil.makeHashString(inputdata);

							// 比較
							if (inputdata==null){
								// A null hash is raised as an EMException, so the catch below
								// shows the retryable system error dialog.
								throw new EMException("TextView Text is null.", -1);
							} else if (inputdata.equals(password)) {
								// ロック解除
								clearAccountLock();
								// メイン画面表示
								changeAuthInputVisible(View.INVISIBLE);
								// タイマー処理、画面タッチした判定の更新
								if (KaisakuBrowserActivity.timerControler != null) {
				            		// timerControler is a static field that may be null here.
				            		// Restarting it resets the saver timer after a successful
				            		// unlock.
				            		KaisakuBrowserActivity.timerControler.restart();
				            	}
								// finish() is called on the worker thread. The visibility change
								// posted by changeAuthInputVisible may run after it.
								setResult(RESULT_OK);
								Log.d(TAG, "[msg] finish");
								finish();
							} else {
								// On a wrong password, checkAccountLock either throws
								// AuthenticationException with status 2, which is caught below, or
								// requests the account lock.
								checkAccountLock();
							}

						} catch(AuthenticationException e) {
							Log.d(TAG, "EMUAA0001", "[msg] " + e.toString());
							// Status 1 comes from checkInput on empty input and 2 from
							// checkAccountLock. Both branches show the exception message in a
							// DIALOG_ID_ERROR dialog, whose OK button clears the field.
							if (e.getStaus()==1) {
								EMDialog d=new EMDialog(activity,handler,activity,DIALOG_ID_ERROR,"エラー",e.getMessage(),1);
								d.postShowDialog();
							} else {
								EMDialog d=new EMDialog(activity,handler,activity,DIALOG_ID_ERROR,"エラー",e.getMessage(),1);
								d.postShowDialog();
							}
						} catch (EMException e) {
							// Other EMExceptions, such as a null hash or a negative stored count,
							// use DIALOG_ID_ERROR, so the user can try again.
							Log.d(TAG, "EMUAA0002", "[msg] " + e.toString());
							EMDialog d=new EMDialog(activity,handler,activity,DIALOG_ID_ERROR,"システムエラー","システムエラーが発生しました。",1);
							d.postShowDialog();
						} catch(Exception e){
							Log.d(TAG, "EMUAA0003", e.toString());
							// Anything else, including the crypto exceptions that checkAccountLock
							// declares, uses DIALOG_ID_APPFINISH, whose button leaves for
							// KaisakuBrowserActivity.
							new EMDialog(activity,handler,activity,DIALOG_ID_APPFINISH,"システムエラー","アプリケーションを継続動作出来ないエラーが発生しました。",2).postShowDialog();
						}
					}
				};
				// runnable実行
				Thread thread = new Thread(r);
				thread.start();
			}
		});

		// スクリーンセーバで登録したパスワードを取得
		try{
			// If the read fails, password stays null, so onStart also posts a system error dialog.
			EMSharedPreference sp=SharedPreferencesManager.getSharedPreferences(SP_NAME);
			password=sp.getString("lockpassword", null);
			// Returns -1 when the key was never stored. This default feeds the lock check below.
			failed_count=sp.getInt("screenlock_failed_count", -1);
		} catch (final Exception e) {
			Log.d(TAG, "EMUAA0004", e.toString());
			// 深刻なのでスレッド起動しエラーダイアログ表示
			Runnable r = new Runnable() {
				public void run() {
					// ダイアログ表示
					EMDialog dialog=new EMDialog(activity,handler,activity,DIALOG_ID_APPFINISH,"エラー",e.toString(),1);
					dialog.postShowDialog();
				}
			};
			// runnable実行
			new Thread(r).start();
		}

		// int型allowed_timesにパスワードが間違った場合に許可する回数を格納
		allowed_times = getIntent().getIntExtra(INTENT_EXTRA_DATA_ALLOWED_TIMES, -1);

		// Example: with allowed_times 3 and a stored count of 3, the lock dialog is shown at once.
		// If both the extra and the key are absent, -1 >= -1 also shows it.
		if (failed_count >= allowed_times) {
			// ダイアログ表示をスレッドで実行
			Runnable r = new Runnable() {
				public void run() {
					// ダイアログ表示
					EMDialog dialog=new EMDialog(activity,handler,activity,DIALOG_ID_APPFINISH,
							"アカウントロック",
							"利用する場合は管理者に連絡して、ロックを解除して下さい。",
							2);
					dialog.postShowDialog();
				}
			};
			// runnable実行
			new Thread(r).start();
		}
	}

	/**
	 * Resets the stored count to 0 after a correct password. Failures are only logged, so
	 * unlocking still goes ahead.
	 */
	public void clearAccountLock() {
		Log.d(TAG, "[Called] clearAccountLock()");
		try {
			EMSharedPreference sp=SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference.EMEditer e=sp.edit();
			if (e!=null) {
				e.putInt("screenlock_failed_count", 0);
				e.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, "EMUAA0005", "[msg] clearAccountLock() error : " + e.toString());
		}
	}

	/**
	 * Example with allowed_times 3: a stored 0 becomes 1, is saved, and the wrong-password error
	 * is thrown. A stored 2 becomes 3, which is not below 3, so nothing is saved and accountLock
	 * is called.
	 */
	public void checkAccountLock() throws EMException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		Log.d(TAG, "[Called] checkAccountLock()");

		// カウントを取得
		EMSharedPreference sp=SharedPreferencesManager.getSharedPreferences(SP_NAME);
		failed_count = sp.getInt("screenlock_failed_count", 0);
		Log.d(TAG, "failedCount==" + failed_count);

		// A negative stored count surfaces as an EMException, which shows the system error dialog.
		if (failed_count<0) {
			throw new EMException("failed count is nagative.(" + failed_count + ")", -1);
		}

		failed_count++;
		if (failed_count < allowed_times) {
			EMSharedPreference.EMEditer e=sp.edit();
			Log.d(TAG, "e.putInt(" + failed_count + ")");
			e.putInt("screenlock_failed_count", failed_count);
			e.commit();
			throw new AuthenticationException("パスワードが違います。",2);
		}
		// No exception is thrown on this path, so the click runnable just ends while the lock
		// request runs on its own thread.
		setResult(RESULT_CANCELED);
		accountLock();
	}

	@Override
	public void onStart(){
		Log.d(TAG, "[Called] " + "onStart()");
		super.onStart();
		// Fires when the password could not be read or the allowed-times extra was absent or
		// negative. It posts a dialog that leads to the app-finish path.
		if (password==null||allowed_times<0) {
			Log.e(TAG, "[msg] system error.@onstart");
			EMDialog dialog=new EMDialog(activity,handler,this,DIALOG_ID_APPFINISH,"システムエラー","システムエラーが発生しました。アプリを終了します。",2);
			dialog.postShowDialog();
		}
	}


	/**
	 * 画面の有効状態をメインスレッドで変更する。
	 * @param mainview 変更したい状態。
	 */
	private void changeMainViewEnable(final boolean mainview){
		Log.d(TAG, "[Called] " + "changeMainViewEnable(mainview=" + mainview
				+ ")");
		// Called from the dialog callback. On the main thread the views change directly; otherwise
		// the change is posted to the handler.
		if (isCurrent()) {
			// 直接実行
			changeViewEnable(mainview);
		} else {
			// アイテムを実行
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "run() in changeMainViewEnable()");
					changeViewEnable(mainview);
				}
			};
			// runnable実行
			handler.post(r);
		}
	}

	/**
	 * テキストボックスとボタンの有効状態を切り替える。
	 * @param enable
	 */
	private void changeViewEnable(final boolean enable){
		Log.d(TAG, "[Called] " + "changeViewEnable(enable=" + enable + ")");
		// Repeats the main-thread check, so a runnable posted by changeMainViewEnable calls enable
		// directly.
		if (isCurrent()) {
			// 直接実行
			enable(enable);
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// 有効無効設定
					enable(enable);
				}
			};
			// ハンドラーを通して処理を行う
			handler.post(r);
		}
	}
	/**
	 * Toggles the input and the submit button together, so neither can be used without the other.
	 */
	private void enable(boolean flg) {
		Log.d(TAG, "[Called] " + "enable(flg=" + flg + ")");
		upTextView.setEnabled(flg);
		authButton.setEnabled(flg);
	}

	/**
	 * 呼び出し元のスレッドはアプリのメインスレッドかどうかチェックする。
	 * @return 本スレッドはアプリのメインスレッドの場合、true
	 */
	private boolean isCurrent() {
		Log.d(TAG, "[Called] " + "isCurrent()");
		// A thread counts as the main thread when it is the thread of the main looper.
		return Thread.currentThread().equals(getMainLooper().getThread());
	}

	/**
	 * バックキーイベント検出
	 * @param event
	 * @return
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "[Called] " + "dispatchKeyEvent(event=" + event + ")");
		// The back key is consumed, so the lock screen cannot be left that way. Any other key
		// first reveals the password view and is then dispatched as usual.
		boolean r=false;
		// KEYCODE_BACKの処理
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// BACK処理Consume
			r=true;
		} else {
			clearSave();
			r=super.dispatchKeyEvent(event);
		}
		return r;
	}

	/**
	 * タッチ検出
	 * @param event
	 * @return
	 */
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "[Called] " + "onTouchEvent(event=" + event + ")");
		// タッチでスクリーンセーバー解除
		clearSave();

		// Every touch is consumed after the password view is revealed.
		return true;
	}

	/**
	 *  画面のスクリーンセーバーモードを解除する
	 */
	private void clearSave() {
		Log.d(TAG, "[Called] " + "clearSave()");
		// Views change only on the main thread. A call from any other thread does nothing.
		if (Thread.currentThread().equals(getMainLooper().getThread())) {
			// セーブビュー非表示にする
	    	findViewById(R.id.saveview).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.authinputview).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 認証入力ビューの表示状態を変更する
	 * @param visible 可視フラグ 表示するか
	 */
	private void changeAuthInputVisible(final int visible) {
		Log.d(TAG, "[Called] " + "changeAuthInputVisible(visible=" + visible
				+ ")");
		// The thread only posts to the handler, which was created on the main thread in onCreate,
		// so the visibility change runs there.
		Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 該当ビューの表示状態を設定する
				    	findViewById(R.id.authinputview).setVisibility(visible);
					}
				});
			}
		});
		t.start();
	}


	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which,
			int dialogid) {
		Log.e(TAG, "onDialogButtonClicked(dialog=" + dialog + ", which=" + which + ", dialogid=" + dialogid + ")");
		switch(dialogid){
			case DIALOG_ID_COMPLETE:
				if(which==DialogInterface.BUTTON_POSITIVE) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			case DIALOG_ID_ERROR:
				// OK on an error dialog empties the field and re-enables the input for another
				// try.
				if (which==DialogInterface.BUTTON_POSITIVE) {
					// ユーザーに入力テキストを消去させる。
					upTextView.setText("");
					// ユーザー認証画面を有効にする。
					changeMainViewEnable(true);
				}
				break;
			case DIALOG_ID_APPFINISH:
				// ランチャー画面に抜ける。
				Intent intent = new Intent(this, KaisakuBrowserActivity.class);
				// Handles any button of the app-finish dialog: it brings KaisakuBrowserActivity to
				// the top with clear-top and moves the task to the back without finishing this
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				moveTaskToBack(true);
				break;
		}
	}

	/**
	 * 入力のチェック。
	 * 入力されていない場合を考慮。
	 * @throws AuthenticationException　入力されていない場合に発生。
	 */
	private void checkInput() throws AuthenticationException{
		Log.d(TAG, "[Called] " + "checkInput()");
		// Empty input raises status 1. checkAccountLock is not reached, so the failure count is
		// unchanged.
		if(upTextView.getText().toString().length()==0)throw new AuthenticationException("パスワードを入力して下さい。",1);
	}

	/**
	 * requestAccountLock runs on its own thread, and the thread that called accountLock returns at
	 * once.
	 */
	private void accountLock(){					// アカウントロック
		Log.d(TAG, "[Called] " + "accountLock()");
		Runnable r = new Runnable() {
			public void run() {
				// アカウントロック処理
				AccountLock accountLock = new AccountLock();
				accountLock.requestAccountLock();
			}
		};
		// runnable実行
		Thread thread = new Thread(r);
		thread.start();
	}

}
