/*
 * Checked exception that carries an integer status with its message or cause. ConnectArWebSocket
 * creates these with its ERROR_STATUS codes and passes them to onError, and getStaus returns the
 * code.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * エラーを統合するクラス <br>
 * エラーのステータスを保持する
 */
public class EMException extends Exception {

	private static final String TAG  = "EMException";
	
	// システムエラー
	public static final int SYSTEM_ERROR	= -1;
	// 未定義 初期値
	public static final int UNDEFINE 		= 0;
	
	// シリアルバージョンUID
	private static final long serialVersionUID = 1L;

	protected int status = UNDEFINE;
	
	/**
	 * Unlike the other constructors, this one does not log, and the status stays UNDEFINE.
	 */
	public EMException(String detailMessage){
		super(detailMessage);
		status = UNDEFINE;
	}
	
	public EMException(String detailMessage, int status){
		super(detailMessage);
		Log.d(TAG, "[Called] EMException(msg=" + detailMessage + ", status=" + status + ")");
		this.status = status;
	}
	/**
	 * throwable must be non-null, since its message is read for the log line.
	 */
	public EMException(Throwable throwable, int status){
		super(throwable);
		Log.d(TAG, "[Called] EMException(cause=" + throwable.getMessage() + ", status=" + status + ")");
		this.status = status;
	}
	
	public int getStaus(){
		Log.d(TAG, "[Called] getStaus() status==" + status);
		return this.status;
	}
}
