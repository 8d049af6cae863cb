/*
 * On cancel of a send, runs the parent's cancel handling, interrupts the sending thread only if it
 * is set and still alive, then disconnects the client if one was given.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender;

import jp.privatra.kb.client_mitsuichemicals.DataSendCancelListener;

/** 快策送信処理のキャンセル時の処理 */
public class KaisakuClientDataSendCancelListener extends DataSendCancelListener {
	private KaisakuSenderClient client;
	private Thread sendthred;
	public KaisakuClientDataSendCancelListener(KaisakuSenderClient client, Thread sendthread) {
		this.client = client;
		this.sendthred = sendthread;
	}
	/**
	 * 快策送信処理のキャンセル時の処理 
	 */
	public void onDataSendCancel() {
		super.onDataSendCancel();
		// スレッドをinterruptする
		if(sendthred != null && sendthred.isAlive()){
			sendthred.interrupt();
		}
		if(client != null){
			client.disconnect();
		}
	}
}
