/*
 * Exposes camera capture to JavaScript in a WebView. capture checks picture-capture permission,
 * and execCapture parses the options and starts the system image-capture activity, usually with an
 * output row inserted into MediaStore first. onActivityResult hands the outcome to
 * resultForCamera. That method copies or resizes the photo into the app image directory, can
 * rotate it by EXIF and encrypt it, then registers it with MediaManager. Every outcome is reported
 * through callBackFunction to HBS.Camera.V2.Picture.captureCallback in the page. isStarted and
 * startCancelCount block overlapping launches, and a MediaStore ID snapshot taken before launch
 * lets extra photos from the camera app be removed afterwards.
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ExifUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnActivityResultListener for its onActivityResult signature. execCapture gives an
 * instance to the activity with setKaisakuCameraV2 just before launch, and onActivityResult clears
 * that registration again after every result.
 */
public class KaisakuCameraV2 implements PreferenceManager.OnActivityResultListener {
	static final String TAG = "KaisakuCameraV2";

	/** カメラ起動リクエストコード */
	static final int REQUEST_CAMERA = 1234567894;

	/**
	 * Values sent as resultCode in the callback JSON: 0 success, 1 cancel, 99 error, 6 permission
	 * denied.
	 */
	private static final int RESULT_CODE_SUCCESS = 0;
	private static final int RESULT_CODE_CANSEL = 1;
	private static final int RESULT_CODE_ERROR = 99;
	private static final int RESULT_CODE_PERMISSION_DENIED = 6;

	/**
	 * JPEG qualities for Bitmap.compress on its 0 to 100 scale. outputImegeFile picks one from the
	 * quality option values 1, 2 and 3.
	 */
	private static final int JPEG_QUALITY_SUPER_FINE = 95;
	private static final int JPEG_QUALITY_FINE = 90;
	private static final int JPEG_QUALITY_STANDARD = 80;

	/**
	 * Keys of the capture options. The thumbnail width, height and ratio keys are looked up inside
	 * the nested thumbnail object, not at the top level.
	 */
	private static final String JSON_KEY_ARG_WIDTH = "width";
	private static final String JSON_KEY_ARG_HEIGHT = "height";
	private static final String JSON_KEY_ARG_QUALITY = "quality";
	private static final String JSON_KEY_ARG_THUMBNAIL = "thumbnail";
	private static final String JSON_KEY_ARG_SRCID = "id";
	private static final String JSON_KEY_ARG_NAME = "name";
	private static final String JSON_KEY_ARG_THUMBNAIL_WIDTH = "width";
	private static final String JSON_KEY_ARG_THUMBNAIL_HEIGHT = "height";
	private static final String JSON_KEY_ARG_THUMBNAIL_RATIO = "ratio";

	/**
	 * Keys written into the JSON passed to captureCallback.
	 */
	private static final String JSON_KEY_RESULT_CODE = "resultCode";
	private static final String JSON_KEY_RESULT_WIDTH = "width";
	private static final String JSON_KEY_RESULT_HEIGHT = "height";
	private static final String JSON_KEY_RESULT_IMGURL = "imgUrl";
	private static final String JSON_KEY_RESULT_SRCID = "srcId";
	private static final String JSON_KEY_RESULT_THUMNAIL_WIDTH = "thumbnailWidth";
	private static final String JSON_KEY_RESULT_THUMNAIL_HEIGHT = "thumbnailHeight";

	protected WebViewActivity activity;
	protected WebView webView;

	/**
	 * Accepted values of the quality option. Any other number is encoded at JPEG_QUALITY_FINE.
	 */
	private static final int QUALITY_SUPER_FINE = 1;
	private static final int QUALITY_FINE = 2;
	private static final int QUALITY_STANDARD = 3;

