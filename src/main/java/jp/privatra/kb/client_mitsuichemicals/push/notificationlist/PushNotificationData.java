/*
 * Holds one push notification as plain strings. It is filled either by the caller or from a
 * database row by PushNotificationDataManager, and it is read by both list adapters. Every field
 * starts null and has a matching getter and setter with no checks or conversion. The manager
 * stores every field except the page name. Its reads restore neither the page name nor the Google
 * sent time, so objects loaded from the database carry null for both.
 */
package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

/********************************************************************************
 * PushNotificationDataクラス
 * <p>
 * Pushデータ保持クラス
 ********************************************************************************/
public class PushNotificationData {

    // PushプッシュID
    private String pushNotificationPushID = null;

    // Pushメッセージ
    private String pushNotificationMessage = null;

    // テキストデータ
    private String pushNotificationTextData = null;

    // PageID
    private String pushNotificationPageID = null;

    // 日時
    private String pushNotificationDatetime = null;

    // 遷移URL
    private String pushNotificationPageURL = null;

    // 出力ウィンドウ番号
    private String pushNotificationWindow = null;

    // ページ名
    private String pushNotificationPageName = null;

    // プレースホルダーに一覧表示するか
    private String pushNotificationListView = null;

    // 機能コード
    private String pushNotificationFunctionCode = null;

    // 端末送信日時
    private String pushNotificationGoogleSentTime = null;

    /********************************************************************************
     * public
     *
     * @return プッシュID
     * プッシュID取得
     ********************************************************************************/
    public String getPushNotificationPushID() {
        // After saving, the stored value is the UUID generated by the manager on insert, not any
        // ID set beforehand. Deletion and single lookup match on this value.
        return pushNotificationPushID;
    }

    /********************************************************************************
     * public
     *
     * @param pushID プッシュID
     * プッシュID設定
     ********************************************************************************/
    public void setPushNotificationPushID(String pushID) {
        // Setting this before insert does not affect the stored row, because insert binds a fresh
        // UUID in its place.
        pushNotificationPushID = pushID;
    }

    /********************************************************************************
     * public
     *
     * @return 受信時日時
     * 受信時日時取得
     ********************************************************************************/
    public String getPushNotificationDatetime() {
        // Both adapters split this at spaces and show the first two parts as date and time, so the
        // value must contain at least one space.
        return pushNotificationDatetime;
    }

    /********************************************************************************
     * public
     *
     * @param pushDatetime 受信時日時
     * 受信時日時設定
     ********************************************************************************/
    public void setPushNotificationDatetime(String pushDatetime) {
        // Stored in the sent column. That column orders query results descending and, together
        // with the Google sent time, decides whether an insert is skipped as a duplicate.
        pushNotificationDatetime = pushDatetime;
    }

    /********************************************************************************
     * public
     *
     * @return Pushメッセージ
     * Pushメッセージ取得
     ********************************************************************************/
    public String getPushNotificationMessage() {
        // Shown as the row text by both adapters and stored in the message column.
        return pushNotificationMessage;
    }

    /********************************************************************************
     * public
     *
     * @param pushMessage Pushメッセージ
     * Pushメッセージ設定
     ********************************************************************************/
    public void setPushNotificationMessage(String pushMessage) {
        // No null check is made here; a null value is saved as NULL because insert leaves its
        // parameter unbound.
        pushNotificationMessage = pushMessage;
    }

    /********************************************************************************
     * public
     *
     * @return ページ名
     * ページ名取得
     ********************************************************************************/
    public String getPushNotificationPageName() {
        // Shown by both adapters as the page name, but the manager never writes it to or reads it
        // from the database.
        return pushNotificationPageName;
    }

    /********************************************************************************
     * public
     *
     * @param pushPageName ページ名
     * ページ名設定
     ********************************************************************************/
    public void setPushNotificationPageName(String pushPageName) {
        // Only objects given a page name in memory carry one; objects loaded from the table leave
        // it null.
        pushNotificationPageName = pushPageName;
    }

