/*
 * Connects a web page to the native image editor. The page calls editImage through the JavaScript
 * interface with a query string, which is parsed into size, quality, id and path; then a
 * background activity and the editor activity are launched. Below API 23 the editor starts at
 * once; otherwise a listener starts it when the background is ready. onActivityResult maps the
 * editor's result codes and calls back into the page, and isStarted blocks overlapping launches
 * until a result arrives.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.StringTokenizer;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ImageEditor implements PreferenceManager.OnActivityResultListener {
    /**
     * Number of calls ignored while a launch is pending before a new launch is forced.
     */
    private static final int START_CANCEL_COUNT_MAX = 10;
    private boolean isStarted = false;
    private int startCancelCount = 0;
    static final String MODE_IMAGE_EDIT = "kbimageedit";
    static final String MODE_HAND_WRITE = "kbhandwrite";
    static final int REQUEST_IMAGE_EDIT = 1234567892;
    static final int REQUEST_HAND_WRITE = 1234567893;

    private WebViewActivity activity = null;
    private WebView webView = null;
    private int width = 0;
    private int height = 0;

    public ImageEditor(WebViewActivity activity, WebView webView) {
        Log.d(TAG, "[Called] ImageEditor()");

        this.activity = activity;
        this.webView = webView;
    }

    static final String TAG = "ImageEditor";

    @JavascriptInterface
    public void editImage(final String type, final String queryString) {
        Log.d(TAG, "[Called] editImage(queryString=" + queryString + ")");

        // Example: after a launch with no result yet, the next 10 calls only count up and return;
        // the 11th goes through and resets the count.
        if (isStarted == true) {
            if (startCancelCount < START_CANCEL_COUNT_MAX) {
                startCancelCount = startCancelCount + 1;
                return;
            }
        }

        isStarted = true;
        startCancelCount = 0;

        boolean isStartActivity = false;

        try {
            String photoid = "";
            int quality = 0;
            String orgImagePath = "";

            int request = 0;
            // An unknown type leaves request at 0.
            if (type.equals(MODE_IMAGE_EDIT)) {
                request = REQUEST_IMAGE_EDIT;
            } else if (type.equals(MODE_HAND_WRITE)) {
                request = REQUEST_HAND_WRITE;
            }

            // Expects pairs such as width=640&height=480&name=id&imgPath=encoded. A pair must
            // split into exactly two tokens on '=', so empty values and values containing '=' are
            // skipped.
            StringTokenizer st_params = new StringTokenizer(queryString, "&");

            while (st_params.hasMoreTokens()) {
                String param = st_params.nextToken();

                StringTokenizer st_parts = new StringTokenizer(param, "=");

                if (st_parts.countTokens() == 2) {
                    String name = st_parts.nextToken();

                    if (name.equals("width") ||
                            name.equals("height") ||
                            name.equals("quality")) {
                        // A non-numeric value leaves -1.
                        int number = -1;
                        try {
                            number = Integer.parseInt(st_parts.nextToken());
                        } catch (Exception e) {
                            Log.e(TAG, "IE0001", e.toString());
                        }

                        if (name.equals("width")) {
                            // width and height are fields, so a call that omits them reuses the
                            // values from the previous call.
                            this.width = number;
                        } else if (name.equals("height")) {
                            this.height = number;
                        } else if (name.equals("quality")) {
                            quality = number;
                        }
                    } else if (name.equals("name")) {
                        photoid = st_parts.nextToken();
                    } else if (name.equals("imgPath")) {
                        orgImagePath = st_parts.nextToken();
                        if (orgImagePath.length() != 0) {
                            orgImagePath = URLDecoder.decode(orgImagePath);
                        }
                    }
                }
            }

            /** 背景イメージ準備開始インテント */
            Intent backGround = new Intent(this.activity, ImageEditBackGroundActivity.class);
            backGround.putExtra("edit_image_width", this.width);
            backGround.putExtra("edit_image_height", this.height);
            backGround.putExtra("org_photo_path", orgImagePath);
            // Started before the editor intent is sent or registered.
            this.activity.startActivity(backGround);

            // 画像編集アクティビティーを起動
            Intent intent = new Intent(this.activity, ImageEditorActivityV3.class);
            intent.putExtra("photo_id", photoid);
            intent.putExtra("edit_image_quality", quality);
            intent.putExtra("edit_image_width", this.width);
            intent.putExtra("edit_image_height", this.height);
            intent.putExtra("org_photo_path", orgImagePath);

            // Registered here and cleared in the finally block of onActivityResult.
            this.activity.setImageEditor(this);

            if (Build.VERSION.SDK_INT<23){
                /** API 23未満は即インテント発行 **/
                this.activity.startActivityForResult(intent, request);
            }
            else {
                /** 背景イメージ準備完了のリスナを登録 */
                ImageEditListener imListener = new ImageEditListener(this.activity, intent, request);
                // Fired from the background activity's init after its image is set up.
                ImageEditBackGroundActivity.imageEditBGListener = imListener;
            }
            isStartActivity = true;
        } catch (Exception e) {
            Log.e(TAG, "IE0002", e.toString());
        } finally {
            // If anything above threw, the guard is released so the next call can start.
            if (isStartActivity != true) {
                isStarted = false;
                startCancelCount = 0;
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] editImage(requestCode=" + requestCode + ", resultCode=" + resultCode+ ")");

        boolean isAnswer = false;

        try {
            String widthStr = "";
            String heightStr = "";
            String path = "";

            // ImageEditorActivityV3の結果コードをV1の結果コードにする(保存:10 手書き入力で終了、キャンセル:11 戻る)
            if (resultCode == ImageEditorActivityV3.RESULT_OK && data != null) {
                resultCode = 10;
            } else if (resultCode == ImageEditorActivityV3.RESULT_USER_CANCEL) {
                resultCode = 11;
            }

            // Without data, widthStr and heightStr stay empty strings.
            if (data != null) {
                int width = data.getIntExtra("edit_image_width", 0);
                int height = data.getIntExtra("edit_image_height", 0);
                path = data.getStringExtra("edit_image_path");

                widthStr = String.valueOf(width);
                heightStr = String.valueOf(height);
            }

            // 11: 戻るボタンで終了した場合
            if (requestCode == REQUEST_IMAGE_EDIT &&
                    resultCode != 11) {
                // For example, path p at 640 by 480 after OK gives
                // imageEditCallback('p',640,480,10); every image-edit result except 11 is
                // reported.
                final String execJavaScriptStr = "javascript:HBS.Edit.imageEditCallback('" +
                        path + "'," + widthStr + "," + heightStr + "," + resultCode + ");";

                // loadUrl is posted to the UI thread, where WebView calls must run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(execJavaScriptStr);
                        Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    }
                });
                isAnswer = true;
            // 10: 手書き入力で終了した場合
            } else if (requestCode == REQUEST_HAND_WRITE &&
                    resultCode == 10) {
                final String execJavaScriptStr = "javascript:HBS.Edit.handWriteCallback('" +
                        path + "'," + widthStr + "," + heightStr + ");";

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(execJavaScriptStr);
                        Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    }
                });
                isAnswer = true;
            } else {
                // Other combinations are acknowledged without a callback.
                isAnswer = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "IE0003", e.toString());
        } finally {
            // Releases the launch guard and unregisters the editor whatever the outcome.
            isStarted = false;
            startCancelCount = 0;
            activity.setImageEditor(null);
        }

        return isAnswer;
    }
    /**
     * Holds the editor intent and request code until the background activity signals that it is
     * ready.
     */
    class ImageEditListener implements ImageEditBGListener {
        Activity activity = null;
        Intent intent = null;
        int request;
        public ImageEditListener(Activity activity, Intent intent, int request) {
            this.activity = activity;
            this.intent = intent;
            this.request = request;
        }
        @Override
        public void onStartImageEdit() {
            try {
                // Launched from the activity passed in, so the result returns to that activity.
                activity.startActivityForResult(intent, request);
            } catch (Exception e) {
                Log.e(TAG, "IE0004", e.toString());
            }
        }
    }
}