	/** Croppingオプション：　画質（1/2/3） */
	private int quality = QUALITY_FINE;
	/**
	 * Crop target size, where -1 means no crop. resultForCamera resizes only when both values are
	 * above zero. execCapture resets these fields before parsing each request.
	 */
	private int width = -1;
	private int height = -1;
	/**
	 * The thumbnail options are kept until the result arrives, and srcId is echoed back as srcId
	 * in every callback where it was given.
	 */
	private JSONObject thumbnail = null;
	private String srcId = null;
	/**
	 * Taken from the name option and passed to MediaManager.insertData with the stored photo.
	 */
	private String photoid;
	/** カメラ起動時の一時保存画像URI */
	private Uri uri;
	/** アプリ内保存アプリ*/
	private static boolean isInsertByApp = true;
	/** カメラ起動前写真ＩＤ */
	private Vector<String> beforeTakePicturePhotoIDList = new Vector<>();

	/**
	 * isStarted stays true from launch until the result arrives. startCancelCount counts calls
	 * rejected meanwhile. Ten rejections take the count to 10, so the eleventh call passes the
	 * check, launches anyway and resets the count to 0.
	 */
	private boolean isStarted = false;
	private int startCancelCount = 0;
	private static final int START_CANCEL_COUNT_MAX = 10;

	public KaisakuCameraV2(WebViewActivity activity, WebView webview) {
		this.activity = activity;
		this.webView = webview;
	}

	/** 権限要求が必要な場合は結果を待ち、不要ならそのままカメラを起動する */
	@JavascriptInterface
	public void capture(String json) {
		// Registered before the check so a permission result can reach this object, and cleared
		// again when no request is pending. When the check returns true, the options wait in _json
		// for onRequestPermissionsResult; otherwise capture starts at once.
		activity.setKaisakuCameraV2Permission(this);
		if (PermissionUtil.requestPictureCapturePermission(activity)) {
			_json = json;
		} else {
			activity.setKaisakuCameraV2Permission(null);
			execCapture(json);
		}
	}

