/*
 * Uploads one file as a multipart/form-data POST through a connection obtained from
 * ConnectionViaRelayServerProvider. send sets the headers, writes an opening boundary part built
 * by createBoundaryMessage, then the whole file read into memory by getBytes, then the closing
 * boundary. After that it maps the response status to a returned log code. Any exception is logged
 * and turns into a null result.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.util.KaisakuLogger;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * Http Multipart 通信リクエスト送信を行う。
 *
 */
public class HttpMultipartRequest{
    static final String TAG = "HttpMultipartRequest";

    private String url;
    private String name;
    private String path;

    /**
     * The same text must appear in the Content-Type header, the opening part and the closing
     * boundary, or the server cannot split the body.
     */
    private final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    public HttpMultipartRequest(String url, String name, String path){

        Log.d(TAG, "[Called] HttpMultipartRequest(url=" + url + "name=" + name + "path=" + path + ")");

        this.url = url;
        this.name = name;
        this.path = path;
    }

    /**
     * 引数に従い添付ファイル送信のリクエスト送信を行う。
     * @return ログ受付コード
     */
    public String send(String ui, String vs){

        Log.d(TAG, "[Called] send(ui=" + ui + " vs=" + vs + ")");

        String res = null;
        HttpURLConnection conn = null;

        try{
            // The connection is freed in the finally block whether or not sending succeeds.
            conn = ConnectionViaRelayServerProvider.getRelayServerConnection(url);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("e_ui", ui);
            conn.setRequestProperty("e_vs", vs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The user agent is recorded in EMAgentSettings and also sent on this request, so both
            // carry the same value.
            String userAgentValue = KaisakuBrowserActivity.getAgentHeader();
            EMAgentSettings.setUserAgentValue(userAgentValue);
            conn.setRequestProperty("User-Agent", userAgentValue);

            conn.connect();

            File file = new File(path);
            OutputStream os = conn.getOutputStream();
            // String.getBytes uses the platform default charset, so non-ASCII file names depend on
            // it.
            os.write(createBoundaryMessage(file.getName()).getBytes());
            // If reading the file fails, getBytes returns whatever was read, possibly nothing, and
            // the upload still goes ahead.
            os.write(getBytes(file));

            // The pieces spell out CRLF, two dashes, the same text as BOUNDARY and two closing
            // dashes. If BOUNDARY is changed, this line must be changed too.
            String endBoundary = "\r\n--" + "----------" + "V2ymHFg03ehbqgZCaKO6jy" + "--" + "\r\n";
            os.write(endBoundary.getBytes());
            os.close();

            // 200 gives the e_lg header, which is null if the header is absent. 204 gives
            // RES_LOG_SEND_ERROR. Any other status leaves res null.
            int status = conn.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                res = conn.getHeaderField("e_lg");
            }else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                res = KaisakuLogger.RES_LOG_SEND_ERROR;
            }

        }catch(Exception e){
            Log.e(TAG, "HMR0001", e.toString());
        }finally{
            if (conn != null) { conn.disconnect(); }
        }

        return res;
    }


    /**
     * ファイルの情報を作成する。
     */
    private String createBoundaryMessage(String filename){
        StringBuffer res = new StringBuffer("--").append(BOUNDARY).append("\r\n");
        // The content type comes from the text after the last dot. "report.csv" gives
        // application/csv, and a name with no dot such as "log" gives application/log. split drops
        // trailing empty strings, so "a." gives application/a.
        String[] filenames = filename.split("\\.");
        String fileType = "application/" + filenames[filenames.length - 1];
        res.append("Content-Disposition: form-data; name=\"")
            .append(name)
            .append("\"; filename=\"")
            .append(filename)
            .append("\"\r\n")
            .append("Content-Type: ")
            .append(fileType)
            .append("\r\n\r\n");

        return(res.toString());
    }

    /**
     * ファイルからデータを読み込む。
     */
    private byte[] getBytes(File file){

        // The file is copied in 10-byte chunks until read returns -1, so the whole file sits in
        // memory before it is written.
        byte[] buf = new byte[10];
        FileInputStream fis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            fis = new FileInputStream(file);
            int len;
            while ((len = fis.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "HMR0002", e.toString());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the
                // buffered data afterwards.
                bos.close();
            } catch (IOException e) {
                Log.e(TAG, "HMR0003", e.toString());
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "HMR0004", e.toString());
                }
            }
        }
        return bos.toByteArray();
    }
}
