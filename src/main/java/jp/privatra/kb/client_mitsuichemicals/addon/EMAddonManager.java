/*
 * Builds and holds the browser's add-ons for one Activity and WebView. init first registers a
 * built-in menu add-on, then walks the R.xml.addon resource and creates the class named by each
 * addon element through reflection. Each created add-on is stored under its name attribute. Those
 * implementing IEMAddonMenu join the menu list, and those implementing IEMAddonJavaScript have
 * their objects exposed to the WebView's scripts. The three option-menu callbacks fan out to every
 * menu add-on in registration order and return true if any of them did, while the
 * IEMAddonLifecycle callbacks here do nothing.
 */
package jp.privatra.kb.client_mitsuichemicals.addon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.menu.KaisakuBrowserMenuAddon;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EMAddonManager implements IEMAddonLifecycle, IEMAddonMenu {
	static final String TAG = "EMAddonManager";

	Activity activity = null;
	Context context = null;
	private WebView webview;

	/**
	 * Add-ons keyed by the XML name attribute; a later entry with the same name replaces the
	 * earlier one in this map, though both may stay in the menu list.
	 */
	private HashMap<String, EMAddon> addonlist = null;
	/**
	 * Callback order follows insertion: the built-in menu add-on first, then the XML entries in
	 * document order.
	 */
	private ArrayList<IEMAddonMenu> menuaddonlist = null;

	/**
	 * Set by init and read by getAttribute, which only sees the tag the parser currently sits on.
	 */
	XmlPullParser parser = null;

	/**
	 * EMAddonManagerオブジェクトを生成する
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param context
	 *            コンテキスト
	 * @param webview
	 *            アドオンを関連付けるWebView
	 */
	public EMAddonManager(Activity activity, Context context, WebView webview) {
		this.activity = activity;
		this.context = context;
		this.webview = webview;

		// Created here rather than in init, so menu callbacks that arrive before init find empty
		// lists and return false.
		addonlist = new HashMap<String, EMAddon>();
		menuaddonlist = new ArrayList<IEMAddonMenu>();
	}

	/**
	 * 初期化を行う。
	 * メニュー機能のアドオンを登録し、R.xml.addon に記述されたアドオンを生成・登録する。
	 */
	public void init() {
		EMAddon menuaddon;
		// メニュー機能のアドオン登録
		menuaddon = new KaisakuBrowserMenuAddon(this);
		// Within this method only this built-in add-on gets its init call; add-ons built from the
		// XML are registered as constructed.
		menuaddon.init();
		menuaddonlist.add((IEMAddonMenu) menuaddon);
		parser = context.getResources().getXml(R.xml.addon);
		try {
			// A fresh resource parser starts at START_DOCUMENT, which matches no case below and
			// goes straight to the first next call.
			int type = parser.getEventType();

			for (;;) {
				switch (type) {
				case XmlPullParser.START_TAG:
					// Elements other than addon, and text, are passed over; an addon element with
					// no attributes gets null from getAttribute and is skipped.
					if (parser.getName().equals("addon")) {
						Hashtable<String, String> attrs = getAttribute();
						if (attrs != null) {
							try {
								// "class" must be a fully qualified name of an EMAddon subclass
								// that has a public constructor taking this EMAddonManager.
								Class<?> addonclass = Class.forName(attrs.get("class"));
								EMAddon addon = (EMAddon) addonclass.getConstructor(EMAddonManager.class).newInstance(this);
								if (addon != null) {
									// Example: entries named a, b, a leave two map keys, with the
									// second a as the value under a.
									addonlist.put(attrs.get("name"), addon);
									// インターフェースを実装していたら設定を反映
									if (addon instanceof IEMAddonMenu)
										menuaddonlist.add((IEMAddonMenu) addon);
									if (addon instanceof IEMAddonJavaScript) {
										IEMAddonJavaScript js = (IEMAddonJavaScript) addon;
										// Registers objects 0 to count-1, each under the interface
										// name with the same index; a count of 0 registers none.
										for (int i = 0; i < js.getJavaScritCount(); i++)
											webview.addJavascriptInterface(js.getJavaScritObject(i), js.getJavaScritInterfaceName(i));
									}
								}
							} catch (ClassNotFoundException e) {
								// A failed entry is logged and the loop goes on to the next
								// element, so one bad class name doesn't stop later add-ons.
								Log.e(TAG, "EMAM0001", e.toString());
							} catch (IllegalAccessException e) {
								// IllegalAccessException is a subclass of
								// ReflectiveOperationException, so it must be caught first; the
								// last clause takes the rest, such as a missing constructor or one
								// that threw.
								Log.e(TAG, "EMAM0002", e.toString());
							} catch (ReflectiveOperationException e) {
								Log.e(TAG, "EMAM0003", e.toString());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_DOCUMENT:
					// The only normal exit; reaching it means every addon element in the resource
					// was visited.
					return;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or read error ends the walk early; add-ons registered before it stay in
			// place.
			Log.e(TAG, "EMAM0004", "system error. :" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "EMAM0005", "system error. :" + e.toString());
		}
	}

	/**
	 * WebViewを再読み込みする
	 */
	public void reload() {
		Log.d(TAG, "[Called] reload()");
		// Logs instead of throwing when the constructor was given no WebView.
		if (webview != null) {
			webview.reload();
		} else {
			Log.e(TAG, "system error: webview is null.");
		}
	}

	/**
	 * KaisakuBrowserのActivityを終了する
	 */
	public void finish() {
		Log.d(TAG, "[Called] finish()");
		if (activity != null) {
			activity.finish();
		} else {
			Log.e(TAG, "system error: activity is null.");
		}
	}

	/**
	 * メニューを生成するときのコールバック関数。 メニューの表示・非表示というよりは、メニュー内の選択肢となるアイテムの生成・非生成 に利用するのが一般的。 <br>
	 * <br>
	 * ライフサイクル図 startActivity(Intent)--onNewIntent(Intent)--<b>
	 * onCreateOptionsMenu(Menu)</b>--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onOptionsItemSelected(Menu)--
	 * onContextItemSelected(Menu)--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param menu
	 *            オプションメニュー
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Every menu add-on is called even after one returns true, so each can add its items; the
		// result is their logical OR. Example: returns of false, true, false give true, with all
		// three called.
		boolean result = false;
		if (menuaddonlist != null) {
			for (int i = 0; i < menuaddonlist.size(); i++)
				if (menuaddonlist.get(i).onCreateOptionsMenu(menu, menuInflater))
					result = true;
		}
		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * jp.privatra.kb.client_mitsuichemicals.addon.IEMAddonMenu#onPrepareOptionsMenu
	 * (android.view.Menu) メニューの表示処理直前に呼ばれるコールバック関数。 Optionsメニューを表示する直前に毎回呼ばれ、オプションメニューの表示直前に状態にあわせた制御を行える。
	 * <br>
	 * 選択肢の活性化or非活性化など、メニューを生成したあとで選択肢を動的に変えたい場合は、 onCreateOptionsMenu(Menu)では作らずに<br>
	 * onPrepareOptionsMenu(Menu)で変更を行う<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onCreateOptionsMenu(Menu)
	 * --onActivityResult(int, int, Intent)--<b>
	 * onPrepareOptionsMenu(Menu)</b>--onOptionsItemSelected(Menu)
	 * --onContextItemSelected(Menu)--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param menu
	 *            オプションメニュー
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		// Same fan-out as onCreateOptionsMenu: every add-on runs, and the result is true if any
		// returned true.
		if (menuaddonlist != null)
			for (int i = 0; i < menuaddonlist.size(); i++)
				if (menuaddonlist.get(i).onPrepareOptionsMenu(menu))
					result = true;
		return result;
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * jp.privatra.kb.client_mitsuichemicals.addon.IEMAddonMenu#onOptionsItemSelected
	 * (android.view.MenuItem) メニューアイテムが選択された場合に呼ばれるコールバック関数。
	 * 
	 * @param menuItem 選択されたメニューアイテム
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		// A selected item is still passed to later add-ons after one reports it handled, so each
		// add-on sees every selected item.
		if (menuaddonlist != null)
			for (int i = 0; i < menuaddonlist.size(); i++)
				if (menuaddonlist.get(i).onOptionsItemSelected(menuItem))
					result = true;
		return result;
	}

	/**
	 * Copies the current start tag's attributes into a table keyed by attribute name; it returns
	 * null when the tag has none, which init treats as a skip.
	 */
	private Hashtable<String, String> getAttribute() {
		Hashtable<String, String> table;
		if (parser.getAttributeCount() == 0) {
			table = null;
		} else {
			table = new Hashtable<String, String>(10);
			for (int i = 0; i < parser.getAttributeCount(); i++)
				table.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return table;
	}

	/**
	 * 常にnullを返す
	 * 
	 * @return null
	 */
	public Object execMethod(String point, Object info) {
		return null;
	}

	/**
	 * 現在のWebViewが進める状態か否かを判定する
	 * 
	 * @return true:進める/false/進めない
	 */
	public boolean canForwardWebView() {
		return webview.canGoForward();
	}

	/**
	 * 通信中か否かを判定する
	 * 
	 * @return 常にfalse
	 */
	public boolean isNetworking() {
		return false;
	}

	/**
	 * From here on, each IEMAddonLifecycle method is an empty stub: nothing is forwarded to the
	 * registered add-ons, and the boolean ones report false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * This one-argument overload does not reach the menu add-ons; only the two-argument one taking
	 * a MenuInflater fans out to them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onPostResume() {
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
