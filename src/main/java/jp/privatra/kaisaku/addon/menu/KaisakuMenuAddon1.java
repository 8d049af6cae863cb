/*
 * Adds an add-on menu resource to the host's options menu when the menu is created. Each time the
 * menu is prepared, the item it added is disabled again, so it stays visible but cannot be chosen.
 * Any selection is reported as handled without doing anything.
 */
package jp.privatra.kaisaku.addon.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddon;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonManager;
import jp.privatra.kb.client_mitsuichemicals.addon.IEMAddonMenu;

/**
 * IEMAddonMenu インターフェースの実装を行うクラス.
 * 
 */
public class KaisakuMenuAddon1 extends EMAddon implements IEMAddonMenu {

	static final String TAG = "KaisakuMenuAddon1";
	
	/**
	 * コンストラクタ.
	 * @param manager EMAddonManager
	 */
	public KaisakuMenuAddon1(EMAddonManager manager) {
		super(manager);
	}
	
	// EMAddonのライフサイクルメソッドの実装
	// ここでは未使用のため、何も処理しない。
	@Override
	protected void init() {}
	
	// IEMAddonMenuインターフェースメソッドの実装
	// メニューを作成する
	@Override
	public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		
		// メニューを開くタイミングで
		// addon側のメニューを別のメニューとして動的に追加を行う。
		
		menuinflater.inflate(R.menu.keitaikaisaku1_menu, menu);
		// Returning true lets the menu, including the inflated entries, be shown.
		return true;
	}

	// IEMAddonMenuインターフェースメソッドの実装
	// メニューの更新を行う。
	// 今回は、動的にメニューを追加したタイミングで、メニューを押させないようにするために使用。
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// 追加したメニューを無効にする。
		menu.findItem(R.id.keitaikasisaku_menu1).setEnabled(false);
		
		return true;
	}

	// IEMAddonMenuインターフェースメソッドの実装
	// メニューの選択を処理する
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any item, so each selection counts as consumed here.
		return true;
	}
}