	/**
	 * JavaScriptにより呼び出されるカメラ起動処理<br>
	 * @param json オプションを含むJSON文字列
	 *
	 * @note widthオプション：　画像幅<br>
	 * @note heightオプション：　画像高さ<br>
	 * @note qualityオプション：　画像Super-fine/Fine/Standard<br>
	 * @note thumbnailオプション：　サムネイル<br>
	 * @note thumbnail widthオプション：　サムネイル幅<br>
	 * @note thumbnail heightオプション：　サムネイル高さ<br>
	 * @note thumbnail ratioオプション：　サムネイルのオリジナル画像とのスケール比率<br>
	 * <br>
	 *
	 * 指定されたオプションに従い、カメラアプリを起動する<br>
	 */
	private void execCapture(String json){
		// isSuccess decides whether a failure callback is sent at the end. resultCodeCB and
		// srcIDCB supply its contents.
		boolean isSuccess = true;
		int resultCodeCB = RESULT_CODE_ERROR;
		String srcIDCB = null;
		boolean isStartActivity = false;
		JSONObject callBackJson = new JSONObject();

		// スタートフラグチェックし、開始できる状態ならカウントリセット
		if ((isStarted == true) && (startCancelCount < START_CANCEL_COUNT_MAX)) {
			// A call made while a capture is running gets an error callback and launches nothing.
			startCancelCount++;
			isSuccess = false;
			resultCodeCB = RESULT_CODE_ERROR;
		}
		if (isSuccess == true) {
			// The busy flag is claimed before anything can fail. The finally block gives it back
			// unless the camera activity was actually started.
			isStarted = true;
			startCancelCount = 0;

			try {
				// カメラアプリへのIntentの生成
				Intent intent = new Intent();
				// Croppingオプション初期値設定
				quality = QUALITY_FINE;
				// Options are reset so that keys missing from this request do not reuse values
				// from an earlier capture.
				width = -1;
				height = -1;
				srcId = null;
				photoid = null;
				thumbnail = null;

				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				int request = REQUEST_CAMERA;

				// カメラ起動前の写真ID一覧を取得する
				getMediaStorePhotoIDList(beforeTakePicturePhotoIDList);

				//アプリ内保存対応
				uri = null;

				// isInsertByApp is static. Once resultForCamera has switched to a URI the camera
				// app returned, it stays false for every later capture, and no EXTRA_OUTPUT row is
				// created.
				if(isInsertByApp) {
					// The file title is the current time in milliseconds, so a time of 1500 gives
					// 1500.jpg.
					long photoTakeDate = System.currentTimeMillis();
					String fileName = photoTakeDate + ".jpg";

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// The insert yields a content URI for an empty image row. It is handed to the
					// camera app as EXTRA_OUTPUT so the photo is written there.
					uri = activity.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				}


				// A null option string keeps all the defaults set above.
				if (json != null) {
					try {
						//json文字列を解析
						JSONObject jsonObject = new JSONObject(json);
						Iterator<String> keys = jsonObject.keys();
						// Keys are read in the object's own order, and unknown keys are ignored. A
						// value of the wrong type, such as a non-numeric width, throws
						// JSONException.
						while (keys.hasNext()) {
							String key = keys.next();

							if (key.equals(JSON_KEY_ARG_WIDTH)) {
								width = jsonObject.getInt(JSON_KEY_ARG_WIDTH);
							} else if (key.equals(JSON_KEY_ARG_HEIGHT)) {
								height = jsonObject.getInt(JSON_KEY_ARG_HEIGHT);
							} else if (key.equals(JSON_KEY_ARG_QUALITY)) {
								quality = jsonObject.getInt(JSON_KEY_ARG_QUALITY);
							} else if (key.equals(JSON_KEY_ARG_THUMBNAIL)) {
								thumbnail = jsonObject.getJSONObject(JSON_KEY_ARG_THUMBNAIL);
							} else if (key.equals(JSON_KEY_ARG_SRCID)) {
								srcId = jsonObject.getString(JSON_KEY_ARG_SRCID);
							} else if (key.equals(JSON_KEY_ARG_NAME)) {
								photoid = jsonObject.getString(JSON_KEY_ARG_NAME);
							}
						}
					} catch (JSONException e) {
						Log.e(TAG, "KCV20001", e.toString());
						isSuccess = false;
						resultCodeCB = RESULT_CODE_ERROR;
						// Only a srcId parsed before the failing key can be reported, so an id key
						// that comes after a bad value is not echoed.
						srcIDCB = srcId;
					}
				}
				// This object is registered as the result receiver before launch so that
				// onActivityResult reaches it. Options that did not parse launch nothing.
				if (isSuccess) {
					activity.setKaisakuCameraV2(this);
					// カメラアプリ起動
					activity.startActivityForResult(intent, request);
					// From here onActivityResult, not the finally block, is responsible for
					// resetting isStarted.
					isStartActivity = true;
				}
			} catch (Exception e) {
				// Also catches failures of the MediaStore insert or of startActivityForResult,
				// such as having no activity that can handle the capture intent.
				Log.e(TAG, "KCV20002", e.toString());
				isSuccess = false;
				resultCodeCB = RESULT_CODE_ERROR;
				srcIDCB = srcId;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "KCV20014", e.toString());
				isSuccess = false;
				resultCodeCB = RESULT_CODE_ERROR;
				srcIDCB = srcId;
			} finally {
				if (isStartActivity == false) {
					isStarted = false;
					startCancelCount = 0;
				}
			}
		}

