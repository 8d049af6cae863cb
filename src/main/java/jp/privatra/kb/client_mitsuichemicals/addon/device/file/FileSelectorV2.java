/*
 * Lets page script pick an image from the device gallery, stores a copy in the app's image
 * directory (downscaled, re-encoded, turned upright and encrypted as the options and settings
 * require), registers it with MediaManager, and reports the outcome by calling a JavaScript
 * function in the page. selectFileV2 parses the options into fields and launches the picker. The
 * activity routes the picker result back through onActivityResult, which runs resultForImageSelect
 * and then clears the busy flag. Option values, decoded sizes and bitmaps live in instance fields
 * shared by these steps, so one selection has to finish before the next begins.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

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

import org.json.JSONException;
import org.json.JSONObject;

public class FileSelectorV2 implements PreferenceManager.OnActivityResultListener {

    /**
     * JPEG compression levels passed to Bitmap.compress, chosen in outputImegeFile from the
     * quality option: 1 gives 95, 2 gives 90, 3 gives 80, and any other value gives 90.
     */
    private static final int JPEG_QUALITY_FINE = 90;
    private static final int JPEG_QUALITY_SUPER_FINE = 95;
    private static final int JPEG_QUALITY_STANDARD = 80;
    static final String TAG = "FileSelectorV2";
    /**
     * Request code for the picker; onActivityResult processes a picture only for results carrying
     * this code.
     */
    static final int REQUEST_IMAGE_SELECT = 1234567891;
    /**
     * How many calls selectFileV2 rejects while a selection is running before it lets one through
     * anyway.
     */
    private static final int START_CANCEL_COUNT_MAX = 10;

    // resultCode
    public static final String RESULT_OK = "10";             // 処理が正常に成功
    public static final String RESULT_ERROR = "99";            // すべてのエラーはこれ
    public static final String RESULT_MEMORY_ERROR = "92";    // メモリエラー
    public static final String RESULT_FILE_FORMAT_ERROR = "91";    // ファイルフォーマットエラー

    private WebViewActivity activity;
    private WebView webView;
    /**
     * Picture quality option 1, 2 or 3 from the page, defaulting to 2; setPalametter never resets
     * it, so the last value set carries over to later calls that omit it.
     */
    private int quality = 2;
    /**
     * Target output width in pixels; zero, a negative value or anything at least as wide as the
     * picture means no downscaling. Like the other options it carries over to later calls.
     */
    private int reduction = -1;
    /**
     * Thumbnail option object; only its ratio, width and height keys are consulted, when building
     * the success callback.
     */
    private JSONObject thumbnail = null;
    /**
     * Value of the name option, stored with the media record.
     */
    private String photoid;

    private static final String JSON_KEY_ARG_REDUCTION = "reduction";
    private static final String JSON_KEY_ARG_QUALITY = "quality";
    private static final String JSON_KEY_ARG_THUMBNAIL = "thumbnail";
    private static final String JSON_KEY_ARG_THUMBNAIL_RATIO = "ratio";
    private static final String JSON_KEY_ARG_THUMBNAIL_WIDTH = "width";
    private static final String JSON_KEY_ARG_THUMBNAIL_HEIGHT = "height";
    private static final String JSON_KEY_ARG_NAME = "name";

    private static final String JSON_KEY_RESULT_CODE = "resultCode";
    private static final String JSON_KEY_RESULT_IMGURL = "imgUrl";
    private static final String JSON_KEY_RESULT_WIDTH = "width";
    private static final String JSON_KEY_RESULT_HEIGHT = "height";
    private static final String JSON_KEY_RESULT_THUMNAIL_WIDTH = "thumbnailWidth";
    private static final String JSON_KEY_RESULT_THUMNAIL_HEIGHT = "thumbnailHeight";

    private static final int QUALITY_SUPER_FINE = 1;    //ファイルを最終画質で保存
    private static final int QUALITY_FINE = 2;        //ファイルを少し圧縮
    private static final int QUALITY_STANDARD = 3;    //ふつうの圧縮率のファイルを保存

    /**
     * Codes sent to the page as resultCode in the callback JSON.
     */
    private static final int RESULT_CODE_SUCCESS = 0;
    private static final int RESULT_CODE_CANSEL = 1;
    private static final int RESULT_CODE_MEMORY_ERROR = 92;
    private static final int RESULT_CODE_ERROR = 99;

    /**
     * Pixel size of the decoded source bitmap, set by setImageInfo.
     */
    private int setectImageWedth = -1;
    private int setectImageHeight = -1;
    /**
     * Pixel size of the saved picture, reported as width and height in the callback and stored in
     * the media record.
     */
    private int copyImageWedth = -1;
    private int copyImageHeight = -1;

    private Bitmap selectFileBitmap = null;

    /**
     * Intermediate scaled bitmap and final canvas bitmap from outputImegeFile, held in fields so
     * freeBitmap can recycle them.
     */
    private Bitmap resizeBitmap = null;

    private Bitmap newbitmap = null;

    /**
     * Busy flag, set when the picker is launched and cleared when its result arrives or when
     * launching fails; startCancelCount counts the calls rejected while it is set.
     */
    private boolean isStarted = false;
    private int startCancelCount = 0;

    public FileSelectorV2(WebViewActivity activity, WebView webview) {
        this.activity = activity;
        this.webView = webview;
    }

    /**
     * <p>パラメータ[quality, reduction, thumbnail]はオプションなので指定のない場合も処理実行</p>
     * <p>[quality:1,2,3][reduction:画像サイズ][thumbnail:画像サイズ,ratio:比率]</p>
     */
    @JavascriptInterface
    public void selectFileV2(String json) {
        Log.d(TAG, "[Called] selectFile()");
        boolean isSuccess = true;

        //多重処理排他チェック
        if(isStarted) {
            // While a selection is running, each call is answered with an error and counted; once
            // ten calls have been rejected, the next one proceeds as if the flag were clear.
            // Trace: counts 0 to 9 reject and grow to 10, then the eleventh call finds 10, passes,
            // and resets the count to 0.
            if (startCancelCount < START_CANCEL_COUNT_MAX) {
                startCancelCount++;
                isSuccess = false;
            }
        }

        if(isSuccess){
            isStarted = true;
            startCancelCount = 0;

            boolean isStartActivity = false;
            try{

                // The options must parse before the picker opens; the activity is handed this
                // object so it can route the result back to onActivityResult.
                if (setPalametter(json)) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    activity.setFileSelectorV2(this);
                    activity.startActivityForResult(intent, REQUEST_IMAGE_SELECT);
                    isStartActivity = true;
                } else {
                    isSuccess = false;
                }
            } catch (Exception e) {
                Log.e(TAG,"FSV20001",e.toString());
                isSuccess = false;
            } finally {
                // If the picker never started, nothing will call onActivityResult, so the busy
                // flag is cleared here to let the next call through.
                if(!isStartActivity){
                    isStarted = false;
                    startCancelCount = 0;
                }
            }
        }

        // Rejected calls, unparsable options and failed launches are all answered at once with
        // code 99.
        if(!isSuccess){
            JSONObject callBackJson = new JSONObject();
            try {
                callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_ERROR);
            } catch (JSONException e) {
                Log.e(TAG,"FSV20002",e.toString());
            }
            callBackFunction(callBackJson);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[Called] onActivityResult()");

        boolean result = false;

        Log.d(TAG, "requestCode:" + requestCode);
        Log.d(TAG, "resultCode:" + resultCode);
        Log.d(TAG, "data:" + data);

        // Returns true only for the picker's request code once its result has been handled; an
        // exception escaping the handler is still answered with code 99 so the page gets a reply.
        if (requestCode == REQUEST_IMAGE_SELECT) {
            try {
                resultForImageSelect(resultCode,data);
                result = true;
            } catch(Exception e) {
                //ここに来ることは無いはず
                Log.e(TAG,"FSV20003",e.toString());
                JSONObject callBackJson = new JSONObject();
                try {
                    callBackJson.put(JSON_KEY_RESULT_CODE, RESULT_CODE_ERROR);
                } catch (JSONException e2) {
                    Log.e(TAG,"FSV20004",e.toString());
                }
                callBackFunction(callBackJson);
            }finally {
                // Clears the busy flag and unregisters from the activity whatever the outcome.
                isStarted = false;
                startCancelCount = 0;
                activity.setFileSelectorV2(null);
            }
        } else {
            // Results for other request codes also clear the busy state and unregister this
            // object.
            isStarted = false;
            startCancelCount = 0;
            activity.setFileSelectorV2(null);
        }
        return result;
    }


    /**
     * Turns the picker result into a stored picture and a callback: RESULT_OK with a URI goes
     * through decode, save, optional rotation and encryption, then media registration;
     * RESULT_CANCELED gives code 1; any other result gives 99.
     */
    private void resultForImageSelect(int resultCode, Intent data){
        Log.d(TAG, "[Called] resultForImageSelect()");
        int resultCodeCB = RESULT_CODE_SUCCESS;
        String ImagePathCB = "";
        JSONObject callBackJson = new JSONObject();

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
				Uri uri = data.getData();
				if(uri != null){
					boolean isSuccess = false;
					long photoTakeDate;
					String filepath = null;
					try {
						photoTakeDate = System.currentTimeMillis();
						// Files are named by the current time in milliseconds, and the same value
						// is stored as the record's take date.
						String fileName = photoTakeDate + ".jpg";
						filepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;
                        boolean isGetImageData = false;
                        boolean isEncrypt = false;
                        //画像ファイル読み込み
                        InputStream is = null;
                        // With media encryption on, a picture whose path lies under the app's
                        // private files directory is read through the decrypting stream; pictures
                        // anywhere else are read as ordinary content.
                        if(MediaManagerUtil.isMediaEncrypt){
                            String photoFileName = ImageUtil.getPhotoFileName(uri, activity);
                            if (photoFileName.startsWith(activity.getFilesDir().getAbsolutePath())) {
                                EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                                is = encMediaData.getDecryptInputStream(new FileInputStream(new File(photoFileName)));
                                isEncrypt = true;
                            } else {
                                //特殊ケースの未暗号化は気にしない
                                is = activity.getContentResolver().openInputStream(uri);
                            }
                        } else {
                            is = activity.getContentResolver().openInputStream(uri);
                        }
                        if (is != null) {
                            //画像読み込み
                            selectFileBitmap = BitmapFactory.decodeStream(is);
                            if (selectFileBitmap != null) {
                                isGetImageData = true;
                            }
                        }
						if (isGetImageData) {
							setImageInfo();
							setOutputSize();
                            //ファイルのコピー or リサイズ
                            String orgImage = ImageUtil.getPhotoFileName(uri, activity);
							boolean isOutput;
							// The original file is copied byte for byte only when no downscaling
							// is needed and it was not read through decryption; otherwise the
							// decoded bitmap is re-encoded as JPEG and the original EXIF tags are
							// copied onto the new file.
							if ((reduction <= 0 || reduction >= setectImageWedth) && !isEncrypt) {
								isOutput = FileUtil.copyFile(orgImage,filepath);
							} else {
								isOutput = outputImegeFile(selectFileBitmap, filepath);
								if(isOutput) {
									ExifUtil.copyExifData(orgImage, filepath);
								}
							}

							// Exif"Orientation"がある場合は正常な向きに回転
							if (activity.getResources().getBoolean(R.bool.exif_rotate_option)) {
                                int rotate = ExifUtil.getOrientationRotate(filepath);
                                if (rotate != 0) {
                                    // Exif"Orientation"がある場合、回転処理を行って正常な向きに画像処理
                                    long rotatePhotoTakeDate = System.currentTimeMillis();
                                    String rotateFileName = rotatePhotoTakeDate + ".jpg";
                                    String rotateFilePath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + rotateFileName;
                                    if (ImageUtil.outputRotateImegeFile(filepath, rotateFilePath, rotate)) {
                                        // EXIFを移して保存するファイルを切り替える
                                        ExifUtil.copyExifData(filepath, rotateFilePath);
                                        ExifUtil.setOrientationNormal(rotateFilePath);
                                        new File(filepath).delete();
                                        filepath = rotateFilePath;
                                        fileName = rotateFileName;
                                        photoTakeDate = rotatePhotoTakeDate;

										ExifInterface exifInterface = new ExifInterface(filepath);
										try {
											// The rotated file's EXIF dimensions replace the
											// reported size, since a turn of 90 or 270 degrees
											// swaps width and height; if either tag is missing or
											// not a number, the earlier values stay.
											copyImageWedth = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
											copyImageHeight = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
										} catch (NumberFormatException e) {
											Log.e(TAG, "FSV20013", e.toString());
										}

                                    }
                                }
                            }
                            // With encryption on, the encryptor's result becomes isOutput, so it
                            // decides whether the picture is registered.
                            if(MediaManagerUtil.isMediaEncrypt){
                                //保存時に暗号化
                                EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                                isOutput = encMediaData.outputEncryptMediaData(filepath);
                            }
							//メディアDB登録
							if(isOutput){
								MediaManager mediamanager = MediaManager.getInstance(activity);
								String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
								// The record and the callback use the app's local image path plus
								// the file name, not the file system path.
								String ImagePath = localImagePath + fileName;
								isSuccess = mediamanager.insertData(ImagePath, copyImageWedth, copyImageHeight, photoTakeDate, false, photoid, quality);
								if(isSuccess){
									resultCodeCB = RESULT_CODE_SUCCESS;
									ImagePathCB = ImagePath;
								}
							}

						} else {
							Log.e(TAG,"FSV20005","\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u53d6\u5f97\u30a8\u30e9\u30fc");
							resultCodeCB = RESULT_CODE_ERROR;
						}
					} catch (Exception e) {
						Log.e(TAG,"FSV20006",e.toString());
						resultCodeCB = RESULT_CODE_ERROR;
					} catch (OutOfMemoryError oome) {
						Log.e(TAG,"FSV20007",oome.toString());
						resultCodeCB = RESULT_CODE_MEMORY_ERROR;
					} finally {
						// Any run that did not end with a registered record reports 99 unless
						// memory ran out, and the file at the current filepath is deleted; after
						// rotation that is the rotated copy.
						if(!isSuccess){
							if (resultCodeCB != RESULT_CODE_MEMORY_ERROR) {
								resultCodeCB = RESULT_CODE_ERROR;
							}
							//ファイル保存エラーの時は画像を削除しておく
							if (filepath != null && filepath.length() > 0) {
								new File(filepath).delete();
							}
						}
					}
					// Recycles the decoded bitmaps after each attempt with a URI, whether it
					// succeeded or not.
					freeBitmap();
				} else {
					Log.e(TAG,"FSV20008","\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc");
					resultCodeCB = RESULT_CODE_ERROR;
				}
            }
        } else if(resultCode == Activity.RESULT_CANCELED){
            resultCodeCB = RESULT_CODE_CANSEL;
        } else {
            resultCodeCB = RESULT_CODE_ERROR;
        }

        switch(resultCodeCB){
            case RESULT_CODE_SUCCESS:
                try{
                    callBackJson.put(JSON_KEY_RESULT_CODE, resultCodeCB);
                    callBackJson.put(JSON_KEY_RESULT_WIDTH, copyImageWedth);
                    callBackJson.put(JSON_KEY_RESULT_HEIGHT, copyImageHeight);
                    callBackJson.put(JSON_KEY_RESULT_IMGURL, ImagePathCB);
                    // A thumbnail size is reported only when the thumbnail option has width and
                    // height and no ratio key: the output size is multiplied by the factor from
                    // ImageUtil.getRaito, so a factor of 0.1 on 1000 by 750 gives 100 by 75.
                    if (thumbnail != null) {
                        if (!thumbnail.has(JSON_KEY_ARG_THUMBNAIL_RATIO)
                                && thumbnail.has(JSON_KEY_ARG_THUMBNAIL_WIDTH)) {
                            if (thumbnail.has(JSON_KEY_ARG_THUMBNAIL_HEIGHT)) {
                                int thumWidth = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_WIDTH);
                                int thumHeight = thumbnail.getInt(JSON_KEY_ARG_THUMBNAIL_HEIGHT);
                                float ratio = ImageUtil.getRaito(copyImageWedth,copyImageHeight,thumWidth,thumHeight);
                                thumWidth = (int)((float)copyImageWedth * ratio);
                                thumHeight = (int)((float)copyImageHeight * ratio);
                                callBackJson.put(JSON_KEY_RESULT_THUMNAIL_WIDTH, thumWidth);
                                callBackJson.put(JSON_KEY_RESULT_THUMNAIL_HEIGHT, thumHeight);
                            }
                        }
                    }
                }catch(JSONException e){
                    Log.e(TAG,"FSV20009",e.toString());
                }
                break;
            // Cancel and error callbacks carry only the result code.
            case RESULT_CODE_CANSEL:
            case RESULT_CODE_MEMORY_ERROR:
            case RESULT_CODE_ERROR:
                try{
                    callBackJson.put(JSON_KEY_RESULT_CODE, resultCodeCB);
                }catch(JSONException e){
                    Log.e(TAG,"FSV20009",e.toString());
                }
                break;
            default:
                break;
        }

        callBackFunction(callBackJson);
    }


    /**
     * コールバック関数をwebViewに出力する
     */
    private void callBackFunction(JSONObject callBackJson) {

        // With no WebView there is nowhere to deliver the result, so it is dropped.
        if (webView == null) {
            return;
        }

        // The JSON text is inserted directly as the argument literal of the page's callback
        // function.
        final String execJavaScriptStr = "javascript:HBS.File.V2.Select.selectPictureCallback(" + callBackJson.toString() + ");";

        // JavascriptInterface calls arrive off the UI thread, and WebView methods must run on it,
        // so the load is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                webView.loadUrl(execJavaScriptStr);
            }
        });
    }


    /**
     * 選択された画像のサイズを保持する
     */
    private void setImageInfo() {
        Log.d(TAG, "[Called] setImageInfo()");
        setectImageWedth = selectFileBitmap.getWidth();
        setectImageHeight = selectFileBitmap.getHeight();
    }


    /**
     * 出力する画像のサイズを決める
     */
    private void setOutputSize() {
        Log.d(TAG, "[Called] setOutputSize()");
        // Example: a 4000 by 3000 picture with reduction 1000 gives 1000 by 750, with integer
        // division rounding the height down. Without a usable reduction the output keeps the
        // source size.
        if (reduction > 0 && reduction < setectImageWedth) {
            copyImageWedth = reduction;
            copyImageHeight = (setectImageHeight * reduction / setectImageWedth);
        } else {
            copyImageWedth = setectImageWedth;
            copyImageHeight = setectImageHeight;
        }
    }


    /**
     * リサイズされた画像をファイルに書き出し
     */
    private boolean outputImegeFile(Bitmap bmp, String filepath) {
        Log.d(TAG, "[Called] outputImegeFile()");
        boolean result = false;
        float scale = 1;

        // Uses the same condition as setOutputSize, so the scale matches the output size: 4000
        // wide with reduction 1000 gives 0.25.
        if (reduction > 0 && reduction < setectImageWedth) {
            scale = (float) reduction / (float) setectImageWedth;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        FileOutputStream fos = null;

        // The scaled bitmap is drawn onto a new bitmap of exactly the setOutputSize dimensions, so
        // the saved file has the size reported to the page whatever size the matrix scaling
        // produces.
        resizeBitmap = Bitmap.createBitmap(bmp, 0, 0, setectImageWedth, setectImageHeight, matrix, true);
        newbitmap = Bitmap.createBitmap(copyImageWedth, copyImageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbitmap);
        canvas.drawBitmap(resizeBitmap, 0, 0, null);

        try {
            fos = new FileOutputStream(filepath);

            if (fos != null) {
                int copyQuality;
                switch (quality) {
                    case QUALITY_SUPER_FINE:    //ファイルを最終画質で保存
                        copyQuality = JPEG_QUALITY_SUPER_FINE;
                        break;
                    case QUALITY_FINE:        //ファイルを少し圧縮
                        copyQuality = JPEG_QUALITY_FINE;
                        break;
                    case QUALITY_STANDARD:    //ふつうの圧縮率のファイルを保存
                        copyQuality = JPEG_QUALITY_STANDARD;
                        break;
                    default:
                        copyQuality = JPEG_QUALITY_FINE;
                        break;
                }
                newbitmap.compress(Bitmap.CompressFormat.JPEG, copyQuality, fos);
                fos.close();
                // True only when writing and closing the file completed without an exception.
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG,"FSV20010",e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG,"FSV20011",e.toString());
                }
            }
        }


        return result;
    }


    private boolean setPalametter(String json) {
        Log.d(TAG, "[Called] setPalametter()");

        boolean result = true;

        // A null argument leaves every option at its current value and counts as success. Unknown
        // keys are ignored; a value of the wrong type stops parsing with false, keeping any
        // options already read in this call.
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(JSON_KEY_ARG_REDUCTION)) {
                        reduction = jsonObject.getInt(JSON_KEY_ARG_REDUCTION);
                    } else if (key.equals(JSON_KEY_ARG_QUALITY)) {
                        quality = jsonObject.getInt(JSON_KEY_ARG_QUALITY);
                    } else if (key.equals(JSON_KEY_ARG_THUMBNAIL)) {
                        thumbnail = jsonObject.getJSONObject(JSON_KEY_ARG_THUMBNAIL);
                    }else if (key.equals(JSON_KEY_ARG_NAME)){
                        photoid = jsonObject.getString(JSON_KEY_ARG_NAME);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG,"FSV20012",e.toString());
                result = false;
            }
        }

        return result;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------------
// 解放用処理
//------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void freeBitmap() {
        // SelectFileBitmapを解放
        if (selectFileBitmap != null) {
            // Recycling frees each bitmap's pixel memory at once rather than waiting for garbage
            // collection; the fields still hold the recycled objects afterwards.
            selectFileBitmap.recycle();
        }

        // resizeBitmapを解放
        if (resizeBitmap != null) {
            resizeBitmap.recycle();
        }

        // newbitmapを解放
        if (newbitmap != null) {
            newbitmap.recycle();
        }

    }

}
