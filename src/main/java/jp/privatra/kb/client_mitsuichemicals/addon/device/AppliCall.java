/*
 * Lets page JavaScript launch an external app by scheme or URL, and reports the outcome by loading
 * a takeAppliCallCallback script into the WebView. invoke checks the parameter length, the KEY=VAL
 * format and an allow-list read from shared preferences, then builds an Intent whose extras are
 * the parsed parameters. Each launch gets a random request code, mapped in objHash to an
 * AppliCallUtil that carries the return key, an error code and an invoked flag. When a reply is
 * wanted, onActivityResult looks up that entry, reads the reply extra or the stored code, escapes
 * it and posts the callback. An entry is removed once its call fails, needs no reply, or has had
 * its result handled.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.AppliCallUtil;
import jp.privatra.kb.client_mitsuichemicals.util.KMPUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class AppliCall implements PreferenceManager.OnActivityResultListener {

    private static final String TAG = "AppliCall";
    // WebViewが所属するActivity
    private WebViewActivity activity = null;
    // このAppliCallクラスを使用しているWebView
    private WebView webView = null;
    /**
     * Pending launches keyed by request code. Hashtable synchronizes each single call, and invoke,
     * as a JavascriptInterface method, is called off the UI thread.
     */
    private Hashtable<Integer, AppliCallUtil> objHash = new Hashtable<Integer, AppliCallUtil>();

    // コンストラクタ
    public AppliCall(WebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * 外部アプリ呼び出し用JavaScript Bridgeメソッド
     * 
     * @param url
     *            外部アプリのスキームまたはURL
     * @param type
     *            呼び出し種別（ログ出力のみに使用）
     * @param params
     *            外部アプリに送るパラメータ&区切りのKEY=VAL形式。 例："key1=val1&key2=val2"
     * @param callback
     *            0以外:あり、0:なし
     * @param return_key
     *            戻り時にどのKEYで結果がもらえるかを指定。
     * @param action
     *            インテントにセットするアクション。
     */
    @JavascriptInterface
    public void invoke(String url, int type, String params, int callback, String return_key, String action) {
        
        Log.d(TAG, "[Called] invoke. uri_value: " + url + " type: " + type + " extra_params: " + params + " callback: " + callback + " return_key: "
            + return_key + " action: " + action);
        Log.d(TAG, "AP0011", "[Called] invoke. uri_value: " + url + " type: " + type + " callback: " + callback + " return_key: " + return_key + " action: " + action);

        // requestCode stays 0 until a random code is drawn, and the two flags decide what the
        // finally block marks and removes.
        int requestCode = 0;
        boolean isInstanceValid = false;
        boolean isException = false;

        AppliCallUtil objAppliCallUtil = null;
        try {
            // Local変数定義
            String[] allowedApps = null;
            Hashtable<String, String> htParams = null;

            // 連携を許可された外部アプリのリストを取得
            EMSharedPreference sharedPreference = SharedPreferencesManager
                .getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");

            // An empty value leaves allowedApps null, which makes every scheme fail the allow-list
            // check with code 80. Entries are not trimmed, so " a" does not match "a".
            String packageStr = sharedPreference.getString("allowed_apps", "");
            // "," 区切りで外部アプリ名リストを作成
            if (!packageStr.equals("")) {
                allowedApps = packageStr.split(",");
            }

            String scheme;
            int idex = url.indexOf("://");
            if (idex != -1) {
                // :// があったら、それまでをスキームとする。加えて大文字が入ってた場合は、小文字に変換する。
                scheme = url.substring(0, idex).toLowerCase();
            } else {
                // :// がなかったら、その文字列全体を小文字にしてスキームとする。その後、URLに:// を付加する。
                scheme = url.toLowerCase();
                url = url + "://";
            }

            // パラメータの文字数チェック
            int paramByteLen = params.length();
            // length() counts UTF-16 chars, not bytes. The checks run in this order, so an
            // over-long or malformed parameter string is reported as 82 or 83 even when the app is
            // not allowed (80).
            if (paramByteLen > 200000) {
                Log.e(TAG, "AP0002", "外部アプリに渡す文字数が上限を超えています(文字数: " + paramByteLen + ")");
                errorCallback(82);
                return;
            }

            // パラメータが空以外ならパラメータチェックを実施
            if (paramByteLen != 0) {
                // パラメータをHashtableに変換
                htParams = new Hashtable<String, String>();

                // パラメータ形式チェック
                boolean paramFormatChk = paramFormatCheck(params, htParams);

                if (!paramFormatChk) {
                    // NGの場合はエラー規則に則ってエラーコードを返却
                    Log.e(TAG, "AP0005", "外部アプリに渡すパラメータがKEY=VALの形式になっていません");
                    errorCallback(83);
                    return;
                }
            }

            // 連携先アプリが許可リストに存在しない場合はエラーコードを返却
            if (allowedApps == null || !Arrays.asList(allowedApps).contains(scheme)) {
                // The lowercased scheme must equal an allow-list entry exactly.
                Log.e(TAG, "AP0001", "該当アプリがホワイトリストで連携許可されていません。");
                errorCallback(80);
                return;
            }

            // ここまで処理を抜けずに進んできたら操作の正当性は担保されたので
            // 外部アプリを呼び出してみる

            // AppliCallUtilクラスをnewする。
            objAppliCallUtil = new AppliCallUtil();

            try {
                // The request code ties the later onActivityResult back to this launch's
                // AppliCallUtil.
                int tmpRandom = KMPUtil.getRandomInt();
                requestCode = Math.abs(tmpRandom);

                // リクエストコードで呼び出し元クラス管理用のHashtableに登録する
                if (!objHash.containsKey(requestCode)) {
                    objHash.put(requestCode, objAppliCallUtil);
                }

                // This is set before the Intent is built, so if starting the activity throws
                // ActivityNotFoundException, the finally block still marks the util as invoked and
                // a waiting onActivityResult can read code 81.
                isInstanceValid = true;
                Intent intent = new Intent();
                intent.setAction(action);
                intent.setData(Uri.parse(url));

                if (paramByteLen != 0) {
                    // paramsの値をインテントに設定
                    Enumeration<String> effEnum = htParams.keys();
                    // Each parsed KEY=VAL pair becomes a String extra. htParams is non-null here
                    // because a non-zero length passed the format check.
                    while (effEnum.hasMoreElements()) {
                        String key = effEnum.nextElement();
                        String value = htParams.get(key);
                        intent.putExtra(key, value);
                    }
                }

                if (callback == 0) {
                    // callback=0の場合はレスポンスを必要とせず、起動のみ
                    // WebViewActivityのonActivityResult処理をBypassする。
                    Log.d(TAG, "AP0012", "startActivity");
                    // The objHash entry for this code is removed in the finally block, since no
                    // result will be looked up for it.
                    activity.startActivity(intent);

                } else {
                    // WebViewActivityのonActivityResultでcallbackを呼べるように、この場でコールバッククラスをset
                    activity.setAppliCall(this);

                    // AppliCallUtilにcallback_keyをset
                    objAppliCallUtil.setAppParamKey(return_key);

                    Log.d(TAG, "AP0013", "startActivityForResult(request: " + requestCode + ")");
                    activity.startActivityForResult(intent, requestCode);

                }
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "AP0003", "外部アプリが見つかりませんでした。");
                // Code 81 is kept on the util and reported to the page here. The pending entry is
                // removed in the finally block.
                objAppliCallUtil.setKmpResult(81);
                isException = true;
                errorCallback(81);

            } catch (Exception ex) {
                Log.e(TAG, "AP0004", ex.toString());
                // 登録済みのオブジェクトを削除しておく
                objAppliCallUtil = null;
                if (objHash.containsKey(requestCode)) {
                    objHash.remove(requestCode);
                }

                isInstanceValid = false;
                isException = true;

                errorCallback(99);

            }
        } catch (Exception ex) {
            // A null url or params fails here with NullPointerException and ends with code 99.
            Log.e(TAG, "AP0004", ex.toString());
            if (objHash.containsKey(requestCode)) {
                objHash.remove(requestCode);
            }

            isException = true;

            errorCallback(99);

        } finally {

            // Marks the launch as finished for onActivityResult's wait loop. After a generic
            // exception this is skipped, because objAppliCallUtil is then null.
            if (isInstanceValid && objAppliCallUtil != null) {
                objAppliCallUtil.setIsInvoked(true);
            }

            // 例外処理時やレスポンスを待たない場合はHashtableからも削除する
            if (isException || callback == 0) {
                // callback=0の場合はレスポンスを期待しないのでここでオブジェクト解放する
                if (objHash.containsKey(requestCode)) {
                    objHash.remove(requestCode);
                }
            }
        }
    }

    /**
     * 外部アプリから処理が戻ってきた時に呼ばれるメソッド<br/>
     * 
     * @param requestCode
     *            外部アプリ呼び出し時にインテントにセットしたリクエストコード
     * @param resultCode
     *            resultCode。外部アプリ側からセットされる
     * @param intent
     *            外部アプリから受け取ったインテント
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
	  	
        Log.d(TAG, "AP0014", "[Called] onActivityResult. requestCode: " + requestCode + " resultCode: " + resultCode);

        // Starts as the activity's resultCode and is replaced only when invoke stored a non-zero
        // code.
        int rtnCode = resultCode;
        String rtnString = null;

        // リクエストコードに対応するAppliCallUtilを取得
        AppliCallUtil objAppliCallUtil = objHash.get(requestCode);
        
        // objAppliCallUtilクラスのインスタンス取得に失敗したときの処理
        if (objAppliCallUtil == null) {
            Log.e(TAG, "AP0009", "AppliCallUtilクラスのインスタンスが見つかりませんでした。");
            // A code with no pending entry gets 99 and returns before the finally below, so the
            // activity's AppliCall is left as it was set.
            errorCallback(99);
            return true;
        }

        try {

            try {

                if (intent == null) {
                    // intentがnullの場合は、invoke()の終了を最大3秒待って、
                    // セットされている結果コードを返す。
                    boolean isSuccess = false;
                    // 30 polls of 100 ms give the 3-second limit. Example: an
                    // ActivityNotFoundException in invoke stores 81 and marks the util invoked, so
                    // the page receives 81 instead of resultCode.
                    for (int i = 0; i < 30; i++) {
                        if (objAppliCallUtil.getIsInvoked()) {
                            isSuccess = true;
                            break;
                        } else {
                            Thread.sleep(100);
                        }
                    }

                    if (isSuccess) {
                        if (objAppliCallUtil.getKmpResult() != 0) {
                            // invoke()でセットされた結果コードを優先する
                            rtnCode = objAppliCallUtil.getKmpResult();
                        }
                    } else {
                        Log.e(TAG, "AP0010", "3秒待ってもinvoke()が終了しませんでした。");
                    }
                } else {
                    // If the reply has no extra under the return key, rtnString stays null.
                    String key = objAppliCallUtil.getAppParamKey();
                    rtnString = intent.getStringExtra(key);
                }

                if (webView != null) {

                    if (rtnString != null) {
                        // エスケープ処理
                        rtnString = rtnString.replaceAll("(?:\r\n|\r|\n)", "\r\n");
                        rtnString = escapeJsString(rtnString);
                    }

                    // 正常系の場合は・・・
                    // javascriptに戻って、takeAppliCallCallback()を呼び出す
                    final String execJavaScriptStr = "javascript:HBS.AppliCall.takeAppliCallCallback(" + rtnCode + ",'" + rtnString + "');";

                    Log.d(TAG, "execJavaScriptStr: " + execJavaScriptStr);
                    try {
                        Log.d(TAG, "AP0015", "loadUrl. rtnCode: " + rtnCode);
                        // WebView methods must be called on the UI thread, so the load is posted
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(execJavaScriptStr);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "AP0006", e.toString());
                        errorCallback(99);
                        return true;
                    }
                    
                } else {
                    Log.e(TAG, "AP0007", "webViewのインスタンスがnullであるため、コールバックで結果を返せませんでした。");
                }

            } catch (Exception ex) {
                Log.e(TAG, "AP0008", ex.toString());
                errorCallback(99);

            }
        } finally {
            // Runs on every path through the try, including the early return after a posting
            // failure, so each handled code is freed and the activity stops routing results here.
            if (objHash.containsKey(requestCode)) {
                // 外部アプリ連携クラスのインスタンスを解放
                objHash.remove(requestCode);
            }
            
            // WebViewActivityのAppliCallに外部アプリ連携クラスのインスタンスを解放(null)
            activity.setAppliCall(null);
        }
        return true;
    }

    /**
     * 英数字以外の文字をJavaScript文字列リテラル用の\\uXXXX形式に変換する。
     */
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * エラーコードを呼び出し元WEBAPPに返すメソッド。<br/>
     *
     * @param resultCode
     *            エラーコード
     */
    private void errorCallback(final int resultCode) {

        Log.d(TAG, "[Called] errorCallback");
    	
        // Concatenating a null String writes the text null, so an error callback always passes
        // 'null' as the second argument.
        String retStr = null;
        // エラーコードをコールバックで返す
        final String execJavaScriptStr = "javascript:HBS.AppliCall.takeAppliCallCallback(" + resultCode + ",'" + retStr + "');";
        Log.d(TAG, "execJavaScriptStr: " + execJavaScriptStr);

        Log.d(TAG, "AP0016", "loadUrl(errorCallback). rtnCode: " + resultCode);
        // Posted to the UI thread because this is called from invoke's JavaScript bridge thread
        // and from onActivityResult.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(execJavaScriptStr);
            }
        });
    }

    /**
     * パラメータの形式チェックを行う
     * 
     * @param strParams
     *            チェック対象のパラメータ＆区切りのKEY=VAL形式。 例："key1=val1&key2=val2"
     * @param outhtParams
     *            KEY=VALをHashtableにしたもの
     * @return 形式が正しければtrue
     */
    boolean paramFormatCheck(String strParams, Hashtable<String, String> outhtParams) {
        // 引数チェック
        //   NGとなるのは以下。先頭にキーがないもの、＝がないもの、値がないもの、＝で2分割できないもの（複数の＝が存在するもの）
        //   strParams= ,&,a,=,=1,&=,1&=,a=1&2,a=1=2とくるのが予想される
        boolean ret = true;
        
        // 文字列長
        int pramLen = strParams.length();
        
        // 末尾が＆ならNGとする
        if (strParams.substring(pramLen - 1, pramLen).equals("&")) {
            // The trailing & must be checked first because split drops trailing empty strings, so
            // "a=1&" would otherwise pass as {a=1}. An empty strParams would make substring throw,
            // but invoke never passes one.
            ret = false;
            return ret;
        }

        // ＆で分割
        String[] kvlist = strParams.split("&");
        // 分割された各キーバリュー（key=val）について処理
        for (int i = 0; i < kvlist.length; i++) {
            // A leading or doubled & yields an empty element, which has no = and fails. Example:
            // "&a=1" splits into "" and "a=1".
            String kv = kvlist[i];
            // keyとvalを＝で連結しているので、＝が最初に出現する部分は1文字目または無い場合はNGとする
            int idx = kv.indexOf("=");
            if (idx == 0 || idx == -1) {
                ret = false;
                break;
            }
            // kvの文字列長を取得し、末尾が＝ならNGとする
            int len = kv.length();
            // Without this check, "a=1=" would split into just "a" and "1" and pass, because split
            // drops the trailing empty part.
            if (kv.substring(len - 1, len).equals("=")) {
                ret = false;
                break;
            }
            // さらに＝で分割する
            String[] htkv = kv.split("=");
            // Example: "a=1=2" splits into three parts and fails, while "a=1" gives the key a with
            // the value 1.
            if (htkv.length != 2) {
                // 分割数が2以外ならNG
                ret = false;
                break;
            }
            // 以上の条件を潜り抜けた場合はOK、パラメータリストを作成する
            outhtParams.put(htkv[0], htkv[1]);
        }
        // Pairs parsed before a failure stay in outhtParams, and a duplicate key keeps its last
        // value.
        return ret;
    }
    
}
