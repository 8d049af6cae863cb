/*
 * Sends authentication, disconnect, application-update and account-lock requests to a relay server
 * over HttpURLConnection, and turns its answers into stored settings or exceptions. Each public
 * request method first sets strurl from getURL and a path, then calls connect(), which opens the
 * connection, attaches the client-certificate socket factory when enabled, and sets User-Agent and
 * a read timeout. The caller then adds headers, POSTs, and reads the e_result response header. One
 * random 16-digit value and its hash are made once per instance and sent with every request. The
 * inherited interrupted flag, raised by disconnect(), is checked between steps so a pending
 * request can be abandoned.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.ArrayUtil;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ConnectRelayServerClient extends ConnectClient {

    private final static String TAG = "ConnectRelayServerClient";

    /**
     * Used only as the read timeout in connect(): 1000 * 60 = 60000 ms, one minute; no connect
     * timeout is set in this class.
     */
    private final static int HTTPCONNECTION_CONNECT_TIMEOUT_FOR_CLIENT = 1000 * 60;

    /**
     * Relay paths are turned into full URLs by the inherited getURL; each public request method
     * picks exactly one of them.
     */
    private static final String KAISAKU_RELAY_PATH_AgentConnectAction = "/kbrelay/ac";

    private static final String KAISAKU_RELAY_PATH_AgentRequestAction = "/kbrelay/ar";

    private static final String KAISAKU_RELAY_PATH_AgentDisonnectAction = "/kbrelay/ad";

    private static final String KAISAKU_RELAY_PATH_AppUpdate = "/kbrelay/appli";

    /**
     * Query parameter name; disconnect, update and lock requests append it with the crid value
     * that ArrayUtil holds, when that value is non-null.
     */
    private static final String E_CRID_KEY = "km_array_trans";

    /**
     * Request header names; which of them a request carries depends on the method building it.
     */
    private static final String REQUEST_HEADER_NAME_CID = "e_cid";

    private static final String REQUEST_HEADER_NAME_UID = "e_uid";

    private static final String REQUEST_HEADER_NAME_UP = "e_upd";

    private static final String REQUEST_HEADER_NAME_AESUP = "e_aesupd";

    private static final String REQUEST_HEADER_NAME_GUID = "e_guid";

    private static final String REQUEST_HEADER_NAME_SID = "e_sid";

    private static final String REQUEST_HEADER_NAME_HASH = "e_hash";

    private static final String REQUEST_HEADER_NAME_TEMP = "e_tmp";

    private static final String REQUEST_HEADER_NAME_APP = "e_app";

    /**
     * Sent as "1" by requestConnectionFirst and as "0" by the public requestConnection.
     */
    private static final String REQUEST_HEADER_FIRST = "e_fst";

    /**
     * Sent as "1" normally and as "0" when the caller asks for a password change.
     */
    private static final String REQUEST_EXPIRATION_DATE = "e_val";

    private static final String REQUEST_HEADER_NAME_APP_VER = "e_appli_ver";

    /**
     * Goes through the same getURL as the relay paths, so it shares the relay's protocol and
     * domain.
     */
    private static final String KAISAKU_MANAGER_PATH_LockAccount = "/kbrelay/alc";

    /**
     * Values compared against the e_result response header. The same text can mean different
     * things per request: "1" is a CID error for the connect request but an update offer for
     * updateApplication.
     */
    private static final String RESPONSE_HEADER_VALUE_ZERO = "0";

    private static final String RESPONSE_HEADER_VALUE_UPDATE = "1";

    private static final String RESPONSE_HEADER_VALUE_CID_ERROR = "1";

    private static final String RESPONSE_HEADER_VALUE_UID_ERROR = "3";

    private static final String RESPONSE_HEADER_VALUE_ACCOUNT_LOCK = "4";

    private static final String RESPONSE_HEADER_VALUE_UPASS_ERROR = "5";

    private static final String RESPONSE_HEADER_VALUE_TI_NO_MATCH = "6";

    private static final String RESPONSE_HEADER_VALUE_TI_USE_ATHER_USER = "7";

    private static final String RESPONSE_HEADER_VALUE_EXPIRATION_DATE_ERROR = "8";

    private static final String RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_ISSUE = "10";

    private static final String RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_SET_CONNECTION = "11";

    private static final String RESPONSE_HEADER_VALUE_CLIENT_CER_DIFFERENT = "12";

    private static final String RESPONSE_HEADER_VALUE_AES_ERROR = "13";

    private static final String RESPONSE_HEADER_VALUE_SYSTEM_ERROR = "99";

    private static final String RESPONSE_HEADER_VALUE_MULTIWINDOW_OFF = "0";

    private static final String RESPONSE_HEADER_VALUE_MULTIWINDOW_ON = "1";

    /**
     * Target URL for the next connect(); every request method must assign it before calling
     * connect().
     */
    private String strurl = null;

    /**
     * Sixteen random digits made once in the constructor and sent as e_tmp with every request from
     * this instance.
     */
    private String strtmp = null;

    /**
     * Sent as e_hash next to strtmp; the pair stays fixed for the life of the instance.
     */
    private String strhash = null;

    /**
     * Filled only after requestConnection succeeds. mDomain has the form host:port, rDomain is the
     * relay host, and sessionId is the server's e_sid. All stay null until then.
     */
    private String mDomain = null;
    private String rDomain = null;
    private String sessionId = null;

    /**
     * Reset to null at the start of each requestConnection. It remains null when the server omits
     * any of e_pv, e_av or e_sv.
     */
    AuthenticationInfo authenticationInfo = null;

    /**
     * Static, so it affects every instance. The constructor copies it into protocol, which means a
     * change only applies to clients built afterwards.
     */
    private static String relayProtocol = null;

    public ConnectRelayServerClient(String domain) throws IOException {

        Log.d(TAG, "[Called] ConnectRelayServerClient(domain=" + domain + ")");

        if (relayProtocol != null) {
            protocol = relayProtocol;
        } else {
            protocol = "https://";
        }

        this.domain = domain;

        strtmp = getTemp();
        strhash = getHash(strtmp);
    }

    public static void setRelayProtocol(String tmpProtocol) {
        relayProtocol = tmpProtocol;
    }

    /**
     * Opens the connection without sending anything; the calling method still adds headers, sets
     * POST and calls con.connect().
     */
    @Override
    void connect() throws IOException {
        Log.d(TAG, "[Called] connect()");

        URL url = new URL(strurl);
        con = (HttpURLConnection)url.openConnection();

        // Stays true if reading the preference fails, so a certificate is offered whenever one is
        // loaded and the URL is https.
        boolean cliCerValidFlag = true;

        String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

        try{

            EMSharedPreference sp
            = SharedPreferencesManager.getSharedPreferences(sp_name);

            // クライアント証明書状態取得
            cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);

        } catch (Exception e) {
            Log.e(TAG, "CRSC0004", e.toString());
        }


        // The socket factory is attached only when all three hold: an https URL, a loaded
        // certificate object, and the stored flag. If the cast or the call fails, the error is
        // logged and the request goes on without a client certificate.
        if (strurl.startsWith("https") && SslSocketFactory.getCerObj() != null && cliCerValidFlag) {

            try {
                HttpsURLConnection conHttps = (HttpsURLConnection)con;

                conHttps.setSSLSocketFactory(SslSocketFactory.getCerObj());

            } catch (Exception e) {

                Log.e(TAG, "CRSC0006", e.toString());
            }
        }

        String userAgentValue = KaisakuBrowserActivity.getAgentHeader();

        // The same User-Agent value is kept in EMAgentSettings so other code can reuse the header
        // sent here.
        EMAgentSettings.setUserAgentValue(userAgentValue);
        con.setRequestProperty("User-Agent", userAgentValue);

        con.setReadTimeout(HTTPCONNECTION_CONNECT_TIMEOUT_FOR_CLIENT);
    }

    /**
     * Joins the hash of the current date, formatted yyyyMMdd (eight digits) in the default locale,
     * with the hash of tmp. The date is taken when the instance is built, so every later request
     * reuses that day's hash.
     */
    private String getHash(String tmp) {
        Log.d(TAG, "[Called] getHash()");

        Calendar calendar = Calendar.getInstance();
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", locale);
        String time = sdf.format(calendar.getTime());
        Log.d(TAG, "[msg] time:" + time + " tmp:" + tmp);

        String hash = HeaderUtil.makeHashString(time) + HeaderUtil.makeHashString(tmp);
        Log.d(TAG, "[msg] hash:" + hash);

        return hash;
    }

    /**
     * Appends 16 independent digits from SecureRandom, each 0 to 9, giving 10^16 possible values.
     * Leading zeros are kept because the result is a String.
     */
    private String getTemp() {
        Log.d(TAG, "[Called] getTemp()");

        String tmp = "";
        SecureRandom rand = new SecureRandom();
        int i;

        for (i = 0; i < 16; i++)
            tmp = tmp + rand.nextInt(10);

        Log.d(TAG, "[msg] tmp:" + tmp);

        return tmp;
    }

    /**
     * On API level 23 and above, the caller's guid is replaced by the stored terminal ID, or by a
     * fixed placeholder when none exists yet. The call is then sent as a first connection (e_fst
     * "1") with the password headers and e_val "1".
     */
    public boolean requestConnectionFirst(String cid, String uid, String up, String guid, String upAes, String appVer)
            throws IOException, InterruptedException, AuthenticationException  {
        Log.d(TAG, "[Called] requestConnectionFirst(cid=" + cid + ", uid=" + uid + ", up=****, guid=" + guid + ", upAes=****, appVer=" + appVer + ")");

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            String guid_tmp = TerminalID.getTID();
            if (guid_tmp != null) {
                guid = guid_tmp;
            } else {
                guid = "TerminalID_DummyString";
            }
        }

        return requestConnection(cid, uid, up, guid, "1", true, "1", upAes, appVer);
    }

    /**
     * Always a non-first connection (e_fst "0"). isChangePassword true sends e_val "0"; otherwise
     * "1" is sent.
     */
    public boolean requestConnection(String cid, String uid, String up, String guid, boolean useUserPass, boolean isChangePassword, String upAes, String appVer)
            throws IOException, InterruptedException, AuthenticationException {
        Log.d(TAG, "[Called] requestConnection(cid=" + cid + ", uid=" + uid + ", up=****, guid=" + guid + ", useUserPass=" + useUserPass + ", appVer=" + appVer + ")");

        String val = "1";
        if (isChangePassword) {
            val = "0";
        }

        return requestConnection(cid, uid, up, guid, "0", useUserPass, val, upAes, appVer);
    }


    /**
     * Performs the connect request and either throws AuthenticationException with a code chosen
     * from the response, or stores the server's settings and returns true. Interruption is checked
     * after building the URL, after opening the connection, and after sending, and each check
     * throws InterruptedException.
     */
    private boolean requestConnection(String cid, String uid, String up, String guid, String fst, boolean useUserPass, String val, String upAes, String appVer)
            throws IOException, InterruptedException, AuthenticationException {

        Log.d(TAG, "[Called] requestConnection(cid=" + cid + ", uid=" + uid + ", up=****, guid=" + guid + ", fst=" + fst + ", useUserPass=" + useUserPass + ", val=" + val + ", upAes=****, appVer=" + appVer + ")");
        authenticationInfo = null;

        strurl = getURL(KAISAKU_RELAY_PATH_AgentConnectAction);
        Log.d(TAG, "[msg] url=" + strurl);
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter getURL()");

        if (interrupted) {
            throw new InterruptedException();
        }

        connect();
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter connect()");

        if (interrupted) {
            throw new InterruptedException();
        }

        con.setRequestProperty(REQUEST_HEADER_NAME_CID, cid);
        con.setRequestProperty(REQUEST_HEADER_NAME_UID, uid);

        // The password and AES password headers are sent only when useUserPass is true; every
        // other header is always sent.
        if (useUserPass) {
            con.setRequestProperty(REQUEST_HEADER_NAME_UP, up);
            con.setRequestProperty(REQUEST_HEADER_NAME_AESUP, upAes);
        }

        con.setRequestProperty(REQUEST_HEADER_NAME_GUID, guid);
        con.setRequestProperty(REQUEST_HEADER_NAME_HASH, strhash);
        con.setRequestProperty(REQUEST_HEADER_NAME_TEMP, strtmp);
        con.setRequestProperty(REQUEST_HEADER_FIRST, fst);
        con.setRequestProperty(REQUEST_EXPIRATION_DATE, val);
        con.setRequestProperty(REQUEST_HEADER_NAME_APP_VER, appVer);

        // Must come before con.connect(), because HttpURLConnection refuses to change the method
        // once connected.
        con.setRequestMethod("POST");

        con.connect();

        Log.d(TAG, "[msg] connect OK");

        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter setRequestProperty()");

        if (interrupted) {
            throw new InterruptedException();
        }

        // getResponseCode sends the request if needed and blocks until the status arrives or the
        // one-minute read timeout expires.
        int status = con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);

        // 200以外のステータスは異常、即時リターン
        if (status != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "[msg] con.getResponseCode()=" + con.getResponseCode());
            throw new AuthenticationException(null, 5);
        }

        String header = con.getHeaderField("e_result");
        Log.d(TAG, "[msg] header:" + header);

        // A 200 response without e_result is treated like a non-200 status, with code 5.
        if (header == null) {
            throw new AuthenticationException(null, 5);
        }

        if (header.equals(RESPONSE_HEADER_VALUE_CID_ERROR)) {
            throw new AuthenticationException(null, 9);

        } else if (header.equals(RESPONSE_HEADER_VALUE_UID_ERROR)) {
            throw new AuthenticationException(null, 11);

        } else if (header.equals(RESPONSE_HEADER_VALUE_ACCOUNT_LOCK)) {
            throw new AuthenticationException(null, 6);

        } else if (header.equals(RESPONSE_HEADER_VALUE_UPASS_ERROR)) {
            throw new AuthenticationException(null, 12);

        } else if (header.equals(RESPONSE_HEADER_VALUE_TI_NO_MATCH) || header.equals(RESPONSE_HEADER_VALUE_TI_USE_ATHER_USER)) {
            throw new AuthenticationException(null, 7);

        } else if (header.equals(RESPONSE_HEADER_VALUE_EXPIRATION_DATE_ERROR)) {
            throw new AuthenticationException(null, 13);

        } else if (header.equals(RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_ISSUE)) {
            Log.e(TAG, "CRSC0009", "e_result = " + RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_ISSUE);
            throw new AuthenticationException(null, 16);

        } else if (header.equals(RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_SET_CONNECTION)) {
            Log.e(TAG, "CRSC0010", "e_result = " + RESPONSE_HEADER_VALUE_CLIENT_CER_NOT_SET_CONNECTION);

            // On a first connection no certificate retry is tried; the request fails with code 17
            // at once.
            if (fst.equals("1")) {
                throw new AuthenticationException(null, 17);
            }

            // Reads the stored certificate flag (default true) and then forces it to true. The
            // retry below therefore attaches the certificate in connect(), and any further retry
            // sees true and throws 17. For example, a first pass with the flag false loads the
            // certificate and recurses; if the server again answers "11", certificateEnable is now
            // true and code 17 ends the loop.
            boolean certificateEnable;
            try {
                EMSharedPreference sp
                = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                certificateEnable = sp.getBoolean("clientCertificateEnable", true);
                EMSharedPreference.EMEditer editor = sp.edit();
                editor.putBoolean("clientCertificateEnable", true);
                editor.commit();
            } catch (Exception e) {
                Log.e(TAG, "CRSC0012", e.toString());
                throw new AuthenticationException(null, 17);
            }

            // Code 20 is thrown when no certificate file exists, even though the flag has already
            // been set to true.
            if (!SslSocketFactory.existsCertificateFile()) {
                throw new AuthenticationException(null, 20);
            }

            if (certificateEnable) {
                throw new AuthenticationException(null, 17);
            }

            // Loads the certificate so that SslSocketFactory.getCerObj() is non-null for the
            // retried connect(). The recursive call sends identical arguments and replaces con.
            SslSocketFactory.setCerObj();

            return requestConnection(cid, uid, up, guid, fst, useUserPass, val, upAes, appVer);

        } else if (header.equals(RESPONSE_HEADER_VALUE_CLIENT_CER_DIFFERENT)) {
            Log.e(TAG, "CRSC0011", "e_result = " + RESPONSE_HEADER_VALUE_CLIENT_CER_DIFFERENT);
            throw new AuthenticationException(null, 18);

        } else if (header.equals(RESPONSE_HEADER_VALUE_AES_ERROR)) {
            // Clears the stored AES key and turns LDAP on. Code 21 is thrown whether or not that
            // write succeeds.
            Log.e(TAG, "CRSC0007", "e_result=" + header);

            try {
                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                EMSharedPreference.EMEditer editor = sp.edit();
                editor.putString("upAESKey", "");
                editor.putBoolean("ldapEnable", true);
                editor.commit();
            } catch (Exception e) {
                Log.e(TAG, "CRSC0008", e.toString());
            }

            throw new AuthenticationException(null, 21);

        } else if (header.equals(RESPONSE_HEADER_VALUE_SYSTEM_ERROR)) {
            throw new AuthenticationException(null, 5);

        } else if (!header.equals(RESPONSE_HEADER_VALUE_ZERO)) {
            throw new AuthenticationException(null, 2);
        }

        String mhost = con.getHeaderField("e_mhost");
        String mport = con.getHeaderField("e_mport");
        String rhost = con.getHeaderField("e_rhost");
        String sid = con.getHeaderField("e_sid");

        String pv = con.getHeaderField("e_pv");
        String av = con.getHeaderField("e_av");
        String sv = con.getHeaderField("e_sv");
        String lo_str = con.getHeaderField("e_lo");
        String ls_str = con.getHeaderField("e_ls");
        String mv = con.getHeaderField("e_mv");
        String apov = con.getHeaderField("e_apov");
        String eav = con.getHeaderField("e_eav");
        String crid = con.getHeaderField("e_crid");

        // The crid is kept in ArrayUtil for the later disconnect, update and lock URLs. If it is
        // absent, any previously stored value stays.
        if (crid != null) {
            ArrayUtil.setCrid(crid);
        }

        String isPrintBro = con.getHeaderField("e_prb");
        String isPrintAir = con.getHeaderField("e_pra");
        String isSecPrint = con.getHeaderField("e_prs");
        String e_appvup   = con.getHeaderField("e_appvup");
        String e_backkey  = con.getHeaderField("e_backkey");
        String e_cauth    = con.getHeaderField("e_cauth");
        String e_push     = con.getHeaderField("e_push");
        String e_ldap     = con.getHeaderField("e_ldap");
        String e_tid      = con.getHeaderField("e_tid");
        String e_vt       = con.getHeaderField("e_vt");

        Log.d(TAG, "[msg] mhost:" + mhost + " mport:" + mport + " rhost:" + rhost + " sid:" + sid);

        // These four headers are mandatory; without any of them, code 5 is thrown before any state
        // is changed.
        if ((mhost == null) || (mport == null) || (rhost == null) || (sid == null)) {
            throw new AuthenticationException(null, 5);
        }

        // For example, e_mhost "m.example" and e_mport "8443" give "m.example:8443". The values go
        // both to the getters and to EMAgentSettings for other code.
        mDomain = mhost + ":" + mport;
        rDomain = rhost;
        sessionId = sid;

        EMAgentSettings.setManagerDomainAndPort(mDomain);
        EMAgentSettings.setRelayDomain(rDomain);
        EMAgentSettings.setSessionId(sessionId);

        EMAgentSettings.setxKbUidValue(uid);

        if ((pv == null) || (av == null) || (sv == null)) {
            // バージョン情報が返されない場合はnullのままとします。
        } else {
            // The constructor argument is always true here, because every e_result other than "0"
            // has already thrown.
            authenticationInfo = new AuthenticationInfo(header.equals(RESPONSE_HEADER_VALUE_ZERO));
            authenticationInfo.setEplVersion(pv);
            authenticationInfo.setAcessVersion(av);
            authenticationInfo.setLockVersion(sv);
            authenticationInfo.setMenuVersion(mv);
        }

        // If any of the three is missing, all three are replaced. The menu version was already
        // passed to authenticationInfo above, so "unknown" only reaches the log line below.
        if ((lo_str == null) || (ls_str == null) || (mv == null)) {
            // ロックの状態が返されない場合は、ロックに関係なく使用可能のままとします。
            // また、メニューバージョンは"unknown"固定とします

            mv     = "unknown";
            lo_str = "0";
            ls_str = "0";
        }
        if (authenticationInfo != null) {
            authenticationInfo.setAppWhiteListVersion(apov);
            authenticationInfo.setExtPageWhiteListVersion(eav);
        }

        // If any print flag is missing, all three become "0", discarding any that were present.
        if ((isPrintBro == null) || (isPrintAir == null) || (isSecPrint == null)) {
            isPrintBro     = "0";
            isPrintAir     = "0";
            isSecPrint     = "0";
        }

        // Missing e_appvup and e_backkey headers default to "1".
        if (e_appvup == null) {
            e_appvup = "1";
        }

        if (e_backkey == null) {
            e_backkey = "1";
        }

        // These switches are true only when the header is exactly "1"; a missing header or any
        // other value gives false.
        boolean isCilentAuth = false;
        if ((e_cauth != null) && (e_cauth.equals("1"))) {
            isCilentAuth = true;
        }

        boolean isPush = false;
        if ((e_push != null) && (e_push.equals("1"))) {
            isPush = true;
        }

        boolean isLdap = false;
        if ((e_ldap != null) && (e_ldap.equals("1"))) {
            isLdap = true;
        }

        // Outside the try below, so a non-numeric value throws NumberFormatException out of this
        // method after EMAgentSettings has already been updated.
        int lo = Integer.parseInt(lo_str);
        int ls = Integer.parseInt(ls_str);
        int bro = Integer.parseInt(isPrintBro);
        int air = Integer.parseInt(isPrintAir);
        int sec = Integer.parseInt(isSecPrint);

        boolean isVoiceTranslation = false;
        if ((e_vt != null) && (e_vt.equals("1"))) {
            isVoiceTranslation = true;
        }

        // Preference failures are only logged; the connection still counts as successful.
        try {

            EMSharedPreference sp
            = SharedPreferencesManager.
            getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");

            EMSharedPreference.EMEditer editor = sp.edit();

            EMSharedPreference sp_userInfo
            = SharedPreferencesManager.
            getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");

            EMSharedPreference.EMEditer editor_userInfo = sp_userInfo.edit();

            // The value is 1 only when the server sends neither e_apov nor e_eav.
            if (apov == null && eav == null) {
                editor.putInt("under_v0110_server", 1);
            } else {
                editor.putInt("under_v0110_server", 0);
            }

            editor.putInt("e_lo", lo);
            editor.putInt("e_ls", ls);
            editor.putInt("isPrintableBrother", bro);
            editor.putInt("isPrintableAirprint", air);
            editor.putInt("isSecurePrint", sec);
            editor.putString("e_appvup", e_appvup);
            editor.putString("e_backkey", e_backkey);
            // The server's e_cauth replaces the certificate flag that the next connect() reads.
            editor.putBoolean("clientCertificateEnable", isCilentAuth);
            editor.putBoolean("pushEnable", isPush);
            editor.putBoolean("ldapEnable", isLdap);

            // When LDAP is on and no AES key is stored, a key the user typed in is moved into
            // upAESKey and the input slot is cleared.
            if (isLdap && sp.getString("upAESKey", "").length() == 0 && sp.getString("upAESKeyUserInput", "").length() != 0) {
                editor.putString("upAESKey", sp.getString("upAESKeyUserInput", ""));
                editor.putString("upAESKeyUserInput", "");
            }

            editor.putBoolean("voice_translation", isVoiceTranslation);
            editor.putString("relay", rDomain);
            editor.putString("manager", mDomain);
            // The controller domain passed to the constructor goes into a separate user-info
            // store, committed before the main preferences.
            editor_userInfo.putString("controller", domain);
            editor_userInfo.commit();

            editor.commit();
            Log.d(TAG, "[msg] e_lo=" + lo + " e_ls=" + ls);

            // バージョン情報及びオプション情報をログに出力
            Log.d(TAG, "CRSC0001", "[/ac" +
                    "] e_pv=" + pv +
                    ", e_av=" + av +
                    ", e_sv=" + sv +
                    ", e_mv=" + mv +
                    ", e_apov=" + apov +
                    ", e_eav=" + eav +
                    ", e_lo=" + lo +
                    ", e_ls=" + ls +
                    ", e_prb=" + bro +
                    ", e_pra=" + air +
                    ", e_prs=" + sec);

        } catch (Exception e) {
            Log.e(TAG, "CRSC0002", e.toString());
        }

        // 端末ID取得処理はAndroid6.0以上且つ初回接続且つ端末IDが無い場合に実施する
        if (android.os.Build.VERSION.SDK_INT >= 23 && fst.equals("1") && TerminalID.getTID() == null) {
            if (e_tid == null || e_tid.length() == 0) {
                throw new AuthenticationException("", 22);

            } else if (TerminalID.outputTerminalID(e_tid) == false) {
                throw new AuthenticationException("", 23);

            } else {
                TerminalID.readTerminalID();
            }
        }

        // true is the only return value; every failure is reported by an exception.
        return true;
    }

    /**
     * Null until requestConnection has succeeded on this instance.
     */
    public String getManagerDomain() {
        Log.d(TAG, "[Called] getManagerDomain()");

        return mDomain;
    }

    public String getRelayDomain() {
        Log.d(TAG, "[Called] getRelayDomain()");

        return rDomain;
    }

    public String getSessionId() {
        Log.d(TAG, "[Called] getSessionId()");

        return sessionId;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    /**
     * Opens a connection to the request path but sends nothing, and always returns false.
     */
    public boolean relayConnection() throws IOException {
        Log.d(TAG, "[Called] relayConnection()");

        strurl = getURL(KAISAKU_RELAY_PATH_AgentRequestAction);

        connect();

        return false;
    }

    /**
     * Unlike requestConnection, interruption does not abort: the result becomes false but the
     * request is still sent. true is returned only for a 200 status with e_result "0". The session
     * ID passed in goes out as e_sid.
     */
    public boolean disconnectConnection(String sId) throws IOException {
        Log.d(TAG, "[Called] disconnectConnection()");

        boolean result = true;

        strurl = getURL(KAISAKU_RELAY_PATH_AgentDisonnectAction);

        String crid = ArrayUtil.getCrid();

        // Adds the stored crid to the URL only when ArrayUtil holds one.
        if (crid != null) {
            strurl = strurl + "?" + E_CRID_KEY + "=" + crid;
        }

        Log.d(TAG, "[msg] url=" + strurl);
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter getURL()");

        if (interrupted) {
            result = false;
        }

        connect();
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter connect()");

        if (interrupted) {
            result = false;
        }

        con.setRequestProperty(REQUEST_HEADER_NAME_SID, sId);
        con.setRequestProperty(REQUEST_HEADER_NAME_HASH, strhash);
        con.setRequestProperty(REQUEST_HEADER_NAME_TEMP, strtmp);

        con.setRequestMethod("POST");

        con.connect();
        Log.d(TAG, "[msg] connect OK");
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter setRequestProperty()");

        if (interrupted) {
            result = false;
        }

        int status = con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);

        if (status == HttpURLConnection.HTTP_OK) {
            String header = con.getHeaderField("e_result");
            Log.d(TAG, "[msg] header:" + header);

            if ((header == null) || (!(header.equals(RESPONSE_HEADER_VALUE_ZERO)))) {
                result = false;
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns null for a non-200 status or a missing e_result, and the e_url header (possibly
     * null) when e_result is "1". For "0" it returns "" or, if interrupted earlier, null. Any
     * other code gives "", even after an interruption.
     */
    public String updateApplication(String ver) throws IOException {
        Log.d(TAG, "[Called] updateApplication()");

        String result;

        strurl = getURL(KAISAKU_RELAY_PATH_AppUpdate);

        String crid = ArrayUtil.getCrid();

        if (crid != null) {
            strurl = strurl + "?" + E_CRID_KEY + "=" + crid;
        }

        Log.d(TAG, "[msg] url=" + strurl);

        result = "";

        connect();
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter connect()");

        // Interruption only changes the result value; the request is still sent.
        if (interrupted) {
            result = null;
        }

        con.setRequestProperty(REQUEST_HEADER_NAME_APP, ver);
        con.setRequestProperty(REQUEST_HEADER_NAME_HASH, strhash);
        con.setRequestProperty(REQUEST_HEADER_NAME_TEMP, strtmp);
        con.setRequestMethod("POST");

        con.connect();
        Log.d(TAG, "[msg] connect OK");
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter setRequestProperty()");

        if (interrupted) {
            result = null;
        }

        int status = con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);

        if (status == HttpURLConnection.HTTP_OK) {
            String header = con.getHeaderField("e_result");
            Log.d(TAG, "[msg] header:" + header);

            if (header == null) {
                result = null;
            } else if (header.equals(RESPONSE_HEADER_VALUE_UPDATE)) {
                result = con.getHeaderField("e_url");
            } else if (!header.equals(RESPONSE_HEADER_VALUE_ZERO)) {
                result = "";
            }

        } else {
            result = null;
        }

        return result;
    }

    /**
     * Raises the interrupted flag before closing con, so a request method running on this instance
     * stops or reports failure at its next check. Errors from closing are logged and ignored.
     */
    @Override
    public void disconnect() throws IOException {
        Log.d(TAG, "[Called] disconnect()");

        Log.d(TAG, "[msg] interrupted = true;");

        interrupted = true;

        Log.d(TAG, "[msg] con=" + (con));

        if (con != null) {
            try {
                Log.d(TAG, "[msg] con.disconnect();");
                con.disconnect();
            } catch (Exception ignore) {
                Log.e(TAG, "CRSC0003", "[ignore]" + ignore.toString());
            }
        }
    }

    /**
     * Interruption throws InterruptedException at any of the three checks. Otherwise true is
     * returned only for a 200 status with e_result "0", and false for every other response.
     */
    public boolean lockAccount(String cid, String uid, String guid) throws IOException, InterruptedException {
        Log.d(TAG, "[Called] lockAccount(cid=" + cid + ", uid=" + uid + ", guid=" + guid + ")");

        boolean result = false;

        strurl = getURL(KAISAKU_MANAGER_PATH_LockAccount);

        String crid = ArrayUtil.getCrid();

        if (crid != null) {
            strurl = strurl + "?" + E_CRID_KEY + "=" + crid;
        }

        Log.d(TAG, "[msg] url=" + strurl);
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter getURL()");

        if (interrupted) {
            throw new InterruptedException();
        }

        connect();
        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter connect()");

        if (interrupted) {
            throw new InterruptedException();
        }

        con.setRequestProperty(REQUEST_HEADER_NAME_CID, cid);
        con.setRequestProperty(REQUEST_HEADER_NAME_UID, uid);
        con.setRequestProperty(REQUEST_HEADER_NAME_GUID, guid);
        con.setRequestProperty(REQUEST_HEADER_NAME_HASH, strhash);
        con.setRequestProperty(REQUEST_HEADER_NAME_TEMP, strtmp);

        con.setRequestMethod("POST");

        con.connect();
        Log.d(TAG, "[msg] connect OK");

        Log.d(TAG, "[msg] interrupted==" + interrupted + " afeter setRequestProperty()");

        if (interrupted) {
            throw new InterruptedException();
        }

        int status = con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);

        if (status == HttpURLConnection.HTTP_OK) {
            String header = con.getHeaderField("e_result");
            Log.d(TAG, "[msg] header:" + header);

            if (header != null && header.equals("0")) {
                result = true;
            }

        } else {
            result = false;
        }

        return result;

    }

}
