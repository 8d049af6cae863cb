/*
 * Lets page JavaScript pick an image from the device gallery, re-encodes it as a JPEG, saves it,
 * and reports the result back to the page by calling HBS.Device.selectPictureCallback. selectFile
 * reads the query parameters into fields, registers this object with the activity and starts the
 * picker. The activity then hands the result to onActivityResult, which runs resultForImageSelect:
 * decode the stream, setImageInfo, setOutputSize, then outputImegeFile, in that order because each
 * step reads the size fields the one before it filled. After the media scanner finishes, the scan
 * listener optionally encrypts the file, records it in MediaManager and sends the callback on the
 * UI thread.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * jsから呼ばれる画像選択処理をまとめたクラス
 * 選択された画像を縮小・再圧縮して保存し、結果をjsへコールバックします。
 */
public class FileSelector implements PreferenceManager.OnActivityResultListener {
	final static String TAG = "FileSelector";
	/**
	 * Request code that marks this picker launch, so onActivityResult can tell its own result
	 * apart from others.
	 */
	static final int REQUEST_IMAGE_SELECT = 1234567891;
	/**
	 * These status strings are passed as the last, numeric argument of the JavaScript callback.
	 */
	public static final String RESULT_OK = "10"; //カメラ画像選択正常終了
	public static final String RESULT_ERROR = "99"; //カメラ画像選択エラー
	public static final String RESULT_FILE_FORMAT_ERROR = "91"; //不正なファイルタイプ
	public static final String RESULT_MEMORY_ERROR = "92"; //例外(メモリーが足りない)
	private WebViewActivity activity;
	private WebView webView;
	private String photoid;//jsよりコールされた時にセットされる写真IDを保持する
	/**
	 * Maps to a JPEG quality in outputImegeFile: 1 gives 95, 2 gives 90, 3 gives 80, and any other
	 * value, including the -1 set for a non-numeric parameter, gives 90.
	 */
	private int quality = 2; //jsよりコールされた時にセットされる画像クオリティを保持する、デフォルト緊急用(仕様外のものが指定された場合はこれが適応)

	//画像クオリティ
	private static final int QUALITY_SUPER_FINE = 1;
	private static final int QUALITY_FINE = 2;
	private static final int QUALITY_STANDARD = 3;

	//JPEC画像品質
	private static final int JPEG_QUALITY_SUPER_FINE = 95;
	private static final int JPEG_QUALITY_FINE = 90;
	private static final int JPEG_QUALITY_STANDARD = 80;

	//js実行時の連打対策用
	private static final int START_CANCEL_COUNT_MAX = 10;
	/**
	 * While a pick is running, isStarted is true and startCancelCount counts the calls that were
	 * ignored.
	 */
	private boolean isStarted = false;
	private int startCancelCount = 0;

	/**
	 * Target output width in pixels, or -1 for none. It is applied only when it is positive and
	 * smaller than the source width, so images are never enlarged.
	 */
	private int reduction = -1;
	/**
	 * The source size is filled by setImageInfo, and the output size is filled by setOutputSize.
	 */
	private int setectImageWedth = -1;
	private int setectImageHeight = -1;
	private int copyImageWedth = -1;
	private int copyImageHeight = -1;
	/**
	 * Bitmaps are held in fields so that freeBitmap can recycle all three after the result has
	 * been handled.
	 */
	private Bitmap selectFileBitmap = null;
	private Bitmap resizeBitmap = null;
	private Bitmap newbitmap = null;

	public FileSelector(WebViewActivity activity, WebView webview){
		this.activity = activity;
		this.webView = webview;
	}

