/*
 * Runs a one-shot timer that, after screensavertime milliseconds without a reset, clears WebView
 * HTTP auth data and, if preferences mark the app as in the foreground, opens
 * EMUserAuthenticationActivity for password entry. The timeout, lock flags and last schedule time
 * are static and shared by all instances, while each instance owns its Timer, guarded by mutex.
 * reset re-arms only while unlocked; saveScreen sets the lock so later resets do nothing until
 * restart clears it. isOverTime lets callers check a moment against the last schedule or lock
 * time.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class EMScreensaverTimerControler {

	private static final String TAG = "EMScreensaverTimerControler";
    /**
     * Both are replaced on every init, since a cancelled Timer cannot be scheduled again.
     */
    private TimerTask task;
    private Timer timer;

    /** スレッド排他制御オブジェクト */
    private String mutex = "screensaver";

    /** スクリーンセーバー起動切替時間 */
    private static long screensavertime;
    /** スクリーンロック中判断フラグ */
    private static boolean isScreenLock = false;
    /** スクリーンセーバー起動タイマー設定時間 */
    private static long setTimer = 0;

    Activity activity;
    Handler guihandler;
    /** パスワード入力失敗許容回数 */
    private int failedtimes;

    /**
     * Set together with isScreenLock in saveScreen and cleared in restart, but setScreenLock does
     * not touch it; isScreenLock() returns this flag.
     */
    private static boolean isScreenLockWebview = false;

    /**
     * The timeout is stored statically, so the newest instance sets it for all; the log prints the
     * previous value because it runs before the assignment.
     */
    public EMScreensaverTimerControler(Activity activity,Handler guihandler , long time , int failedtimes){
    	Log.d(TAG, "[Called] EMScreensaverTimerControler(activity=" + activity
    			+ ", guihandler=" + guihandler + ", screensavertime=" + screensavertime + ", failedtimes=" + failedtimes + ")");
        this.activity = activity;
        this.guihandler = guihandler;
        this.failedtimes = failedtimes;
        screensavertime = time;

    }

    private void init(){
    	Log.d(TAG, "[Called] init()");
    		synchronized (mutex) {
    			if(timer != null){
    				timer.cancel();
    			}
    			Log.d(TAG, "[msg] timer = new Timer();");
    			timer = new Timer();
    			Log.d(TAG, "[msg] task = new TimerTask();");
    			task = new TimerTask() {

    				@Override
    				public void run() {
    					// Runs on the Timer's own thread; saveScreen hands the screen change to
    					// guihandler.
    					Log.e(TAG, "[msg] timer expired.");
    					// WebViewに保持する、BASIC認証データをすべて消去
    					WebViewActivity.clearHttpAuthUsernamePassword();
    					saveScreen();
    				}
    			};
            Log.d(TAG, "[msg] timer.schedule(task=" + task + ", screensavertime=" + screensavertime + ");");
            // Fires once; nothing re-arms it until reset or restart calls init again.
            timer.schedule(task,screensavertime);
            // Start time used by isOverTime.
            setTimer = System.currentTimeMillis();
            }
    }

    public void start(){
    	Log.d(TAG, "[Called] start()");
    	init();
    }

    public void stop(){
    	Log.d(TAG, "[Called] stop()");
    	synchronized (mutex) {
    		if(timer != null){
    			timer.cancel();
    		}
    	}
    }

    /**
     * <pre>
     * スクリーンセーバタイマーをリセットする
     * </pre>
     */
    public void reset(){
    	Log.d(TAG, "[Called] reset()");
    	// While locked the timer is left stopped, so user activity cannot restart the countdown.
    	if (!isScreenLock) {				// スクリーンロック中でない場合
	    	stop();
	    	start();
    	}
    }
    
    /**
     * <pre>
     * スクリーンセーバ画面を表示する
     * </pre>
     */
    public void saveScreen(){
    	Log.d(TAG, "[Called] saveScreen()");
    	// Uses a fixed request code for the activity result.
    	saveScreen(43690);
    }

    /**
     * <pre>
     * スクリーンセーバ画面を表示する
     * </pre>
     */
    public void saveScreen(final int requestCode){
    	Log.e(TAG, "[Called] saveScreen()");
    	synchronized (mutex) {
    		Log.d(TAG, "[msg] isScreenLock==" + isScreenLock);
	    	// Prevents a second lock screen: the timer and manuallock both come through here, and
	    	// only the first call while unlocked acts.
	    	if(!isScreenLock){
	    		setScreenLock(true);
	    		isScreenLockWebview = true;
		    	Runnable r = new Runnable(){
		    		@Override
					public void run() {
		    			Log.d(TAG, "[msg] new Intent();");
		    			// スクリーンセーバ表示のために遷移
		    			boolean isForeGround = false;
		    			try {
		    				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
		    				isForeGround = sp.getBoolean("appliForeGround", false);
		    			} catch (Exception e) {
		    				Log.e(TAG, "SCTI0001", e.toString());
		    			}
		    			// In the background the lock flags stay set but no screen opens.
		    			if (isForeGround) {			// アプリがフォアグランドの時のみスクリーンセーバー画面を表示
					    	Intent intent = new Intent(activity, EMUserAuthenticationActivity.class);
					    	intent.putExtra("allowed_input_password_times", failedtimes);
					    	// SINGLE_TOP reuses the authentication activity if it is already on
					    	// top.
					    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    	// スクリーンセーバー起動時タイマーリセット
					    	setTimer = System.currentTimeMillis();

					    	activity.startActivityForResult(intent,requestCode);
		    			}
		    		}
		    	};
		    	guihandler.post(r);
	    	}
    	}
    }

    /**
     * <pre>
     * スクリーンロック状態の切り替え
     * </pre>
     */
    public static void setScreenLock(boolean lock) {
    	Log.d(TAG, "[Called] setScreenLock(lock="+lock+")");
    	isScreenLock = lock;
    }

    /**
     * <pre>
     * 再起動メソッド
     * </pre>
     */
    public void restart(){
    	Log.d(TAG, "[Called] restart()");
    	// Clears both lock flags before reset, otherwise reset would skip re-arming the timer.
    	setScreenLock(false);
    	isScreenLockWebview = false;
    	reset();
    }

    /**
     * <pre>
     * 画面ロック
     * </pre>
     */
    public void manuallock(){
    	Log.d(TAG, "[Called] manuallock()");
    	// Stopping first keeps the pending task from firing again after the manual lock.
    	stop();
    	saveScreen();
    }

    /**
     * <pre>
     * スクリーンセーバ時間を経過しているかどうかチェックする
     * </pre>
     *
     * @param nowtime 実行時点の時刻
     * @return true:経過している, false:経過していない
     */
    public static boolean isOverTime(long nowtime) {
    	Log.d(TAG, "[Called] isOverTime(nowtime=" + nowtime + ")");
    	boolean result = false;
    	// Example: setTimer 1000, screensavertime 300000; nowtime 301001 gives 1 and returns true,
    	// while nowtime 301000 gives 0 and returns false.
    	if((nowtime - setTimer - screensavertime) > 0) {
    		result = true;
    	}
    	Log.d(TAG, "[Called] result="+result);
    	return result;
    }

    /**
     * <pre>
     * スクリーンセーバーがロックされているかチェック
     * </pre>
     *
     * @return true:ロックされている, false:ロックされていない
     */
    public static boolean isScreenLock() {
    	return isScreenLockWebview;
    }


}
