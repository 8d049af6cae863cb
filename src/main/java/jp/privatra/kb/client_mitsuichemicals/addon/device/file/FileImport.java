/*
 * Fetches a file named by URL for a web page and hands the result back to the page as JSON. The
 * file comes from local storage if it is a camera photo or offline content, and otherwise from the
 * server through the local agent's HTTP proxy. importFile parses the arguments into the shared
 * fields url, header and photoid, then starts a worker thread. That thread tries
 * getOfflineFileData first and getOnlineFileData second. Both save the file under the app's image
 * directory, adjust and encrypt JPEGs, and register it with MediaManager. Every path ends in
 * callBackFunction, and isStarted/startCancelCount are shared between the bridge thread and the
 * worker to refuse overlapping calls.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.file;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ExifUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ファイル選択アドオン
 */
public class FileImport {
	/**
	 * Used for resources, the network check, the image directory path and posting the callback
	 * onto the UI thread.
	 */
	private WebViewActivity activity;
	private WebView webView;
	static final String TAG = "FileImport";

	//JSON key
	private static final String JSON_KEY_ARG_URL = "url";
	/**
	 * Argument keys read by setPalametter; any other key in the argument JSON is ignored.
	 */
	private static final String JSON_KEY_ARG_NAME = "name";
	/**
	 * The value under this key is parsed a second time as JSON by checkHeader.
	 */
	private static final String JSON_KEY_ARG_HEADER = "header";

	/**
	 * Result keys of the callback JSON; "header" holds the server's response headers online, or a
	 * single Content-Type offline.
	 */
	private static final String JSON_KEY_RESULT_CODE = "resultCode";
	private static final String JSON_KEY_RESULT_URL = "url";
	private static final String JSON_KEY_RESULT_HEADER = "header";
	private static final String JSON_KEY_RESULT_ERROR = "error";
	private static final String JSON_KEY_RESULT_ONLINE_URL = "onlineUrl";

	//戻り値
	private static final int RESULT_CODE_ERROR = 0;
	/**
	 * A successful import reports the HTTP status itself (200) as resultCode, so 0 marks failure
	 * apart from every HTTP status.
	 */
	private static final int RESULT_CODE_EXT_PAGE = 2;
	private static final int RESULT_CODE_OUT_OF_NETWORK = 3;
	private static final int RESULT_CODE_PARAMETER_ERROR = 98;
	/**
	 * Set by setPalametter and read by the worker thread; getOnlineFileData overwrites it with the
	 * redirect target, so onlineUrl in the result is the final address.
	 */
	private String url = null;
	/**
	 * Extra request headers with the names in exceptionHeader already removed; cleared on every
	 * call.
	 */
	private HashMap<String, String> header = null;
	/**
	 * Registered with the stored media; setPalametter does not reset it, so a call without "name"
	 * reuses the previous value.
	 */
	private String photoid;
    //二重起動抑制 起動フラグ
	private boolean isStarted = false;
	//二重起動抑制 Waitカウンタ
	private int startCancelCount = 0;
	//二重起動抑制 Waitカウンタの最大値
	private static final int START_CANCEL_COUNT_MAX = 10;
	//コネクションタイムアウト (ミリ秒)
	private int connectTimeout = 180000;	// 3分
	//読み込みタイムアウト (ミリ秒)
	private int readTimeout = 300000;		// 5分

	/**
	 * Lowercase names the page may not set through "header"; checkHeader lowercases each key
	 * before comparing, so "Host" and "HOST" are both dropped.
	 */
	static private List<String> exceptionHeader = new ArrayList<String>();
	static {
		exceptionHeader.add("user-agent");
		exceptionHeader.add("host");
		exceptionHeader.add("proxy-connection");
		exceptionHeader.add("connection");
	}

