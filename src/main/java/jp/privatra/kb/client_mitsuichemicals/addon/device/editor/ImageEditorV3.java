/*
 * Connects a web page in a WebView to a native image editor and hand-writing screen, and sends the
 * outcome back to the page as JSON. JavaScript calls editImage or handWrite with a JSON string.
 * The shared private editImage reads the arguments, checks the stamps and the image path, then
 * builds an Intent for ImageEditorActivityV3. It stores that Intent in a listener on
 * ImageEditBackGroundActivity's static field and starts that background activity. When the editor
 * finishes, onActivityResult turns the returned extras into JSON and calls the matching JavaScript
 * callback. The isStarted and startCancelCount fields, plus the thumbnail argument, carry state
 * between the start call and the result.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the activity-result listener so that onActivityResult can receive the editor's
 * result. It returns true when the result was handled and false when an exception was thrown.
 */
public class ImageEditorV3 implements PreferenceManager.OnActivityResultListener {
  private final static String TAG = "ImageEditorV3";

  /**
   * The two request codes are passed to startActivityForResult and compared again in
   * onActivityResult, so they must stay distinct for results to reach the right JavaScript
   * callback.
   */
  private final static int REQUEST_IMAGE_EDIT = 1234567892;
  private final static int REQUEST_HAND_WRITE = 1234567893;

  /** 画像編集 */
  private final static String MODE_IMAGE_EDIT = "kbimageedit";
  /** 手書き */
  private final static String MODE_HAND_WRITE = "kbhandwrite";
  /** プロパティ名:画像ファイルパス */
  private static final String JSON_KEY_ARG_URL = "url";
  /** プロパティ名：幅 */
  private static final String JSON_KEY_ARG_WIDTH = "width";
  /** プロパティ名:高さ */
  private static final String JSON_KEY_ARG_HEIGHT = "height";
  /** プロパティ名:画質 */
  private static final String JSON_KEY_ARG_QUALITY = "quality";
  /** プロパティ名:サムネイル */
  private static final String JSON_KEY_ARG_THUMBNAIL = "thumbnail";
  /** プロパティ名：ファイル名 */
  private static final String JSON_KEY_ARG_NAME = "name";
  /** プロパティ名：幅(サムネイル）*/
  private static final String JSON_KEY_ARG_THUMBNAIL_WIDTH = "width";
  /** プロパティ名：高さ(サムネイル）*/
  private static final String JSON_KEY_ARG_THUMBNAIL_HEIGHT = "height";
  /** プロパティ名：比率(サムネイル）*/
  private static final String JSON_KEY_ARG_THUMBNAIL_RATIO = "ratio";
  /** プロパティ名:描画線の太さ */
  private static final String JSON_KEY_ARG_HW_WEIGHT = "hwWeight";
  /** プロパティ名:描画線の太さ変更可否 */
  private static final String JSON_KEY_ARG_HW_WEIGHT_ENABLE = "hwWeightEnable";
  /** プロパティ名:描画線色 */
  private static final String JSON_KEY_ARG_HW_COLOR = "hwColor";
  /** プロパティ名:描画線色変更可否 */
  private static final String JSON_KEY_ARG_HW_COLOR_ENABLE = "hwColorEnable";
  /** プロパティ名:四角描画線の太さ */
  private static final String JSON_KEY_ARG_RECT_LINE_WEIGHT = "rectLineWeight";
  /** プロパティ名:四角描画線の太さ変更可否 */
  private static final String JSON_KEY_ARG_RECT_LINE_WEIGHT_ENABLE = "rectLineWeightEnable";
  /** プロパティ名:四角描画線色 */
  private static final String JSON_KEY_ARG_RECT_LINE_COLOR = "rectLineColor";
  /** プロパティ名:四角描画線色変更可否 */
  private static final String JSON_KEY_ARG_RECT_LINE_COLOR_ENABLE = "rectLineColorEnable";
  /** プロパティ名:四角背景色 */
  private static final String JSON_KEY_ARG_RECT_BG_COLOR = "rectBgColor";
  /** プロパティ名:四角背景色変更可否 */
  private static final String JSON_KEY_ARG_RECT_BG_COLOR_ENABLE = "rectBgColorEnable";
  /** プロパティ名:波線の太さ */
  private static final String JSON_KEY_ARG_LINE_STOP_MARK = "lineStopMark";
  /** プロパティ名:波線の太さ変更可否 */
  private static final String JSON_KEY_ARG_LINE_STOP_MARK_ENABLE = "lineStopMarkEnable";
  /** プロパティ名:文字サイズ */
  private static final String JSON_KEY_ARG_TEXT_SIZE = "textSize";
  /** プロパティ名:文字サイズ変更可否 */
  private static final String JSON_KEY_ARG_TEXT_SIZE_ENABLE = "textSizeEnable";
  /** プロパティ名:文字表示色 */
  private static final String JSON_KEY_ARG_TEXT_COLOR = "textColor";
  /** プロパティ名:文字表示色変更可否 */
  private static final String JSON_KEY_ARG_TEXT_COLOR_ENABLE = "textColorEnable";
  /** プロパティ名:文字背景色 */
  private static final String JSON_KEY_ARG_TEXT_BG_COLOR = "textBgColor";
  /** プロパティ名:文字背景色変更可否 */
  private static final String JSON_KEY_ARG_TEXT_BG_COLOR_ENABLE = "textBgColorEnable";
  /** プロパティ名:スタンプファイル名(パス）*/
  private static final String JSON_KEY_ARG_STAMPS = "stamps";

