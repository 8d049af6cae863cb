/*
 * Holds a versioned list of external native app names, added one at a time and returned as a fresh
 * array in insertion order, with duplicates kept.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 外部ネイティブアプリ情報を格納するクラス。
 *
 */
public class AppliInfo {

    private static final String TAG = "AppliInfo";
    private String version = null;
    private ArrayList<String> allowedAppList = null;

    public AppliInfo(String version) {
        this.version = version;
        allowedAppList = new ArrayList<String>();
    }

    public void addAllowedApp(String app) {
        Log.d(TAG, "[Called] addAllowedApp(app=" + app + ")");
        allowedAppList.add(app);
    }

    public String[] getAllowedApp() {
        Log.d(TAG, "[Called] getAllowedApp()");
        // A new array on each call; editing it leaves the list unchanged.
        return allowedAppList.toArray(new String[0]);
    }

    public String getVersion() {
        Log.d(TAG, "[Called] getVersion()");
        return version;
    }
}
