/*
 * Binds a list of SiteData to rows in WebViewActivity, each showing the site title and a home
 * mark. Tapping a row hides the activity's selectPageLayout and loads the site's URL. Tapping the
 * home area moves the single enabled home mark to that row, or clears it, and reports the choice
 * through setHomeId. The static homeGroup list and homePosition track which row's home button is
 * enabled; they are reset on each construction and shared by all instances. Touches on a row or
 * its home area call setProxy and restart the screen lock before the click is handled.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class SitedataAdapter extends ArrayAdapter<SiteData>{

	private static final String TAG = "SitedataAdapter";

    private LayoutInflater inflater = null;
    private ArrayList<SiteData> list = null;
    private WebViewActivity activity = null;
    /**
     * Holds one view per list position: placeholders from the constructor, replaced by each row's
     * home_button as getView binds it. The home click handler scans this list to clear the enabled
     * mark.
     */
    private static ArrayList<View> homeGroup = null;
    /**
     * Position of the enabled home mark, or -1 for none.
     */
    private static int homePosition = 0;

    public SitedataAdapter(WebViewActivity activity, int textViewResourceId, ArrayList<SiteData> list) {
        super(activity, textViewResourceId, list);

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;

        this.activity = activity;

        homeGroup = new ArrayList<View>();

		// Filled to the list size at construction so homeGroup.set(position, ...) in getView has a
		// slot; items added later fall outside and getView skips them.
		for (int count = 0; count < list.size(); count++) {
			View v = new View(activity);
			homeGroup.add(v);
		}

		// A home id of -1 from the activity means no home is set; otherwise the mark starts on the
		// first row.
		if(activity.getHomeId() != -1){
			homePosition = 0;
		}else{
			homePosition = -1;
		}
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// レイアウトXMLをもとにビュー作成する
		final SiteData siteData = list.get(position);

        // Recycled rows are reused, and their listeners are replaced each time so they capture
        // this position and siteData.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.sitetitle, null);
        }

        try {


            if(position < homeGroup.size()){
                if (siteData != null) {
                    TextView view = (TextView) convertView.findViewById(R.id.sitetitle);
                    if (view != null){
                        view.setText(siteData.getTitle());

                        // セルのリスナー処理
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.selectPageLayout.setVisibility(View.INVISIBLE);
                                activity.loadUrl(siteData.getUrl());
                            }

                        });
                        convertView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {

                                // Returning false lets the row's click listener still run after
                                // setProxy.
                                activity.setProxy();

                                WebViewActivity.startScreenLock();
                                // Not to allow any process in any other classes
                                // that have OnTouchListener interface implemented,
                                // make the return value false to continue process.
                                return false;
                            }
                        });
                    }

                }

                View home = convertView.findViewById(R.id.home_button);
                // A button's enabled state is what marks the home row.
                if(activity.getHomeId() != -1 && position == homePosition){
                    home.setEnabled(true);
                }else{
                    home.setEnabled(false);
                }
                homeGroup.set(position, home);
                View homeLayout = convertView.findViewById(R.id.home_layout);
                homeLayout.setOnClickListener(new View.OnClickListener() {

                    // For example, with home at row 2, a tap on row 5 disables the enabled view,
                    // enables row 5 and records it. A second tap on row 5 clears the mark, sets -1
                    // and passes null to setHomeId.
                    @Override
                    public void onClick(View v) {
                        // Moves the home mark to this row, or clears it when this row is already home.
                        if(homePosition != -1){
                            // Only the first enabled view is cleared, relying on at most one being
                            // enabled.
                            for(int count = 0; count < homeGroup.size(); count++){
                                View tmp = homeGroup.get(count);
                                if(tmp.isEnabled() == true){
                                    tmp.setEnabled(false);
                                    break;
                                }
                            }

                            if (position != homePosition) {
                                View tmp = homeGroup.get(position);
                                tmp.setEnabled(true);
                                homePosition = position;
                                activity.setHomeId(siteData);
                            } else {
                                homePosition = -1;
                                activity.setHomeId(null);
                            }
                        }else {
                            View tmp = homeGroup.get(position);
                            tmp.setEnabled(true);
                            homePosition = position;
                            activity.setHomeId(siteData);
                        }
                    }
                });
                homeLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        activity.setProxy();

                        WebViewActivity.startScreenLock();
                        // Not to allow any process in any other classes
                        // that have OnTouchListener interface implemented,
                        // make the return value false to continue process.
                        return false;
                    }
                });
            }


        }catch (Exception e) {
            // Binding errors are logged at debug level and the row is still returned.
            Log.d(TAG, "SA0001", e.toString());

        }

        return convertView;

	}

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

}
