/*
 * Connects a WebView page to native camera, image-pick and QR-scan activities. JavaScript calls
 * capture, which may first wait for a runtime permission result; execCapture then builds an Intent
 * and starts it for a result, and the host activity routes that result back to onActivityResult.
 * For a photo, the saved image is located through MediaStore, and other images that appeared
 * during capture are deleted by comparing MediaStore IDs recorded before the shot. The image is
 * then registered with MediaManager, encrypted first when media encryption is on, and its path and
 * size go to a JavaScript callback. The isStarted flag and startCancelCount keep overlapping
 * launches apart until a result arrives or a launch fails, and the static getImageData helpers
 * read a stored photo back as bytes, optionally decrypted, down-sampled, scaled by getRaito and
 * re-encoded as JPEG.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.CipherInputStream;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

/**
* このクラスはwebviewからJavaScriptを通して、
* ネイティブカメラを起ち上げるためのクラスです。
* JavaScriptインターフェースを通して、 capture などが呼び出せます。
*/
public class KaisakuCamera implements PreferenceManager.OnActivityResultListener{
	/**
	* DEBUG/INFO/WARNログ出力時のタグ
	*/
	static final String TAG = "KaisakuCamera";

	/**
	* 写真取得時のJavaScript第1引数
	*/
	static final String MODE_IMAGE = "kbphoto";

	/**
	* QRスキャン時のJavaScript第1引数
	*/
	static final String MODE_QRSCAN = "kbqrscan";

	/**
	* ビデオ撮影時のJavaScript第1引数
	*/
	static final String MODE_VIDEO = "kbmovie";

	/**
	* 写真撮影API呼び出し時のrequestCode。
	*/
	static final int REQUEST_CAMERA = 1234567890;

	/**
	* バーコード読み取りAPI呼び出し時のrequestCode。
	*/
	static final int REQUEST_CODESCANNER = 40000;

	/**
	* 写真選択時のJavaScript第1引数
	*/
	static final String MODE_IMAGE_SELECT = "kbphotoselect";

	/**
	* 写真選択API呼び出し時のrequestCode。
	*/
	static final int REQUEST_IMAGE_SELECT = 1234567891;

	/**
	* 写真撮影時の名称
	*/
	private static final String EXTRA_NAME = "A3BXS_NAME";

	/**
	* ビデオ画質高：JavaScriptの返却値
	*/
	private static final String EXTRA_VIDEO_QUALITY_HIGH = "1";

	/**
	* ビデオ画質低：JavaScriptの返却値
	*/
	private static final String EXTRA_VIDEO_QUALITY_LOW = "0";

	/**
	* QRスキャン動作時のインテントアクション
	*/
	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	/**
	* QRスキャン動作後のQRコードの情報を示すリターンコード
	*/
	private static final String SCAN_RESULT = "SCAN_RESULT";

	private static final String PHOTO_FILES = "PHOTO_FILES";

	private static final String PHOTO_SEPARATOR = "\n";

	private static final String SETTING_PHOTO = "p";
		
	/**
	* WebViewActivity
	*/
	private WebViewActivity activity;

	/**
	* webView
	*/
	private WebView webView;

	/**
	* uri
	*/
	private Uri uri;

	/**
	* 写真の登録を本アプリケーション経由で行ったか否か
	*/
	private static boolean isInsertByApp = true;

	/**
	* 画像のデータ取得時の画像圧縮率のために用いる、優良設定時のJPEGQuality値
	*/
	private static final int JPEG_QUALITY_SUPER_FINE = 95;

	/**
	* 画像のデータ取得時の画像圧縮率のために用いる、良好設定時のJPEGQuality値
	*/
	private static final int JPEG_QUALITY_FINE = 90;

	/**
	* 画像のデータ取得時の画像圧縮率のために用いる、標準設定時のJPEGQuality値
	*/
	private static final int JPEG_QUALITY_STANDARD = 80;

	/**
	* JavaScript0画像時の画像圧縮率指示値「優良」
	*/
	private static final int QUALITY_SUPER_FINE = 1;

	/**
	* JavaScript0画像時の画像圧縮率指示値「良好」
	*/
	private static final int QUALITY_FINE = 2;

	/**
	 * Quality indicator 3 from JavaScript, which getImageData maps to JPEG quality 80; any value
	 * other than 1 or 3 falls back to 90.
	 */
	private static final int QUALITY_STANDARD = 3;

	/**
	* JavaScript1画像時の画像圧縮率
	*/
	private int quality = KaisakuCamera.QUALITY_FINE;

	/**
	* JavaScript3画像時の画像幅
	*/
	private int width = -1;

	/**
	* JavaScript4画像時の画像高
	*/
	private int height = -1;

