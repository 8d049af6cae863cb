/*
 * Shows a received push message as a dialog-style screen, picking a foreground or background
 * layout from the launch intent, and stores the function code and extra bundle in PushUtil for
 * later use. On a locked device it disables the keyguard and blackens the dialog; the start and
 * cancel buttons and onDestroy re-enable it. The start button opens the browser activity only for
 * background launches. Later intents delivered to onNewIntent replace the shown message and the
 * stored push data.
 */
package jp.privatra.kb.client_mitsuichemicals.push;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.privatra.kb.client_mitsuichemicals.CommonMinimumActivity;
import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserBaseActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

public class PushDialogActivity extends CommonMinimumActivity {
	// Logger用のタグ
	final static String TAG = "PushDialogActivity";

	/**
	 * Preference file read by the foreground screen-lock timer.
	 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	/**
	 * Extra keys read from both the launching intent and intents passed to onNewIntent, so senders
	 * must use these names.
	 */
	public final static String INTENT_EXTRA_APP_FOREGROUND = "app_foreground";
	public final static String INTENT_EXTRA_MESSAGE = "message";
	public final static String INTENT_EXTRA_FUNCTION_CODE = "functioncode";
	public final static String INTENT_EXTRA_BUNDLE = "bundle";

	private boolean isScreenLock = false;
    private Handler handler = null;
    private LinearLayout layout = null;
    /**
     * Shorter display side in pixels, set in onCreate before the resize runnable reads it.
     */
    private int pushWidth = 0;
	private PushDialogActivity activity = null;
	/**
	 * Kept as a field so onDestroy can re-enable the keyguard taken in onCreate.
	 */
	private KeyguardManager.KeyguardLock screenKeyguardLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		// Created on the main thread, so runnables posted from the worker and Timer threads run on
		// the UI thread.
		handler = new Handler();

		// A missing extra counts as a background launch.
		final boolean isForeGround = getIntent().getBooleanExtra(INTENT_EXTRA_APP_FOREGROUND, false);
		final String message = getIntent().getStringExtra(INTENT_EXTRA_MESSAGE);
		final Intent intent = new Intent(this, KaisakuBrowserBaseActivity.class);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// ファンクションコードとプッシュで送信されたデータを保持しておく
		final String functioncode = getIntent().getStringExtra(INTENT_EXTRA_FUNCTION_CODE);
		// Stored before the layout choice, so both launch modes keep the push data; null values
		// are passed on as received.
		PushUtil.setPushFunctionCode(functioncode);
		Bundle bundle = getIntent().getBundleExtra(INTENT_EXTRA_BUNDLE);
		PushUtil.setPushSendData(bundle);

