/*
 * Exception for authentication failures, carrying a message and an integer status taken from the
 * constants listed here. The codes run from 1 to 23, with 22 and 23, the terminal-ID send errors,
 * declared ahead of the rest. The constructor stores whatever int it is given in the status field
 * from EMException and does not check it against these constants. Handlers should therefore
 * compare against the named constants rather than assume only these values can occur.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

/**
 *
 * 認証時の例外を表します。
 *
 */
public class AuthenticationException extends EMException {

    /**
     * 業務用スマート端末固有のID(=IMEI)の未送信
     */
    public static final int TERMINALID_NO_SEND = 22;
    /**
     * 端末シリアル番号(AndroidID)の未送信
     */
    public static final int TERMINALID_OUTPUT_ERROR = 23;
    /**
     * 認証の入力値不備
     */
    public static final int INVALIDINPUT = 1;
    /**
     * 認証ユーザ不正
     */
    public static final int INVALIDUSER = 2;
    /**
     * 認証サーバエラー
     */
    public static final int SERVERERROR = 3;
    /**
     * アカウントロック
     */
    public static final int ACCOUNTLOCK = 4;
    /**
     * システムエラー
     */
    public static final int SYSTEMERROR = 5;
    /**
     * アカウントロック済
     */
    public static final int ACCOUNTLOCKED = 6;
    /**
     * 他人の業務用スマート端末を使用している。
     */
    public static final int TERMINALIDERROR = 7;
    /**
     * 発行されたクライアント証明書の更新に失敗しました。
     */
    public static final int NO_CONTENT = 8;
    /**
     * CID不正
     */
    public static final int CID_ERROR = 9;
    /**
     * CPASS不正
     */
    public static final int CPASS_ERROR = 10;
    /**
     * UID不正
     */
    public static final int UID_ERROR = 11;
    /**
     * UPASS不正
     */
    public static final int UPASS_ERROR = 12;
    /**
     * 有効期限切れの証明書でアクセスとしている。
     */
    public static final int EXPIRATION_DATE_ERROR = 13;
    /**
     * ポリシーエラー
     */
    public static final int PASSWORD_POLICY_ERROR = 14;
    /**
     * 別ユーザの業務用スマート端末を利用している。
     */
    public static final int TERMINALIDERROR_USE_ATHER_USER = 15;
    /**
     * 証明書が取得できているのに証明書発行要求を戻してきた際のエラー
     */
    public static final int CLIENT_CER_NOT_ISSUE = 16;
    /**
     * 別ユーザのクライアント証明書が接続情報に含まれている。
     */
    public static final int CLIENT_CER_NOT_SET_CONNECTION = 17;
    /**
     * 複数のクライアント証明書が接続情報に含まれている。
     */
    public static final int CLIENT_CER_DIFFERENT = 18;
    /**
     * プッシュ通信用IDの送信に失敗した。
     */
    public static final int SEND_PUSH_ID_ERROR = 19;
    /**
     * 接続情報に証明書のデータがない。
     */
    public static final int CLIENT_CER_NOTHING_CONNECTION = 20;
    /**
     * AES鍵が取得できていない。
     */
    public static final int AES_ERROR = 21;

    /**
     * Fixed serial version for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ。
     * @param msg
     *            例外メッセージ
     * @param status
     *            ステータス
     */
    public AuthenticationException(String msg, int status) {
        super(msg);
        // status is a field of EMException; setting it after super(msg) attaches the code to this
        // instance for whoever catches it.
        this.status = status;
    }
}
