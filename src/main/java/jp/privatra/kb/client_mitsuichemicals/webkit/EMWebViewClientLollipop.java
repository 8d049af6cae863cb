/*
 * Intercepts WebView resource requests. Two URLs, read from string resources by the constructor
 * into static fields, are served from local files that the entry page's path list maps them to. A
 * URL whose path ends in .pdf and that passes the URLChecker checks opens PdfRendererActivity and
 * stops the WebView load. If the session check fails, the PDF is opened through
 * connectSessionLoadPDF instead. Every other request goes to the superclass. An instance must be
 * constructed before any request arrives, because the matching relies on the static URLs.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.content.Intent;
import android.os.Handler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.privatra.kb.client_mitsuichemicals.PdfRendererActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 機能を拡張したWebViewClient。
 *
 * PDFファイルが指定された場合には、PdfRendererActivityの起動指示をおこなう。
 *
 */
public class EMWebViewClientLollipop extends EMWebViewClient {
    // home.js URL
    private static String HBS_URL;
    // home.css URL
    private static String HBS_CSS_URL;

    /**
     * コンストラクタ。
     *
     * @param activity アクティビティ
     * @param handler ハンドラ
     */
    public EMWebViewClientLollipop(WebViewActivity activity, Handler handler) {
        super(activity, handler);
        // These fields are static and shared by every instance, so each construction overwrites
        // them. A null field would make the length checks below throw.
        HBS_URL = activity.getResources().getString(R.string.hbs_js_url);
        HBS_CSS_URL = activity.getResources().getString(R.string.hbs_css_url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        Log.e("EMWebViewClient", "[Called] shouldInterceptRequest(view="+view+", url="+url+")");

        WebResourceResponse wrr = null;

        // home.js読み込み時はローカルから読み込む
        if (url.length() == HBS_URL.length() && url.equals(HBS_URL)) {
            // loadLocalContents returns null when no local file matches. Returning null lets the
            // WebView load the URL normally.
            wrr = loadLocalContents(view, url);
        }
        // home.css読み込み時はローカルから読み込む
        else if (url.length() == HBS_CSS_URL.length() && url.equals(HBS_CSS_URL)) {
            wrr = loadLocalContents(view, url);
        }
        else {
            // URL変数
            String tmpUrl = url;

            // GETメソッドで「?」以降のパラメータを削除
            int index = tmpUrl.indexOf("?");
            if (index != -1) {
                tmpUrl = tmpUrl.substring(0, index);
            }
            // #以降のパラメータを削除
            index = tmpUrl.indexOf("#");
            if (index != -1) {
                tmpUrl = tmpUrl.substring(0, index);
            }

            // PDFファイル
            if (tmpUrl.toLowerCase().endsWith(".pdf")) {
                // 閲覧可能なURLの場合はPDFライブラリで表示する
                if (URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url)) {
                    // If the session is valid, the viewer opens at once; otherwise the session is
                    // connected first and the PDF is shown afterwards.
                    if (URLChecker.checkSession(url)) {
                        // PDFライブラリ起動インテントを生成
                        Intent intent = new Intent(activity, PdfRendererActivity.class);
                        intent.putExtra("pdf_renderer_url", url);
                        // アクティビティ起動
                        activity.startActivity(intent);
                    } else {
                        // セッション接続後にPDFライブラリ閲覧
                        connectSessionLoadPDF(url);
                    }
                    // This callback runs off the UI thread, so stopLoading must be posted to it.
                    // Here wrr stays null, and the WebView's own load is cancelled because the PDF
                    // is shown in the separate activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.stopLoading();
                        }
                    });
                } else {
                    // A PDF that fails all three URL checks is handled like any ordinary request.
                    wrr = super.shouldInterceptRequest(view, url);
                }
            } else {
                wrr = super.shouldInterceptRequest(view, url);
            }
        }

        return wrr;
    }

    /**
     * 静的コンテンツをローカルから読み込む。
     * @param url URL
     * @return WebResourceResponse
     */
    public WebResourceResponse loadLocalContents(WebView view, String url) {
        Log.d("EMWebViewClient", "loadLocalContents(view="+view+", url="+url+")");

        WebResourceResponse wrr = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;

        try {
            // ローカルコンテンツパスリストからURLのリソースがあるかチェック、持っていたらローカルから読み込む
            ContentsPath contentPath = null;
            // A URL matches an entry only if it equals that entry's path, ignoring case. The
            // length comparison is a quick rejection before the string comparison. The first match
            // wins.
            ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();
            if (pathList != null) {
                for (ContentsPath pathSet : pathList) {
                    String file = pathSet.getPath();
                    if (url.length() == file.length() && url.equalsIgnoreCase(file)) {
                        contentPath = pathSet;
                        break;
                    }
                }
            }

            // The whole file is read into memory in 8 KB chunks, so the returned stream does not
            // depend on the file staying open.
            if (contentPath != null) {
                String filename = contentPath.getLocalPath();
                byte[] b = new byte[8192];
                int ret;
                fis = new FileInputStream(new File(filename));
                baos = new ByteArrayOutputStream();
                while ((ret = fis.read(b)) >= 0) {
                    baos.write(b, 0, ret);
                }
                // The MIME type and encoding are passed as null, so the response carries neither.
                wrr = new WebResourceResponse(null, null, new ByteArrayInputStream(baos.toByteArray()));
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged, and the method falls through to
            // return null so that the request loads normally.
            Log.e("EMWebViewClient", "loadLocalContents() Exception=" + e.toString());
        } finally {
            // Both streams are closed whether the read succeeded or not. A close failure is only
            // logged.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                Log.e("EMWebViewClient", "loadLocalContents() Exception=" + e.toString());
            }
        }

        return wrr;
    }

}
