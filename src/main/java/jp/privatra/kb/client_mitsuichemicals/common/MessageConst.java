/*
 * Holds the app's user-facing Japanese dialog text as public string constants. Names containing M_
 * hold the body sentence and names containing T_ hold a short heading, with most topics having one
 * of each. Every value is a literal or a concatenation of literals, so Java treats each as a
 * compile-time constant and copies it into any class that reads it. Editing a value therefore
 * takes effect only in classes that are recompiled afterwards.
 */
package jp.privatra.kb.client_mitsuichemicals.common;

/**
 * Only static constants are declared and there is no explicit constructor, so the implicit public
 * constructor exists but an instance carries no state.
 */
public class MessageConst {
	public static final String AGT_M_CLIENT_CERTIFICATE_DELETE_CONFIRM = "クライアント証明書を削除しますか？";
	public static final String AGT_T_CLIENT_CERTIFICATE_DELETE_CONFIRM = "確認";
	public static final String AGT_T_CLIENT_CERTIFICATE_EXTENSION_ERR = "証明書インポート";
	/**
	 * The body says decrypting the certificate failed and that the password may be wrong. Its
	 * heading is the shared certificate-import title, which is the same text as several other T_
	 * constants here.
	 */
	public static final String AGT_M_CCLIENT_CERTIFICATE_PASSWORD_ERR = "証明書の復号に失敗しました。\n（パスワードが異なっている可能性があります）";
	public static final String AGT_T_CLIENT_CERTIFICATE_PASSWORD_ERR = "証明書インポート";
	/**
	 * Tells the user a client certificate may not have been issued and to ask an administrator; it
	 * pairs with the authentication-error heading below.
	 */
	public static final String AGT_M_CLIENT_CERTIFICATE_NOT_ISSUE = "クライアント証明書が発行されていない可能性があります。\n管理者に問い合わせてください。";
	public static final String AGT_T_CLIENT_CERTIFICATE_NOT_ISSUE = "認証エラー";
	public static final String AGT_M_CCLIENT_CERTIFICATE_EXTENSION_ERR = "この証明書は利用できません。";
	/**
	 * Says the app must be restarted before a certificate change takes effect.
	 */
	public static final String AGT_M_CCLIENT_CERTIFICATE_RESTART = "クライアント証明書の変更を反映するには、アプリの再起動が必要です。";
	public static final String AGT_T_CLIENT_CERTIFICATE_RESTART = "証明書インポート";
	public static final String AGT_M_CCLIENT_CERTIFICATE_DISABLE = "現在この機能は利用できません。\n（クライアント認証が無効になっています）";
	public static final String AGT_T_CLIENT_CERTIFICATE_DISABLE = "証明書インポート";
	public static final String AGT_M_CCLIENT_CERTIFICATE_IMPORT_SUCCESS = "クライアント証明書のインポートが完了しました。";
	public static final String AGT_T_CLIENT_CERTIFICATE_IMPORT_SUCCESS = "証明書インポート";
	public static final String AGT_M_CCLIENT_CERTIFICATE_IMPORT_ERROR = "証明書の取り込みに失敗しました。\nもう一度やり直してください。";
	public static final String AGT_T_CLIENT_CERTIFICATE_IMPORT_ERROR = "証明書インポート";
	/**
	 * Says the connection update failed and asks the user to import a client certificate and
	 * restart the app before retrying; its heading is the generic error title.
	 */
	public static final String AGT_M_CLIENT_CERTIFICATE_NOTHING_CONNECTION = "接続更新に失敗しました。クライアント証明書をアプリに取り込み、アプリを再起動した上でリトライしてください。";
	public static final String AGT_T_CLIENT_CERTIFICATE_NOTHING_CONNECTION = "エラー";
	public static final String AGT_M_CLIENT_CERTIFICATE_NOT_EXISTS = "クライアント証明書が存在しません。";
	/**
	 * Heading for a certificate expiry warning. No message constant for it is declared in this
	 * class.
	 */
	public static final String AGT_T_CLIENT_CERTIFICATE_EXPIRED = "証明書有効期限警告";

	public static final String AGT_T_CLIENT_CERTIFICATE_INFO_SHOW = "証明書情報";
	public static final String AGT_T_CLIENT_CERTIFICATE_DELETE = "証明書削除";

	/**
	 * Joining the literals with + still yields a compile-time constant. The text asks whether to
	 * return the data read so far, notes that tapping outside the dialog keeps the camera reading,
	 * and ends with a trailing newline.
	 */
	public static final String AGT_M_BARCODE_CLOSE = "現在読み取ったデータを返却しますか？"+"\n"+ "(ダイアログ外をタップするとカメラ読取を維持します)"+"\n";
	public static final String AGT_T_BARCODE_CLOSE = "連続読取モードの終了";