		if (isForeGround) {
			// On API 26 and above the layout is inflated first so autofill can be disabled on the
			// view tree before it is set.
			if(Build.VERSION.SDK_INT < 26) {
				setContentView(R.layout.push_foreground_layout);
			} else {
				View view = getLayoutInflater().inflate(R.layout.push_foreground_layout, null);
				AutofillSetting.disableAutofill(view);
				setContentView(view);
			}
			layout = (LinearLayout)findViewById(R.id.push_fore_layout);
			// スクリーンロックタイマー処理
			try {
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
				// This local shadows the field; a missing preference defaults to true, so the
				// timer runs.
				boolean isScreenLock = sp.getBoolean("isScreenLock", true);
				if(isScreenLock == true) {
					// The value is in seconds: the default 300 is scheduled as 300*1000 = 300000
					// ms.
					int screenLockTime = sp.getInt("e_st", 300);
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							Runnable r = new Runnable() {
		        				public void run() {
		        					Runnable run = new Runnable() {
					                    public void run() {
					                    	// Views may only be touched on the UI thread, so the
					                    	// Timer's blackening is routed through handler.
					                    	findViewById(R.id.push_dialog).setBackgroundColor(0xff000000);
					                    }
		        					};
		        					handler.post(run);
		        				}
							};
	        				new Thread(r).start();
						}
					};
					timer.schedule(task, screenLockTime*1000);
				}
			} catch(Exception e){
			}
		}
		else{
			if(Build.VERSION.SDK_INT < 26) {
				setContentView(R.layout.push_background_layout);
			} else {
				View view = getLayoutInflater().inflate(R.layout.push_background_layout, null);
				AutofillSetting.disableAutofill(view);
				setContentView(view);
			}
			layout = (LinearLayout)findViewById(R.id.push_back_layout);
		}

		// ロック画面上に表示し、キーガードを解除する
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		final KeyguardManager keyguardManager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		final KeyguardManager.KeyguardLock keyguardLock=keyguardManager.newKeyguardLock("");
		screenKeyguardLock = keyguardLock;
		// The field becomes true only when the keyguard was actually disabled here. The buttons
		// and onDestroy use it to re-enable the keyguard exactly once.
		if(keyguardManager.inKeyguardRestrictedInputMode()){
			// The keyguard is disabled only when the device is currently locked.
			keyguardLock.disableKeyguard();
			isScreenLock = true;
			final View push_dialog = findViewById(R.id.push_dialog);
    		push_dialog.setBackgroundColor(0xff000000); //黒画面
		}
		else{
			isScreenLock = false;
		}

		// PUSHメッセージの設定
		if (message != null && message.length() != 0) {
			TextView push_message = (TextView) findViewById(R.id.push_message);
			push_message.setText(message);
		}

		// 起動ボタンイベント
		Button start_activity = (Button) findViewById(R.id.start_activity);
		start_activity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ロックの解除
				if (isScreenLock) {
					// Restores the device lock before leaving; the 500 ms sleep blocks the UI
					// thread before the browser is started.
					keyguardLock.reenableKeyguard();
					isScreenLock = false;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				// バックグラウンドからの起動要求の場合
				if (!isForeGround) {
					// 新しく起動
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// CLEAR_TOP with SINGLE_TOP brings an existing browser activity to the top and
					// hands it the intent instead of stacking a new copy.
					activity.startActivity(intent);
				}

				// Foreground launches only close the dialog, returning to the app screen already
				// shown.
				finish();
			}
		});

		// バックグラウンドの場合は「キャンセル」ボタンを表示
		if (!isForeGround) {
			// Only background launches wire this button; it restores the keyguard like the start
			// button but starts nothing.
			Button close_dialog = (Button) findViewById(R.id.close_dialog);
			close_dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ロックの解除
					if (isScreenLock) {
						keyguardLock.reenableKeyguard();
						isScreenLock = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}

					finish();
				}
			});
		}
		Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Uses the shorter side so the width fits in either orientation; for example, 1080x1920
        // gives 1080.
        if(width < height) {
            pushWidth = width;
        } else {
            pushWidth = height;
        }
		final Runnable r = new Runnable() {
			public void run() {
				Runnable run = new Runnable() {
                    public void run() {
                    	ViewGroup.LayoutParams params = layout.getLayoutParams();
                    	// Leaves a 15% margin: a 1080 side gives a margin of 162 and a width of
                    	// 918.
                    	int margin = (int)(pushWidth*0.15f);
                        params.width = pushWidth - margin;
                        layout.setLayoutParams(params);

					}
				};
				handler.post(run);
			}
		};

		// The thread only posts to handler, so the resize runs on the UI thread after onCreate has
		// returned and the layout is attached.
		new Thread(r).start();

		// メッセージをスクロール可能にする
		TextView textView = (TextView)findViewById(R.id.push_message);
	    textView.setMovementMethod(ScrollingMovementMethod.getInstance());;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The dialog is reused as is: launch mode, lock state and buttons stay as set in onCreate,
		// and only the message and stored push data change.
		String message = intent.getStringExtra(INTENT_EXTRA_MESSAGE);

		// PUSHメッセージの設定
		if (message != null && message.length() != 0) {
			TextView push_message = (TextView) findViewById(R.id.push_message);
			push_message.setText(message);
		}

		// ファンクションコードとプッシュで送信されたデータを保持しておく
		String functioncode = intent.getStringExtra(INTENT_EXTRA_FUNCTION_CODE);
		PushUtil.setPushFunctionCode(functioncode);
		Bundle bundle = intent.getBundleExtra(INTENT_EXTRA_BUNDLE);
		PushUtil.setPushSendData(bundle);


	}

	@Override
	protected void onDestroy() {
		// Handles exits that bypass both buttons, such as the back key.
		if (isScreenLock && screenKeyguardLock != null) {
			screenKeyguardLock.reenableKeyguard();
			isScreenLock = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch points outside the decor view's hit rectangle return false without being
		// dispatched; coordinates are truncated to int.
		boolean ret = false;
		Rect window_bounds = new Rect();
		getWindow().getDecorView().getHitRect(window_bounds);
		if (window_bounds.contains((int) ev.getX(), (int) ev.getY())) {
			ret = super.dispatchTouchEvent(ev);
		}
		return ret;
	}
}
