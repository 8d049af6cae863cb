/*
 * Bridges page JavaScript to two media stores, MediaManager and EditImageManager. Each
 * @JavascriptInterface method reads or changes records through those stores and, except
 * updateSaveCount, returns its result by loading a javascript: URL that calls an HBS.MediaManager
 * callback on the UI thread. Lookups ask MediaManager first and fall back to EditImageManager,
 * while save-count updates try EditImageManager first and fall back to MediaManager when it
 * returns -99. The manager singletons sit in static fields, so the most recent constructor call
 * sets them for every instance.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.mediamanager;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class MediaManagerIF {

	static final String TAG = "MediaManagerIF";

	private static MediaManager mediamanager;

	private static EditImageManager editimagemanager;

	private WebView web;

	private Activity activity = null;

	public MediaManagerIF(Activity activity, WebView web) {
		mediamanager = MediaManager.getInstance(activity);
		editimagemanager = EditImageManager.getInstance(activity);
		this.web = web;
		this.activity = activity;
	}

	@JavascriptInterface
	public void get(String param) {
		try {

			String paramUrl = "";

			// A malformed param, or one without a "url" key, is only logged and leaves paramUrl
			// empty, so the call falls through to returning every registered record.
			try {
				JSONObject jsonObject = new JSONObject(param);
				paramUrl = jsonObject.getString("url");
			} catch (JSONException e) {
				Log.e(TAG, "MMI0001", e.toString());
			}

			JSONArray callBackJson = new JSONArray();

			// 引数にURLを指定した場合は、そのURLの情報だけを返す
			if(paramUrl != null && paramUrl.length() > 0) {
				JSONObject mediaJsonObject = this.getMediaDataJSONObject(paramUrl);
				if(mediaJsonObject != null) {
					callBackJson.put(mediaJsonObject);
				}
			}
			// 引数にURLを指定しなかった場合は、登録されているデータ全てを返す
			else {
				// カメラやクリップで撮られた画像・ビデオ
				MediaManager mManager = MediaManager.getInstance();
				// Either store may be unavailable from the no-argument getInstance(); a null store
				// is skipped rather than failing the whole call.
				if (mManager != null) {
					String[] mediaList = mManager.getData();

					for (String mediaUrl : mediaList) {
						JSONObject mediaJsonObject = this.getMediaDataJSONObject(mediaUrl);
						if(mediaJsonObject != null) {
							callBackJson.put(mediaJsonObject);
						}
					}
	    		}

				// 拡張メディアマネージャーで保存された画像
				EditImageManager eMediaManager = EditImageManager.getInstance();
				if (eMediaManager != null) {
					String[] editmediaList = eMediaManager.getData();

					for (String mediaUrl : editmediaList) {
						JSONObject mediaJsonObject = this.getMediaDataJSONObject(mediaUrl);
						if(mediaJsonObject != null) {
							callBackJson.put(mediaJsonObject);
						}
					}
				}
			}

			// The JSON array text is placed directly into a JavaScript call expression; when
			// nothing matches, it is "[]" and the callback still fires with an empty array.
			final String execJavaScriptStr = "javascript:HBS.MediaManager.getResultCallBackFnc(" + callBackJson.toString() + ");";

			// WebView.loadUrl has to run on the UI thread, while JavascriptInterface methods are
			// called on a different thread, so the call is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
					web.loadUrl(execJavaScriptStr);
				}
			});
		}
		catch (Exception e) {
			Log.e(TAG, "MMI0002", e.toString());
		}
	}

	// Builds one record with url, width, height, takeTime, saveCount and originalImageUrl from
	// whichever store knows the URI, or returns null when neither does. For example, items whose
	// indexes 1 to 4 are "640", "480", "1700" and "2" give width 640, height 480, takeTime 1700,
	// saveCount 2 and an empty originalImageUrl. A non-numeric field throws before the object is
	// created, so the method logs the error and returns null, and callers drop the entry.
	private JSONObject getMediaDataJSONObject(String mediaUrl) {
		JSONObject mediaJsonObject = null;
		try {
			int width = 0;
			int height = 0;
			long taketime = 0;
			int savecount = 0;
			String orgUrl = "";
			boolean isFound = true;

			Uri uri = Uri.parse(mediaUrl);
			String[] dataitems = null;

			// カメラやクリップで撮られた画像・ビデオ
			MediaManager mManager = MediaManager.getInstance();
			if (mManager != null) {
				dataitems = mManager.getDataItems(uri);
			}

			if (dataitems != null) {
				// [1]width, [2]height, [3]taketime, [4]savecount
				width = Integer.parseInt(dataitems[1]);
				height = Integer.parseInt(dataitems[2]);
				taketime = Long.parseLong(dataitems[3]);
				savecount = Integer.parseInt(dataitems[4]);
			}
			else {
				// 拡張メディアマネージャーで保存された画像
				EditImageManager emManager = EditImageManager.getInstance();
				if (emManager != null) {
					dataitems = emManager.getDataItems(uri);
				}

				if (dataitems != null) {
		    		// [1]width, [2]height, [3]taketime, [4]savecount, [7]orgUrl
		    		width = Integer.parseInt(dataitems[1]);
		    		height = Integer.parseInt(dataitems[2]);
		    		taketime = Long.parseLong(dataitems[3]);
		    		savecount = Integer.parseInt(dataitems[4]);
		    		// Only edit-image records supply index 7, the source image URL, so media
		    		// records keep orgUrl as the empty string.
		    		orgUrl = dataitems[7];
		    	}
				else {
					isFound = false;
				}
			}

			if(isFound) {
				mediaJsonObject = new JSONObject();

				mediaJsonObject.put("url", mediaUrl);
				mediaJsonObject.put("width", width);
				mediaJsonObject.put("height", height);
				mediaJsonObject.put("takeTime", taketime);
				mediaJsonObject.put("saveCount", savecount);
				mediaJsonObject.put("originalImageUrl", orgUrl);

			}
		}
		catch (Exception e) {
			Log.e(TAG, "MMI0003", e.toString());
		}
		return mediaJsonObject;
	}

	@JavascriptInterface
	public void update(String param) {
		try {
			// The page receives 99 when param cannot be read; otherwise the code comes from the
			// managers.
			int resultCode = 99;

			String paramUrl = "";
			boolean paramFlg = false;

			boolean checkFlg = true;

			try {
				JSONObject jsonObject = new JSONObject(param);
				paramUrl = jsonObject.getString("url");
				paramFlg = jsonObject.getBoolean("flg");
			} catch (JSONException e) {
				Log.e(TAG, "MMI0004", e.toString());
				checkFlg = false;
			}

			if(checkFlg) {
				resultCode = editimagemanager.updateSaveCount(paramUrl, paramFlg);

				// 拡張メディアマネージャーで更新できなかった場合
				if (resultCode == -99) {
					resultCode = mediamanager.updateSaveCount(paramUrl, paramFlg);
				}
			}

			JSONObject callBackJson = new JSONObject();
			callBackJson.put("resultCode", resultCode);

			final String execJavaScriptStr = "javascript:HBS.MediaManager.updateResultCallBackFnc(" + callBackJson.toString() + ");";

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
					web.loadUrl(execJavaScriptStr);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "MMI0005", e.toString());
		}
	}

	@JavascriptInterface
	public void cleanup() {
		try {
			// The result is an array of [mediaUrl, code] pairs, with edit-image entries first and
			// media entries after them; each code is passed through unchanged from that manager's
			// clearMediaData.
			JSONArray callBackJson = new JSONArray();

			// 拡張メディアマネージャーで保存された画像
			EditImageManager eMediaManager = EditImageManager.getInstance();
			if (eMediaManager != null) {
				// クリアデータ [mediaUrl : code]
				HashMap<String, Integer> eclearDataMap = eMediaManager.clearMediaData();
				Iterator<String> iter = eclearDataMap.keySet().iterator();
				while (iter.hasNext()) {
					String mediaUrl = iter.next();
					JSONArray clearJson = new JSONArray();
					clearJson.put(mediaUrl);
					clearJson.put(eclearDataMap.get(mediaUrl));
					callBackJson.put(clearJson);
				}
			}

			// カメラやクリップで撮られた画像・ビデオ
			MediaManager mManager = MediaManager.getInstance();
			if (mManager != null) {
				// クリアデータ [mediaUrl : code]
				HashMap<String, Integer> clearDataMap = mManager.clearMediaData();
				Iterator<String> iter = clearDataMap.keySet().iterator();
				while (iter.hasNext()) {
					String mediaUrl = iter.next();
					JSONArray clearJson = new JSONArray();
					clearJson.put(mediaUrl);
					clearJson.put(clearDataMap.get(mediaUrl));
					callBackJson.put(clearJson);
				}
			}

			final String execJavaScriptStr = "javascript:HBS.MediaManager.cleanupResultCallBackFnc(" + callBackJson.toString() + ");";

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
					web.loadUrl(execJavaScriptStr);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "MMI0006", e.toString());
		}
	}

	// Unlike update, this answers synchronously through its return value instead of a callback,
	// and it does not catch exceptions from the managers.
	@JavascriptInterface
	public boolean updateSaveCount(String mediaFilePath, boolean flg){
		boolean resultFlag = false;

		// The media manager is asked only when the edit image manager returns -99, and the result
		// is true when whichever manager handled the update returns 0.
		int resultCode = editimagemanager.updateSaveCount(mediaFilePath, flg);
		if (resultCode == -99) {
			resultCode = mediamanager.updateSaveCount(mediaFilePath, flg);
		}
		if(resultCode == 0){
			resultFlag = true;
		}
		return resultFlag;
	}
}
