/*
 * Static helpers for printing from a WebView, all sharing class-level state across callers.
 * Per-WebView BrotherPrint objects and printable flags are kept in Hashtables; the flags are keyed
 * by the WebView's hashCode. execJsGetIsPrintable injects JavaScript that counts elements named
 * mobileplus-printable and passes the count and that hash to _brother_print.callback2.
 * expandWebView and restoreWebView post layout changes to a Handler that resize the container and
 * the WebView to a fixed capture size and back; call setScaledDensity first, because px2Dip
 * multiplies by it. Other helpers write a Bitmap as JPEG and map the two supported device names to
 * Brother model names.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brother.ptouch.sdk.PrinterInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;

public class PrintUtil extends WebViewActivity {
	private static final String TAG = "PrintUtil";

	/**
	 * Initially 0.0, so px2Dip and the expanded layout sizes are 0 until setScaledDensity is
	 * called.
	 */
	private static float scaledDensity = 0.0f;
	private static final String PRINTABLE_KEY = "mobileplus-printable";
	private static final String SUPPORT_PRINTER_PJ663 = "PJ-663";
	private static final String SUPPORT_PRINTER_PJ763 = "PJ-763";
	/**
	 * Exact device names accepted by isSupportPrinter; the match is case-sensitive and uses
	 * equals.
	 */
	private static final String [] SUPPORT_PRINTER = { SUPPORT_PRINTER_PJ663 , SUPPORT_PRINTER_PJ763 };
	public boolean isPrintable = false;
	private static String errMsg = null;

	public static final String PAPERSIZE_DEFAULT = "A4";
	public static final String ORIENTATION_DEFAULT = "PORTRAIT";
	public static final String MAC_ADDRESS_DEFAULT = "";
	public static final String ALIGN_DEFAULT = "CENTER";
	public static final String VALIGN_DEFAULT = "MIDDLE";
	public static final String NUMBER_OF_COPIES_DEFAULT = "1";
	public static final String RJ_DENSITY_DEFAULT = "0";
	public static final String HALFTONE_DEFAULT = "PATTERNDITHER";
	public static final String PEEL_MODE_DEFAULT = "false";
	public static final String CUSTOM_PAPER_WIDTH_DEFAULT = "0";
	public static final String CUSTOM_PAPER_LENGTH_DEFAULT = "0";
	public static final String CUSTOM_FEED_DEFAULT = "0";
	public static final String ROTATE180_DEFAULT = "false";
	public static final String PJ_FEEDMODE_DEFAULT = "PJ_FEED_MODE_FIXEDPAGE";
	public static final String PJ_CARBON_DEFAULT = "false";
	public static final String PJ_DENSITY_DEFAULT = "5";
	public static final String PORT_DEFAULT = "BLUETOOTH";
	public static final String PRINTER_DEFAULT = "";
	public static final String PRINT_MODE_DEFAULT = "FIT_TO_PAGE";
	public static final String KMP_PRINT_MODE_DEFAULT = "DEVIDE_A4";
	public static final String LEFT_MARGIN_DEFAULT = "0";
	public static final String TOP_MARGIN_DEFAULT = "0";
	public static final String ADDRESS_DEFAULT = "";

	private static boolean isPrintableFile = false;
	/**
	 * Keys are the decimal string of a WebView's hashCode, the same text that execJsGetIsPrintable
	 * puts into the script. Being a Hashtable, it rejects null keys or values.
	 */
	private static Hashtable<String, Boolean> isPrintableTable = new Hashtable<String, Boolean>();
	private static boolean isPrinting = false;
	private volatile static boolean isExpanded = false;
	public static boolean getIsPrinting(){
		return isPrinting;
	}
	public static void setIsPrinting(boolean flg){
		isPrinting = flg;
	}
	private volatile static boolean isGetFileTag = false;
	public static boolean getIsGetFileTag(){
		return isGetFileTag;
	}
	public static void setIsGetFileTag(boolean flg){
		isGetFileTag = flg;
	}
	public static boolean getIsExpanded(){
		return isExpanded;
	}
	public static void setIsExpanded(boolean flg){
		isExpanded = flg;
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, so
	 * expandWebView and restoreWebView run their layout changes on that thread.
	 */
	private static Handler uiHandler = new Handler();

	private static long startTime=0;

	// BrotherPrintクラス
	private static Hashtable<WebView, BrotherPrint> BROTHER_PRINT_INSTANCE = new Hashtable<WebView, BrotherPrint>();
	/**
	 * BrotherPrintクラスをコレクションに追加する
	 *
	 * @param view WebView
	 * @param obj BrotherPrintオブジェクト
	 *
	 */
	public static void addBrotherPrintInstance(WebView view, BrotherPrint obj) {
		// Only the first instance registered for a WebView is kept; a later add for the same view
		// is ignored until removeBrotherPrintInstance runs.
		if(!BROTHER_PRINT_INSTANCE.containsKey(view)) {
			BROTHER_PRINT_INSTANCE.put(view, obj);
		}
	}
	/**
	 * BrotherPrintクラスをコレクションから削除する
	 *
	 * @param view WebView
	 */
	public static void removeBrotherPrintInstance(WebView view) {
		if(BROTHER_PRINT_INSTANCE.containsKey(view)) {
			BROTHER_PRINT_INSTANCE.remove(view);
		}
	}
	/**
	 * BrotherPrintクラスを取得する
	 *
	 * @param view WebView
	 * @return BrotherPrintオブイェクト
	 */
	public static BrotherPrint getBrotherPrintInstance(WebView view) {
		BrotherPrint obj = null;
		// Returns null when no instance is registered for the view.
		if(BROTHER_PRINT_INSTANCE.containsKey(view)) {
			obj = BROTHER_PRINT_INSTANCE.get(view);
		}

		return obj;
	}
	/**
	 * Brotherプリントクラスを全てクリアする
	 */
	public static void clearBrotherPrintInstance() {
		BROTHER_PRINT_INSTANCE.clear();
	}

	/**
	 * ThisActivityを取得 staticで使用
	 */
	public static WebViewActivity getActivity() {
		// Returns the static activity field inherited from WebViewActivity; execJsGetIsPrintable
		// uses it too.
		return activity;
	}

	/**
	 * JavaScriptを実行し、mobileplus-printableの数をJavaScriptで取得
	 *
	 */
	public static void execJsGetIsPrintable(WebView view) {
		Log.d(TAG, "[Called] execJsGetIsPrintable()");
		// The hashCode identifies this WebView in the callback. isPrintableFile(int) turns it back
		// into the same decimal string to find the stored flag.
		final int hash = view.hashCode();
		// The JavaScript try/catch swallows any error, for example a missing _brother_print
		// object, and in that case no callback arrives.
		String execJavaScriptStr = "javascript:try { var elements = document.getElementsByName('"
				+ PRINTABLE_KEY + "');" + "var num = elements.length;"
				+ "_brother_print.callback2(num, '" + hash + "'); } catch (e) {}";
		final WebView webview = view;

		// UIスレッドでJavaScriptを実行する
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
				webview.loadUrl(execJavaScriptStr);
			}
		});
	}

	public static void setIsPrintableFile(boolean flg){
		isPrintableFile = flg;
	}
	/**
	 * 印刷可能フラグを各WEBVIEWごとに準備して取れるようにする
	 */
	public static void setIsPrintableFile(boolean flg, String hash){
		// Records the flag per WebView hash string. Unlike the one-argument overload, it leaves
		// the global isPrintableFile flag unchanged.
		isPrintableTable.put(hash, flg);
	}

	/**
	 * 印刷可能フラグを数値で返す
	 *
	 * @return 印刷可能なら1、そうでなければ0
	 */
	public static int getIsPrintableFile() {
		// Reports only the global flag from setIsPrintableFile(boolean), as 1 or 0, not the
		// per-WebView table.
		int ret = 0;
		if( isPrintableFile == true ){
			ret = 1;
		}
		return ret;
	}

	/**
	 * JavaScriptからを実行結果を通知したので、判定して戻す
	 *
	 * @return 印刷可能フラグ
	 */
	public static boolean isPrintableFile( int hash ) {
		String strHash = Integer.toString(hash);
		boolean ret = false;
		if( isPrintableTable.containsKey(strHash)){
			// Unboxes the stored Boolean; an unknown hash gives false.
			ret = isPrintableTable.get(strHash);
		}
		return ret;
	}

	/** エラーメッセージを設定する */
	public static void setErrMsg(String msg){
		errMsg = msg;
	}
	/** エラーメッセージを返す */
	public static String getErrMsg(){
		return errMsg;
	}

	// webviewの表示サイズ(pixel)
	private final static int CAPTURE_HEIGHT = (int)(968 * 1.375);
	private final static int CAPTURE_WIDTH = 968;

	/** webviewサイズの高さを返す*/
	public static int getCaptureHeight(){
		return CAPTURE_HEIGHT;
	}
	/** webviewサイズの幅を返す*/
	public static int getCaptureWidth(){
		return CAPTURE_WIDTH;
	}
	
	/**
	 * ピクセル値からDIP値へ変換
	 *
	 * @param sd ScaledDensityパラメータ
	 */
	public static void setScaledDensity(float sd) {
		scaledDensity = sd;
	}

	public static WebView getWebview(){
		Log.d(TAG, "[Called] getWebview()");
		return webView;
	}

	/**
	 * WebViewを印刷用サイズに拡大する(UIスレッドから呼び出される)
	 *
	 */
	private static void expandWebViewThread(LinearLayout lay , WebView view, String orientation) {
		Log.d(TAG, "[Called] expandWebView()");

		// リニアレイアウトのパラメータ取得
		ViewGroup.LayoutParams lParams = lay.getLayoutParams();
		// 表示サイズ変更
		// DIPに変換
		if(orientation.equals("LANDSCAPE")){
			lParams.width = (int)px2Dip(CAPTURE_HEIGHT);
			lParams.height = (int)px2Dip(CAPTURE_WIDTH);
		} else {
			lParams.width = (int)px2Dip(CAPTURE_WIDTH);
			lParams.height = (int)px2Dip(CAPTURE_HEIGHT);
		}
		// リニアレイアウトのパラメータ設定
		try{
			// A failure here is logged, and the WebView is still given the new size below.
			lay.setLayoutParams(lParams);
		} catch (Exception e){
			Log.e(TAG, "PU0001", e.toString());
		}

		// LinearLayoutのwebviewのパラメータ取得
		LinearLayout.LayoutParams wParams = new LinearLayout.LayoutParams(
				lParams.width,
				lParams.height);
		// 表示サイズ変更
		view.setLayoutParams(wParams);

		// Set only after both layouts are updated. The field is volatile, so other threads polling
		// getIsExpanded see the change.
		isExpanded = true;

		// getWidth and getHeight reflect the last layout pass, so this log can still show the
		// sizes from before the change.
		Log.d(TAG, "layout(expanded) -- width: "+lay.getWidth()+" height: "+lay.getHeight()+" webView(expanded) -- width: "+view.getWidth()+" height: "+view.getHeight());
	}
	
	/**
	 * WebViewのサイズを元に戻す(UIスレッドから呼び出される)
	 *
	 */
	private static void restoreWebViewThread(LinearLayout lay , WebView view) {
		Log.d(TAG, "[Called] restoreWebViewThread()");
		// リニアレイアウトのパラメータ取得
		ViewGroup.LayoutParams lParams = lay.getLayoutParams();
		// 表示サイズ変更
		lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Both the container and the WebView go back to MATCH_PARENT. isExpanded is not changed
		// here.
		lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		// リニアレイアウトのパラメータ設定
		lay.setLayoutParams(lParams);
		// LinearLayoutのwebviewのパラメータ取得
		LinearLayout.LayoutParams wParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// 表示サイズ変更
		view.setLayoutParams(wParams);

		Log.d(TAG, "layout(org) -- width: "+lay.getWidth()+" height: "+lay.getHeight()+" webView(org) -- width: "+view.getWidth()+" height: "+view.getHeight());
	}

	/**
	 * UIスレッドでWebViewを拡大する
	 *
	 */
	public static void expandWebView(LinearLayout lay , WebView view, String orientation) {
		Log.d(TAG, "[Called] expandWebView()");
		uiHandler.post(new Runnable() {
			public void run() {
				expandWebViewThread(lay, view, orientation);
			}
		});
	}
	
	/**
	 * UIスレッドでWebViewのサイズを元に戻す
	 *
	 */
	public static void restoreWebView(LinearLayout lay , WebView view) {
		Log.d(TAG, "[Called] restoreWebView()");
		uiHandler.post(new Runnable() {
			public void run() {
				restoreWebViewThread(lay, view);
			}
		});
	}

	public static float px2Dip(float pixel) {
		Log.d(TAG, "[Called] px2Dip()");
		return scaledDensity * pixel;
	}

	/**
	 * Bitmapを画像ファイルに出力する
	 *
	 * @param bm Bitmap
	 * @param path 画像保存先パス
	 */
	public static void bmp2jpg(Bitmap bm, String path) {
		Log.d(TAG, "[Called] bmp2jpg()");
		FileOutputStream outStream = null;
		try {
			// JPEGに圧縮
			outStream = new FileOutputStream(path);
			if (outStream != null) {
				// JPEG quality 90. Errors are only logged, so the caller cannot tell whether the
				// file was written.
				bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				outStream.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "PU0002", e.toString());
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Log.e(TAG, "PU0003", e.toString());
				}
			}
		}
	}

	public static void setStartTime(){
		startTime = System.currentTimeMillis();
	}

	public static long getStartTime(){
		return startTime;
	}

	/**
	 * 引数で渡されたデバイス名が動作確認済みプリンタの場合にtrue,そうでない場合はfalseを返す。
	 * @param deviceName デバイス名
	 * @return 動作確認済みプリンタの場合にtrue,そうでない場合はfalse
	 */
	public static boolean isSupportPrinter(String deviceName){
		boolean result = false;
		// The loop does not stop early; any match sets true. deviceName must be non-null, because
		// equals is called on it.
		for(String supportDeviceName : SUPPORT_PRINTER){
			if(deviceName.equals(supportDeviceName)){
				result = true;
			}
		}
		return result;
	}


	/**
	 * 引数で渡されたデバイス名がサポート対象プリンタの場合はモデル名を返却する
	 * @param deviceName デバイス名
	 * @return モデル名
	 */
	public static String getPrinterModelName(String deviceName) {
		String result = "";
		// Returns the Brother enum constant's name, for example "PJ_663" for device name "PJ-663".
		// Unknown names give "". Switching on a null String throws NullPointerException.
		switch(deviceName){
			case SUPPORT_PRINTER_PJ663:
				PrinterInfo.Model printerModel663 = PrinterInfo.Model.PJ_663;
				result = printerModel663.name();
				break;
			case SUPPORT_PRINTER_PJ763:
				PrinterInfo.Model printerModel763 = PrinterInfo.Model.PJ_763;
				result = printerModel763.name();
				break;
			default:
				break;
		}
		return result;
	}

}
