/*
 * Callable that runs one relay-server route update and returns whether a session was obtained. It
 * raises the updating flag in EMAgentSettings, which makes AutoChangeThread sleep. It then starts
 * a one-shot timer that dismisses the connect dialog and calls updateConnectRoute repeatedly until
 * a result code ends the loop. The finally block cancels the timer and clears the flag whether the
 * call succeeds or throws.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class BackgroundChangeThread  implements Callable<Boolean>{

	private static final String tag = "BackgroundChangeThread";

	/**
	 * 接続ダイアログタイムアウトを行うタイマー
	 */
	private Timer timer = null;
	
	@Override
	public Boolean call() throws Exception {
		int result = -1;
		EMAgentSettings.setUpdating(true);
		Boolean flg = false;
		try{
			Log.i(tag, "Start change relay server with background.");
			RelayServerControler contoroller = RelayServerControler.getRelayServerControler();
			Log.i(tag, "End Auto change relay server. result :" + result);
			EMAgentDialog dialog = new EMAgentDialog();
			boolean endFlg = false;
			// 接続ダイアログのタイムアウトを開始
			startConnectDiarogTimer();
			// Only code 4 and unrecognised codes repeat the loop; 4 waits 500 ms first, while an
			// unrecognised code retries at once.
			do{
				result = contoroller.updateConnectRoute();
				switch(result){
				// Code 0 means this call completed the update, so the time is recorded and true
				// returned.
				case 0:
			    	EMAgentSettings.setLastUpdateTime();
					endFlg = true;
					Log.i(tag, "Completely ended change relay server with background.");
					Log.i(tag, "Get sessionid. :" + EMAgentSettings.getSessionId());
					flg = true;
					break;
				// Code 1 means another caller is already updating, so this one polls once a
				// second, with no time limit, until a session id appears and then reports success.
				case 1:
					Log.i(tag, "Someone has already been operating.");
					while(EMAgentSettings.getSessionId() == null){
						Thread.sleep(1000);
					}
					endFlg = true;
					EMAgentSettings.setLastUpdateTime();
					Log.i(tag, "Get sessionid. :" + EMAgentSettings.getSessionId());
					flg = true;
					break;
				// Codes 2, 3, 5, 6, 7, 8 and 9 end the loop with flg still false; 3 only logs, 8
				// calls showChangePassword, and the rest show a dialog.
				case 2:
					endFlg = true;
					dialog.showDialog(0, "エラー", "接続更新に失敗しました。", 
	                		2);
					Log.i(tag, "Failed to change relay server..");
					break;
				case 3:
					endFlg = true;
					Log.i(tag, "Failed to change relay server..");
					break;
				case 4:
					Log.i(tag, "Try again.");
					Thread.sleep(500);
					break;
				// サーバー側で発生したエラー
				case 5:
					endFlg = true;
					dialog.showDialog(0, "サーバエラー", "サーバでエラーが発生しました。また"
							+ "はサーバメンテナンス中の可能性があります。\n管理者に問い合わせ"
							+ "てください。", 2);
					Log.i(tag, "Failed to change relay server..");
					break;
				case 6:
					endFlg = true;
					dialog.showDialog(0, "エラー", "接続更新に失敗しました。", 
	                		2);
					Log.i(tag, "UPDATE_STATUS_ACCOUNT_LOCK");
					break;
				// 端末登録されていない場合
				case 7:
					endFlg = true;
					Log.i(tag, "UPDATE_STATUS_TIERROR");
					dialog.showDialog(0, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。"
							+ "\n管理者に問い合わせて下さい。", 
							2);
					break;
				case 8:
					endFlg = true;
					Log.i(tag, "UPDATE_STATUS_EXPIRATION_DATE_ERROR");
					contoroller.showChangePassword(true);
					break;
				case 9:
					endFlg = true;
					Log.i(tag, "UPDATE_STATUS_CER_NOTHING_CONNECTION");
					dialog.showDialog(0, "エラー", "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。", 
			                		2);
					break;
				default :
					Log.e(tag, "Unexpected value!!!!  result is " + result);
					break;
				}
			}while(!endFlg);
			Log.i(tag, "End Auto change relay server. result :" + result);
		}catch(Exception e){
			Log.e(tag, "BCT0001", "Error has occured when access RelayServerController. " + ":" + e.toString());
			return flg;
		} finally {
			cancelConnectDiarogTimer();
			EMAgentSettings.setUpdating(false);
		}
    	return flg;
	}

	/**
	 * Schedules a single run after the connect_dialog_timeout resource value in milliseconds, read
	 * through the Activity that EMAgentDialog holds, which asks the controller to dismiss its
	 * connect dialog.
	 */
	private void startConnectDiarogTimer() {
		Log.d(tag, "[Called] startConnectDiarogTimer()");
		long timeout = EMAgentDialog.getActivity().getResources().getInteger(R.integer.connect_dialog_timeout);
		timer = new Timer();
		TimerTask task = new TimerTask(){
		    @Override
		    public void run() {
		    	Log.d(tag, "[msg] updateConnectRoute　TIME OUT");
		    	RelayServerControler contoroller = RelayServerControler.getRelayServerControler();
		    	contoroller.dismissConnectDiarog();
		    }};

        Log.d(tag, "[msg] timer.schedule(task=" + task + ", screensavertime=" + timeout + ");");
		timer.schedule(task, timeout);
	}
	/**
	 * Timer.cancel drops the pending dismissal if it has not fired yet; a null timer means the
	 * start method never got far enough to create one.
	 */
	private void cancelConnectDiarogTimer() {
		Log.d(tag, "[Called] cancelConnectDiarogTimer()");
		if (timer != null) {
			timer.cancel();
		} else {
			Log.i(tag, "timer is null");
		}
	}
}
