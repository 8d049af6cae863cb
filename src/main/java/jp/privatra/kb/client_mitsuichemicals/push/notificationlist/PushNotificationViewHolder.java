package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

import android.widget.TextView;

/********************************************************************************
 * PushNotificationViewHolderクラス
 *
 * Pushメッセージリストビューホルダークラス
 *
 ********************************************************************************/
public class PushNotificationViewHolder {

    // 受信日時（日付）
    public TextView pushNotificationDate;

    // 受信日時（時刻）
    public TextView pushNotificationTime;

    // メッセージ
    public TextView pushNotificationMessage;

    // ページ名
    public TextView pushNotificationPageName;
}
