/*
 * Menu add-on that fills the activity's options menu from the main_menu resource and handles item
 * selection. The finish entry asks the add-on manager to finish. The settings and routing-info
 * entries are reported as handled with no further action here. Any other item returns false, so it
 * is left for other handlers.
 */
package jp.privatra.kb.client_mitsuichemicals.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddon;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonManager;
import jp.privatra.kb.client_mitsuichemicals.addon.IEMAddonMenu;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 *
 * メニューアドオン
 *
 */
public class KaisakuBrowserMenuAddon extends EMAddon implements IEMAddonMenu {

    static final String TAG = "KaisakuBrowserMenuAddon";

    public KaisakuBrowserMenuAddon(EMAddonManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        // noop
    }

    /**
     * オプションメニューを生成するコールバック メニュー定義はXMLにするのでここでするのは "Inflate"するだけでよい
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        Log.d(TAG, "[Called] onCreateOptionsMenu(menu=" + menu + ")");

        // Inflating adds the resource's items to the given menu, and returning true lets Android
        // show it.
        menuinflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * メニューが開く時に呼び出されるコールバック
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "[Called] onPrepareOptionsMenu(menu=" + menu + ")");
        // No items are changed before display; true keeps the menu shown.
        return true;
    }

    /**
     * メニューのどれか一つが選択されたを時呼び出されるコールバック
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "[Called] onOptionsItemSelected(item=" + item + ")");
        // Stays false for unknown item IDs, so the caller knows the selection was not consumed.
        boolean result = false;
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.menu_entry_setting:
                result = true;
                break;
            case R.id.menu_connect_routing_info:
                result = true;
                break;
            case R.id.menu_finish:
                this.manager.finish();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

}
