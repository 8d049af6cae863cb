/*
 * Exposes one Java object to web pages as a JavaScript interface named KaisakuJavaScriptIF.
 * IEMAddonJavaScript callers fetch it through getters that read two parallel arrays by index. The
 * arrays are static, so each new instance replaces what earlier ones set. The count and object
 * getters read the object array, which stays null until the first instance is built.
 */
package jp.privatra.kaisaku.addon.js;

import android.webkit.JavascriptInterface;

import jp.privatra.kb.client_mitsuichemicals.addon.EMAddon;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonManager;
import jp.privatra.kb.client_mitsuichemicals.addon.IEMAddonJavaScript;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * js-if-addon の実装クラス.
 * 
 */
public class KaisakuJSIFAddon extends EMAddon implements IEMAddonJavaScript {

	private final static String TAG = "KaisakuJSIFAddon";
	
	/** コンテンツに追加するjs-ifの名前 */
	private static String[] INTERFACE_NAME = { "KaisakuJavaScriptIF" };
	/** コンテンツに追加するjs-ifの実体 */
	private static Object[] INTERFACE_OBJECT = null;
	
	/**
	 * コンストラクタ.
	 * @param manager EMAddonManager
	 */
	public KaisakuJSIFAddon(EMAddonManager manager) {
		super(manager);
		
		// Both arrays must keep the same length, because index i of the name array pairs with
		// index i of the object array.
		INTERFACE_NAME = new String[1];
		INTERFACE_NAME[0] = "KaisakuJavaScriptIF";
		// コンテンツに追加するjs-ifの実体のインスタンス化
		INTERFACE_OBJECT = new Object[1];
		INTERFACE_OBJECT[0] = new JavaScriptIF();
	}
	
	// EMAddonのライフサイクルメソッドの実装
	// ここでは未使用のため、何も処理しない。
	@Override
	protected void init() {}

	// IEMAddonJavaScriptインターフェースメソッドの実装
	// 外部のjsから参照可能なインターフェースの数を返す。
	@Override
	public int getJavaScritCount() {
		return INTERFACE_OBJECT.length;
	}

	// IEMAddonJavaScriptインターフェースメソッドの実装
	// KaisakuJavaScriptIF インターフェースの名前を返す
	@Override
	public String getJavaScritInterfaceName(int index) {
		// An index past the end gives null instead of throwing.
		return (index < INTERFACE_NAME.length) ? INTERFACE_NAME[index] : null;
	}

	// IEMAddonJavaScriptインターフェースメソッドの実装
	// KaisakuJavaScriptIF インターフェースの実体を返す
	@Override
	public Object getJavaScritObject(int index) {
		return (index < INTERFACE_OBJECT.length) ? INTERFACE_OBJECT[index] : null;
	}
	
	/**
	 * 外部JSから呼び出すインターフェースの仮実装<br>
	 */
	private class JavaScriptIF {
		
		/**
		 * This annotation is what lets page JavaScript call the method on Android 4.2 and later.
		 */
		@JavascriptInterface
		public void showMessage() {
			Log.i(TAG, "[info] 画面連携Add-onの実装を呼び出しました。");
		}
	}
	
}
