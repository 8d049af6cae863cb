/*
 * Bridges page JavaScript to the native image editor. editImage and handWrite are called through
 * the WebView's JavaScript interface; they parse a JSON argument, start a background activity, and
 * then start the editor activity for a result. The result arrives in onActivityResult, which turns
 * it into JSON and calls HBS.Edit.V2.imageEditCallback or handWriteCallback in the page. Both
 * paths share isStarted and startCancelCount, which stop a second request from starting while one
 * is open; they are released in editImage when nothing was launched, and in onActivityResult after
 * the callback. On API 23 and above the editor launch is handed to an ImageEditListener stored in
 * a static field of ImageEditBackGroundActivity.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** クライアントアプリの画像編集アドオンクラス. */
public class ImageEditorV2 implements PreferenceManager.OnActivityResultListener {
    /** ログタグ. */
    static final String TAG = "ImageEditorV2";

    /** rquestCode(画像編集). */
    static final int REQUEST_IMAGE_EDIT = 1234567892;

    /** rquestCode(手書き). */
    static final int REQUEST_HAND_WRITE = 1234567893;

    /** Javascriptから呼ばれる画像編集関数のモード引数("kbimageedit") */
    static final String MODE_IMAGE_EDIT = "kbimageedit";
    /** Javascriptから呼ばれる手書き関数のモード引数("kbhandwrite") */
    static final String MODE_HAND_WRITE = "kbhandwrite";

    /** WebViewActivity. */
    private WebViewActivity activity;

    /** WebView. */
    private WebView webView;

    /* JSON用引数KEY */
    /** 編集元画像URL. */
    private static final String JSON_KEY_ARG_URL = "url";
    /** 編集後幅. */
    private static final String JSON_KEY_ARG_WIDTH = "width";
    /** 編集後高さ. */
    private static final String JSON_KEY_ARG_HEIGHT = "height";
    /** 画質. */
    private static final String JSON_KEY_ARG_QUALITY = "quality";
    /** サムネイル. */
    private static final String JSON_KEY_ARG_THUMBNAIL = "thumbnail";
    /** ファイル名. */
    private static final String JSON_KEY_ARG_NAME = "name";
    /** ファイルサイズ. */
    private static final String JSON_KEY_ARG_SIZE = "size";
    /* スライダーの表示／非表示　※ true=表示、false=非表示 */
    private static final String JSON_KEY_ARG_SLIDER_VISIBLE = "sliderVisible";
    /* スライダーの色を指定 */
    private static final String JSON_KEY_ARG_COLOR = "color";
    /* 背景パレットの表示／非表示　※ true=表示、false=非表示 */
    private static final String JSON_KEY_ARG_PALETTE_VISIBLE = "paletteVisible";

    /* サムネイル用引数のKEY */
    /** サムネイル幅. */
    private static final String JSON_KEY_ARG_THUMBNAIL_WIDTH = "width";
    /** サムネイル高さ. */
    private static final String JSON_KEY_ARG_THUMBNAIL_HEIGHT = "height";
    /**
     * サムネイル縮小率. ※ ＪＳ側で縮小率を指定する時に使用。 今の所ＡＮＤ版では未使用。 上記width,heightの設定でリサイズすれば良し
     */
    private static final String JSON_KEY_ARG_THUMBNAIL_RATIO = "ratio";

    /** パラメータエラー */
    private static final int RESULT_CODE_PARAMETER_ERROR = 98;
    /** エラー */
    private static final int RESULT_CODE_ERROR = 99;
    /* JSON用戻り値KEY */
    /** resultCode */
    private static final String JSON_KEY_RESULT_CODE = "resultCode";
    /** 編集後幅. */
    private static final String JSON_KEY_RESULT_WIDTH = "width";
    /** 編集後高さ. */
    private static final String JSON_KEY_RESULT_HEIGHT = "height";
    /** サムネイル幅. */
    private static final String JSON_KEY_RESULT_THUMNAIL_WIDTH = "thumbnailWidth";
    /** サムネイル高さ. */
    private static final String JSON_KEY_RESULT_THUMNAIL_HEIGHT = "thumbnailHeight";
    /** 編集後画像URL. */
    private static final String JSON_KEY_RESULT_IMGURL = "imgUrl";
    /** 手書きフラグ. */
    private static final String JSON_KEY_RESULT_INPUT_FLG = "inputFlg";
    /** サムネイル用数値 */
    private JSONObject thumbnail = null;