	public static final String AGT_M_CONNECT_ERR = "メニューから接続先を更新後，再度アクセスしてください。";
	public static final String AGT_T_CONNECT_ERR = "接続エラー";
	public static final String AGT_M_SYSERR_98 = "メニューから接続更新を行ってください。";
	public static final String AGT_T_SYSERR_98 = "接続先エラー";
	public static final String AGT_M_SYSERR_NO_CONNECT = "サーバへの通信が失敗しました。\nサーバの状態を確認してください。";
	public static final String AGT_T_SYSERR_NO_CONNECT = "通信エラー";
	public static final String AGT_M_SYSERR = "接続でエラーが発生しました。\nメニューから接続更新を行ったあと、再度アクセスしてください。";
	public static final String AGT_T_SYSERR = "システムエラー";
	public static final String AGT_M_INPUT_AES_KEY = "パスワード暗号化キーを入力してください。";
	public static final String AGT_T_INPUT_AES_KEY = "パスワード暗号化キー入力";
	public static final String AGT_T_INPUTERR = "入力エラー";
	public static final String AGT_M_CHANGE_PASSWORD = "";
	public static final String AGT_T_CHANGE_PASSWORD = "パスワード変更";
	public static final String AGT_M_CHANGE_PASSWORD_ERROR = "パスワード変更に失敗しました。";
	public static final String AGT_T_CHANGE_PASSWORD_ERROR = "失敗";
	public static final String AGT_M_CHANGE_PASSWORD_OK = "パスワード変更が完了しました。";
	public static final String AGT_T_CHANGE_PASSWORD_OK = "完了";
	public static final String AGT_M_CHANGE_PASSWORD_INPUT_ERROR = "新しいユーザパスワードに入力不可の文字があります。";
	public static final String AGT_T_CHANGE_PASSWORD_INPUT_ERROR = "入力エラー";
	/**
	 * The minimum of four characters exists only inside this text. If the required length changes,
	 * this string must be edited by hand to match.
	 */
	public static final String AGT_M_CHANGE_PASSWORD_INPUT_LENGTH_ERROR = "パスワードは4文字以上で入力してください。";
	/**
	 * Says the new password and its confirmation entry do not match.
	 */
	public static final String AGT_M_CHANGE_PASSWORD_INPUT_UNMUTCH_ERROR = "新しいユーザパスワードと新しいユーザパスワード（確認）が一致しません。";
	public static final String AGT_M_CHANGE_PASSWORD_NOINPUT_ERROR = "未入力の項目があります。";
	public static final String AGT_M_CHANGE_PASSWORD_SYSTEM_ERROR = "サーバでエラーが発生しました。またはサーバメンテナンス中の可能性があります。\n管理者に問い合わせてください。";
	public static final String AGT_T_CHANGE_PASSWORD_SYSTEM_ERROR = "サーバエラー";
	public static final String AGT_M_EXPIRATION_DATE_ERROR = "パスワードの有効期限が切れています。";
	public static final String AGT_T_EXPIRATION_DATE_ERROR = "有効期限切れ";
	public static final String AGT_T_PASSWORD_POLICY_ERROR = "ポリシー違反";
	public static final String AGT_M_USER_SETTING_REFRESH = "以下のデータを更新します。";
	public static final String AGT_T_USER_SETTING_REFRESH = "データリフレッシュ";
	public static final String AGT_M_USER_SETTING_SYSERR = "データ更新確認に失敗しました。";
	public static final String AGT_T_USER_SETTING_SYSERR = "エラー";
	public static final String AGT_M_USER_SETTING_REFRESH_PASSWORD = "データリフレッシュ用パスワードを入力してください。";
	public static final String AGT_M_USER_SETTING_REFRESH_PASSWORD_ERR = "データリフレッシュ用パスワードが異なります。";
	public static final String AGT_T_USER_SETTING_REFRESH_PASSWORD_ERR = "エラー";
	public static final String AGT_M_TERMINAL_ID_ERR = "端末固有IDが取得できませんでした。";
	public static final String AGT_T_TERMINAL_ID_ERR = "読み込みエラー";
	public static final String AGT_M_SEND_PUSH_INFO_OK = "Push情報登録が完了しました。";
	public static final String AGT_T_SEND_PUSH_INFO_OK = "完了";
	public static final String AGT_M_SEND_PUSH_INFO_RENEW = "メニューからPush情報登録を行ってください。";
	public static final String AGT_T_SEND_PUSH_INFO_RENEW = "登録";
	public static final String AGT_M_SEND_PUSH_INFO_NO_UPDATE = "Push情報は最新です。";
	public static final String AGT_T_SEND_PUSH_INFO_NO_UPDATE = "更新なし";
	/**
	 * The embedded newline splits the message into a failure line and a line about a possible
	 * server error or maintenance.
	 */
	public static final String AGT_M_SEND_PUSH_ID_ERR = "Push情報の登録に失敗しました。\nサーバでエラーが発生またはサーバメンテナンス中の可能性があります。管理者に問い合わせてください。";
	public static final String AGT_T_SEND_PUSH_ID_ERR = "サーバエラー";
	public static final String AGT_M_SEND_PUSH_INFO__NOT_NEW_PUSH_ID = "Push情報の登録に失敗しました。Push通知を有効にするにはアプリの再起動が必要となります。";
	public static final String AGT_T_SEND_PUSH_INFO__NOT_NEW_PUSH_ID = "エラー";
	public static final String AGT_M_SEND_PUSH_INFO_NOT_NETWORK = "圏外のため通信できません。電波状況の良い場所でご利用下さい。";
	public static final String AGT_T_SEND_PUSH_INFO_NOT_NETWORK = "接続エラー";
	/**
	 * The text begins with a Japanese particle, so it reads as the tail of a sentence and needs
	 * another value placed in front of it to form a complete message.
	 */
	public static final String AGT_M_REMOTE_URL_FORMAT_ERR = "をリモート起動できません。";
	public static final String AGT_T_REMOTE_URL_FORMAT_ERR = "エラー";
	public static final String AGT_M_REMOTE_URL_NOT_AUTHORIZING = "許可されていないURLのため、ページを表示できません。";
	public static final String AGT_T_REMOTE_URL_NOT_AUTHORIZING = "エラー";
	public static final String AGT_M_EDIT_IMAGE_CANCEL = "入力内容を破棄して終了しますか？";
	public static final String AGT_T_EDIT_IMAGE_CANCEL = "キャンセル";
	public static final String AGT_M_EDIT_IMAGE_OK = "保存して終了しますか？";
	public static final String AGT_T_EDIT_IMAGE_OK = "完了";
	public static final String AGT_M_EDIT_IMAGE_DELETE = "手書き描画を全て削除します。";
	public static final String AGT_T_EDIT_IMAGE_DELETE = "削除";
	/**
	 * The limit of 50 combined rectangles, text boxes and stamps exists only in this text. It must
	 * be changed by hand if the allowed count changes.
	 */
	public static final String AGT_M_EDIT_IMAGE_OVER = "矩形、テキストボックス、スタンプは合計50個までしか入力できません";
	public static final String AGT_T_EDIT_IMAGE_OVER = "入力エラー";