  /** プロパティ名:出力結果 */
  private static final String JSON_KEY_RESULT_CODE = "resultCode";
  /** プロパティ名:画像幅 */
  private static final String JSON_KEY_RESULT_WIDTH = "width";
  /** プロパティ名:画像高さ */
  private static final String JSON_KEY_RESULT_HEIGHT = "height";
  /** プロパティ名:画像ファイルパス */
  private static final String JSON_KEY_RESULT_IMGURL = "imgUrl";
  /** プロパティ名:画像(サムネイル)幅 */
  private static final String JSON_KEY_RESULT_THUMNAIL_WIDTH = "thumbnailWidth";
  /** プロパティ名:画像(サムネイル)高さ */
  private static final String JSON_KEY_RESULT_THUMNAIL_HEIGHT = "thumbnailHeight";
  /** プロパティ名:入力有無 */
  private static final String JSON_KEY_RESULT_INPUT_FLG = "inputFlg";

  /** 処理結果：エラー */
  private static final int RESULT_CODE_ERROR = 99;
  /** 処理結果：パラメータエラー */
  private static final int RESULT_CODE_PARAMETER_ERROR = 98;
  /** スタンプ画像の枚数が最大枚数を超えた */
  private final static int RESULT_PARAMETER_ERROR_STAMP_LIMIT_EXCEED = 2;
  /** スタンプ画像を読み込めない */
  private final static int RESULT_PARAMETER_ERROR_STAMP_URL = 3;

  /**
   * Used to start activities, to run callbacks on the UI thread, and to register and unregister
   * this editor through setImageEditorV3.
   */
  private final WebViewActivity activity;


  /**
   * Target of every JavaScript callback; when it is null, both callback methods return without
   * reporting anything.
   */
  private final WebView webView;
  /** サムネイル */
  private JSONObject thumbnail = null;
  /**
   * Only stores the two references; no editing session starts until editImage or handWrite is
   * called.
   */
  public ImageEditorV3(WebViewActivity activity, WebView webView){
    Log.d(TAG, "[Called] ImageEditor()");
    this.activity = activity;
    this.webView = webView;
  }


  /**
   * isStarted stays true from a successful launch until onActivityResult, and startCancelCount
   * counts the calls ignored during that time.
   */
  private boolean isStarted = false;
  private int startCancelCount = 0;
  /** 開始を中断する最大件数 */
  private static final int START_CANCEL_COUNT_MAX = 10;
  /**
   * 画像編集を開始する
   *
   * @param json パラメータ(JSON解析前)
   */
  @JavascriptInterface
  public void editImage(String json){
    // Image-edit mode requires a non-empty url; without one the page receives resultCode 98.
    editImage(MODE_IMAGE_EDIT, json);
  }

