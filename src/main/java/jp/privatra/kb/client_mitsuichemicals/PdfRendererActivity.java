/*
 * Shows a PDF given by URL by turning it into a local file and handing that file's path to a
 * PdfRendererFragment. On creation a background thread looks for the PDF in offline data, first
 * through ImageUtil and then through the entry page's path list, and copies it. If that finds
 * nothing, the thread downloads it over HTTP, through the local agent proxy or directly, depending
 * on URLChecker. The saved file goes in a private folder, and the fragment is committed at once if
 * the activity is resumed, or kept and committed by onResume. Download progress reaches the
 * progress bar through a static handler. Cached files are removed when the activity finishes.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * PDFを表示するアクティビティ用クラスです。
 * PDF表示用Fragmentをインスタンス化し、表示位置に配置します。
 */
public class PdfRendererActivity extends CommonActivity {

    // ----- DEFINES -------------------------------------------------------------------------------
    private static final String TAG = "PdfRendererActivity";

    /**
     * タグ名
     */
    public static final String FRAGMENT_PDF_RENDERER = "pdf_renderer";

    /**
     * 表示するPDFのURLを渡すIntentのタグ
     */
    public static final String INTENT_EXTRA_DATA_PDF_RENDERER_URL = "pdf_renderer_url";

    /**
     * PDFを保存するフォルダ名
     */
    private static final String PDF_DIR_NAME = "kaisakuPdfDir";

    // ----- MEMBERS -------------------------------------------------------------------------------
    /**
     * 表示するPDFFragment
     */
    private Fragment pdfFragment;

    /**
     * このアクティビティのコンテキスト
     */
    private static Activity activity;

    /**
     * UIスレッド更新用のハンドラ
     */
    private static Handler handler;

    /**
     * PDFダウンロードプログレスバー
     */
    private ProgressBar pdfProgressBar;

    /**
     * コミットフラグ
     */
    private boolean isCommit = true;

    /**
     * タイムアウト設定（ミリ秒）
     */
    private int connectTimeout = 180000;
    /**
     * Read timeout of 300000 ms (5 minutes), applied to each blocking read of the download; the
     * connect timeout above is 180000 ms (3 minutes).
     */
    private int readTimeout = 300000;

    // ----- CALLBACK FUNCTIONS -------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 26以上の場合のみ、オートフィルを無効化する（それ以前の端末ではサービスがないのでスキップ）
        if(Build.VERSION.SDK_INT < 26) {
            setContentView(R.layout.pdf_container);
        } else {
            // The layout is inflated by hand only so that AutofillSetting can act on the view
            // before it becomes the content.
            View mainView = getLayoutInflater().inflate(R.layout.pdf_container, null);
            AutofillSetting.disableAutofill(mainView);
            setContentView(mainView);
        }

        //ハードウェアアクセラレータを有効に
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Both fields are static and are replaced by each new instance; the download thread
        // reaches the activity through this field. The Handler is created on the thread running
        // onCreate, so posts to it run on the UI thread.
        activity=this;
        handler = new Handler();

        // A download begins unless the fragment manager restored an already-added fragment, so
        // no second copy is added. A recreation during the download starts it again here.
        if (getFragmentManager().findFragmentByTag(FRAGMENT_PDF_RENDERER) == null) {
            // The lookup, copy and download run off the UI thread because they do file and network
            // I/O.
            Runnable r = new Runnable() {
                public void run()
                {
                    //スレッド処理
                    try {
                        final String fileURL = getIntent().getStringExtra(INTENT_EXTRA_DATA_PDF_RENDERER_URL);

                        // オフラインデータから探す
                        String url = getOfflineFileData(fileURL, activity);
                        // オフラインで見つからない場合、サーバから取得する
                        if (url == null || url.length() == 0) {
                            // Can return null when URLChecker rejects the URL, or an empty string
                            // when the download fails; both cases end at the check below.
                            url = getOnlineFileData(fileURL, activity);
                        }

                        if (url == null || url.length() == 0) {
                            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0012", "file not found. url="+fileURL);
                            // With neither an offline nor an online file, there is nothing to
                            // render, so the activity closes.
                            activity.finish();
                            return;
                        }

                        pdfFragment = new PdfRendererFragment();
                        Bundle args = new Bundle();
                        // The fragment gets the local file path, not the original URL.
                        args.putString("bundle_pdf_url", url);
                        pdfFragment.setArguments(args);

                        // isCommit is false between onPause and onResume; in that window the
                        // fragment stays in pdfFragment and onResume commits it, so no transaction
                        // is committed while the activity is paused.
                        if (isCommit) {
                            commitPDFFragment();
                        }
                    }catch (Exception e){
                        jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0013", e.toString());
                        activity.finish();
                    }
                }
            };
            new Thread(r).start();
        }

