/*
 * Background loop that never exits: while the agent is stopped or an update is in progress it just
 * sleeps. Once EMAgentSettings reports a timeover, it shows a connection-error dialog asking the
 * user to refresh the connection target from the menu. Exceptions are logged and the loop keeps
 * going.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class AutoChangeThread extends Thread {

	private static final String tag = "AutoChangeConnect";
	
	@Override
	public void run() {
		while(true){		
			try{
				if(EMAgentSettings.isStopAgent()){
					Thread.sleep(EMAgentSettings.getSleepMillies());
					continue;
				}
				
				if(EMAgentSettings.isUpdating()){
					Thread.sleep(EMAgentSettings.getSleepMillies());
					continue;
				}
				if(EMAgentSettings.isTimeover()){
					update();
				}else{
					Thread.sleep(EMAgentSettings.getSleepMillies());
				}
			}catch(Exception e){
				Log.e(tag, "ACT0001", "Error has occured, but continued. " + e.toString());
			}
		}
	}
	
	public static void update(){
    	AgentUtils.showAlertDialog(0, "接続エラー", "メニューから接続先を更新後，再度アクセスしてください。");
    }
}