	/**
	 * コンストラクタ
	 * @param activity activity
	 * @param webView webView
	 */
	public FileImport(WebViewActivity activity, WebView webView) {
		super();
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * ファイル選択処理実行
	 * @param arg json形式のバンドル受け取り用の変数
	 */
	@JavascriptInterface
	public void importFile(String arg) {
		// Returns at once; on success the result arrives later from the worker thread, and on a
		// rejected or invalid call it is sent from the end of this method.
		Log.d(TAG, "[Called] selectFile()");
		boolean isResult = true;
		int errorcode = RESULT_CODE_ERROR;
		String errorMessage = null;

        //二重起動の抑制
        if (isStarted && startCancelCount < START_CANCEL_COUNT_MAX) {
        	// While an import runs, calls are rejected and counted; once the count reaches 10, the
        	// next call skips this guard and runs even though isStarted is still set. Example:
        	// count 9 is rejected and becomes 10, then the following call proceeds and resets the
        	// count to 0.
        	startCancelCount++;
        	isResult = false;
        	errorMessage = "state error : Starting";
        }

        if (isResult) {
	    	// Set before parsing so that a second call arriving meanwhile is refused.
	    	isStarted = true;
	    	startCancelCount = 0;
	    	// Tells the finally block whether the worker thread now owns resetting the busy flags.
	    	boolean runActivity = false;
			try {
				//引数のパース
				boolean ret = setPalametter(arg);

				if(ret){
					// The URL passes if any one of the three URLChecker tests accepts it;
					// otherwise the page gets RESULT_CODE_EXT_PAGE with no error text.
					if(!URLChecker.hasContents(url) && !URLChecker.isAccept(url) && !URLChecker.isAllowedExtPage(url)){
						isResult = false;
						errorcode = RESULT_CODE_EXT_PAGE;
						errorMessage = null;
					}else{
						// Network and file work run off the JavaScript bridge thread; local copies
						// are preferred over a download.
						Thread thread = new Thread() {
							 public void run() {

								//コンテンツ格納エリア(オフライン表示用)からコンテンツを取得
								boolean isContents = getOfflineFileData();
								//格納エリアにない場合はサーバーから取得
								if (!isContents) {
									//ネットワークに接続できるか確認する
									if(!FileImport.this.activity.checkNetWorkConnected()){
										// This result carries only resultCode, with no onlineUrl
										// or error text.
										JSONObject json = new JSONObject();
										try {
											json.put(JSON_KEY_RESULT_CODE, RESULT_CODE_OUT_OF_NETWORK);
										} catch (Exception e) {
											Log.e(TAG, "FIIM0009", e.toString());
										}
										callBackFunction(json);
									}else{
										getOnlineFileData();
									}
								}
								//二重起動抑制 起動フラグを戻す
								isStarted = false;
								// Cleared only after the callback has been posted, so a new call
								// is refused until the whole import has finished.
								startCancelCount = 0;
							 }
						};
						thread.start();
						// From here on the thread resets the flags, so the finally block leaves
						// them alone.
						runActivity = true;
					}
				}else{
					// Reached when the argument is not valid JSON or has no non-empty url.
					isResult = false;
					errorcode = RESULT_CODE_PARAMETER_ERROR;
					errorMessage = null;
				}
			} catch (Exception e) {
				// Any unexpected failure before the thread starts is reported with code 0 and the
				// exception text.
				Log.e(TAG, "FIIM0001", e.toString());
				isResult = false;
				errorMessage = e.toString();
			} finally {
				//二重起動抑制 起動フラグを戻す
				if(!runActivity){
					// Releases the busy guard on every path that did not start a worker thread.
					isStarted = false;
					startCancelCount = 0;
				}
			}
        }

		//エラー処理
		if(!isResult){
			// Built only for failures detected in this method; the worker thread sends its own
			// results.
			JSONObject json = new JSONObject();
			try {
				json.put(JSON_KEY_RESULT_CODE, errorcode);
				json.put(JSON_KEY_RESULT_ONLINE_URL, url);
				if(errorMessage != null){
					json.put(JSON_KEY_RESULT_ERROR, errorMessage);
				}
			} catch (JSONException e) {
				Log.e(TAG, "FIIM0002", e.toString());
			}
			callBackFunction(json);
		}
	}

	/**
	 * コールバック 関数＋戻りJSON
	 * @param callBackJson JSON
	 */
	private void callBackFunction(final JSONObject callBackJson) {
		// With no WebView the result is dropped and the page is never called back.
		if(webView != null){
			activity.runOnUiThread(new Runnable(){
				public void run() {
					// The JSON text is pasted straight in as the argument, since a JSON object
					// literal is valid JavaScript.
					String execJavaScriptStr = "javascript:HBS.File.V2.importCallback(" + callBackJson.toString() + ");";
		        	Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
		            webView.loadUrl(execJavaScriptStr);
				}
			});
		}
	}

	/**
	 * コンテンツデータ取得 オフライン。成功した場合true
	 * @return boolean
	 */
	private boolean getOfflineFileData() {
		boolean isContents = false;

		//urlからカメラで撮影した画像のパス取得
		String path = ImageUtil.getPhotoFileName(Uri.parse(url), activity);
		if(path == null || path.length() == 0){
			ArrayList<ContentsPath> pathlist = EMAgentSettings.getEntryPage().getPathList();
			if(pathlist != null){
				//urlからコンテンツ格納エリアのパス取得
				for(ContentsPath pathset : pathlist){
					// Compared case-insensitively; if several entries match, the last one's local
					// path is used.
					if(pathset.getPath().equalsIgnoreCase(url)){
						path = pathset.getLocalPath();
					}
				}
			}
		}
		// When a local path is found, the result is always delivered by copyOfflineData, even if
		// the copy then fails.
		if(path != null && path.length() > 0){
			isContents = true;
			copyOfflineData(path);
		}
		return isContents;
	}

	/**
	 * コンテンツデータコピー
	 * @param path コピー元ファイルのパス
	 */
	private void copyOfflineData(String path) {
		// The copy is named after the current time in milliseconds plus the source extension, e.g.
		// "12345.png".
		long takedate = System.currentTimeMillis();
		String extension = FileUtil.getFileExtension(path);

		String filename = takedate + "." + extension;
		String filepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + filename;
		// Starts as success and only ever changes to RESULT_CODE_ERROR.
		int resultcode = HttpURLConnection.HTTP_OK;
		String resultUrl = "";
		String errormessage = null;
		JSONObject resultJson = new JSONObject();
		try {
			if(FileUtil.copyFile(path, filepath)){
				int width = 0;
				int height = 0;
				// EXIF handling, rotation and encryption apply only to .jpg/.jpeg; other files are
				// registered with width and height 0 and left unencrypted.
				if(extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))){
					ExifUtil.copyExifData(path, filepath);
					try {
						ExifInterface exifInterface = new ExifInterface(filepath);
						// parseInt throws when a tag is missing, which lands in the catch below
						// and fails the whole offline import, unlike the online path.
						width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
						height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
						// When EXIF dimensions exist, ExifUtil.setDefaultExifData rewrites the
						// tags and the size is read again from the rewritten file.
						if(width > 0 && height > 0){
							ExifUtil.setDefaultExifData(filepath);
							exifInterface = new ExifInterface(filepath);
							width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
							height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
						}
						// Rotation happens only when the exif_rotate_option resource is true and
						// the EXIF orientation gives a non-zero angle.
						if(activity.getResources().getBoolean(R.bool.exif_rotate_option)){
							int rotate = ExifUtil.getOrientationRotate(filepath);
							if(rotate != 0){
								//画像回転させる場合
								long rotateTakedate = System.currentTimeMillis();
								String rotateFilename = rotateTakedate + ".jpg";
								String rotateFilepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + rotateFilename;
								boolean ret = ImageUtil.outputRotateImegeFile(filepath, rotateFilepath, rotate);
								if(ret){
									//EXIF格納
									ExifUtil.copyExifData(filepath, rotateFilepath);
									//EXIFの ORIENTATION TAGを1(正常)に戻す
									ExifUtil.setOrientationNormal(rotateFilepath);
									//元の画像を消す
									new File(filepath).delete();
									// From here the rotated file replaces the copy, so
									// registration, the result URL and the stored timestamp all
									// refer to it.
									filepath = rotateFilepath;
									filename = rotateFilename;
									takedate = rotateTakedate;
									exifInterface = new ExifInterface(filepath);
									try {
										width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
										height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
									} catch (NumberFormatException e) {
										Log.e(TAG, "FIIM0015", e.toString());
									}
								}
							}
						}

						// URLs already under LOCAL_IMAGE_PATH are not encrypted a second time.
						if (MediaManagerUtil.isMediaEncrypt && !url.startsWith(EMAddonSetting.LOCAL_IMAGE_PATH)) {
							//暗号化指定
							EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
							if(!encMediaData.outputEncryptMediaData(filepath)){
								resultcode = RESULT_CODE_ERROR;
								errormessage = "EncryptMediaData Error";
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "FIIM0013", e.toString());
						resultcode = RESULT_CODE_ERROR;
						errormessage = e.toString();
					}
				}
				if(resultcode == HttpURLConnection.HTTP_OK){
					// The page receives LOCAL_IMAGE_PATH plus the file name, e.g. LOCAL_IMAGE_PATH
					// + "12345.jpg".
					resultUrl = EMAddonSetting.LOCAL_IMAGE_PATH + filename;
					//登録
					MediaManager mediamanager = MediaManager.getInstance(activity);
					// If registration fails, the copied file is deleted so no unregistered file
					// remains.
					if(!mediamanager.insertData(resultUrl, width, height, takedate, false, photoid, 1)){
						resultcode = RESULT_CODE_ERROR;
						errormessage = "Data Storage Error";
						if(filepath != null && filepath.length() > 0){
							new File(filepath).delete();
						}
					}
				}
			}else{
				resultcode = RESULT_CODE_ERROR;
				errormessage = "File Copy Error";
				if(filepath != null && filepath.length() > 0){
					new File(filepath).delete();
				}
			}
			if(resultcode != RESULT_CODE_ERROR){
				resultJson.put(JSON_KEY_RESULT_CODE, resultcode);
				if(resultcode == HttpURLConnection.HTTP_OK){
					//戻り値登録
					resultJson.put(JSON_KEY_RESULT_URL, resultUrl);
					JSONObject resultHeaderJson = new JSONObject();
					// Offline results report a Content-Type guessed from the extension, not real
					// response headers.
					resultHeaderJson.put("Content-Type", getContentsType(extension));
					resultJson.put(JSON_KEY_RESULT_HEADER, resultHeaderJson);
				}
				resultJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
			}else{
				resultJson.put(JSON_KEY_RESULT_CODE, resultcode);
				resultJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
				resultJson.put(JSON_KEY_RESULT_ERROR, errormessage);
			}
		} catch (Exception e) {
			// If building the JSON fails, the callback still runs with whatever keys were already
			// put.
			Log.e(TAG, "FIIM0009", e.toString());
		}
		callBackFunction(resultJson);
	}