  /**
   * 手書きを開始する
   * @param json パラメータ(JSON解析前)
   */
  @JavascriptInterface
  public void handWrite(String json){
    // Hand-write mode accepts an empty or missing url and still opens the editor.
    editImage(MODE_HAND_WRITE, json);
  }
  /**
   * Parses the JSON arguments into local defaults, validates them, and either launches the
   * background activity or reports an error code to the page at once.
   */
  private void editImage(@NonNull  String type, @NonNull String queryString){
    Log.d(TAG, "[Called] editImage(queryString=" + queryString + ")");
    // Ignores repeated calls while a session is running, but only ten times. For example, with
    // isStarted true, calls one to ten raise the count from 0 to 10 and return; the eleventh sees
    // 10, which is not below 10, so it resets the count and starts a new session.
    if(isStarted && startCancelCount < START_CANCEL_COUNT_MAX){
      // 起動中は呼び出しを無視する
      startCancelCount++;
      return;
    }else{
      isStarted = true;
      startCancelCount = 0;
    }

    // isContinue false means the page gets {resultCode: errcode}, and errcode stays 99 unless a
    // specific cause below sets it. isStartActivity decides whether finally releases the guard.
    boolean isContinue = true;
    boolean isStartActivity = false;
    int errcode = RESULT_CODE_ERROR;
    try {
      String imgpath;
      int imgWidth;
      int imgHeight;
      int imgQuality;
      String photoid;

      int hwWeight;
      boolean hwWeightEnable;
      String hwColor;
      boolean hwColorEnable;

      int rectLineWeight;
      boolean rectLineWeightEnable;
      String rectLineColor;
      boolean rectLineColorEnable;
      String rectBgColor;
      boolean rectBgColorEnable;

      int lineStopMark;
      boolean lineStopMarkEnable;

      int textSize;
      boolean textSizeEnable;
      String textColor;
      boolean textColorEnable;
      String textBgColor;
      boolean textBgColorEnable;

      // Defaults are forwarded as they are when a key is absent: -1 for sizes and weights, an
      // empty string for colors, and true for every enable flag.
      imgpath = "";
      imgWidth = 0;
      imgHeight = 0;
      imgQuality = 0;
      photoid = "";
      // Cleared on each call so that a thumbnail from an earlier call cannot shape this call's
      // result.
      thumbnail = null; // サムネイル情報

      hwWeight = -1;
      hwWeightEnable = true;
      hwColor = "";
      hwColorEnable = true;

      rectLineWeight = -1;
      rectLineWeightEnable = true;
      rectLineColor = "";
      rectLineColorEnable = true;
      rectBgColor = "";
      rectBgColorEnable = true;

      lineStopMark = -1;
      lineStopMarkEnable = true;

      textSize = -1;
      textSizeEnable = true;
      textColor = "";
      textColorEnable = true;
      textBgColor = "";
      textBgColorEnable = true;

      ArrayList<String> stamps = new ArrayList<String>();

      // This value is really the request code given to startActivityForResult; it picks which
      // callback onActivityResult uses.
      int resultCode = 0;
      if (type.equals(MODE_IMAGE_EDIT)) {
        resultCode = REQUEST_IMAGE_EDIT;
      }else if (type.equals(MODE_HAND_WRITE)) {
        resultCode = REQUEST_HAND_WRITE;
      }

      if (queryString != null) {
        try {
          JSONObject args = new JSONObject(queryString);

          // Only keys present in the JSON are visited, and unknown keys are ignored. getString,
          // getInt and getJSONArray throw JSONException on a wrong type, which aborts the whole
          // parse. optInt and optBoolean fall back to their defaults instead.
          Iterator<String> args_iterator = args.keys();
          while (args_iterator.hasNext()) {
            String key = args_iterator.next();

            switch (key) {
              case JSON_KEY_ARG_URL:
                imgpath = args.getString(JSON_KEY_ARG_URL);
                break;
              case JSON_KEY_ARG_WIDTH:
                imgWidth = args.getInt(JSON_KEY_ARG_WIDTH);
                break;
              case JSON_KEY_ARG_HEIGHT:
                imgHeight = args.getInt(JSON_KEY_ARG_HEIGHT);
                break;
              case JSON_KEY_ARG_QUALITY:
                imgQuality = args.getInt(JSON_KEY_ARG_QUALITY);
                break;
              case JSON_KEY_ARG_THUMBNAIL:
                // Kept in the field because onActivityResult reads it later to size the thumbnail.
                thumbnail = args.getJSONObject(JSON_KEY_ARG_THUMBNAIL);
                break;
              case JSON_KEY_ARG_NAME:
                photoid = args.getString(JSON_KEY_ARG_NAME);
                break;
              case JSON_KEY_ARG_HW_WEIGHT:
                hwWeight = args.optInt(JSON_KEY_ARG_HW_WEIGHT, -1);
                break;
              case JSON_KEY_ARG_HW_WEIGHT_ENABLE:
                hwWeightEnable = args.optBoolean(JSON_KEY_ARG_HW_WEIGHT_ENABLE, true);
                break;
              case JSON_KEY_ARG_HW_COLOR:
                hwColor = args.getString(JSON_KEY_ARG_HW_COLOR);
                break;
              case JSON_KEY_ARG_HW_COLOR_ENABLE:
                hwColorEnable = args.optBoolean(JSON_KEY_ARG_HW_COLOR_ENABLE, true);
                break;
              case JSON_KEY_ARG_RECT_LINE_WEIGHT:
                rectLineWeight = args.optInt(JSON_KEY_ARG_RECT_LINE_WEIGHT, -1);
                break;
              case JSON_KEY_ARG_RECT_LINE_WEIGHT_ENABLE:
                rectLineWeightEnable = args.optBoolean(JSON_KEY_ARG_RECT_LINE_WEIGHT_ENABLE, true);
                break;
              case JSON_KEY_ARG_RECT_LINE_COLOR:
                rectLineColor = args.getString(JSON_KEY_ARG_RECT_LINE_COLOR);
                break;
              case JSON_KEY_ARG_RECT_LINE_COLOR_ENABLE:
                rectLineColorEnable = args.optBoolean(JSON_KEY_ARG_RECT_LINE_COLOR_ENABLE, true);
                break;
              case JSON_KEY_ARG_RECT_BG_COLOR:
                rectBgColor = args.getString(JSON_KEY_ARG_RECT_BG_COLOR);
                break;
              case JSON_KEY_ARG_RECT_BG_COLOR_ENABLE:
                rectBgColorEnable = args.optBoolean(JSON_KEY_ARG_RECT_BG_COLOR_ENABLE, true);
                break;
              case JSON_KEY_ARG_LINE_STOP_MARK:
                lineStopMark = args.optInt(JSON_KEY_ARG_LINE_STOP_MARK, -1);
                break;
              case JSON_KEY_ARG_LINE_STOP_MARK_ENABLE:
                lineStopMarkEnable = args.optBoolean(JSON_KEY_ARG_LINE_STOP_MARK_ENABLE, true);
                break;
              case JSON_KEY_ARG_TEXT_SIZE:
                textSize = args.optInt(JSON_KEY_ARG_TEXT_SIZE, -1);
                break;
              case JSON_KEY_ARG_TEXT_SIZE_ENABLE:
                textSizeEnable = args.optBoolean(JSON_KEY_ARG_TEXT_SIZE_ENABLE, true);
                break;
              case JSON_KEY_ARG_TEXT_COLOR:
                textColor = args.getString(JSON_KEY_ARG_TEXT_COLOR);
                break;
              case JSON_KEY_ARG_TEXT_COLOR_ENABLE:
                textColorEnable = args.optBoolean(JSON_KEY_ARG_TEXT_COLOR_ENABLE, true);
                break;
              case JSON_KEY_ARG_TEXT_BG_COLOR:
                textBgColor = args.getString(JSON_KEY_ARG_TEXT_BG_COLOR);
                break;
              case JSON_KEY_ARG_TEXT_BG_COLOR_ENABLE:
                textBgColorEnable = args.optBoolean(JSON_KEY_ARG_TEXT_BG_COLOR_ENABLE, true);
                break;
              case JSON_KEY_ARG_STAMPS:
                JSONArray garray = args.getJSONArray(JSON_KEY_ARG_STAMPS);
                // More than ten stamps gives error code 2. This break leaves only the switch, so
                // the remaining keys are still parsed, and a later missing-path check in
                // image-edit mode can replace the code with 98.
                if (garray.length() > 10) {
                  // 追加可能数を超えている
                  errcode = RESULT_PARAMETER_ERROR_STAMP_LIMIT_EXCEED;
                  isContinue = false;
                  break;
                }
                // Each stamp path is checked by loading it with ImageUtil.getImageBitmapData. The
                // first one that returns null stops the loop with error code 3.
                for (int i = 0; i < garray.length(); i++) {
                  String gstamp = garray.getString(i);
                  if (ImageUtil.getImageBitmapData(gstamp, activity) != null) {
                    // スタンプ画像を読み込めるか
                    stamps.add(gstamp);
                  } else {
                    errcode = RESULT_PARAMETER_ERROR_STAMP_URL;
                    isContinue = false;
                    // Exits the for loop; the following break exits the switch.
                    break;
                  }
                }
                break;
            }
          }
        } catch (JSONException e) {
          // Malformed JSON or a value of the wrong type aborts the launch. errcode keeps 99, or a
          // stamp code that was set before the exception.
          Log.e(TAG, "IEV20001", e.toString());
          isContinue = false;

        }
      } else {
        // A null argument string aborts with the default code 99.
        isContinue = false;
      }

      // A non-empty path must resolve to a non-empty file name through ImageUtil.getPhotoFileName;
      // otherwise the launch stops and errcode is not changed.
      if (imgpath != null && imgpath.length() > 0) {
        if (ImageUtil.getPhotoFileName(Uri.parse(imgpath), activity).length() == 0) {
          imgpath = null;
          isContinue = false;
        }
      } else {
        if (type.equals(MODE_IMAGE_EDIT)) {
          errcode = RESULT_CODE_PARAMETER_ERROR;
          isContinue = false;
        }
      }
      if (isContinue) {
        // Every parsed value travels to ImageEditorActivityV3 under these extra names, so the
        // receiving activity must read the same keys.
        Intent intent = new Intent(activity, ImageEditorActivityV3.class);
        intent.putExtra("photo_id", photoid);
        intent.putExtra("edit_image_quality", imgQuality);
        intent.putExtra("edit_image_width", imgWidth);
        intent.putExtra("edit_image_height", imgHeight);
        intent.putExtra("org_photo_path", imgpath);
        intent.putExtra("hwWeight", hwWeight);
        intent.putExtra("hwWeightEnable", hwWeightEnable);
        intent.putExtra("hwColor", hwColor);
        intent.putExtra("hwColorEnable", hwColorEnable);
        intent.putExtra("rectLineWeight", rectLineWeight);
        intent.putExtra("rectLineWeightEnable", rectLineWeightEnable);
        intent.putExtra("rectLineColor", rectLineColor);
        intent.putExtra("rectLineColorEnable", rectLineColorEnable);
        intent.putExtra("rectBgColor", rectBgColor);
        intent.putExtra("rectBgColorEnable", rectBgColorEnable);
        intent.putExtra("lineStopMark", lineStopMark);
        intent.putExtra("lineStopMarkEnable", lineStopMarkEnable);
        intent.putExtra("textSize", textSize);
        intent.putExtra("textSizeEnable", textSizeEnable);
        intent.putExtra("textColor", textColor);
        intent.putExtra("textColorEnable", textColorEnable);
        intent.putExtra("textBgColor", textBgColor);
        intent.putExtra("textBgColorEnable", textBgColorEnable);
        intent.putStringArrayListExtra("stamps", stamps);

        // The order matters: this editor is registered and the listener is placed in the static
        // field before the background activity starts, so both are in place when that activity
        // runs.
        activity.setImageEditorV3(this);
        ImageEditBackGroundActivity.imageEditBGListener = new ImageEditListener(
            activity, intent, resultCode);
        Intent bg_intent = new Intent(activity, ImageEditBackGroundActivity.class);
        bg_intent.putExtra("edit_image_width", imgWidth);
        bg_intent.putExtra("edit_image_height", imgHeight);
        bg_intent.putExtra("org_photo_path", imgpath);
        activity.startActivity(bg_intent);
        // Keeps isStarted set past the finally block; onActivityResult clears it when the editor
        // returns.
        isStartActivity = true;
      }
    }catch(Exception e) {
      // Any other exception, for example one from ImageUtil or from startActivity, is logged and
      // reported with the current errcode.
      Log.e(TAG, "IEV20002", e.toString());
      isContinue = false;
    }finally{
      // Releases the guard only when nothing was launched, so a failed start never blocks later
      // calls.
      if(!isStartActivity) {
        isStarted = false;
        startCancelCount = 0;
      }
    }
    // On failure the page gets only {resultCode: errcode} through the callback for the requested
    // mode.
    if(!isContinue) {
      JSONObject callBackJson = new JSONObject();
      try {
        callBackJson.put(JSON_KEY_RESULT_CODE, errcode);
      } catch (JSONException e) {
        Log.e(TAG, "IEV20003", e.toString());
      }
      if (type.equals(MODE_IMAGE_EDIT)) {
        imageEditCallBackFunction(callBackJson);
      } else if (type.equals(MODE_HAND_WRITE)) {
        handWriteCallBackFunction(callBackJson);
      }
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "[Called] editImage(requestCode=" + requestCode +", resultCode=" + resultCode + ")");
    int imgWidth = 0;
    int imgHeight = 0;
    String imgpath = "";
    boolean inputFlg = false;
    try{
      if(data != null) {
        imgWidth = data.getIntExtra("edit_image_width", 0);
        imgHeight = data.getIntExtra("edit_image_height", 0);
        imgpath = data.getStringExtra("edit_image_path");
        inputFlg = data.getBooleanExtra("input_flg", false);
      }
      JSONObject callBackJson = new JSONObject();
      try {
        callBackJson.put(JSON_KEY_RESULT_CODE, resultCode);
        if (resultCode == 0) {
          callBackJson.put(JSON_KEY_RESULT_WIDTH, imgWidth);
          callBackJson.put(JSON_KEY_RESULT_HEIGHT, imgHeight);
          callBackJson.put(JSON_KEY_RESULT_IMGURL, imgpath);
          // A thumbnail size is computed only when the caller gave thumbnail width and height but
          // no ratio. The ratio from ImageUtil.getRaito scales the edited size, and the cast
          // truncates. For a ratio of 0.5 and an 801x600 image, this gives 400x300.
          if (thumbnail != null && !thumbnail.has(JSON_KEY_ARG_THUMBNAIL_RATIO)
              && thumbnail.has(JSON_KEY_ARG_THUMBNAIL_WIDTH)
              && thumbnail.has(JSON_KEY_ARG_THUMBNAIL_HEIGHT)) {
            // 比率の算出
            int tn_width = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_WIDTH); // 最大幅
            int tn_height = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_HEIGHT); // 最大高さ
            float raito = ImageUtil.getRaito(imgWidth, imgHeight, tn_width, tn_height);
            tn_width = (int) (raito * imgWidth); // 算出サムネイル幅
            tn_height = (int) (raito * imgHeight); // 算出サムネイル高さ
            // 返却予定JSONにサムネイルに写像されるサイズを設定
            callBackJson.put(JSON_KEY_RESULT_THUMNAIL_WIDTH, tn_width);
            callBackJson.put(JSON_KEY_RESULT_THUMNAIL_HEIGHT, tn_height);
          }
          // inputFlg is false when the result carried no input_flg extra or no Intent at all.
          callBackJson.put(JSON_KEY_RESULT_INPUT_FLG, inputFlg);
        }
      } catch (JSONException e) {
        Log.e(TAG, "IEV20004", e.toString());
      }

