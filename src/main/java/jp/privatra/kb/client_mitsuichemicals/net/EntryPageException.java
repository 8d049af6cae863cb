/*
 * Carries a numeric status with a published-page failure into EMException; the only status defined
 * here is zero.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

/**
 * 公開ページ情報の modified と取得に関する Exception クラス。
 * 
 *
 */
public class EntryPageException extends EMException{	
	
	private static final long serialVersionUID = 1L;

	/** 取得データなし */
	public static final int STATUS_NOTMODIFIED	= 0;

	/**
	 * コンストラクタ
	 * @param message エラーメッセージ
	 * @param status 例外に対応したステータス値
	 */
	public EntryPageException(String message, int status) {
		super(message, status);
	}

}
