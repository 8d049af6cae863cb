/*
 * Holds a versioned access list of allowed domain/port pairs and allowed URLs, filled through the
 * add methods and read back as arrays. When AgentUtils reports that a URL carries a default port,
 * adding it also stores the port-less form, so both spellings appear in the list. The URL check
 * ignores its argument and returns true for every URL.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.agent.AgentUtils;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * アプリケーションが通信可能なネットワークの情報を格納するクラス。
 *
 */
public class AccessInfo {

    private static final String TAG = "AccessInfo";
    /**
     * Both lists keep insertion order and accept duplicates, and nothing here removes entries.
     */
    private ArrayList<AllowedDomain> alloweddomainlist = null;
    private ArrayList<String> allowedurlList = null;
    private String version = null;

    public AccessInfo(String version) {
        this.version = version;
        alloweddomainlist = new ArrayList<AllowedDomain>();
        allowedurlList = new ArrayList<String>();
    }

    /**
     * アプリケーションが通信可能なドメイン名を追加する。
     *
     * @param domain ドメイン名
     * @param port 接続ポート番号
     */
    public void addAllowedDomain(String domain, String port) {
        Log.d(TAG, "[Called] addAllowedDomain(url=" + domain + ")");
        alloweddomainlist.add(new AllowedDomain(domain, port));
    }

    /**
     * アプリケーションが通信可能なURL（ポートまで）を追加する。
     * デフォルトポート付きのURLの場合は、ポートを除いたURLも追加する。
     *
     * @param url
     */
    public void addAllowedURL(String url) {
        Log.d(TAG, "[Called] addAllowedURL(url=" + url + ")");

        allowedurlList.add(url);

        // When this holds, one call adds two entries: the URL as given, then the result of
        // deleteDefaultPortURL.
        if (AgentUtils.isDefaultPortURL(url)) {
            allowedurlList.add(AgentUtils.deleteDefaultPortURL(url));
        }
    }

    /**
     * アプリケーションが通信可能なドメイン名を取得する。
     *
     * @return ドメイン名。
     */
    public AllowedDomain[] getAllowedDomain() {
        Log.d(TAG, "[Called] getAllowedDomain()");
        // toArray builds a new array on each call, so changing the returned array leaves this list
        // as it is.
        return alloweddomainlist.toArray(new AllowedDomain[0]);
    }

    /**
     * アプリケーションが通信可能なURL（ポートまで）を返す。
     *
     * @return アプリケーションが通信可能なURL（ポートまで）
     */
    public String[] getAllowedURL() {
        Log.d(TAG, "[Called] getAllowedURL()");
        return allowedurlList.toArray(new String[0]);
    }

    /**
     * 通信可能ネットワーク情報のバージョンを返す。
     *
     * @return バージョン
     */
    public String getVersion() {
        Log.d(TAG, "[Called] getVersion()");
        return version;
    }

    /**
     * 指定されたURLが許可可能かを判定する。
     *
     * @param url チェックするURL
     * @return true:許可、false：拒否
     */
    boolean checkAllowedURL(String url) {
        // 常に通す
        Log.d(TAG, "[Called] checkURL(url=" + url + ")");
        return true;
    }

    /**
     * A non-static inner class, so every instance is created through an AccessInfo; the port is
     * kept as the string passed in.
     */
    public class AllowedDomain {

        /**
         * ドメイン名
         */
        public String domain = null;
        /**
         * ポート番号
         */
        public String port = null;

        public AllowedDomain(String domain, String port) {
            this.domain = domain;
            this.port = port;
        }
    }
}
