/*
 * Sends form fields and stored images from a WebView page to an HTTP endpoint as a multipart
 * request, then reports back to the page. Four JavaScript-callable entry points read a JSON option
 * string and normalize it through checkMethod, checkHeader and checkTimeOut. Each builds a
 * configured sender client and hands off to send or, for the KK variant, sendToKK. Those two share
 * the isNetworking flag, so a call made while an upload is pending is dropped. They reject
 * disallowed URLs or a missing network, block until a session exists, show a progress page and run
 * the request on a worker thread. The outcome reaches the page by reloading it and loading the
 * response HTML, or through HBS.Sender.V2.sendResultCallBackFnc with a JSON result; the progress
 * page is hidden in a finally block.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.EditImageManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKMediaDataPartData;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKMediaInfoPartData;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKSenderClient;
import jp.privatra.kb.client_mitsuichemicals.agent.BackgroundChangeThread;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, WebView and Handler passed to the constructor and never replaces them. The
 * bridge methods run off the UI thread, so every WebView call in this class is wrapped in a
 * runnable that is posted to handler or run through activity.runOnUiThread.
 */
public class KaisakuSenderJavascriptInterfaceV2 {

    static final String TAG = "KaisakuSenderJavascriptInterfaceV2";

    /**
     * Payload keys read only by sendWithDataV2 and sendToKKWithDataV2. sendV2 and sendToKKV2
     * receive the same strings as separate arguments instead.
     */
    private static final String JSON_KEY_ARG_FORM_DATA = "form_data";
    private static final String JSON_KEY_IMAGE_DATA_ = "image_data";
    private static final String JSON_KEY_ARG_VIDEO_DATA = "video_data";

    /**
     * Both flags are read with getInt, and only the value 1 turns a flag on; any other integer
     * turns it off. If a key is present but not numeric, getInt throws, and the JSONException ends
     * the whole key loop, so keys not yet visited keep their defaults.
     */
    private static final String JSON_KEY_ARG_DEL_DATA_FLG = "del_data_flg";
    private static final String JSON_KEY_ARG_IGNORE_RESPONSE = "ignore_response";

    // JavaScriptから渡されるデータの文字コード
    static final String JAVASCRIPT_ENCODING = "utf-8";

    // WebViewにロードするデータのMIMEタイプ
    static final String LOAD_TYPE = "text/html";

    // WebViewにロードするデータのエンコーディング
    static final String LOAD_ENCODING = "utf-8";

    // 送信完了ページのベースURL
    static final String LOADED_PAGE_URL = "http://kaisaku-mobile-plus/sending/index.html";


    /**
     * Set once in the constructor. handler is used for posting runnables that touch the WebView
     * and the progress page; activity also supplies the network check, the load-finished flag and
     * the cancel-listener hook.
     */
    private WebViewActivity activity;
    private WebView webview;
    private Handler handler;

    /**
     * Values sent as resultCode to sendResultCallBackFnc. Inside the worker threads, 0 also means
     * that no early failure has happened yet. While userCancel is still 0 the request goes ahead,
     * and afterwards 0 is replaced by the sender's HTTP status unless that status is -1.
     */
    private static final int RESULT_CODE_ERROR = 0;
    private static final int RESULT_CODE_USER_CANSEL = 1;
    private static final int RESULT_CODE_NO_MEDIA = 2;
    private static final int RESULT_CODE_EXT_PAGE = 3;
    private static final int RESULT_CODE_OUT_OF_NETWORK = 4;     // ネットワークに接続していない

    /**
     * Compared by equals with the x-success and x-save-delete response header values. A missing
     * header (null) therefore never matches.
     */
    private static final String SEND_TO_KK_SUCCESS = "1";
    private static final String SEND_TO_KK_SAVE_DELETE = "1";
    /**
     * Written on the UI thread by the getUrlThread runnables in sendDataKK and read by the worker
     * right after wait returns. It keeps the last value between sends.
     */
    private String currentUrl = null;

    private static final String JSON_KEY_METHOD_ = "method";
    private static final String JSON_KEY_ARG_URL = "url";
    private static final String JSON_KEY_ARG_HEADER = "header";
    private static final String JSON_KEY_ARG_TIMEOUT = "timeout";

    /**
     * Set to true at the start of send and sendToKK. It is cleared on each early return and in the
     * worker's finally block. While it is true, further send calls return at once and the page
     * gets no callback at all.
     */
    private boolean isNetworking = false;

    /**
     * コンストラクタ。
     *
     * 呼出元はWebViewActivityを想定しているため引数の型を決め打ちとします。
     *
     * @param activity WebViewActivity
     * @param webview WebView
     * @param handler ハンドラ
     */
    public KaisakuSenderJavascriptInterfaceV2(WebViewActivity activity, WebView webview, Handler handler) {
        this.activity = activity;
        this.webview = webview;
        this.handler = handler;
    }

    /**
     * Entry point that takes the payload as separate arguments. Only url, method, header and
     * timeout are read from r_param, and other keys are ignored. An unparsable r_param leaves url
     * empty, and the check methods then give POST, no extra headers and 60000 ms. Media is always
     * cleared after a successful send, and the response is always shown, because both flags are
     * fixed below.
     */
    @JavascriptInterface
    public void sendV2(String r_param, String encoding, String formData, String imgData, String videoData) {
        Log.d(TAG, "[データ送信]Call sendV2()");

        String url = "";
        String method = "";
        String header = "";
        HashMap<String, String> headerMap = new HashMap<String, String>();
        int timeout = 0;
        // Lowercase header names that the page may not set. checkHeader lowercases each key before
        // the lookup, so "Content-Type" or "USER-AGENT" is dropped as well.
        List<String> exceptionHeader = new ArrayList<String>();
        exceptionHeader.add("content-type");
        exceptionHeader.add("user-agent");

        try{
            // A parse error partway through stops the loop, and keys not yet visited keep their
            // defaults. The header value is kept as text here and parsed again as a JSON object by
            // checkHeader.
            JSONObject json = new JSONObject( r_param );
            Iterator<String> iteratorKey = json.keys();

            // JSONオブジェクトすべてのキーを取得
            while(iteratorKey.hasNext()){
                String key = iteratorKey.next(); //キーを取得

                if(key.equals(JSON_KEY_ARG_URL)){
                    url = json.getString(JSON_KEY_ARG_URL);    // 送信先URL
                } else if(key.equals(JSON_KEY_METHOD_)){
                    method = json.getString(JSON_KEY_METHOD_); // HTTP メソッド名
                } else if(key.equals(JSON_KEY_ARG_HEADER)){
                    header = json.getString(JSON_KEY_ARG_HEADER);  // ヘッダ
                } else if(key.equals(JSON_KEY_ARG_TIMEOUT)){
                    timeout = json.getInt(JSON_KEY_ARG_TIMEOUT);   // タイムアウト
                }
            }

        }catch(JSONException e){
            Log.e(TAG, "KSJ20024", e.toString());
        }

        // Normalization example: method "get", header "{\"X-A\":\"1\",\"User-Agent\":\"u\"}" and
        // timeout 30 become "GET", a map holding only X-A=1, and 30000 ms.
        method = checkMethod(method);
        headerMap = checkHeader(header, exceptionHeader);
        timeout = checkTimeOut(timeout);

        // The client gets the app's user agent, the normalized method, the filtered headers and
        // the timeout in milliseconds. Cookies are enabled on it before it is handed to send.
        KaisakuSenderClient senderClient = new KaisakuSenderClient(WebViewActivity.getUserAgentString(), method, headerMap, timeout);
        senderClient.isCookie = true;

        // sendV2 always clears the media stores after success and always shows the response. Only
        // sendWithDataV2 lets the page change these flags.
        boolean del_data_flg = true;
        boolean ignore_response = false;
        send(url, encoding, formData, imgData, videoData, del_data_flg, ignore_response, senderClient);
    }