    /** リクエストキュー処理を行うか true:行う false:行わない */
    private boolean isStarted = false;

    /** リクエストキューカウンタ */
    private int startCancelCount = 0;

    /** リクエストキューカウンタMAX */
    private static final int START_CANCEL_COUNT_MAX = 10;

    /**
     * コンストラクタ.
     * @param activity WebViewActivity
     * @param webView WebView
     */
    public ImageEditorV2(WebViewActivity activity, WebView webView) {
        Log.d(TAG, "[Called] ImageEditor()");
        // Kept so later steps can launch activities, register this object for results and run
        // callbacks in the page.
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * 画像編集画面起動.
     * @param jsonArg JSON引数
     */
    @JavascriptInterface
    public void editImage(String jsonArg) {
        // The mode later picks the request code, so the result is routed back to the matching page
        // callback.
        editImage(MODE_IMAGE_EDIT, jsonArg);
    }

    /**
     * 手書き画面起動.
     * @param jsonArg JSON引数
     */
    @JavascriptInterface
    public void handWrite(String jsonArg) {
        // Same path as image edit, but a missing source URL is allowed in this mode.
        editImage(MODE_HAND_WRITE, jsonArg);
    }

    /**
     * 画像編集画面起動.
     * @param mode モード
     * @param jsonArg JSON引数
     */
    private void editImage(String mode, String jsonArg) {
        Log.d(TAG, "[Called] editImage(queryString=" + jsonArg + ")");

        // 連続アクセス用の排他
        if (isStarted && startCancelCount < START_CANCEL_COUNT_MAX) {
            // While a request is open, up to ten further calls are dropped without any callback.
            // For example, ten dropped calls take the counter from 0 to 10; the eleventh call then
            // resets it to 0 and proceeds as a new request, even though the earlier editor may
            // still be open.
            startCancelCount++;
            return;
        } else {
            // Claims the guard before any work is done; the finally block below gives it back if
            // no activity ends up started.
            isStarted = true;
            startCancelCount = 0;
        }

        boolean isStartActivity = false;
        boolean chkFormat = true;
        // Default code for the failure callback; only a missing URL in image-edit mode changes it
        // to 98.
        int resultCode = RESULT_CODE_ERROR;

        // Stays 0 only for a mode other than the two constants, and both public entry points pass
        // one of them.
        int requestCode = 0;

        try {
            String url = "";
            int newWidth = 0;
            int newHeight = 0;
            int quality = 0;
            String name = "";
            String path = "";
            // Cleared on each request so a thumbnail spec from an earlier call cannot affect this
            // result.
            thumbnail = null;
            int size = 0;
            boolean sliderVisible = true;
            String color = "";
            boolean paletteVisible = true;

            // モード判断
            if (mode.equals(MODE_IMAGE_EDIT)) {
                requestCode = REQUEST_IMAGE_EDIT;
            } else {
                if (mode.equals(MODE_HAND_WRITE)) {
                    requestCode = REQUEST_HAND_WRITE;
                }
            }

            // JSONで引数を取得
            if (jsonArg != null) {
                try {
                    // Keys are walked rather than looked up, so absent keys keep the defaults
                    // above and unknown keys are ignored. A value of the wrong type, such as a
                    // non-numeric width, throws JSONException, which marks the request invalid.
                    JSONObject jsonObj = new JSONObject(jsonArg);
                    Iterator<String> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals(JSON_KEY_ARG_URL)) {
                            // 編集前URL
                            url = jsonObj.getString(JSON_KEY_ARG_URL);
                        } else if (key.equals(JSON_KEY_ARG_WIDTH)) {
                            // 編集後幅
                            newWidth = jsonObj.getInt(JSON_KEY_ARG_WIDTH);
                        } else if (key.equals(JSON_KEY_ARG_HEIGHT)) {
                            // 編集後高さ
                            newHeight = jsonObj.getInt(JSON_KEY_ARG_HEIGHT);
                        } else if (key.equals(JSON_KEY_ARG_QUALITY)) {
                            // 画質
                            quality = jsonObj.getInt(JSON_KEY_ARG_QUALITY);
                        } else if (key.equals(JSON_KEY_ARG_THUMBNAIL)) {
                            // サムネイル
                            thumbnail = jsonObj.getJSONObject(JSON_KEY_ARG_THUMBNAIL);
                        } else if (key.equals(JSON_KEY_ARG_NAME)) {
                            // ファイル名
                            name = jsonObj.getString(JSON_KEY_ARG_NAME);
                        } else if (key.equals(JSON_KEY_ARG_SIZE)) {
                            // ファイルサイズ
                            size = jsonObj.getInt(JSON_KEY_ARG_SIZE);
                        } else if (key.equals(JSON_KEY_ARG_SLIDER_VISIBLE)) {
                            // スライダーバー表示フラグ
                            String sliderVisibleStr = jsonObj.getString(JSON_KEY_ARG_SLIDER_VISIBLE);
                            // Only "false" in any case, or "0", hides the slider; any other value,
                            // including an empty string, leaves it visible.
                            if( sliderVisibleStr.equalsIgnoreCase("false") || sliderVisibleStr.equals("0") ){
                                //falseの場合は非表示
                                sliderVisible = false;
                            }
                        } else if (key.equals(JSON_KEY_ARG_COLOR)) {
                            // スライダーの色
                            color = jsonObj.getString(JSON_KEY_ARG_COLOR);
                        } else if (key.equals(JSON_KEY_ARG_PALETTE_VISIBLE)) {
                            // 背景パレット表示フラグ
                            String paletteVisibleStr = jsonObj.getString(JSON_KEY_ARG_PALETTE_VISIBLE);
                            // Same rule as the slider flag: "false" in any case or "0" hides the
                            // palette.
                            if( paletteVisibleStr.equalsIgnoreCase("false") || paletteVisibleStr.equals("0") ){
                                //falseの場合は非表示
                                paletteVisible = false;
                            }
                        }
                    }
                } catch (JSONException ex) {
                    // A malformed argument fails with the default code 99.
                    chkFormat = false;
                    Log.e(TAG, "IEV20001", ex.toString());
                }
            } else {
                // A null argument fails with code 99 in either mode.
                chkFormat = false;
            }

            // 編集元画像URLが設定されていないかチェック
            if (url != null && url.length() > 0) {
                // 編集元URLをファイルパスに変換
                String fileName = ImageUtil.getPhotoFileName(Uri.parse(url), activity);
                // The file name is used only to check that the URI resolves; the path passed on is
                // the URL string itself.
                if (fileName != null && fileName.length() > 0) {
                    // 変換したファイルパスを設定
                    path = url;
                } else {
                    // A URI that does not resolve to a file name fails with code 99.
                    path = null;
                    chkFormat = false;
                }
                // ファイルパスが正常に設定されているかチェック
                if (path == null || path.length() == 0) {
                    chkFormat = false;
                }
            } else {
                // 画像編集の場合編集元画像URLが必須なのでチェックを入れる
                if (mode.equals(MODE_IMAGE_EDIT)) {
                    // Hand-write may start with an empty path, but image edit needs a source image
                    // and reports code 98.
                    chkFormat = false;
                    resultCode = RESULT_CODE_PARAMETER_ERROR;
                }
            }

            // 正常にファイルパスが設定されていたら画像編集画面を起動
            if (chkFormat) {
                // 先に背景処理を上げておく
                Intent bgIntent = new Intent(activity, ImageEditBackGroundActivity.class);
                // The background activity gets the target size and source path and is started
                // before the editor.
                bgIntent.putExtra("edit_image_width", newWidth);
                bgIntent.putExtra("edit_image_height", newHeight);
                bgIntent.putExtra("org_photo_path", path);
                activity.startActivity(bgIntent);

                // 画像編集画面を起動
                Intent intent = new Intent(activity, ImageEditorActivityV3.class);
                // These extras carry every parsed option, including the defaults for keys the
                // argument did not contain.
                intent.putExtra("photo_id", name);
                intent.putExtra("edit_image_quality", quality);
                intent.putExtra("edit_image_width", newWidth);
                intent.putExtra("edit_image_height", newHeight);
                intent.putExtra("org_photo_path", path);
                intent.putExtra("edit_size", size);
                intent.putExtra("slider_visible", sliderVisible);
                intent.putExtra("edit_color", color);
                intent.putExtra("palette_visible", paletteVisible);

                // コールバック時にこのクラスのメソッドを使用するのでこのクラスをActivityに登録する。
                activity.setImageEditorV2(this);

                // バージョン判定
                if (Build.VERSION.SDK_INT < 23) {
                    // バージョン6未満は直接起動
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    // バージョン6以上は背景アクティビティ経由で起動させる
                    ImageEditBGListener listener = this.new ImageEditListener(activity, intent, requestCode);
                    // On API 23 and above this only stores the listener; the editor starts when
                    // onStartImageEdit is called on it. A later request overwrites this static
                    // field.
                    ImageEditBackGroundActivity.imageEditBGListener = listener;
                    // 以降の処理はImageEditListenerで処理される。
                }

                // Keeps the guard held until onActivityResult releases it. On API 23 and above
                // this is set as soon as the listener is stored, before the editor has started.
                isStartActivity = true;
            }

        } catch (Exception e) {
            // Any other failure, for example in URI parsing or starting an activity, is reported
            // with code 99.
            chkFormat = false;
            Log.e(TAG, "IEV20002", e.toString());
        } finally {
            // 画面を起動できなかった場合は排他を解除
            if (!isStartActivity) {
                // 呼び出し可能回数の初期化
                isStarted = false;
                // Runs only when nothing was launched, so the next call is accepted at once.
                startCancelCount = 0;
            }
        }