	/**
	* JavaScript2画像時の画像名称
	*/
	private String photoid;

	/**
	* JavaScript画像登録時の、カメラアプリによる画像登録前の
	* メディアストアの状態保存用フィールド
	*/
	private Vector<String> beforeTakePicturePhotoIDList;

	/**
	* javascriptでコールバック関数を実行する際に使用するパラメータ保存用のフィールド
	*/
	private Hashtable<String, String> params;

	/**
	 * Set when a launch is attempted and cleared when onActivityResult runs or the launch fails;
	 * while it is set, execCapture drops calls.
	 */
	private boolean isStarted;

	/**
	 * Counts calls dropped while isStarted is set; after START_CANCEL_COUNT_MAX (10) dropped calls
	 * the eleventh one launches anyway, so a result that never arrives cannot block capture for
	 * good.
	 */
	private int startCancelCount;

	private static final int START_CANCEL_COUNT_MAX = 10;

	/**
	 * Hold the arguments of a capture call while a permission request is pending;
	 * onRequestPermissionsResult replays them once and then clears both.
	 */
	private String _type = null;
	private String _queryString = null;

	/**
	* コンストラクタ。
	*/
	public KaisakuCamera(WebViewActivity activity, WebView webview){
		// The activity must route activity results and permission results back to this object;
		// capture and execCapture register it through setKaisakuCameraPermission and
		// setKaisakuCamera for exactly that.
		beforeTakePicturePhotoIDList = new Vector<String>();
		params = null;
		isStarted = false;
		startCancelCount = 0;
		this.activity = activity;
		this.webView = webview;
	}

	/**
	* JavaScript引数の処理。内容に応じてカメラ撮影、写真選択、QR読み取りを処理
	* @param type 写真撮影＝MODE_IMAGE、写真選択＝MODE_IMAGE_SELECT、QR読み取り＝MODE_QRSCAN
	* @param queryString type以外の引数（写真撮影の場合は画質や画像サイズなど）
	*/
	@JavascriptInterface
	public void capture(String type, String queryString) {
		// QR scanning skips the permission step and goes straight to execCapture.
		if (type.equals(MODE_QRSCAN)) {
			execCapture(type, queryString);
			return;
		}
		// Registers before asking so the activity can deliver the permission answer here; when the
		// helper returns true the arguments are kept for the replay, otherwise the registration is
		// undone and the capture runs at once.
		this.activity.setKaisakuCameraPermission(this);
		if (PermissionUtil.requestPictureCapturePermission(this.activity)) {
			this._type = type;
			this._queryString = queryString;
		} else {
			this.activity.setKaisakuCameraPermission(null);
			execCapture(type, queryString);
		}
	}
	
