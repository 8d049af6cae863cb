/*
 * Sends a multipart/form-data HTTP request through an HTTP proxy on localhost at the agent port,
 * and keeps the decoded response text, status and headers. Callers set the URL with open, add
 * parts with addPartData, then call connect. connect configures the connection, calls the
 * setHttpHeader hook, writes the body in createBody, connects, and reads the reply in readBody.
 * The connection is kept in a field shared with getHeaderField and disconnect, so those need
 * connect to have run. A 301 or 302 with a Location header re-runs connect against the resolved
 * URL with the same parts.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 快策サーバへのデータ送信を行うクライアントクラス。
 *
 */
public class KaisakuSenderClient {
    private static String TAG= "KaisakuSenderClient";
    /**
     * “POST” HTTPのPOSTメソッド
     */
    public static final String METHOD_POST = "POST";
    
    /**
     * データタイプとしてapplication/x-www-form-urlencodedを送信 
     */
    public static final int PARTDATA_TYPE_APPLICATION_URLENCODED = 0;
    /**
     * データタイプとしてimage/jpegを送信 
     */
    public static final int PARTDATA_TYPE_IMAGE_JPEG = 1;
    /**
     * データタイプとしてvideo/3gpを送信 
     */
    public static final int PARTDATA_TYPE_VIDEO_3GP = 2;
    
    /**
     * 標準形式でコネクションを生成 
     */
    public static final int FORMAT_ID_STANDARD = 0;
    /**
     * 携帯快策でコネクションを生成 
     */
    public static final int FORMAT_ID_KEITAIKAISAKU = 1;
    
