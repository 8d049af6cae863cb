/*
 * Error type thrown by TerminalID.getTerminalID when no terminal ID was obtained; the message and
 * status are passed to EMException.
 */
package jp.privatra.kb.client_mitsuichemicals;

import jp.privatra.kb.client_mitsuichemicals.net.EMException;

/**
 * TerminalIDException class
 */
@SuppressWarnings("serial")
public class TerminalIDException extends EMException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * ステータス：エラー
	 */
	public static final int STATUS_ERROR = 1;

	/**
	 * コンストラクタ
	 * @param msg エラーメッセージ
	 * @param status ステータス
	 */
	public TerminalIDException(String msg, int status) {
		super(msg,status);
	}
}
