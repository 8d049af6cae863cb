/*
 * Shows stored push notifications with a checkbox on each row and deletes the checked ones.
 * getView fills a recycled or new row the same way as the plain list, tags the checkbox with its
 * position and restores its checked state from deletePositionList. Each checkbox click updates
 * that selection. deletePushNotificationData maps the selected positions back to list entries and
 * passes them to PushNotificationDataManager, which removes the matching rows by push ID.
 */
package jp.privatra.kb.client_mitsuichemicals.push.notificationlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.R;

public class PushNotificationDeleteAdapter extends BaseAdapter {

    // インフレータ
    private LayoutInflater inflater;

    // リソースID
    private int resource;

    // 一覧
    private List<PushNotificationData> list;

    /**
     * Holds positions into the list given to the constructor, so that list must not be reordered
     * or shortened between checking rows and deleting them.
     */
    private List<Integer> deletePositionList = new ArrayList<>();

    /**
     * Keeps the list by reference; the selection starts empty.
     */
    public PushNotificationDeleteAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<PushNotificationData> list) {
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
     * Pushメッセージ削除リスト出力処理
     ********************************************************************************/
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        PushNotificationDeleteViewHolder holder;
        if (view == null) {
            view = inflater.inflate(resource, parent, false);

            holder = new PushNotificationDeleteViewHolder();

            holder.pushNotificationDeleteCheck = (CheckBox) view.findViewById(R.id.push_notification_delete_check);
            holder.pushNotificationDeleteDate = (TextView) view.findViewById(R.id.push_notification_delete_date);
            holder.pushNotificationDeleteTime = (TextView) view.findViewById(R.id.push_notification_delete_time);
            holder.pushNotificationDeleteMessage = (TextView) view.findViewById(R.id.push_notification_delete_message);
            holder.pushNotificationDeletePageName = (TextView) view.findViewById(R.id.push_notification_delete_pagename);

            view.setTag(R.id.tag_pushnotification_convertview, holder);
        } else {
            holder = (PushNotificationDeleteViewHolder) view.getTag(R.id.tag_pushnotification_convertview);
        }

        // Same precondition as the plain list: the date-time must contain a space, or reading the
        // time part throws.
        String[] datatile = list.get(position).getPushNotificationDatetime().split(" ");
        holder.pushNotificationDeleteDate.setText(datatile[0]);
        holder.pushNotificationDeleteTime.setText(datatile[1]);
        holder.pushNotificationDeleteMessage.setText(list.get(position).getPushNotificationMessage());
        holder.pushNotificationDeletePageName.setText(list.get(position).getPushNotificationPageName());

        holder.pushNotificationDeleteCheck.setTag(R.id.tag_pushnotification_position, position);
        // A recycled row may still show another position's check state, so the state is reset from
        // the selection on every bind.
        holder.pushNotificationDeleteCheck.setChecked(deletePositionList.contains(position));

        // チェックボックス選択時処理
        holder.pushNotificationDeleteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared Integer rather than int so that remove below calls remove(Object),
                // which drops the value equal to the position rather than the element at that
                // index. For example, unchecking row 5 in the selection [2, 5] leaves [2].
                Integer position = (Integer) view.getTag(R.id.tag_pushnotification_position);
                CheckBox checkBox = (CheckBox)view;
                // The CheckBox has already toggled by the time onClick runs, so isChecked returns
                // the new state.
                if (checkBox.isChecked()) {
                    // チェックした場合
                    deletePositionList.add(position);
                } else {
                    // チェックを外した場合
                    deletePositionList.remove(position);
                }
            }
        });

        return view;
    }


    /********************************************************************************
     * public
     *
     * @return データ数
     * Pushメッセージ削除リストデータ数取得
     ********************************************************************************/
    public int getCount() {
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
     * Pushメッセージ削除リストアイテムID取得
     ********************************************************************************/
    public long getItemId(int position) {
        return (long) 0;
    }

    public void deletePushNotificationData() {
        // With nothing checked, no database connection is opened.
        if (deletePositionList.size() > 0) {
            List<PushNotificationData> deleteList = new ArrayList<>();
            // Positions are visited in the order the rows were checked, and each is looked up in
            // the current list.
            for (int position : deletePositionList) {
                deleteList.add(list.get(position));
            }
            PushNotificationDataManager pushMessageManager = new PushNotificationDataManager();
            // The database changes, but neither the list nor deletePositionList does, so the
            // caller must reload and refresh the rows. A failure from the manager propagates to
            // the caller.
            pushMessageManager.deletePushNotificationData(deleteList);
        }
    }

}
