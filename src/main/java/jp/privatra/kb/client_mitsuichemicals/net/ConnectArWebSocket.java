/*
 * Runs a WebSocket-like session as a series of HTTP POST requests through the local agent proxy.
 * connectWebSocket authenticates when there is no session id, sends a Connect request with the
 * target URL, stores the returned e_ws_sid and starts this thread. run() then loops: it takes all
 * queued outgoing Pair lines under the messageQueue lock and posts them with webSocketSendAndRecv,
 * which also parses each returned line and passes it to the WebSocketEvent callbacks.
 * closeWebSocket only sets a flag, so the next request is sent in Close mode and ends the loop,
 * after which onClose fires.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.agent.BackgroundChangeThread;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.apache.commons.codec.binary.Base64;

/**
 * The thread is started only by connectWebSocket after a successful Connect, and run() then
 * carries all later traffic for that session.
 */
public class ConnectArWebSocket extends Thread implements IConnectWebSocket {

    private static final String TAG  = "ConnectArWebSocket";

    /**
     * Read timeout for every request. A SocketTimeoutException during Connect stops the Connect
     * retries at once.
     */
    public static final int READ_TIMEOUT_TIME = 5000;  // ms

    public static final int CONNECT_TIMEOUT_TIME = 1000;  // ms

    /**
     * Both retry loops run retryNum from 0 to 3 inclusive, which gives up to four attempts.
     */
    public static final int RETRY_MAX_NUM = 3;
    /**
     * Limits how many lines may wait unsent; sendMessage returns false while 100 are already
     * queued.
     */
    public static final int MAX_SEND_SIZE = 100;

    private enum ErrLog {
        I0001, I0002, I0003, I0004, I0005, I0006;

        /**
         * Builds the log code from "CARWS" plus the constant name without its first letter, so
         * I0005 logs as CARWS0005. A null message is logged as empty.
         */
        public void Err(String message) {
            if (message == null) message = "";
            Log.e(TAG, "CARWS" + name().substring(1), message);
        }
    }

    /**
     * Handler that only logs. It is installed by the constructor and again when setWebSocketEvent
     * gets null, so webSocketEvent is never null.
     */
    public static final IConnectWebSocket.WebSocketEvent defaultWebSocketEvent = new IConnectWebSocket.WebSocketEvent() {
        @Override public void onOpen() { Log.d(TAG, "[Called] WebSocketEvent.onOpen()"); }
        @Override public void onMessage(String msg) { Log.d(TAG, "[Called] WebSocketEvent.onMessage(text)"); }
        @Override public void onMessage(ByteBuffer msg) { Log.d(TAG, "[Called] WebSocketEvent.onMessage(binary)"); }
        @Override public void onError(EMException ex) { Log.d(TAG, "[Called] WebSocketEvent.onError()"); }
        @Override public void onClose() { Log.d(TAG, "[Called] WebSocketEvent.onClose()"); }
    };

    public static final String WEBSOCKET_AGENT_REQUEST = "http://kaisaku.websocket/";
    /**
     * connectAr appends the cid value to this path for every request, which the proxy then
     * carries.
     */
    public static final String WEBSOCKET_AGENT_REQUEST_URL = WEBSOCKET_AGENT_REQUEST + "kbrelay/arws/";

    /**
     * Added after a space to the browser agent header on every request.
     */
    public static final String WEBSOCKET_ADD_USERAGENT = "WebSocketRequest";

    // WebSocket内通信
    public static final String REQUEST_HEADER_WS_CID = "e_ws_cid";
    public static final String REQUEST_HEADER_WS_UID = "e_ws_uid";
    public static final String REQUEST_HEADER_WS_TID = "e_ws_tid";
    public static final String REQUEST_HEADER_WS_MODE = "e_ws_mode";
    public static final String REQUEST_HEADER_WS_SID = "e_ws_sid";
    public static final String REQUEST_HEADER_WS_URL = "e_ws_url";
    public static final String REQUEST_HEADER_WS_RES_SEQ = "e_ws_res_seq";
    /**
     * Besides naming a request header, this name is used to read the result code from every
     * response.
     */
    public static final String REQUEST_HEADER_WS_RESULT = "e_ws_result";