	/**
	 * 拡張子から想定するMIMEタイプを取得
	 * @param extension 拡張子
	 * @return MIMEタイプ
	 */
	private String getContentsType(String extension) {
		// Matching is case-insensitive, e.g. "JPG" looks up "jpg"; an unknown extension falls back
		// to text/plain.
		extension = extension.toLowerCase();
		HashMap<String, String> mimeMap = FileUtil.getContentTypeMap();
		String contentsType = mimeMap.get(extension);
		if (contentsType == null || contentsType.length() == 0) {
			contentsType = "text/plain";
		}
		return contentsType;
	}

	/**
	 * コンテンツデータ取得 オンライン。結果はコールバックで返す
	 */
	private void getOnlineFileData() {
		Log.d(TAG, "[Called] getCouponData()");
		HttpURLConnection conn = null;
		int resultcode = 0;
		Map<String, List<String>> responseHeader = null;
		String resultUrl = "";
		String errormessage = null;

		JSONObject resultJson = new JSONObject();
		try {
			boolean isDataStored = false;			//「urlData」ローカルストレージ保存あり
			Log.d(TAG, "エージェント経由送信");
			// Every download goes through an HTTP proxy on localhost at the agent's port, never
			// directly to the server.
			SocketAddress addr = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
			URL urlAgent = new URL(url);
			conn = (HttpURLConnection)urlAgent.openConnection(proxy);
			conn.setRequestMethod("GET");
			// Set before the custom headers; checkHeader has already removed user-agent from
			// those, so it cannot be overridden.
			conn.setRequestProperty("user-agent", WebViewActivity.getUserAgentString());

			//独自ヘッダ設定
			if(header != null){
				for (String key : header.keySet()) {
					conn.setRequestProperty(key, header.get(key));
				}
			}

			// Cookies are added by hand only below API 14.
			if (Build.VERSION.SDK_INT < 14) {	//API 14未満のみ対応
				String cookieString = CookieManager.getInstance().getCookie(url);
				if(!(cookieString == null || cookieString.length() == 0)){
					conn.addRequestProperty("Cookie", cookieString);	// cookieヘッダ追加
				}
			}

			// Redirects are followed manually below, so every hop also goes through the proxy and
			// the final URL is known.
			conn.setInstanceFollowRedirects(false);

			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.connect();

			//レスポンスコードの取得
			resultcode = conn.getResponseCode();
			responseHeader = conn.getHeaderFields();
			DataInputStream in = null;
			DataOutputStream data = null;
			// On 301 or 302 the whole request is repeated recursively with the Location URL; the
			// inner call sends the callback, so this one returns without sending another.
			if(resultcode == HttpURLConnection.HTTP_MOVED_TEMP || resultcode == HttpURLConnection.HTTP_MOVED_PERM){
				url = conn.getHeaderField("Location");
				getOnlineFileData();
				return;
			}else if(resultcode == HttpURLConnection.HTTP_OK){

				long takedate = System.currentTimeMillis();
				String extension = "";
				String filename = "";

				List<String> contentsType = responseHeader.get("Content-Type");
				if(contentsType != null){
					// The first Content-Type value, lowercased as a whole string, is the map key;
					// a value with parameters such as "; charset=" matches only if the map holds
					// that exact string.
					extension = FileUtil.getContentTypeMap().get(contentsType.get(0).toLowerCase());
					if(extension != null){
						extension = "." + extension;
					}else{
						extension = "";
					}
				}
				// With no known type the file gets no extension, just the millisecond number.
				filename = takedate + extension;

				String filepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + filename;
				try{
					InputStream inputChannel = conn.getInputStream();

					int readByte = -1;
					File saveFile = new File(filepath);	//保存ファイル
					FileOutputStream outChannel = new FileOutputStream(saveFile);
					in = new DataInputStream(inputChannel);
					data = new DataOutputStream(new BufferedOutputStream(outChannel));
					// Copies the body to the file in 4096-byte chunks until read returns -1.
					byte buffer[] = new byte[4096];
					while(true){
						readByte = in.read(buffer);
						if(-1 == readByte) break;
						data.write(buffer,0,readByte);
					}
					in.close();
					data.close();
					// The connection is closed before the slower EXIF and encryption work.
					conn.disconnect();
					int width = 0;
					int height = 0;
					// Only an exact "image/jpeg" type, in any letter case, gets EXIF handling and
					// encryption.
					if(contentsType != null && contentsType.get(0).equalsIgnoreCase("image/jpeg")){
						try {
							//異常EXIFデータ対応(横幅、縦幅が0の場合EXIFなし画像として処理)
							try{
								// Unlike the offline path, EXIF or parse failures are only logged
								// here, and the JPEG is still stored with whatever width and
								// height were read, possibly 0.
								ExifInterface exifInterface = new ExifInterface(filepath);
								width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
								height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
								if (width > 0 && height > 0) {
									ExifUtil.setDefaultExifData(filepath);
									exifInterface = new ExifInterface(filepath);
									width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
									height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
								}
								if(activity.getResources().getBoolean(R.bool.exif_rotate_option)){
									int rotate = ExifUtil.getOrientationRotate(filepath);
									if(rotate != 0){
										//画像回転させる場合
										long rotateTakedate = System.currentTimeMillis();
										String rotateFilename = rotateTakedate + ".jpg";
										String rotateFilepath = MediaManagerUtil.getImageDirectryPath(activity) + "/" + rotateFilename;
										boolean ret = ImageUtil.outputRotateImegeFile(filepath, rotateFilepath, rotate);
										if(ret){
											//EXIF格納
											ExifUtil.copyExifData(filepath, rotateFilepath);
											//EXIFの ORIENTATION TAGを1(正常)に戻す
											ExifUtil.setOrientationNormal(rotateFilepath);
											//元の画像を消す
											new File(filepath).delete();
											filepath = rotateFilepath;
											filename = rotateFilename;
											takedate = rotateTakedate;
											exifInterface = new ExifInterface(filepath);
											try {
												width = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
												height = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
											} catch (NumberFormatException e) {
												Log.e(TAG, "FIIM0016", e.toString());
											}
										}
									}
								}
							}catch(Exception e){
								Log.e(TAG, "FIIM0014", "resultForCamera Integer.parseInt() Exception : " + e.toString());
							}
							// Encryption here depends only on isMediaEncrypt, with no check of the
							// URL prefix.
							if (MediaManagerUtil.isMediaEncrypt) {
								//暗号化指定 画像暗号化処理
								EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
								if(!encMediaData.outputEncryptMediaData(filepath)){
									resultcode = RESULT_CODE_ERROR;
									errormessage = "EncryptMediaData Error";
								}
							}

						} catch (Exception e) {
							Log.e(TAG, "FIIM0003", e.toString());
							resultcode = RESULT_CODE_ERROR;
							errormessage = e.toString();
						}
					}
					if(resultcode == HttpURLConnection.HTTP_OK){
						//「localData」登録
						resultUrl = EMAddonSetting.LOCAL_IMAGE_PATH + filename;
						MediaManager mediamanager = MediaManager.getInstance(activity);
						// isDataStored controls all cleanup below: the saved file is kept only
						// when registration succeeded.
						isDataStored = mediamanager.insertData(resultUrl, width, height, takedate, false, photoid, 1);
					}
				}catch(Exception e){
					Log.e(TAG, "FIIM0003", e.toString());
					resultcode = RESULT_CODE_ERROR;
					errormessage = e.toString();
				}finally{
					try{
						if(in != null){
							in.close();
						}
					}catch (IOException e) {
						Log.e(TAG, "FIIM0004", e.toString());
					}
					try{
						if(data != null){
							data.close();
						}
					}catch (IOException e) {
						Log.e(TAG, "FIIM0005", e.toString());
					}
					// Also runs after an exception while saving, so a partial download is removed.
					if(!isDataStored && filepath != null && filepath.length() > 0){
						new File(filepath).delete();
					}
				}
				// Covers every unstored case and overwrites any earlier message. Example: a failed
				// encryption sets code 0, nothing is registered, and the page then sees "Data
				// Storage Error".
				if(!isDataStored){
					resultcode = RESULT_CODE_ERROR;
					errormessage = "Data Storage Error";
					if(filepath != null && filepath.length() > 0){
						new File(filepath).delete();
					}
				}
			}else if(resultcode == -1){
				//不正なレスポンスコード
				resultcode = RESULT_CODE_ERROR;
				// getResponseCode gives -1 when the reply is not valid HTTP; any other status,
				// such as 404, passes through unchanged as resultCode.
				errormessage = "no valid response code";
			}
		} catch (SSLException e) {
			Log.e(TAG, "FIIM0006", e.toString());
			resultcode = RESULT_CODE_ERROR;
			errormessage = e.toString();
		} catch (IOException e) {
			Log.e(TAG, "FIIM0007", e.toString());
			resultcode = RESULT_CODE_ERROR;
			errormessage = e.toString();
		} catch (Exception e) {
			Log.e(TAG, "FIIM0008", e.toString());
			resultcode = RESULT_CODE_ERROR;
			errormessage = e.toString();
		}

		try {
			// Non-error results, including plain HTTP error statuses, carry the status, onlineUrl
			// and response headers; "url" is added only for 200.
			if(resultcode != RESULT_CODE_ERROR){
				//戻り値登録
				resultJson.put(JSON_KEY_RESULT_CODE, resultcode);
				if(resultcode == HttpURLConnection.HTTP_OK){
					resultJson.put(JSON_KEY_RESULT_URL, resultUrl);
				}
				resultJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
				//HTTPヘッダ
				JSONObject header = getResponseHeader(responseHeader);
				if(header != null){
					resultJson.put(JSON_KEY_RESULT_HEADER, header);
				}
			}else{
				resultJson.put(JSON_KEY_RESULT_CODE, resultcode);
				resultJson.put(JSON_KEY_RESULT_ONLINE_URL, url);
				resultJson.put(JSON_KEY_RESULT_ERROR, errormessage);
			}
		} catch (Exception e) {
			Log.e(TAG, "FIIM0009", e.toString());
		}

		callBackFunction(resultJson);
	}

