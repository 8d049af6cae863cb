/*
 * Applies one fixed browser configuration to a given WebSettings object in a single static call.
 * The constant fields hold the values for the unconditional setters. The method applies those
 * first, then enables geolocation again and sets a database path under the activity's files
 * directory. Last come the options gated on the running SDK level, so a newer device gets every
 * step an older one does plus its own. The activity is read only for that path.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;

import java.lang.reflect.Field;

public class EMWebSettings {
	static final String TAG = "EMWebSettings";
	
    /**
     * LOAD_NO_CACHE makes the WebView fetch every resource from the network instead of from its
     * cache.
     */
    private static final int CacheMode = WebSettings.LOAD_NO_CACHE;	
	private static final boolean AllowFileAccess = true;
	private static final boolean BlockNetworkImage = false;
	private static final boolean BuiltInZoomControls = true;
	private static final boolean DomStorageEnabled = true;
	private static final boolean GeolocationEnabled = true;
	private static final boolean JavaScriptCanOpenWindowsAutomatically = true;
	private static final boolean JavaScriptEnabled = true;
	private static final boolean LoadsImagesAutomatically = true;
	private static final boolean LoadWithOverviewMode = true;
	private static final boolean NeedInitialFocus = true;
	private static final boolean SaveFormData = false;
	private static final boolean SavePassword = false;
	private static final boolean SupportMultipleWindows = false;
	private static final boolean SupportZoom = true;
	private static final WebSettings.TextSize TextSize = WebSettings.TextSize.NORMAL;
	/**
	 * With false, pages are laid out to the WebView's own width instead of following a viewport
	 * meta tag or a wide default.
	 */
	private static final boolean UseWideViewPort = false;
		
	/**
	 * Reads no prior state of webSettings, so calling it again just reapplies the same values in
	 * the same order.
	 */
	public static void setWebSetting(Activity activity, WebSettings webSettings) {
		// AllowFileAccess設定
		webSettings.setAllowFileAccess(AllowFileAccess);
		// BlockNetWorkImage設定
		webSettings.setBlockNetworkImage(BlockNetworkImage);
		// BuiltInZoomControls設定
		webSettings.setBuiltInZoomControls(BuiltInZoomControls);
		// CacheMode設定
		webSettings.setCacheMode(CacheMode);
		// DomStorage設定
		webSettings.setDomStorageEnabled(DomStorageEnabled);
		// Geolocation設定
		webSettings.setGeolocationEnabled(GeolocationEnabled);
		// JavaScriptCanOpenWindowsAutomatically設定
		webSettings.setJavaScriptCanOpenWindowsAutomatically(JavaScriptCanOpenWindowsAutomatically);
		//JavaScriptEnabled設定
		webSettings.setJavaScriptEnabled(JavaScriptEnabled);
		// LoadImage設定
		webSettings.setLoadsImagesAutomatically(LoadsImagesAutomatically);
		// LoadWithOverView設定
		webSettings.setLoadWithOverviewMode(LoadWithOverviewMode);
		// NeedinitialFocus設定
		webSettings.setNeedInitialFocus(NeedInitialFocus);
		// SaveFormData設定
		webSettings.setSaveFormData(SaveFormData);
		// SavePassword設定
		webSettings.setSavePassword(SavePassword);
		// SupportMultiWindow設定
		webSettings.setSupportMultipleWindows(SupportMultipleWindows);
		// SupportZoom設定
		webSettings.setSupportZoom(SupportZoom);
		// TextSize設定
		webSettings.setTextSize(TextSize);
		// WideViewPort設定
		webSettings.setUseWideViewPort(UseWideViewPort);
		
		// Geolocation
		webSettings.setGeolocationEnabled(true);
		
		// DatabasePath
		webSettings.setDatabasePath(activity.getFilesDir().getPath() + "/database");
		
		// BuiltInZoomControl(APILevel11～)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 標準のズームコントローラを表示しない設定(+-が無くタッチでの拡大、縮小)
			webSettings.setDisplayZoomControls(false);
		}
		// getDeclaredField searches only the runtime class itself, not its superclasses, so where
		// the field is absent the lookup throws and the catch lets configuration continue; where
		// it exists, the reflective write sets it to false on this object.
		try {
			// 標準のズームコントローラを表示しない設定(+-が無くタッチでの拡大、縮小)
			Class<? extends WebSettings> className = webSettings.getClass(); 
			Field field = className.getDeclaredField("mBuiltInZoomControls"); 
			if(field != null) {
			    field.setAccessible (true);
			    field.set(webSettings, false);
			}
		} catch(Exception e){
			// フィールドが取得できない場合も、catchして処理続行
		}
		
		// From API 16, script in pages loaded from file URLs may not reach other file URLs or any
		// other origin, whatever AllowFileAccess allows above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
    	}
		
		// 混在コンテンツを許可する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
	     }
		
		 // Safe Browsing機能を利用しないように設定する(Android8.0以上)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	webSettings.setSafeBrowsingEnabled(false);
   	    }
	}
}