    /********************************************************************************
     * public
     *
     * @return テキストデータ
     * テキストデータ取得
     ********************************************************************************/
    public String getPushNotificationTextData() {
        // Kept in the data column and read back on load.
        return pushNotificationTextData;
    }

    /********************************************************************************
     * public
     *
     * @param textData テキストデータ
     * テキストデータ設定
     ********************************************************************************/
    public void setPushNotificationTextData(String textData) {
        // Stored as-is; null leaves the data column NULL.
        pushNotificationTextData = textData;
    }

    /********************************************************************************
     * public
     *
     * @return PageID
     * PageID取得
     ********************************************************************************/
    public String getPushNotificationPageID() {
        // Stored in the pid column and read back on load.
        return pushNotificationPageID;
    }

    /********************************************************************************
     * public
     *
     * @param pageID PageID
     * PageID設定
     ********************************************************************************/
    public void setPushNotificationPageID(String pageID) {
        // No format is enforced; any string, including null, passes through unchanged.
        pushNotificationPageID = pageID;
    }

    /********************************************************************************
     * public
     *
     * @return 遷移URL
     * 遷移URL取得
     ********************************************************************************/
    public String getPushNotificationPageURL() {
        // The list adapter makes a row tappable only when this value is non-null and non-empty.
        return pushNotificationPageURL;
    }

    /********************************************************************************
     * public
     *
     * @param pushPageURL 遷移URL
     * 遷移URL設定
     ********************************************************************************/
    public void setPushNotificationPageURL(String pushPageURL) {
        // Stored in the url column. An empty string is kept as empty, and it still leaves the row
        // untappable.
        pushNotificationPageURL = pushPageURL;
    }

    /********************************************************************************
     * public
     *
     * @return 出力ウィンドウ番号
     * 出力ウィンドウ番号
     ********************************************************************************/
    public String getPushNotificationWindow() {
        // Kept as a string, not a number, and stored in the win column.
        return pushNotificationWindow;
    }

    /********************************************************************************
     * public
     *
     * @param pushWindow 出力ウィンドウ番号
     * 出力ウィンドウ番号設定
     ********************************************************************************/
    public void setPushNotificationWindow(String pushWindow) {
        // Passed straight through; nothing here or in the manager parses it.
        pushNotificationWindow = pushWindow;
    }

    /********************************************************************************
     * public
     *
     * @return プレースホルダーに一覧表示するか
     * プレースホルダーに一覧表示するか
     ********************************************************************************/
    public String getPushNotificationListView() {
        // Held as a string in the list column; nothing here interprets its value.
        return pushNotificationListView;
    }

    /********************************************************************************
     * public
     *
     * @param listview プレースホルダーに一覧表示するか
     * プレースホルダーに一覧表示するか設定
     ********************************************************************************/
    public void setPushNotificationListView(String listview) {
        pushNotificationListView = listview;
    }

    /********************************************************************************
     * public
     *
     * @return 機能コード
     * 機能コード
     ********************************************************************************/
    public String getPushNotificationFunctionCode() {
        // Stored in the functioncode column and read back on load.
        return pushNotificationFunctionCode;
    }

    /********************************************************************************
     * public
     *
     * @param functionCode 機能コード
     * 機能コード設定
     ********************************************************************************/
    public void setPushNotificationFunctionCode(String functionCode) {
        pushNotificationFunctionCode = functionCode;
    }

    /********************************************************************************
     * public
     *
     * @return 端末送信日時
     * 端末送信日時取得
     ********************************************************************************/
    public String getPushNotificationGoogleSentTime() {
        // Paired with the sent value to detect duplicates on insert. The manager's reads never set
        // it, so loaded objects return null here.
        return pushNotificationGoogleSentTime;
    }

    /********************************************************************************
     * public
     *
     * @param googleSentTime 端末送信日時
     * 端末送信日時設定
     ********************************************************************************/
    public void setPushNotificationGoogleSentTime(String googleSentTime) {
        // Set this together with the date-time before calling insert, because the duplicate check
        // compares both columns.
        pushNotificationGoogleSentTime = googleSentTime;
    }
}