        // 画像編集画面を起動出来なかった場合
        if (!chkFormat) {
            // エラーコールバック
            JSONObject resultJson = new JSONObject();
            // The failure JSON holds only the code, for example {"resultCode":98}.
            try {
                resultJson.put(JSON_KEY_RESULT_CODE, resultCode);
            } catch (JSONException ex) {
                Log.e(TAG, "IEV20003", ex.toString());
            }
            // Routed by mode, matching the callback the page used.
            if (mode.equals(MODE_IMAGE_EDIT)) {
                imageEditCallBackFunction(resultJson);
            } else if (mode.equals(MODE_HAND_WRITE)) {
                handWriteCallBackFunction(resultJson);
            }
        }
    }

    /**
     * Receives the editor's result, builds the callback JSON and routes it by request code.
     * Returns true unless an exception escapes. For a request code of neither editor, no callback
     * runs, yet true is still returned, the guard is released and the registration is removed.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "[Called] editImage(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");
        boolean result = false;
        try {

            int newWidth = 0;
            int newHeight = 0;
            String imgUrl = "";
            boolean inputFlg = false;

            // 画像編集画面から戻って来た際の処理

            if (intent != null) {
                // Without an intent, a result code of 0 still yields zero sizes, an empty URL and
                // a false flag.
                newWidth = intent.getIntExtra("edit_image_width", 0);
                newHeight = intent.getIntExtra("edit_image_height", 0);
                imgUrl = intent.getStringExtra("edit_image_path");
                inputFlg = intent.getBooleanExtra("input_flg", false);
            }

            // コールバック戻り値用JSON生成
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put(JSON_KEY_RESULT_CODE, resultCode);
                // Only result code 0 adds the sizes, URL, thumbnail size and flag; any other code
                // is passed on alone.
                if (resultCode == 0) {
                    resultJson.put(JSON_KEY_RESULT_WIDTH, newWidth);
                    resultJson.put(JSON_KEY_RESULT_HEIGHT, newHeight);
                    // 画像URLセット
                    resultJson.put(JSON_KEY_RESULT_IMGURL, imgUrl);
                    // サムネイル情報セット
                    if (thumbnail != null && !thumbnail.has(JSON_KEY_ARG_THUMBNAIL_RATIO)
                        && thumbnail.has(JSON_KEY_ARG_THUMBNAIL_WIDTH)
                        && thumbnail.has(JSON_KEY_ARG_THUMBNAIL_HEIGHT)) {
                        // Thumbnail size is added only when a width and height were requested and
                        // no ratio key is present. ImageUtil.getRaito gives one scale factor, both
                        // edited sides are multiplied by it, and the int cast truncates them: a
                        // ratio of 0.25 on 1000×750 gives 250×187.
                        int thumWidth = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_WIDTH);
                        int thumHeight = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_HEIGHT);
                        float ratio = ImageUtil.getRaito(newWidth, newHeight, thumWidth, thumHeight);
                        thumWidth = (int)(newWidth * ratio);
                        thumHeight = (int)(newHeight * ratio);
                        resultJson.put(JSON_KEY_RESULT_THUMNAIL_WIDTH, thumWidth);
                        resultJson.put(JSON_KEY_RESULT_THUMNAIL_HEIGHT, thumHeight);
                    }
                    // 手書きフラグ
                    resultJson.put(JSON_KEY_RESULT_INPUT_FLG, inputFlg);
                }
            } catch (JSONException ex) {
                // The partly filled JSON is still sent after this is logged.
                Log.e(TAG, "IEV20004", ex.toString());
            }

            if (requestCode == REQUEST_IMAGE_EDIT) {
                // 画像編集のコールバック
                imageEditCallBackFunction(resultJson);
            } else if (requestCode == REQUEST_HAND_WRITE) {
                // 手書きのコールバック
                handWriteCallBackFunction(resultJson);
            }
            // Set before the finally block runs, so any exception thrown while routing the
            // callback returns false.
            result = true;

        } catch (Exception ex) {
            Log.e(TAG, "IEV20005", ex.toString());
            result = false;
        } finally {
            // 呼び出し可能回数の初期化
            isStarted = false;
            // Runs even after an exception, so a result never leaves the guard held or this object
            // registered with the activity.
            startCancelCount = 0;

            // コールバックも終わったので、ImageEditorV2オブジェクトをActivityから除去
            activity.setImageEditorV2(null);
        }
        return result;
    }

    /**
     * 画像編集コールバック関数.
     * @param jsonParam JSONパラメータ
     */
    private void imageEditCallBackFunction(JSONObject jsonParam) {
        // With no WebView the callback is skipped and the page gets nothing.
        if (webView != null) {

            // The JSON text is placed straight into a javascript: URL as the call's argument, for
            // example javascript:HBS.Edit.V2.imageEditCallback({"resultCode":99});.
            final String execJavaScriptStr = "javascript:HBS.Edit.V2.imageEditCallback(" + jsonParam.toString()
                + ");";
            // Posted to the UI thread, because JavaScript interface methods run off it and WebView
            // must be used on it.
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                        webView.loadUrl(execJavaScriptStr);
                    }
                }
            );
        }
    }

    /**
     * 手書きコールバック関数.
     * @param jsonParam JSONパラメータ
     */
    private void handWriteCallBackFunction(JSONObject jsonParam) {
        if (webView != null) {

            // Built the same way as the image-edit call, but targets handWriteCallback.
            final String execJavaScriptStr = "javascript:HBS.Edit.V2.handWriteCallback(" + jsonParam.toString()
                + ");";
            // Posted to the UI thread for the same reason as the image-edit callback.
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                        webView.loadUrl(execJavaScriptStr);
                    }
                }
            );
        }
    }

    /**
     * ＡＮＤ６突破用
     * アクティビティ起動クラス
     *
     */
    class ImageEditListener implements ImageEditBGListener {
        /**
         * Captured when the request is made so the launch can happen later, from another call.
         */
        Activity activity = null;
        Intent intent = null;
        int request;
        public ImageEditListener(Activity activity, Intent intent, int request) {
            this.activity = activity;
            this.intent = intent;
            this.request = request;
        }

        /**
         * 画像編集画面を開始する
         */
        @Override
        public void onStartImageEdit() {
            // A failure here is only logged: no error callback reaches the page, and the guard set
            // in editImage stays held.
            try {
                // アクティビティ呼び出し
                activity.startActivityForResult(intent, request);
            } catch (Exception e) {
                Log.e(TAG, "IEV20006", e.toString());
            }
        }


    }

}