    /**
     * The Connect response supplies the session id in this header, and every later request echoes
     * it back as e_ws_sid.
     */
    private static final String RESPONSE_HEADER_WS_SID = "e_ws_sid";

    /**
     * Compared with the e_ws_result response header by string equality. Any other value, including
     * a missing header, is treated as an error.
     */
    private final static String RESPONSE_HEADER_WS_RESULT_OK = "0";
    private final static String RESPONSE_HEADER_WS_RESULT_CLOSE = "1";
    private final static String RESPONSE_HEADER_WS_RESULT_LICENSE_EXCESS = "95";
    private final static String RESPONSE_HEADER_WS_RESULT_RELEASE_TIMEOUT = "96";

    /**
     * An error status is a kind bit ORed with a small code, so status & 0xF0000 gives the kind;
     * for example, ERROR_STATUS_CNT_SID is 0x10002 and ERROR_STATUS_SAR_RESULT is 0x20003.
     */
    public static final int ERROR_STATUS_KIND_CONNECT = 0x10000;
    public static final int ERROR_STATUS_KIND_S_AND_R= 0x20000;

    public static final int ERROR_STATUS_CNT_AUTH = 0x00001 | ERROR_STATUS_KIND_CONNECT;
    public static final int ERROR_STATUS_CNT_SID = 0x00002 | ERROR_STATUS_KIND_CONNECT;
    public static final int ERROR_STATUS_CNT_RESULT = 0x00003 | ERROR_STATUS_KIND_CONNECT;
    public static final int ERROR_STATUS_CNT_EXCEPTION = 0x00004 | ERROR_STATUS_KIND_CONNECT;
    public static final int ERROR_STATUS_CNT_RETRY_OVER = 0x00005 | ERROR_STATUS_KIND_CONNECT;
    public static final int ERROR_STATUS_CNT_LICENSE_EXCESS = 0x00006 | ERROR_STATUS_KIND_CONNECT;

    public static final int ERROR_STATUS_SAR_FORMAT_NUM = 0x00001 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_FORMAT_TYPE = 0x00002 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_RESULT = 0x00003 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_EXCEPTION = 0x00004 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_CLOSE_EXCEPTION = 0x00005 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_RETRY_OVER = 0x00006 | ERROR_STATUS_KIND_S_AND_R;
    public static final int ERROR_STATUS_SAR_RELEASE_TIMEOUT = 0x00007 | ERROR_STATUS_KIND_S_AND_R;

    // KBR経由通信の種類
    public enum WebSocketMode {
        /**
         * The string value is sent as the e_ws_mode header.
         */
        Connect("Connect"), SendAndRecv("SendAndRecv"), Close("Close");

        private final String Index;
        WebSocketMode(final String index) {
            Index = index;
        }

        public String getString() {
            return Index;
        }
    }

    // 送受信データ1行分 (seq:種別(t/b):データ)
    public static class Pair {
        /**
         * One body line of the form seq:t:data or seq:b:data. Text is URL-encoded as UTF-8 and
         * binary is Base64.
         */
        public final int Index;
        public final boolean isText;
        public final Object Data;
        public final String PlainData;

