/*
 * Runs a barcode scanner screen: it opens the back camera, shows its preview in a TextureView and
 * repeatedly autofocuses, and after each successful focus it takes one preview frame. The frame is
 * cropped to the on-screen read area and decoded with ZXing on a background HandlerThread. Options
 * come from a JSON string extra, and scans collect in a JSON array that goes back by setResult or
 * to the static barcodeReaderV3, depending on the mode. The main thread and the decode thread
 * share luminanceSource as a one-frame slot, and share previewSize and readAreaSize, which
 * startPreview computes. initParam must run before initLayout, and startPreview needs an available
 * surface.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.barcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.privatra.kb.client_mitsuichemicals.CommonMinimumActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.CustomToast;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own TextureView, autofocus, preview-frame, dialog and switch listener. Once the
 * surface is ready, startPreview, onAutoFocus, onPreviewFrame and autoFocus again form a loop,
 * with decoding handed off to decodeHandler.
 */
public class BarcodeReaderActivityV3 extends CommonMinimumActivity implements TextureView.SurfaceTextureListener, Camera.AutoFocusCallback, Camera.PreviewCallback, EMOnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "BarcodeReaderActivityV3";
    private static final boolean isDebug = false;
    private static final long toastDuration = 1000;

	/**
	 * Each constant tags one failure site in the log.
	 */
	private enum ErrLog {
		I0001, I0002, I0003, I0004, I0005, I0006, I0007, I0008, I0009, I0010, I0011;

		/**
		 * Strips the leading letter from the constant name, so I0005 logs under the code
		 * "BRAV30005".
		 */
		public void Err(String msg) {
			Log.e(TAG, "BRAV3" + this.name().substring(1), msg);
		}
	}

	// メンバ
	static final String INTENT_EXTRA_DATA_BARCODE_JSON = "barcode_json";
	/**
	 * Extra key that carries the JSON array text built by getResultJson.
	 */
	static final String INTENT_EXTRA_DATA_RESULT_STRING = "resultString";
	/**
	 * Shadows Activity.RESULT_OK inside this class, so setResult(RESULT_OK, ...) here sends 0 and
	 * not the platform value.
	 */
	static final int RESULT_OK = 0;
	/**
	 * Used only as the second argument when a MULTI_PROMPT scan is pushed straight to
	 * barcodeReaderV3.
	 */
	static final int RESULT_SCANNED = 80;
	static final int RESULT_CAMERA_NOT_SUPPORT = 1;
	static final int RESULT_CLOSE = 2;
	static final int RESULT_CAMERA_NOT_PERMISSION = 3;
	static final int RESULT_PARAM_ERROR = 98;
	static final int RESULT_ERROR = 99;
	private static final int DIALOG_ID_BARCODE_CLOSE = 0;
	private static final String JSON_KEY_CODE_TYPE = "codeType";
	private static final String JSON_KEY_READING_MODE_TYPE = "readModeType";
	private static final String JSON_KEY_READING_METHOD_TYPE = "readMethodType";
	private static final String JSON_KEY_SHOW_SCREEN_TYPE = "showScreenType";
	private static final String JSON_KEY_LIGHT_TYPE = "lightType";
	private static final String JSON_KEY_SOUND_TYPE = "soundType";
	private static final int soundDuration = 100;

	/**
	 * Static and package-visible. It must be non-null before a MULTI_PROMPT decode, because the
	 * decode thread calls it directly.
	 */
	@SuppressLint("StaticFieldLeak")
	static BarcodeReaderV3 barcodeReaderV3 = null;
	/**
	 * Holds this instance for the dialog constructor, which takes it both as the context and as
	 * the click listener.
	 */
	private BarcodeReaderActivityV3 activity = null;
	/**
	 * One-frame hand-off slot. onPreviewFrame fills it only when it is null, and the decode
	 * runnable clears it when done, so at most one frame is queued or decoding at a time and
	 * frames that arrive meanwhile are dropped.
	 */
	private LuminanceSource luminanceSource = null;
	private Camera barcodeCamera = null;
	private AutoFocusTimerControler autoFocusTimer = null;
	private TextureView textureView = null;
	private Camera.Size previewSize = null;
	/**
	 * Crop rectangle in the camera buffer's own (unrotated) coordinates, set by startPreview and
	 * used to wrap each frame.
	 */
	private Rect readAreaSize = null;

	/**
	 * Set once when the class loads: 921600 pixels (1280x720) normally, or 3840x2160 on the one
	 * model that isLenovo_Tab_M10_FHD_Plus matches.
	 */
	private static final int maxPreviewPixels = getMaxPreviewPixels(); // プレビューの最大画素数
	/**
	 * Lower bound of 150400 pixels; getPreviewSize skips any supported size below it.
	 */
	private static final int MIN_PREVIEW_PIXELS = 470 * 320;
	/**
	 * Interval handed to the autofocus timer object: 3000 normally, 1000 on the matched model.
	 */
	private static final int autoFocusTime = getAutoFocusTime(); // オートフォーカス間隔

	private Map<DecodeHintType, Object> selectHints = null;
	private Size surfaceSize = null;
	private JSONObject jsonObject = null;
	/**
	 * Created on the main thread in onCreate, so runnables posted to it (the toast, the dialog)
	 * run on the UI thread.
	 */
	private static Handler handler = null;

	/**
	 * Background thread that runs onPreviewFrameDecode, so decoding, the blocking toast wait and
	 * the sound stay off the UI thread.
	 */
	private static HandlerThread decodeHandlerThread = null;
	private static Handler decodeHandler = null;

	private static final int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK; // 背面カメラを選択

	private EMDialog multiFinalDialog;
	private Switch lightSwitch = null;

	private ReadModeType readModeType = ReadModeType.SINGLE;
	private ReadMethodType readMethodType  = ReadMethodType.AUTO;
	// 複数選択化対応で必要な変数群
	private ReadMethodType tmpReadMethodType;
	/**
	 * Saved copies of readMethodType and readMethodFlag while the close dialog is up. setReadMode
	 * fills and restores them.
	 */
	private boolean tmpReadMethodFlag;

	private OnOffFlag lightType = OnOffFlag.OFF;
	private OnOffFlag soundType = OnOffFlag.ON;
	private ShowScreenType showScreenType = ShowScreenType.FULL;

	/**
	 * True only while the manual read button is held. In MANUAL mode a frame is decoded only when
	 * this is set.
	 */
	private boolean readMethodFlag = false;
	/**
	 * Scans as {"date","result"} objects. getResultJson empties it each time it builds a result.
	 */
	private JSONArray resultList = null;

	/**
	 * 画面の初期化、デコード用スレッドの生成、パラメータとレイアウトの初期化を行う。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		final int layoutId;
		// The layout is chosen from the orientation at creation, and onConfigurationChanged
		// re-inflates it later.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutId = R.layout.barcode_reader_portrait_v3;
		} else {
			layoutId = R.layout.barcode_reader_landscape_v3;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // スクリーンショット禁止
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setContentView(layoutId);
		} else {
			// Android OreoのAutofill対策
			View layout = getLayoutInflater().inflate(layoutId, null);
			AutofillSetting.disableAutofill(layout);
			setContentView(layout);
		}
		activity = this;
		// Must exist before any decode runs, because toastShow posts through it.
		handler = new Handler();
		resultList = new JSONArray();

		// Started before initLayout opens the camera, so decodeHandler is ready for the first
		// preview frame.
		decodeHandlerThread = new HandlerThread(TAG);
		decodeHandlerThread.start();
		decodeHandler = new Handler(decodeHandlerThread.getLooper());

		// Phones are locked to portrait. Only tablets may rotate into the landscape layout.
		if (!getResources().getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// initLayout reads showScreenType, readMethodType and lightType, so the parameters have to
		// be parsed first.
		initParam();
		// After bad parameters the activity is finishing, so the camera is not opened: finishing
		// from onCreate skips onPause, which would release it.
		if (!isFinishing()) {
			initLayout(false);
		}

	}

	/**
	 * デコード用スレッドで実行するバーコード解析処理
	 */
	private Runnable onPreviewFrameDecode = new Runnable() {
		// Runs on the decode thread. When the slot holds a frame, it decodes it, records the text,
		// and then finishes, pushes or keeps the result according to readModeType.
		@Override
		public void run() {
			Log.d(TAG, "[Called] onPreviewFrameDecode.run()");
			if (luminanceSource != null) {
				MultiFormatReader multiFormatReader = null;
				BinaryBitmap bitmap = null;
				// A local copy, so the portrait rotation below can replace the source without
				// touching the shared slot.
				LuminanceSource source = luminanceSource;
				Result result = null;

				try {
					// The camera buffer stays in sensor (landscape) order, so in portrait the crop
					// is rotated 90 degrees to match what the user sees. Example: a 200x400
					// readAreaSize becomes a 400-wide, 200-tall RGBLuminanceSource.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						int[] orgPixels = ((PlanarYUVLuminanceSource)source).renderCroppedGreyscaleBitmap();
						Bitmap orgBmp = Bitmap.createBitmap( readAreaSize.width(),  readAreaSize.height(), Bitmap.Config.ARGB_8888);
						orgBmp.setPixels(orgPixels, 0, readAreaSize.width(), 0, 0, readAreaSize.width(), readAreaSize.height());
						Matrix mat = new Matrix();
						mat.postRotate(90);
						Bitmap newBmp = Bitmap.createBitmap(orgBmp, 0, 0, readAreaSize.width(), readAreaSize.height(), mat, true);
						int[] newPixels = new int[readAreaSize.width() * readAreaSize.height()];
						// The stride is readAreaSize.height(), which is the rotated bitmap's
						// width, so the rows pack tightly into newPixels.
						newBmp.getPixels(newPixels, 0, readAreaSize.height(), 0, 0, readAreaSize.height(), readAreaSize.width());
						source = new RGBLuminanceSource(readAreaSize.height(), readAreaSize.width(), newPixels);
					}

					// In MANUAL mode without the button held, the frame is skipped, but the slot
					// is still cleared below so the next frame can come in.
					if (readMethodType == ReadMethodType.AUTO || readMethodFlag) {
						bitmap = new BinaryBitmap(new HybridBinarizer(source));
						multiFormatReader = new MultiFormatReader();

						try {
							// Throws a ReaderException, usually because no code was found. That is
							// caught below and only logged, so scanning goes on.
							result = multiFormatReader.decode(bitmap, selectHints);
							String resultString = result.getText();
							Log.d(TAG, "Decode: \"" + resultString + "\"");
							// Only non-empty text is recorded, signalled or returned.
							if (resultString != null && resultString.length() > 0) {
								if (soundType == OnOffFlag.ON) {
									ringSound();
								}
								// The timestamp uses the device's local time zone and default
								// locale.
								Calendar now = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

								JSONObject obj = new JSONObject();
								obj.put("date", sdf.format(now.getTime()));
								obj.put("result", resultString);
								resultList.put(obj);

								switch (readModeType) {
									case MULTI_FINAL: {
										Log.d(TAG, "[Called] onPreviewFrame() case MULTI_FINAL");
										// 特定のタイミングで呼び出し元が受け取る
										toastShow(resultString);
										break;
									}
									case MULTI_PROMPT: {
										Log.d(TAG, "[Called] onPreviewFrame() case MULTI_PROMPT");
										// 読み取り直後に呼び出し元が受け取る
										toastShow(resultString);

										final Intent intent = getIntent();
										// 結果JSONの作成
										intent.putExtra(INTENT_EXTRA_DATA_RESULT_STRING, getResultJson());
										// Called on the decode thread, not the UI thread, while
										// the activity stays open.
										barcodeReaderV3.onActivityResult(RESULT_OK, RESULT_SCANNED, intent);
										break;
									}
									default: {
										Log.d(TAG, "[Called] onPreviewFrame() default");
										// 従来通りの動作
										final Intent intent = getIntent();
										// 結果JSONの作成
										intent.putExtra(INTENT_EXTRA_DATA_RESULT_STRING, getResultJson());

										setResult(RESULT_OK, intent);
										finish();
										// Returns before the slot is cleared, so no further frame
										// is queued while the activity finishes.
										return;
									}
								}
							}
						} catch (ReaderException re) {
							ErrLog.I0005.Err(re.toString());
						}
					}
				} catch (Exception e) {
					ErrLog.I0006.Err(e.toString());
					// バーコードの読み取りに失敗した場合
					final Intent intent = getIntent();
					// エラーの際は設定しない
					setResult(RESULT_ERROR, intent);
					finish();
				}
				// Frees the slot so the next onPreviewFrame can hand over a new frame.
				luminanceSource = null;
			}
		}
	};

	/**
	 * Shared by the close button and the back key. In MULTI_FINAL with scans pending it asks for
	 * confirmation. Otherwise it finishes with RESULT_CLOSE and drops any scans.
	 */
	private void closeFunc() {
		if ( readModeType == ReadModeType.MULTI_FINAL && resultList.length() > 0) {
			// 複数選択で読み取り済みのデータがある場合は確認ダイアログを表示
			multiFinalDialog = new EMDialog(activity, handler, activity, DIALOG_ID_BARCODE_CLOSE, "連続読取モードの終了", "現在読み取ったデータを返却しますか？\n(ダイアログ外をタップするとカメラ読取を維持します)\n", 12);
			// Restores the saved read mode however the dialog goes away, including a tap outside
			// it.
			multiFinalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setReadMode(true);
				}
			});
			// Pauses decoding before the dialog appears, so no scan is added while the user
			// decides.
			setReadMode(false);
			multiFinalDialog.postShowDialog();
			WebViewActivity.startScreenLock();

		} else {
			final Intent intent = getIntent();
			setResult(RESULT_CLOSE, intent);
			finish();
		}
	}

	/**
	 * false saves the current mode and forces MANUAL with the flag cleared, which makes the decode
	 * runnable skip frames. true restores the saved pair. Calls must alternate, because a second
	 * false before a true would save the forced MANUAL/false values.
	 */
	private void setReadMode(boolean b) {
		if (!b) {
			// ダイアログ表示の前処理
			tmpReadMethodType = readMethodType;
			readMethodType = ReadMethodType.MANUAL;

			tmpReadMethodFlag = readMethodFlag;
			readMethodFlag = false;
		} else {
			// ダイアログ表示の後処理
			readMethodType = tmpReadMethodType;
			readMethodFlag = tmpReadMethodFlag;
		}
	}

	/**
	 * Computes the preview rotation for setDisplayOrientation from the sensor mounting angle and
	 * the display rotation. Example: a back sensor at 90 with display rotation 0 gives
	 * (90-0+360)%360 = 90, and display rotation 90 gives 0.
	 */
	private int getCameraDisplayOrientation() {
		Log.d(TAG, "[Called] getCameraDisplayOrientation()");
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		// Reads the camera with id 0, the same value cameraId holds.
		android.hardware.Camera.getCameraInfo(0, info);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			// Front cameras mirror the image, so the sum is negated. Example: sensor 270 and
			// rotation 0 give 270, and then (360-270)%360 = 90.
			result = (360 - result) % 360; // 鏡像を補正
		} else { // バックカメラ
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Picks a supported preview size for a view of the given size. It drops sizes outside
	 * MIN_PREVIEW_PIXELS..maxPreviewPixels, takes an exact match if there is one, or else the
	 * smallest aspect-ratio difference. If nothing fits, it keeps the current size.
	 */
	private Camera.Size getPreviewSize(Point size) {
		Log.d(TAG, "[Called] getPreviewSize()");
		Camera.Parameters parameters = barcodeCamera.getParameters();

		List<Camera.Size> rawPreviewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> supportPreviewSizes = new ArrayList<Camera.Size>(rawPreviewSizes);
		Collections.sort(supportPreviewSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lSize, Camera.Size rSize) {
				int lPixels = lSize.width * lSize.height;
				int rPixels = rSize.width * rSize.height;
				// Arguments are reversed, so the list sorts largest first and a tie in aspect
				// difference keeps the bigger size.
				return Integer.compare(rPixels, lPixels);
			}
		});

		Camera.Size retSize = null;
		float diff = Float.POSITIVE_INFINITY;
		float screenAspectRatio = (float) size.x / (float) size.y;

		for (Camera.Size supportPreviewSize : supportPreviewSizes) {
			int pixels = supportPreviewSize.width * supportPreviewSize.height;
			if (pixels < MIN_PREVIEW_PIXELS || pixels > maxPreviewPixels) {
				continue;
			}
			// Candidates are normalized to width >= height, while size is compared as given.
			boolean isPortrait = supportPreviewSize.width < supportPreviewSize.height; // 縦長のサイズは幅と高さを入れ替えて比較する
			int previewWidth = isPortrait ? supportPreviewSize.height : supportPreviewSize.width;
			int previewHeight = isPortrait ? supportPreviewSize.width : supportPreviewSize.height;

			if (previewWidth == size.x && previewHeight == size.y) {
				retSize = supportPreviewSize;
				break;
			}

			float aspectRatio = (float) previewWidth / (float) previewHeight;
			float newDiff = Math.abs(aspectRatio - screenAspectRatio);
			// Example: with a 1920x1080 view, 1920x1080 itself is over the 921600 limit, and
			// 1280x720 has diff 0 against 1.777, so it wins.
			if (newDiff < diff) {
				retSize = supportPreviewSize;
				diff = newDiff;
			}
		}

		if (retSize == null) {
			retSize = parameters.getPreviewSize();
		}

		return retSize;
	}

	/**
	 * Returns the collected scans as JSON array text and starts a new empty array, so each scan is
	 * returned at most once.
	 */
	private String getResultJson() {
		Log.d(TAG, "[Called] resultJsonFunction()");
		String result = resultList.toString();
		resultList = new JSONArray();
		return result;
	}

	/**
	 * Binds the views and opens the camera. lightSwitchFlag carries the torch switch state across
	 * a re-inflation from onConfigurationChanged.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initLayout(boolean lightSwitchFlag) {
		Log.d(TAG, "[Called] initLayout()");
		textureView = findViewById(R.id.barcode_base_view);
		textureView.setSurfaceTextureListener(this);

		// showScreenTypeによる上半分/下半分の対応
		FrameLayout barcodeReaderFrame = findViewById(R.id.barcode_reader_frame);
		switch (showScreenType) {
			case TOP:
			case BOTTOM: {
				Log.d(TAG, "[Called] initLayout() case TOP, BOTTOM");
				// TOP and BOTTOM reuse the frame's own params object. startPreview later sizes it
				// to a fixed square.
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) barcodeReaderFrame.getLayoutParams();
				switch (showScreenType) {
					case TOP:
						layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						break;
					case BOTTOM:
						layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						break;
				}
				textureView.setLayoutParams(layout);
				barcodeReaderFrame.setLayoutParams(layout);
			}
			break;
			case FULL: {
				Log.d(TAG, "[Called] initLayout() case FULL");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// A single params object is set on both views, so the preview and its frame fill
				// the screen together.
				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layout.setMargins(0, 0, 0, 0);
				barcodeReaderFrame.setLayoutParams(layout);
				textureView.setLayoutParams(layout);
			}
			break;
		}

		ImageButton close = findViewById(R.id.barcode_reader_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFunc();
			}
		});

		ImageButton readBtn = findViewById(R.id.read_button);
		if (readMethodType == ReadMethodType.AUTO) {

			readBtn.setVisibility(View.INVISIBLE);
		} else {
			readBtn.setVisibility(View.VISIBLE);
			// Semi-transparent grey tint (alpha 0xAA) on the manual read button.
			readBtn.setColorFilter(0xAA808080);
			readBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The flag follows the finger: down enables decoding, up disables it.
					// Returning false lets the view's normal handling go on.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							readMethodFlag = true;
							break;
						case MotionEvent.ACTION_UP:
							v.performClick();
							readMethodFlag = false;
							break;
					}
					return false;
				}
			});
		}

		// Opened here so the flash modes can be queried. startPreview reuses this instance while
		// it is non-null.
		barcodeCamera = Camera.open(cameraId); // 情報を取得で継続して使うカメラ情報を格納
		Camera.Parameters parameters = barcodeCamera.getParameters();
		List<String> flashlist = parameters.getSupportedFlashModes();
		// A camera without flash modes forces the torch option off, which hides the switch below.
		if (flashlist == null) {
			lightType = OnOffFlag.OFF;
		}

		lightSwitch = (Switch) findViewById(R.id.light_button);
		if (lightType == OnOffFlag.OFF) {
			lightSwitch.setVisibility(View.INVISIBLE);
		} else {
			lightSwitch.setVisibility(View.VISIBLE);
			lightSwitch.setOnCheckedChangeListener(this);
			// When the value changes, setChecked fires onCheckedChanged, which reapplies the torch
			// to the new camera.
			lightSwitch.setChecked(lightSwitchFlag);
		}
	}

	/**
	 * Parses the JSON extra into the formats, modes and options. Any parse failure ends with
	 * RESULT_PARAM_ERROR. The decode hints are built in every case.
	 */
	private void initParam() {
		Log.d(TAG, "[Called] initParam()");
		List<BarcodeFormat> selectFormat = new ArrayList<BarcodeFormat>();

		String json = this.getIntent().getStringExtra(INTENT_EXTRA_DATA_BARCODE_JSON);
		try {
			jsonObject = new JSONObject(json);

			// getString throws when the key is missing, so a request without readModeType lands in
			// the catch as a parameter error.
			if (jsonObject.getString(JSON_KEY_READING_MODE_TYPE) != null) {
				int codeType = -1;
				try {
					String b = jsonObject.getString(JSON_KEY_CODE_TYPE);
					codeType = Integer.parseInt(b);
				} catch (Exception e) {
					codeType = -1;
				}
				switch (codeType) {
					default:
						break;
					case 0: // QRコード
						Log.d(TAG, "[Called] initParam() case 0");
						selectFormat.add(BarcodeFormat.QR_CODE);
						break;
					case 1: // JAN8
						Log.d(TAG, "[Called] initParam() case 1");
						selectFormat.add(BarcodeFormat.EAN_8);
						break;
					case 2: // JAN13
						Log.d(TAG, "[Called] initParam() case 2");
						selectFormat.add(BarcodeFormat.EAN_13);
						break;
					case 3: // CODE39
						Log.d(TAG, "[Called] initParam() case 3");
						selectFormat.add(BarcodeFormat.CODE_39);
						break;
					case 4: // CODE128
						Log.d(TAG, "[Called] initParam() case 4");
						selectFormat.add(BarcodeFormat.CODE_128);
						break;
				}
			}

			// READING_MODE_TYPEを取得
			readModeType = ReadModeType.JsonParse(this, JSON_KEY_READING_MODE_TYPE, ReadModeType.OTHER);
			// このタグが不正な場合はエラーとする
			if (readModeType == ReadModeType.OTHER) {
				throw new IllegalArgumentException();
			}
			// READING_METHOD_TYPEを取得
			readMethodType = ReadMethodType.JsonParse(this, JSON_KEY_READING_METHOD_TYPE, ReadMethodType.AUTO);
			// LIGHT_TYPEを取得
			lightType = OnOffFlag.JsonParse(this, JSON_KEY_LIGHT_TYPE, OnOffFlag.OFF);
			// SOUND_TYPEを取得
			soundType = OnOffFlag.JsonParse(this, JSON_KEY_SOUND_TYPE, OnOffFlag.ON);
			// SHOW_SCREEN_TYPEを取得
			showScreenType = ShowScreenType.JsonParse(this, JSON_KEY_SHOW_SCREEN_TYPE, ShowScreenType.FULL);

		} catch (Exception e) {
			ErrLog.I0002.Err(e.toString());
			// 不正なパラメータが指定されていた場合
			final Intent intent = getIntent();
			setResult(RESULT_PARAM_ERROR, intent);
			// finish() does not stop this method. The hints below are still built, and onCreate
			// then skips initLayout.
			finish();
		}

		// 優先順にフォーマットをセット
		if (selectFormat.size() == 0) {
			Log.d(TAG, "[Called] initParam() selectFormat.size() == 0");
			selectFormat.add(BarcodeFormat.EAN_8);
			selectFormat.add(BarcodeFormat.EAN_13);
			selectFormat.add(BarcodeFormat.CODE_39);
			selectFormat.add(BarcodeFormat.CODE_128);
			selectFormat.add(BarcodeFormat.QR_CODE);
		}

		// MultiFormatReader only tries the formats listed under POSSIBLE_FORMATS.
		selectHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		selectHints.put(DecodeHintType.POSSIBLE_FORMATS, selectFormat);
	}

	/**
	 * フォーカスが合ったらプレビューフレームを一度取得する
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// A frame is taken only after a successful focus. A failed focus takes none.
		Log.d(TAG, "[Called] onAutoFocus()");
		if (success && barcodeCamera != null) {
			barcodeCamera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Switches the torch on the open camera. It needs barcodeCamera to be non-null, which
	 * stopPreview ends.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Camera.Parameters camParam = barcodeCamera.getParameters();
		if (isChecked) {
			camParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			camParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		barcodeCamera.setParameters(camParam);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "[Called] onConfigurationChanged()");
		// Read before the views are replaced, because the new switch starts unchecked.
		boolean lightSwitchFlag = lightSwitch.isChecked();

		super.onConfigurationChanged(newConfig);

		FrameLayout barcode_reader_layout = findViewById(R.id.barcode_reader_layout);
		// Drops the old views and inflates the layout for the new orientation into the same
		// container. initLayout then binds the new views.
		barcode_reader_layout.removeAllViews();
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getLayoutInflater().inflate(R.layout.barcode_reader_portrait_v3, barcode_reader_layout);
		} else {
			getLayoutInflater().inflate(R.layout.barcode_reader_landscape_v3, barcode_reader_layout);
		}
		initLayout(lightSwitchFlag);
	}

	/**
	 * Handles the close dialog. NEGATIVE returns the collected scans with RESULT_OK, NEUTRAL
	 * closes with RESULT_CLOSE, and POSITIVE leaves the camera running. Any other value finishes
	 * without setting a result here.
	 */
	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogId) {
		Log.d(TAG, "[Called] onDialogButtonClicked(dialog=" + dialog + ", which=" + which + ", dialogId=" + dialogId + ")");
		switch (dialogId) {
			case DIALOG_ID_BARCODE_CLOSE: {
				final Intent intent = getIntent();
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					intent.putExtra(INTENT_EXTRA_DATA_RESULT_STRING, getResultJson());
					setResult(RESULT_OK, intent);
					setReadMode(false);
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					setResult(RESULT_CLOSE, intent);
					setReadMode(false);
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					// Keeps scanning. The dialog's dismiss listener restores the read mode.
					return;
				}
				finish();
			}
			break;
		}
	}

	/**
	 * 閉じるボタンをここに連動させる
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");
		// The back key is always reported as handled, even when it is disabled, so it never
		// reaches the default back handling.
		boolean handled = true;
		WebViewActivity.startScreenLock();

		boolean enableBack = true;
		try {
			String spName = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
			// The back key closes the screen only when "e_backkey" is "1", which is also the
			// default when the entry is absent. A failed read leaves it enabled.
			enableBack = SharedPreferencesManager.getSharedPreferences(spName).getString("e_backkey", "1").equals("1");
		} catch (Exception e) {
			ErrLog.I0004.Err(e.toString());
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (enableBack == true) {
				closeFunc();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


	@Override
	protected void onPause() {
		Log.d(TAG, "[Called] onPause()");
		// Releases the camera and timer. onResume reopens the camera through startPreview, because
		// barcodeCamera is then null.
		super.onPause();
		stopPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Log.d(TAG, "[Called] onPreviewFrame()");
		// 解析はデコード用スレッドで行う
		if (luminanceSource == null) {
			luminanceSource = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, readAreaSize.left, readAreaSize.top, readAreaSize.width(), readAreaSize.height(), false);

			decodeHandler.post(onPreviewFrameDecode);
		}
		try {
			if (barcodeCamera != null) {
				// Re-arms autofocus, so each frame leads to the next focus and the next one-shot
				// frame.
				barcodeCamera.autoFocus(this);
			}
		} catch (Exception e) {
			ErrLog.I0010.Err(e.toString());
			final Intent intent = getIntent();
			// エラーの際は設定しない
			setResult(RESULT_ERROR, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "[Called] onResume()");
		super.onResume();

		// On first launch the surface is not yet available, so onSurfaceTextureAvailable starts
		// the preview. After a pause the surface can already exist, so the preview starts here.
		if (textureView.isAvailable()) {
			try {
				startPreview();
			} catch (IOException e) {
				ErrLog.I0011.Err(e.toString());
				final Intent intent = getIntent();
				// エラーの際は設定しない
				setResult(RESULT_ERROR, intent);
				finish();
			}
		}
	}

	/**
	 * Surfaceが利用可能になったとき
	 */
	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "[Called] onSurfaceTextureAvailable()");
		// Recorded so that onSurfaceTextureSizeChanged can ignore callbacks that report an
		// unchanged size.
		surfaceSize = new Size(width, height);
		try {
			startPreview();
		} catch (IOException e) {
			ErrLog.I0007.Err(e.toString());
		}

	}

	/**
	 * Surfaceが破棄されたとき
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		Log.d(TAG, "[Called] onSurfaceTextureDestroyed()");
		stopPreview();
		return false;
	}

	/**
	 * Surfaceのサイズが変化したとき
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "[Called] onSurfaceTextureSizeChanged()");
		// Restarts the preview only on a real size change, which recomputes the preview size,
		// transform and crop.
		if (surfaceSize.getWidth() != width || surfaceSize.getHeight() != height) {
			surfaceSize = new Size(width, height);
			try {
				startPreview();
			} catch (IOException e) {
				ErrLog.I0008.Err(e.toString());
			}
		}
	}

	/**
	 * Surfaceが更新された時
	 */
	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
		Log.d(TAG, "[Called] onSurfaceTextureUpdated()");
	}

	/**
	 * Runs on the decode thread. Silent and vibrate modes vibrate for 100 ms instead of playing
	 * the read sound; normal mode plays it.
	 */
	private void ringSound() {
		Log.d(TAG, "[Called] ringSound()");
		AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		if (am != null) {
			switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT: // サイレントモードの時
				case AudioManager.RINGER_MODE_VIBRATE: // マナーモードの時
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {

						vibrator.vibrate(soundDuration);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					MediaPlayer mp = MediaPlayer.create(this, R.raw.sound_read);
					mp.start();
					break;
			}
		}
	}

	/**
	 * (Re)configures the preview for the current view. It opens or stops the camera, picks the
	 * preview size, scales the preview to fill the view, maps the on-screen read area into camera
	 * coordinates for readAreaSize, and restarts the autofocus timer. It needs the TextureView's
	 * surface.
	 */
	private void startPreview() throws IOException {
		Log.d(TAG, "[Called] startPreview()");
		if (barcodeCamera == null) {
			barcodeCamera = Camera.open(cameraId);
		} else {
			// The preview must be stopped before the preview size is changed below.
			barcodeCamera.stopPreview();
		}

		barcodeCamera.setPreviewTexture(textureView.getSurfaceTexture());
		barcodeCamera.setDisplayOrientation(getCameraDisplayOrientation());

		if (autoFocusTimer != null) {
			autoFocusTimer.stop();
			autoFocusTimer = null;
		}

		Camera.Parameters parameters = barcodeCamera.getParameters();
		Point viewSize;
		int orientation = getResources().getConfiguration().orientation;
		if (showScreenType == ShowScreenType.FULL) {
			// FULL uses the measured view size. TOP and BOTTOM use a fixed 320dp square, for
			// example 960x960 px at density 3.
			viewSize = new Point(textureView.getWidth(), textureView.getHeight());
		} else {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);

			final float density = (float) getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) textureView.getLayoutParams();
			viewSize = new Point((int) (320 * density), (int) (320 * density));
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layout.setMargins((int) (20 * density), (int) (50 * density), (int) (20 * density), (int) (50 * density));
			} else {
				layout.setMargins(0, (int) (50 * density), 0, (int) (5 * density));
			}
			layout.width = viewSize.x;
			layout.height = viewSize.y;
			textureView.setLayoutParams(layout);
			FrameLayout barcodeReaderFrame = findViewById(R.id.barcode_reader_frame);
			barcodeReaderFrame.setLayoutParams(layout);
		}

		/*
		 * 注意：Surfaceの表示領域の最大解像度以上のものを指定すると、ガタ付きの原因となる。
		 */
		previewSize = getPreviewSize(viewSize);

		parameters.setPreviewSize(previewSize.width, previewSize.height);

		// The parameters are fetched fresh, so the torch state is reapplied from the switch.
		if (lightSwitch != null && lightSwitch.isChecked()) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}

		barcodeCamera.setParameters(parameters);

		barcodeCamera.startPreview();
		barcodeCamera.autoFocus(this);

		// カメラの座標系を維持したまま、ビューの中央位置を只中心として-width/2～width/2, -height/2～height/2に補正する変換行列。
		Point cameraSize;
		// In portrait the sensor's width and height are swapped so they line up with the view's
		// axes.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cameraSize = new Point(previewSize.height, previewSize.width);
		} else {
			cameraSize = new Point(previewSize.width, previewSize.height);
		}

		android.graphics.Matrix matrixCameraToView = new Matrix();
		float xRate = (float) viewSize.x / (float) cameraSize.x;
		float yRate = (float) viewSize.y / (float) cameraSize.y;
		matrixCameraToView.postTranslate((-cameraSize.x / (2.f)), (-cameraSize.y / (2.f)));
		// Uses the larger ratio to fill the view, and crops the overflow. Example: a 1080x2160
		// view and a 720x1280 camera give xRate 1.5 and yRate 1.6875, so the image is scaled by
		// 1.6875 and 720*1.6875 = 1215 px is cut to 1080.
		float scale = Math.max(xRate, yRate);
		matrixCameraToView.postScale(scale, scale);
		matrixCameraToView.postTranslate((viewSize.x / (2.f)), (viewSize.y / (2.f)));

		// この行列の逆変換行列
		Matrix matrixViewToCamera = new Matrix();
		matrixCameraToView.invert(matrixViewToCamera);

		// 読み取り範囲をカメラ座標系に変換
		View barcode_read_area = findViewById(R.id.barcode_read_area);
		ViewGroup.LayoutParams lp = setBarcodeReadAreaLayout(barcode_read_area);
		// The read area is centered in the view. lp.width and lp.height must be fixed pixel sizes,
		// because the MATCH_PARENT or WRAP_CONTENT values are negative.
		RectF rect = new RectF(
				(viewSize.x - lp.width) / 2.f,
				(viewSize.y - lp.height) / 2.f,
				(viewSize.x + lp.width) / 2.f,
				(viewSize.y + lp.height) / 2.f
		);

		rect.intersect(0.f, 0.f, viewSize.x, viewSize.y);
		matrixViewToCamera.mapRect(rect);
		// Portrait swaps x and y back to the buffer's order. Example: view 1080x1920, camera
		// 720x1280, scale 1.5, area 600x300. It maps to (160,540)-(560,740), which becomes
		// Rect(540,160,740,560), 200 wide by 400 tall in the 1280x720 buffer.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			readAreaSize = new Rect((int) rect.top, (int) rect.left, (int) rect.bottom, (int) rect.right);
		} else {
			readAreaSize = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		}

		// 拡大後の変換行列
		matrixCameraToView.preScale((1.f / xRate), (1.f / yRate));
		textureView.setTransform(matrixCameraToView);

		autoFocusTimer = new AutoFocusTimerControler(autoFocusTime, this, barcodeCamera);
		autoFocusTimer.start();
	}

	/**
	 * Releases the camera and the timer and nulls both, so a repeat call does nothing and the next
	 * startPreview opens a new camera.
	 */
	private void stopPreview() {
		Log.d(TAG, "[Called] stopPreview()");
		if (barcodeCamera != null) {
			barcodeCamera.stopPreview();
			barcodeCamera.release();
			barcodeCamera = null;
		}

		if (autoFocusTimer != null) {
			autoFocusTimer.stop();
			autoFocusTimer = null;
		}
	}

	/**
	 * Must be called from the decode thread. It posts the toast to the UI thread, waits until it
	 * is shown, then sleeps 2000 ms (twice toastDuration). On the UI thread the wait would never
	 * end, because the posted runnable could not run.
	 */
	private void toastShow(String resultString) {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "[Called] toastShow()");
				View layout = getLayoutInflater().inflate(R.layout.toast_layout, null);
				TextView testing = layout.findViewById(R.id.toast);
				testing.setText(resultString);
				CustomToast toast = CustomToast.makeText(layout.getContext(), "", toastDuration);
				toast.setView(layout);
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
				toast.show();

				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
			Thread.sleep(toastDuration * 2);
		} catch (InterruptedException e) {
			ErrLog.I0009.Err(e.toString());
		}
	}

	/**
	 * Links each option constant to the decimal index used for it in the JSON request.
	 */
	private interface BarcodeEnum<E extends Enum<E>> {
		int getIndex();
	}

	public enum ReadModeType implements BarcodeEnum<ReadModeType> {
		SINGLE(0), MULTI_FINAL(1), MULTI_PROMPT(2), OTHER(3);
		public final int index;

		ReadModeType(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		/**
		 * Declares JSONException, unlike the other parsers, so a missing key reaches initParam's
		 * catch.
		 */
		public static ReadModeType JsonParse(BarcodeReaderActivityV3 activity, String key, ReadModeType defValue) throws JSONException {
			return (ReadModeType) activity.IntentParse(ReadModeType.class, key, defValue);
		}

	}

	public enum ReadMethodType implements BarcodeEnum<ReadMethodType> {
		AUTO(0), MANUAL(1);
		public final int index;

		ReadMethodType(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		/**
		 * Falls back to defValue when the key is missing.
		 */
		public static ReadMethodType JsonParse(BarcodeReaderActivityV3 activity, String key, ReadMethodType defValue) {
			ReadMethodType result;
			try {
				result = (ReadMethodType) activity.IntentParse(ReadMethodType.class, key, defValue);
			} catch (JSONException e) {
				result = defValue;
			}
			return result;
		}
	}

	public enum ShowScreenType implements BarcodeEnum<ShowScreenType> {
		FULL(0), TOP(1), BOTTOM(2);
		public final int index;

		ShowScreenType(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		public static ShowScreenType JsonParse(BarcodeReaderActivityV3 activity, String key, ShowScreenType defValue) {
			ShowScreenType result;
			try {
				result = (ShowScreenType) activity.IntentParse(ShowScreenType.class, key, defValue);
			} catch (JSONException e) {
				result = defValue;
			}
			return result;
		}
	}

	public enum OnOffFlag implements BarcodeEnum<OnOffFlag> {
		OFF(0), ON(1);
		public final int index;

		OnOffFlag(int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		public static OnOffFlag JsonParse(BarcodeReaderActivityV3 activity, String key, OnOffFlag defValue) {
			OnOffFlag result;
			try {
				result = (OnOffFlag) activity.IntentParse(OnOffFlag.class, key, defValue);
			} catch (JSONException e) {
				result = defValue;
			}
			return result;
		}
	}

	/**
	 * Reads key as a string and returns the constant whose decimal index equals it exactly.
	 * Example: "2" on ShowScreenType gives BOTTOM, while "02" matches nothing and gives defValue.
	 * A missing key throws JSONException.
	 */
	private <E extends Enum<E>> BarcodeEnum<E> IntentParse(Class<? extends BarcodeEnum<E>> enumType, String key, BarcodeEnum<E> defValue) throws JSONException {
		String value = jsonObject.getString(key);
		BarcodeEnum<E> result = defValue; // valueが異常な場合は初期値を格納
		for (BarcodeEnum<E> _enum : enumType.getEnumConstants()) {
			if (Integer.toString(_enum.getIndex()).equals(value)) {
				result = _enum;
				break;
			}
		}
		return result;
	}

	/**
	 * 以下、Lenovo Tab M10 FHD Plus タブレット向けの個別対応。
	 */

	private static boolean isLenovo_Tab_M10_FHD_Plus() {
		// Compares Build.MODEL case-insensitively with a single model string. Any throwable gives
		// false.
		boolean result = false;
		try {
			String buildModel = Build.MODEL;
			if (buildModel != null) {
				if (buildModel.equalsIgnoreCase("Lenovo TB-X606F")) {
					result = true;
				}
			}

			Log.d(TAG, "buildModel=" + buildModel);

		} catch (Throwable e) {
		}
		return result;
	}

	private static int getMaxPreviewPixels() {
		// 921600 pixels by default, and 8294400 on the matched model.
		int result = 1280 * 720;
		try {
			if (isLenovo_Tab_M10_FHD_Plus()) {
				result = 3840 * 2160;
			}

			Log.d(TAG, "pixels=" + result);

		} catch (Throwable e) {
		}
		return result;
	}

	private static int getAutoFocusTime() {
		// 3000 by default, and 1000 on the matched model.
		int result = 3000;
		try {
			if (isLenovo_Tab_M10_FHD_Plus()) {
				result = 1000;
			}

			Log.d(TAG, "time=" + result);

		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * On the matched model it widens the read area to twice its height (height 300 gives width
	 * 600) and writes that back to the view. Otherwise it returns the params unchanged. The width
	 * is derived from the height each time, so repeated startPreview calls give the same size.
	 */
	private ViewGroup.LayoutParams setBarcodeReadAreaLayout(View barcode_read_area) {
		ViewGroup.LayoutParams lp = barcode_read_area.getLayoutParams();
		try {

			if (isLenovo_Tab_M10_FHD_Plus()) {
				lp.width = lp.height * 640 / 320;
				barcode_read_area.setLayoutParams(lp);
			}

		} catch (Throwable e) {
		}
		return lp;
	}
}
