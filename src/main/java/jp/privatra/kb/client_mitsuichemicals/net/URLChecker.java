/*
 * Decides whether the browser may load a URL, using settings from EMAgentSettings and the app
 * preferences. isAccept matches the URL by prefix against the access info's allowed list.
 * hasContents recognises app images, content-provider URIs and the entry page's local paths, and
 * checkSession combines the two with the presence of a session ID. isAllowedExtPage applies the
 * external-page whitelist only when the ext_page_settings preference is 1: http URLs are compared
 * with allowed URLs whose host is lower-cased, https URLs by host and port. In both cases an entry
 * containing '*' is also tried as a pattern anchored at the start.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import android.net.Uri;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class URLChecker {

    private static final String TAG = "URLChecker";

    // ＞本クラスでのURL正規表現で使用 置換後文字列(URL入力値の半角'*'は、全角'＊'に変換します)
    private static final String URL_U_WILDCARD_STRING = "＊";
    // ＞本クラスでのURL正規表現で使用 ワイルドカード文字
    private static final String URL_WILDCARD_STRING = "*";
    // ＞本クラスでのURL正規表現で使用の部分一致対象の正規表現(記号を一部追加)
    private static final String URL_PERMIT_REGEX_STRING = "[0-9a-zA-Z.$,;:&=?!*~@_()%-/#]*";

    // 外部ページURL構成用記号群
    private static final String URL_DOMAIN_SEPARATOR_HTTP_LONG = "http://";
    /**
     * Used with the http form by domainToLower to split the scheme from the host.
     */
    private static final String URL_DOMAIN_SEPARATOR_HTTPS_LONG = "https://";

    /**
     * Only static methods are offered; no instances are created.
     */
    private URLChecker() {
    }



    /********************
     * セッションIDチェック
     * <p>
     *     以下の条件のいずれかを満たすときに true を返す。<br>
     *     ・指定されたURLがローカルコンテンツであること<br>
     *     ・指定されたURLが許可されたURLでないこと<br>
     *     	また指定されたURLがローカルコンテンツでない場合には、セッションIDを保持していること
     * </p>
     *
     * @param targetUrl チェック対象URL
     * @return チェック成功時: true
     */
    public static boolean checkSession(String targetUrl) {
        // Fails only for a URL that is not local content, is in the allowed list and has no
        // session ID yet; every other URL passes, including URLs outside the allowed list.
        boolean result = true;
        // コンテンツでなく、許可URLでセッションIDを保持していない場合
        if (!hasContents(targetUrl) && (isAccept(targetUrl) && EMAgentSettings.getSessionId() == null)) {
            result = false;
        }
        return result;
    }

    /********************
     * アクセス判定
     * <p>
     * 指定URLがinfo.xmlの許可URLのいずれかで始まる場合、TRUEとする。
     * </p>
     *
     * @param targetUrl チェック対象URL
     * @return TRUE：アクセスの許可された要求 FALSE：アクセスが許可されていない要求
     */
    public static boolean isAccept(String targetUrl) {
        boolean ret = false;
        // With no access info or no allowed list, nothing is accepted.
        AccessInfo accuessInfo = EMAgentSettings.getAccessInfo();

        if (accuessInfo != null) {
            String[] allowedUrlList = accuessInfo.getAllowedURL();

            if (allowedUrlList != null) {
                Log.d(TAG, "Found allowedUrlList : " + allowedUrlList.length);

                for (String allowedUrl : allowedUrlList) {
                    if (targetUrl.startsWith(allowedUrl)) {
                        Log.i(TAG, "This request<" + targetUrl + "> is Allowed by the url : " + allowedUrl);
                        ret = true;
                        break;
                    }
                }
            } else {
                Log.d(TAG, "Not have AllowedURL list.");
            }
        } else {
            Log.d(TAG, "Not have AccessInfo.");
        }

        return ret;
    }


    /********************
     * コンテンツ有無判定
     * <p>
     *     指定URLがコンテンツであるとき、true を返す。
     * </p>
     *
     * @param targetUrl - チェック対象URL
     * @return true: コンテンツである
     */
    public static boolean hasContents(String targetUrl) {
        boolean ret = false;
        //アプリ内画像, Contents Providerのコンテンツはコンテンツとして扱う.
        if (targetUrl.toLowerCase().startsWith(EMAddonSetting.LOCAL_IMAGE_PATH)
                || targetUrl.toLowerCase().startsWith("content://")) {
            ret = true;
        } else {
            if (EMAgentSettings.getEntryPage() != null) {
                ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();

                if (pathList != null) {
                    Log.d(TAG, "Found pathList.  " + pathList.size());

                    for (ContentsPath pathSet : pathList) {
                        String file = pathSet.getPath();
                        // クエリ・フラグメント部分を除いて比較する
                        String url = targetUrl;
                        int index = url.indexOf("?");
                        if (index != -1) {
                            url = url.substring(0, index);
                        }
                        index = url.indexOf("#");
                        if (index != -1) {
                            url = url.substring(0, index);
                        }
                        // Whole-string comparison ignoring case, so a local path matches only
                        // exactly, never by prefix.
                        if ((url.length() == file.length()) && url.equalsIgnoreCase(file)) {
                            ret = true;
                            break;
                        }
                    }
                } else {
                    Log.d(TAG, "Not have local contents");
                }
            }

            Log.d(TAG, "has LocalContens : " + Boolean.toString(ret));
        }

        return ret;
    }

    /********************
     * 外部ページ判定
     * <p>
     *     "[外部ページ]制限"が設定されているとき、info.xmlで指定されたURLリストの内指定URLに合致する値があるか否かを返す。
     * </p>
     *
     * @param url 指定URL
     * @return 接続が許可される場合 true
     */
    public static boolean isAllowedExtPage(String url) {
        boolean result = false;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            // 外部ページ参照制限設定を取得。初期値＝ゼロ（制限無）
            if (sp.getInt("ext_page_settings", 0) == 1) {
                Uri target = Uri.parse(url);

                // protocolを比較。外部接続は http, https 以外は存在しないはず。
                result = URLChecker.checkAllowedExtPage(target);
            } else {
                result = true; // 制限無し
            }
        } catch (Exception e) {
            Log.e(TAG, "URLC0001", e.toString());
        }
        if (false == result) {
            Log.e(TAG, "URLC0002", "外部ページ接続ホワイトリスト不一致。 url = " + url);
        }
        return result;
    }

    /********************
     * 外部ページ許可チェック
     *
     * <p>
     *     ブラウザで指定されたURLがinfo.xmlで指定されたURLリストに含まれるかExtPageInfoクラスを使用して
     *     チェックする（外部ページ接続時のみ使用）。
     * </p>
     *
     * @param target	指定URL（URL）
     * @return	指定URLがinfo.xmlで指定されたURLリスト内の値と一致する場合、true
     */
    private static boolean checkAllowedExtPage(Uri target) {
        boolean ret = false;
        // With no external-page info, or with a scheme other than http or https, false is
        // returned.
        ExtPageInfo extPageInfo = EMAgentSettings.getExtPageInfo();
        if (extPageInfo != null) {
            String[] allowedUrlList = extPageInfo.getAllowedURL();
            // httpスキームの場合は許可URLリストと比較。
            if ("http".equals(target.getScheme())) {
                String url = target.toString();
                if (allowedUrlList != null) {
                    for(String allowedUrl : allowedUrlList) {
                        allowedUrl = URLChecker.domainToLower(allowedUrl);
                        if (url.startsWith(allowedUrl)) {
                            ret = true;
                            break;
                        }
                        // 許可URLにワイルドカード文字'*'を含む場合、接続先URLに対して比較処理を行う。
                        ret = URLChecker.CheckWhiteListUrlPartialMatch(url, allowedUrl);
                        if (ret) {
                            break;
                        }
                    }
                }
            }
            // httpsスキームの場合は許可ドメインリストと比較。
            else if ("https".equals(target.getScheme())) {
                // 接続リクエストホストと接続ポートを取得。
                String target_h = target.getHost();
                // ポートが空欄の場合、"-1" を返すようなのでその場合、"443"を格納する。
                String target_p = String.valueOf(target.getPort());
                if ("-1".equals(target_p)) {
                    target_p = "443";
                }
                // 外部ホワイトリストURL.ドメイン+ポート番号のリスト
                ExtPageInfo.AllowedExtPageDomain[] allowedDomainList = extPageInfo.getAllowedDomain();
                if (allowedDomainList != null) {
                    for (ExtPageInfo.AllowedExtPageDomain allowedDomain : allowedDomainList) {
                        // 接続リクエストのドメインとポートをリストのものと比較。
                        if (target_h.equalsIgnoreCase(allowedDomain.domain)
                                && target_p.equals(allowedDomain.port)) {
                            ret = true;
                            break;
                        }
                        // 許可ドメインにワイルドカード文字'*'を含む場合、
                        // 接続先ドメイン+ポートに対して比較処理を行う。
                        ret = URLChecker.CheckWhiteListUrlPartialMatch(target_h.toLowerCase() + target_p, allowedDomain.domain.toLowerCase() + allowedDomain.port);
                        if (ret) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /********************
     * 外部ページ許可チェック ワイルドカード対応
     * <p>
     * 比較URLにワイルドカード文字'*'を含めることが可能となり、指定URLに対して、比較処理を行う。
     * </p>
     *
     * @param url		指定URL（URL）
     * @param allowedUrl	許可URL
     * @return 処理結果	true：一致、false：不一致またはワイルドカードなし
     */
    public static boolean CheckWhiteListUrlPartialMatch(String url, String allowedUrl) {

        boolean ret = false;

        // 許可URLにワイルドカード文字'*'を含まない場合、falseを返す
        if(!allowedUrl.contains(URL_WILDCARD_STRING)) {
            return ret;
        }

        // 許可URLのワイルドカード文字を'＊'に置き換え
        String tmp_allowedUrl = allowedUrl.replace(URL_WILDCARD_STRING, URL_U_WILDCARD_STRING);
        // 【URLを正規表現を使って比較する】
        Pattern p = Pattern.compile(
                URLChecker.escapeExprSpecoalWord(tmp_allowedUrl).replace(URL_U_WILDCARD_STRING, URL_PERMIT_REGEX_STRING));
        // lookingAt() succeeds only when the pattern matches from the start of url, as the
        // startsWith() check of a plain allowed URL does.
        Matcher m = p.matcher(url);
        // 接続先URLがワイルドカード'*'で指定された値かを比較。
        ret = m.lookingAt();

        return ret;

    } // CheckWhiteListUrlPartialMatch


    /********************
     * 特殊文字エスケープ処理
     * <p>
     * 特殊文字が含まれる場合に'＼'を付加する
     * </p>
     *
     * @param allowedUrl		許可URL
     * @return 変換後の許可URL
     *
     */
    public static String escapeExprSpecoalWord(String allowedUrl){

        //正規表現の特殊文字
        String[] fbsArr = {
                "\\","$","(",")","*","+",".","[","]","?","^","{","}","|"
        };

        // The backslash is escaped first so that backslashes added for later characters are not
        // doubled; "a.b(c)" becomes "a\.b\(c\)".
        for( String key : fbsArr ){
            if( allowedUrl.contains( key) ){
                allowedUrl = allowedUrl.replace(key, "\\" + key);
            }
        }
        return allowedUrl;
    }

    /********************
     * 外部ページURL小文字変換処理（許可URLホワイトリスト判定で使用）
     * <p>
     * 許可URLのドメインに大文字・小文字を含む場合はINFO.XMLでの指定値のホスト部分を小文字になるよう変換する。
     * "http://" または "https://" 削除後、ホスト部分を小文字変換
     * </p>
     *
     * @param url 許可URL
     * @return ホスト部分を小文字に変換した許可URL
     */
    public static String domainToLower(String url){
        String tmp_url = null;
        String return_url = null;
        if (url.startsWith(URL_DOMAIN_SEPARATOR_HTTP_LONG)) {
            tmp_url = url.replace(URL_DOMAIN_SEPARATOR_HTTP_LONG, "");
            return_url = URL_DOMAIN_SEPARATOR_HTTP_LONG;
        }
        if (url.startsWith(URL_DOMAIN_SEPARATOR_HTTPS_LONG)) {
            tmp_url = url.replace(URL_DOMAIN_SEPARATOR_HTTPS_LONG, "");
            return_url = URL_DOMAIN_SEPARATOR_HTTPS_LONG;
        }
        // Only the text before the first '/' after the scheme is lower-cased, so the path keeps
        // its case; with no '/' the whole remainder is treated as the host.
        int slashIdx = tmp_url.indexOf("/");
        if(slashIdx > 0) {
            return_url += tmp_url.substring(0,slashIdx).toLowerCase() + tmp_url.substring(slashIdx);
        } else {
            return_url += tmp_url.toLowerCase();
        }
        return return_url;
    }
}