	/**
	 * サーバーレスポンスヘッダーをJSONで取得
	 * @param responseHeader レスポンスヘッダー
	 * @return JSONの戻り値を生成
	 */
	private JSONObject getResponseHeader(Map<String, List<String>> responseHeader) {
		// Returns null when there are no headers, and the caller then leaves "header" out.
		JSONObject json = null;
		if (responseHeader != null) {
			json = new JSONObject();
			for (String key : responseHeader.keySet()) {
				try {
					// Multiple values come out joined by ", " with the list brackets stripped,
					// e.g. [a, b] becomes "a, b"; brackets inside a value are removed too.
					String value = responseHeader.get(key).toString();
					value = value.replace("[", "");
					value = value.replace("]", "");
					json.put(key, value);
				} catch (JSONException e) {
					Log.e(TAG, "FIIM0010", e.toString());
				}
			}
		}
		return json;
	}

	/**
	 * 引数設定
	 * @param arg 引数
	 * @return true 正常、 false 不正
	 */
	private boolean setPalametter(String arg) {
		Log.d(TAG, "[Called] setPalametter()");
    	boolean ret = true;
    	// url and header are cleared so nothing from a previous call leaks through; photoid is
    	// not.
    	header = null;
    	url = null;

    	if(arg != null){
	    	try {
				JSONObject argBundle;
				argBundle = new JSONObject(arg);

				String bundleKey;
				for (Iterator<String> keys = argBundle.keys(); keys.hasNext();) {
					bundleKey = keys.next();
					//引数種類取得
					if(bundleKey.equals(JSON_KEY_ARG_URL)){
						url = argBundle.getString(JSON_KEY_ARG_URL);
					}else if(bundleKey.equals(JSON_KEY_ARG_NAME)){
						photoid = argBundle.getString(JSON_KEY_ARG_NAME);
					}else if(bundleKey.equals(JSON_KEY_ARG_HEADER)){
						String strHeder = argBundle.getString(JSON_KEY_ARG_HEADER);
						header = checkHeader(strHeder);
					}
				}
				// A missing or empty url makes the call a parameter error.
				if (url == null || url.length() == 0) {
					ret = false;
				}
			} catch (JSONException e) {
				Log.e(TAG, "FIIM0011", e.toString());
				ret = false;
			}
    	}
		return ret;
	}

	/**
	 * ヘッダーリストを確認
	 * @param headerJson ヘッダーJSON
	 * @return ヘッダーリスト
	 */
    private HashMap<String, String> checkHeader(String headerJson) {
    	// Copies each header except the excluded names, e.g. {"Host":"x","X-Token":"y"} gives only
    	// X-Token. On malformed JSON it returns the entries gathered so far (possibly none) rather
    	// than failing the call.
    	HashMap<String, String> retMap = new HashMap<String, String>();
    	try {
    		JSONObject argBundle = new JSONObject(headerJson);
    		Iterator<String> keys = argBundle.keys();
    		while(keys.hasNext()){
				String key = keys.next();
    			if(!exceptionHeader.contains(key.toLowerCase())){
    				retMap.put(key, argBundle.getString(key));
    			}
    		}
    	} catch (JSONException e) {
    		Log.e(TAG, "FIIM0017",e.toString());
    	}
    	return retMap;
    }
}
