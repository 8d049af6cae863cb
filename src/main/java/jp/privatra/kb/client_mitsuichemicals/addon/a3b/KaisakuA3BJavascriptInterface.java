/*
 * Exposes the user ID held by Authentication to page JavaScript through one shared instance, and
 * returns an empty string instead of null.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.a3b;

import android.webkit.JavascriptInterface;

import jp.privatra.kb.client_mitsuichemicals.security.Authentication;

public class KaisakuA3BJavascriptInterface {

    private static KaisakuA3BJavascriptInterface instance;

    private KaisakuA3BJavascriptInterface() {
    }

    /**
     * The instance is created on the first call and then reused for every later call.
     */
    public static KaisakuA3BJavascriptInterface getInstance() {
        if (instance == null) {
            instance = new KaisakuA3BJavascriptInterface();
        }
        return instance;
    }

    @JavascriptInterface
    public String getUserId() {
        String userid = Authentication.getAuthentication().getUserId();
        if (userid == null) {
            userid = "";
        }
        return userid;
    }

}
