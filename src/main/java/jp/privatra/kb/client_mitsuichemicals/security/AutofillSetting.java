/*
 * Keeps Android's autofill away from screens and text fields, by excluding a whole view tree or by
 * removing the autofill item from a field's text menus.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * 自動入力(Autofill)の無効化 (Android 8.0 / API 26 以降で呼ばれる)
 */
@TargetApi(26)
public class AutofillSetting {

	/**
	 * ビューとその子孫すべてを自動入力の対象外にする
	 * @param view 対象のビュー(レイアウトのルート)
	 */
	public static void disableAutofill(View view) {
		view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
	}

	/**
	 * 長押し・文字選択時に出るメニューから「自動入力」を取り除く
	 * @param textView 対象のテキスト入力欄
	 */
	public static void removeAutofillFromMenu(TextView textView) {
		ActionMode.Callback callback = new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Returning true lets the menu still appear; only the autofill item is taken out.
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The item is removed each time the menu is prepared, because the system may add
				// it again when the menu is refreshed.
				menu.removeItem(android.R.id.autofill);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Returning false leaves clicks on the remaining items to the default handling.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		};
		// The same callback covers both the selection menu and the insertion (paste) menu.
		textView.setCustomSelectionActionModeCallback(callback);
		textView.setCustomInsertionActionModeCallback(callback);
	}
}
