/*
 * Declares the contract for a WebSocket client. It covers connecting, closing, asking whether the
 * socket is connected, and sending text or binary messages. One WebSocketEvent callback is
 * registered to receive open, close and error events and both kinds of incoming message.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.nio.ByteBuffer;

/**
 * Failures reach callers two ways: as false from connect and send, and as EMException objects
 * passed to onError.
 */
public interface IConnectWebSocket {

	/**
	 * WebSocket の接続を行う.
	 * 
	 * @return 処理に成功した時に true, 失敗時に false を返す.
	 * 
	 */
	public abstract boolean connectWebSocket();

	/**
	 * WebSocket の切断を行う.
	 */
	public abstract void closeWebSocket();

	/**
	 * 動作状態を取得する.
	 * 
	 * @return WebSocket が接続されている場合に true, それ以外は false を返す.
	 * 
	 */
	public abstract boolean isRunning();

	/**
	 * WebSocket のコールバック登録を行う.
	 * 
	 * @param event 登録するコールバック
	 * 
	 */
	public abstract void setWebSocketEvent(WebSocketEvent event);

	/**
	 * WebSocket にメッセージを送信する.
	 * 
	 * @param message 送信するメッセージ
	 * @return 送信に成功した時に true，失敗時に false を返す.
	 */
	public abstract boolean sendMessage(String message);

	/**
	 * WebSocket にメッセージを送信する.
	 * 
	 * @param message 送信するメッセージ
	 * @return 送信に成功した時に true，失敗時に false を返す.
	 */
	public abstract boolean sendMessage(ByteBuffer message);

	/**
	 * WebSocket のイベントを取得するインターフェース.
	 *
	 */
	public interface WebSocketEvent {

		/**
		 * WebSocket のオープン時に呼び出される。
		 */
		public void onOpen();

		/**
		 * WebSocket のクローズ時に呼び出される。
		 */
		public void onClose();

		/**
		 * WebSocket のエラー時に呼び出される。
		 * 
		 * @param e 発生した例外
		 * 
		 */
		public void onError(EMException e);

		/**
		 * WebSocket のデータ受信時に呼び出される。
		 * 
		 * @param message 受信したデータ
		 * 
		 */
		public void onMessage(String message);

		/**
		 * WebSocket のデータ受信時に呼び出される。
		 * 
		 * @param message 受信したデータ
		 * 
		 */
		public void onMessage(ByteBuffer message);

	}

}