        // ダウンロード中を示すプログレスバーの表示準備
        pdfProgressBar = (ProgressBar) findViewById(R.id.pdf_progressbar);
        // The maximum of 100 matches the percentages sent through setProgressValue.
        pdfProgressBar.setMax(100);
        pdfProgressBar.setSecondaryProgress(100);
    }

    /**
     * PDFFragmentをコミットします。
     */
    private void commitPDFFragment() {
        try {
            if(pdfFragment != null) {
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.pdfcontainer, pdfFragment, FRAGMENT_PDF_RENDERER)
                        .commit();
                // Clearing the field after the add keeps onResume from adding the same fragment a
                // second time.
                pdfFragment = null;
            }
        }catch (Exception e){
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0014", e.toString());
        }
    }

    /**
     * ダウンロードの進捗率をセットします。
     */
    public void setProgressValue(final int per) {
        //スレッド処理
        Runnable r = new Runnable() {
            // Each call starts a short-lived thread whose only work is to post the update to the
            // UI-thread handler, so the download loop can call this from its own thread.
            public void run()
            {
                handler.post(new Runnable() {
                    public void run() {
                        pdfProgressBar.setProgress(per);
                    }
                });
            }
        };
        new Thread(r).start();
    }

    // オフラインデータからPDFを取得してコピーする
    private String getOfflineFileData(String url, Activity activity) {
        // Stays empty when no offline file is found or the copy fails; callers treat empty as not
        // found.
        String resultUrl="";
        String pdfUrl = url;
        String imgFile = null;
        // "?" 以下を削除
        int index = pdfUrl.indexOf("?");
        // Query and fragment parts are cut before matching, e.g. "a.pdf?x=1#p2" becomes "a.pdf"
        // after both steps.
        if (index != -1) pdfUrl = pdfUrl.substring(0, index);
        // "#" 以下を削除
        index = pdfUrl.indexOf("#");
        if (index != -1) pdfUrl = pdfUrl.substring(0, index);

        imgFile = ImageUtil.getPhotoFileName(Uri.parse(pdfUrl), activity);

        // 次に配信ファイルから関連付けデータを取得してみる
        if (imgFile == null || imgFile.length() == 0) {
            // Fallback: compare the bare URL with each distributed content path, ignoring case.
            ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();
            if (pathList != null) {
                // The loop does not break, so when several entries match, the last one's local
                // path wins.
                for (ContentsPath pathSet : pathList) {
                    if (pathSet.getPath().equalsIgnoreCase(pdfUrl)) {
                        imgFile = pathSet.getLocalPath();
                    }
                }
            }
        }

        if (imgFile != null && imgFile.length() > 0) {
            // The source is copied into the PDF folder rather than used in place, so deletePdfFile
            // later removes only the copy.
            resultUrl = copyOfflineData(imgFile);
        }

        return resultUrl;
    }

    /**
     * Names the copy after the current time in milliseconds plus the source's extension, e.g. a
     * source ending ".pdf" becomes "<millis>.pdf" in the PDF folder. Returns the new path, or an
     * empty string if copyFile returns false or throws.
     */
    private String copyOfflineData(String imgFile) {
        String resultUrl = "";

        // ファイル名を現在時刻にする
        long photoTakeDate = System.currentTimeMillis();
        // 拡張子を取得
        String fileExtension = FileUtil.getFileExtension(imgFile);
        // ファイル名作成
        String fileName = photoTakeDate + "." + fileExtension;

        // ファイル保存
        String filePath = getPdfDirectryPath(activity) + "/" + fileName;

        try {
            if (FileUtil.copyFile(imgFile, filePath)) {
                resultUrl = filePath;
            }
        } catch (Exception e) {
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0011", e.toString());
        }

        return resultUrl;
    }

    /**
     * 画面遷移時にPDFデータをダウンロードします。
     */
    private String getOnlineFileData(String url, Activity activity) {
        Log.d(TAG, "[Called] getCouponData()");
        //データ格納用オブジェクト
        String resultUrl= "";

        try {
            boolean isSuccess = false;
            //通信用ソケット
            Log.d(TAG,  "エージェント経由送信");
            // The proxy points at localhost on the agent's socket port and is used only for URLs
            // accepted by URLChecker.isAccept.
            SocketAddress sa = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
            Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
            URL urlobj = new URL(url);

            HttpURLConnection httpConn;

            // Accepted URLs go through the agent proxy and allowed external pages connect
            // directly; any other URL makes this method return null.
            if (URLChecker.isAccept(url)) {
                httpConn = (HttpURLConnection) urlobj.openConnection(proxy);
            } else if (URLChecker.isAllowedExtPage(url)) {
                httpConn = (HttpURLConnection) urlobj.openConnection();
            } else {
                return null;
            }

            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("user-agent", WebViewActivity.getUserAgentString());
            // API 14未満の端末ではCookieを手動でヘッダーに付与する
            if (Build.VERSION.SDK_INT < 14) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                if (cookie != null && cookie.length() != 0) {
                    httpConn.addRequestProperty("Cookie", cookie);
                }
            }

            // 接続を都度閉じる
            httpConn.addRequestProperty("connection", "close");

            //Locationのレスポンスヘッダのみを取得したいため自動リダイレクトをOFF
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.connect();

            //レスポンスコードを取得
            int resultcode = httpConn.getResponseCode();
            //レスポンスヘッダの情報をMAPに格納しておく
            Map<String, List<String>> responseHeader=httpConn.getHeaderFields();

            DataInputStream dataInStream = null;
            DataOutputStream dataOutStream = null;
            // Only 302 and 301 are followed. The Location value is resolved against the current
            // URL, so a relative "file.pdf" replaces the last path segment. The recursive call's
            // result, including null, becomes this call's result.
            if (resultcode == HttpURLConnection.HTTP_MOVED_TEMP || resultcode == HttpURLConnection.HTTP_MOVED_PERM) {
                resultUrl = getOnlineFileData(
                        new URL(new URL(url), httpConn.getHeaderField("Location")).toString(), activity);

            } else if (resultcode == HttpURLConnection.HTTP_OK) {
                //成功時のみレスポンス値を取得する。
                //ファイルのバイトバッファーサイズ
                final int BUFFERSIZE = 1024 * 4;

                long photoTakeDate = System.currentTimeMillis();
                String extension = "";
                // Only the first Content-Type value is used, lowercased and looked up as a whole
                // in the content-type map. A value that has no entry, such as one with parameters,
                // gives a file name with no extension.
                List<String> contentsType = responseHeader.get("Content-Type");
                if (contentsType != null) {
                    extension = FileUtil.getContentTypeMap().get(contentsType.get(0).toLowerCase());
                    if (extension != null) {
                        extension = "." + extension;
                    } else {
                        extension = "";
                    }
                }

                String fileName = photoTakeDate + extension;

                // ファイル保存
                resultUrl = getPdfDirectryPath(activity) + "/" + fileName;

                try
                {
                    InputStream in = httpConn.getInputStream();
                    File outputFile = new File(resultUrl);
                    FileOutputStream outStream = new FileOutputStream(outputFile);
                    dataInStream = new DataInputStream(in);
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(outStream);
                    dataOutStream = new DataOutputStream(bufferOutStream);

                    // Without Content-Length, fileMax stays 0, so no intermediate progress is
                    // shown and the bar jumps to 100 at the end. A value that is not a number
                    // throws here and ends in the failure cleanup below.
                    List<String> contentsLength = responseHeader.get("Content-Length");
                    long fileMax = 0;
                    long fileSum = 0;
                    if (contentsLength != null) {
                        fileMax =  Long.valueOf(contentsLength.get(0)).longValue();
                    }

                    byte[] buffer = new byte[BUFFERSIZE];

                    int readByte = 0;
                    while (-1 != (readByte = dataInStream.read(buffer))) {

                        if (fileMax > 0) {
                            // 設定された最大サイズを超えたら
                            if (fileMax < readByte + fileSum) {
                                readByte = (int) (fileMax - fileSum);
                            } else {
                                fileSum = fileSum + readByte;
                            }
                            double per = ((double) fileSum / (double) fileMax) * 100;
                            setProgressValue((int) per);
                        }

                        dataOutStream.write(buffer, 0, readByte);
                    }

                    // Forces a full bar once the stream ends, whether or not Content-Length was
                    // known.
                    setProgressValue(100);
                    dataInStream.close();
                    dataOutStream.close();
                    httpConn.disconnect(); // コネクション解放

                    // Set before the return so the finally block keeps the file; the finally still
                    // runs and closes the streams a second time.
                    isSuccess = true;
                    return resultUrl;
                }
                catch (Exception e2) {
                    jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0003", e2.toString());
                }
                finally {
                    if(dataInStream != null) {
                        try {
                            dataInStream.close();
                        } catch (IOException e2) {
                            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0004", e2.toString());
                        }
                    }
                    if(dataOutStream != null){
                        try{
                            dataOutStream.close();
                        } catch (IOException e2) {
                            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0005",e2.toString());
                        }
                    }

                    // On any failure after the path was chosen, the partial file is deleted and
                    // resultUrl is reset, so the method returns an empty string.
                    if (!isSuccess && resultUrl != null && resultUrl.length() > 0) {
                        // 保存ファイルを削除
                        File outFile = new File(resultUrl);
                        outFile.delete();
                        resultUrl = "";
                    }
                }

            }
            else {
                // Any other status, including other 3xx codes, is logged and leaves resultUrl
                // empty.
                jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0010", "resultcode="+resultcode);
            }
        }catch (SSLException sslexception) {
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0006",sslexception.toString());
        }catch (IOException ioe) {
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0007", ioe.toString());
        }catch (Exception e){
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0008",e.toString());
        }

        return resultUrl;
    }

    /**
     * pdfファイルを保存するディレクトリのパスを取得します。
     */
    private String getPdfDirectryPath(Activity activity) {
        // ファイルを保存するフォルダ
        File entryPageDir = new File(activity.getFilesDir(), PDF_DIR_NAME);
        if(!entryPageDir.exists()){
            // mkdir creates only the last level; its parent is the app's files directory.
            entryPageDir.mkdir();
        }
        return entryPageDir.getAbsolutePath();
    }

    /**
     * PDF格納フォルダから以前キャッシュしたPDFを削除します。
     */
    public static void deletePdfFile(Activity activity) {
        // ファイルを保存するフォルダ
        File entryPageDir = new File(activity.getFilesDir(), PDF_DIR_NAME);
        // listFiles returns null if the folder was never created, so nothing is deleted.
        File[] pdfList = entryPageDir.listFiles();
        if (pdfList != null) {
            for (File pdf : pdfList) {
                // Only regular files are removed; any subdirectories are left.
                if (pdf.exists() && pdf.isFile()) {
                    pdf.delete();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-enables commits and adds a fragment that the download thread finished while the
        // activity was paused.
        this.isCommit = true;
        if(pdfFragment != null) {
            commitPDFFragment();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // From here until onResume, the download thread leaves its finished fragment in
        // pdfFragment instead of committing it.
        this.isCommit = false;
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Downloaded and copied PDFs live until this activity finishes; a recreation keeps them
        // for the restored fragment.
        if (isFinishing()) {
            deletePdfFile(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "[Called] onKeyDown(" + "keyCode=" + keyCode + ", event=" + event + ")");
        boolean result = true;

        // Every key press calls startScreenLock before the key is handled.
        WebViewActivity.startScreenLock();

        // Backkeyの状態を取得
        boolean useBackKey = true;

        try{
            final String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";// 設定値を保存しているKEY名称
            // The back key is used only when the "e_backkey" setting is "1", which is also the
            // default. If reading the setting throws, useBackKey stays true.
            useBackKey = SharedPreferencesManager.getSharedPreferences(sp_name)
                    .getString("e_backkey", "1").equals("1");
        }catch (Exception e){
            jp.privatra.kb.client_mitsuichemicals.util.Log.e(TAG, "PRF0015", e.toString());
        }

        // When the back key is disabled, result stays true, so the event is consumed and the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(useBackKey) {
                result = super.onKeyDown(keyCode, event);
            }
        }else{
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /** オプションメニュー作成メソッド */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

}