	/**
	 * Constants from here to the end drop the AGT_ prefix, except the last two.
	 */
	public static final String M_TERMINAL_ID_OUTPUT_ERROR = "初回登録IDの保存に失敗しました。\nもう一度やり直してください。";
	public static final String T_TERMINAL_ID_OUTPUT_ERROR = "エラー";
	public static final String M_PUSH_LOADURL_URL = "指定されたURLを開きます。";
	/**
	 * This T_ value and the one at PUSH_LOADURL_ACTIVE_WINDOW hold full questions about which
	 * window should open the push notification. Their M_ partners hold the shorter statement.
	 */
	public static final String T_PUSH_LOADURL_NEW_WINDOW= "新規ウィンドウでPush通知を開きますか？";
	public static final String M_PUSH_LOADURL_PAGE_ID = "指定された登録ページを開きます。";
	public static final String T_PUSH_LOADURL_ACTIVE_WINDOW= "現在表示中のウィンドウでPush通知を開きますか？";
	public static final String M_TIERR = "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。";
	public static final String T_ERR = "認証エラー";
	public static final String T_TERMINAL_ID = "端末ID";
	public static final String M_NO_SEND_TERMINAL_ID = "ご利用の端末は、現在のサーバ環境ではご利用できません。サーバがご利用の端末のOSに対応していません。";
	public static final String T_NO_SEND_TERMINAL_ID = "エラー";
	/**
	 * Despite the constant's name, the text says the app's usage period has expired and asks the
	 * user to contact an administrator.
	 */
	public static final String M_JAILBREAK_ERROR = "快作モバイル＋の使用期限が切れています。\n管理者にお問い合わせください。";
	public static final String T_JAILBREAK_ERROR = "エラー";
	public static final String M_CHANGE_CONNECT_ROUTING = "接続切替先のサーバドメインを入力してください。";
	public static final String T_CHANGE_CONNECT_ROUTING = "接続先切替";

	/**
	 * Says the item is not registered. No matching title constant is declared.
	 */
	public static final String AGT_M_NO_REGISTER_TERMINAL_ID = "未登録です。";

	/**
	 * Same wording as AGT_M_SEND_PUSH_INFO_NOT_NETWORK, except that a newline separates the two
	 * sentences. No matching title constant is declared.
	 */
	public static final String AGT_M_NO_RECEPTION = "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。";
}
