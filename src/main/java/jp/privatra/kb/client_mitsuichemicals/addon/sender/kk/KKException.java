/*
 * Checked exception that carries an int status set through its constructor. The class constants
 * define 0 as undefined and 1 as authentication failure.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender.kk;

/** 快測クライアントの例外 */
public class KKException extends Exception {
    /**
     * ステータス未定義 
     */
    static final int STATUS_UNDEFINE = 0;
    /**
     * ステータス認証失敗 
     */
    static final int STATUS_AUTHERR = 1;
    /**
     * ステータス 
     */
    private int status = STATUS_UNDEFINE;
    
    /**
     * コンストラクタ
     * @param status ステータスコード
     */
    public KKException(int status) {
        this.status = status;
    }
}