    protected String response;
    protected String action;
    protected String method = KaisakuSenderClient.METHOD_POST;
    protected String req_useragent;
    protected String req_encoding;
    protected String res_encoding;
    protected HashMap<String, String> header = null;
    /**
     * Timeouts are in milliseconds: 180000 is three minutes to connect and 300000 is five minutes
     * per read. The four-argument constructor sets both to one value.
     */
    protected int connectTimeout = 180000;
    protected int readTimeout = 300000;
    /**
     * Stays -1 until readBody reads a response code. readBody turns a -1 code into 0 before
     * throwing.
     */
    protected int status = -1;
    protected Map<String, List<String>> responseHeader = null;
    /**
     * createBody writes these parts in list order. An empty list means the request has no body.
     */
    protected ArrayList<KaisakuPartData> multipart = new ArrayList<KaisakuPartData>();
    protected String res_contenttype;
    /**
     * コンストラクタ
     * @param req_useragent User-Agent
     */
    public KaisakuSenderClient(String req_useragent){
        this.req_useragent = req_useragent;
    }
    /**
     * コンストラクタ
     * @param req_useragent User-Agent
     * @param method HTTPメソッド
     * @param header ヘッダ情報
     * @param timeout タイムアウト時間
     */
    public KaisakuSenderClient(String req_useragent, String method, HashMap<String, String> header, int timeout){
        // Unlike the one-argument constructor, this one can replace POST, supply extra request
        // headers, and use a single timeout for both connect and read.
        this.req_useragent = req_useragent;
        this.method = method;
        this.header = header;
        this.connectTimeout = timeout;
        this.readTimeout = timeout;
    }
    /**
     * コネクション開く
     * @param action 接続先URL
     * @param encoding 送信するデータのエンコーディング
     */
    public void open(String action, String encoding) {
        // Only stores the target and the encoding; no network activity happens until connect.
        this.action = action;
        this.req_encoding = encoding;
    }
    /**
     * チャンクデータ追加
     * @param partdata パートデータ
     */
    public void addPartData(KaisakuPartData partdata){
        // Null parts are ignored, and the list is recreated if it has been set to null.
        if(partdata != null){
            if(multipart == null){
                multipart = new ArrayList<KaisakuPartData>();
            }
            multipart.add(partdata);
        }
    }
    HttpURLConnection con;
    /**
     * Only read on SDK versions below 14, where connect copies the CookieManager cookie for the
     * URL into the request.
     */
    protected boolean isCookie = false;
    boolean isLoadData=false;
    /**
     * 接続
     * @throws IOException サーバーのレスポンスがエラーだった場合
     * @throws NoContentException サーバーのレスポンスが204だった場合
     */
    public void connect() throws MalformedURLException, IOException, NoContentException {
        Log.d(TAG, "エージェント経由送信");
        // Every request goes through an HTTP proxy at localhost on the agent port, whatever host
        // the URL names.
        SocketAddress sa = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
        URL urlobj = new URL(action);
        con = (HttpURLConnection)urlobj.openConnection(proxy);
        con.setRequestMethod(method);
        con.setRequestProperty("user-agent", req_useragent);
        if(header != null){
            for(String key : header.keySet()){
                con.setRequestProperty(key, header.get(key));
            }
        }
        // The Cookie header is added by hand only below SDK 14, and only when isCookie is true and
        // the stored cookie is non-empty.
        if(Build.VERSION.SDK_INT<14) {
	        if(isCookie) {
		        String cookie = CookieManager.getInstance().getCookie(action);
		        if ((cookie!=null) && (cookie.length()!=0)) {
		            con.addRequestProperty("Cookie", cookie);
		        }
	        }
        }
        
        // Redirects are left to readBody, which resolves Location itself and resends through the
        // proxy with the same headers and parts.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        // Order matters here. All request properties, including the multipart Content-Type set in
        // createBody, must be set before createBody opens the output stream, because they cannot
        // be changed once the connection is established.
        setHttpHeader(con);
        
        createBody(con);
        con.connect();
        readBody(con);
    }
    public void setHttpHeader(HttpURLConnection con) throws IOException {
    }
    /**
     * Reads from the most recent connection, which is the final reply after any redirects.
     */
    public String getHeaderField(String header) {
    	return con.getHeaderField(header);
    }
    /**
     * Builds the whole body in memory with a random UUID boundary B before writing it. Each part
     * is written as --B CRLF, then each header as key:value CRLF, a blank CRLF, the data, and a
     * CRLF. The body ends with --B-- CRLF.
     */
    public void createBody(HttpURLConnection con) throws IOException {
        Log.d(TAG, "connect() multipart.size():"+multipart.size());
        if(multipart.size() > 0){
            con.setDoOutput(Boolean.TRUE);
            String BOUNDARY = UUID.randomUUID().toString();
            String BOUNDARY_START_LINE = "--" + BOUNDARY+"\r\n";
            String BOUNDARY_END_LINE = "--" + BOUNDARY + "--\r\n";
            byte[]  CRLF = "\r\n".getBytes();
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" +BOUNDARY+"\"");
            
            KaisakuPartData[] datas = multipart.toArray(new KaisakuPartData[]{});
            for(int i = 0; i < datas.length; i++){
                baout.write(BOUNDARY_START_LINE.getBytes());
                
                StringBuffer headerbuf = new StringBuffer();
                Hashtable<String, String> headers = datas[i].getHeaders();
                // Part headers come out in Hashtable enumeration order, which is not the order
                // they were set.
                Enumeration<String> e = headers.keys();
                while(e.hasMoreElements()) {
                    String key = e.nextElement();
                    headerbuf.append(key);
                    headerbuf.append(':');
                    headerbuf.append(headers.get(key));
                    headerbuf.append("\r\n");
                }
                headerbuf.append("\r\n");
                // getBytes here uses the platform default charset for the header text.
                baout.write(headerbuf.toString().getBytes());
                
                baout.write(datas[i].getData());
                
                baout.write(CRLF);
            }
            baout.write(BOUNDARY_END_LINE.getBytes());
            con.getOutputStream().write(baout.toByteArray());
        } else {
            // With no parts, no output is requested, so the request is sent without a body.
            con.setDoOutput(Boolean.FALSE);
        }
    }
    /**
     * レスポンスデータを取得
     * @return レスポンスデータ
     */
    public String getResponse(){
        return response;
    }
    public void readBody(HttpURLConnection con) throws IOException, NoContentException {
        Log.d(TAG, "[データ送信]接続:終了");
        
        // Status and headers are stored first, so getStatus and getResponseHeader reflect the last
        // reply, even one that leads to a redirect or an exception.
        status = con.getResponseCode();
        responseHeader = con.getHeaderFields();
        Log.d(TAG, "[データ送信]レスポンスコード："+status);
        // A 301 or 302 without a Location header falls through to the last branch and throws
        // IOException.
        if(status == 302 || status ==301){
            String location = con.getHeaderField("Location");
            Log.d(TAG, "HeaderFields:" + location);
            if(location != null) {
                action = new URL(con.getURL(), location).toString();
                connect();
                return;
            }
        }
        if(status == 200){
            String mimeType = con.getContentType();
            Log.d(TAG, "mimeType:" + mimeType);	  
            // The charset comes from the Content-Type header, and a gzip or deflate Content-Encoding
            // is decompressed. Shift-JIS is used when no charset is given.
            String contentEncoding = con.getContentEncoding();
            Log.d(TAG, "encoding:" + contentEncoding);
            String encoding = getCharset(mimeType);
            int length = con.getContentLength();
            Log.d(TAG, "length:" + length);
            
            Log.d(TAG, "HeaderFields:" + con.getHeaderFields());
            StringBuffer bufHTML = new StringBuffer();
            InputStream is = con.getInputStream();
            // Only gzip and deflate are unwrapped; any other Content-Encoding is read as is.
            if("gzip".equalsIgnoreCase(contentEncoding)) {
                is = new GZIPInputStream(is);
            } else if("deflate".equalsIgnoreCase(contentEncoding)) {
                is = new InflaterInputStream(is);
            }
            if(encoding == null) encoding="Shift-JIS";
            InputStreamReader isr = new InputStreamReader(is, encoding);
            BufferedReader reader = new BufferedReader(isr);
            
            String line;
            // readLine drops the original line endings, so each line is rejoined with CRLF. The
            // stored text therefore ends in CRLF unless it is empty.
            while ((line = reader.readLine()) != null) {
                bufHTML.append(line);
                bufHTML.append("\r\n");
            }
            isr.close();
            this.response = bufHTML.toString();
        } else if(status == 204){
            throw new NoContentException();
        } else {
            //IOError
            if(status == -1){
                // getResponseCode gives -1 when the reply is not valid HTTP, and callers then see
                // 0.
                status = 0;
            }
            throw new IOException();
        }
    }
    /**
     * Returns the charset parameter of a Content-Type value, matched case-insensitively with
     * quotes stripped, or null when it is absent or empty. For text/html; Charset="UTF-8", the
     * second piece matches the 8-character prefix and yields UTF-8. For text/html alone it returns
     * null, so readBody uses Shift-JIS.
     */
    private static String getCharset(String contentType) {
        if(contentType == null) return null;
        for(String param : contentType.split(";")) {
            param = param.trim();
            if(param.regionMatches(true, 0, "charset=", 0, 8)) {
                String value = param.substring(8).trim().replace("\"", "");
                return value.length() > 0 ? value : null;
            }
        }
        return null;
    }
    /**
     * ステータス取得
     * @return ステータス
     */
    public int getStatus(){
        return status;
    }
    /**
     * レスポンスのヘッダ情報を取得
     * @return ヘッダ情報
     */
    public Map<String, List<String>> getResponseHeader(){
        return responseHeader;
    }
    /**
     * 切断
     */
    public void disconnect(){
        // Any exception is logged and not rethrown, including the one raised when connect never
        // ran. The cancel listener can therefore call this at any time.
        try{
            con.disconnect();
        } catch(Exception e){
        	Log.e(TAG, "KSC0001", e.toString());
            //握りつぶす
        }
        
    }
}