        /**
         * Outgoing text line. URLEncoder turns "a b" into "a+b", so seq 5 gives "5:t:a+b".
         */
        public Pair(final int Index, final String message) throws UnsupportedEncodingException {
            this.Index = Index;
            Data = URLEncoder.encode(message, "UTF-8");
            isText = true;
            PlainData = null;
        }
        /**
         * Outgoing binary line. The bytes {1,2,3} encode to "AQID", so seq 6 gives "6:b:AQID".
         */
        public Pair(final int Index, final byte[] binary) {
            this.Index = Index;
            byte[] base64data = Base64.encodeBase64(binary);
            Data = new String(base64data);
            isText = false;
            PlainData = null;
        }
        /**
         * Parses a received line. The split limit of 3 keeps any colons inside the data part. A
         * non-numeric seq throws NumberFormatException. Data becomes a String for t and a
         * ByteBuffer for b, and PlainData keeps the raw line.
         */
        public Pair(final String DataLine) throws Exception {
            String[] keyVal = DataLine.split(":", 3);
            if (keyVal.length != 3) throw new EMException("システムエラーが発生しました。指定されたフォーマットではありません。keyVal.length == " + keyVal.length, ERROR_STATUS_SAR_FORMAT_NUM);
            PlainData = DataLine;
            Index = Integer.parseInt(keyVal[0]);
            if (keyVal[1].equals("t")) {
                isText = true;
                Data = URLDecoder.decode(keyVal[2], "UTF-8");
            } else if (keyVal[1].equals("b")) {
                isText = false;
                Data = ByteBuffer.wrap(Base64.decodeBase64(keyVal[2].getBytes()));
            } else {
                throw new EMException("システムエラーが発生しました。指定されたフォーマットではありません。keyVal[1] == " + keyVal[1], ERROR_STATUS_SAR_FORMAT_TYPE);
            }
        }

        /**
         * A parsed line is written back as its raw text. A built line is assembled from seq, type
         * and encoded data. Both end with CRLF.
         */
        public String toDataLine() {
            if (PlainData != null) {
                return PlainData + "\r\n";
            } else {
                return (isText) ? Index + ":t:" + Data + "\r\n" : Index + ":b:" + Data + "\r\n";
            }
        }
    }

    /**
     * Shared by the sendMessage callers and run(); every access is inside
     * synchronized(messageQueue).
     */
    private final ArrayList<ConnectArWebSocket.Pair> messageQueue = new ArrayList<ConnectArWebSocket.Pair>();
    private WebSocketEvent webSocketEvent;
    /**
     * True from a successful Connect until a Close request is built or run() ends. It is the loop
     * condition of run().
     */
    private boolean isRunning = false;
    /**
     * Set only by closeWebSocket and read when each request is built.
     */
    private boolean isClose = false;
    /**
     * Null until a Connect response returns an OK result and a sid.
     */
    private String wsSid = null;
    private String wsUrl = null;

    // 送信時のseqと受信済みのseq
    private int requestNo = 0;
    /**
     * Highest seq delivered so far, sent with each request as e_ws_res_seq.
     */
    private int responseNo = 0;

    /**
     * Only stores the target URL; nothing is sent until connectWebSocket.
     */
    public ConnectArWebSocket(final String url) {
        Log.d(TAG, "[Called] ConnectArWebSocket(" + url + ")");

        webSocketEvent = defaultWebSocketEvent;
        wsUrl = url;
    }

    public void setWebSocketEvent(final WebSocketEvent webSocketEvent) {
        Log.d(TAG, "[Called] setWebSocketEvent()");

        if (webSocketEvent != null) {
            this.webSocketEvent = webSocketEvent;
        } else {
            this.webSocketEvent = defaultWebSocketEvent;
        }
    }

    /**
     * Creates, but does not send, a POST connection through the relay proxy. It also records the
     * current agent header in EMAgentSettings. Each attempt uses a fresh connection with a 1 s
     * connect timeout and a 5 s read timeout.
     */
    private HttpURLConnection connectAr() throws Exception {
        Log.d(TAG, "[Called] connectAr()");
        String url = WEBSOCKET_AGENT_REQUEST_URL + EMAgentSettings.getxKbCidValue();

        HttpURLConnection con = ConnectionViaRelayServerProvider.getRelayServerConnection(url);
        con.setRequestMethod("POST");
        con.setDoInput(true);

        String userAgentValue = KaisakuBrowserActivity.getAgentHeader();
        EMAgentSettings.setUserAgentValue(userAgentValue);
        con.setRequestProperty("User-Agent", userAgentValue + " " + WEBSOCKET_ADD_USERAGENT);

        con.setConnectTimeout(CONNECT_TIMEOUT_TIME);
        con.setReadTimeout(READ_TIMEOUT_TIME);

        return con;
    }