      if (requestCode == REQUEST_IMAGE_EDIT) {
        imageEditCallBackFunction(callBackJson);
      } else if (requestCode == REQUEST_HAND_WRITE) {
        handWriteCallBackFunction(callBackJson);
      }

    }catch(Exception e){
      Log.e(TAG, "IEV20005", e.toString());
      return false;
    }finally{
      // Runs even after an exception, so the next editImage call is never blocked by this session,
      // and this editor is unregistered from the activity.
      isStarted = false;
      startCancelCount = 0;
      activity.setImageEditorV3(null);
    }
    return true;
  }

  private void imageEditCallBackFunction(JSONObject callBackJson) {
    if(webView != null) {
      final String execJavaScriptStr =
          "javascript:HBS.Edit.V3.imageEditCallback(" + callBackJson.toString() + ");";
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
          webView.loadUrl(execJavaScriptStr);
        }
      });
    }
  }

  /**
   * Same as the image-edit callback, but it calls the page's handWriteCallback function instead.
   */
  private void handWriteCallBackFunction(JSONObject callBackJson) {
    if(webView != null) {
      final String execJavaScriptStr =
          "javascript:HBS.Edit.V3.handWriteCallback(" + callBackJson.toString() + ");";
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
          webView.loadUrl(execJavaScriptStr);
        }
      });
    }
  }

  /**
   * Holds the prepared editor Intent and request code until onStartImageEdit is called. Being a
   * static class, it keeps no reference to ImageEditorV3.
   */
  private static class ImageEditListener implements ImageEditBGListener {
    final Activity activity;
    final Intent intent;
    final int request;
    public ImageEditListener(Activity activity, Intent intent, int request) {
      this.activity = activity;
      this.intent = intent;
      this.request = request;
    }

    @Override
    public void onStartImageEdit() {
      try {
        // Uses the request code so that onActivityResult can route the result; a failure to start
        // is only logged here.
        activity.startActivityForResult(intent, request);
      } catch (Exception e) {
        Log.e(TAG, "IEV20006", e.toString());
      }
    }
  }
}
