/*
 * Talks to a management server with HTTP POST requests sent through a relay connection, one
 * request per method call. Most request methods set this.url from a fixed /km path plus the
 * contractor ID, call connect() for a fresh connection and add request headers. They then read the
 * status code, the response headers and sometimes a line-based body into a result object, turning
 * server result codes into AuthenticationException with numeric codes. State links the calls:
 * every request replaces con and url, authentication stores the offline, dialog and key values,
 * and getEntryUrlList saves a timeout in shared preferences that getPageInfo later applies.
 * getPageInfo keeps the body's first line in responseBody and unpacks the rest as a ZIP archive
 * into app storage, while disconnect() raises the interrupted flag that authentication checks
 * between its steps.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import android.app.Activity;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.SendSettingInfo;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * Each request method overwrites the inherited con and this url, so calls on one instance have to
 * run one after another. disconnect() sets a flag that authentication polls, so it can be called
 * from another thread to stop that request.
 */
public class ConnectManagerServerClient extends ConnectClient
{
    private static final String TAG = "ConnectManagerServerClient";

    /**
     * Every path ends in a slash because callers append the contractor ID directly: the
     * GetLockInfo path plus "C01" gives "/km/GetLockInfo/C01", which is passed to getURL to form
     * the request URL.
     */
    private static final String KBMANAGER_CONTEXT				= "/km";
    private static final String KAISAKU_MANAGER_PATH_Authentication		= KBMANAGER_CONTEXT + "/Authentication/";
    private static final String KAISAKU_MANAGER_PATH_GetEntryUrlList	= KBMANAGER_CONTEXT + "/GetEntryUrlList/";
    private static final String KAISAKU_MANAGER_PATH_GetPageInfo		= KBMANAGER_CONTEXT + "/GetPageInfo/";
    private static final String KAISAKU_MANAGER_PATH_GetSendSetting		= KBMANAGER_CONTEXT + "/GetSendSetting/";
    private static final String KAISAKU_MANAGER_PATH_GetAccessInfo		= KBMANAGER_CONTEXT + "/GetAccessInfo/";
    private static final String KAISAKU_MANAGER_PATH_GetLockInfo		= KBMANAGER_CONTEXT + "/GetLockInfo/";
    private static final String KAISAKU_MANAGER_PATH_GetApplicallWhitelist	    = KBMANAGER_CONTEXT + "/GetApplicallWhitelist/";
    private static final String KAISAKU_MANAGER_PATH_GetExternalPageInfo	= KBMANAGER_CONTEXT + "/GetExternalPageInfo/";
    private static final String KAISAKU_MANAGER_PATH_SendPushInfo		    = KBMANAGER_CONTEXT + "/SendPushInfo/";
    private static final String KAISAKU_MANAGER_PATH_CheckAccount		= KBMANAGER_CONTEXT + "/CheckAccount/";
    private static final String KAISAKU_MANAGER_PATH_GetOptionSetting   = KBMANAGER_CONTEXT + "/GetOptionSetting/";
    private static final String KAISAKU_MANAGER_PATH_ChangePassword		= KBMANAGER_CONTEXT + "/ChangePassword/";
    private static final String KAISAKU_MANAGER_PATH_SetDataupdateDate  = KBMANAGER_CONTEXT + "/SetDataupdateDate/";

    /**
     * The user ID goes out as e_ui for most calls but as e_uid (REQUEST_HEADER_NAME_UID) for
     * sendPushInfo and sendDataupdateDate, so the two names are not interchangeable.
     */
    private static final String REQUEST_HEADER_NAME_CI = "e_ci";
    private static final String REQUEST_HEADER_NAME_CP = "e_cp";
    private static final String REQUEST_HEADER_NAME_UI = "e_ui";
    private static final String REQUEST_HEADER_NAME_UP = "e_up";
    private static final String REQUEST_HEADER_NAME_TI = "e_ti";
    private static final String REQUEST_HEADER_NAME_UID= "e_uid";
    private static final String REQUEST_HEADER_NAME_VAL= "e_val";
    private static final String REQUEST_HEADER_NAME_AESUP= "e_aesup";
    /**
     * Empty value sent with the e_pl header by getAccessInfo.
     */
    private static final String REQUEST_HEADER_VALUE_NONE = "";

    /**
     * Several of these share a string: "0" is both ZERO and OFF, and "1" is both ON and CID_ERROR.
     * The meaning depends on which header is being tested, e_au for result codes or e_of and e_afl
     * for on/off flags.
     */
    private static final String RESPONSE_HEADER_VALUE_ZERO = "0";
    private static final String RESPONSE_HEADER_VALUE_ON = "1";
    private static final String RESPONSE_HEADER_VALUE_OFF = "0";
    private static final String RESPONSE_HEADER_VALUE_CID_ERROR = "1";
    private static final String RESPONSE_HEADER_VALUE_CPASS_ERROR = "2";
    private static final String RESPONSE_HEADER_VALUE_UID_ERROR = "3";
    private static final String RESPONSE_HEADER_VALUE_ACCOUNT_LOCK = "4";
    private static final String RESPONSE_HEADER_VALUE_UPASS_ERROR = "5";
    private static final String RESPONSE_HEADER_VALUE_TI_NO_MATCH = "6";
    private static final String RESPONSE_HEADER_VALUE_TI_USE_ATHER_USER = "7";
    private static final String RESPONSE_HEADER_VALUE_EXPIRATION_DATE_ERROR = "8";
    private static final String RESPONSE_HEADER_VALUE_PASSWORD_POLICY_ERROR = "9";
    private static final String RESPONSE_HEADER_VALUE_SYSTEM_ERROR = "99";
    private static final String RESPONSE_HEADER_VALUE_GET_INFO_ERROR = "9999";

    /**
     * Old and new password header names, used only by changePassword.
     */
    private static final String REQUEST_HEADER_NAME_BP = "e_bp";
    private static final String REQUEST_HEADER_NAME_AP = "e_ap";

    /**
     * Request URL for the next connect(); each request method assigns it first because connect()
     * reads it.
     */
    private String url = null;
    /**
     * Changed only by authentication, and only when the e_of header is present; otherwise it keeps
     * its previous value, which is false for a new instance.
     */
    private boolean useoffline = false;
    private boolean useAuthDialog = false;
    /**
     * Key string from the e_aek header of the last successful authentication, or empty when that
     * header was absent.
     */
    private String upAESKey = "";
    /**
     * Bytes of the response body's first line as stored by getPageInfo, without the line break,
     * and read by getFileList() and getZipContents(). Stays null until a getPageInfo response with
     * status 200 and a non-empty body arrives.
     */
    private byte[] responseBody = null;

    /**
     * コンストラクタ
     * @param domain メインURLのドメイン名
     */
    public ConnectManagerServerClient(String domain) throws IOException {
        Log.d(TAG, "[Called] ConnectManagerServerClient(domain=" + domain + ")");

        // Only stores the scheme and domain in base-class fields; nothing touches the network
        // until a request method calls connect().
        protocol = "http://";
        this.domain = domain;
    }