    @SuppressWarnings("unchecked")
    public boolean connectWebSocket() {
        Log.d(TAG, "[Called] connect()");

        EMException ex = null;

        // 未認証ならばユーザ認証を行う
        if (EMAgentSettings.getSessionId() == null) {
            try {
                ExecutorService es = Executors.newSingleThreadExecutor();
                Future<Boolean> future = es.submit(new BackgroundChangeThread());
                if (future.get(10 * 60 * 1000, TimeUnit.MILLISECONDS).booleanValue()) {
                    Thread.sleep(2 * 1 * 1000);
                } else {
                    WebViewActivity.enableRequestCancel();
                    ex = new EMException("認証キャンセル", ERROR_STATUS_CNT_AUTH);
                }
            } catch (Exception e) {
                ErrLog.I0005.Err(e.getMessage());
                WebViewActivity.enableRequestCancel();
                ex = new EMException(e, ERROR_STATUS_CNT_AUTH);
            }
        }

        if (ex == null) {
            // A non-200 status throws nothing, so the loop just tries again. If all four attempts
            // get non-200, ex stays null and the retry-over error is reported.
            for (int retryNum = 0; retryNum <= RETRY_MAX_NUM; retryNum++) {
                try {
                    HttpURLConnection con = connectAr();
                    // リクエストヘッダを設定
                    con.setRequestProperty(REQUEST_HEADER_WS_CID, EMAgentSettings.getxKbCidValue());
                    con.setRequestProperty(REQUEST_HEADER_WS_UID, EMAgentSettings.getxKbUidValue());
                    con.setRequestProperty(REQUEST_HEADER_WS_TID, EMAgentSettings.getxKbTidValue());
                    con.setRequestProperty(REQUEST_HEADER_WS_MODE, WebSocketMode.Connect.getString());
                    con.setRequestProperty(REQUEST_HEADER_WS_URL, wsUrl);
                    int status = con.getResponseCode();
                    Log.d(TAG, "[msg] status==" + status);
                    if (status == HttpURLConnection.HTTP_OK) {
                        String e_ws_result = con.getHeaderField(REQUEST_HEADER_WS_RESULT);
                        Log.d(TAG, "[msg] e_ws_result==" + e_ws_result);
                        if (RESPONSE_HEADER_WS_RESULT_OK.equals(e_ws_result)) {
                            wsSid = con.getHeaderField(RESPONSE_HEADER_WS_SID);
                            Log.d(TAG, "[msg] e_ws_sid==" + wsSid);

                            if (wsSid == null) throw new EMException("システムエラーが発生しました。 " + RESPONSE_HEADER_WS_SID + " is null", ERROR_STATUS_CNT_SID);

                            // onOpen runs before the thread starts, so it comes before any
                            // onMessage. isRunning is set before start() so that run()'s first
                            // loop check passes.
                            webSocketEvent.onOpen();
                            isRunning = true;
                            start();
                            return true;    // 接続OK
                        } else if (RESPONSE_HEADER_WS_RESULT_LICENSE_EXCESS.equals(e_ws_result))  {
                            // Result errors thrown here are caught below like any other failure,
                            // so the loop retries them as well.
                            throw new EMException("システムエラーが発生しました。ライセンス不足", ERROR_STATUS_CNT_LICENSE_EXCESS);
                        } else {
                            throw new EMException("システムエラーが発生しました。" + REQUEST_HEADER_WS_RESULT + "が ==" + e_ws_result, ERROR_STATUS_CNT_RESULT);
                        }
                    }
                } catch (Exception e) {
                    ErrLog.I0001.Err(e.getMessage());
                    // Only the first error is kept. A result error on attempt 1 followed by IO
                    // failures is still reported as ERROR_STATUS_CNT_RESULT.
                    ex = (ex == null) ? ((e instanceof EMException) ? (EMException) e : new EMException(e, ERROR_STATUS_CNT_EXCEPTION)) : ex;
                    if (e instanceof SocketTimeoutException)    break; // タイムアウト時はリトライしない
                }
            }
        }

        // Reached with ex unset only when every attempt returned a non-200 status.
        if (ex == null) ex = new EMException("システムエラーが発生しました。リトライ回数が" + RETRY_MAX_NUM + "回を超えました。", ERROR_STATUS_CNT_RETRY_OVER);
        webSocketEvent.onError(ex);

        return false;   // 接続NG
    }