	//js実行されたメソッド
	@JavascriptInterface
	public void selectFile(final String type, final String queryString){
		Log.d(TAG, "[Called] selectFile()");
		// Up to 10 repeated calls are swallowed while a pick is running. Once the count reaches
		// 10, the next call starts a new pick anyway, so a flag that stays set cannot block
		// selection for good.
		if ((isStarted) && (startCancelCount < START_CANCEL_COUNT_MAX)) {
			startCancelCount++;
			return;
		} else {
			isStarted = true;
			startCancelCount = 0;
		}

		boolean isStartActivity = false;
		try {

			//パラメータの解析
			setPalametter(queryString);

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			//startActivityForResultで画像選択子画面表示
			activity.setFileSelector(this);
			activity.startActivityForResult(intent, REQUEST_IMAGE_SELECT);
			isStartActivity = true;

		} catch(Exception e){
			Log.e(TAG, "FS0001", e.toString());
		} finally {
			// If anything threw before the picker launched, the flags are reset so the next call
			// is not treated as a repeat.
			if (!isStartActivity) {
				isStarted = false;
				startCancelCount = 0;
			}
		}
	}

	//任意画像の選択後
	@Override
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		Log.d(TAG, "[Called] onActivityResult()");

		boolean result = false;
		Log.d(TAG, "requestCode:"+requestCode);
		Log.d(TAG, "resultCode:"+resultCode);
		Log.d(TAG, "data:"+intent);

		try {
			// Results for any other request code are left alone, and false is returned.
			if (requestCode == REQUEST_IMAGE_SELECT) {
				resultForImageSelect(resultCode, intent);
				result = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "FS0009", e.toString());
		}
		finally {
			// The flags are reset on every path, even after an exception, so the page can start
			// another selection.
			isStarted = false;
			startCancelCount = 0;
			activity.setFileSelector(null);
		}