		// A failure callback always carries resultCode 99 and carries srcId only when one was
		// parsed.
		if (isSuccess == false) {
			// 起動に失敗したことをコールバック
			try {
				callBackJson.put(JSON_KEY_RESULT_CODE, resultCodeCB);
				if (srcIDCB != null) {
					callBackJson.put(JSON_KEY_RESULT_SRCID, srcIDCB);
				}
			} catch (JSONException e) {
				Log.e(TAG, "KCV20003", e.toString());
			}
			callBackFunction(callBackJson);
		}
	}

	/**
	 * For a request code other than REQUEST_CAMERA it still clears the busy state and the
	 * registration and returns false. For the camera code it returns true unless resultForCamera
	 * throws.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		Log.d(TAG, "requestCode:" + requestCode);
		Log.d(TAG, "resultCode:" + resultCode);
		Log.d(TAG, "data:" + data);
		if (requestCode != REQUEST_CAMERA) {
			isStarted = false;
			startCancelCount = 0;
			activity.setKaisakuCameraV2(null);
			return result ;
		}
		// An exception escaping resultForCamera still produces an error callback here, and finally
		// always releases the busy flag and the registration.
		try {
			resultForCamera(resultCode, data);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "KCV20003", e.toString());
			JSONObject callBackJson = new JSONObject();
			// カメラアプリ起動に失敗したことをコールバック
			try {
				callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_ERROR);
				if (srcId != null) {
					callBackJson.put(JSON_KEY_RESULT_SRCID, srcId);
				}
			} catch (JSONException e1) {
				Log.e(TAG, "KCV20004", e1.toString());
			}
			callBackFunction(callBackJson);
		} finally {
			isStarted = false;
			startCancelCount = 0;
			activity.setKaisakuCameraV2(null);
		}
		return result;
	}

	/**
	 * カメラアプリが返却したインテントから、プレビュー画像を生成し<br>
	 *
	 * @return 処理の成否
	 */
	public boolean resultForCamera(int resultCode, Intent data) {
		// 処理成否のフラグ
		boolean isSuccess = false;

		// webアプリに返す画像の幅
		int width = 640;
		// webアプリに返す画像の高さ
		int height = 480;
		// resultCodeCB starts as success and later steps set it to cancel or error. The local
		// width and height, defaulting to 640x480, are the size reported to the page, separate
		// from the crop fields this.width and this.height.
		int resultCodeCB = 0;// 成功
		// An empty ImagePath tells the finally block below there is nothing to delete.
		String ImagePath = "";// 作成したファイルのパス
		JSONObject callBackJson = new JSONObject();

		try {
			// プレビュー画像のファイル名を生成する。
			long photoTakeDate = System.currentTimeMillis();
			String fileName = photoTakeDate + ".jpg";

			// If the camera app returns a valid URI of its own that differs from the inserted one,
			// the inserted row is deleted and the returned URI is used instead.
			if (data != null) {
				Uri CameraAppReturnedURI = data.getData();

				if (CameraAppReturnedURI != null) {
					if (ImageUtil.isValidURI(CameraAppReturnedURI, activity)) {
						boolean isNeedInsertURI = true;

						if(uri != null) {
							if (!uri.toString().equals(CameraAppReturnedURI.toString())) {
								//交換
								ImageUtil.deletePhotoFile(uri, activity);

								//アプリで挿入したURIを削除したのでfalse
								isNeedInsertURI = false;

								Log.d(TAG, "takePicture() delete(" + uri + ")");
							}
						}
						uri = CameraAppReturnedURI;
						//Insertによる新規挿入に替わるため
						if(isNeedInsertURI == false) {
							isInsertByApp = false;
						}
					}
				}
			}

			// An invalid URI sets the error code, but the steps below still run, so a RESULT_OK
			// result continues into the copy logic.
			if (ImageUtil.isValidURI(uri, activity)) {

			} else {
				ImageUtil.getMediaStore();
				//無効なデータが一時ファイルに設定されている場合は削除
				ImageUtil.deletePhotoFile(uri, activity);

				resultCodeCB = RESULT_CODE_ERROR;
				Log.e(TAG, "KCV20015", "image data is missing");
			}

			// カメラアプリで生成された無効な画像データを削除する
			deleteInvalidPhotoFiles(uri);


			// 撮影に成功した場合のみ処理する。
			if (resultCode == Activity.RESULT_OK) {
				// カメラアプリが生成したファイルのパス
				String orgImage = ImageUtil.getPhotoFileName(uri, activity);

				// The kept copy lives in the app image directory under a millisecond timestamp
				// name.
				String filePath = MediaManagerUtil.getImageDirectryPath(activity)
						+ "/" + fileName;

				// Resizing happens only when both crop values are positive; otherwise the file is
				// copied byte for byte. A failed resize is only logged.
				if (this.width > 0 && this.height > 0) {
					// [Cropping ]ImageOption指定で、有効値が有る場合
					if (outputImegeFile(orgImage, filePath, this.width,
							this.height, quality) == false) {
						Log.e(TAG, "KCV20005", "outputImegeFile error");
					} else {
						// EXIF is copied from the original because a JPEG written by
						// Bitmap.compress carries none.
						ExifUtil.copyExifData(orgImage, filePath);
					}
				} else {
					FileUtil.copyFile(orgImage, filePath);
				}

				// 写真ファイルの削除
				ImageUtil.deletePhotoFile(uri, activity);

				// 生成されたファイルから画像サイズを取得する。
				ExifInterface exifInterface = new ExifInterface(filePath);
				// If either size tag is missing, parseInt receives null and throws
				// NumberFormatException. That is logged, and the 640x480 defaults stay.
				if (exifInterface != null) {
					int widthIntTmp = 0;
					int heightIntTmp = 0;
					try {
						widthIntTmp = Integer.parseInt(exifInterface
								.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
						heightIntTmp = Integer.parseInt(exifInterface
								.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
					} catch (NumberFormatException e) {
						Log.e(TAG, "KCV20006",
								"resultForCamera Integer.parseInt() Exception : "
										+ e.toString());
					}
					if (widthIntTmp > 0 && heightIntTmp > 0) {
						width = widthIntTmp;
						height = heightIntTmp;
					}
				}



				// exifデータの縦横回転チェック
				if (this.activity.getResources().getBoolean(R.bool.exif_rotate_option)) {
					// When the resource flag is on and EXIF asks for a turn, a rotated copy is
					// written under a new timestamp name, given the EXIF data with orientation set
					// to normal, and the unrotated file is deleted. filePath, fileName and
					// photoTakeDate then follow the copy, so the stored record points at it.
					int rotate = ExifUtil
							.getOrientationRotate(filePath);
					if (rotate != 0) {
						// 縦横があっていないので、縦横正常に変換
						long rotatePhotoTakeDate = System.currentTimeMillis();
						String rotateFileName = rotatePhotoTakeDate + ".jpg";
						String rotateFilePath = MediaManagerUtil
								.getImageDirectryPath(activity)
								+ "/" + rotateFileName;

						// 90 180 CW／CCW回転処理
						if (ImageUtil.outputRotateImegeFile(filePath,
								rotateFilePath, rotate)) {
							ExifUtil.copyExifData(filePath,
									rotateFilePath);
							ExifUtil.setOrientationNormal(rotateFilePath);
							// 回転前のファイルを削除
							new File(filePath).delete();
							filePath = rotateFilePath;
							fileName = rotateFileName;
							photoTakeDate = rotatePhotoTakeDate;

							exifInterface = new ExifInterface(
									filePath);
							try {
								// The size is read again because a 90 degree turn swaps the sides,
								// so 4000x3000 becomes 3000x4000.
								width = Integer.parseInt(exifInterface
										.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
								height = Integer.parseInt(exifInterface
										.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
							} catch (NumberFormatException e) {
								Log.e(TAG, "KCV20018", e.toString());
							}

						}
					}
				}

				// If encryption fails, its own error callback is sent and false is returned at
				// once, skipping MediaManager and the final switch.
				if (MediaManagerUtil.isMediaEncrypt) {
					// 暗号化ファイルのみセーブ
					EMHAESMediaData encmedia = EMHAESMediaData
							.getInstance();
					if (!encmedia.outputEncryptMediaData(filePath)) {
						callBackJson.put(JSON_KEY_RESULT_CODE,
								RESULT_CODE_ERROR);
						if (srcId != null) {
							callBackJson.put(JSON_KEY_RESULT_SRCID, srcId);
						}
						callBackFunction(callBackJson);
						return isSuccess;
					}
				}

				MediaManager mediamanager = MediaManager
						.getInstance(activity);

                // ImagePath is the LOCAL_IMAGE_PATH prefix plus the file name and is returned to
                // the page as imgUrl. insertData stores it with the size, time, photoid and
                // quality.
                ImagePath = EMAddonSetting.LOCAL_IMAGE_PATH + fileName;

                isSuccess = mediamanager.insertData(ImagePath, width,
                        height, photoTakeDate, false, photoid, quality);

				if (isSuccess == false) {
					resultCodeCB = RESULT_CODE_ERROR;
					Log.e(TAG, "KCV20016", "Data Storage Error");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// カメラのキャンセル処理
				resultCodeCB = RESULT_CODE_CANSEL;
			} else {
				// カメラアプリケーションのエラー
				resultCodeCB = RESULT_CODE_ERROR;
				Log.e(TAG, "KCV20017", "Camera Application Error");
			}
		} catch (Exception e) {
			Log.e(TAG, "KCV20007", e.toString());
			resultCodeCB = RESULT_CODE_ERROR;
		} finally {
			// 写真をセーブ中に失敗し、すでに写真が書き出された部分を削除
			if (resultCodeCB == RESULT_CODE_ERROR && ImagePath != null && ImagePath.length() > 0) {
				new File(ImagePath).delete();
			}
		}

		// jsonの最終成功失敗結果コードに応答
		switch (resultCodeCB) {
			case RESULT_CODE_SUCCESS: {
				try {
					callBackJson.put(JSON_KEY_RESULT_CODE,
							RESULT_CODE_SUCCESS);
					callBackJson.put(JSON_KEY_RESULT_WIDTH, width);
					callBackJson.put(JSON_KEY_RESULT_HEIGHT, height);
					callBackJson.put(JSON_KEY_RESULT_IMGURL, ImagePath);
					// Thumbnail sizes are added only when the thumbnail object has width and
					// height but no ratio. The photo size is multiplied by the factor from
					// ImageUtil.getRaito and truncated, so a factor of 0.05 on 4000x3000 gives
					// 200x150.
					if (thumbnail != null
							&& thumbnail.has(JSON_KEY_ARG_THUMBNAIL_RATIO) == false
							&& thumbnail.has(JSON_KEY_ARG_THUMBNAIL_WIDTH)
							&& thumbnail.has(JSON_KEY_ARG_THUMBNAIL_HEIGHT)) {
						// サムネイル生成関係の設定がある場合
						// webアプリからのサムネイル情報からサムネイルサイズ算出
						int thumWidth = thumbnail
								.getInt(JSON_KEY_ARG_THUMBNAIL_WIDTH);
						int thumHeight = thumbnail
								.getInt(JSON_KEY_ARG_THUMBNAIL_HEIGHT);

						// 縦横長い方に合わせたスケール算出
						float ratio = ImageUtil.getRaito(width, height,
								thumWidth, thumHeight);
						thumWidth = (int) (width * ratio);
						thumHeight = (int) (height * ratio);
						callBackJson.put(JSON_KEY_RESULT_THUMNAIL_WIDTH,
								thumWidth);
						callBackJson.put(JSON_KEY_RESULT_THUMNAIL_HEIGHT,
								thumHeight);
					}
					if (srcId != null) {
						callBackJson.put(JSON_KEY_RESULT_SRCID, srcId);
					}
				} catch (JSONException e) {
					Log.e(TAG, "KCV20008", e.toString());
				}
				break;
			}
			case RESULT_CODE_CANSEL: {
				try {
					callBackJson.put(JSON_KEY_RESULT_CODE,
							RESULT_CODE_CANSEL);
					if (srcId != null) {
						callBackJson.put(JSON_KEY_RESULT_SRCID, srcId);
					}
				} catch (JSONException e) {
					Log.e(TAG, "KCV20008", e.toString());
				}
				break;
			}
			case RESULT_CODE_ERROR: {
				try {
					callBackJson.put(JSON_KEY_RESULT_CODE,
							resultCodeCB);
					if (srcId != null) {
						callBackJson.put(JSON_KEY_RESULT_SRCID, srcId);
					}
				} catch (JSONException e) {
					Log.e(TAG, "KCV20008", e.toString());
				}
				break;
			}
			default:
				break;
		}
		// Each result sends exactly one callback here, apart from the early return after a failed
		// encryption.
		callBackFunction(callBackJson);
		return isSuccess;
	}

	/**
	 * コールバック関数実行<br>
	 *
	 * @param callBackJson
	 *            コールバック値
	 */
	protected void callBackFunction(JSONObject callBackJson) {
		// The JSON text is placed directly into a javascript: URL and loaded on the UI thread, as
		// WebView calls require. When webView is null, no callback is made.
		if (webView != null) {
			final String execJavaScriptStr = "javascript:HBS.Camera.V2.Picture.captureCallback("
					+ callBackJson.toString() + ");";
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
	 * Imageオプション設定に従いリサイズした画像を生成<br>
	 *
	 * @param orgImage
	 *            オリジナル画像
	 * @param filepath
	 *            リサイズした画像の格納先
	 * @param width
	 *            リサイズ後の画像幅
	 * @param height
	 *            リサイズ後の画像高さ
	 * @param quality
	 *            画質（1/2/3）
	 * @return 処理の成否
	 */
	private static boolean outputImegeFile(String orgImage, String filepath,
	                                       int width, int height, int quality) {
		Log.d(TAG, "[Called] outputImegeFile()");
		boolean result = false;

		// These defaults are used as the source size when the EXIF size is unreadable. The decoded
		// bitmap's own size sets the createBitmap bounds.
		int orgWidth = 640;
		int orgHeight = 480;
		try {
			ExifInterface exifInterface = new ExifInterface(orgImage);
			if (exifInterface != null) {
				try {
					orgWidth = Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
					orgHeight = Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
				} catch (NumberFormatException e) {
					Log.e(TAG, "KCV20009", e.toString());
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "KCV20010", e.toString());
		}

		// The requested size replaces the source size only when both values are positive.
		// resultForCamera calls this method only in that case.
		int copyWidth = orgWidth;
		int copyHeight = orgHeight;
		if (width > 0 && height > 0) {
			// ImageOptionが有る場合
			copyWidth = width;
			copyHeight = height;
		}

		InputStream is = null;

		try {
			is = new FileInputStream(new File(orgImage));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "KCV20011", e.toString());
		}

		if (is != null) {
			// decodeStream returns null for data it cannot decode, and the method then returns
			// false without writing anything.
			Bitmap orgBitmap = BitmapFactory.decodeStream(is);

			if (orgBitmap != null) {
				// リサイズ比率（縦横大きい方）にフィッティング
				float scale = ImageUtil.getRaito(orgBitmap.getWidth(), orgBitmap.getHeight(),
						copyWidth, copyHeight);
				// 縮小拡大の実行
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);

				Bitmap resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0,
						orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);

				FileOutputStream fileOut = null;
				try {
					fileOut = new FileOutputStream(filepath);
					if (fileOut != null) {
						int copyQuality = 0;
						// Option 1 gives 95, option 2 gives 90 and option 3 gives 80. Any other
						// value, including 0, falls back to 90.
						switch (quality) {
							case QUALITY_SUPER_FINE: {
								copyQuality = JPEG_QUALITY_SUPER_FINE;
								break;
							}
							case QUALITY_FINE: {
								copyQuality = JPEG_QUALITY_FINE;
								break;
							}
							case QUALITY_STANDARD: {
								copyQuality = JPEG_QUALITY_STANDARD;
								break;
							}
							default: {
								copyQuality = JPEG_QUALITY_FINE;
								// 指定無しの場合は高画質に対応
							}
						}
						resizeBitmap.compress(Bitmap.CompressFormat.JPEG,
								copyQuality, fileOut);

						fileOut.close();
						result = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "KCV20012", e.toString());
				} finally {
					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {
							Log.e(TAG, "KCV20013", e.toString());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * カメラアプリで生成された、キャンセルやエラー時に不要な写真を削除する。
	 *
	 *
	 * @param uri
	 *            撮影した写真のURI
	 */
	private void deleteInvalidPhotoFiles(Uri uri) {
		// afterList is compared with the snapshot execCapture took before launch.
		Vector<String> afterList = new Vector<>();
		getMediaStorePhotoIDList(afterList);

		// 撮影後の写真が複数ある場合のみ不要な画像を削除する。
		if (afterList.size() > 1) {
			// This runs only when the store holds more than one image in total afterwards. IDs
			// present before launch are dropped, then the ID of the photo just taken, and each
			// remaining ID is deleted. For example, before {1,2}, after {1,2,3,4} and a taken
			// photo 4 means image 3 is deleted.
			int oldSize = beforeTakePicturePhotoIDList.size();
			for (int i = 0; i < oldSize; i++) {
				String id = beforeTakePicturePhotoIDList.get(i);
				afterList.remove(id);
			}

			/*
             * 新しく作られたファイル一覧(afterList)から撮影した写真のIDを除去し、
             * 残ったIDの画像ファイルを削除する
             */
            String takeID = ImageUtil.getPhotoID(uri, activity);

			afterList.remove(takeID);

			int invalidSize = afterList.size();
			if (invalidSize > 0) {
				for (int i = 0; i < invalidSize; i++) {
					String id = afterList.get(i);
					Uri deleteURI = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    ImageUtil.deletePhotoFile(deleteURI,
                            activity);
				}
			}
		}
	}

	/**
	 * 現在登録されているメディアストア（DB）の写真ファイルIDを取得する。
	 *
	 * @param list 取得したIDの格納先
	 */
	private void getMediaStorePhotoIDList(Vector<String> list) {
		// The list is emptied first, so a null resolver or a failed query leaves it empty rather
		// than stale.
		list.removeAllElements();

		ContentResolver cr = activity.getContentResolver();
		String id = null;
		if (cr != null) {
			Cursor mCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

			if(mCursor != null) {
				boolean isMoveSuccess = mCursor.moveToFirst();

				if (isMoveSuccess) {
					do {
						// Every column is queried, but only the _ID value of each row is kept, in
						// cursor order. Rows with a null or empty ID are skipped.
						int index = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
						if (index != -1) {
							id = mCursor.getString(index);
							if (id != null && id.length() > 0) {
								list.add(id);
							}
						}
					} while (mCursor.moveToNext());

				}
			}
		}
	}

	/**
	 * Holds the capture options from capture until the permission result arrives, and is cleared
	 * after either outcome.
	 */
	private String _json = null;
	public void onRequestPermissionsResult(@NonNull int[] grantResults) {
		// The registration is cleared first so later permission results are not routed to this
		// object.
		activity.setKaisakuCameraV2Permission(null);
		// Capture starts only when every result is PERMISSION_GRANTED. An empty array is treated
		// as denial and gets resultCode 6.
		if(grantResults.length > 0) {
			boolean isPermissionAllGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					isPermissionAllGranted = false;
					break;
				}
			}
			if (isPermissionAllGranted) {
				execCapture(_json);
			} else {
				// カメラアプリを起動しなかった
				try {
					JSONObject callBackJson = new JSONObject();
					callBackJson.put("resultCode", RESULT_CODE_PERMISSION_DENIED);
					callBackFunction(callBackJson);
				} catch (Exception e) {
					jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, e.toString());
				}
			}
		} else {
			// カメラアプリを起動しなかった
			try {
				JSONObject callBackJson = new JSONObject();
				callBackJson.put("resultCode", RESULT_CODE_PERMISSION_DENIED);
				callBackFunction(callBackJson);
			} catch (Exception e) {
				jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, e.toString());
			}
		}
		_json = null;
	}
}