    /**
     * Makes one round trip, with retries. Returns true only for an OK result. A close result
     * returns false without onError, and any error returns false after onError; either way run()
     * ends.
     */
    private boolean webSocketSendAndRecv(final Pair[] reqs) {
        Log.d(TAG, "[Called] WebSocketSAR(data=" + reqs.length + ")");
        EMException ex = null;
        for (int retryNum = 0; retryNum <= RETRY_MAX_NUM; retryNum++) {
            BufferedReader br = null;   // 最後に必ず閉じる

            try {
                HttpURLConnection con = connectAr();
                // リクエストヘッダを設定
                con.setRequestProperty(REQUEST_HEADER_WS_SID, wsSid);
                // A Close request still carries the queued lines and still reads and delivers the
                // response lines.
                if (isClose) {  // 切断要求時はCloseを送信し、run()のループを終了させる
                    isRunning = false;
                    con.setRequestProperty(REQUEST_HEADER_WS_MODE, WebSocketMode.Close.getString());
                } else {
                    con.setRequestProperty(REQUEST_HEADER_WS_MODE, WebSocketMode.SendAndRecv.getString());
                }
                con.setRequestProperty(REQUEST_HEADER_WS_RES_SEQ, String.valueOf(responseNo)); // 受信済みの最終seqを送る

                // POSTデータを送信
                //データの出力を行うための接続
                con.setDoOutput(true);
                PrintWriter pr = new PrintWriter(con.getOutputStream());
                for (ConnectArWebSocket.Pair req : reqs) pr.print(req.toDataLine());
                pr.close();

                int status = con.getResponseCode();
                Log.d(TAG, "[msg] status==" + status);
                if (status == HttpURLConnection.HTTP_OK) {
                    String e_ws_result = con.getHeaderField(REQUEST_HEADER_WS_RESULT);
                    Log.d(TAG, "[msg] e_ws_result==" + e_ws_result);
                    br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    // Lines are delivered before the result code is checked, so messages in a
                    // response with a non-OK result still reach onMessage.
                    while ((line = br.readLine()) != null) {
                        // A malformed line throws out of this loop into the catch, and the same
                        // reqs are posted again on the next attempt.
                        ConnectArWebSocket.Pair pear = new ConnectArWebSocket.Pair(line);
                        // 受信済みより古いseqのデータは無視する
                        if (pear.Index >= responseNo) {
                            responseNo = pear.Index;
                            if (pear.isText) webSocketEvent.onMessage((String) pear.Data);
                            else webSocketEvent.onMessage((ByteBuffer) pear.Data);
                        }
                    }

                    if (RESPONSE_HEADER_WS_RESULT_OK.equals(e_ws_result)) {
                        return true;    // 送受信OK

                    } else if (RESPONSE_HEADER_WS_RESULT_CLOSE.equals(e_ws_result)) {
                        return false;   // 切断OK
                    } else if (RESPONSE_HEADER_WS_RESULT_RELEASE_TIMEOUT.equals(e_ws_result)) {
                        ex = new EMException("システムエラーが発生しました。連続接続時間超過", ERROR_STATUS_SAR_RELEASE_TIMEOUT);
                    } else {
                        ex = new EMException("システムエラーが発生しました。 " + REQUEST_HEADER_WS_RESULT + " = " + e_ws_result, ERROR_STATUS_SAR_RESULT);
                    }
                    // Any non-OK result after a 200 stops the retries. A non-200 status instead
                    // falls through to the next attempt.
                    break;  // 異常な結果はリトライしない

                }
            } catch (Exception e) {
                ErrLog.I0002.Err(e.getMessage());
                // Keeps the first error, as in connectWebSocket.
                ex = (ex == null) ? ((e instanceof EMException) ? (EMException) e : new EMException(e, ERROR_STATUS_SAR_EXCEPTION)) : ex;
            } finally {
                // The reader is closed after each attempt. A close failure is recorded only when
                // no earlier error exists.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        ErrLog.I0003.Err(e.getMessage());
                        ex = (ex == null) ? new EMException(e, ERROR_STATUS_SAR_CLOSE_EXCEPTION) : ex;
                    }
                }
            }
        }
        // Reached with ex unset only when all four attempts returned a non-200 status.
        if (ex == null) ex = new EMException("システムエラーが発生しました。リトライ回数が" + RETRY_MAX_NUM + "回を超えました。", ERROR_STATUS_SAR_RETRY_OVER);
        webSocketEvent.onError(ex);
        return false;   // 接続NG
    }

    @Override
    public void run() {
        Log.d(TAG, "[Called] run()");

        while (isRunning) {  // 接続中、切断待ちの場合
            Log.d(TAG, "while loop.");

            ConnectArWebSocket.Pair[] reqs = new ConnectArWebSocket.Pair[0];
            // The queue is copied and cleared under the lock, so sendMessage callers wait only for
            // the copy and not for the HTTP request.
            synchronized (messageQueue) {
                if (messageQueue.size() > 0) {
                    reqs = messageQueue.toArray(new ConnectArWebSocket.Pair[0]);
                    messageQueue.clear();
                }
            }

            // The loop also ends when a Close request succeeds with an OK result, because building
            // it set isRunning to false.
            if (!webSocketSendAndRecv(reqs)) break;
        }
        // 切断時の共通処理
        webSocketEvent.onClose();
        isRunning = false;  // ここで切断完了
    }

    public void closeWebSocket() {
        Log.d(TAG, "[Called] close()");

        // Takes effect on the next run() pass, and lines already queued go out with that Close
        // request.
        isClose = true; // isRunningはwebSocketSendAndRecvで更新する
    }

    public boolean sendMessage(final ByteBuffer binary) {
        Log.d(TAG, "[Called] sendMessage(binary)");
        synchronized (messageQueue) {
            if (messageQueue.size() < MAX_SEND_SIZE) {
                // The seq is taken inside the lock, so numbers are unique and follow queue order.
                // ByteBuffer.array() yields the whole backing array whatever the position and
                // limit.
                messageQueue.add(new Pair(++requestNo, binary.array()));
                return true;
            } else {
                ErrLog.I0006.Err("レコード数" + MAX_SEND_SIZE + "件越え");
                return false;
            }
        }
    }

    public boolean sendMessage(final String text) {
        Log.d(TAG, "[Called] sendMessage(text)");
        try {
            synchronized (messageQueue) {
                if (messageQueue.size() < MAX_SEND_SIZE) {
                    // If encoding fails, the exception is caught below before add, but requestNo
                    // has already been incremented.
                    messageQueue.add(new Pair(++requestNo, text));
                    return true;
                } else {
                    ErrLog.I0006.Err("レコード数" + MAX_SEND_SIZE + "件越え");
                    return false;
                }
            }
        } catch (UnsupportedEncodingException e) {
            ErrLog.I0004.Err(e.getMessage());
            return false;
        }
    }

    public boolean isRunning() {
        Log.d(TAG, "[Called] isRunning()");
        return isRunning;
    }
}
