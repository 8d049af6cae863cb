package jp.privatra.kb.client_mitsuichemicals.addon;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * メニュー表示に関するアドオンの拡張機能を一つのインターフェースにまとめる。
 */
public interface IEMAddonMenu {

	/**
	 * メニューを生成するときのコールバック関数。
	 * メニューの表示・非表示というよりは、メニュー内の選択肢となるアイテムの生成・非生成
	 * に利用するのが一般的。
	 * 
	 * <br><br>
	 * ライフサイクル図
	 * startActivity(Intent)--onNewIntent(Intent)--<b>onCreateOptionsMenu(Menu)</b>--onActivityResult(int, int, Intent)--onPrepareOptionsMenu(Menu)--onOptionsItemSelected(Menu)--onContextItemSelected(Menu)--onOptionsMenuClosed(Menu)
	 * <div class="lifecycle-type-2"><object type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg" width="470" height="680"></object></div>
	 * 
	 * @param menu 	オプションメニュー
	 * @param menuInflater MenuInflater
	 */
	public abstract boolean onCreateOptionsMenu(Menu menu, MenuInflater menuInflater);

	/**
	 * メニューの表示処理直前に呼ばれるコールバック関数。
	 * Optionsメニューを表示する直前に毎回呼ばれ、オプションメニューの表示直前に状態にあわせた制御を行える。
	 * <br>選択肢の活性化or非活性化など、メニューを生成したあとで選択肢を動的に変えたい場合は、
	 * onCreateOptionsMenu(Menu)では作らずに<br>onPrepareOptionsMenu(Menu)で変更を行う<br><br>
			 * ライフサイクル図
			 * <br>startActivity(Intent)--onNewIntent(Intent)--onCreateOptionsMenu(Menu)--onActivityResult(int, int, Intent)--<b>onPrepareOptionsMenu(Menu)</b>--onOptionsItemSelected(Menu)--onContextItemSelected(Menu)--onOptionsMenuClosed(Menu)
			 * <div class="lifecycle-type-2"><object type="image/svg+xml"data="file:///android_asset/lifecycle_2.svg" width="470" height="680"></object></div>
	 * @param menu 	オプションメニュー
	 */
	public abstract boolean onPrepareOptionsMenu(Menu menu);

	/**
	 * メニューアイテムが選択された場合に呼ばれるコールバック関数。
	 * @param menuItem 選択されたメニューアイテム
	 */
	public abstract boolean onOptionsItemSelected(MenuItem menuItem);

}
