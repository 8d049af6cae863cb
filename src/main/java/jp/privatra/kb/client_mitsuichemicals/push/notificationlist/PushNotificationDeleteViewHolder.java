package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

import android.widget.CheckBox;
import android.widget.TextView;

/********************************************************************************
 * PushNotificationDeleteViewHolderクラス
 *
 * Pushメッセージ削除リストビューホルダークラス
 *
 ********************************************************************************/
public class PushNotificationDeleteViewHolder {

    // チェックボックス
    public CheckBox pushNotificationDeleteCheck;

    // 受信日時（日付）
    public TextView pushNotificationDeleteDate;

    // 受信日時（時刻）
    public TextView pushNotificationDeleteTime;

    // メッセージ
    public TextView pushNotificationDeleteMessage;

    // ページ名
    public TextView pushNotificationDeletePageName;
}