    /**
     * 接続
     * @throws IOException
     */
    @Override
    void connect() throws IOException {
        Log.d(TAG, "[Called] connect()");

        // Creates a new connection for the current this.url and replaces any previous con, so url
        // must be set before calling. HttpURLConnection opens the socket only on connect() or
        // getResponseCode(), which is why callers can still add request headers and timeouts after
        // this method returns.
        this.con = ConnectionViaRelayServerProvider.getRelayServerConnection(this.url);
        this.con.setRequestMethod("POST");
        this.con.setDoInput(true);

        String userAgentValue = KaisakuBrowserActivity.getAgentHeader();
        EMAgentSettings.setUserAgentValue(userAgentValue);
        this.con.setRequestProperty("User-Agent", userAgentValue);
    }

    /**
     * 認証
     * @param ci			契約者ID
     * @param cp			契約パスワード
     * @param ui			ユーザID
     * @param up			ユーザパスワード
     * @param aesup         ユーザパスワード（暗号化）
     * @return				成功時はtrue
     * @throws IOException
     * @throws EMException
     * @throws InterruptedException
     */
    public boolean authentication(String ci, String cp, String ui, String up, String ti, String aesup) throws IOException, EMException, InterruptedException {

        Log.d(TAG, "[Called] authentication(ci=" + ci + ", ui=" + ui + ", ti=" + ti + ")");

        // Never set to false: the method either returns true or ends with an exception, so callers
        // learn the reason for a failure from the AuthenticationException code.
        boolean result = true;

        this.url = this.getURL(KAISAKU_MANAGER_PATH_Authentication + ci);
        Log.d(TAG, "[msg] url==" + this.url);

        //スレッドの割り込み
        Log.d(TAG, "[msg] interrupted==" + this.interrupted + " afeter getURL()");
        // The interrupted flag is set by disconnect(), possibly from another thread. Checking it
        // after each step (URL building, connection setup, sending, header parsing) turns a cancel
        // into InterruptedException instead of going on with a closed connection.
        if (this.interrupted) {
            throw new InterruptedException();
        }

        this.connect();

        //スレッドの割り込み
        Log.d(TAG, "[msg] interrupted==" + this.interrupted + " afeter connect()");
        if (this.interrupted) {
            throw new InterruptedException();
        }

        // All request headers have to be added before con.connect() below, because
        // HttpURLConnection rejects setRequestProperty with IllegalStateException once it is
        // connected.
        this.con.setRequestProperty(REQUEST_HEADER_NAME_CI, ci);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_CP, cp);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_UP, up);
        String sendTi = ti;
        // From API level 23 the ti argument is ignored and TerminalID.getTID() is sent instead;
        // below that level the caller's ti is passed through unchanged.
        if(Build.VERSION.SDK_INT >= 23) {
            sendTi = TerminalID.getTID();    //Android Ver6対応
        }
        this.con.setRequestProperty(REQUEST_HEADER_NAME_TI, sendTi);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_VAL, "1");
        this.con.setRequestProperty(REQUEST_HEADER_NAME_AESUP, aesup);

        this.con.connect();

        //スレッドの割り込み
        Log.d(TAG, "[msg] interrupted==" + this.interrupted + " afeter setRequestProperty()");
        if (this.interrupted) {
            throw new InterruptedException();
        }

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        // An HTTP status other than 200 and a missing e_au header both end with code 5.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        String header = con.getHeaderField("e_au");
        Log.d(TAG, "[msg] header==" + header);
        if (header == null) {
            throw new AuthenticationException(null, 5);
        }
        // Maps the e_au result to an exception code: "1"→9, "2"→10, "3"→11, "4"→6, "5"→12, "6"→7,
        // "7"→15, "8"→13, "99"→5. Only "0" lets the method go on; a value such as "9" has no
        // branch of its own and falls into the last test, giving code 2.
        if (header.equals(RESPONSE_HEADER_VALUE_CID_ERROR)) {
            throw new AuthenticationException(null, 9);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_CPASS_ERROR)) {
            throw new AuthenticationException(null, 10);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_UID_ERROR)) {
            throw new AuthenticationException(null, 11);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_ACCOUNT_LOCK)) {
            throw new AuthenticationException(null, 6);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_UPASS_ERROR)) {
            throw new AuthenticationException(null, 12);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_TI_NO_MATCH)) {
            throw new AuthenticationException(null, 7);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_TI_USE_ATHER_USER)) {
            throw new AuthenticationException(null, 15);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_EXPIRATION_DATE_ERROR)) {
            throw new AuthenticationException(null, 13);
        }
        else if (header.equals(RESPONSE_HEADER_VALUE_SYSTEM_ERROR)) {
            throw new AuthenticationException(null, 5);
        }
        else if (!header.equals(RESPONSE_HEADER_VALUE_ZERO)) {
            throw new AuthenticationException(null, 2);
        }
        Log.d(TAG, "[msg] interrupted==" + this.interrupted + " afeter getHeaderField(e_au)" + Thread.currentThread().getId());
        //スレッドの割り込み
        if (this.interrupted) {
            throw new InterruptedException();
        }
        // e_of is optional, and when absent useoffline stays as it was. When present it must be
        // "1" or "0"; any other value fails with code 5 even though e_au already reported success.
        String offline = this.con.getHeaderField("e_of");
        if (offline != null) {
            if (offline.equals(RESPONSE_HEADER_VALUE_ON)) {
                this.useoffline = true;
            }
            else if (offline.equals(RESPONSE_HEADER_VALUE_OFF)) {
                this.useoffline = false;
            }
            else {
                throw new AuthenticationException(null, 5);
            }
        }
        // Unlike e_of, e_afl is required: a missing header or a value other than exactly "0" or
        // "1" gives code 5.
        String authDialog = this.con.getHeaderField("e_afl");
        Log.d(TAG, "[msg] authDialog==" + authDialog);
        if (authDialog == null) {
            throw new AuthenticationException(null, 5);
        }
        else if (authDialog.equals(RESPONSE_HEADER_VALUE_ON)) {
            this.useAuthDialog = true;
        }
        else if (authDialog.equals(RESPONSE_HEADER_VALUE_OFF)) {
            this.useAuthDialog = false;
        }
        else {
            throw new AuthenticationException(null, 5);
        }

        // getHeaderField returns null for a missing header; turning that into "" means
        // getupAESKey() returns a string rather than null.
        this.upAESKey = this.con.getHeaderField("e_aek");
        if( this.upAESKey == null ){
            this.upAESKey = "";
        }

        Log.d(TAG, "CMSC0001", "[/Authentication/] e_au=" + header + ", e_of=" + offline + ", e_afl=" + authDialog);
        return result;
    }
    /**
     * Package-private accessor for the flag set by the last authentication; it returns false if no
     * authentication has set it.
     */
    boolean useOffline() {
        return this.useoffline;
    }
    public boolean useAuthDialog() {
        return this.useAuthDialog;
    }
    public String getupAESKey() {
        return this.upAESKey;
    }

    /**
     * 公開URLのリスト情報を取得する
     * @param ci		        契約者ID
     * @param ui	            ユーザID
     * @return	EntryPageList	公開URL情報のリスト
     * @throws IOException
     * @throws EMException
     */
    public EntryPageList getEntryUrlList(String ci, String ui) throws IOException, EMException {
        Log.d(TAG, "[Called] getEntryUrlList(ui=" + ui + ")");
        // Sends only the user ID header; the contractor ID travels in the URL path.
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetEntryUrlList + ci);
        this.connect();
        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        // e_pv is mandatory and becomes the list's version; a missing header gives code 5 before
        // the body is read.
        String version = this.con.getHeaderField("e_pv");
        Log.d(TAG, "[msg] version==" + version);
        if (version == null) {
            throw new AuthenticationException(null, 5);
        }

        // The page-info timeout arrives with this response and is persisted through
        // setPageInfoTimeout so that a later getPageInfo can apply it. An absent or empty header
        // stores 0, which getPageInfo treats as no custom timeout.
        String e_pito = this.con.getHeaderField("e_pito");
        if(e_pito == null || e_pito.length() == 0) {
            setPageInfoTimeout("0");
        } else {
            setPageInfoTimeout(e_pito);
        }

        // The body is read as text in the platform default charset, one entry per line.
        InputStream is = this.con.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        EntryPageList result = new EntryPageList(version);
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[msg] line==" + line);
            // A line needs exactly four comma-separated tokens, which are passed to addEntryPage
            // in order; other lines are skipped silently. StringTokenizer drops empty fields, so
            // "p1,,x,y" yields three tokens and is skipped, and "p1,a,b,c,d" yields five and is
            // skipped too.
            StringTokenizer st = new StringTokenizer(line, ",");
            if (st.countTokens() == 4)
            {
                result.addEntryPage(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken());
            }
        }
        Log.d(TAG, "CMSC0002", "[/GetEntryUrlList/] e_pv=" + version);
        return result;
    }

    /**
     * 公開ページ情報を取得する
     * @param entrypage				公開ページ情報
     * @param ci					契約者ID
     * @return EntryPageInfo		公開ページ情報
     * @throws IOException
     * @throws EMException
     */
    public EntryPageInfo getPageInfo(Activity activity, EntryPageInfo entrypage, String ci) throws IOException, EMException {
        Log.d(TAG, "getPageInfo(EntryPageInfe=" + entrypage + ")");
        // Stays null when the status is not 200; in that case this method returns null where the
        // other request methods throw.
        EntryPageInfo result = null;
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetPageInfo + ci);
        this.connect();

        // Page ID and visibility come from the caller's entry, and both headers must be set before
        // getResponseCode() sends the request.
        this.con.setRequestProperty("e_pi", entrypage.getId());
        this.con.setRequestProperty("e_hf", entrypage.getVisible());

        // Timeouts also have to be set before getResponseCode() connects. The stored value is used
        // in milliseconds, as both setters expect, and 0 leaves the connection's default timeouts
        // in place.
        int timeout = getPageInfoTimeout();
        if (timeout > 0) {
            this.con.setConnectTimeout(timeout);
            this.con.setReadTimeout(timeout);
        }

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status == HttpURLConnection.HTTP_OK) {
            String version = this.con.getHeaderField("e_pv");
            Log.d(TAG, "[msg] version==" + version);
            if (version == null) {
                throw new AuthenticationException(null, 5);
            }
            String title = this.con.getHeaderField("e_pt");
            Log.d(TAG, "[msg] title==" + title);
            if (title == null) {
                throw new AuthenticationException(null, 5);
            }
            // The title header is percent-encoded text in the MS932 charset, and decoding turns it
            // into a Java string. Version, title and URL are all required, and each gives code 5
            // when missing.
            title = URLDecoder.decode(title, "MS932");
            String url = this.con.getHeaderField("e_pu");
            Log.d(TAG, "[msg] url==" + url);
            if (url == null) {
                throw new AuthenticationException(null, 5);
            }
            // e_pru is optional and may be stored as null.
            String rdUrl = this.con.getHeaderField("e_pru");
            Log.d(TAG, "[msg] rdUrl==" + rdUrl);

            // The new info keeps the caller's ID, default flag and visibility, and takes its
            // version, title and URLs from this response.
            result = new EntryPageInfo(entrypage.getId(), version, entrypage.getDefaultFlg(), entrypage.getVisible());
            result.setTitle(title);
            result.setUrl(url);
            result.setRDUrl(rdUrl);
            // The body is laid out as a file-list line, a blank line, then a ZIP archive. The
            // first line goes into bout and then responseBody; everything after the separator is
            // written to contents.tmp and unpacked from there.
            BufferedInputStream bis = new BufferedInputStream(this.con.getInputStream());

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] byte_buf = new byte[1024];
            int readEndLength = 0;
            boolean isRead = false;
            boolean pathEnd = false;
            int i;
            int n;
            int j;
            Log.w(TAG,"read InputSteam");
            // 先頭行（ファイルリスト）を改行コードまで読み込む
            while ((n = bis.read(byte_buf)) != -1) {
                isRead = true;
                for (i = 0; i < n; i++) {
                    if((byte_buf[i] == '\r') || (byte_buf[i] == '\n')) {
                        readEndLength = n;
                        n = i;
                        pathEnd = true;
                        break;
                    }
                }
                bout.write(byte_buf, 0, n);
                if(pathEnd == true)
                    break;
            }
            // isRead is false when the body is empty; no file list or contents are set then, and
            // the result carries only the header values.
            if (isRead) {
                String tmpFile = activity.getFilesDir() + "/contents.tmp";
                try {
                    this.responseBody = bout.toByteArray();

                    FileOutputStream resFileOut = new FileOutputStream(tmpFile);

                    boolean pointEnd = false;
                    // i starts on the first break character. Unless that is the chunk's last byte,
                    // the separator is taken to be two breaks of the same style: CRLF CRLF skips 4
                    // bytes, and LF LF or CR CR skips 2. For a 100-byte chunk
                    // "a.html,b.css\r\n\r\nPK..." the break is at 12, so i becomes 16 and bytes 16
                    // to 99 go to the temp file.
                    i = n;
                    if(i != (readEndLength -1)) {
                        boolean isCRLF = false;
                        if( (byte_buf[i] == '\r') && (byte_buf[i+1] =='\n') ) {
                            isCRLF = true;
                        }
                        // 区切りの改行コードを読み飛ばす
                        if (isCRLF == true) {
                            i+=4;
                        } else {
                            i+=2;
                        }
                        // If skipping lands exactly at the chunk end, the ZIP starts with the next
                        // read. If it lands past the end, pointEnd stays false and the loop below
                        // drops the separator bytes that spilled into the next chunk.
                        if( i < readEndLength){
                            resFileOut.write(byte_buf,i,(readEndLength -i));
                            pointEnd = true;
                        } else if(i == readEndLength) {
                            pointEnd = true;
                        }
                    }
                    // Reads further chunks and skips every leading CR or LF byte until the first
                    // other byte, then writes from there. This path also runs when no break was
                    // found at all; the stream is then already exhausted, i and n become 0, and
                    // the write below copies nothing.
                    if (pointEnd == false) { //file read
                        while(pointEnd == false){
                            n = bis.read(byte_buf);
                            if (n == -1) {
                                i = n = 0;
                                break;
                            }
                            for (j = 0; j < n; j++) {
                                if((byte_buf[j] == '\r') || (byte_buf[j] == '\n')) {
                                } else {
                                    pathEnd = true;
                                    i = j;
                                    pointEnd = true;
                                    break;
                                }
                            }
                        }
                        resFileOut.write(byte_buf,i,n - i);
                    }
                    // Copies the rest of the stream unchanged, and the streams are closed here so
                    // the temp file is complete before it is read back.
                    while ((n = bis.read(byte_buf)) != -1) {
                        resFileOut.write(byte_buf, 0, n);
                    }
                    resFileOut.close();
                    bout.close();
                    bis.close();

                    // Splits the first line on commas into the file list. A first line with no
                    // names gives null, and then no list is set.
                    String[] filelist = this.getFileList(new String(this.responseBody));
                    if (filelist != null) {
                        for(i=0;i<filelist.length;i++)
                            Log.w(TAG,"filelist[" + i + "]:" + filelist[i]);
                        result.setFileList(filelist);
                    }

                    File entryPageDir = new File(activity.getFilesDir(), entrypage.getId());
                    // An existing folder for this page ID is moved to OfflineContentsBackup/<id>
                    // before unpacking, so the new archive is written into a fresh directory.
                    if(entryPageDir.exists()) {
                        // Offline Contentを上書きする前に退避する
                        File backupDir = new File(activity.getFilesDir(),"OfflineContentsBackup");
                        if(!backupDir.exists()) {
                            backupDir.mkdir();
                        }
                        File backupDirCI = new File(backupDir, entrypage.getId());
                        entryPageDir.renameTo(backupDirCI);
                    }
                    // Unpacks the temp file into the page directory. A failed unpack reaches the
                    // caller only as the result's version cleared to "".
                    FileInputStream contentsStream = new FileInputStream(tmpFile);
                    if (contentsStream != null) {
                        Log.w(TAG,"storeContents()");
                        if( !this.storeEntryPageContents(activity, contentsStream, entryPageDir) ){
                            result.setVersion("");
                        }
                    }
                    contentsStream.close();
                } finally {
                    File contents = new File(tmpFile);
                    if(contents.exists()) {
                        contents.delete();
                    }
                }
            }

            Log.d(TAG, "CMSC0003", "[/GetPageInfo/] e_pv=" + version + ", e_pt=" + title + ", e_pu=" + url);
        }
        return result;
    }

    /**
     * Deletes the plain files in path, recurses into subdirectories that are not empty, then
     * deletes path itself. listFiles() has to return an array, so path must be an existing
     * directory.
     */
    private void	deleteDirectory(File path)
    {
        Log.d(TAG, "deleteDirectory() path:" + path);
        File[]	list = path.listFiles();

        for(int i = 0 ; i < list.length ; i++)
        {
            if(list[i].isDirectory()) {
                File[]	list_tmp = list[i].listFiles();
                if (list_tmp.length != 0) {
                    deleteDirectory(list[i]);
                }
            } else {
                list[i].delete();
            }
        }
        path.delete();
    }

    /**
     * Extracts each ZIP entry from is into entryPageDir and returns false instead of throwing when
     * anything fails, including a rejected entry name. Files extracted before a failure stay in
     * place, and the caller owns is and closes it.
     */
    private boolean storeEntryPageContents(Activity activity, InputStream is, File entryPageDir) {
        Log.d(TAG, "storeEntryPageContents");
        boolean result = true;
        ZipInputStream zin = null;

        try {
            zin = new ZipInputStream(new BufferedInputStream(is));
            // basePath is canonical so the per-entry check compares resolved paths; this works
            // even when the directory does not exist yet because it was moved to the backup.
            String basePath = entryPageDir.getCanonicalPath();

            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                Log.w(TAG,"entry:" + entry.getName());

                File entryFile = new File(name);
                File file = new File(entryPageDir, entryFile.getPath());
                String filePath = file.getCanonicalPath();
                // Each entry is resolved against entryPageDir, and its canonical path must equal
                // basePath or lie under basePath plus a separator. An entry such as "../x.html"
                // resolves outside and aborts the whole extraction; requiring the separator also
                // rejects a sibling such as "<id>2/x" that merely shares the prefix.
                if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                    throw new IOException("Invalid zip entry: " + name);
                }
                // Parent directories are created on demand, which also creates entryPageDir itself
                // for the first entry.
                File subdir = file.getParentFile();
                if (!subdir.exists()) {
                    subdir.mkdirs();
                }
                // Names ending in "/" are directory entries and only get their parent created. Any
                // other entry is copied until the ZipInputStream reports the end of that entry
                // with -1.
                if (!name.endsWith("/")) {
                    byte[] bytes = new byte[1024];
                    BufferedInputStream binput = new BufferedInputStream(zin);
                    BufferedOutputStream boutput =
                        new BufferedOutputStream(new FileOutputStream(file));
                    int n;
                    while ((n = binput.read(bytes)) != -1) {
                        boutput.write(bytes, 0, n);
                    }
                    boutput.flush();
                    boutput.close();
                }
            }
            zin.closeEntry();

        } catch(Exception e) {
            Log.e(TAG, "CMSC0004", "ZIP " + e.toString());
            result = false;
        } finally {
            // closeEntry() is attempted again whatever happened, and its own failure is only
            // logged, so the boolean result is still returned.
            if(zin != null) {
                try {
                    zin.closeEntry();
                }catch(Exception e){
                    Log.e(TAG, "CMSC0005", "zin.closeEntry " + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * アクセス制御情報を取得する
     * @param ci			契約者ID
     * @param ui     		ユーザID
     * @return AccessInfo	アクセス制御情報
     * @throws IOException
     * @throws EMException
     */
    public AccessInfo getAccessInfo(String ci, String ui) throws IOException, EMException {
        Log.d(TAG, "[Called] getAccessInfo()");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetAccessInfo + ci);
        this.connect();

        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);
        this.con.setRequestProperty("e_pl", REQUEST_HEADER_VALUE_NONE);

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        // e_av is required and becomes the AccessInfo version.
        String version = this.con.getHeaderField("e_av");
        Log.d(TAG, "[msg] version==" + version);
        if (version == null) {
            throw new AuthenticationException(null, 5);
        }
        InputStream is = this.con.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        AccessInfo result = new AccessInfo(version);
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[msg] line==" + line);
            // The first token selects the rule type: relay_d lines pass two more tokens to
            // addAllowedDomain, relay_u lines pass one token to addAllowedURL, and any other type
            // is ignored. A blank line has no first token, so nextToken() throws
            // NoSuchElementException out of the method; a relay_d line with fewer than three
            // tokens does the same.
            StringTokenizer st = new StringTokenizer(line, ",");
            String allowedclass = st.nextToken();
            if (allowedclass.equals("relay_d")) {
                result.addAllowedDomain(st.nextToken(), st.nextToken());
            }
            else if (allowedclass.equals("relay_u")) {
                result.addAllowedURL(st.nextToken());
            }
        }

        Log.d(TAG, "CMSC0006", "[/GetAccessInfo/] e_av=" + version);
        return result;
    }

    /**
     * ロック制御情報を取得する
     * @param ci			契約者ID
     * @param ui     		ユーザID
     */
    public LockInfo getLockInfo(String ci, String ui) throws IOException, EMException {

        Log.d(TAG, "[Called] getLockInfo(ci" + ci + ", ui=" + ui + ")");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetLockInfo + ci);
        this.connect();

        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);
        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        // e_sv is required. All the other lock headers are read first and checked below.
        String version = this.con.getHeaderField("e_sv");
        Log.d(TAG, "[msg] version==" + version);
        if (version == null) {
            throw new AuthenticationException(null, 5);
        }
        String count_str = this.con.getHeaderField("e_sc");
        String time_str = this.con.getHeaderField("e_st");
        String na_str = this.con.getHeaderField("e_na");
        String sa_str = this.con.getHeaderField("e_sa");
        String vs = this.con.getHeaderField("e_vs");
        String pl_str = this.con.getHeaderField("e_pl");
        String ms_str = this.con.getHeaderField("e_ms");
        String kt_str = this.con.getHeaderField("e_kt");
        String hm_str = this.con.getHeaderField("e_hm");
        String multiWindow = this.con.getHeaderField("e_mlt");
        String printOnMenu = this.con.getHeaderField("e_pr");
        String mediaEncrypt = this.con.getHeaderField("e_me");
        String cr_str = this.con.getHeaderField("e_cr");

        // Code 5 is raised only when all four of e_sc, e_st, e_na and e_sa are missing. If just
        // some are missing, Integer.parseInt(null) further down throws NumberFormatException
        // instead.
        if (count_str == null && time_str == null && na_str == null && sa_str == null) {
            throw new AuthenticationException(null, 5);
        }

        // ヘッダが揃っていない場合は既定値を使う
        if (vs == null || pl_str == null || ms_str == null || kt_str == null || hm_str == null)
        {
            // The five values are defaulted as a group: if any one is missing, all five are
            // replaced, including those the server did send. For example, e_vs="2" with no e_hm
            // ends as vs "unknown" and pl, ms, kt and hm as 0.
            vs = "unknown";
            pl_str = "0";
            ms_str = "0";
            kt_str = "0";
            hm_str = "0";
        }

        // "0"/"1"以外の値は"0"として扱う
        if (cr_str == null
            || (!Objects.equals("0", cr_str) && !Objects.equals("1", cr_str))) {
            cr_str = "0";
        }

        // Missing multi-window and print flags default to 2, and missing media encryption to 0;
        // present values are used as sent, with no range check.
        if (multiWindow == null) {
            multiWindow = "2";
        }
        if (printOnMenu == null) {
            printOnMenu = "2";
        }
        if ( mediaEncrypt == null) {
            mediaEncrypt = "0";
        }

        // Every value must be a decimal integer; text such as "on" throws NumberFormatException,
        // which is not caught here.
        int count = Integer.parseInt(count_str);
        int time = Integer.parseInt(time_str);
        int na = Integer.parseInt(na_str);
        int sa = Integer.parseInt(sa_str);

        int pl = Integer.parseInt(pl_str);
        int ms = Integer.parseInt(ms_str);
        int kt = Integer.parseInt(kt_str);
        int hm = Integer.parseInt(hm_str);

        int mw = Integer.parseInt(multiWindow);
        int print = Integer.parseInt(printOnMenu);
        int me = Integer.parseInt(mediaEncrypt);
        int cr = Integer.parseInt(cr_str);

        // In the LockInfo arguments time (e_st) comes before count (e_sc), the reverse of the
        // order in which the headers are read.
        LockInfo result = new LockInfo(version, time, count, na, sa, vs, pl, ms, kt, hm, mw, print, me, cr);

        Log.d(TAG, "CMSC0007", "[/GetLockInfo/] e_sv=" + version + ", e_sc=" + count
            + ", e_st=" + time + ", e_na=" + na + ", e_sa=" + sa
            + ", e_mlt" + mw + ", e_pr=" + print + ", e_cr=" + cr_str);
        return result;
    }

    /**
     * Androidアプリケーションホワイトリストを取得する
     * @param ci		契約者ID
     * @return AppliInfo
     * @throws IOException
     * @throws EMException
     */
    public AppliInfo getAppWhiteList(String ci) throws IOException, EMException {
        Log.d(TAG, "[Called] getAppWhiteList(ci" + ci  + ")");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetApplicallWhitelist + ci);
        this.connect();

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        // e_apov is required and becomes the whitelist's version.
        String version = this.con.getHeaderField("e_apov");
        Log.d(TAG, "[msg] version==" + version);
        if (version == null) {
            throw new AuthenticationException(null, 5);
        }
        InputStream is = this.con.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        AppliInfo result = new AppliInfo(version);
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[msg] line==" + line);
            // The list ends at the first empty line, and lines after it are not read into the
            // result. Each other line is added whole as one allowed app.
            if(line.equals("")) {
                break;
            }
            result.addAllowedApp(line);
        }

        Log.d(TAG, "CMSC0012", "[/GetApplicallWhitelist/] e_apov=" + version);
        return result;
    }

    /**
     * 外部ブラウザホワイトリストを取得する
     * @param ci		契約者ID
     * @return ExtPageInfo
     * @throws IOException
     * @throws EMException
     */
    public ExtPageInfo getExtPageWhiteList(String ci) throws IOException, EMException {
        Log.d(TAG, "[Called] getExtPageWhiteList()");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetExternalPageInfo + ci);
        this.connect();

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        String version = this.con.getHeaderField("e_eav");
        Log.d(TAG, "[msg] version==" + version);
        if (version == null) {
            throw new AuthenticationException(null, 5);
        }
        // e_eas must be present and numeric; a missing header makes Integer.parseInt(null) throw
        // NumberFormatException rather than an AuthenticationException.
        String extPageSettingsStr = this.con.getHeaderField("e_eas");
        int extPageSettings = Integer.parseInt(extPageSettingsStr);

        InputStream is = this.con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        ExtPageInfo result = new ExtPageInfo(version);
        result.setExtPageSettings(extPageSettings);

        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[msg] line==" + line);
            // Same format as the access list but with external_d (two further tokens) and
            // external_u (one) as the types. Other types are ignored, and a blank line throws
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(line, ",");
            String allowedclass = st.nextToken();
            if (allowedclass.equals("external_d")) {
                result.addAllowedDomain(st.nextToken(), st.nextToken());
            }
            else if (allowedclass.equals("external_u")) {
                result.addAllowedURL(st.nextToken());
            }
        }

        Log.d(TAG, "CMSC0013", "[/GetExternalPageInfo/] e_eav=" + version + ", e_eas=" + extPageSettingsStr);
        return result;
    }

    /**
     * プッシュ情報を送信
     * @param ci 	    契約者ID
     * @param ui 		ユーザID
     * @param pushID	プッシュID
     * @throws IOException
     * @throws EMException
     */
    public void sendPushInfo(String ci, String ui, String pushID) throws IOException, EMException {
        Log.d(TAG, "[Called] sendPushInfo()");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_SendPushInfo + ci);
        this.connect();

        // The user ID is sent as e_uid here, not as e_ui.
        this.con.setRequestProperty(REQUEST_HEADER_NAME_UID, ui);
        this.con.setRequestProperty("e_pushid", pushID);
        // Failures here use code 19 rather than 5: a non-200 status, a missing e_result, or any
        // value other than "0" and "4". The literal "4" maps to code 6, and "0" returns normally.
        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 19);
        }
        String e_result = this.con.getHeaderField("e_result");
        Log.d(TAG, "[msg] e_result==" + e_result);
        if (e_result == null) {
            throw new AuthenticationException(null, 19);
        }
        if (e_result.equals("4")) {
            throw new AuthenticationException(null, 6);
        }
        else if (!e_result.equals(RESPONSE_HEADER_VALUE_ZERO)) {
            throw new AuthenticationException(null, 19);
        }
    }

    /**
     * データ更新日の反映を要求する
     * @param ci        契約者ID
     * @param ui        ユーザID
     */
    public void sendDataupdateDate(String ci, String ui) {
        Log.d(TAG, "[Called] sendPushInfo()");
        // Every failure, including a non-200 status, is only logged and the response headers are
        // not examined, so the caller gets no signal of whether the server applied the request.
        try {
            this.url = this.getURL(KAISAKU_MANAGER_PATH_SetDataupdateDate + ci);
            this.connect();
            this.con.setRequestProperty(REQUEST_HEADER_NAME_UID, ui);

            int status = this.con.getResponseCode();
            Log.d(TAG, "[msg] status==" + status);
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "CMSC0016", "sendPushInfo "+ " status" +status);
            }
        } catch (Exception e) {
            Log.e(TAG, "CMSC0017", e.toString());
        }
    }

    /**
     * ユーザ情報確認
     * @param ci		契約者ID
     * @param ui 		ユーザID
     * @param ti		端末ID
     * @return
     * @throws IOException
     * @throws EMException
     */
    public AuthenticationInfo checkAccount(String ci, String ui, String ti) throws IOException, EMException {
        Log.d(TAG, "[Called] checkAccount(ci=" + ci + ", ui=" + ui + ", ti=" + ti +")");
        // Sends the contractor ID both in the path and as e_ci, plus the user and terminal IDs; no
        // password header is set.
        this.url = this.getURL(KAISAKU_MANAGER_PATH_CheckAccount + ci);
        this.connect();

        this.con.setRequestProperty(REQUEST_HEADER_NAME_CI, ci);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);
        String sendTi = ti;
        // As in authentication, API level 23 and above send TerminalID.getTID() in place of ti.
        if(Build.VERSION.SDK_INT >= 23) {
            sendTi = TerminalID.getTID();    //Android Ver6対応
        }
        this.con.setRequestProperty(REQUEST_HEADER_NAME_TI, sendTi);

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        // There are three outcomes by status: 200 parses the account details, 204 No Content ends
        // with code 8, and any other status ends with code 5.
        if (status == HttpURLConnection.HTTP_OK) {
            String auth = this.con.getHeaderField("e_au");
            Log.d(TAG, "[msg] header==" + auth);
            if (auth == null) {
                throw new AuthenticationException(null, 5);
            }
            // Same mapping as authentication for "1", "3", "4", "6", "7" and "99". "2", "5" and
            // "8" have no branch here, so they and any unknown value other than "0" reach the last
            // test and throw code 2 with a fixed message.
            if (auth.equals(RESPONSE_HEADER_VALUE_CID_ERROR)) {
                throw new AuthenticationException(null, 9);
            }
            else if (auth.equals(RESPONSE_HEADER_VALUE_UID_ERROR)) {
                throw new AuthenticationException(null, 11);
            }
            else if (auth.equals(RESPONSE_HEADER_VALUE_ACCOUNT_LOCK)) {
                throw new AuthenticationException(null, 6);
            }
            else if (auth.equals(RESPONSE_HEADER_VALUE_TI_NO_MATCH)) {
                throw new AuthenticationException(null, 7);
            }
            else if (auth.equals(RESPONSE_HEADER_VALUE_TI_USE_ATHER_USER)) {
                throw new AuthenticationException(null, 15);
            }
            else if (auth.equals(RESPONSE_HEADER_VALUE_SYSTEM_ERROR)) {
                throw new AuthenticationException(null, 5);
            }
            else if (!auth.equals(RESPONSE_HEADER_VALUE_ZERO)) {
                throw new AuthenticationException("認証に失敗しました。管理者にお問い合わせ下さい。", 2);
            }

            // Every value other than "0" has already thrown by this point, so the flag passed is
            // true whenever this line runs.
            AuthenticationInfo result = new AuthenticationInfo(auth.equals(RESPONSE_HEADER_VALUE_ZERO));

            String offline = this.con.getHeaderField("e_of");
            // Offline permission is set only for exactly "1"; a missing or different value leaves
            // the result's default.
            if (offline != null && offline.equals(RESPONSE_HEADER_VALUE_ON)) {
                result.setPermissionOffline(true);
            }

            // These versions are copied even when null, so anything comparing them has to allow
            // for missing headers.
            result.setEplVersion(this.con.getHeaderField("e_pv"));
            result.setAcessVersion(this.con.getHeaderField("e_av"));
            result.setLockVersion(this.con.getHeaderField("e_sv"));

            String mv = this.con.getHeaderField("e_mv");
            String lo_str  = this.con.getHeaderField("e_lo");
            String ls_str  = this.con.getHeaderField("e_ls");
            String isPrintBro  = this.con.getHeaderField("e_prb");
            String isPrintAir  = this.con.getHeaderField("e_pra");
            String isSecPrint  = this.con.getHeaderField("e_prs");
            String apov  = this.con.getHeaderField("e_apov");
            String eav = this.con.getHeaderField("e_eav");
            String e_appvup  = this.con.getHeaderField("e_appvup");
            String e_backkey = this.con.getHeaderField("e_backkey");
            String e_vt      = this.con.getHeaderField("e_vt");

            // The menu version and the lo and ls values are defaulted together when any of the
            // three is missing, and the three print flags below work the same way. For example,
            // e_mv present but e_ls missing gives mv "unknown" and lo and ls 0.
            if (mv == null || lo_str == null || ls_str == null) {
                mv = "unknown";
                lo_str  = "0";
                ls_str  = "0";
            }
            if (isPrintBro == null || isPrintAir == null || isSecPrint == null) {
                isPrintBro  = "0";
                isPrintAir  = "0";
                isSecPrint  = "0";
            }
            // Missing e_appvup and e_backkey default to "1", unlike the print flags above, which
            // default to 0.
            if (e_appvup == null) {
                e_appvup  = "1";
            }
            if (e_backkey == null) {
                e_backkey = "1";
            }
            result.setAppWhiteListVersion(apov);
            result.setExtPageWhiteListVersion(eav);
            result.setMenuVersion(mv);

            // Parsing happens before the preference write, so a non-numeric value throws
            // NumberFormatException out of the method and nothing is saved.
            int lo = Integer.parseInt(lo_str);
            int ls = Integer.parseInt(ls_str);
            int bro = Integer.parseInt(isPrintBro);
            int air = Integer.parseInt(isPrintAir);
            int sec = Integer.parseInt(isSecPrint);

            boolean isVoiceTranslation = false;
            // Voice translation is on only for exactly "1".
            if(e_vt != null && e_vt.equals("1")) {
                isVoiceTranslation = true;
            }

            // Server settings are persisted to shared preferences. Any failure here is only logged
            // and the AuthenticationInfo is still returned, so the stored values can differ from
            // what this response carried.
            try {
                EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                EMSharedPreference.EMEditer edit = sp.edit();
                edit.putInt("e_lo", lo);
                edit.putInt("e_ls", ls);
                // The legacy flag needs both whitelist versions to be absent; a server that sends
                // either one is stored as 0.
                if (apov == null && eav == null) { //バージョン0110以下相当
                    edit.putInt("under_v0110_server", 1);
                } else { //バージョン0111以上相当
                    edit.putInt("under_v0110_server", 0);
                }
                edit.putInt("isPrintableBrother", bro);
                edit.putInt("isPrintableAirprint", air);
                edit.putInt("isSecurePrint", sec);
                edit.putString("e_appvup", e_appvup);
                edit.putString("e_backkey", e_backkey);
                edit.putBoolean("voice_translation", isVoiceTranslation);
                edit.commit();

                Log.d(TAG, "[msg] e_lo=" + lo + " e_ls=" + ls + " e_prb=" + bro + " e_pra=" + air + " e_prs=" +sec);
            }
            catch(Exception e) {
                Log.e(TAG, "CMSC0008", e.toString());
            }

            Log.d(TAG, "CMSC0009", "[/CheckAccount/] e_of=" + offline
                + ", e_pv=" + result.getEplVersion()
                + ", e_av=" + result.getAcessVersion()
                + ", e_sv=" + result.getLockVersion()
                + ", e_mv=" + result.getMenuVersion()
                + ", e_apov=" + result.getAppWhiteListVersion()
                + ", e_eav=" + result.getExtPageWhiteListVersion()
                + ", e_lo=" + lo
                + ", e_ls=" + ls
                + ", e_prb=" + bro
                + ", e_pra=" + air
                + ", e_prs=" +sec);
            return result;
        }
        else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            //アカウント有効チェック
            throw new AuthenticationException(null, 8);
        }
        else {
            throw new AuthenticationException(null, 5);
        }
    }

    /**
     * レスポンスの先頭行からファイルリストを取得する
     */
    public String[] getFileList() {
        // Scans responseBody for line breaks. At each CR or LF after index 0 it takes everything
        // before that point as the list, and it stops once a break is followed directly by another
        // break. For "a,b\nc\n\nZIP" it first takes "a,b", then at index 5 takes "a,b\nc" and
        // stops, producing the tokens "a" and "b\nc"; with no break at all the list stays null.
        String filelist = null;
        Log.d(TAG, "[Called] getFileList()");
        int i;
        if (this.responseBody != null) {
            for (i = 0; i < this.responseBody.length; i++) {
                if (this.responseBody[i] == '\r' || this.responseBody[i] == '\n') {
                    if (i > 0) {
                        filelist = new String(this.responseBody, 0, i);
                    }
                    if ((i+1) < this.responseBody.length) {
                        if (this.responseBody[i+1] == '\r' || this.responseBody[i+1] == '\n') {
                            break;
                        }
                    }
                }
            }
        }

        if (filelist != null) {
            // Splits on commas. StringTokenizer skips empty fields, so "a,,b" gives two names, and
            // text made only of commas gives null.
            StringTokenizer st = new StringTokenizer(filelist, ",");
            int tokenNum = st.countTokens();
            if (tokenNum > 0) {
                String[] ss = new String[tokenNum];
                for (i = 0; i < tokenNum; i++) {
                    ss[i] = st.nextToken();
                }
                return ss;
            }
        }
        return null;
    }

    /**
     * Same comma splitting as getFileList() but on a string supplied by the caller. Null, or a
     * string with no text besides commas, gives null rather than an empty array.
     */
    public String[] getFileList(String responseBodyFlist) {
        String filelist = responseBodyFlist;
        if (filelist != null) {
            StringTokenizer st = new StringTokenizer(filelist, ",");
            int tokenNum = st.countTokens();
            if (tokenNum > 0) {
                String[] ss = new String[tokenNum];
                for (int i = 0; i < tokenNum; i++) {
                    ss[i] = st.nextToken();
                }
                return ss;
            }
        }
        return null;
    }

    /**
     * Returns a stream over the bytes after the first blank line of responseBody, treating CRLF as
     * one break. For "a,b\r\n\r\nPK" the first CRLF ends at index 4 and the second at 6, so the
     * stream starts at index 7 with "PK". If the first break is not directly followed by another,
     * the scan stops, logs an error and returns null.
     */
    public InputStream getZipContents() {
        Log.d(TAG, "[Called] getZipContents()");
        if (this.responseBody != null) {
            for (int s = 0; s < this.responseBody.length; s++) {
                if (this.responseBody[s] == '\r' || this.responseBody[s] == '\n') {
                    if (this.responseBody[s] == '\r' && (s+1) < this.responseBody.length && this.responseBody[s+1] == '\n') {
                        s++;
                    }
                    if ((s+1) >= this.responseBody.length || (this.responseBody[s+1] != '\r' && this.responseBody[s+1] != '\n')) {
                        break;
                    }
                    if (this.responseBody[s+1] == '\r' && (s+2) < this.responseBody.length && this.responseBody[s+2] == '\n') {
                        s++;
                    }
                    if ((s+2) < this.responseBody.length) {
                        // ByteArrayInputStream caps the end at the array length, so passing the
                        // full length as the count still yields exactly the bytes from s+2 to the
                        // end.
                        return new ByteArrayInputStream(this.responseBody, s+2, this.responseBody.length);
                    }
                }
            }
            Log.e(TAG, "system errror: reponse body invalid.");
        }
        return null;
    }

    /**
     * リクエストを中断し、スレッドの割り込み許可
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "[Called] disconnect()");

        Log.d(TAG, "[msg] interrupted = true;");
        // The flag is set before the connection is closed, so an authentication that checks it
        // throws InterruptedException even if closing below fails. Only authentication consults
        // this flag among the methods in this class.
        this.interrupted = true;

        Log.d(TAG, "[msg] con=" + this.con);
        if (this.con != null) {
            try {
                Log.d(TAG, "[msg] con.disconnect();");
                this.con.disconnect();
                // con is cleared only after a successful disconnect; if disconnect() throws, the
                // exception is logged and con keeps its reference.
                this.con = null;
            }
            catch (Exception ignore) {
                Log.e(TAG, "CMSC0010", "[ignore]" + ignore.toString());
            }
        }
    }

    /**
     * URL送信設定取得
     * @param ci    契約者ID
     * @return SendSettingInfo
     */
    public SendSettingInfo getSendSetting(String ci) throws IOException, EMException {
        Log.d(TAG, "[Called] getSendSetting(ci=" + ci + ")");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_GetSendSetting + ci);
        this.connect();

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        String info = this.con.getHeaderField("e_si");
        Log.d(TAG, "[msg] info==" + info);
        // e_si must be present and must not be "9999", and either failure gives code 5. The header
        // value is stored as the setting info exactly as received.
        if (info == null || RESPONSE_HEADER_VALUE_GET_INFO_ERROR.equals(info)) {
            throw new AuthenticationException(null, 5);
        }

        SendSettingInfo result = new SendSettingInfo();
        result.setSettingInfo(info);

        InputStream is = this.con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        // Every body line, including empty ones, is added as a URL in the order received.
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[msg] line==" + line);
            result.addUrl(line);
        }

        Log.d(TAG, "CMSC0011", "[/GetSendSetting/] e_si=" + info);
        return result;
    }

    /**
     * パスワード変更
     * @param ci	 	契約者ID
     * @param ui   	 	ユーザID
     * @param bp      	変更前パスワード
     * @param ap  		変更後パスワード
     * @return int
     */
    public int changePassword(String ci, String ui, String bp, String ap) throws IOException, EMException {
        Log.d(TAG, "[Called] changePassword(ci=" + ui + ")");
        this.url = this.getURL(KAISAKU_MANAGER_PATH_ChangePassword + ci);
        this.connect();

        this.con.setRequestProperty(REQUEST_HEADER_NAME_UI, ui);
        this.con.setRequestProperty(REQUEST_HEADER_NAME_BP, bp);
        // Only the new password is URL-encoded in MS932; the old password bp goes into its header
        // exactly as given.
        String ap_encode = URLEncoder.encode(ap, "MS932");
        this.con.setRequestProperty(REQUEST_HEADER_NAME_AP, ap_encode);

        int status = this.con.getResponseCode();
        Log.d(TAG, "[msg] status==" + status);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new AuthenticationException(null, 5);
        }
        // The result comes back in a response header named e_cp, the same name as the request
        // constant REQUEST_HEADER_NAME_CP.
        String e_cp = this.con.getHeaderField(REQUEST_HEADER_NAME_CP);
        Log.d(TAG, "[msg] e_cp==" + e_cp);
        // Result mapping: missing or "99" gives code 5, "0" returns 0, "3" gives 11, "4" gives 6,
        // "5" gives 12, and "9" gives code 14 carrying the server's e_em text decoded from MS932.
        // Any other value, such as "1" or "2", returns 1 without an exception.
        if (e_cp == null || RESPONSE_HEADER_VALUE_SYSTEM_ERROR.equals(e_cp)) {
            throw new AuthenticationException(null, 5);
        }
        else if (e_cp.equals(RESPONSE_HEADER_VALUE_ZERO)) {
            return 0;
        }
        else if (e_cp.equals(RESPONSE_HEADER_VALUE_UID_ERROR)) {
            throw new AuthenticationException(null, 11);
        }
        else if (e_cp.equals(RESPONSE_HEADER_VALUE_ACCOUNT_LOCK)) {
            throw new AuthenticationException(null, 6);
        }
        else if (e_cp.equals(RESPONSE_HEADER_VALUE_UPASS_ERROR)) {
            throw new AuthenticationException(null, 12);
        }
        else if (e_cp.equals(RESPONSE_HEADER_VALUE_PASSWORD_POLICY_ERROR)) {
            String e_em = this.con.getHeaderField("e_em");
            e_em = URLDecoder.decode(e_em, "MS932");
            Log.d(TAG, "[msg] e_em==" + e_em);
            throw new AuthenticationException(e_em, 14);
        }
        return 1;
    }

    /**
     * ページ情報健全チェックのタイムアウト値をセットする
     * @param pageInfoTimeoutStr ページ情報健全チェックのタイムアウト値
     */
    private void setPageInfoTimeout(String pageInfoTimeoutStr) {
        Log.d(TAG, "[Called] setPageInfoTimeout()");

        // Integer.valueOf accepts only a decimal integer; anything else is logged and leaves the
        // previously stored timeout unchanged. For example, a header of "5000" stores 5000, which
        // getPageInfo applies as 5000 ms.
        try {
            int pageInfoTimeout = Integer.valueOf(pageInfoTimeoutStr);
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            EMSharedPreference.EMEditer edit = sp.edit();
            edit.putInt("pageInfoTimeout", pageInfoTimeout);
            edit.commit();
        }
        catch (Exception e) {
            Log.e(TAG, "CMSC0014", e.toString());
        }
    }

    /**
     * ページ情報健全チェックのタイムアウト値を取得する
     * @return int ページ情報健全チェックのタイムアウト値
     */
    private int getPageInfoTimeout() {
        Log.d(TAG, "[Called] getPageInfoTimeout()");

        int result = 0;

        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
            // Falls back to 0 when nothing was stored or the preferences can't be read, and
            // getPageInfo treats 0 as no custom timeout.
            result = sp.getInt("pageInfoTimeout", 0);
        }
        catch (Exception e) {
            Log.e(TAG, "CMSC0015", e.toString());
        }
        return result;
    }

}
