/*
 * Runs one repeating timer. Each time the session period elapses, it deletes the relay server
 * session ID and clears the Basic authentication credentials held by WebViewActivity. The instance
 * is a lazily created singleton. The period and the last start time are static, so isOverTime
 * works without the instance. Call initiraize with a period in milliseconds before start. Until
 * then sessionTime is -1 and start does nothing. reset restarts the countdown from now.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.Timer;
import java.util.TimerTask;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * セッションの維持時間を制御する.
 * 
 * 
 */
public class SessionControler {
	private static final String TAG = "SessionControler";
	
	/** セッション維持時間 */
	private static long sessionTime =-1;

	/** SessionControler クラス */
	private static SessionControler controler = null;
	
	/** 設定日時 */
	private static long setTimer = 0;
	
	/** タイマー */
	private Timer timer;
	
	/** タイマータスク */
	private TimerTask task;

	/** コンストラクタ */
	private SessionControler(){
		
	}
	
	/**
	 * コントローラーを初期化する。
	 * @param time セッション維持時間(ミリ秒)
	 */
	public void initiraize(long time){
		// The log shows the previous period, because it runs before the assignment.
		Log.d(TAG, "[Called] initiraize(sessionTime=" + sessionTime + ")");
		// Timer.schedule rejects a period of zero or below, so 0 or a negative value other than -1
		// makes init throw IllegalArgumentException.
		sessionTime = time;
	}
	
	/**
	 * SessionControler インスタンスを作成しシングルトン化する。
	 * @return SessionControler インスタンス
	 */
	public static SessionControler getSessionControler(){
		Log.d(TAG, "[Called] getSessionControler()");
		// The check is not synchronized, so the singleton relies on callers reaching it from one
		// thread.
		if(controler == null){
			controler = new SessionControler();
		}
		return controler;
	}
	/**
	 * セッションタイマーを初期化する。
	 */
	private void init(){
		Log.d(TAG, "[Called] init()");

		synchronized( mutex ){
			if(timer != null){
				// A cancelled Timer cannot be reused, so the old one is stopped and a fresh one is
				// created below. This keeps only one clearing task running.
				timer.cancel();
			}
			
	    	Log.d(TAG, "[msg] timer = new Timer();");
	    	timer = new Timer();
	    	
			Log.d(TAG, "[msg] task = new TimerTask();");
			task = new TimerTask(){
				@Override
				public void run(){
					Log.e(TAG, "[msg] sessionID clear.");
		    		RelayServerControler controler = RelayServerControler.getRelayServerControler();
		    		controler.deleteSessionID();
		    		// WebViewActivityの、保持しているBASIC認証ユーザーID、
		    		// および、パスワードを制御する。
		    		WebViewActivity.clearHttpAuthUsernamePassword();
				}
			};
		
			Log.d(TAG, "[msg] timer.schedule(task=" + task + ", screensavertime=" + sessionTime + ");");
			// The first run comes one period after scheduling and then repeats every period. For
			// example, 1800000 ms clears the session at 30 minutes, then every 30 minutes.
			timer.schedule(task, sessionTime, sessionTime);
			
			setTimer = System.currentTimeMillis();
		}
	}
	
	/**
	 * String literals are interned, so any other code that synchronizes on the same literal shares
	 * this lock.
	 */
	private String mutex = "screensaver";

	/**
	 * セッションタイマーの設定をする。
	 * 
	 * ・sessionTime が -1 の場合は何もしない
	 */
	public void start(){
		Log.d(TAG, "[Called] start()");
		if(sessionTime != -1){
			init();
		}
	}
	
	/**
	 * タイマーを停止する。
	 */
	public void stop(){
		Log.d(TAG, "[Called] stop()");
		synchronized( mutex ){
			// The start time is left unchanged, so isOverTime still measures from the last start
			// after a stop.
			if(timer != null){
				timer.cancel();
			}
		}
	}
	
	/**
	 * タイマーを再起動する。
	 * 
	 * 時間のリセット
	 */
	public void reset(){
		Log.d(TAG, "[Called] reset()");
		stop();
		start();
	}
	
	/**
	 * 引数の現在時間とセッション時間の差をチェックする。
	 * @param nowtime 現在時間（システム時間）
	 * @return true:セッション時間をオーバー false:セッション時間をオーバーしていない。
	 */
	public static boolean isOverTime(long nowtime){
		Log.d(TAG, "[Called] isOverTime(nowtime=" + nowtime + ")");
		boolean result = false;
		// Take setTimer 1000 and sessionTime 500: nowtime 1600 gives 100 and returns true, while
		// 1500 gives 0 and returns false. Before any start, setTimer is 0, so every positive
		// nowtime returns true.
		if ((nowtime - setTimer - sessionTime) > 0) {
			result = true;
		}
		Log.d(TAG, "[Called] result=" + result);
		return result;
	}
}
