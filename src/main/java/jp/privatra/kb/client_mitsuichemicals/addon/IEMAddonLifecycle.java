package jp.privatra.kb.client_mitsuichemicals.addon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public interface IEMAddonLifecycle {
	/**
	 * KaisakuBrowserアプリのkeyイベントをアドオンに反映<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onOptionsItemSelected(Menu)--onContextItemSelected(Menu)--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param keyEvent
	 *            KeyEvent
	 */
	public boolean dispatchKeyEvent(KeyEvent keyEvent);

	/**
	 * ユーザー操作時にテキストがポップアップでイベントに反映される時のコールバック関数
	 * 
	 * @param accessibilityEvent
	 *            AccessibilityEvent
	 * @return ・true - イベント反映成功 ・false-イベント反映失敗
	 */
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent accessibilityEvent);

	/**
	 * タッチイベントをアドオンに反映
	 * 
	 * @param motionEvent
	 *            MotionEvent
	 * @return ・true - イベント反映成功 ・false-イベント反映失敗
	 */
	public boolean dispatchTouchEvent(MotionEvent motionEvent);

	/**
	 * 軌跡イベントをアドオンに反映
	 * 
	 * @param motionEvent
	 *            MotionEvent
	 * @return ・true - イベント反映成功 ・false-イベント反映失敗
	 */
	public boolean dispatchTrackballEvent(MotionEvent motionEvent);

	/**
	 * startActivityForResult
	 * での要求に対しアドオンから値をアプリに返すイベント<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)
	 * --onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)--onCreateOptionsMenu
	 * (Menu)--<b>onActivityResult(int, int, Intent)</b>
	 * --onPrepareOptionsMenu(Menu)
	 * --onOptionsItemSelected(Menu)--onContextItemSelected
	 * (Menu)--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param requestCode
	 *            アプリから呼び出し時に設定したリクエストコード
	 * @param resultCode
	 *            戻り先のアプリで処理した結果が格納されたコード (正常に処理出来たとき→RESULT_OK/失敗時→RESULT_CANCELED)
	 * @param data
	 *            戻り先のアプリによって結果が格納されたデータ
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * 画面の向きが動的に変えられた時のコールバック関数<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * onCreate(Bundle)--onRestoreInstanceState(Bundle)--onPostCreate(Bundle)
	 * --onStart()--onResume()--
	 * onCreateOptionsMenu(Menu)--<b>onConfigurationChanged
	 * (Configuration)</b>--onPause()--onStop()--onDestroy()
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="280" height="740"></object></div>
	 * 
	 * @param newConfig
	 *            向きの設定値(縦:portrait/横:landscapeが格納)
	 */
	public void onConfigurationChanged(Configuration newConfig);

	/**
	 * コンテキストメニューが選択された時のコールバック関数 <br>
	 * 選択されたメニューがアプリのものなのか判断する場合は決め打ちでアイテムIDを取得する<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onOptionsItemSelected(Menu)--<b>
	 * onContextItemSelected
	 * (Menu)</b>--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param item
	 *            選択されたメニューアイテム
	 */
	public boolean onContextItemSelected(MenuItem item);

	/**
	 * コンテキストメニューが閉じられる直前に呼ばれるコールバック関数
	 * 
	 * @param menu
	 *            コンテキストメニュー
	 */
	public void onContextMenuClosed(Menu menu);

	/**
	 * 動的生成のアドオン用に初期化するコールバック。
	 * <p>
	 * KaisakuBrowser内で動的生成するアドオンのインスタンスをここで初期化する。
	 * <p>
	 * ライフサイクル図
	 * <div class="lifecycle-type-2"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg"
	 * width="470" height="680"></object></div>
	 * 
	 * @param savedInstanceState 保存されていたインスタンス状態。アクティビティの初回起動時には無い。
	 */
	public void onCreate(Bundle savedInstanceState);

	/**
	 * 新しいコンテキストメニューが表示されるときに呼ばれるコールバック関数<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --<b>onCreateContextMenu(ContextMenu, View, ContextMenuInfo)</b>
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onOptionsItemSelected(Menu)--onContextItemSelected(Menu)
	 * --onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-1"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_1.svg"
	 * width="470" height="740"></object></div>
	 * 
	 * @param menu
	 *            コンテキストメニュー
	 * @param v
	 *            コンテキストメニューを生成ViewのRef
	 * @param menuInfo
	 *            コンテキストのメタ情報
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo);

	/**
	 * オプションメニューを生成するときのコールバック関数
	 * 
	 * @param menu
	 *            オプションメニュー
	 */
	public boolean onCreateOptionsMenu(Menu menu);

	/**
	 * パネルのメニューを生成するときのコールバック関数
	 * 
	 * @param featureId
	 *            ウィンドウフィーチャーのId
	 * @param menu
	 *            パネルのメニュー
	 */
	public boolean onCreatePanelMenu(int featureId, Menu menu);

	/**
	 * パネル上のメニューが選択された時のコールバック関数 <br>
	 * 通常通りにアイテムIDを取得し、対応する処理を記述する<br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--<b>onMenuItemSelected(int,MenuItem)</b>--onMenuOpened(int, Menu)
	 * <div class="lifecycle-type-4"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_4.svg"
	 * width="500" height="780"></object></div>
	 * 
	 * @param menuID
	 *            メニューアイテムのID
	 * @param item
	 *            選択されたメニューアイテム
	 */
	public boolean onMenuItemSelected(int menuID, MenuItem item);

	/**
	 * メニュー(Feature)が開かれる直前に呼ばれるコールバック関数 <br>
	 * 表示されるメニューを動的に変えたい場合など コールバックメソッド内で、動的にメニューの選択肢を生成する <br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onMenuItemSelected(int,
	 * MenuItem)--<b>onMenuOpened(int, Menu)</b>
	 * <div class="lifecycle-type-4"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_4.svg"
	 * width="500" height="780"></object></div>
	 * 
	 * @param menuFeatureID
	 *            メニューアイテムのID
	 * @param menu
	 *            オプションメニュー
	 */
	public boolean onMenuOpened(int menuFeatureID, Menu menu);

	/**
	 * アドオンを終了、解放するコールバック。
	 * <p>
	 * KaisakuBrowser内で動的生成しているアドオンのインスタンスをここで解放する。
	 * <p>
	 * ライフサイクル図
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="280" height="740"></object></div>
	 */
	public void onDestroy();

	/**
	 * システムにメモリが少なくなったときに呼び出される ベストエフォートで対応する キャッシュの削除やメモリ確保要求のキャンセルを行う
	 */
	public void onLowMemory();

	/**
	 * アドオンから別のKaisakuBrowserアプリを呼び出すイベント<br>
	 * 
	 * @param intent
	 *            起動要求を行うインテント
	 */
	public void onNewIntent(Intent intent);

	/**
	 * メニューアイテムが選択された場合に呼ばれるコールバック関数。
	 * 
	 * @param item
	 *            選択されたメニューアイテム
	 */
	public boolean onOptionsItemSelected(MenuItem item);

	/**
	 * オプションメニューが閉じられる直前に呼ばれるコールバック関数
	 * 
	 * @param menu
	 *            オプションメニュー
	 */
	public void onOptionsMenuClosed(Menu menu);

	/**
	 * パネル(FEATURE ID)の表示が閉じられる直前に呼ばれる。 ウィンドウフォーカスを失う時、パネルを閉じなければならない場合など EventListener内部で直接
	 * onPanelClosedを呼び出してはいけない。 <br>
	 * <br>
	 * ライフサイクル図 <br>
	 * startActivity(Intent)--onNewIntent(Intent)--onDispatchKeyEvent(KeyEvent)
	 * --onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)
	 * --onPrepareOptionsMenu(Menu)--onMenuItemSelected(int,
	 * MenuItem)--onMenuOpened(int, Menu)--<b>onPanelClosed(int, Menu)</b>
	 * <div class="lifecycle-type-4"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_4.svg"
	 * width="500" height="780"></object></div>
	 * 
	 * @param featureId
	 *            ウィンドウフィーチャーのId
	 * @param menu
	 *            パネルのメニュー
	 */
	public void onPanelClosed(int featureId, Menu menu);

	/**
	 * アドオンの一時停止前処理
	 * <p>
	 * ライフサイクル図
	 * <div class="lifecycle-type-1"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_1.svg"
	 * width="320" height="440"></object></div>
	 * 
	 * すぐに動作に戻ることもあれば、動作に戻らないこともある。<br>
	 * <br>
	 * [復元]<br>
	 * アクティビティがそのまま復元される場合、メモリ管理システムによってアクティビティが破棄される場合。<br>
	 * 復元するアクティビティではonResumeが呼び出されます。<br>
	 *
	 */
	public void onPause();

	/**
	 * アドオンの起動後処理
	 * <p>
	 * ライフサイクル図 onCreate(Bundle)--onRestoreInstanceState(Bundle)--
	 * <b>onPostCreate(Bundle)</b
	 * >--onStart()--onResume()--onPostResume()--onCreateOptionsMenu(Menu)--onPrepareOptionsMenu(Menu)
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="470" height="340"></object></div>
	 * @param savedInstanceState 保存されていたインスタンス状態。アクティビティの初回起動時には無い。
	 * <br>
	 * <br>
	 *            ポイント プリロード処理が通常行う処理のよりも重い場合に利用し、<br>
	 *            他の処理が完了した後に呼ばれるようにする。
	 */
	public void onPostCreate(Bundle savedInstanceState);

	/**
	 * アドオンの再開後処理
	 * <p>
	 * ライフサイクル図 onCreate(Bundle)--onRestoreInstanceState(Bundle)--onPostCreate(Bundle
	 * )--onStart()--onResume()--<b>
	 * onPostResume()</b>--onCreateOptionsMenu(Menu)--onPrepareOptionsMenu
	 * (Menu)
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="470" height="340"></object></div> <br>
	 * <br>
	 *            ポイント プリロード処理が通常行う処理のよりも重い場合に利用し、<br>
	 *            他の処理が完了した後に呼ばれるようにする。
	 */
	public void onPostResume();

	/**
	 * オプションメニューの表示処理直前に呼ばれるコールバック関数
	 * 
	 * @param menu
	 *            オプションメニュー
	 */
	public boolean onPrepareOptionsMenu(Menu menu);

	/**
	 * メニュー(Feature)が開かれる直前に呼ばれるコールバック関数（createCandidateViewが呼び出された時）
	 * データの更新など
	 * 
	 * @param featureId
	 *            ウィンドウフィーチャーのId
	 * @param view
	 *            パネルのView
	 * @param menu
	 *            パネルのメニュー
	 */
	public boolean onPreparePanel(int featureId, View view, Menu menu);

	/**
	 * 停止(ONSTOP)から再開(ONSTART)までに呼ばれるコールバック関数
	 * 
	 * <br>
	 * <br>
	 * ライフサイクル図 onStop()--<b>onRestart()</b>--onStart()--onResume() <div
	 * class="lifecycle-type-1"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_1.svg"
	 * width="240" height="240"></object></div>
	 */
	public void onRestart();

	/**
	 * 保存されていたインスタンス状態を復元する時に呼ばれる。 onCreate(Bundle)内にて<br>
	 * 1.savedInstanceStateにデータがあるか確認<br>
	 * 2.savedInstanceStateからデータを復元<br>
	 * のような処理を行う。 初回起動時はonCreate(Bundle)の引数には無し(null)が入るため、その場合はもちろん呼び出されない
	 * <br>
	 * <br>
	 * ライフサイクル図 onCreate(Bundle)--<b>onRestoreInstanceState(Bundle)</b>
	 * --onPostCreate(Bundle)--onStart()--onResume() <div
	 * class="lifecycle-type-1"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_1.svg"
	 * width="240" height="240"></object></div>
	 * @param savedInstanceState 保存されていたインスタンス状態。アクティビティの初回起動時には無い。
	 * 
	 * <br>
	 *            ポイント この呼び出しが行われるのは初回起動時ではないため、<br>
	 *            初回起動時(その場をしのぐだけの処理の時)はonCreate内で処理する必要あり。
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState);

	/**
	 * 停止または終了前に、内部の状態を保存するために呼び出される。
	 * 
	 * @param outState
	 *            状態を保存するBundle
	 */
	public void onSaveInstanceState(Bundle outState);

	/**
	 * アドオンの起動処理
	 * <p>
	 * ライフサイクル図 onCreate(Bundle)--onRestoreInstanceState(Bundle)--onPostCreate(Bundle
	 * )--<b>onStart()</b
	 * >--onResume()--onCreateOptionsMenu(Menu)--onPrepareOptionsMenu(Menu)
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="470" height="340"></object></div>
	 */
	public void onStart();

	/**
	 * アドオンの終了処理
	 * <p>
	 * ライフサイクル図
	 * <div class="lifecycle-type-3"><object
	 * type="image/svg+xml"data="file:///android_asset/lifecycle_3.svg"
	 * width="280" height="740"></object></div>
	 * 
	 */
	public void onStop();
	
	/**
	 * ホームボタンやBackボタンが押された場合に呼ばれる。
	 */
	public void onUserLeaveHint();

	/**
	 * アドオンの再開処理
	 */
	public void onResume();
}