	/**
	 * Starts the activity that matches type, guarded so that only one launch is outstanding at a
	 * time apart from the overflow allowed by startCancelCount.
	 */
	public void execCapture(String type, String queryString) {
		// While a launch is outstanding, each call only bumps the counter and returns; once the
		// counter has reached 10, this call resets it and proceeds.
		if (isStarted && startCancelCount < START_CANCEL_COUNT_MAX) {
			startCancelCount++;
			return;
		}
		isStarted = true;
		startCancelCount = 0;
		boolean isStartActivity = false;
		// A null type cannot be dispatched, so the busy state is cleared at once instead of
		// waiting for a result.
		if (type == null) {
			if (isStartActivity == false) {
				isStarted = false;
				startCancelCount = 0;
			}
			return;
		}
		try {
			// params is rebuilt on every call, so a QR callback always uses the query of the
			// latest capture.
			setParams(queryString);
			
			Intent intent = new Intent();
			// 各アクションに対応したリクエストコードを決定
			int request = 0;
			if(type.equals(MODE_IMAGE)){
				// 画像
				quality = KaisakuCamera.QUALITY_FINE;
				// Each photo capture starts from quality 2 and no target size; the query parsed
				// below may override them.
				width = -1;
				height = -1;
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				request = REQUEST_CAMERA;

				// Records the MediaStore image IDs before the camera runs, so
				// deleteInvalidPhotoFiles can later find images that appeared during capture.
				getMediaStorePhotoIDList(beforeTakePicturePhotoIDList);
				uri = null;

				// isInsertByApp is static: once a camera app has returned its own URI instead of
				// writing to the inserted row, later captures in this process stop pre-inserting
				// an output row.
				if (isInsertByApp) {
					// The current time in milliseconds plus .jpg becomes the title of the new
					// MediaStore row, and the camera is asked to write into that row's URI.
					String dateTime = System.currentTimeMillis() + ".jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, dateTime);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					uri = activity.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				}

				// JavaScript呼び出し時のコールバック用関数のJavaScript記述文字列に対するパラメータ処理
				StringTokenizer st_params = new StringTokenizer(queryString, "&");
				// Pairs are split on & and then on =; width, height and quality are parsed as
				// integers (a non-number is logged and stored as -1) and name becomes photoid. A
				// pair that does not split into exactly two parts is ignored. Example:
				// width=320&height=240&quality=1 gives 320, 240 and 1.
				while (st_params.hasMoreTokens()) {
					String param = st_params.nextToken();
					StringTokenizer st_parts = new StringTokenizer(param, "=");
					if(st_parts.countTokens() == 2){
						String name = st_parts.nextToken();
						if(name.equals("width") || name.equals("height") || name.equals("quality")){
							int number = -1;
							try {
								number = Integer.parseInt(st_parts.nextToken());
							} catch (Exception e) {
								Log.e(TAG, "KC0001", e.toString());
							}
							if(name.equals("width")){
								width = number;
							} else if(name.equals("height")){
								height = number;
							} else if(name.equals("quality")){
								quality = number;
							}
						}
						else if(name.equals("name")){
							photoid = st_parts.nextToken();
						}
					}
				}
				
				Log.d(TAG, "Call KaisakuCamera#capture() " + "width:" + width
						+ ", height:" + height);
			}else if(type.equals(MODE_VIDEO)){
				// ビデオ撮影は行わない
				return;
			}else if(type.equals(MODE_QRSCAN)){
				intent.setAction(ACTION_SCAN);
				request = REQUEST_CODESCANNER;
			}else if(type.equals(MODE_IMAGE_SELECT)){
				// ACTION_PICK with an image MIME type opens an image chooser; onActivityResult
				// returns false for this request code and only clears the busy state.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				request = REQUEST_IMAGE_SELECT;
			}
			// isStartActivity becomes true only after startActivityForResult returns, so any
			// exception before that leaves it false and the finally block frees the busy state.
			activity.setKaisakuCamera(this);
			activity.startActivityForResult(intent , request);
			isStartActivity = true;
		} catch (Exception e) {
			Log.e(TAG, "KC0002", e.toString());
		} finally {
			if (isStartActivity == false) {
				isStarted = false;
				startCancelCount = 0;
			}
		}
	}

	/**
	* JavaScript呼び出し時のコールバック用関数のJavaScript記述文字列に対するパラメータ処理
	* @param query コールバック関数用のquery文字列
	*/
	private void setParams(String query) {
		// Stores each key=value pair of the query; a null or empty query leaves an empty table.
		// Example: results=cb stores key results with value cb.
		params = new Hashtable<String, String>();
		if (query == null || query.length() == 0) {
			return;
		}
		String[] kvlist = query.split("&");
		for (int i = 0; i < kvlist.length; i++) {
			String[] htkv = kvlist[i].split("=");

			// コールバック用のKey/Value(results=callback)をパラメータとした保持
			params.put(htkv[0], htkv[1]);
		}
		return;
	}

	/**
	 * Returns true for the camera and QR request codes and false for any other; in every case the
	 * finally block clears the busy state and unregisters this object, so the next capture can
	 * start.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode:" + requestCode);
		Log.d(TAG, "resultCode:" + resultCode);
		Log.d(TAG, "data:" + data);
		boolean result = false;
		try {
			// 各リクエストコードに対して応答処理を行う
			if(requestCode == REQUEST_CAMERA){
				// 撮影後のレスポンス
				resultForCamera(resultCode, data);
				result = true;
			}else if(requestCode == REQUEST_CODESCANNER){
				// QR読み取り後のレスポンス
				if (data != null) {
					resultForQRScanner(resultCode, data);
				}
				// data が null の場合は要求がキャンセルされた
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "KC0012", e.toString());
		} finally {
			isStarted = false;
			startCancelCount = 0;
			activity.setKaisakuCamera(null);
		}
		return result;
	}
	
	/**
	 * カメラ撮影後のコールバック処理
	 * @param resultCode カメラ撮影後の結果コード func onActivityResult から渡されたresultCode
	 * @param data データ func onActivityResult から渡されたdata
	 * @return 処理を中断した場合false、それ以外はtrue
	 */
	public boolean resultForCamera(int resultCode, Intent data){
		// Exceptions raised inside, including the one thrown for a missing file with a non-cancel
		// result, are caught and logged below, and the method then returns true.
		try {
			// Taken once and used both as the name value in the stored path and as the take date
			// passed to MediaManager.
			long photoTakeDate = System.currentTimeMillis();
			if(data != null){
				// Some camera apps return their own content URI in data; it replaces the
				// pre-inserted one only when it resolves to a non-empty file.
				Uri CameraAppReturnedURI = data.getData();
				if (CameraAppReturnedURI != null
						&& isValidURI(CameraAppReturnedURI ,activity)) {
					boolean isNeedInsertURI = true;

					// uriはcapture時に一時ファイル用に作成したURI
					// カメラアプリが別のURIを返した場合は一時ファイルを削除する
					if (uri != null && !uri.toString().equals(CameraAppReturnedURI.toString())) {
						deletePhotoFile(uri ,activity);
						Log.d(TAG, "takePicture() delete(" + uri + ")");
						isNeedInsertURI = false;
					}
					// 一時ファイルではなく外部に作成されたファイルのURIを保存
					uri = CameraAppReturnedURI;
					if (isNeedInsertURI == false) {
						isInsertByApp = false;
					}
				}
			}
			// If the chosen URI does not point to a non-empty file, its catalog row is removed; a
			// cancel then ends with false, and any other result code becomes an exception that is
			// caught below.
			if (!isValidURI(uri, activity)) {
				// 一時ファイルが存在しない

				// ログ出力
				getMediaStore();
				// ProviderのMediaStoreから一時ファイルのカタログデータを削除
				deletePhotoFile(uri ,activity);
				if (resultCode != Activity.RESULT_CANCELED) {
					throw new Exception("画像の保存に失敗しました。終了コード=" + resultCode);
				}
				return false;
			}
			// A file exists but the camera did not report RESULT_OK, so nothing is registered or
			// sent to JavaScript.
			if (resultCode != Activity.RESULT_OK) {
				return false;
			}

			// 画像を保存したメタ情報 height/widthの取得
			int previewWidth = 640;
			// Defaults of 640 by 480 are reported to JavaScript unless EXIF gives both a positive
			// width and a positive length.
			int previewHeight = 480;
			String filename = getPhotoFileName(uri ,activity);
			if(filename != null){
				ExifInterface exifInterface = new ExifInterface(filename);
				if(exifInterface != null){
					int widthIntTmp = 0;
					int heightIntTmp = 0;
					try{
						// A missing attribute makes getAttribute return null and parseInt throw
						// NumberFormatException, which is logged and leaves the defaults.
						widthIntTmp = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
						heightIntTmp = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
					}catch(NumberFormatException e){
						Log.e(TAG, "KC0003", "resultForCamera Integer.parseInt() Exception : " + e.toString());
					}
					if(widthIntTmp > 0 && heightIntTmp > 0){
						previewWidth = widthIntTmp;
						previewHeight = heightIntTmp;
					}
				}
			}
			// Must run after the URI has been settled, since the kept photo's ID is taken from it.
			deleteInvalidPhotoFiles(uri);

			MediaManager mediamanager = MediaManager.getInstance(activity);
			String ImagePath = uri.toString() + "?name=" + photoTakeDate;
			if (Build.VERSION.SDK_INT >= 18) {
				final String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
				ImagePath = localImagePath + ImagePath;
			}
			// With media encryption on, the file at the photo's MediaStore path goes to
			// outputEncryptMediaData; a false result returns false before registration and
			// callback.
			if(MediaManagerUtil.isMediaEncrypt){
				String filePath = getPhotoFileName(uri ,activity);

				final EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
				boolean result = encMediaData.outputEncryptMediaData(filePath);
				if(!result){
					return false;
				}
			}
			// width, height, photoid and quality come from the capture query; width and height
			// stay -1 when it did not give them.
			boolean isSuccess = mediamanager.insertData(ImagePath, width, height
					, photoTakeDate, false, photoid, quality);

			// The callback gets the escaped path and the preview size; the javascript: URL is
			// loaded through runOnUiThread because WebView calls belong on the UI thread.
			if(isSuccess == true && webView != null){

				String widthStr = String.valueOf(previewWidth);
				String heightStr = String.valueOf(previewHeight);

				// JavaScript実行
				String execJavaScriptStr = "javascript:HBS.Device.takePhotoCallback('" + escapeJavaScriptString(ImagePath) + "',"+ widthStr + "," + heightStr + ");";
				final String execJavaScriptStrFinal = execJavaScriptStr;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStrFinal);
						webView.loadUrl(execJavaScriptStrFinal);
					}
				});
			}
		}catch(Exception e){
			Log.e(TAG, "KC0004", e.toString());
		}
		return true;
	}

	/**
	 * QR読み取り後のコールバック処理
	 * @param resultCode QR読み取り後の結果コード func onActivityResult から渡されたresultCode
	 * @param data データ func onActivityResult から渡されたdata
	 * @return コールバック用のキーが空の場合false、それ以外はtrue
	 */
	public boolean resultForQRScanner(int resultCode, Intent data){
		// QRコード読み取り結果を取得
		String scanResult = data.getStringExtra(SCAN_RESULT);

		// 読み取り結果を書き込んだJavaScriptコールバック呼び出し文字列を作成
		if (webView == null) {
			return true;
		}
		// Uses whichever key the Hashtable enumeration yields first, so the query is expected to
		// hold a single pair such as results=callbackName; its value becomes the first callback
		// argument and the scanned text the second.
		String key = params.keys().nextElement();
		String val = params.get(key);
		if(key == null || key.length() == 0){
			return false;
		}
		String execJavaScriptStr = "javascript:HBS.Device.takeQRScannerCallback('" + escapeJavaScriptString(val) + "','" + escapeJavaScriptString(scanResult) + "');";

		// jsを実行
		final String execJavaScriptStrFinal = execJavaScriptStr;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStrFinal);
				webView.loadUrl(execJavaScriptStrFinal);
			}
		});
		return true;
	}

	/**
	* JavaScriptの単一引用符文字列に埋め込めるようにエスケープする
	* @param value エスケープする文字列
	* @return エスケープ後の文字列（nullの場合はnull）
	*/
	private static String escapeJavaScriptString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are replaced first, or the backslashes added before quotes would be doubled
		// again. % becomes \x25 because a javascript: URL can be percent-decoded before the script
		// runs, and line breaks become \n and \r so the literal stays on one line. Example: it's
		// 50% becomes it\'s 50\x25.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	* 写真ファイルを削除
	* @param URI 削除するファイルのURI
	*/
	private static void deletePhotoFile(Uri URI ,Activity activity) {
		// The file path is looked up before the MediaStore row is deleted, because the lookup of a
		// content URI needs that row; the physical file is then deleted too.
		if(URI != null){
			// 写真のフルパスを取得
			String filename = getPhotoFileName(URI ,activity);

			// MediaStoreからファイルを削除
			activity.getContentResolver().delete(URI, "", null);
			// 物理ファイルを削除
			File file = new File(filename);
			if(file != null){
				file.delete();
			}
		}
	}

	/**
	* 写真ファイルのバイナリデータ（byte[]）のゲット
	* @param filename 取得するファイル名
	* @return バイナリデータ（byte[]）
	*/
	public static byte[] getImageData(String filename) {
		// Reads the whole file into memory in 1 KB chunks, through the decrypting stream when
		// media encryption is on; on any failure the error is logged and null is returned.
		byte[] imagedata = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream out = null;
		try {
			byte buf[] = new byte[1024];
			int n;
			fis = new FileInputStream(filename);
			bis = new BufferedInputStream(fis);
			out = new ByteArrayOutputStream();
			
			if (MediaManagerUtil.isMediaEncrypt) {
				final EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
				CipherInputStream cis = encMediaData.getDecryptInputStream(bis);
				while ((n = cis.read(buf)) != -1) out.write(buf, 0, n);
			} else {
				while ((n = bis.read(buf)) != -1) out.write(buf, 0, n);
			}
			imagedata = out.toByteArray();
			
		} catch(Exception e){
			Log.e(TAG, "KC0005", "getImageData(String) e=" + e.toString());
		} finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					Log.e( TAG, "KC0006", "fis.close() e=" + e.toString());
				}
			}
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					Log.e( TAG, "KC0007", "bis.close() e=" + e.toString());
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					Log.e( TAG, "KC0008", "out.close() e=" + e.toString());
				}
			}
		}
		return imagedata;
	}

	/**
	* 取得した画像ファイルのバイナリデータの横幅、縦幅を任意の大きさで指定可能
	* @param uri 取得する画像ファイルのURI
	* @param width 横幅
	* @param height 縦幅
	* @param quality 画像品質
	* @param activity WebViewActivity
	* @return 横幅、縦幅を任意の大きさで指定したバイナリデータ（byte[]）
	*/
	public static byte[] getImageData(Uri uri, int width, int height, int quality, Activity activity) {
		Log.d(TAG, "getImageData() uri=" + uri);
		byte[] imagedata = null;

		String fileName1 = getPhotoFileName(uri ,activity);
		Log.d(TAG, "fileName1=" + fileName1);

		// An empty path, from a URI that could not be resolved, yields an empty array rather than
		// null.
		if(fileName1.length() <= 0){
			return new byte[0];
		}

		// With neither dimension positive, the stored bytes are returned as they are, without
		// re-encoding.
		if(width <= 0 && height <= 0){
			return getImageData(fileName1);
		}
		ByteArrayOutputStream out = null;
		CipherInputStream cis = null;
		try{
			Bitmap bmp, rebmp;

			BitmapFactory.Options options = new BitmapFactory.Options();
			int scale;
			// Encrypted files have to be fully decoded to learn their size, after which a fresh
			// decrypting stream is opened for the real decode; plain files use inJustDecodeBounds
			// to read only the header.
			if(MediaManagerUtil.isMediaEncrypt){
				final EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
				cis = encMediaData.getDecryptInputStream(new FileInputStream(
						new File(fileName1)));
				options.inJustDecodeBounds = false;
				Bitmap bmpScale = BitmapFactory.decodeStream(cis, null, options);
				scale = Math.min(bmpScale.getWidth() / width, bmpScale.getHeight() / height);
				bmpScale.recycle();
			}
			else{
				// inJustDecodeBounds = true で画像本体を読み込まず画像サイズだけ取得
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName1, options);
				// scale is the smaller of the two whole-number ratios; for example, 4000x3000
				// toward 640x480 gives min(6, 6) = 6, used as inSampleSize to decode a smaller
				// bitmap first.
				scale = Math.min(options.outWidth / width, options.outHeight / height);
			}

			// inSampleSize : 読み込む画像を何分の1にするか指定
			if(scale > 1){
				// 縮小読み込みさせるため改めてデコード
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				if(MediaManagerUtil.isMediaEncrypt){
					final EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
					cis = encMediaData.getDecryptInputStream(new FileInputStream(
							new File(fileName1)));
					bmp = BitmapFactory.decodeStream(cis, null, options);
				}
				else{
					bmp = BitmapFactory.decodeFile(fileName1, options);
				}
			}
			else{
				if(MediaManagerUtil.isMediaEncrypt){
					final EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
					cis = encMediaData.getDecryptInputStream(new FileInputStream(
							new File(fileName1)));
					bmp = BitmapFactory.decodeStream(cis);
				}
				else{
					bmp = BitmapFactory.decodeFile(fileName1);
				}
			}
			int w=bmp.getWidth();
			int h=bmp.getHeight();
			// 比率の計算
			float raito = getRaito(w,h,width,height);
			// 画像の比率変更
			Matrix matrix=new Matrix();
			// The decoded bitmap is scaled by the same factor on both axes, as computed by
			// getRaito, then encoded as JPEG.
			matrix.postScale(raito, raito);
			rebmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
			out = new ByteArrayOutputStream();
			// Quality
			int JPEGQuality = KaisakuCamera.JPEG_QUALITY_FINE;
			if(quality==KaisakuCamera.QUALITY_SUPER_FINE){
				JPEGQuality = KaisakuCamera.JPEG_QUALITY_SUPER_FINE;
			}
			else if(quality==KaisakuCamera.QUALITY_STANDARD){
				JPEGQuality = KaisakuCamera.JPEG_QUALITY_STANDARD;
			}

			Log.d(TAG, "width="+width+" height="+height+" JPEGQuality="+JPEGQuality);

			rebmp.compress(Bitmap.CompressFormat.JPEG, JPEGQuality, out);
			imagedata = out.toByteArray();
		}catch(OutOfMemoryError oome) {
			Log.e( TAG, "KC0009", oome.toString());
			imagedata = getImageData(fileName1);
			return imagedata;
		} catch (Exception e) {
			Log.e( TAG, "KC0010", "getImageData() e=" + e.toString());
		} finally {
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					Log.e( TAG, "KC0011", "out.close() e=" + e.toString());
				}
			}
			if(cis != null){
				try {
					cis.close();
				} catch (IOException e) {
					Log.e( TAG, "KC0014", "cis.close() e=" + e.toString());
				}
			}
			// 画像圧縮処理のためにヒープGC起動
			System.gc();
		}
		Log.d(TAG, "getImageData() return ");
		return imagedata;
	}

	/**
	 * 既存の画像サイズに対して、縮小後のサイズから圧縮率を計算。
	 * @param src_w 元画像の横幅
	 * @param src_h 元画像の縦幅
	 * @param dest_w リサイズ後の画像補幅
	 * @param dest_h リサイズ後の画像縦幅
	 * @return 圧縮比率
	 * @see ImageUtil.java 内 computeReducedSize
	 *
	 */
	public static float getRaito(int src_w, int src_h, int dest_w, int dest_h){
		// Stays 1 unless all four sizes are positive and the source is larger than the target in
		// both dimensions.
		float raito = 1f;

		// 比率の計算
		if(src_w > 0 && src_h > 0 && dest_w > 0 && dest_h > 0){
			if(src_w > dest_w && src_h > dest_h){
				// GCD(最大公約数)で整数比として安定させる
				// 1080と1920の場合は(1080,1920)=120なので1080 = 9 * 120、1920 = 16*120

				BigInteger big_x_width = new BigInteger(String.valueOf(src_w));
				BigInteger big_x_height = new BigInteger(String.valueOf(src_h));
				// data is the GCD of the source sides; below 10 the reduced aspect step would be
				// too coarse to use, so ImageUtil.computeReducedSize supplies the size.
				int data = big_x_width.gcd(big_x_height).intValue();

				float short_x_width_ = 0;	// src_wの最小比率
				float short_x_height_ = 0;	// src_hの最小比率

				if(data < 10){
					short_x_width_ = ImageUtil.computeReducedSize(src_w, src_h, dest_w, dest_h);
					short_x_height_ = short_x_width_;
				}
				else{
					// Steps up in multiples of the reduced aspect ratio until both sides reach the
					// target, stepping back if a step would pass the source. Example: 1920x1080
					// toward 640x480 has GCD 120 and step 16x9; 54 steps give 864x486, the first
					// multiple covering both sides, so the ratio is 864/1920 = 0.45.
					float x_width_ = src_w / data;		// 例では9
					float x_height_ = src_h / data;		// 例では16
					short_x_width_ = 0;
					short_x_height_ = 0;
					while(true){
						if(short_x_width_ >= dest_w && short_x_height_ >= dest_h){
							break;	// すべての条件が整ったらOK
						}
						short_x_width_ += x_width_;
						short_x_height_ += x_height_;
						if(short_x_width_ > src_w || short_x_height_ > src_h){
							// 重要：範囲を超えた場合は直前の値に戻して終了
							short_x_width_ -= x_width_;
							short_x_height_ -= x_height_;
							break;
						}
					}
				}
				// One factor from the width is used for both axes, so the aspect ratio is kept.
				raito = short_x_width_ / src_w;
			}
		}
		return raito;
	}

	/**
	* JpegUriから対応した写真ファイル名を取得
	* @return 写真のファイル名
	*/
	private static String getPhotoFileName(Uri uri, Activity activity) {
		// Returns the DATA column, the file path, or an empty string when the URI cannot be
		// resolved.
		String filename = getPhotoInfo(uri, MediaStore.Images.Media.DATA ,activity);
		return filename;
	}

	/**
	* JpegUriからphotoIDを取得
	* @param uri 取得するURI
	* @param activity WebViewActivity
	* @return photoID
	*/
	private static String getPhotoID(Uri uri,Activity activity) {
		// Returns the _ID column as text, or an empty string when the URI cannot be resolved.
		String id = getPhotoInfo(uri, MediaStore.Images.Media._ID ,activity);
		return id;
	}

	/**
	* Uriが正常かどうか判断（bytes<=0の場合、保存ファイルが存在しないと判断）
	* @param uri 判定するURI
	* @param activity WebViewActivity
	* @return 保存ファイルが存在すればtrue、存在しなければfalse
	*/
	private boolean isValidURI(Uri uri, Activity activity) {
		// A URI counts as valid only when it resolves to a path whose file has a length above 0; a
		// missing file reports length 0.
		String filename = getPhotoFileName(uri ,activity);
		if(filename.length()>0){
			File file = new File(filename);
			if(file.length()>0){
				return true;
			}

		}
		return false;
	}

	/**
	* 写真ファイルの情報（_dataやphotoID）を取得する
	* @param uri 対応する画像ファイルのUri
	* @param infoKind 取得したい情報の種類
	* @return 指定したinfoKindに対応する情報を取得
	*/
	private static String getPhotoInfo(Uri uri, String infoKind ,Activity activity) {
		// A null URI gives an empty string, as do a missing resolver, cursor, row, column or value
		// below.
		if (uri == null) return "";
		String path = uri.toString();
		final String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
		final String contentProtocol = "content://";
		if (path != null) {
			// A LOCAL_IMAGE_PATH prefix before a content URI is stripped so the provider can be
			// queried; for DATA requests, any other prefixed path maps directly to a file in the
			// media directory without a query. Example: LOCAL_IMAGE_PATH + abc.jpg resolves to the
			// image directory path + /abc.jpg.
			if (path.toLowerCase().startsWith(localImagePath + contentProtocol)) {
				uri = Uri.parse(path.substring(localImagePath.length()));
			} else if (infoKind.equals(MediaStore.Images.Media.DATA)
					&& path.toLowerCase().startsWith(localImagePath)) {
				String filename = path.substring(localImagePath.length());
				return MediaManagerUtil.getImageDirectryPath(activity) + "/" + filename;
			}
		}
		// The query uses the resolver of the static KaisakuBrowserActivity.activity, not the
		// activity passed in.
		ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
		if(cr == null){
			return "";
		}
		Cursor mCursor = cr.query(uri, null, null, null, null);
		if(mCursor == null){
			return "";
		}
		boolean isMoveSuccess = mCursor.moveToFirst();
		if(!isMoveSuccess){
			return "";
		}
		int index = mCursor.getColumnIndex(infoKind);

		if(index == -1) {
			return "";
		}

		String info = mCursor.getString(index);
		if(info == null || info.length() <= 0){
			return "";
		}
		return info;
	}

	/**
	* 撮影前に存在しなかった写真のうち、撮影した写真以外のものを
	* MediaStore→ストレージの順に削除していく
	* @param uri 撮影後に作られたファイルのURI
	*/
	private void deleteInvalidPhotoFiles(Uri uri){

		// Example: IDs {1,2} before capture and {1,2,3,4} after, with 4 as the kept photo, leaves
		// {3}, which is deleted from MediaStore and storage.
		Vector<String> afterList = new Vector<String>();

		getMediaStorePhotoIDList(afterList);

		// ファイルが複数存在（写真を以前に撮ったことがある）
		if(afterList.size() > 1){
			// The subtraction and deletion run only when more than one image exists after capture.
			int oldSize = beforeTakePicturePhotoIDList.size();
			for(int i = 0;i < oldSize ;i++){
				String id = beforeTakePicturePhotoIDList.get(i);
				afterList.remove(id);	// それ以前に撮った写真のIDを削除
			}

			// 現在撮った写真のIDも削除
			String takeID = getPhotoID(uri ,activity);
			afterList.remove(takeID);

			// これらを削除
			int invalidSize = afterList.size();
			if(invalidSize > 0){
				for(int i = 0;i < invalidSize ;i++){
					String id = afterList.get(i);

					// MediaStore + ストレージ共に削除
					Uri deleteURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					deletePhotoFile(deleteURI ,activity);
				}
			}
		}
	}

	/**
	* 権限要求の結果を受け取り、すべて許可されていれば保留していた処理を実行する
	* @param grantResults 権限要求の結果
	*/
	public void onRequestPermissionsResult(@NonNull int[] grantResults) {
		// Unregisters first so a later capture starts fresh; the pending call is replayed only if
		// the array is non-empty and every entry is granted, and the saved arguments are cleared
		// whatever the outcome.
		this.activity.setKaisakuCameraPermission(null);
		if (0 < grantResults.length) {
			boolean permissionOk = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					permissionOk = false;
					break;
				}
			}
			if (permissionOk) {
				// 再実行
				execCapture(_type, _queryString);
			}
		}
		_type = null;
		_queryString = null;
	}

	/**
	* MediaStoreに登録されている写真のIDを取得し、リストに格納する
	* @param list IDを格納するリスト
	*/
	private void getMediaStorePhotoIDList(Vector<String> list){
		// Clears the list first, so a missing resolver, cursor or row leaves it empty; rows
		// without a usable _ID are skipped and the loop moves on to the next row.
		list.removeAllElements();
		ContentResolver cr = activity.getContentResolver();
		if(cr == null){
			return;
		}
		Cursor mCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if(mCursor ==null){
			return;
		}
		boolean isMoveSuccess = mCursor.moveToFirst();
		if(!isMoveSuccess){
			return;
		}

		do {// WHILE
			// コラムを取得(ID)
			int index = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
			if(index == -1){
				continue;
			}

			// カラムを取得(ID)
			String id = mCursor.getString(index);
			if(id ==null || id.length() <= 0) {
				continue;
			}
			// リスト保持
			list.add(id);
		} while(mCursor.moveToNext());

		return;
	}

	/**
	 * ログ出力のみ
	 */
	private void getMediaStore(){
		// Diagnostic only: logs every row of the external images table with all its columns, one
		// line per row between two marker lines, and changes nothing.
		Log.e( TAG, "DEBUG",
				"\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
		ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
		Cursor mCursor = cr.query(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/")
				,null, null, null, null);
		if(mCursor ==null){
			Log.d( TAG, "mCursor == null" );
			return;
		}
		boolean isMoveSuccess = mCursor.moveToFirst();
		if(!isMoveSuccess){
			Log.d( TAG, "!isMoveSuccess" );
			return;
		}
		int rowcount = mCursor.getCount();
		int columnCount = mCursor.getColumnCount();
		Log.d( TAG, "mCursor=" + rowcount );
		Log.d( TAG, "ColumnCount=" + columnCount );
		for (int i = 0; i < rowcount; i++) {
			String test = mCursor.getString(0) + ":" + mCursor.getString(1);
			for (int count = 2; count < columnCount; count++) {
				test += ", "+ mCursor.getString(count);
			}
			Log.e( TAG, "DEBUG", test );
			mCursor.moveToNext();
		}
		mCursor.close();
		Log.e( TAG, "DEBUG",
				"\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");

		return;
	}
}
