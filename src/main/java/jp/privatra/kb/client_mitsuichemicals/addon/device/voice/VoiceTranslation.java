/*
 * Drives voice input for a page shown in a WebView. Page script calls start, stop and state
 * through the JavaScript bridge, and results go back as javascript: URLs that invoke
 * startCallback, stateCallback and textCallback with the numeric codes declared here. start may
 * first wait for a runtime permission; execStart then checks the preference flag, the page's
 * transcription URL and microphone access before startRecording creates a VoiceTranslationClient.
 * onStartRecording, voiceTranslationTextCallback and onClose are the hooks that report progress
 * back to the page. The working state and the client are static, so they are shared by every
 * instance.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.voice;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageInfo;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

/**
 * 音声入力処理を行うクラス。
 */
public class VoiceTranslation {
	private static final String TAG = "VoiceTranslation";

	/**
	 * 音声入力正常開始
	 */
	public static final int VOICE_TRANSLATION_START = 0;
	/**
	 * 音声入力終了通知
	 */
	public static final int VOICE_TRANSLATION_END = 1;
	/**
	 * 解析途中の文字列を送信
	 */
	public static final int VOICE_TRANSLATION_PARTIAL = 10;
	/**
	 * 音声入力終了&最終解析結果
	 */
	public static final int VOICE_TRANSLATION_FINAL = 11;
	/**
	 * 音声入力が有効になっていない場合
	 */
	public static final int VOICE_TRANSLATION_INVALID = 90;
	/**
	 * 録音パーミッション許可を取っていない場合
	 */
	public static final int VOICE_TRANSLATION_PERMISSION_DENIED = 91;
	/**
	 * 接続先のURLを取得できない場合
	 */
	public static final int VOICE_TRANSLATION_CONNECT_FAILURE = 92;
	/**
	 * (録音開始中に発生する場合）録音データの採取・送信が正常にできない
	 */
	public static final int VOICE_TRANSLATION_S_AND_R_FAILURE = 93;
	/**
	 * 音声入力処理が既に動作している場合
	 */
	public static final int VOICE_TRANSLATION_OCCUPIED = 94;
	/**
	 * ライセンス上限数に達している場合
	 */
	public static final int VOICE_TRANSLATION_LICENSE_EXCESS = 95;
	/**
	 * ライセンス開放時にタイムアウトが発生
	 */
	public static final int VOICE_TRANSLATION_RELEASE_TIMEOUT = 96;
	/**
	 * 音声入力中
	 */
	public static final int VOICE_TRANSLATION_STATE_WORKING = 0;
	/**
	 * 音声入力停止
	 */
	public static final int VOICE_TRANSLATION_STATE_ABORTED = 1;
	/**
	 * その他のエラーの場合
	 */
	public static final int VOICE_TRANSLATION_OTHER_ERROR = 99;


	/**
	 * WebViewActivity
	 */
	protected final WebViewActivity activity;
	/**
	 * 実WebView
	 */
	private final WebView webView;
	/**
	 * 音声入力状態
	 */
	private static int state = VOICE_TRANSLATION_STATE_ABORTED;

	/**
	 * 利用するURL
	 */
	private String url;

	/**
	 * VoiceTranslationクライアントクラス
	 */
	private static VoiceTranslationClient voiceTranslationClient;

	/**
	 * VoiceNotificationクラス
	 */
	private VoiceNotification voiceNotification;
	
	public VoiceTranslation(WebViewActivity activity, WebView webView) {
		Log.d(TAG, "[Called] VoiceTranslation()");
		this.activity = activity;
		this.webView = webView;
		// activityにこのオブジェクトをセットする
		activity.setVoiceTranslation(this);
		// Each instance owns its own notification helper, but all helpers use the same
		// notification id.
		voiceNotification = new VoiceNotification(activity);
	}


	@JavascriptInterface
	public void start() {
		// パーミッション要求が不要な場合はそのまま開始する
		activity.setKaisakuVoice(this);
		// This object is registered with the activity before the permission request. When no
		// request is needed, the registration is cleared and start proceeds at once; otherwise
		// start resumes in onRequestPermissionsResult.
		if (!PermissionUtil.requestVoiceTranslationPermission(activity)) {
			activity.setKaisakuVoice(null);
			execStart();
		}
	}