    /**
     * HTTP(S)ページへのデータ送信を行う。
     *
     * @param action 送信先URL
     * @param encoding 文字エンコーディング
     * @param formdata 送信対象データ
     * @param imgdata 画像データ
     * @param videodata 動画データ
     * @param del_data_flg 送信後にメディアデータを削除するかどうか
     * @param ignore_response レスポンスを無視するかどうか
     * @param senderClient 送信クライアント(nullの場合は新規作成)
     */
    private void send(final String action, String encoding, final String formdata, final String imgdata, final String videodata, final boolean del_data_flg, final boolean ignore_response, final KaisakuSenderClient senderClient) {
        Log.d(TAG, "[データ送信]Call KaisakuSenderJavascriptInterfaceV2.send(" + action + ", " + encoding + ")");

        // 送信処理中かどうかの判定
        if (isNetworking) {
            // A call that arrives while another upload is pending ends here, without any callback
            // to the page.
            return;
        }

        // The flag is raised before the checks below. Each early-return branch clears it itself,
        // and once the worker thread starts, only the worker's finally block clears it.
        isNetworking = true;

        // 送信先が許可されていないURLの場合は処理をキャンセル
        if (!URLChecker.hasContents(action) && !URLChecker.isAccept(action) && !URLChecker.isAllowedExtPage(action)) {

            // The destination is rejected only when all three URLChecker tests fail; if any one
            // passes, the send goes ahead. A rejected URL is reported as resultCode 3.
            JSONObject json = new JSONObject();
            try {
                // 結果コード
                json.put("resultCode", RESULT_CODE_EXT_PAGE);
            } catch (JSONException e) {
                Log.e(TAG, "KSJ20033", e.toString());
            }
            // The JSON text is placed directly inside a javascript: URL. This object holds only a
            // number, so no escaping is needed, whereas the final callback in the worker escapes
            // percent signs.
            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            // The WebView must be driven from the UI thread, and this method runs on the
            // JavaScript bridge thread. The callback is therefore queued, and it may run after
            // isNetworking has already been cleared below.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            // The flag is cleared right after queuing, so a new send from the page's callback
            // handler is accepted.
            isNetworking = false;

            return;

        } else if(!activity.checkNetWorkConnected()){

            // The network is checked only after the URL has been accepted. With no connection, the
            // page gets resultCode 4.
            JSONObject json = new JSONObject();
            try {
                // 結果コード
                json.put("resultCode", RESULT_CODE_OUT_OF_NETWORK);
            } catch (JSONException e) {
                Log.e(TAG, "KSJ20036", e.toString());
            }
            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            isNetworking = false;

            return;

        }

        // Becomes true either when URLChecker already reports a session for action, or when
        // BackgroundChangeThread completes with true.
        boolean isAuthetication = false;

        // セッションがない場合
        if (!URLChecker.checkSession(action) ) {
            try {
                // The bridge thread blocks on the future for up to 600000 ms, which is ten
                // minutes. A timeout, an interruption or an exception thrown by the task all land
                // in the catch below and leave isAuthetication false, which leads to the
                // resultCode 1 callback at the end.
                ExecutorService service = Executors.newSingleThreadExecutor();
                final Future<Boolean> future = service.submit(new BackgroundChangeThread());
                final Boolean future_result = future.get(600000L, TimeUnit.MILLISECONDS);

                // future_result is a Boolean object, so a null result would throw on unboxing here
                // and be handled by the catch like any other failure.
                if (future_result) {
                    // セッション取得できた場合
                    Log.i(TAG, "GET SESSION ID!!");
                    isAuthetication = true;
                } else {
                    // セッション取得失敗した場合
                    Log.i(TAG, "CANNOT GET SESSION ID");
                }
            } catch (Exception e) {
                Log.e(TAG, "KSJ20001", "[msg] Exception:" + e.toString());
            }
        } else {
            // セッションがある場合はそのままデータ送信
            isAuthetication = true;
        }

        if (isAuthetication) {

            // The progress page is shown through a short-lived thread that posts to handler.
            // Nothing waits for it, so showDataSendPage may run after the request thread has
            // started.
            Thread th = new Thread() {
                public void run() {
                    Runnable r = new Runnable() {
                        public void run() {
                            activity.showDataSendPage();
                        }
                    };
                    handler.post(r);
                }
            };

            th.start();

            // All network input and output runs on this thread, so the bridge call returns right
            // away. The outcome reaches the page only through WebView loads or the JavaScript
            // callback.
            Thread requestThread = new Thread() {
                public void run() {
                    try {
                        // isSendDataKK becomes true only after connect and getResponse have both
                        // returned. userCancel carries the result code, and error carries the
                        // exception text that goes into the callback.
                        boolean isSendDataKK = false;
                        KaisakuSenderClient sender = null;
                        int userCancel = 0;
                        String response = null;

                        // エラー内容
                        String error = "";

                        try {
                            // Every call site in this class passes a configured client. The
                            // fallback builds one from the user agent alone.
                            if (senderClient == null) {
                                sender = new KaisakuSenderClient(WebViewActivity.getUserAgentString());
                            } else {
                                sender = senderClient;
                            }

                            // The listener is given the sender and this worker thread. The catch
                            // below treats an exception thrown on an interrupted thread as a user
                            // cancel and reports resultCode 1.
                            activity.setDataSendCancelListener(new KaisakuClientDataSendCancelListener(sender, Thread.currentThread()));

                            // KaisakuSenderClientに遷移先URLとエンコーディングをセットします。
                            sender.open(action, encoding);

                            // パラメータ文字列を文字コード変換し、"&"でトークンに分け、一つずつPartDataとしてKaisakuSenderClientに設定します。
                            StringTokenizer tokenizer = new StringTokenizer(KaisakuPartData.charsetTranslation(formdata, encoding), "&");

                            // Each "&"-separated token must split on "=" into exactly two tokens
                            // to be used. For example, "a=1" is kept, while "a=", "=1" and "a=b=c"
                            // are skipped. Keys and values are sent without URL decoding, and
                            // getBytes uses the platform default charset.
                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                StringTokenizer entryToken = new StringTokenizer(token, "=");

                                if (entryToken.countTokens() == 2) {
                                    String key = entryToken.nextToken();
                                    String value = entryToken.nextToken();
                                    KaisakuPartData data = new KaisakuPartData(value.getBytes());

                                    data.setRequestHeader("Content-Disposition", "form-data; name=\"" + key + "\"");
                                    sender.addPartData(data);
                                }
                            }

                            /* 画像データ */
                            // 画像データの文字列を&&でStringのArrayListに分ける
                            ArrayList<String> strlist = new ArrayList<String>();
                            // Splits imgdata on the two-character separator "&&". For example,
                            // "id=p1&src=u1&&id=p2&src=u2" gives "id=p1&src=u1" and
                            // "id=p2&src=u2". Empty pieces are skipped. A separator at index 0
                            // makes n 0, which the n <= 0 test treats as "no separator", so the
                            // whole string becomes one piece. imgdata must not be null here; a
                            // null ends up in the generic catch.
                            for (int i = 0, n = 0; i < imgdata.length(); i = n + 2) {
                                n = imgdata.indexOf("&&", i);
                                if (n <= 0) n = imgdata.length();
                                if (i != n) strlist.add(imgdata.substring(i, n));
                            }
                            String[] imgDataArray = strlist.toArray(new String[0]);

                            // 画像データがnullでも空でもない
                            if ((imgDataArray != null && imgDataArray.length != 0)) {
                                for (int i = 0; i < imgDataArray.length; i++) {
                                    // Each piece is a set of "&"-separated pairs, and both key and
                                    // value are URL-decoded as UTF-8. Pairs that do not split into
                                    // exactly two tokens are ignored, and a repeated key keeps its
                                    // last value.
                                    StringTokenizer tokenizer1 = new StringTokenizer(imgDataArray[i], "&");
                                    Hashtable<String, String> table = new Hashtable<String, String>();

                                    while (tokenizer1.hasMoreTokens()) {
                                        String token = tokenizer1.nextToken();
                                        StringTokenizer entryToken = new StringTokenizer(token, "=");

                                        if (entryToken.countTokens() == 2) {
                                            table.put(URLDecoder.decode(entryToken.nextToken(), JAVASCRIPT_ENCODING), URLDecoder.decode(entryToken.nextToken(), JAVASCRIPT_ENCODING));

                                        }
                                    }

                                    // A piece without a src key adds nothing. The URI is looked up
                                    // in MediaManager first, then in EditImageManager. Elements 1,
                                    // 2 and 6 of the returned array are parsed as the width,
                                    // height and quality passed to ImageUtil. If neither manager
                                    // knows the URI, userCancel becomes 2, the remaining pieces
                                    // are still processed, and the request is never sent.
                                    if (table.keySet().contains("src")) {
                                        Uri tmpuri = Uri.parse(table.get("src"));
                                        String[] srcimg;

                                        if ((srcimg = MediaManager.getInstance().getDataItems(tmpuri)) != null) {
                                            int width = Integer.parseInt(srcimg[1]);
                                            int height = Integer.parseInt(srcimg[2]);
                                            int quality = Integer.parseInt(srcimg[6]);

                                            byte[] mediadata = ImageUtil.getImageData(tmpuri, width, height, quality, activity);
                                            KaisakuPartData data = new KaisakuPartData(mediadata);

                                            // The part name is the piece's id, and the filename is
                                            // the id plus ".jpg". Both are URL-encoded with the
                                            // page encoding, or with UTF-8 when that is null or
                                            // empty. For example, id "photo 1" gives name
                                            // "photo+1" and filename "photo+1.jpg".
                                            data.setRequestHeader("Content-Disposition", "form-data; name=\"" + URLEncoder.encode(table.get("id"), encoding != null && encoding.length() != 0 ? encoding : JAVASCRIPT_ENCODING) + "\"; filename=\"" + URLEncoder.encode(table.get("id") + ".jpg", encoding != null && encoding.length() != 0 ? encoding : JAVASCRIPT_ENCODING) + "\"");
                                            data.setRequestHeader("Content-Type", "image/jpeg");

                                            sender.addPartData(data);

                                        } else if ((srcimg = EditImageManager.getInstance().getDataItems(tmpuri)) != null) {
                                            int width = Integer.parseInt(srcimg[1]);
                                            int height = Integer.parseInt(srcimg[2]);
                                            int quality = Integer.parseInt(srcimg[6]);
                                            byte[] mediadata = ImageUtil.getImageData(tmpuri, width, height, quality, activity);
                                            KaisakuPartData data = new KaisakuPartData(mediadata);

                                            data.setRequestHeader("Content-Disposition", "form-data; name=\"" + URLEncoder.encode(table.get("id"), encoding != null && encoding.length() != 0 ? encoding : JAVASCRIPT_ENCODING) + "\"; filename=\"" + URLEncoder.encode(table.get("id") + ".jpg", encoding != null && encoding.length() != 0 ? encoding : JAVASCRIPT_ENCODING) + "\"");
                                            data.setRequestHeader("Content-Type", "image/jpeg");

                                            sender.addPartData(data);

                                        } else {
                                            // 画像データがない場合
                                            userCancel = RESULT_CODE_NO_MEDIA;
                                        }
                                    }
                                }
                            }

                            // 動画データの送信は行わない
                            if ((videodata != null && videodata.length() != 0)) {
                            }
                            // 画像データが揃っていれば送信する
                            if (userCancel == RESULT_CODE_ERROR) {
                                // データ送信
                                sender.connect();
                                // レスポンスを取得
                                response = sender.getResponse();
                                // This line is reached only when connect and getResponse did not
                                // throw. Any exception from them skips it, which sends the flow to
                                // the callback path with this flag still false.
                                isSendDataKK = true;
                            }

                        } catch (NoContentException e) {
                            // A NoContentException is only logged. userCancel keeps its value, so
                            // the callback reports the sender's status and no error text.
                            Log.e(TAG, "KSJ20002", e.toString());

                        } catch (Exception e) {
                            Log.e(TAG, "KSJ20003", e.toString());

                            // If the thread was interrupted, the failure counts as a user cancel.
                            // Otherwise the exception text is reported only when the sender has no
                            // HTTP status (-1). When a status exists, that status alone becomes
                            // resultCode.
                            if (!Thread.currentThread().isInterrupted()) {
                                if (sender.getStatus() == -1) {
                                    error = e.toString();
                                }
                            } else {
                                userCancel = RESULT_CODE_USER_CANSEL;
                            }
                        }

                        // Success path. First the media data is cleared and the page is reloaded,
                        // then the server's response HTML is loaded into the WebView.
                        if (isSendDataKK) {
                            try {
                                final String html = response;

                                try {
                                    // Both media stores are cleared before the page is told. join
                                    // waits only for the helper thread that posts the runnable,
                                    // not for onSubmitCompleted itself to run.
                                    if (del_data_flg) {
                                        MediaManager mm = MediaManager.getInstance();
                                        EditImageManager eim = EditImageManager.getInstance();
                                        eim.clearMediaData();
                                        mm.clearMediaData();
                                        Thread thread = new Thread() {
                                            public void run() {
                                                Runnable r = new Runnable() {
                                                    public void run() {
                                                        try {
                                                            webview.loadUrl("javascript:HBS.Sender.onSubmitCompleted();");

                                                        } catch (Exception e) {
                                                            Log.e(TAG, "KSJ20004", e.toString());

                                                        }
                                                    }
                                                };
                                                handler.post(r);
                                            }
                                        };

                                        thread.start();
                                        thread.join();
                                    }

                                    // The page is marked as not finished and reloaded from its
                                    // current URL, or with reload() when getUrl returns null. The
                                    // worker then polls the load-finished flag below.
                                    if (!ignore_response) {
                                        Thread thread = new Thread() {
                                            public void run() {
                                                Runnable r = new Runnable() {
                                                    public void run() {
                                                        try {
                                                            // 画面のロード状態を初期化
                                                            activity.isLoadUrlFinished(false);

                                                            String pageurl = webview.getUrl();
                                                            if (pageurl != null) {
                                                                webview.loadUrl(pageurl);
                                                            } else {
                                                                webview.reload();
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "KSJ20021", e.toString());

                                                        }
                                                    }
                                                };
                                                handler.post(r);
                                            }
                                        };
                                        thread.start();
                                        thread.join();

                                        // ロード完了を500ms間隔で最大60回待つ
                                        int timeout = 60;
                                        // Because the flag is checked after each sleep, the wait
                                        // lasts at most about 30 seconds, and it always takes at
                                        // least 500 ms even when the load is instant.
                                        for (int i = 0; i < timeout; i++) {
                                            try {
                                                Thread.sleep(500);

                                                if (!activity.isLoadUrlFinished()) {
                                                    continue;
                                                } else {
                                                    break;
                                                }

                                            } catch (Exception e) {
                                                // An interruption during sleep, such as one caused
                                                // by the cancel listener, ends the wait at once.
                                                Log.e(TAG, "KSJ20022", e.toString());

                                                break;
                                            }
                                        }

                                        // Once the wait is over, any load still running is
                                        // stopped. This happens before the response HTML is loaded
                                        // below.
                                        thread = new Thread() {
                                            public void run() {
                                                Runnable r = new Runnable() {
                                                    public void run() {
                                                        try {
                                                            webview.stopLoading();

                                                        } catch (Exception e) {
                                                            Log.e(TAG, "KSJ20023", e.toString());

                                                        }
                                                    }
                                                };
                                                handler.post(r);
                                            }
                                        };
                                        thread.start();
                                        thread.join();
                                    }

                                } catch (Exception e) {
                                    // An error during clearing or reloading is logged, and the
                                    // response HTML is still loaded afterwards.
                                    Log.e(TAG, "KSJ20005", e.toString());

                                }

                                // The server's response is loaded as HTML, with action as both the
                                // base URL and the history URL, so relative links resolve against
                                // the destination.
                                if (!ignore_response) {

                                    Runnable r = new Runnable() {
                                        public void run() {
                                            Runnable r1 = new Runnable() {
                                                // UIスレッドで実行
                                                public void run() {
                                                    try {
                                                        webview.loadDataWithBaseURL(action, html, LOAD_TYPE, LOAD_ENCODING, action);

                                                    } catch (Exception e) {
                                                        Log.e(TAG, "KSJ20006", e.toString());

                                                    }
                                                }
                                            };
                                            handler.post(r1);
                                        }
                                    };

                                    // The extra thread only posts r1 to handler, and the WebView
                                    // call itself runs on the handler's thread.
                                    new Thread(r).start();
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "KSJ20007", e.toString());
                            }
                        }

                        // 送信失敗時またはレスポンスを無視する場合は結果をコールバックで通知する
                        if (!isSendDataKK || ignore_response) {
                            // Reached after a failure, or after a success when ignore_response is
                            // set. The JSON built here always has resultCode, and it has header,
                            // body and error only when each of them is non-empty.
                            JSONObject csuccess = new JSONObject();
                            JSONObject jresponse_header = new JSONObject();
                            // A userCancel of 0 is replaced by the HTTP status, and -1 is mapped
                            // back to 0. So a request answered with 200 reports 200, one with no
                            // status reports 0, a missing image reports 2 and a cancel reports 1.
                            if (userCancel == RESULT_CODE_ERROR) {
                                userCancel = sender.getStatus();
                                if (userCancel == -1)
                                    userCancel = RESULT_CODE_ERROR;
                            }

                            // response headerがある場合
                            Map<String, List<String>> fields = sender.getResponseHeader();

                            // Each header's value list is turned into text with toString, and
                            // every "[" and "]" is removed. For example, the list [a, b] becomes
                            // "a, b", and brackets inside the values themselves are removed too.
                            if (fields != null && (fields != null || fields.size() != 0)) {
                                Set<String> keys = fields.keySet();
                                for(String key : keys) {
                                    try {
                                        String value = fields.get(key).toString();
                                        value = value.replace("[", "");
                                        value = value.replace("]", "");

                                        jresponse_header.put(key, value);

                                    } catch (JSONException e) {
                                        Log.e(TAG, "KSJ20032", e.toString());
                                    }
                                }
                            }

                            String contents = sender.getResponse();

                            // JSONオブジェクトを作成
                            try {
                                // 結果コード
                                csuccess.put("resultCode", userCancel);

                                // レスポンスヘッダ
                                if (jresponse_header.length() > 0){
                                    csuccess.put("header", jresponse_header);
                                }
                                // レスポンスボディ
                                if (contents != null && contents.length() > 0) {
                                    csuccess.put("body", contents);
                                }

                                // エラー
                                if (error != null && error.length() > 0){
                                    csuccess.put("error", error);
                                }

                            } catch (JSONException e) {
                                Log.e(TAG, "KSJ20031", e.toString());
                            }
                            // Every "%" becomes "%25" because percent sequences in a javascript:
                            // URL are decoded before the script runs. For example, a body
                            // containing "100%" is placed in the URL as "100%25" and reaches the
                            // script as "100%".
                            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + csuccess.toString().replace("%", "%25") + ");";

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                                    webview.loadUrl(execJavaScriptStr);
                                }
                            });
                        }
                    } finally {
                        // Runs on every exit from the worker, including exceptions that escape the
                        // inner catches. The progress page is therefore always asked to hide,
                        // through another helper thread and handler.
                        Runnable r = new Runnable() {
                            public void run() {
                                Runnable r1 = new Runnable() {
                                    // UIスレッドで実行
                                    public void run() {
                                        activity.hideDataSendPage();
                                    }
                                };
                                handler.post(r1);
                            }
                        };
                        new Thread(r).start();

                        // The flag is cleared as soon as the hide has been handed off, possibly
                        // before hideDataSendPage runs.
                        isNetworking = false;
                    }
                }
            };

            requestThread.start();

        } else {
            // セッション取得失敗した場合
            JSONObject json = new JSONObject();

            // A failure to obtain a session is reported as resultCode 1, the same code used for a
            // user cancel.
            try {
                 // 結果コード
                 json.put("resultCode", RESULT_CODE_USER_CANSEL);

             } catch (JSONException e) {
                 Log.e(TAG, "KSJ20037", e.toString());
             }

            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            // Cleared right after the callback is queued, as in the other early returns.
            isNetworking = false;
            return;
        }
    }

    /**
     * 「ケータイ快作」へのデータ送信を行う。
     *
     * jsonフォーマット
     *
     * {
     *      "url":"送信先URL",
     *      "method":"HTTPメソッド",
     *      "header":{"ヘッダの名前":"値",...},
     *      "timeout":"タイムアウト"
     * }
     *
     * @param agrstring json文字列
     * @param encoding 文字コード
     * @param formdata フォームに対するデータ
     * @param imgdata 画像データ
     * @param videodata 動画データ
     * @param sendJson ログインフォームのデータ
     */
    @JavascriptInterface
    public void sendToKKV2(String agrstring, String encoding, String formdata, String imgdata, String videodata, String sendJson) {
        Log.d(TAG, "[ケータイ快作！データ送信]Call sendToKKV2()");


        // Parses r_param exactly as sendV2 does. The KK path also reserves x-career_type and
        // x_now_page. sendDataKK sets x_now_page on the form part from the WebView's current URL,
        // and a page-supplied header with that name is dropped.
        String url = "";
        String method = "";
        String header = "";
        HashMap<String, String> headerMap = new HashMap<String, String>();
        int timeout = 0;
        List<String> exceptionHeader = new ArrayList<String>();
        exceptionHeader.add("content-type");
        exceptionHeader.add("user-agent");
        exceptionHeader.add("x-career_type");
        exceptionHeader.add("x_now_page");

        try{
            JSONObject json = new JSONObject( agrstring );
            Iterator<String> iteratorKey = json.keys();

            // JSONオブジェクトすべてのキーを取得
            while(iteratorKey.hasNext()){
                String key = iteratorKey.next(); //キーを取得

                if(key.equals(JSON_KEY_ARG_URL)){
                    // 送信先URL
                    url = json.getString(JSON_KEY_ARG_URL);

                } else if(key.equals(JSON_KEY_METHOD_)){
                    // HTTP メソッド名
                    method = json.getString(JSON_KEY_METHOD_);

                } else if(key.equals(JSON_KEY_ARG_HEADER)){
                    // ヘッダ
                    header = json.getString(JSON_KEY_ARG_HEADER);

                } else if(key.equals(JSON_KEY_ARG_TIMEOUT)){
                    // タイムアウト
                    timeout = json.getInt(JSON_KEY_ARG_TIMEOUT);
                }
            }
        }catch(JSONException e){
            Log.e(TAG, "KSJ20025", e.toString());
        }

        method = checkMethod(method);
        headerMap = checkHeader(header, exceptionHeader);
        timeout = checkTimeOut(timeout);

        // The KK client receives sendJson after converting it to Shift-JIS. The raw sendJson is
        // still passed to sendToKK as loginform, and it is used there only when no client is
        // given.
        KaisakuSenderClient senderClient = new KKSenderClient(WebViewActivity.getUserAgentString(), KaisakuPartData.charsetTranslation(sendJson, "Shift-JIS"), method, headerMap, timeout);
        senderClient.isCookie = true;

        boolean del_data_flg = true;
        boolean ignore_response = false;

        sendToKK(url, encoding, formdata, imgdata, videodata, sendJson, del_data_flg, ignore_response, senderClient);
    }

    /**
     * 指定のリソースに「ケータイ快作」でデータを送信する。
     *
     * @param action 送信先URL
     * @param encoding 文字コード
     * @param formdata フォームに対するデータ
     * @param imgdata 画像データ
     * @param videodata 動画データ
     * @param loginform ログインフォームのデータ
     * @param del_data_flg 送信後にメディアデータを削除するかどうか
     * @param ignore_response レスポンスを無視するかどうか
     * @param senderClient 送信クライアント(nullの場合は新規作成)
     */
    private void sendToKK(final String action, String encoding, final String formdata, final String imgdata, String videodata, final String loginform, final boolean del_data_flg, final boolean ignore_response, final KaisakuSenderClient senderClient) {
        Log.d(TAG, "[ケータイ快作！データ送信]");

        // 送信処理中かどうかの判定
        if (isNetworking) {
            // A call made during a pending upload is dropped without a callback, as in send.
            return;
        }

        // Cleared by each early return below, or by the worker's finally block once the worker
        // starts.
        isNetworking = true;

        // 送信先が許可されていないURLの場合は処理をキャンセル
        if (!URLChecker.hasContents(action) && !URLChecker.isAccept(action) && !URLChecker.isAllowedExtPage(action)) {

            // Accepts the destination when any of the three URLChecker tests passes, as in send.
            // Otherwise the page gets resultCode 3.
            JSONObject json = new JSONObject();
            try {
                // 結果コード
                json.put("resultCode", RESULT_CODE_EXT_PAGE);
            } catch (JSONException e) {
                Log.e(TAG, "KSJ20034", e.toString());
            }
            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            isNetworking = false;

            return;

        } else if(!activity.checkNetWorkConnected()){

            // With no network connection, the page gets resultCode 4.
            JSONObject json = new JSONObject();
            try {
                // 結果コード
                json.put("resultCode", RESULT_CODE_OUT_OF_NETWORK);
            } catch (JSONException e) {
                Log.e(TAG, "KSJ20036", e.toString());
            }
            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            isNetworking = false;

            return;

        }

        // Same session step as send: either a session already exists, or the method blocks on
        // BackgroundChangeThread.
        boolean isAuthetication = false;

        // セッションがない場合
        if (!URLChecker.checkSession(action) ) {
            try {
                // The bridge thread blocks here for up to 600000 ms. Any exception or timeout
                // leaves isAuthetication false, which leads to resultCode 1.
                ExecutorService service = Executors.newSingleThreadExecutor();
                final Future<Boolean> future = service.submit(new BackgroundChangeThread());
                final Boolean future_result = future.get(600000L, TimeUnit.MILLISECONDS);

                if (future_result) {
                    // セッション取得できた場合
                    Log.i(TAG, "GET SESSION ID!!");
                    isAuthetication = true;
                } else {
                    // セッション取得失敗した場合
                    Log.i(TAG, "CANNOT GET SESSION ID");
                }
            } catch (Exception e) {
                Log.e(TAG, "KSJ20008", "[msg] Exception:" + e.toString());
            }
        } else {
            // セッションがある場合はそのままデータ送信
            isAuthetication = true;
        }

        if (isAuthetication) {

            // Shows the progress page through handler without waiting for it.
            Thread th = new Thread() {
                public void run() {
                    Runnable r = new Runnable() {
                        public void run() {
                            activity.showDataSendPage();
                        }
                    };
                    handler.post(r);
                }
            };

            th.start();

            // The KK request worker. Success is decided by a response header rather than by the
            // HTTP status, and the post-send steps are delegated to deleteSendDataKK and
            // loadSendCompletePage.
            Thread t = new Thread(){

                public void run() {
                    try {
                        Log.d(TAG, "[ケータイ快作！データ送信]" + action + ", " + encoding + ", " + formdata + ", " + imgdata + ", " + imgdata);

                        KaisakuSenderClient sender = null;
                        // Starts at 0. sendDataKK then sets it to 0 when the request was sent, or
                        // to 2 when an image could not be found.
                        int userCancel = RESULT_CODE_ERROR;
                        boolean isSendDataKK = false;
                        String delete = null;

                        // エラー内容
                        String error = "";

                        try {
                            // Fallback client built from the login form data after converting it
                            // to Shift-JIS. The entry points always pass a client.
                            if (senderClient == null) {
                                sender = new KKSenderClient(WebViewActivity.getUserAgentString(), KaisakuPartData.charsetTranslation(loginform, "Shift-JIS"));
                            } else {
                                sender = senderClient;
                            }

                            // sendDataKK builds the multipart body and connects. When it returns
                            // 2, nothing was sent and the header check below is skipped.
                            userCancel = sendDataKK(sender, formdata, action, imgdata);

                            if (userCancel == RESULT_CODE_ERROR) {
                                // ケータイ快作へのデータ送信結果取得
                                String success = sender.getHeaderField("x-success");
                                delete = sender.getHeaderField("x-save-delete");

                                // Success requires x-success to equal "1". Any other value,
                                // including a missing header, produces error text such as
                                // "x-success=null, x-save-delete=null", and the flow goes to the
                                // callback path.
                                if(SEND_TO_KK_SUCCESS.equals(success)) {
                                    // レスポンスヘッダで"x-success"が成功
                                    isSendDataKK = true;

                                } else {
                                    // The header values are reported in the callback's error
                                    // field, while resultCode still comes from the HTTP status.
                                    // For example, a 200 response with x-success=0 reports
                                    // resultCode 200 along with this text.
                                    Log.e(TAG, "KSJ20018", "x-success=" + success + ", x-save-delete=" + delete);

                                    // エラー
                                    error = "x-success=" + success + ", x-save-delete=" + delete;
                                }
                            }
                        } catch (NoContentException e) {
                            Log.e(TAG, "KSJ20009", e.toString());

                        } catch (Exception e) {

                            Log.e(TAG, "KSJ20010", e.toString());

                            // Same rule as in send: an interrupted thread counts as a user cancel,
                            // and otherwise the exception text is kept only when there is no HTTP
                            // status.
                            if (!Thread.currentThread().isInterrupted()) {
                                if (sender.getStatus() == -1) {
                                    // エラー
                                    error = e.toString();
                                }

                            } else {
                                userCancel = RESULT_CODE_USER_CANSEL;
                            }
                        }

                        // 成功時の処理
                        if (isSendDataKK) {
                            // Only x-save-delete equal to "1" makes deleteSendDataKK call
                            // onSubmitCompleted. When del_data_flg is false, the value has no
                            // effect.
                            boolean isSaveDelete = SEND_TO_KK_SAVE_DELETE.equals(delete);

                            try {
                                deleteSendDataKK(sender, isSaveDelete, del_data_flg, ignore_response);

                            } catch (Exception e) {
                                Log.e(TAG, "KSJ20011", e.toString());
                            }

                            if (!ignore_response) {
                                try {
                                    loadSendCompletePage(sender, action);

                                } catch (Exception e) {
                                    Log.e(TAG, "KSJ20012", e.toString());
                                }
                            }
                        }

                        // 送信失敗時またはレスポンスを無視する場合は結果をコールバックで通知する
                        if (!isSendDataKK || ignore_response) {
                            // Same payload as in send: resultCode is the status when no other code
                            // was set, and header, body and error are added only when non-empty.
                            JSONObject csuccess = new JSONObject();
                            JSONObject jresponse_header = new JSONObject();
                            if (userCancel == RESULT_CODE_ERROR) {
                                userCancel = sender.getStatus();
                                if (userCancel == -1)
                                    userCancel = RESULT_CODE_ERROR;
                            }

                            // response headerがある場合
                            Map<String, List<String>> fields = sender.getResponseHeader();

                            if (fields != null && (fields != null || fields.size() != 0)) {
                                Set<String> keys = fields.keySet();
                                for(String key : keys) {
                                    try {
                                        String value = fields.get(key).toString();
                                        value = value.replace("[", "");
                                        value = value.replace("]", "");

                                        jresponse_header.put(key, value);

                                    } catch (JSONException e) {
                                        Log.e(TAG, "KSJ20032", e.toString());
                                    }
                                }
                            }

                            String contents = sender.getResponse();

                            // JSONオブジェクトを作成
                            try {
                                // 結果コード
                                csuccess.put("resultCode", userCancel);

                                // レスポンスヘッダ
                                if (jresponse_header.length() > 0){
                                    csuccess.put("header", jresponse_header);
                                }
                                // レスポンスボディ
                                if (contents != null && contents.length() > 0) {
                                    csuccess.put("body", contents);
                                }

                                // エラー
                                if (error != null && error.length() > 0){
                                    csuccess.put("error", error);
                                }

                            } catch (JSONException e) {
                                Log.e(TAG, "KSJ20031", e.toString());
                            }
                            // Percent signs are escaped so that they survive the javascript: URL
                            // decoding.
                            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + csuccess.toString().replace("%", "%25") + ");";

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                                    webview.loadUrl(execJavaScriptStr);
                                }
                            });
                        }
                    } finally {
                        // Always hides the progress page and clears isNetworking, whether the
                        // worker returns normally or throws.
                        Runnable r = new Runnable() {
                            public void run() {
                                Runnable r1 = new Runnable() {
                                    // UIスレッドで実行
                                    public void run() {
                                        activity.hideDataSendPage();
                                    }
                                };
                                handler.post(r1);
                            }
                        };
                        new Thread(r).start();

                        isNetworking = false;
                    }
                }
            };

            t.start();

        } else {
            // セッション取得失敗した場合
            JSONObject json = new JSONObject();

            // Session failure is reported as resultCode 1.
            try {
                 // 結果コード
                 json.put("resultCode", RESULT_CODE_USER_CANSEL);

             } catch (JSONException e) {
                 Log.e(TAG, "KSJ20037", e.toString());
             }

            final String execJavaScriptStr = "javascript:HBS.Sender.V2.sendResultCallBackFnc(" + json.toString() + ");";

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                    webview.loadUrl(execJavaScriptStr);
                }
            });

            isNetworking = false;
            return;
        }
    }


    /**
     * ケータイ快作へのデータ送信
     *
     * @param sender 送信クライアント
     * @param formdata フォームに対するデータ
     * @param action 送信先URL
     * @param imgdata 画像データ
     * @return 結果コード
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     * @throws NoContentException
     * @throws InterruptedException
     */
    private int sendDataKK(KaisakuSenderClient sender, String formdata, String action, String imgdata) throws MalformedURLException, IOException, NoContentException, InterruptedException {
        // Builds and sends the KK multipart body. It returns 2 before connecting if any referenced
        // image is missing, and 0 after a completed connect. Network failures propagate to the
        // caller as exceptions.
        Log.d(TAG, "[Called] sendDataKK()");

        // Stays 0 here, so a normal return after connect always reports 0.
        int result = 0;

        // The listener is registered with the calling worker thread, so a cancel can interrupt the
        // wait and sleep calls in this method.
        activity.setDataSendCancelListener(new KaisakuClientDataSendCancelListener(sender, Thread.currentThread()));

        // 送信先をオープンする。
        sender.open(action, "Shift-JIS");

        /**
         * フォームデータの追加
         */
        ArrayList<String> medialist = new ArrayList<String>();
        // Two layouts are possible. With images, the form data goes as a file part named a3_form,
        // followed by an info part and a data part for each image. Without images, the form data
        // is a single part with no Content-Disposition.
        if(imgdata != null && imgdata.length() > 0) {

            // The form data is converted to Shift-JIS. Content-Length uses the same getBytes call
            // as the body, so the two always agree.
            String changedata = KaisakuPartData.charsetTranslation(formdata, "Shift-JIS");
            KaisakuPartData data = new KaisakuPartData(changedata.getBytes());

            data.setRequestHeader("Content-Disposition", "form-data; name=\"a3_form\"; filename=\"a3b_form.txt\"");
            data.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            data.setRequestHeader("Content-Length", changedata.getBytes().length);
            // UIスレッドで現在のURLを取得し、取得完了まで待つ
            Runnable getUrlThread = new Runnable() {

                @Override
                public void run() {
                    // The worker takes the runnable's lock before queuing it, and wait releases
                    // that lock. The UI thread's synchronized block can therefore only notify
                    // after the worker is already waiting, so the notification cannot be lost.
                    currentUrl = webview.getUrl();

                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            // Blocks the worker until the UI thread has read the current URL.
            synchronized (getUrlThread) {
                activity.runOnUiThread(getUrlThread);
                getUrlThread.wait();
            }

            // The page URL that was just read becomes the x_now_page header of the form part.
            data.setRequestHeader("x_now_page", currentUrl);

            // データ設定
            sender.addPartData(data);

            // 画像データの文字列を&&でStringのArrayListに分ける
            ArrayList<String> strlist = new ArrayList<String>();
            // Same "&&" splitting as in send. For example, "id=a&src=u&&id=b&src=v" gives two
            // pieces.
            for (int i = 0, n = 0; i < imgdata.length(); i = n + 2) {
                n = imgdata.indexOf("&&", i);
                if (n <= 0) n = imgdata.length();
                if (i != n) strlist.add(imgdata.substring(i, n));
            }
            String[] imgDataArray = strlist.toArray(new String[0]);

            // 画像データがnullでも空でもない
            if ((imgDataArray != null && imgDataArray.length != 0)) {
                // The loop index i is the piece's position and is passed to both KK parts. Pieces
                // without src add no parts but still use up an index, so with pieces [no src,
                // image] the image is numbered 1.
                for (int i = 0; i < imgDataArray.length; i++) {

                    StringTokenizer tokenizer1 = new StringTokenizer(imgDataArray[i], "&");
                    Hashtable<String, String> table = new Hashtable<String, String>();

                    while (tokenizer1.hasMoreTokens()) {
                        String token = tokenizer1.nextToken();
                        StringTokenizer entryToken = new StringTokenizer(token, "=");

                        if (entryToken.countTokens() == 2) {
                            // Before decoding, "%C2%A0" (the UTF-8 escape for a no-break space) is
                            // replaced with "%20", so no-break spaces in values arrive as plain
                            // spaces.
                            table.put(URLDecoder.decode(entryToken.nextToken(), JAVASCRIPT_ENCODING),
                                    URLDecoder.decode(entryToken.nextToken().replaceAll("%C2%A0", "%20"), JAVASCRIPT_ENCODING));
                        }
                    }
                    String strIndex = table.get("id");

                    // The src URI is looked up in MediaManager, then in EditImageManager. A piece
                    // without src is skipped.
                    if (table.keySet().contains("src")) {
                        Uri tmpuri = Uri.parse(table.get("src"));
                        String[] srcimg;

                        // Elements 1, 2 and 6 give the width, height and quality used by
                        // ImageUtil. Elements 5 and 3 go into the info part, and the image bytes
                        // go into the data part with the same index i.
                        if ((srcimg = MediaManager.getInstance().getDataItems(tmpuri)) != null) {

                            medialist.add(table.get("src"));

                            int width = Integer.parseInt(srcimg[1]);
                            int height = Integer.parseInt(srcimg[2]);
                            int quality = Integer.parseInt(srcimg[6]);
                            byte[] mediadata = ImageUtil.getImageData(tmpuri, width, height, quality, activity);

                            // タイムスタンプ
                            String timestamp = srcimg[3];

                            // 画像情報パート
                            sender.addPartData(new KKMediaInfoPartData(i, srcimg[5], String.valueOf(timestamp)));

                            // 画像データパート
                            sender.addPartData(new KKMediaDataPartData(i, 1, mediadata));



                        } else if ((srcimg = EditImageManager.getInstance().getDataItems(tmpuri)) != null) {

                            medialist.add(table.get("src"));

                            int width = Integer.parseInt(srcimg[1]);
                            int height = Integer.parseInt(srcimg[2]);
                            int quality = Integer.parseInt(srcimg[6]);
                            byte[] mediadata = ImageUtil.getImageData(tmpuri, width, height, quality, activity);

                            // タイムスタンプ
                            String timestamp = srcimg[3];
                            // 画像情報パート
                            sender.addPartData(new KKMediaInfoPartData(i, srcimg[5], String.valueOf(timestamp)));

                            // 画像データパート
                            sender.addPartData(new KKMediaDataPartData(i, 1, mediadata));

                        } else {
                            // A src found in neither manager stops the whole send before connect,
                            // so parts already added are never sent. The media store contents are
                            // written to the log first.
                            Log.e(TAG, "KSJ20020", "not found uri =" + tmpuri);

                            getMediaStore();

                            return RESULT_CODE_NO_MEDIA;
                        }
                    }
                }
            }

        } else {

            // The no-image path also turns no-break space escapes into "%20", but does so on the
            // whole form string before the Shift-JIS conversion.
            String changedata = KaisakuPartData.charsetTranslation(formdata.replaceAll("%C2%A0", "%20"), "Shift-JIS");
            KaisakuPartData data = new KaisakuPartData(changedata.getBytes());

            data.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            data.setRequestHeader("Content-Length", changedata.getBytes().length);

            // UIスレッドで現在のURLを取得し、取得完了まで待つ
            Runnable getUrlThread = new Runnable() {

                @Override
                public void run() {
                    currentUrl = webview.getUrl();

                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            // Same lock-then-queue hand-off as above, used to read the current URL for x_now_page.
            synchronized (getUrlThread) {
                activity.runOnUiThread(getUrlThread);
                getUrlThread.wait();
            }

            data.setRequestHeader("x_now_page", currentUrl);

            // データ設定
            sender.addPartData(data);
        }

        // データ送信
        sender.connect();

        // Reached only after connect returns. Whether the request succeeded is decided later from
        // the response headers.
        return result;
    }


    /**
     * データ送信後の処理
     *
     * @param sender 送信クライアント
     * @param isSaveDelete x-save-deleteが"1"かどうか
     * @param del_data_flg 送信後にメディアデータを削除するかどうか
     * @param ignore_response レスポンスを無視するかどうか
     */
    private void deleteSendDataKK(KaisakuSenderClient sender, boolean isSaveDelete, boolean del_data_flg, boolean ignore_response) throws InterruptedException{
        // Runs only after x-success was "1". It clears media when del_data_flg is set and, unless
        // ignore_response is set, reloads and settles the page. An interruption during join
        // propagates to the caller, where it is logged.
        Log.d(TAG, "[Called] deleteSendDataKK()");

        final MediaManager mediaManager = MediaManager.getInstance();
        // With del_data_flg set, both stores are cleared in either case. isSaveDelete only adds
        // the onSubmitCompleted call and changes which store is cleared first.
        if (del_data_flg) {
            if (isSaveDelete) {
                // x-save-deleteが"1"の場合
                EditImageManager eim = EditImageManager.getInstance();
                eim.clearMediaData();
                mediaManager.clearMediaData();

                // join waits for the helper thread that posts the runnable, not for the script to
                // run.
                Thread thread = new Thread() {
                    public void run() {
                        Runnable r = new Runnable() {
                            public void run() {
                                try {
                                    webview.loadUrl("javascript:HBS.Sender.onSubmitCompleted();");

                                } catch (Exception e) {
                                    Log.e(TAG, "KSJ20013", e.toString());
                                }
                            }
                        };
                        handler.post(r);
                    }
                };

                thread.start();
                thread.join();

            } else {
                // x-save-deleteが"1"以外の場合
                mediaManager.clearMediaData();
                EditImageManager eim = EditImageManager.getInstance();
                eim.clearMediaData();
            }
        }

        // Same reload, poll and stop sequence as in send. The page is marked unfinished and
        // reloaded, then polled for up to 60 rounds of 500 ms.
        if (!ignore_response) {
            Thread thread = new Thread() {
                public void run() {
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                // 画面のロード状態を初期化
                                activity.isLoadUrlFinished(false);

                                String pageurl = webview.getUrl();
                                if (pageurl != null) {
                                    webview.loadUrl(pageurl);
                                } else {
                                    webview.reload();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "KSJ20014", e.toString());
                            }
                        }
                    };
                    handler.post(r);
                }
            };

            thread.start();
            thread.join();

            // ロード完了を500ms間隔で最大60回待つ
            int timeout = 60;
            // Waits at most about 30 seconds, checking after each 500 ms sleep. An interruption
            // ends the wait early.
            for (int i = 0; i < timeout; i++) {
                try {
                    Thread.sleep(500);

                    if (!activity.isLoadUrlFinished()) {
                        continue;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "KSJ20015", e.toString());
                    break;
                }
            }

            // Stops any load still running before loadSendCompletePage replaces the content.
            thread = new Thread() {
                public void run() {
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                webview.stopLoading();
                            } catch (Exception e) {
                                Log.e(TAG, "KSJ20016", e.toString());
                            }
                        }
                    };
                    handler.post(r);
                }
            };

            thread.start();
            thread.join();
        }
    }



    /**
     * 送信完了ページの読み込み
     *
     * @param sender 送信クライアント
     * @param action 送信先URL
     */
    private void loadSendCompletePage(KaisakuSenderClient sender, String action) {
        Log.d(TAG, "[Called] loadSendCompletePage()");

        // Both values are read on the worker before the post, so the UI runnable uses the response
        // as it was at this point.
        final String x_location = sender.getHeaderField("x-location");
        final String html = sender.getResponse();

        Runnable r = new Runnable() {
            public void run() {

                Runnable r1 = new Runnable() {
                    // UIスレッドで実行
                    public void run() {
                        try {
                            // x-location is followed only when it is non-empty and passes one of
                            // the three URLChecker tests used for the send destination. Otherwise
                            // the response HTML is shown with LOADED_PAGE_URL as the base URL and
                            // action as the history URL.
                            if (x_location != null && x_location.length() > 0
                                    && (URLChecker.hasContents(x_location) || URLChecker.isAccept(x_location) || URLChecker.isAllowedExtPage(x_location))) {
                                webview.loadUrl(x_location);

                            } else {
                                webview.loadDataWithBaseURL(LOADED_PAGE_URL, html, LOAD_TYPE, LOAD_ENCODING, action);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "KSJ20017", e.toString());
                        }
                    }
                };
                handler.post(r1);

            }
        };

        // The thread only posts r1 to handler, and the WebView call runs on the handler's thread.
        new Thread(r).start();
    }


    /**
     * 送信データに含まれる画像の保存カウントを減らす
     *
     * @param savedata 送信データ
     */
    private void updateMediaDataCountDown(String savedata) {
        // Uses the same "&&", "&" and "=" layout as the image data. For each src value it calls
        // updateSaveCount(value, false) on EditImageManager, and it repeats the call on
        // MediaManager only when EditImageManager returns -99.
        MediaManager mm = MediaManager.getInstance();
        EditImageManager eim = EditImageManager.getInstance();

        // 画像データの文字列を&&でStringのArrayListに分ける
        ArrayList<String> strlist = new ArrayList<String>();
        // Same "&&" split as the send paths, with empty pieces skipped.
        for (int i = 0, n = 0; i < savedata.length(); i = n + 2) {
            n = savedata.indexOf("&&", i);
            if (n <= 0) n = savedata.length();
            if (i != n) strlist.add(savedata.substring(i, n));
        }
        String[] imgDataArray = strlist.toArray(new String[0]);

        // 画像データがnullでも空でもない
        if ((imgDataArray != null && imgDataArray.length != 0)) {
            for (int i = 0; i < imgDataArray.length; i++) {

                StringTokenizer tokenizer = new StringTokenizer(imgDataArray[i], "&");

                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    StringTokenizer entryToken = new StringTokenizer(token, "=");

                    if (entryToken.countTokens() == 2) {
                        // The single-argument URLDecoder.decode used here decodes with the
                        // platform default charset, not JAVASCRIPT_ENCODING.
                        String key = URLDecoder.decode(entryToken.nextToken());
                        String value = URLDecoder.decode(entryToken.nextToken());

                        // Only src entries are acted on, and all other keys are ignored.
                        if (key.equals("src")) {
                            if (eim.updateSaveCount(value, false) == -99) {
                                mm.updateSaveCount(value, false);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * メディアストア調査メソッド。
     */
    private void getMediaStore() {
        // MediaStore調査
        Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        // Queries the external images content URI with a null projection, so every column is
        // returned, and writes the rows to the error log.
        ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
        Cursor mCursor = cr.query(Uri.parse("content://media/external/images/media/"),
                null, null, null, null);

        if (mCursor == null) {
            Log.d(TAG, "mCursor == null");

        } else {
            // An empty result is logged and nothing else happens.
            boolean isMoveSuccess = mCursor.moveToFirst();
            if (!isMoveSuccess) {
                Log.d(TAG, "!isMoveSuccess");
            } else {
                int rowcount = mCursor.getCount();
                int columnCount = mCursor.getColumnCount();

                Log.d(TAG, "mCursor=" + rowcount);
                Log.d(TAG, "ColumnCount=" + columnCount);

                // Each row is written as column 0, then ":" and column 1, then ", " before each
                // further column.
                for (int i = 0; i < rowcount; i++) {

                    String test = "";
                    test += mCursor.getString(0) + ":" + mCursor.getString(1);

                    for (int j = 2; j < columnCount; j++) {
                        test += ", " + mCursor.getString(j);
                    }

                    Log.e(TAG, "DEBUG", test);

                    mCursor.moveToNext();

                }
                mCursor.close();
                Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
            }
        }
    }

    /**
     * Variant that reads everything from r_param: url, method, header, timeout, the three payload
     * strings and the two flags. The payload strings are URL-decoded as UTF-8 before send, so the
     * page must send them percent-encoded.
     */
    @JavascriptInterface
    public void sendWithDataV2(String r_param, String encoding) {

        Log.d(TAG, "[データ送信]Call sendWithDataV2()");

        String url = "";
        String method = "";
        String header = "";
        HashMap<String, String> headerMap = new HashMap<String, String>();
        int timeout = 0;
        String formdata = "";
        String imgdata = "";
        String videodata = "";
        boolean del_data_flg = true;
        boolean ignore_response = false;
        List<String> exceptionHeader = new ArrayList<String>();
        exceptionHeader.add("content-type");
        exceptionHeader.add("user-agent");

        try{
            JSONObject json = new JSONObject( r_param );
            Iterator<String> iteratorKey = json.keys();

            while(iteratorKey.hasNext()){
                String key = iteratorKey.next(); //キーを取得

                if(key.equals(JSON_KEY_ARG_URL)){
                    url = json.getString(JSON_KEY_ARG_URL);         // 送信先URL
                } else if(key.equals(JSON_KEY_METHOD_)){
                    method = json.getString(JSON_KEY_METHOD_);      // HTTP メソッド名
                } else if(key.equals(JSON_KEY_ARG_HEADER)){
                    header = json.getString(JSON_KEY_ARG_HEADER);   // ヘッダ
                } else if(key.equals(JSON_KEY_ARG_TIMEOUT)){
                    timeout = json.getInt(JSON_KEY_ARG_TIMEOUT);    // タイムアウト
                } else if(key.equals(JSON_KEY_ARG_FORM_DATA)){
                    formdata = json.getString(JSON_KEY_ARG_FORM_DATA);
                } else if(key.equals(JSON_KEY_IMAGE_DATA_)){
                    imgdata = json.getString(JSON_KEY_IMAGE_DATA_);
                } else if(key.equals(JSON_KEY_ARG_VIDEO_DATA)){
                    videodata = json.getString(JSON_KEY_ARG_VIDEO_DATA);
                } else if(key.equals(JSON_KEY_ARG_DEL_DATA_FLG)){
                    // 1 turns the flag on and any other integer turns it off. If the key is
                    // absent, the flag keeps its default of true.
                    int flg = json.getInt(JSON_KEY_ARG_DEL_DATA_FLG);
                    if(flg == 1) {
                        del_data_flg = true;
                    }else{
                        del_data_flg =false;
                    }
                } else if(key.equals(JSON_KEY_ARG_IGNORE_RESPONSE)){
                    int flg = json.getInt(JSON_KEY_ARG_IGNORE_RESPONSE);
                    if(flg == 1){
                        ignore_response = true;
                    } else {
                        ignore_response = false;
                    }
                }
            }

        }catch(JSONException e){
            // Keys read before a parse error keep their values, and later keys keep their
            // defaults.
            Log.e(TAG, "KSJ20024", e.toString());
        }

        method = checkMethod(method);
        headerMap = checkHeader(header, exceptionHeader);
        timeout = checkTimeOut(timeout);
        // Decoding happens before send splits the strings. For example, form_data "a%3D1%26b%3D2"
        // becomes "a=1&b=2" and is then sent as two fields, so "&" or "=" inside a value must be
        // escaped twice.
        formdata = encode(formdata);
        imgdata = encode(imgdata);
        videodata = encode(videodata);

        KaisakuSenderClient senderClient = new KaisakuSenderClient(WebViewActivity.getUserAgentString(), method, headerMap, timeout);
        senderClient.isCookie = true;

        send(url, encoding, formdata, imgdata, videodata, del_data_flg, ignore_response, senderClient);

    }

    /**
     * KK variant of sendWithDataV2. It reads the payload and flags from r_param, decodes the
     * payload strings, and builds a KK client from sendJson converted to Shift-JIS.
     */
    @JavascriptInterface
    public void sendToKKWithDataV2(String r_param, String encoding, String sendJson) {

        Log.d(TAG, "[ケータイ快作！データ送信]Call sendToKKWithDataV2()");

        String url = "";
        String method = "";
        String header = "";
        HashMap<String, String> headerMap = new HashMap<String, String>();
        int timeout = 0;
        String formdata = "";
        String imgdata = "";
        String videodata = "";
        boolean del_data_flg = true;
        boolean ignore_response = false;

        // Also drops x-career_type and x_now_page from the page-supplied headers, as sendToKKV2
        // does.
        List<String> exceptionHeader = new ArrayList<String>();
        exceptionHeader.add("content-type");
        exceptionHeader.add("user-agent");
        exceptionHeader.add("x-career_type");
        exceptionHeader.add("x_now_page");

        try{
            JSONObject json = new JSONObject( r_param );
            Iterator<String> iteratorKey = json.keys();

            // JSONオブジェクトすべてのキーを取得
            while(iteratorKey.hasNext()){
                String key = iteratorKey.next(); //キーを取得

                if(key.equals(JSON_KEY_ARG_URL)){
                    url = json.getString(JSON_KEY_ARG_URL); // 送信先URL
                } else if(key.equals(JSON_KEY_METHOD_)){
                    method = json.getString(JSON_KEY_METHOD_); // HTTP メソッド名
                } else if(key.equals(JSON_KEY_ARG_HEADER)){
                    header = json.getString(JSON_KEY_ARG_HEADER);     // ヘッダ
                } else if(key.equals(JSON_KEY_ARG_TIMEOUT)){
                    timeout = json.getInt(JSON_KEY_ARG_TIMEOUT);     // タイムアウト
                } else if(key.equals(JSON_KEY_ARG_FORM_DATA)){
                    formdata = json.getString(JSON_KEY_ARG_FORM_DATA);
                } else if(key.equals(JSON_KEY_IMAGE_DATA_)){
                    imgdata = json.getString(JSON_KEY_IMAGE_DATA_);
                } else if(key.equals(JSON_KEY_ARG_VIDEO_DATA)){
                    videodata = json.getString(JSON_KEY_ARG_VIDEO_DATA);
                } else if(key.equals(JSON_KEY_ARG_DEL_DATA_FLG)){
                    int flg = json.getInt(JSON_KEY_ARG_DEL_DATA_FLG);
                    if(flg == 1){
                        del_data_flg = true;
                    } else {
                        del_data_flg = false;
                    }
                } else if(key.equals(JSON_KEY_ARG_IGNORE_RESPONSE)){
                    int flg = json.getInt(JSON_KEY_ARG_IGNORE_RESPONSE);
                    if(flg == 1){
                        ignore_response = true;
                    } else {
                        ignore_response = false;
                    }
                }
            }

        }catch(JSONException e){
            Log.e(TAG, "KSJ20025", e.toString());
        }

        method = checkMethod(method);
        headerMap = checkHeader(header, exceptionHeader);
        timeout = checkTimeOut(timeout);
        formdata = encode(formdata);
        imgdata = encode(imgdata);
        videodata = encode(videodata);

        // sendJson is converted to Shift-JIS for the client and is also passed in its raw form as
        // loginform.
        KaisakuSenderClient senderClient = new KKSenderClient(WebViewActivity.getUserAgentString(), KaisakuPartData.charsetTranslation(sendJson, "Shift-JIS"), method, headerMap, timeout);
        senderClient.isCookie = true;

        sendToKK(url, encoding, formdata, imgdata, videodata, sendJson, del_data_flg, ignore_response, senderClient);

    }

    /**
     * Returns GET or POST. Any other input, including the empty default, gives POST.
     */
    private String checkMethod(String method){
        String result = "POST";

        // The match ignores case and the result is uppercased: "get" gives "GET", "Post" gives
        // "POST" and "put" gives "POST".
        if(method.equalsIgnoreCase("get") || method.equalsIgnoreCase("post")){
            result = method.toUpperCase();
        }

        return result;
    }

    /**
     * Parses headerStr as a JSON object and copies each entry whose lowercased name is not
     * reserved. An empty or invalid string is logged and yields an empty map. A value that fails
     * getString partway through leaves the map with the entries copied so far.
     */
    private HashMap<String, String> checkHeader(String headerStr, List<String> exceptionHeader){
        HashMap<String, String> result = new HashMap<String, String>();

        try{
            JSONObject json = new JSONObject(headerStr);
            Iterator<String> iteratorKey = json.keys();
            while(iteratorKey.hasNext()){
                String key = iteratorKey.next();
                // Original key casing is kept in the result. For example,
                // {"X-A":"1","Content-Type":"x"} gives {X-A=1}.
                if(!exceptionHeader.contains(key.toLowerCase())){
                    result.put(key, json.getString(key));
                }
            }
        }catch(JSONException e){
            Log.e(TAG, "KSJ20026", e.toString());
        }

        return result;
    }

    /**
     * Converts a timeout given in seconds into milliseconds.
     */
    private int checkTimeOut(int timeout){
        int result = 60000;

        // Only 10 to 120 seconds inclusive are accepted. For example, 30 gives 30000, while 5, 121
        // and the default 0 all give 60000.
        if(timeout >= 10 && timeout <= 120){
            result =timeout * 1000;
        }

        return result;
    }

    /**
     * Despite its name, this URL-decodes the string as UTF-8. For example, "a+b%26c" becomes "a
     * b&c".
     */
    private String encode(String str){
        String result = "";

        try {
            // Only UnsupportedEncodingException is caught, and in that case an empty string is
            // returned.
            result = URLDecoder.decode(str, JAVASCRIPT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "KSJ20030", e.toString());
        }

        return result;
    }
}
