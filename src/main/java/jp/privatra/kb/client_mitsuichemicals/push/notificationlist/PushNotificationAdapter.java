/*
 * Binds stored push notifications to the rows of a list view. When getView gets a recycled row it
 * reuses it; otherwise it inflates a new one, finds its four text views once and keeps them in a
 * PushNotificationViewHolder stored as a view tag. It then fills those views from the list entry
 * at that position. The received date-time is split at spaces into date and time. Rows whose page
 * URL is null or empty are left unclickable, while the others hand their entry to WebViewActivity
 * when tapped. The list is kept by reference, so the row count and contents follow later changes
 * to it once the view is refreshed.
 */
package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;

/********************************************************************************
 * PushNotificationAdapterクラス
 * <p>
 * Pushメッセージ一覧画面設定クラス
 ********************************************************************************/
public class PushNotificationAdapter extends BaseAdapter {

    // インフレータ
    private LayoutInflater inflater;

    // リソースID
    private int resource;

    // 一覧
    private List<PushNotificationData> list;

    /********************************************************************************
     * public
     *
     * @param context　コンテキスト
     * @param textViewResourceId リソースID
     * @param list Pushメッセージリスト
     * PushNotificationAdapterコンストラクタ
     ********************************************************************************/
    public PushNotificationAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<PushNotificationData> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource = textViewResourceId;
        this.list = list;
    }

    /********************************************************************************
     * public
     *
     * @param position 選択位置
     * @param convertView コンバートビュー
     * @param parent 親ビュー
     * @return 出力ビュー
     * Pushメッセージリスト出力処理
     ********************************************************************************/
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        PushNotificationViewHolder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated without
        // attaching it to parent. The holder stored under tag_pushnotification_convertview lets
        // later reuse of this row skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(resource, parent, false);

            holder = new PushNotificationViewHolder();

            holder.pushNotificationDate = (TextView) view.findViewById(R.id.push_notification_date);
            holder.pushNotificationTime = (TextView) view.findViewById(R.id.push_notification_time);
            holder.pushNotificationMessage = (TextView) view.findViewById(R.id.push_notification_message);
            holder.pushNotificationPageName = (TextView) view.findViewById(R.id.push_notification_pagename);

            view.setTag(R.id.tag_pushnotification_convertview, holder);
        } else {
            holder = (PushNotificationViewHolder) view.getTag(R.id.tag_pushnotification_convertview);
        }

        // Precondition: the date-time string is non-null and contains a space. For example "A B"
        // splits into date "A" and time "B", while a value with no space yields only index 0, and
        // reading index 1 then throws ArrayIndexOutOfBoundsException.
        String[] datatile = list.get(position).getPushNotificationDatetime().split(" ");
        holder.pushNotificationDate.setText(datatile[0]);
        holder.pushNotificationTime.setText(datatile[1]);
        holder.pushNotificationMessage.setText(list.get(position).getPushNotificationMessage());
        holder.pushNotificationPageName.setText(list.get(position).getPushNotificationPageName());

        // The same view may later be rebound to another position, so the position is stored on the
        // row each time it is bound. The click listener reads this tag when tapped, so it always
        // sees the position the row was last bound to.
        view.setTag(R.id.tag_pushnotification_position, position);

        // ページ遷移しない場合は選択時に処理を行わない
        String url = list.get(position).getPushNotificationPageURL();
        if (url == null || url.isEmpty()) {
            view.setClickable(false);       // 選択時処理なし
        } else {

            // Pushメッセージ選択時処理
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position tag set by the most recent getView call for this row and
                    // passes the matching list entry on.
                    int position = (Integer) view.getTag(R.id.tag_pushnotification_position);
                    WebViewActivity.actionPushNotification(list.get(position));
                }
            });
        }

        return view;
    }

    /********************************************************************************
     * public
     *
     * @return データ数
     * Pushメッセージリストデータ数取得
     ********************************************************************************/
    public int getCount() {
        // Counts the entries in the shared list, so additions or removals made by the caller
        // appear after the list view is refreshed.
        return list.size();
    }

    /********************************************************************************
     * public
     *
     * @return リストアイテム
     * Pushメッセージリストアイテム取得
     ********************************************************************************/
    @Nullable
    public PushNotificationViewHolder getItem(int position) {
        return null;
    }

    /********************************************************************************
     * public
     *
     * @return アイテムID
     * PushメッセージリストアイテムID取得
     ********************************************************************************/
    public long getItemId(int position) {
        return (long) 0;
    }
}