		return result;
	}

	/**
	 * 画像選択後の処理を行う
	 */
	private void resultForImageSelect(int resultCode, Intent ret){
		Log.d(TAG, "[Called] resultForImageSelect()");
		// A null intent or a null data URI skips all processing and reports RESULT_ERROR to the
		// page.
		if (ret != null){
			Uri uri = ret.getData();
			if (uri != null){
				try {
		            // This one millisecond value is used both as the file name (a value N gives
		            // "N.jpg") and as the stored take date.
		            long photoTakeDate = System.currentTimeMillis();
					final String fileName = Long.toString(photoTakeDate)+".jpg";
					boolean isGetImageData = false;

		            InputStream is = null;
		            String fullFileName = null;
		            //暗号化が必要なとき
		            if (MediaManagerUtil.isMediaEncrypt == true) {
		                fullFileName = ImageUtil.getPhotoFileName(uri, activity);
		                // With encryption on, a picked file whose path lies under the app's files
		                // directory is stored encrypted, so it is read through a decrypting
		                // stream. Any other file is read through the content resolver.
		                if (fullFileName.startsWith(activity.getFilesDir().getAbsolutePath()) == true) { //挿入された画像が暗号化アプリのパスの時
		                    is = EMHAESMediaData.getInstance().getDecryptInputStream(new FileInputStream(new File(fullFileName)));
		                } else {
		                    is = activity.getContentResolver().openInputStream(uri);
		                }
		            } else {
		                is = activity.getContentResolver().openInputStream(uri);
		            }

	            	if (is != null){
	            		//画像取得
	            		selectFileBitmap = BitmapFactory.decodeStream(is);
	            		if (selectFileBitmap != null){
	            			isGetImageData = true;
	            		}
	            	}

	            	if (isGetImageData == true){
						//写真サイズ、アスペクト比取得
						setImageInfo();
						//出力サイズの計算
						setOutputSize();
						//画像の圧縮・複製
						if (outputImegeFile(selectFileBitmap,fileName) == true){
							// The scan path must match where outputImegeFile wrote the file: the
							// app files directory below Q, and the MediaManagerUtil image
							// directory on Q and later.
							String path = activity.getFilesDir().getPath() + "/" + fileName;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
								path = MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;
							}
			                String mmPath[] = new String[] { path };
			                String mimeType[] = new String[] { "image/jpeg" };
			                // The listener finishes the job after the scan. It uses only the
			                // output size fields and the file name, not the bitmaps that
			                // freeBitmap recycles.
			                MediaScannerConnection.OnScanCompletedListener mmScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									// If the scanner gives no URI, a MediaStore row is inserted
									// for the path. If the insert fails, uri stays null, and below
									// Q this is reported to js as RESULT_ERROR.
									if (uri == null) {
										ContentValues contentValues = new ContentValues();
										contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
										contentValues.put(MediaStore.MediaColumns.DATA, path);
										try {
											uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
										} catch (Exception e) {

										}
									}
									boolean isEncryptSuccess = true;
									// With encryption on, the saved JPEG is encrypted at its path.
									// A false result or an exception sends the error callback.
									if (MediaManagerUtil.isMediaEncrypt == true) {
										isEncryptSuccess = false;
										try {
											EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
											isEncryptSuccess = encMediaData.outputEncryptMediaData(path);
										} catch (Exception e) {
											Log.e(TAG, "FS0010", e.toString());
										}
									}
									if ((isEncryptSuccess == false) || ((uri == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))) {
										final String filePath = "null";
										final String widthStr = "0";
										final String heightStr = "0";
										// The callback arguments are the quoted path, the width,
										// the height and the status code. Errors pass "null", 0
										// and 0.
										final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_ERROR+");";
										activity.runOnUiThread(new Runnable()
										{
											public void run()
											{
												//JavaScript関数をコール
												Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
												webView.loadUrl(execJavaScriptStr);
											}
										});
										return;
									}
									//画像情報の挿入
									MediaManager mediamanager = MediaManager.getInstance(activity);
									String ImagePath = "";
									// Below Q, the stored path is the media URI plus "?name=" and
									// the timestamp. On Q and later it is LOCAL_IMAGE_PATH plus
									// the file name.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
										ImagePath = uri.toString()+"?name="+photoTakeDate;
									}
									else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
										ImagePath = EMAddonSetting.LOCAL_IMAGE_PATH +fileName;
									}
									// From JELLY_BEAN_MR2 up to just below Q, LOCAL_IMAGE_PATH is
									// also put in front of the URI-based path.
									if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) ImagePath = EMAddonSetting.LOCAL_IMAGE_PATH +ImagePath;
									boolean isSuccess = mediamanager.insertData(ImagePath, copyImageWedth, copyImageHeight, photoTakeDate, false, photoid, quality);

									// Only a successful MediaManager insert leads to the RESULT_OK
									// callback, which carries the same path and output size that
									// were stored.
									if (isSuccess){
										final String filePath = ImagePath;
										final String widthStr = String.valueOf(copyImageWedth);
										final String heightStr = String.valueOf(copyImageHeight);

										final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_OK+");";
										// loadUrl on a WebView must run on the UI thread, so every
										// callback is posted through runOnUiThread.
										activity.runOnUiThread(new Runnable()
										{
											public void run()
											{
												//JavaScript関数をコール
												Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
												webView.loadUrl(execJavaScriptStr);
											}
										});
									}
								}
							};
			                // scanFile is asynchronous, so this method goes on at once, and the
			                // page is told the result only from the listener.
			                MediaScannerConnection.scanFile(activity.getApplicationContext(),mmPath, mimeType, mmScanCompletedListener);
						}
	            	} else {
						//画像取得失敗
						final String filePath = "null";
						final String widthStr = "0";
						final String heightStr = "0";
	                    final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_FILE_FORMAT_ERROR+");";
						activity.runOnUiThread(new Runnable()
		                {
		                    public void run()
		                    {
		                        //JavaScript関数をコール
		                    	Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
		                        webView.loadUrl(execJavaScriptStr);
		                    }
		                });
	            	}
				} catch(Exception e){
					//エラー
					Log.e(TAG, "FS0002", e.toString());
					final String filePath = "null";
					final String widthStr = "0";
					final String heightStr = "0";
                    final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_ERROR+");";
					activity.runOnUiThread(new Runnable()
	                {
	                    public void run()
	                    {
	                        //JavaScript関数をコール
	                    	Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
	                        webView.loadUrl(execJavaScriptStr);
	                    }
	                });
				} catch(OutOfMemoryError e){
					//エラー(メモリーが足りない)
					Log.e(TAG, "FS0008", e.toString());
					final String filePath = "null";
					final String widthStr = "0";
					final String heightStr = "0";
                    final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_MEMORY_ERROR+");";
					activity.runOnUiThread(new Runnable()
	                {
	                    public void run()
	                    {
	                        //JavaScript関数をコール
	                    	Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
	                        webView.loadUrl(execJavaScriptStr);
	                    }
	                });
				}
			} else {
				final String filePath = "null";
				final String widthStr = "0";
				final String heightStr = "0";
                final String execJavaScriptStr = "javascript:HBS.Device.selectPictureCallback('"+filePath+"',"+widthStr+","+heightStr+","+RESULT_ERROR+");";
				activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        //JavaScript関数をコール
                    	Log.d(TAG,"execJavaScriptStr:"+execJavaScriptStr);
                        webView.loadUrl(execJavaScriptStr);
                    }
                });
			}

			// The bitmaps are recycled as soon as the JPEG is written or processing fails.
			// Scanning and the callback need only the file on disk.
			freeBitmap();
		}
	}

	/**
	 * 選択された画像の幅、高さの取得
	 */
	private void setImageInfo() {
		Log.d(TAG, "[Called] setImageInfo()");
		setectImageWedth = selectFileBitmap.getWidth();
		setectImageHeight = selectFileBitmap.getHeight();
	}

	/**
	 * 出力画像の幅、高さの計算
	 */
	private void setOutputSize() {
		Log.d(TAG,"[Called] setOutputSize()");
		// Example: with reduction 800 and a 3200x2400 source, the output is 800 wide and
		// 2400*800/3200 = 600 high. Integer division drops any fraction.
		if ((reduction > 0) && (reduction < setectImageWedth)){//削減の指定があれば
			copyImageWedth = reduction;
			copyImageHeight = setectImageHeight * reduction / setectImageWedth;
		} else {
			//削減の指定がなくても保存時に再圧縮をするのでここでリサイズ処理は行わない
			copyImageWedth = setectImageWedth;
			copyImageHeight = setectImageHeight;
		}
	}

	/**
	 * 画像をリサイズし、指定クオリティのJPEGとして保存する
	 */
	private boolean outputImegeFile(Bitmap bmp, final String fileName) {
		Log.d(TAG, "[Called] outputImegeFile()");
		boolean result = false;
		float scale = 1;
		if ((reduction > 0) && (reduction < setectImageWedth)){//削減の指定があれば
			// The float ratio matches setOutputSize, for example 800/3200 = 0.25 for both axes,
			// which keeps the aspect ratio.
			scale = (float) reduction / setectImageWedth;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// This scales the whole source through the matrix, and filtering is on to smooth the
		// downscaled pixels.
		resizeBitmap = Bitmap.createBitmap(bmp,0,0,setectImageWedth,setectImageHeight,matrix,true);

		// The scaled image is drawn into a bitmap of exactly the computed output size, so the
		// saved JPEG matches the width and height reported to the page.
		newbitmap = Bitmap.createBitmap(copyImageWedth, copyImageHeight, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newbitmap);
		canvas.drawBitmap(resizeBitmap,0,0,null);

		//出力
		FileOutputStream fos = null;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				// On Q and later the file goes into the shared image directory. Below Q it goes to
				// app-private storage through openFileOutput.
				fos = new FileOutputStream(new File(MediaManagerUtil.getImageDirectryPath(activity)+"/", fileName));
			}else{
				fos = activity.openFileOutput(fileName, Activity.MODE_PRIVATE);
			}
			if (fos != null) {
				int copyQuality = 0;
				switch(quality){
				case QUALITY_SUPER_FINE:
					copyQuality = JPEG_QUALITY_SUPER_FINE;
					break;
				case QUALITY_FINE:
					copyQuality = JPEG_QUALITY_FINE;
					break;
				case QUALITY_STANDARD:
					copyQuality = JPEG_QUALITY_STANDARD;
					break;
				default://緊急用
					copyQuality = JPEG_QUALITY_FINE;
					break;
				}

				newbitmap.compress(Bitmap.CompressFormat.JPEG,copyQuality,fos);
				fos.close();
			}

			// Success means only that no exception was thrown, and the return value of compress is
			// not checked.
			result = true;
		} catch(Exception e){
			Log.e(TAG, "FS0005", e.toString());
		} finally{
			// This closes the stream on the exception path too.
			if (fos != null) {
				try {
					fos.close();
                } catch(IOException e){
					Log.e(TAG, "FS0006", e.toString());
                }
        	}
		}

		return result;
	}

	/**
	 * jsから渡されたクエリ文字列(reduction, quality, name)を解析する
	 */
	private void setPalametter(String queryString) {
		Log.d(TAG, "[Called] setPalametter()");
		// The expected form is "reduction=800&quality=1&name=abc", and unknown names are ignored.
		// Fields are not reset here, so a parameter left out of a later call keeps the value from
		// the previous call.
		StringTokenizer st_params = new StringTokenizer(queryString, "&");
		while (st_params.hasMoreTokens()) {
			String param = st_params.nextToken();
			StringTokenizer st_parts = new StringTokenizer(param, "=");
			// StringTokenizer skips empty tokens, so "reduction=" yields one token and is ignored,
			// and so is "a=b=c", which yields three.
			if (st_parts.countTokens() == 2) {
				String name = st_parts.nextToken();
				if (name.equals("reduction")
				||  name.equals("quality")){
					int number = -1;
					try {
						number = Integer.parseInt(st_parts.nextToken());
					} catch (Exception e){
						///数値ではない
						Log.e(TAG, "FS0007", e.toString());
					}

					if (name.equals("reduction")) {
						reduction = number;
					} else if(name.equals("quality")){
						quality = number;
					}
				} else if (name.equals("name")) {
					photoid = st_parts.nextToken();
				}
			}
		}
	}

	/**
	 * URIから画像ファイルのパスを取得する
	 */
	private static String getPhotoFileName(Uri uri, Activity activity) {
		Log.d(TAG,"[Called] getPhotoFileName()");
		// This reads the DATA column, which holds the file system path of the image.
		String filename = getPhotoInfo(uri, MediaStore.Images.ImageColumns.DATA, activity);
		return filename;
	}

	/**
	 * URIから指定カラムの情報を取得する(取得できなければ空文字)
	 */
	private static String getPhotoInfo(final Uri uri, final String infoKind, Activity activity) {
		Log.d(TAG, "[Called] getPhotoInfo()");
		// The result is "" when the URI is null, there is no resolver, the query returns no row,
		// the column is missing, or the value is null or empty.
		String info = "";
		if (uri != null) {
			// The resolver comes from the static KaisakuBrowserActivity.activity field, not from
			// the activity parameter.
			ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
			if (cr != null) {

				Cursor mCursor = cr.query(uri, null, null, null, null);
				if (mCursor != null) {
					boolean isMoveSuccess = mCursor.moveToFirst();
					if(isMoveSuccess){
						int index = mCursor.getColumnIndex(infoKind);
						if (index != -1) {
					    	info = mCursor.getString(index);
		    				if ((info == null) || (info.length() <= 0)) info = "";
						}
					}
					mCursor.close();
				}
			}
		}
		return info;
	}

	/**
	 * 保持しているBitmapを解放する
	 */
	public void freeBitmap(){
		// recycle releases each bitmap's pixel memory. A bitmap must not be drawn or read after
		// this.
		if (selectFileBitmap != null){
			selectFileBitmap.recycle();
    	}
		if (resizeBitmap != null){
			resizeBitmap.recycle();
    	}
		if (newbitmap != null){
			newbitmap.recycle();
    	}

	}
}