	private void execStart() {
		Log.d(TAG, "[Called] start()");
		// state is static, so a session started by any instance makes this report
		// VOICE_TRANSLATION_OCCUPIED.
		if (state == VOICE_TRANSLATION_STATE_WORKING) {
			// 音声入力中
			this.voiceTranslationStartCallback(VOICE_TRANSLATION_OCCUPIED);
		} else {
			// プリファレンスの値によって、対応する（非対応の場合はこのまま終了する）
			boolean enabled;
			try {
				String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
				EMSharedPreference local_src_prefs = SharedPreferencesManager.getSharedPreferences(sp_name);
				// The feature is off unless the stored flag is true, and a missing key counts as
				// off.
				enabled = local_src_prefs.getBoolean("voice_translation", false);
			} catch (Exception e) {
				ErrLog.I0001.Err(e.getMessage());
				this.voiceTranslationStartCallback(VOICE_TRANSLATION_OTHER_ERROR);
				return;
			}

			if (!enabled) {
				// 音声入力が無効の場合
				this.voiceTranslationStartCallback(VOICE_TRANSLATION_INVALID);
			} else {
				// 録音・認識開始
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Page info is read on the UI thread, and the URL is saved in the field so
						// startRecording can pass it to the client.
						EntryPageInfo currentPageInfo = activity.getCurrentPageInfo();
						if (currentPageInfo == null) {
							VoiceTranslation.this.voiceTranslationStartCallback(VOICE_TRANSLATION_CONNECT_FAILURE);
						} else {
							// ここで文字起こし用のURLを取得しておく
							url = currentPageInfo.getRDUrl();
							// An empty URL is treated the same as missing page info.
							if (url.isEmpty()) {
								VoiceTranslation.this.voiceTranslationStartCallback(VOICE_TRANSLATION_CONNECT_FAILURE);
							} else {
								// パーミッションチェック
								if (isPermission()) {
									// 録音・認識開始
									VoiceTranslation.this.startRecording();
								} else {
									// 録音パーミッションが取れていない場合
									VoiceTranslation.this.voiceTranslationStartCallback(VOICE_TRANSLATION_PERMISSION_DENIED);
								}
							}
						}

					}
				});
			}
		}
	}

	/**
	 * 音声認識開始処理
	 */
	private void startRecording() {
		Log.d(TAG, "[Called] startRecording()");
		// 動作中の音声入力処理があれば停止する
		this.stop();
		// 音声入力状態を更新
		state = VOICE_TRANSLATION_STATE_WORKING;
		// The client is kept in a static field so a stop call from any instance reaches the
		// running session.
		VoiceTranslation.voiceTranslationClient = new VoiceTranslationClient(this, this.url);
	}

	@JavascriptInterface
	public void stop() {
		Log.d(TAG, "[Called] stop()");
		// Only asks the client to stop; state returns to ABORTED in onClose, not here, and with no
		// session running this does nothing.
		if (state == VOICE_TRANSLATION_STATE_WORKING) {
			VoiceTranslation.voiceTranslationClient.stop();
		}
	}

	@JavascriptInterface
	public void state() {
		// Answers asynchronously through stateCallback with 0 (working) or 1 (aborted) rather than
		// returning a value.
		voiceTranslationStateCallback(state);
	}


	/**
	 * 転送・録音開始/終了通知（JavascriptInterface）
	 * @param resultCode 実際にJavascriptコール時に渡す結果コード
	 */
	public void voiceTranslationStartCallback(final int resultCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// resultCode is an int, so the script text needs no escaping; for example, 94
				// produces HBS.VoiceTrans.startCallback(94).
				String execJavaScriptStr = "javascript:HBS.VoiceTrans.startCallback(" + resultCode + ");";
				webView.loadUrl(execJavaScriptStr);
			}
		});

	}

	/**
	 * 音声入力状態通知（JavascriptInterface）
	 * @param resultCode 実際にJavascriptコール時に渡す状態コード
	 */
	public void voiceTranslationStateCallback(final int resultCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String execJavaScriptStr = "javascript:HBS.VoiceTrans.stateCallback(" + resultCode + ");";
				webView.loadUrl(execJavaScriptStr);
			}
		});
	}

	/**
	 * 音声認識結果通知（JavascriptInterface）
	 * @param status statusがpartialまたはfinalの場合
	 * @param text 音声解析結果テキスト
	 */
	public void voiceTranslationTextCallback(String status, final String text) {
		final int code;
		// Status strings map to codes: "partial" gives 10 and "final" gives 11. Anything else,
		// null included, reports 99 through startCallback and stops the session.
		if ("partial".equals(status)) {
			// partialの場合
			code = VOICE_TRANSLATION_PARTIAL;
		} else if ("final".equals(status)) {
			// finalの場合
			code = VOICE_TRANSLATION_FINAL;
		} else {
			// 想定外の文字列が来た場合。エラーを通知して停止する
			this.voiceTranslationStartCallback(VOICE_TRANSLATION_OTHER_ERROR);
			stop();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// テキストはJavaScriptの文字列リテラルとしてエスケープして渡す
				String execJavaScriptStr = "javascript:HBS.VoiceTrans.textCallback(" + code + ", " + JSONObject.quote(String.valueOf(text)) + ");";
				webView.loadUrl(execJavaScriptStr);
			}
		});


	}


	/**
	 * 音声入力のパーミッションチェック処理
	 * @return 録音可能時：true, 録音不可時：false
	 */
	private boolean isPermission() {
		int sampleRate = 16000;
		// Opening a 16 kHz mono 16-bit recorder with a 2048-byte buffer only reaches
		// STATE_INITIALIZED when the microphone can be used. The probe therefore doubles as a
		// permission check, and the recorder is released at once.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				2048);
		int state = audioRecord.getState();
		audioRecord.release();
		return state == AudioRecord.STATE_INITIALIZED; // Permissionチェック
	}


	/**
	 * 音声録音/認識が実際に開始された時に呼ばれる
	 */
	public void onStartRecording() {
		// 音声入力中はスクリーンロックがかからないようにする
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});

		// 開始を通知する
		this.voiceTranslationStartCallback(VOICE_TRANSLATION_START);
		// 録音中通知
		this.voiceNotification.noticeWorking();
	}

	/**
	 * 録音・認識が終了した時に呼ばれ、ここで通知をキャンセルする
	 * @param isError If true, do not call VoiceTranslationStartCallback(end)
	 */
	public void onClose(boolean isError) {
		// スクリーンロックが復帰するようにする
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		// isError true skips the END (1) code. The notification is cancelled and state reset
		// either way, which lets execStart accept a new session.
		if (!isError) {
			// 終了を通知する
			this.voiceTranslationStartCallback(VOICE_TRANSLATION_END);
		}
		voiceNotification.cancel();
		state = VOICE_TRANSLATION_STATE_ABORTED;
	}

	/**
	 * 音声入力中の通知をキャンセルする
	 */
	public void cancelvoiceNotification() {
		this.voiceNotification.cancel();
	}



	/**
	 * 音声入力処理の終了時に呼ばれ、ここで通知をキャンセルし以降の通知を止める
	 */
	public void onFinish() {
		Log.d(TAG, "onFinish is called.");
		// After this, notice and noticeWorking post nothing more for this instance, since the
		// helper's finished flag is never cleared.
		this.voiceNotification.cancelOnFinish();
	}

	/**
	 * 音声入力中の場合、通知を表示する
	 */
	public void notice() {
		// Re-posts the notification only while a session is working, and never after onFinish.
		if (state == VOICE_TRANSLATION_STATE_WORKING) {
			this.voiceNotification.noticeWorking();
		}
	}

	/**
	 * Perissionの処理完了後の処理
	 * @param grantResults 許可結果
	 */
	public void onRequestPermissionsResult(@NonNull int[] grantResults) {
		activity.setKaisakuVoice(null);
		// Only the first entry is checked, and an empty array counts as denied.
		if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			execStart();
		} else {
			this.voiceTranslationStartCallback(VOICE_TRANSLATION_PERMISSION_DENIED);
		}
	}

	/**
	 * エラーログ共通処理
	 */
	private enum ErrLog {
		I0001, I0002, I0003, I0004;
		public void Err(String msg) {
			if (msg == null) msg = "";
			// Builds the log identifier from the constant name without its first letter, so I0001
			// becomes VR0001; a null message is logged as empty text.
			Log.e(TAG, "VR" + this.name().substring(1), msg);
		}

	}

}
