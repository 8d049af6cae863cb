/*
 * A list adapter that shows one preview row per window. Each item is a LinearLayout whose first
 * child is the window's WebView. getView inflates a row, or reuses a recycled one. It reads the
 * WebView's title through WebViewUtil, then fills in the preview bitmap, the close button, the
 * title text and the active or inactive frame. All window state and click handling go through the
 * single WebViewTabActivity returned by getWebViewTabActivity(). Clicks pass the row position back
 * to that activity. The adapter keeps the caller's list reference rather than a copy, so the
 * caller's changes to that list change what it shows.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewTabActivity;
import jp.privatra.kb.client_mitsuichemicals.util.WebViewUtil;

/**
 * ウインドウプレビューリストビューアダプタ
 */
public class WindowPreviewListAdapter extends BaseAdapter {
    private static final String TAG = "WindowPreviewListAdapter";

    private LayoutInflater inflater;
    private List<LinearLayout> webViewList;
    private int resource;


    public WindowPreviewListAdapter(@NonNull Context context, int resource,  List<LinearLayout> list) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.webViewList = list;
    }

    @Override
    public int getCount() {
        // The row count follows the current size of the shared list.
        return this.webViewList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so they change when windows are removed.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep whatever content they last showed, so each setter below must
        // overwrite every field it touches.
        if (convertView == null) {
            // レイアウトリソースからViewを生成
            convertView = inflater.inflate(resource, parent, false);
        }

        WebViewUtil webViewUtil = null;
        // The cast assumes that the first child of each layout is a WebView; any other view throws
        // ClassCastException.
        WebView webView = (WebView) webViewList.get(position).getChildAt(0);

        webViewUtil = new WebViewUtil(webView);

        // ウインドウタイトルを読み込む
        webViewUtil.readWindowTitle();

        setImageView(convertView, webView, position);
        setWindowClose(convertView, position);
        setWindowTitle(convertView, webViewUtil.getWindowTitle());
        setPreviewFrame(convertView, position);

        return convertView;
    }

    /**
     * ウインドウプレビューのイメージビューを設定する
     * @param convertView
     * @param webView
     * @param position
     */
    private void setImageView(View convertView, WebView webView, int position) {
        // PreviewをImageViewにセットする
        ImageView preView = (ImageView) convertView.findViewById(R.id.window_preview);
        // The activity supplies the bitmap, and it may be null if no preview has been captured.
        Bitmap webViewPreview = WebViewTabActivity.getWebViewTabActivity().getWebViewPreview(webView);

        if (webViewPreview != null) {
            // When there is no bitmap, the drawable is cleared so that a recycled row does not
            // show another window's image.
            preView.setImageBitmap(webViewPreview);
        }else{
            // プレビューが無い場合はイメージを表示しない
            preView.setImageDrawable(null);
        }

        // The listener captures this bind's position and is replaced each time the row is bound.
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 WebViewTabActivity.getWebViewTabActivity().onClickWindowPreview(position);
            }
        });

    }
    /**
     * WebViewWindowをクローズするボタンを設定する
     * @param convertView
     * @param position
     */
    private void setWindowClose(View convertView, int position) {
        // The close button reports the row position, and the activity decides which window to
        // close.
        ImageButton windowTitle = (ImageButton) convertView.findViewById(R.id.window_close);
        windowTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewTabActivity.getWebViewTabActivity().onClickWindowClose(position);
            }
        });
    }

    /**
     * WebViewWindowのタイトルを設定する
     * @param convertView
     * @param title
     */
    private void setWindowTitle(View convertView, String title) {
        TextView windowTitle = (TextView) convertView.findViewById(R.id.window_title);
        // The title can be whatever readWindowTitle produced for this WebView, including null.
        windowTitle.setText(title);

    }

    /**
     * WebViewWindowがアクティブか非アクティブかでPreviewWindowが表示するFrameを変える
     * @param convertView
     * @param position
     */
    private void setPreviewFrame(View convertView, int position) {
        // A row is active only when its position equals the activity's active window position. For
        // example, with the active position 2, row 2 gets window_preview_active and all other rows
        // get window_preview_inactive.
        boolean isActive = false;
        int frameResourceID;

        // ウインドウがアクティブかどうかを確認する
        if(position == WebViewTabActivity.getWebViewTabActivity().getActiveWindowPosition()){
            isActive = true;
        }

        if(isActive == true){
            frameResourceID = R.drawable.window_preview_active;
        }else{
            frameResourceID = R.drawable.window_preview_inactive;
        }

        // The drawable is loaded from the activity's resources with a null theme.
        Drawable windowPreviewActive =
                ResourcesCompat.getDrawable(
                        WebViewTabActivity.getWebViewTabActivity().getResources(),
                        frameResourceID,
                        null);

        // アクティブか非アクティブかでフレーム枠を変える
        View windowFrame = convertView.findViewById(R.id.preview_frame);
        // The background is reset on every bind so that a recycled row drops its previous frame.
        windowFrame.setBackground(windowPreviewActive);
    }

}
