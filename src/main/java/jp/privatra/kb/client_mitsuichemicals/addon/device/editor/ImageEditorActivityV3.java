/*
 * Lets the user annotate an image with freehand strokes and shapes, then saves the result as a new
 * JPEG and returns its path through the activity result. onCreate reads the image reference and
 * tool defaults from the launching Intent and validates them. It then posts init to the
 * main-thread handler. init resolves paths and sizes, fits the image to the display, and builds
 * two stacked layers that share one CanvasState: a freehand view and a shape view. It also wires
 * the palette buttons and restores the last tool. On confirmation, finishComplete draws the
 * full-resolution background, scales both layers back up by the inverse of the display scale,
 * writes and registers the file, and sets a result code. finish then persists the tool and
 * sub-menu settings, but only once initialization has completed. When media encryption is on,
 * every image read goes through a decrypting stream, and the saved file is encrypted after its
 * EXIF data is written.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.CipherInputStream;

import jp.privatra.kb.client_mitsuichemicals.CommonMinimumActivity;
import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.CanvasState.Mode;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectFactory;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.TextBox;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ExifUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.EditImageManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 画像に対して描画を行う画面です。
 * <p/>
 * 設定内容は終了時に永続化されます。<br>
 */
public class ImageEditorActivityV3 extends CommonMinimumActivity
        implements EMOnClickListener, ImageEditorActivityIF {

    private static final String TAG = "ImageEditorActivityV3";

    // モードリスト、メニュー関連
    private FrameLayout mainFrame = null;
    /**
     * setPaletteView looks up these three containers, and the option menu and the two-finger
     * gesture toggle them together. isVisibleToolMenu records whether the tool list was open when
     * the option menu hid the palette, so that showing the palette again can reopen it.
     */
    private LinearLayout topMenu = null;
    private LinearLayout paletteView = null;
    private LinearLayout toolMenu = null;
    private boolean isVisibleToolMenu = false;
    // サブメニュー
    private SubMenus subMenus = null;
    /**
     * freeLineView is the freehand layer; on API 29 and above it is the multi-touch subclass.
     * shapeEditorView comes from the layout, spans the whole display and is raised above the
     * freehand layer.
     */
    private ImageEditorView freeLineView = null;
    private ShapeEditorView shapeEditorView = null;
    // サポートクラス
    private CanvasState canvasState;
    /**
     * Created in setImageEditorView and handed to both shapeEditorView and SubMenus, so shape
     * creation and the sub-menus use the same instance.
     */
    private DrawObjectFactory factory = null;
    /**
     * Static, and replaced by every onCreate on the main thread. The deferred runnables and
     * EMDialog post through it, so their work runs on the main looper.
     */
    private static Handler handler = null;
    // 拡大設定
    private float scale = 0.0f;
    // リサイズ撮影に応じた縮小率
    private float resizeScale = 0.0f;
    // 背景画像のファイルパス
    private String imagePath = null;
    // 表示領域サイズ
    private float displayWidth = 0;
    /**
     * displayWidth and displayHeight hold the window size in pixels from setDisplayInfo. They are
     * refreshed on each configuration change before the layers are resized.
     */
    private float displayHeight = 0;
    // 表示用ビットマップ
    private Bitmap imageBitmap = null;
    // リサイズ後のビットマップ
    private Bitmap resizeBitmap = null;
    // 保存用Bitmap
    private Bitmap imageEditBitmap = null;
    // 背景画像用BItmap
    private Bitmap backGroundBmp = null;
    // ビュー領域サイズ
    private float freeLineWidth = 0;
    /**
     * Holds the on-screen size of the freehand layer, which is the background image fitted to the
     * display. On save, multiplying this size by resizeScale gives back roughly the background's
     * pixel size.
     */
    private float freeLineHeight = 0;
    // リニアレイアウトでの配置先
    private int gravity = 0;
    // Intent入力値
    private String orgImagePath = null;
    // 編集画像のファイルパス
    private String editImagePath = null;
    // Intent入力値
    // 写真ID
    private String photoid = "";
    // 保存圧縮率
    private int editImageQuality = 2; // 指定なし（高画質）
    // 編集画像横幅
    private int editImageWidth = 0;
    // 編集画像縦幅
    private int editImageHeight = 0;
    // 背景画像横幅
    private int backGroundImageWidth = 0;
    // 背景画像縦幅
    private int backGroundImageHeight = 0;
    // 電子署名の場合フラグとして使用
    private boolean isSignature = false;
    // Intent引数として役立つHW関連
    private int hwWeight;
    /**
     * Each value/Enable pair is copied from the Intent in onCreate and passed unchanged to
     * SubMenus in setPaletteButtonListener. When an extra is absent, int values read -1, color
     * strings read null and every Enable flag reads true.
     */
    private boolean hwWeightEnable;
    private String hwColor;
    private boolean hwColorEnable;
    // Intent引数として役立つ矩形関連
    private int rectLineWeight;
    /**
     * rectLineWeight and rectBgColor are also checked by isParameterError, which can reject the
     * launch with RESULT_PARAMETER_ERROR.
     */
    private boolean rectLineWeightEnable;
    private String rectLineColor;
    private boolean rectLineColorEnable;
    private String rectBgColor;
    private boolean rectBgColorEnable;
    // Intent引数として役立つ線関連
    private int lineStopMark;
    /**
     * -1 means no end-point style was passed. SubMenus decides what that means.
     */
    private boolean lineStopMarkEnable;
    // Intent引数として役立つテキスト出力関連
    private int textSize;
    private boolean textSizeEnable;
    private String textColor;
    private boolean textColorEnable;
    private String textBgColor;
    private boolean textBgColorEnable;
    // Intent引数として役立つスタンプ
    private ArrayList<String> stamps;
    // thisのコピー
    private ImageEditorActivityV3 activity = null;
    // 出力場所を指定
    public static final String INTENT_EXTRA_DATA_EDIT_IMAGE_PATH = "edit_image_path";
    // 画質
    public static final String INTENT_EXTRA_DATA_EDIT_IMAGE_QUALITY = "edit_image_quality";
    /**
     * In signature mode these are read as the blank canvas size. On success they are also written
     * back to the result Intent, holding the saved image's pixel size.
     */
    public static final String INTENT_EXTRA_DATA_EDIT_IMAGE_WIDTH = "edit_image_width";
    public static final String INTENT_EXTRA_DATA_EDIT_IMAGE_HEIGHT = "edit_image_height";
    // オリジナルファイルパス
    public static final String INTENT_EXTRA_DATA_ORG_PHOTO_PATH = "org_photo_path";
    // 写真ID
    public static final String INTENT_EXTRA_DATA_PHOTO_ID = "photo_id";
    // フリーハンドの太さ を指定
    public static final String INTENT_EXTRA_DATA_HW_WEIGHT = "hwWeight";
    /**
     * Every *_ENABLE key below pairs with the value key just above it. A missing flag reads as
     * true.
     */
    public static final String INTENT_EXTRA_DATA_HW_WEIGHT_ENABLE = "hwWeightEnable";
    // フリーハンドの色 を指定
    public static final String INTENT_EXTRA_DATA_HW_COLOR = "hwColor";
    public static final String INTENT_EXTRA_DATA_HW_COLOR_ENABLE = "hwColorEnable";
    // 矩形の線の太さ を指定。
    public static final String INTENT_EXTRA_DATA_RECT_LINE_WEIGHT = "rectLineWeight";
    public static final String INTENT_EXTRA_DATA_RECT_LINE_WEIGHT_ENABLE = "rectLineWeightEnable";
    // 矩形の線の色 を指定
    public static final String INTENT_EXTRA_DATA_RECT_LINE_COLOR = "rectLineColor";
    public static final String INTENT_EXTRA_DATA_RECT_LINE_COLOR_ENABLE = "rectLineColorEnable";
    // 背景色を指定
    public static final String INTENT_EXTRA_DATA_RECT_BG_COLOR = "rectBgColor";
    public static final String INTENT_EXTRA_DATA_RECT_BG_COLOR_ENABLE = "rectBgColorEnable";
    // 線の端点
    public static final String INTENT_EXTRA_DATA_LINE_STOP_MARK = "lineStopMark";
    public static final String INTENT_EXTRA_DATA_LINE_STOP_MARK_ENABLE = "lineStopMarkEnable";
    // テキストの大きさ
    public static final String INTENT_EXTRA_DATA_TEXT_SIZE = "textSize";
    public static final String INTENT_EXTRA_DATA_TEXT_SIZE_ENABLE = "textSizeEnable";
    // テキストの色
    public static final String INTENT_EXTRA_DATA_TEXT_COLOR = "textColor";
    public static final String INTENT_EXTRA_DATA_TEXT_COLOR_ENABLE = "textColorEnable";
    // 背景色
    public static final String INTENT_EXTRA_DATA_TEXT_BG_COLOR = "textBgColor";
    public static final String INTENT_EXTRA_DATA_TEXT_BG_COLOR_ENABLE = "textBgColorEnable";
    // スタンプ画像
    public static final String INTENT_EXTRA_DATA_STAMPS = "stamps";
    // 入力有無を格納
    public static final String INTENT_EXTRA_DATA_INPUT_FLG = "input_flg";
    // 画像編集 処理正常終了（上書き、新規保存）
    public static final int RESULT_OK = 0;
    // 画像編集 ユーザーキャンセル
    public static final int RESULT_USER_CANCEL = 1;
    // 画像編集 パラメータエラー
    public static final int RESULT_PARAMETER_ERROR = 98;
    // 画像編集 システムエラー（Exception発生時）
    public static final int RESULT_ERROR = 99;
    // 画像編集 編集対象画像が見つからない
    public static final int RESULT_NOT_FOUND_IMAGE = 91;
    // 画像編集 メモリー不足エラー （OutOfMemoryError発生時）
    public static final int RESULT_MEMORY_ERROR = 92;
    // アラートダイアログＩＤ定数
    private static final int DIALOG_ID_EDITIMAGE_OK = 0;
    /**
     * These ids are passed to EMDialog and come back as dialogId in onDialogButtonClicked, where
     * they select the branch to run.
     */
    private static final int DIALOG_ID_EDITIMAGE_CANCEL = 1;
    private static final int DIALOG_ID_EDITIMAGE_DELETE = 2;
    private static final int DIALOG_ID_EDITIMAGE_ERROR = 99;
    // 高画質圧縮率
    private static final int JPEG_QUALITY_SUPER_FINE = 95;
    // 画質設定
    private static final int QUALITY_SUPER_FINE = 1; // 高画質(特高)
    /**
     * Codes passed in the Intent map in finishComplete to JPEG quality 95, 90 or 80. Any other
     * code, including the default of 0 when the extra is absent, falls back to 90.
     */
    private static final int QUALITY_FINE = 2; // 高画質
    private static final int QUALITY_STANDARD = 3; // 標準
    // 保存圧縮率
    private static final int JPEG_QUALITY_FINE = 90;
    private static final int JPEG_QUALITY_STANDARD = 80;
    // 初期化完了済みフラグ。Finish処理でプロセスキル後もSharedPreferenceに値を設定しないようにするためのフラグです。
    private boolean completesInitialization;
    // 選択中ツールのID
    private int selectedToolID;
    // 選択中ツールのアイコン
    private int selectedToolDrawableID;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[Called] onCreate()");
        super.onCreate(savedInstanceState);

        // Reset on every create, and set only at the end of init. Any finish before then
        // (parameter rejection, process-kill redirect, failures inside setImageData) skips writing
        // tool settings to preferences.
        completesInitialization = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE stops the window contents from appearing in screenshots and on non-secure
        // displays while the image is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // From Android O the layout is inflated by hand, so that autofill can be disabled on the
        // view tree before it becomes the content view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setContentView(R.layout.imageeditor_v3);
        } else {
            View layout = getLayoutInflater().inflate(R.layout.imageeditor_v3, null);
            AutofillSetting.disableAutofill(layout);
            setContentView(layout);
        }

        mainFrame = (FrameLayout) findViewById(R.id.freeline_frame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // activity gives the anonymous listeners below a reference to this instance. The Handler
        // binds to the main looper because onCreate runs on the main thread.
        activity = this;
        handler = new Handler();

        // isProcessKill has already started another activity and called finish when it returns
        // true, so all Intent reading and setup is skipped.
        if (!isProcessKill()) {
            // プロセスキルからの復帰に備えその時はこの先の処理を行わないようにしています。
            // プロセスキルの場合は参照するべきSharedPreferenceがない為崩れますので。

            //  saveレベルの設定
            int extraqua = getIntent()
                    .getIntExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_QUALITY, 0);
            editImageQuality = extraqua;

            editImageWidth = getIntent().getIntExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_WIDTH, 0);
            editImageHeight = getIntent().getIntExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_HEIGHT, 0);

            orgImagePath = getIntent().getStringExtra(INTENT_EXTRA_DATA_ORG_PHOTO_PATH);
            photoid = getIntent().getStringExtra(INTENT_EXTRA_DATA_PHOTO_ID);

            // When extras are absent, ints stay at -1 and strings at null; no range check happens
            // here except the rectangle pair checked next.
            hwWeight = getIntent().getIntExtra(INTENT_EXTRA_DATA_HW_WEIGHT, -1);
            hwWeightEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_HW_WEIGHT_ENABLE, true);
            hwColor = getIntent().getStringExtra(INTENT_EXTRA_DATA_HW_COLOR);
            hwColorEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_HW_COLOR_ENABLE, true);

            rectLineWeight = getIntent().getIntExtra(INTENT_EXTRA_DATA_RECT_LINE_WEIGHT, -1);
            rectLineWeightEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_RECT_LINE_WEIGHT_ENABLE, true);
            rectLineColor = getIntent().getStringExtra(INTENT_EXTRA_DATA_RECT_LINE_COLOR);
            rectLineColorEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_RECT_LINE_COLOR_ENABLE, true);
            rectBgColor = getIntent().getStringExtra(INTENT_EXTRA_DATA_RECT_BG_COLOR);
            rectBgColorEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_RECT_BG_COLOR_ENABLE, true);

            lineStopMark = getIntent().getIntExtra(INTENT_EXTRA_DATA_LINE_STOP_MARK, -1);
            lineStopMarkEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_LINE_STOP_MARK_ENABLE, true);

            textSize = getIntent().getIntExtra(INTENT_EXTRA_DATA_TEXT_SIZE, -1);
            textSizeEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_TEXT_SIZE_ENABLE, true);
            textColor = getIntent().getStringExtra(INTENT_EXTRA_DATA_TEXT_COLOR);
            textColorEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_TEXT_COLOR_ENABLE, true);
            textBgColor = getIntent().getStringExtra(INTENT_EXTRA_DATA_TEXT_BG_COLOR);
            textBgColorEnable = getIntent().getBooleanExtra(INTENT_EXTRA_DATA_TEXT_BG_COLOR_ENABLE, true);

            stamps = getIntent().getStringArrayListExtra(INTENT_EXTRA_DATA_STAMPS);

            // Runs before any view is built, using only the rectangle fields just read.
            boolean parameter_err = isParameterError();

            if (parameter_err) {
                //エラー返却
                Intent intent = activity.getIntent();
                setResult(RESULT_PARAMETER_ERROR, intent);
                finish();
            }

            // タッチ時に画面ロック処理を呼び出す
            mainFrame.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WebViewActivity.startScreenLock();
                    return false;
                }
            });

            // The background thread does nothing but post init to the main-thread handler. init
            // therefore runs on the main thread in a later looper message, after this onCreate
            // call has returned.
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    };
                    handler.post(run);
                }
            };
            new Thread(r).start();
        }
    }

    /*
     *  引数の事前確認
     */
    private boolean isParameterError() {
        // Starts as an error and clears it case by case. Weight 0 with a "none" background in any
        // case stays an error. Example: weight absent (-1) with no background extra (null) skips
        // both "none" checks and passes. Weight 0 with background "green" falls to preferences; a
        // store with no rectBgColor reads Color.GRAY and still fails.
        boolean isErr = true;
        // Any non-zero weight, including the absent -1, takes this branch. The comparison with
        // "none" here is case-sensitive.
        if (rectLineWeight != 0) {
            if ("none".equals(rectBgColor)) {
                boolean flg = specifiesLineWeight(rectLineWeight);

                if (flg) {
                    isErr = false;
                } else {
                    // Intentで線の太さが不適切な場合はSharedPreferencesの値を確認する
                    try {
                        EMSharedPreference sharedPreference =
                                SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");

                        // 矩形の線の太さ
                        int value = sharedPreference.getInt("rectLineSize", -1);
                        // The read falls back to -1 when the key is missing, so any readable store
                        // clears the error unless it holds exactly Integer.MIN_VALUE. An exception
                        // from the store leaves the error in place.
                        if(value != Integer.MIN_VALUE) {
                            isErr = false;
                        }
                    } catch (Exception e) {
                        // 取得できない場合はエラーのまま
                    }
                }
            } else {
                isErr = false;
            }
        } else {
            // 線の太さが0で背景がnone以外の場合は背景色を確認する
            if (!"none".equalsIgnoreCase(rectBgColor)) {
                boolean spColor = specifiesColor(rectBgColor);

                if (spColor) {
                    isErr = false;
                } else {
                    //色が不適切である場合はSharedPreferencesの値を確認する
                    try {
                        EMSharedPreference sharedPreference =
                                SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                        int value = sharedPreference.getInt("rectBgColor", Color.GRAY);
                        // 0 and the Color.GRAY fallback both count as no usable background, so the
                        // launch is rejected.
                        if (value == 0 || value == Color.GRAY) {
                            //色が無色あるいは既定値である場合はエラーとみなす
                            isErr = true;
                        } else {
                            //正常とする
                            isErr = false;
                        }
                    } catch (Exception e) {
                        // 取得できない場合はエラーのまま
                    }
                }
            }
        }
        return isErr;
    }

    /**
     * Accepts 1 through 5 only. Zero, negatives and 6 or more return false.
     */
    private boolean specifiesLineWeight(int value) {
        return (value > 0 && value < 6);
    }

    /**
     * Returns true for black, white, red, blue or yellow in any letter case. Null and every other
     * string return false.
     */
    private boolean specifiesColor(String value) {
        boolean ret = false;
        if (value != null) {
            if (value.equalsIgnoreCase("black")) {
                ret = true;
            } else if (value.equalsIgnoreCase("white")) {
                ret = true;
            } else if (value.equalsIgnoreCase("red")) {
                ret = true;
            } else if (value.equalsIgnoreCase("blue")) {
                ret = true;
            } else if (value.equalsIgnoreCase("yellow")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 基礎設定
     */
    private void init() {
        // The order matters. The display size must be known before setImageEditorParameter
        // computes the scale; the views need that scale; the palette needs the views, canvasState
        // and factory. If setImageData returns false, nothing is built, yet
        // completesInitialization is still set to true.
        Log.d(TAG, "[Called] init()");
        try {
            // 表示領域サイズ取得
            setDisplayInfo();
            if (setImageData()) {
                // 画面設定値取得
                setImageEditorParameter();
                // ImageEditorViewの設定
                setImageEditorView();
                // パレットビテューを設定
                setPaletteView();
                // パレットボタンに対するリスナーを設定
                setPaletteButtonListener();
            }
            // 初期化完了
            completesInitialization = true;

        } catch (Exception e) {
            // Any Exception during setup returns RESULT_ERROR. OutOfMemoryError is an Error, not
            // an Exception, so the separate catch below is needed to return RESULT_MEMORY_ERROR
            // instead.
            e.printStackTrace();
            Log.e(TAG, "IEA30012", e.toString());
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_ERROR, intent);
            finish();

        } catch (OutOfMemoryError e) {
            // Bitmap allocation at image or display size is the most likely source of this error
            // during setup.
            Log.e(TAG, "IEA30001", e.toString());
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_MEMORY_ERROR, intent);
            finish();
        }
    }

    /**
     * 表示領域の設定
     */
    @SuppressWarnings("deprecation")
    private void setDisplayInfo() {
        Log.d(TAG, "[Called] setDisplayInfo()");
        // ディスプレイの情報の取得
        Point displaySize = new Point();
        // Fills the Point with the default display's usable size in pixels, for its current
        // rotation. This is the area the image is fitted to.
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        // 表示画面サイズ
        displayWidth = displaySize.x;
        displayHeight = displaySize.y;

        Log.d(TAG, "displaySize:" + displaySize);
    }

    /**
     * データ設定
     *
     * @return ImageEditorView.create()可否
     * @throws Exception パラメータエラー
     */
    @SuppressLint("DefaultLocale")
    private boolean setImageData() throws Exception {
        // Chooses between signature mode, where there is no background image and the canvas has
        // the requested size, and normal mode. It fills imagePath, editImagePath and the
        // background size. Returns true only when a background size was obtained. Most false paths
        // have already set a result code and called finish, and init then builds nothing.
        Log.d(TAG, "[Called] setImageData()");
        boolean result = false;

        // 画像の取得
        if (orgImagePath == null || orgImagePath.length() == 0) {
            // 画像が空の場合は電子署名モード
            if (editImageWidth <= 0 || editImageHeight <= 0) {
                //幅と高さの取得は失敗した
                editImageWidth = 640;
                editImageHeight = 480;
            }
            isSignature = true;

        } else {
            // 通常モード
            Uri uri = Uri.parse(orgImagePath);
            EditImageManager editimagemanager = EditImageManager.getInstance(activity);
            // In the returned record, indexes 1 and 2 are parsed as width and height, and index 7
            // is the original image URI. A non-numeric size throws NumberFormatException, which
            // init reports as RESULT_ERROR.
            String[] dataitems = editimagemanager.getDataItems(uri);
            if (dataitems != null) {
                //入力データパスの変更
                editImagePath = getImagePath(uri);
                // An empty path means getImagePath has already set RESULT_NOT_FOUND_IMAGE and
                // called finish.
                if(editImagePath.length() == 0){
                    return false;
                }

                // オリジナル画像の取得
                orgImagePath = dataitems[7];
                if (orgImagePath == null || orgImagePath.length() == 0) {
                    // 画像が空の場合は電子署名モード
                    isSignature = true;
                } else {
                    // 通常モード
                    uri = Uri.parse(orgImagePath);
                    imagePath = getImagePath(uri);
                }
                // The recorded size overrides any width and height passed in the Intent.
                editImageWidth = Integer.parseInt(dataitems[1]);
                editImageHeight = Integer.parseInt(dataitems[2]);

            } else {
                MediaManager mediamanager = MediaManager.getInstance(activity);
                dataitems = mediamanager.getDataItems(uri);
                if (dataitems != null) {
                    //入力データパスの変更
                    imagePath = getImagePath(uri);

                    editImageWidth = Integer.parseInt(dataitems[1]);
                    editImageHeight = Integer.parseInt(dataitems[2]);
                } else {
                    // Neither manager knows the URI, so the result is RESULT_NOT_FOUND_IMAGE.
                    // result stays false, because imagePath and isSignature are both unset.
                    Intent intent = activity.getIntent();
                    setResult(RESULT_NOT_FOUND_IMAGE, intent);
                    finish();

                    String uri_str = "";
                    if (uri != null) {
                        uri_str = uri.toString();
                    }
                    Log.e(TAG, "IEA30002", uri_str);
                }
            }
        }

        // 背景画像のサイズを取得する。
        // 電子署名モードであれば画像パスがないのでifでくくっておく。
        if (imagePath != null && imagePath.length() != 0) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // With encrypted media the bounds-only decode is not used. The whole image is
            // decrypted and decoded just to read its size, then recycled at once. A null decode
            // returns RESULT_ERROR, and result stays false.
            if (MediaManagerUtil.isMediaEncrypt) {
                CipherInputStream cis = null;
                try {
                    EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                    // 暗号化用Inputstream取得
                    cis = encMediaData.getDecryptInputStream(new FileInputStream(new File(imagePath)));

                    option.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeStream(cis, null, option);
                    if (bmp != null) {
                        backGroundImageWidth = bmp.getWidth();
                        backGroundImageHeight = bmp.getHeight();
                        bmp.recycle();
                        result = true;
                    } else {
                        //エラー返却
                        Intent intent = activity.getIntent();
                        setResult(RESULT_ERROR, intent);
                        finish();
                    }
                } finally {
                    if (cis != null) {
                        try {
                            cis.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IEA30017", e.toString());
                        }
                    }
                }
            } else {
                // Plain files are measured with inJustDecodeBounds, which fills outWidth and
                // outHeight without allocating pixels. An unreadable file leaves both at -1, yet
                // result still becomes true.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, option);
                backGroundImageWidth = option.outWidth;
                backGroundImageHeight = option.outHeight;
                result = true;
            }
        } else {
            // In signature mode the background is exactly the requested canvas size, so
            // resizeScale later maps the layers back to that size.
            if (isSignature) {
                // 電子署名の場合はパラメータでもらったものをそのまま入れる。
                backGroundImageWidth = editImageWidth;
                backGroundImageHeight = editImageHeight;
                result = true;
            }
        }
        return result;
    }

    private String getImagePath(Uri uri) {
        Log.d(TAG, "[Called] getImagePath()");
        String result = "";
        String path = uri.toString();

        String ext_value = EMAddonSetting.LOCAL_IMAGE_PATH;
        if (path != null) {
            if (path.toLowerCase().startsWith(ext_value + "content://")) {
                uri = Uri.parse(path.substring(ext_value.length()));
            } else if (path.toLowerCase().startsWith(ext_value)) {

                // A null uri skips the ContentResolver query below. It also means any failure log
                // below records an empty string instead of the URI.
                uri = null; // ContentResolverでは検索しない
                String str = path.substring(ext_value.length());
                result = MediaManagerUtil.getImageDirectryPath(activity) + "/" + str;
            }
        }

        if (uri != null) {
            ContentResolver cr = getContentResolver();
            Cursor mCursor = cr.query(uri, null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    // Reads the DATA column of the first row, the file path the content provider
                    // records for the image.
                    int dataIndex = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = mCursor.getString(dataIndex);
                }
                mCursor.close();
            }
        }

        // When no prefix matched and the query returned no row, the result stays empty. This sets
        // RESULT_NOT_FOUND_IMAGE and calls finish, but the empty string is still returned, so
        // callers must check it.
        if (result.length() == 0) {
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_NOT_FOUND_IMAGE, intent);

            finish();

            String uri_str = "";
            if (uri != null) {
                uri_str = uri.toString();
            }
            Log.e(TAG, "IEA30003", uri_str);
        }

        return result;
    }

    /**
     * 画面設定値取得
     */
    private void setImageEditorParameter() {
        // Fits the background into the display while keeping its aspect ratio. scale maps image
        // pixels to screen pixels, and resizeScale is its inverse, used on save. gravity centers
        // the layer along the axis left with spare room. The branch follows the rotation code, not
        // which side of the display is longer.
        Log.d(TAG, "[Called] setImageEditorParameter()");
        float imageWidth = backGroundImageWidth;
        float imageHeight = backGroundImageHeight;
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // 表示倍率
                scale = displayWidth / imageWidth;
                freeLineWidth = displayWidth;
                freeLineHeight = scale * imageHeight;
                // リサイズ用の縮小率(撮影したのは大きい画像だが表示する場合は小さく表示するのでリサイズさせるための縮小率を求める)
                resizeScale = imageWidth / displayWidth;
                gravity = Gravity.CENTER_VERTICAL;
                // Fitting the width overflowed the height, so the height is fitted instead.
                // Example: image 1000x3000 on 1080x1920 first gives 1080x3240. It then becomes
                // scale 0.64, a layer of 640x1920 and resizeScale 1.5625, centered horizontally.
                if (freeLineHeight > displayHeight) {
                    // 縦方向の幅に画像を合わせる場合
                    scale = displayHeight / imageHeight;
                    freeLineWidth = scale * imageWidth;
                    freeLineHeight = displayHeight;
                    resizeScale = imageHeight / displayHeight;
                    gravity = Gravity.CENTER_HORIZONTAL;
                }
                break;
            default:
                // For ROTATION_90 and ROTATION_270 the height is fitted first. Example: display
                // 1920x1080 and image 4000x3000 give scale 0.36, a layer of 1440x1080 and
                // resizeScale of about 2.78. A wider image that would overflow falls back to
                // fitting the width.
                scale = displayHeight / imageHeight;
                freeLineHeight = displayHeight;
                freeLineWidth = scale * imageWidth;
                // リサイズ用の縮小率
                resizeScale = imageHeight / displayHeight;
                gravity = Gravity.CENTER_HORIZONTAL;
                if (freeLineWidth > displayWidth) {
                    // 横方向の幅に画像を合わせる場合
                    scale = displayWidth / imageWidth;
                    freeLineHeight = scale * imageHeight;
                    freeLineWidth = displayWidth;
                    resizeScale = imageWidth / displayWidth;
                    gravity = Gravity.CENTER_VERTICAL;
                }
                break;
        }

        Log.d(TAG, "display:[" + displayWidth + ", " + displayHeight + "], freeLineView:["
                + freeLineWidth + ", " + freeLineHeight + "]");
    }

    /**
     * ImageEditorViewの設定
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    private void setImageEditorView() {
        // Builds both layers over one shared CanvasState. The freehand view is sized to the fitted
        // image and centered using gravity. The shape view spans the whole display and is given
        // both sizes. Its parent is brought to the front, so shapes draw above the freehand layer.
        Log.d(TAG, "[Called] setImageEditorView()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            freeLineView = new ImageEditorViewForMultiTouch(this, true);
        } else {
            freeLineView = new ImageEditorView(this, true);
        }
        // 他の描画リソースとの連携を行うキャンバスを生成
        canvasState = new CanvasState();
        // Viewへキャンバスのセット
        freeLineView.setCanvasState(canvasState);

        //フリーハンドのスクリーンサイズを登録
        freeLineView.setScreenSize((int) freeLineWidth, (int) freeLineHeight);

        LayoutParams params = new LayoutParams((int) freeLineWidth, (int) freeLineHeight);
        freeLineView.setLayoutParams(params);
        // MultiTouch処理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((ImageEditorViewForMultiTouch)freeLineView).setMultiTouchListener(new ImageEditorViewMultiTouchListener() {
                @Override
                public boolean onMultiTouch(MotionEvent event) {
                    if(event.getPointerCount()==2){
                        // 2本目の指が離れた時にパレットの表示を切り替える
                        if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                            changePaletteView();
                        }
                    }
                    return false;
                }
            });
        }

        LinearLayout freeLineLayout = new LinearLayout(this);
        freeLineLayout.setGravity(gravity);
        freeLineLayout.addView(freeLineView);
        mainFrame.addView(freeLineLayout);

        shapeEditorView = (ShapeEditorView) findViewById(R.id.shapeEditorView);
        shapeEditorView.setCanvasState(canvasState);
        //shapeEditorViewのスクリーンサイズを登録
        shapeEditorView.setScreenSize((int) displayWidth, (int) displayHeight, (int) freeLineWidth, (int) freeLineHeight);

        LayoutParams s_params = new LayoutParams((int) displayWidth, (int) displayHeight);
        shapeEditorView.setLayoutParams(s_params);
        LinearLayout shapeEditorLayout = (LinearLayout) shapeEditorView.getParent();
        shapeEditorLayout.bringToFront();
        shapeEditorLayout.setGravity(gravity);

        factory = new DrawObjectFactory();
        shapeEditorView.setFactory(factory);
        // 元画像描画
        if (editImagePath != null) {
            String path = editImagePath;

            Bitmap bitmap = null;

            CipherInputStream cis = null;
            try {
                if (MediaManagerUtil.isMediaEncrypt) {
                    EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                    cis = encMediaData.getDecryptInputStream(new FileInputStream(new File(path)));
                    bitmap = BitmapFactory.decodeStream(cis);
                } else {
                    bitmap = BitmapFactory.decodeFile(path);
                }
            } catch (Exception e) {
                Log.e(TAG, "IEA30013", e.toString());
            } finally {
                if (cis != null) {
                    try {
                        cis.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IEA30014", "cis.close() e=" + e.toString());
                    }
                }
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // ビットマップ化
            imageBitmap = Bitmap.createBitmap((int) freeLineWidth, (int) freeLineHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imageBitmap);
            Paint paint = new Paint();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, matrix, paint);
            } else {
                Log.e(TAG, "IEA30015", "bitmap is null");
            }

            // Below API 29 the full-size decoded source is recycled at once, because only the
            // scaled copy is kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && bitmap != null) {
                // 読み込んだ元画像を解放
                bitmap.recycle();
            }

            freeLineView.setBitmap(imageBitmap);
        }
    }

    /**
     * ImageEditorViewの設定変更
     */
    private void changeImageEditorView() {
        // Reruns the sizing steps for the new window size, then resizes both layers with the new
        // gravity. isConfigurationChanged and onConfigurationChanged tell each view; how existing
        // content is rescaled is left to those views.
        Log.d(TAG, "[Called] changeImageEditorView()");
        // 表示領域サイズ取得
        setDisplayInfo();
        // 画面設定値取得
        setImageEditorParameter();
        // freeLineViewの表示領域サイズ変更
        freeLineView.isConfigurationChanged(true);
        LinearLayout fl = (LinearLayout) freeLineView.getParent();
        fl.setGravity(gravity);
        LayoutParams fl_params = new LayoutParams((int) freeLineWidth, (int) freeLineHeight);
        freeLineView.setLayoutParams(fl_params);
        // shapeEditorViewの表示領域サイズ変更
        LinearLayout sl = (LinearLayout) shapeEditorView.getParent();
        sl.setGravity(gravity);
        LayoutParams sl_params = new LayoutParams((int) displayWidth, (int) displayHeight);
        shapeEditorView.setLayoutParams(sl_params);
        shapeEditorView.onConfigurationChanged((int) displayWidth, (int) displayHeight, (int) freeLineWidth, (int) freeLineHeight);
    }

    /**
     * パレットビュー
     */
    private void setPaletteView() {
        // Each bringToFront moves a view to the top of its parent's stacking order, so later calls
        // end up higher. The menus stay above the layers that setImageEditorView added earlier.
        Log.d(TAG, "[Called] setPaletteView()");
        // メニューの表示
        topMenu = (LinearLayout) findViewById(R.id.top_menu);
        topMenu.bringToFront();
        paletteView = (LinearLayout) findViewById(R.id.paletteView);
        paletteView.bringToFront();
        toolMenu = (LinearLayout) findViewById(R.id.select_tool_menu);
        toolMenu.bringToFront();
        // サブメニュー
        subMenus = new SubMenus(this, canvasState, factory);
        // 基本設定を行う
        subMenus.init();

        freeLineView.setSubMenus(subMenus);
        shapeEditorView.setSubMenus(subMenus);
    }

    /**
     * パレットボタンに対するリスナーを設定
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setPaletteButtonListener() {
        // OK, cancel, trash and all-clear use touch listeners. Each button is shown activated
        // while pressed, its action runs on ACTION_UP, and returning true consumes the whole
        // gesture. Tool, setting and select use plain click listeners.
        Log.d(TAG, "[Called] setPaletteButtonListener()");
        final EditText editText = (EditText) activity.findViewById(R.id.editTextView);

        // 「OK」ボタン
        final ImageButton ok = (ImageButton) findViewById(R.id.ok_button);
        ok.setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On press, sub-menus are closed and the button is highlighted. On release, the
                // save confirmation opens; its answer arrives in onDialogButtonClicked with
                // DIALOG_ID_EDITIMAGE_OK.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setInvisibleAllSubMenu();
                        setAllMenuButtonDeselected();
                        v.setActivated(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setActivated(false);
                        EMDialog d =
                                new EMDialog(activity, handler, activity,
                                        DIALOG_ID_EDITIMAGE_OK, "完了",
                                        "保存して終了しますか？",
                                        8);
                        d.postShowDialog();
                        WebViewActivity.startScreenLock();
                        break;
                }
                return true;
            }

        });

        // 「キャンセル」ボタン
        final ImageButton cancel = (ImageButton) findViewById(R.id.cancel_button);
        // Same press and release handling as OK, but the dialog id routes a positive answer to the
        // RESULT_USER_CANCEL branch.
        cancel.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setInvisibleAllSubMenu();
                        setAllMenuButtonDeselected();
                        v.setActivated(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setActivated(false);
                        EMDialog d = new EMDialog(activity, handler, activity,
                                DIALOG_ID_EDITIMAGE_CANCEL,
                                "キャンセル",
                                "入力内容を破棄して終了しますか？",
                                8);
                        d.postShowDialog();
                        WebViewActivity.startScreenLock();
                        break;
                }
                return true;
            }
        });

        // 「ツール」ボタン
        final ImageButton toolButton = (ImageButton) findViewById(R.id.tool_button);
        // setInvisibleAllSubMenu always hides the tool list. The first branch therefore only
        // closes it, and the second reopens it alone with the tool button highlighted.
        toolButton.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // Clearing the text field's focus runs its focus listener. That listener hides the
                // keyboard and copies any typed text into a focused TextBox before the menus
                // change.
                editText.clearFocus();
                setAllMenuButtonDeselected();
                // 表示される場合
                if (toolMenu.getVisibility() == View.VISIBLE) {
                    setInvisibleAllSubMenu();
                } else {
                    setInvisibleAllSubMenu();
                    v.setActivated(true);
                    toolMenu.setVisibility(View.VISIBLE);
                }

                WebViewActivity.startScreenLock();
            }

        });

        // 「設定」ボタン
        final ImageButton settingButton = (ImageButton) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                WebViewActivity.startScreenLock();
                editText.clearFocus();
                setAllMenuButtonDeselected();
                // 表示される場合
                ViewGroup currentSubMenu = subMenus.getCurrentSubMenu();
                if (currentSubMenu == null) {
                    setInvisibleAllSubMenu();
                } else {
                    if (currentSubMenu.getVisibility() == ViewGroup.VISIBLE) {
                        setInvisibleAllSubMenu();
                    } else {
                        setInvisibleAllSubMenu();
                        currentSubMenu.setVisibility(ViewGroup.VISIBLE);
                        currentSubMenu.bringToFront();
                        v.setActivated(true);
                    }
                }

            }
        });

        // 「ゴミ箱」ボタン
        final ImageButton trashcanButton = (ImageButton) findViewById(R.id.trashcan_button);
        // Deletes the focused shape on release. The button is then disabled until other code
        // enables it again.
        trashcanButton.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setInvisibleAllSubMenu();
                        setAllMenuButtonDeselected();
                        trashcanButton.setActivated(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        shapeEditorView.deleteFocusedObj();
                        trashcanButton.setEnabled(false);
                        trashcanButton.setActivated(false);
                        WebViewActivity.startScreenLock();
                        break;
                }
                return true;
            }
        });
        // Starts disabled because nothing is focused when the editor opens.
        trashcanButton.setEnabled(false);

        // 「選択」ボタン
        final ImageButton selectButton = (ImageButton) findViewById(R.id.select_button);
        selectButton.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                editText.clearFocus();
                setInvisibleAllSubMenu();
                setAllMenuButtonDeselected();
                selectButton.setActivated(true);
                // Switches the shared CanvasState to SELECT, so touches pick existing shapes
                // instead of creating new ones.
                canvasState.setMode(Mode.SELECT);
                WebViewActivity.startScreenLock();
            }
        });
        selectButton.setEnabled(false);

        // 「全消去」ボタン
        final ImageButton allclear = (ImageButton) findViewById(R.id.allclear_button);
        allclear.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setInvisibleAllSubMenu();
                        setAllMenuButtonDeselected();
                        allclear.setActivated(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The freehand clear is posted to run in a later main-thread message. The
                        // shape layer is cleared immediately, and its focused object is dropped,
                        // so the trash button is disabled.
                        final Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                Runnable run = new Runnable() {
                                    @Override
                                    public void run() {
                                        freeLineView.clearView();
                                    }
                                };
                                handler.post(run);
                            }
                        };
                        new Thread(r).start();
                        shapeEditorView.clearAll();
                        shapeEditorView.deleteFocusedObj();
                        trashcanButton.setEnabled(false);
                        allclear.setActivated(false);
                        WebViewActivity.startScreenLock();
                        break;
                }
                return true;
            }
        });

        // ツールに対するサブボタン
        setToolSubMenu();
        subMenus.setAllSubMenu(stamps);

        // View選択 2
        freeLineView.isWrite(true);
        // The resource value is only a fallback. When preferences can be read, the stored tool
        // decides instead: the eraser turns writing off, and every other tool turns it on.
        boolean isWrite = getResources().getBoolean(R.bool.imageeditor_init_iswrite);
        selectedToolID = R.id.free_hand;
        selectedToolDrawableID = R.drawable.tegaki_freeline_selector;
        try {
            EMSharedPreference sharedPreference =
                    SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");

            // The tool and icon are saved as resource ids by finish. When nothing is stored, both
            // default to the free-hand tool.
            int toolid = sharedPreference.getInt("imageedit_tool", R.id.free_hand);
            selectedToolID = toolid;
            int drawableid = sharedPreference.getInt("imageedit_tool_drawable", R.drawable.tegaki_freeline_selector);
            selectedToolDrawableID = drawableid;

            if (selectedToolID != R.id.eraser_button) {
                isWrite = true;
            } else {
                isWrite = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "IEA30004", e.toString());
        }

        if (isWrite) {
            freeLineView.isWrite(true);
        } else {
            freeLineView.isWrite(false);
        }

        // 「引数による設定」
        subMenus.setInitHandWriteValues(hwWeight, hwWeightEnable, hwColor, hwColorEnable);
        subMenus.setInitRectValues(rectLineWeight, rectLineWeightEnable, rectLineColor, rectLineColorEnable, rectBgColor, rectBgColorEnable);
        subMenus.setInitLineValues(lineStopMark, lineStopMarkEnable);
        subMenus.setInitTextValues(textSize, textSizeEnable, textColor, textColorEnable, textBgColor, textBgColorEnable);
        subMenus.setInitStampValues();

        // Clears every highlight before selectTool marks the restored tool.
        setAllMenuButtonDeselected();
        setAllToolMenuButtonDeselected();

        // View選択
        View tool = findViewById(selectedToolID);
        // The tool button's tag must be a String. That tag becomes the CanvasState type and picks
        // the initial settings panel. resetMode then runs with that type already set.
        canvasState.setType((String) tool.getTag());
        subMenus.setInitialSubMenu((String) tool.getTag());
        selectTool(tool, selectedToolDrawableID);
        canvasState.resetMode(activity);

        // フォーカスがあたった時にキーボード表示、外れた時にキーボード非表示
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (hasFocus) {
                        // キーボードを表示
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        // キーボードを非表示
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // エディットテキストを非表示
                        v.setVisibility(View.INVISIBLE);
                        // When the field loses focus, the text belongs to the focused shape if
                        // that shape is a TextBox. Any other focused object ignores the typed
                        // text.
                        DrawObject drawObj = canvasState.getFocusedObj();
                        Log.d(TAG, "focusedObj:" + drawObj);
                        // TextBoxの場合は、テキストを設定して、画面を更新する
                        if (drawObj instanceof TextBox) {
                            TextBox textBox = (TextBox) drawObj;
                            textBox.setText(editText.getText().toString());
                            shapeEditorView.invalidate();
                        }
                    }
                } else {
                    Log.e(TAG, "InputMethodManager is null");
                }
            }
        });

    }

    /**
     * パレットボタンの選択状態が全て選択されていない状態にします。
     */
    private void setAllMenuButtonDeselected() {
        // Clears the activated highlight on the seven palette buttons. Their enabled state is not
        // touched.
        findViewById(R.id.ok_button).setActivated(false);
        findViewById(R.id.cancel_button).setActivated(false);
        findViewById(R.id.tool_button).setActivated(false);
        findViewById(R.id.setting_button).setActivated(false);
        findViewById(R.id.trashcan_button).setActivated(false);
        findViewById(R.id.select_button).setActivated(false);
        findViewById(R.id.allclear_button).setActivated(false);
    }

    /**
     * すべてのサブメニューを非表示にします。
     */
    private void setInvisibleAllSubMenu() {
        // Hides the tool list and every settings panel. isVisibleToolMenu is left as it was.
        toolMenu.setVisibility(View.INVISIBLE);
        subMenus.setInvisibleAllSubMenu();
    }

    /**
     * ツールに対するサブメニュー設定
     */
    private void setToolSubMenu() {
        // A single listener serves all eight tool buttons and switches on the view id. Eraser and
        // free hand use FREE_HAND mode and differ only in the write flag. Shapes use
        // WAIT_FOR_CREATION plus a type name. Any choice then closes the tool list, drops the
        // focused object, disables trash and redraws.
        View.OnClickListener onClickShapeButton = new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.eraser_button:
                        freeLineView.isWrite(false);
                        canvasState.setMode(Mode.FREE_HAND);
                        subMenus.setEraserMenuForCurrentSubMenu();
                        selectTool(v, R.drawable.tegaki_erase_selector);
                        break;
                    case R.id.free_hand:
                        freeLineView.isWrite(true);
                        canvasState.setMode(Mode.FREE_HAND);
                        subMenus.setFreeHandMenuForCurrentSubMenu();
                        selectTool(v, R.drawable.tegaki_freeline_selector);
                        break;
                    case R.id.shape_circle:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("Oval");
                        subMenus.setRectangleOvalMenuForCurrentSubMenu();
                        // Only shows the limit dialog when the shape layer reports its limit is
                        // reached. The mode and type set above stay in force either way.
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_oval_selector);
                        break;
                    case R.id.shape_rectangle:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("Rectangle");
                        subMenus.setRectangleOvalMenuForCurrentSubMenu();
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_rect_selector);
                        break;
                    case R.id.shape_line:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("Line");
                        subMenus.setLineMenuForCurrentSubMenu();
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_line_selector);
                        break;
                    case R.id.shape_arraw:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("Arrow");
                        subMenus.setArrowMenuForCurrentSubMenu();
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_arrow_selector);
                        break;
                    case R.id.shape_text:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("TextBox");
                        subMenus.setTextBoxMenuForCurrentSubMenu();
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_text_selector);
                        break;
                    case R.id.stamp:
                        canvasState.setMode(Mode.WAIT_FOR_CREATION);
                        canvasState.setType("Stamp");
                        subMenus.setStampMenuForCurrentSubMenu();
                        checkObjectNum();
                        selectTool(v, R.drawable.tegaki_stamp_selector);
                        break;
                }
                toolMenu.setVisibility(View.INVISIBLE);
                canvasState.setFocusedObj(null);
                ImageButton trashCan = (ImageButton) activity.findViewById(R.id.trashcan_button);
                trashCan.setEnabled(false);
                shapeEditorView.invalidate();
            }
        };
        findViewById(R.id.free_hand).setOnClickListener(onClickShapeButton);
        findViewById(R.id.shape_circle).setOnClickListener(onClickShapeButton);
        findViewById(R.id.shape_rectangle).setOnClickListener(onClickShapeButton);
        findViewById(R.id.shape_line).setOnClickListener(onClickShapeButton);
        findViewById(R.id.shape_arraw).setOnClickListener(onClickShapeButton);
        findViewById(R.id.shape_text).setOnClickListener(onClickShapeButton);
        findViewById(R.id.stamp).setOnClickListener(onClickShapeButton);
        findViewById(R.id.eraser_button).setOnClickListener(onClickShapeButton);
    }

    /**
     * ツールメニューのボタンを選択状態にします。
     *
     * @param v    ボタン
     * @param resId リソースID
     */
    private void selectTool(View v, int resId) {
        // Mirrors the chosen tool's icon onto the tool button and records the id and icon. finish
        // stores these for the next launch.
        setAllToolMenuButtonDeselected();
        v.setActivated(true);
        ImageButton tool = (ImageButton) findViewById(R.id.tool_button);
        tool.setImageResource(resId);
        // ツールボタンは画像のみ変更し、選択状態にはしない。
        tool.setActivated(false);
        // 選択中のものを保持しておく
        selectedToolID = v.getId();
        selectedToolDrawableID = resId;

    }

    /**
     * ツールメニューのボタンの選択状態をすべて非選択状態にします。
     */
    private void setAllToolMenuButtonDeselected() {
        // Clears the highlight on all eight buttons in the tool list.
        findViewById(R.id.free_hand).setActivated(false);
        findViewById(R.id.shape_circle).setActivated(false);
        findViewById(R.id.shape_rectangle).setActivated(false);
        findViewById(R.id.shape_line).setActivated(false);
        findViewById(R.id.shape_arraw).setActivated(false);
        findViewById(R.id.shape_text).setActivated(false);
        findViewById(R.id.stamp).setActivated(false);
        findViewById(R.id.eraser_button).setActivated(false);
    }

    /**
     * Returns true while more shapes may be added. Otherwise it opens the limit dialog and returns
     * false.
     */
    public boolean checkObjectNum() {
        boolean ret = true;
        if (shapeEditorView.reachesThePrescribedNumber()) {
            showErrorDialog();
            ret = false;
        }
        return ret;
    }

    // エラーのダイアログの表示
    private void showErrorDialog() {
        // This dialog uses its own listener, which only logs. Its id 1 has the same value as
        // DIALOG_ID_EDITIMAGE_CANCEL, but it never reaches the activity's cancel branch.
        EMOnClickListener clickListener = new EMOnClickListener() {

            @Override
            public void onDialogButtonClicked(
                    DialogInterface dialog, int which, int dialogid) {
                Log.d(TAG, "入力エラーのダイアログが閉じられました");
            }
        };

        EMDialog d = new EMDialog(activity, handler, clickListener, 1,
                "入力エラー", "矩形、テキストボックス、スタンプは合計50個までしか入力できません", 2);
        d.postShowDialog();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorActivityIF#
     * getLineWedth()
     */
    @Override
    public int getLineWedth() {
        // Always returns 0 and reads no state.
        Log.d(TAG, "[Called] getLineWedth()");
        int ret = 0;
        return ret;
    }

    /*
     * (非 Javadoc)
     *
     * android.app.Activity#onCreateOptionsMenu(android.view.Menu
     * )
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "[Called] onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imageeditor_menu, menu);
        return true;
    }

    /*
     * (非 Javadoc)
     *
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "[Called] onOptionsItemSelected()");
        // The option item hides the palette, top bar, panels and tool list together, remembering
        // whether the tool list was open. Showing them again reopens the tool list only if it was
        // open before.
        super.onOptionsItemSelected(item);
        // メニュー
        if (item.getItemId() == R.id.palette_onoff) {
            if (paletteView.getVisibility() == View.VISIBLE) {
                paletteView.setVisibility(View.INVISIBLE);
                topMenu.setVisibility(View.INVISIBLE);
                subMenus.setInvisibleAllSubMenuByOption();
                if (toolMenu.getVisibility() == View.VISIBLE) {
                    isVisibleToolMenu = true;
                } else {
                    isVisibleToolMenu = false;
                }
                toolMenu.setVisibility(View.INVISIBLE);
            } else {
                paletteView.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
                subMenus.setVisibleSubMenuByOption();
                if (isVisibleToolMenu) {
                    toolMenu.setVisibility(View.VISIBLE);
                }
            }
        }
        return true;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res
     * .Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "[Called] onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // Posting through a background thread makes the resize run in a later main-thread message
        // instead of inside this callback.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        changeImageEditorView();
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener#
     * onDialogButtonClicked(android.content.DialogInterface, int, int)
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogId) {
        Log.d(TAG, "[Called] onDialogButtonClicked(dialog=" + dialog + ", which=" + which + ", dialogId=" + dialogId + ")");

        // The id picks the branch. In each branch only the positive button does anything, and any
        // other button leaves the editor open.
        switch (dialogId) {
            case DIALOG_ID_EDITIMAGE_OK:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Clearing focus first commits any text still being typed into its TextBox, so
                    // that text is included in the save.
                    EditText editText = (EditText) activity.findViewById(R.id.editTextView);
                    editText.clearFocus();
                    // 保存中に画面が回転しないよう現在の向きで固定する
                    Configuration conf = getResources().getConfiguration();
                    // The orientation is pinned before the deferred save, so a rotation cannot
                    // rebuild the layers while they are being read.
                    if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    finishComplete();
                                }
                            };
                            handler.post(run);
                        }
                    };
                    new Thread(r).start();
                }
                break;
            case DIALOG_ID_EDITIMAGE_CANCEL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    //保存をキャンセル
                                    Intent intent = activity.getIntent();
                                    setResult(RESULT_USER_CANCEL, intent);
                                    finish();
                                }
                            };
                            handler.post(run);
                        }
                    };
                    new Thread(r).start();
                }
                break;
            case DIALOG_ID_EDITIMAGE_DELETE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    freeLineView.clearView();
                                }
                            };
                            handler.post(run);
                        }
                    };
                    new Thread(r).start();
                }
                break;
            // A positive answer returns RESULT_ERROR to the caller and closes the editor.
            case DIALOG_ID_EDITIMAGE_ERROR:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //保存に失敗した旨を通知
                    Intent intent = activity.getIntent();
                    setResult(RESULT_ERROR, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * パレットView変更
     */
    private void changePaletteView() {
        // Unlike the option menu, this toggle leaves the tool list and the settings panels as they
        // are.
        if (paletteView.getVisibility() == View.VISIBLE) {
            paletteView.setVisibility(View.INVISIBLE);
            topMenu.setVisibility(View.INVISIBLE);
        } else {
            paletteView.setVisibility(View.VISIBLE);
            topMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 編集画面終了　完了（上書き）＆（新規保存）
     */
    private void finishComplete() {
        // Composes the saved image at background resolution. First the original is drawn, or a
        // white canvas in signature mode. Then the freehand layer, and then the shape layer, are
        // scaled up by resizeScale and drawn over it. The JPEG is written to the app image
        // directory and registered, and the path, size and input flag go back in the result
        // Intent.
        Log.d(TAG, "[Called] finishComplete()");
        // Intentに渡すパラメータ
        FileOutputStream fos = null;
        CipherInputStream cis = null;

        String path = null;
        // The current time in milliseconds names the file, as in 1700000000000.jpg. It is also
        // recorded as the date in the registered data.
        long photoTakeDate = System.currentTimeMillis();
        int width = backGroundImageWidth;
        int height = backGroundImageHeight;
        String fileName = null;
        try {
            imageEditBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imageEditBitmap);

            // 背景画像の描画
            backGroundBmp = null;
            if (imagePath != null && imagePath.length() != 0) {
                if (MediaManagerUtil.isMediaEncrypt) {
                    EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                    // 暗号化用Inputstream取得
                    cis = encMediaData.getDecryptInputStream(new FileInputStream(new File(imagePath)));
                    backGroundBmp = BitmapFactory.decodeStream(cis);
                } else {
                    backGroundBmp = BitmapFactory.decodeFile(imagePath);
                }
            } else {
                // In signature mode a white canvas of the edit size is created, so the saved JPEG
                // has an opaque background.
                backGroundBmp = Bitmap.createBitmap(editImageWidth, editImageHeight, Bitmap.Config.ARGB_8888);
                Canvas backGroundCanvas = new Canvas(backGroundBmp);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                backGroundCanvas.drawRect(0, 0, editImageWidth, editImageHeight, paint);
            }
            if (backGroundBmp != null) {
                canvas.drawBitmap(backGroundBmp, 0, 0, null);
                backGroundBmp.recycle();
                backGroundBmp = null;
            }
            // ImageEditViewから保存用Bitmapに変換
            Bitmap freeBitmap = null;
            Bitmap shapeBitmap = null;
            Bitmap resizeShapeBitmap = null;
            // The layer bitmaps are read, scaled and detached from their views while holding
            // ImageEditorView.WRITE_LOCK. Each view's bitmap is set to null once its copy is made.
            synchronized (ImageEditorView.WRITE_LOCK) {
                freeBitmap = freeLineView.getBitmap();
                shapeBitmap = shapeEditorView.getBitmap();
                resizeBitmap = null;
                if (freeBitmap != null) {
                    int w = freeBitmap.getWidth();
                    int h = freeBitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(resizeScale, resizeScale);
                    // Example: a 1080x810 layer times resizeScale 3.7037 gives about 4000x3000,
                    // the background size. Filtering smooths the upscaled strokes.
                    resizeBitmap = Bitmap.createBitmap(freeBitmap, 0, 0, w, h, matrix, true);
                    freeBitmap.recycle();
                    freeLineView.setBitmap(null);

                    // Uses the freehand layer's width and height, so only the top-left region of
                    // that size is taken from the display-sized shape bitmap. If the freehand
                    // bitmap is null, the shape layer is not drawn at all.
                    resizeShapeBitmap = Bitmap.createBitmap(shapeBitmap, 0, 0, w, h, matrix, true);
                    shapeBitmap.recycle();
                    shapeEditorView.setBitmap(null);
                }
            }
            // Drawing order decides stacking: background at the bottom, then freehand strokes,
            // then shapes on top.
            if (resizeBitmap != null) {
                canvas.drawBitmap(resizeBitmap, 0, 0, null);
                resizeBitmap.recycle();
                resizeBitmap = null;
            }
            if (resizeShapeBitmap != null) {
                canvas.drawBitmap(resizeShapeBitmap, 0, 0, null);
                resizeShapeBitmap.recycle();
            }

            fileName = photoTakeDate + ".jpg";
            path = MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;
            Log.d("Save", "path = " + path);
            fos = new FileOutputStream(path);
            int quality = JPEG_QUALITY_FINE;
            switch (editImageQuality) {
                case QUALITY_SUPER_FINE:
                    quality = JPEG_QUALITY_SUPER_FINE;
                    break;
                case QUALITY_FINE:
                    quality = JPEG_QUALITY_FINE;
                    break;
                case QUALITY_STANDARD:
                    quality = JPEG_QUALITY_STANDARD;
                    break;
            }
            // Writes the composed bitmap as JPEG at the quality chosen from editImageQuality.
            imageEditBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();

        } catch (Exception e) {
            Log.e(TAG, "IEA30005", e.toString());
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_ERROR, intent);
            finish();
            return;

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "IEA30006", e.toString());
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_MEMORY_ERROR, intent);

            finish();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "IEA30007", e.toString());
                }
            }
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IEA30018", e.toString());
                }
            }
        }
        // Reached when the file was written. EXIF is added first, then optional encryption, then
        // registration.
        if (path != null) {
            Intent intent = activity.getIntent();

            // exif情報を出力する。
            // オリジナルの画像がない場合は既定値で作成する。
            if (imagePath != null && imagePath.length() != 0) {
                // Copies EXIF data from the original image onto the new file. A signature image
                // with no original gets default EXIF data instead.
                ExifUtil.copyExifData(imagePath, path);
            } else {
                ExifUtil.setDefaultExifData(path);
            }

            // Encryption runs on the file after its EXIF data is written. If encryption fails, the
            // result is RESULT_ERROR and the editor closes without registering anything.
            if (MediaManagerUtil.isMediaEncrypt) {
                boolean isEncryptSuccess = false;
                try {
                    EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                    isEncryptSuccess = encMediaData.outputEncryptMediaData(path);
                } catch (Exception e) {
                    Log.e(TAG, "IEA30012", e.toString());
                }
                if (!isEncryptSuccess) {
                    //エラー返却
                    setResult(RESULT_ERROR, intent);
                    finish();
                    return;
                }
            }

            EditImageManager editImageManager = EditImageManager.getInstance(activity);
            String ext_value = EMAddonSetting.LOCAL_IMAGE_PATH;
            // The registered path is LOCAL_IMAGE_PATH plus the file name. getImagePath maps this
            // form back to the app image directory.
            String savedImagePath = ext_value + fileName;
            boolean isSuccess =
                    editImageManager.insertData(savedImagePath, editImageWidth, editImageHeight, photoTakeDate, false, photoid, editImageQuality, orgImagePath);

            if (isSuccess) {
                intent.putExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_WIDTH, width);
                intent.putExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_HEIGHT, height);
                intent.putExtra(INTENT_EXTRA_DATA_EDIT_IMAGE_PATH, savedImagePath);
                // True when either layer reports input, so the caller can tell an untouched save
                // from an edited one.
                intent.putExtra(INTENT_EXTRA_DATA_INPUT_FLG, freeLineView.isInputFlg() || shapeEditorView.isInputFlg());
                setResult(RESULT_OK, intent);
            } else {
                Log.e(TAG, "IEA30008", "isSuccess=false");
                setResult(RESULT_ERROR, intent);

                // 登録に失敗したので保存したファイルを削除する
                if (path.length() > 0) {
                    File file = new File(path);
                    if (!file.delete()) {
                        Log.e(TAG, "IEA30019", "file[" + path + "] is not delete.");
                    }
                }
            }
        } else {
            Log.e(TAG, "IEA30009", "path == null");
            //エラー返却
            Intent intent = activity.getIntent();
            setResult(RESULT_ERROR, intent);
        }

        // Every path that reaches this point has already set its result code.
        finish();

    }

    /*
     * (非 Javadoc)
     *
     * android.app.Activity#onKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the discard confirmation when the stored "e_backkey" value is "1", which is
        // also the default. Back always returns true, so the system back action never runs. Other
        // keys go to the superclass.
        Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");
        boolean result = true;
        WebViewActivity.startScreenLock();

        // バック押下の設定値を取得
        boolean isEnableBackKey = true;
        try {
            EMSharedPreference sp =
                    SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            String keyEvent = sp.getString("e_backkey", "1");
            if (keyEvent.equals("1")) {
                isEnableBackKey = true;
            } else {
                isEnableBackKey = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "IEA30010", e.toString());
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (isEnableBackKey) {
                    EMDialog d = new EMDialog(activity, handler, activity,
                            DIALOG_ID_EDITIMAGE_CANCEL,
                            "キャンセル",
                            "入力内容を破棄して終了しますか？",
                            3);
                    d.postShowDialog();
                }
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // 次回起動時のために設定値を保存
        try {
            // Settings are written only after init has completed. Each value is read from
            // SubMenus, so the next launch restores the same tool, widths, colors, line end point,
            // stamp and text format.
            if (completesInitialization) {
                EMSharedPreference sharedPreference =
                        SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                EMSharedPreference.EMEditer editor = sharedPreference.edit();
                // ツールアイコン
                editor.putInt("imageedit_tool", selectedToolID);
                editor.putInt("imageedit_tool_drawable", selectedToolDrawableID);
                // FreeLine
                editor.putInt("imageedit_line_wedth_v3", subMenus.getSettings().getFreeHandWidth());
                editor.putInt("imageedit_color_v3", subMenus.getSettings().getFreeHandColor());
                // Rectangle
                editor.putInt("rectLineSize", subMenus.getSettings().getRectangleOvalWidth());
                editor.putInt("rectLineColor", subMenus.getSettings().getRectangleOvalColor());
                editor.putInt("rectBgColor", subMenus.getSettings().getRectangleOvalBackground());
                // Line
                editor.putString("lineEndpoint", subMenus.getSettings().getEndpoint());
                // Stamp
                editor.putInt("stamp", subMenus.getStampIndex());
                // Text
                editor.putString("editText_size", subMenus.getSettings().getFormat().TextSize.name());
                editor.putInt("editText_color", subMenus.getSettings().getFormat().TextColor);
                editor.putInt("editText_bgcolor", subMenus.getSettings().getFormat().BackgroundColor);

                editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "IEA30011", e.toString());
        }

        // Releases both layers' bitmaps and this activity's own bitmaps on every exit path, before
        // the superclass finishes.
        if (freeLineView != null) {
            freeLineView.freeBitmap();
        }

        if (shapeEditorView != null) {
            shapeEditorView.freeBitmap();
        }

        freeBitmap();

        // Called on every exit, just before super.finish.
        ImageEditBackGroundActivity.finishBackGroundActivity();

        super.finish();
    }

    /**
     * ビットマップを解放します。
     */
    private void freeBitmap() {
        // Recycles whichever working bitmaps are still set. Null fields are skipped.
        if (imageBitmap != null)
            imageBitmap.recycle();
        if (resizeBitmap != null)
            resizeBitmap.recycle();
        if (imageEditBitmap != null)
            imageEditBitmap.recycle();
        if (backGroundBmp != null)
            backGroundBmp.recycle();
    }

    /**
     * プロセスキル判定
     *
     * @return プロセスキルになったかを判定(true:プロセスキルになった, false:プロセスキルになっていない)
     */
    private boolean isProcessKill() {
        // Without a stored terminal id, the process is taken to have been restarted. Another
        // activity is started for result, this one finishes, and true tells onCreate to skip
        // setup.
        Log.d(TAG, "[Called] isProcessKill()");
        boolean result = false;
        if (!SharedPreferencesManager.existTerminalId()) {
            // プロセスキルされているので共有ＩＤが存在しないため、ログイン画面へ遷移する。
            Log.d(TAG, "[msg] no exist TerminalId");
            Intent intent = new Intent(this, KaisakuBrowserActivity.class);
            this.startActivityForResult(intent, 0);
            finish();
            result = true;
        }
        return result;
    }

    /**
     * ツールメニューを非表示にします
     */
    public void setInvisibleToolMenu() {
        // Unlike setInvisibleAllSubMenu, this also clears the tool-button highlight and resets
        // isVisibleToolMenu, so a later palette toggle does not reopen the tool list.
        toolMenu.setVisibility(LinearLayout.INVISIBLE);
        ImageButton toolButton = (ImageButton) findViewById(R.id.tool_button);
        toolButton.setActivated(false);
        isVisibleToolMenu = false;
    }

}
