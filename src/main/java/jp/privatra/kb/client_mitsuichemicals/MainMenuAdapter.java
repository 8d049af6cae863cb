/*
 * Adapts a list of menu label strings into main-menu rows. getView reuses or inflates the row
 * layout and sets the label. A tap passes the label to selectMainMenu, and a touch first sets the
 * proxy and starts the screen lock. For three specific menus, a boolean from the named shared
 * preferences decides whether a "new" icon is shown. The label's layout is then arranged to match.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class MainMenuAdapter extends ArrayAdapter<String> {

	private static final String TAG = "MainMenuAdapter";
	private LayoutInflater inflater = null;
	private ArrayList<String> list = null;
	private WebViewActivity activity = null;

	public MainMenuAdapter(WebViewActivity activity, int textViewResourceId, ArrayList<String> list) {
		super(activity, textViewResourceId, list);
		this.list = list;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = this.inflater.inflate(R.layout.mainmenu, null);
		}
		try {
			// True only when the label equals one of the three localized menu strings.
			boolean isNewIconMenu = checkNewIconMenu(position);

			TextView menuView = (TextView) view.findViewById(R.id.menu);
			// Held as a final local so each row's click listener uses its own label. Listeners are
			// replaced on every call, so a recycled view takes the new row's label.
			final String menu = this.list.get(position);
			menuView.setText(menu);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainMenuAdapter.this.activity.selectMainMenu(menu);
				}
			});

			// タッチ時にプロキシ設定と画面ロックを行う
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					MainMenuAdapter.this.activity.setProxy();

					WebViewActivity.startScreenLock();
					// Returning false leaves the touch unconsumed, so the click listener still
					// fires after the proxy and lock calls.
					return false;
				}
			});
			
			boolean isNewIcon = false;

			// If reading a flag throws, isNewIcon stays false and the icon is hidden.
			if (isNewIconMenu) {
				try {
					String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
					EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);

					// The settings-update menu reads "app_data_renew". The "other" and
					// application-update menus both read "app_renew".
					if (menu.equals(activity.getString(R.string.menu_user_setting_update))) {
						// データ更新品表示フラグを取得
						isNewIcon = sp.getBoolean("app_data_renew", false);
					} else if (menu.equals(activity.getString(R.string.menu_other))) {
						// アプリ更新品表示フラグを取得
						isNewIcon = sp.getBoolean("app_renew", false);
					} else if (menu.equals(activity.getString(R.string.menu_application_update))) {
						// アプリ更新品表示フラグを取得
						isNewIcon = sp.getBoolean("app_renew", false);
					}
				} catch (Exception e) {
					Log.d(TAG, "MMA0001", e.toString());
				}
			}

			// Both branches set the visibility, padding and layout params every time, because a
			// recycled row may still carry another row's state.
			if (!isNewIcon) {
				ImageView newImage = (ImageView) view.findViewById(R.id.newImage);
				newImage.setVisibility(View.INVISIBLE);
				// The label is aligned left with 20 px of left padding; the height of 100 is in
				// pixels, as RelativeLayout.LayoutParams takes.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
				params.addRule(RelativeLayout.ALIGN_LEFT, R.id.mainmenulayout);
				menuView.setPadding(20, 0, 0, 0);
				menuView.setLayoutParams(params);
			} else {
				ImageView newImage = (ImageView) view.findViewById(R.id.newImage);
				newImage.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
				// The label is placed to the right of the visible icon, with no padding.
				params.addRule(RelativeLayout.RIGHT_OF, R.id.newImage);
				menuView.setPadding(0, 0, 0, 0);
				menuView.setLayoutParams(params);
			}
		} catch (Exception e) {
			Log.d(TAG, "MMA0002", e.toString());
		}
		// The view is returned even when filling it failed, so the list still gets a row.
		return view;
	}

	@Override
	public int getViewTypeCount() {

		// Uses ArrayAdapter's default of a single view type, so every row can be recycled into any
		// position.
		return super.getViewTypeCount();
	}

	private boolean checkNewIconMenu(int position) {

		boolean result = false;

			// position must be within the list, since list.get has no bounds guard here.
			String menu = this.list.get(position);
			if (menu.equals(activity.getString(R.string.menu_user_setting_update)) 
					|| menu.equals(activity.getString(R.string.menu_other))
					|| menu.equals(activity.getString(R.string.menu_application_update))){
				result = true;
			}

		return result;
	}

}
