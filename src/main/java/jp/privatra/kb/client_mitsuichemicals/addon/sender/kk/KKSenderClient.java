/*
 * Sends Kaisaku part data over HTTP, optionally first posting a URL-encoded login form through an
 * HTTP proxy on localhost at the agent socket port. connect() runs that login post when loginform
 * is non-empty, and the post may replace action with the x-location response header (plus a
 * ";jsessionid=" suffix when x-jsessionid is present) before control passes to the inherited
 * connect. The createBody override writes either a single part as raw bytes or several parts as a
 * multipart/form-data envelope. The readBody override stores status, headers and a Windows-31J
 * decoded body, and follows 301/302 responses by resetting action and connecting again.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender.kk;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuPartData;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuSenderClient;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.NoContentException;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * カーテイ用Kaisakuデータ送信クライアント
 * 
 */
public class KKSenderClient extends KaisakuSenderClient
{
    /** LOG出力用タグ */
    private static final String TAG = "KKSenderClient";
    
    /** カーテイのテストクライアントアプリからWebサーバへ直接接続する場合true */
    public static final boolean DEBUG_ISDIRECTTOKK = false;
    
    /** A3B Cookie設定用のレスポンスヘッダー x-location */
    private static final String A3B_RESPONSE_HEADER_XLOCATION = "x-location";    
    /** A3B Cookie設定用のレスポンスヘッダー x-jsessionid */
    private static final String A3B_RESPONSE_HEADER_XSESSIONIDOR = "x-jsessionid";

    /** ログインフォームデータ */
    private String loginform;

    /**
     * コンストラクタ<br>
     * 
     * @param req_useragent User-Agent
     * @param loginform ログインフォームデータ
     */
    public KKSenderClient(String req_useragent, String loginform)
    {
        super(req_useragent);

        // A null or empty loginform makes connect() skip the login post entirely.
        this.loginform = loginform;
    }
    
    /**
     * コンストラクタ<br>
     * 
     * @param req_useragent User-Agent
     * @param loginform ログインフォームデータ
     * @param method メソッド
     * @param header ヘッダ
     * @param timeout タイムアウト時間
     */
    public KKSenderClient(String req_useragent, String loginform, String method, HashMap<String, String> header, int timeout)
    {
        super(req_useragent);
        
        this.loginform = loginform;
        this.method = method;
        // header is kept by reference and its entries are later copied into the login request as
        // request properties.
        this.header = header;
        // Connect and read timeouts share the same value, in milliseconds as HttpURLConnection
        // expects.
        this.connectTimeout = timeout;
        this.readTimeout = timeout;
    }
    
    @Override
    public void connect() throws MalformedURLException, IOException, NoContentException
    {
        //ログインフォームデータが存在する場合はログインフォーム送信を実施
        if (loginform != null && loginform.length() > 0)
        {
            sendLoginformData();
        }
        
        // The login post must finish first because it may rewrite action, so the inherited connect
        // then targets the URL and session id that the login response returned.
        super.connect();
    }
    
    /**
     * The body takes one of three shapes chosen by the part count: 0 parts disables output, 1 part
     * is sent raw with its own Content-Type, and 2 or more parts become a multipart/form-data
     * envelope.
     */
    @Override
    public void createBody(HttpURLConnection con) throws IOException
    {
        Log.d(TAG, "ケータイ快作向けボディデータ生成");
        
    	//コネクションにデータを書き込む
        if (multipart.size() == 1) 
    	{
    		con.setDoOutput(Boolean.TRUE);
    		KaisakuPartData[] datas = multipart.toArray(new KaisakuPartData[0]);
    		
    		// Only Content-Type and x_now_page are copied from the single part's headers; any
    		// other part headers are dropped.
    		Hashtable<String, String> headers = datas[0].getHeaders();
    		String tmpheader = headers.get("Content-Type");
    		if(tmpheader != null){
    		    con.setRequestProperty("Content-Type", tmpheader);
    		}
    		String tmpheader2 = headers.get("x_now_page");
    		if(tmpheader2 != null){
    		    con.setRequestProperty("x_now_page", tmpheader2);
    		}
    		
    		// The part's bytes are written as they are, with no boundary, so only the part's own
    		// Content-Type describes them to the server.
    		con.getOutputStream().write(datas[0].getData());
    	}else if(multipart.size() >= 2){
            //複数ファイル送信の場合
    	    con.setDoOutput(Boolean.TRUE);
    	    
    	    // A random UUID serves as the boundary so it is unlikely to occur inside any part's
    	    // data; it is quoted in the Content-Type header.
    	    String BOUNDARY = UUID.randomUUID().toString();
            String BOUNDARY_START_LINE = "--" + BOUNDARY + "\r\n";
            // The closing delimiter carries the trailing "--" and no CRLF follows it.
            String BOUNDARY_END_LINE = "--" + BOUNDARY + "--";
            byte[] CRLF = "\r\n".getBytes();
            // All parts are assembled in memory and written in one call, so memory use grows with
            // the total size of the parts.
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+ BOUNDARY +"\"");
            
            // x_now_page is taken from the first part only and sent as a request header, not as a
            // part header.
            KaisakuPartData kpd = multipart.get(0);
            String x_now_page = kpd.getHeaders().get("x_now_page");
            if(x_now_page != null){
                con.setRequestProperty("x_now_page", x_now_page);
            }
            
            // Example with two parts: start line, part 1 headers, blank line, data, CRLF, start
            // line, part 2 headers, blank line, data, CRLF, then the end line.
            for(int i = 0; i < multipart.size(); i++){
                KaisakuPartData datas = multipart.get(i);
                
                baout.write(BOUNDARY_START_LINE.getBytes());
                StringBuffer headerbuf = new StringBuffer();
                Hashtable<String, String> headers = datas.getHeaders();
                // Only four part headers are emitted, in a fixed order: Content-Disposition,
                // Content-Type, Content-Length, then the transfer-encoding header; absent ones are
                // skipped.
                String tmpheader = headers.get("Content-Disposition");
                if(tmpheader != null){
                    headerbuf.append("Content-Disposition");
                    headerbuf.append(": ");
                    headerbuf.append(tmpheader);
                    headerbuf.append("\r\n");
                }
                tmpheader = headers.get("Content-Type");
                if(tmpheader != null){
                    headerbuf.append("Content-Type");
                    headerbuf.append(": ");
                    headerbuf.append(tmpheader);
                    headerbuf.append("\r\n");
                }
                tmpheader = headers.get("Content-Length");
                if(tmpheader != null){
                    headerbuf.append("Content-Length");
                    headerbuf.append(": ");
                    headerbuf.append(tmpheader);
                    headerbuf.append("\r\n");
                }
                tmpheader = headers.get(KKMediaDataPartData.HEADER_CONTENT_TRANSFER_ENCODING);
                if(tmpheader != null){
                    headerbuf.append(KKMediaDataPartData.HEADER_CONTENT_TRANSFER_ENCODING);
                    headerbuf.append(": ");
                    headerbuf.append(tmpheader);
                    headerbuf.append("\r\n");
                }
                
                // The blank line that separates part headers from data is always written, even
                // when no header was present.
                headerbuf.append("\r\n");
                baout.write(headerbuf.toString().getBytes());

                baout.write(datas.getData());
                baout.write(CRLF);
            }
            baout.write(BOUNDARY_END_LINE.getBytes());
            
    		con.getOutputStream().write(baout.toByteArray());
    	}else{
    		// With an empty multipart list the request is sent without a body.
    		con.setDoOutput(Boolean.FALSE);
    	}
    }

    /**
     * ログインフォームデータを送信する
     * @throws IOException IO例外
     * @throws NoContentException レスポンスコード204
     */
    private void sendLoginformData() throws IOException, NoContentException
    {
        // Posts loginform to action through the local agent proxy, then may rewrite action from
        // the response headers for the inherited connect that follows.
        Log.d(TAG, "[データ送信]ログインフォーム送信");
        
        // This guard repeats connect()'s check, so a direct call with no form does nothing.
        if (loginform == null || loginform.length() == 0)
        {
            return;
        }
        
        //HttpURLConnectionのインスタンスを取得
        SocketAddress sa = new InetSocketAddress("localhost",
                EMAgentSettings.getAgentSocketPort());
        // The login request always goes through an HTTP proxy at localhost on the port from
        // EMAgentSettings, never directly to the server.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);

        URL urlobj = new URL(action);
        HttpURLConnection con = (HttpURLConnection) urlobj.openConnection(proxy);
        
        con.setRequestMethod(method);

        //リクエストヘッダの設定
        con.setRequestProperty("user-agent", req_useragent);
        // Custom headers are applied after user-agent, so a header entry with the same key
        // replaces the value set above.
        if (header != null)
        {
            for (String key : header.keySet())
            {
                con.setRequestProperty(key, header.get(key));
            }
        }
        
		// APIバージョンが14未満の場合はCookie設定
		if (Build.VERSION.SDK_INT < 14) {
			// Only below API level 14, and only when isCookie is set, is the WebView cookie for
			// action added here by hand.
			if (isCookie) {

				// Cookieを取得する
				String cookie = CookieManager.getInstance().getCookie(action);
				// Http通信にCookieを設定する。
				if (cookie != null && cookie.length() != 0) {
					con.addRequestProperty("Cookie", cookie);
				}
			}
		}

		// Httpコネクションの設定
		con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

		// 接続→書き込み→読み込み→レスポンスコード取得 の順番であること。
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setDoOutput(Boolean.TRUE);
		OutputStream out = con.getOutputStream();
		
		// getBytes() uses the platform default charset, so non-ASCII characters arrive unchanged
		// only if they are already percent-encoded in loginform.
		out.write(loginform.getBytes());

        //Web要求の処理と読み込み
        con.connect();

        // レスポンスコードの取得
        int code = con.getResponseCode();

        Log.d(TAG, "[データ送信]ログインフォーム送信 レスポンスコード：" + code);

        // Any status other than 200 aborts the login: 204 raises NoContentException and everything
        // else raises a bare IOException, including redirects, since following is turned off. In
        // either case connect() never reaches the inherited connect.
        if (code != 200)
        {
            if (code == 204)
            {
                throw new NoContentException();
            }
            throw new IOException();

        }
        
        // x-location and x-jsessionid set the target of the data request that follows; when
        // x-location is absent, action keeps its previous value even if x-jsessionid is present.
        String header_xlocation = con.getHeaderField(A3B_RESPONSE_HEADER_XLOCATION);
        String header_xjsession = con.getHeaderField(A3B_RESPONSE_HEADER_XSESSIONIDOR);
        
        if (header_xlocation != null){
            if (header_xjsession != null)
            {
            
                //ログインフォームレスポンスのリダイレクト先URLとJSessionIDをActionに設定
                StringBuffer buf = new StringBuffer(header_xlocation);
                if (header_xjsession != null && header_xjsession.length() != 0)
                {
                    buf.append(";");           
                    buf.append("jsessionid");
                    buf.append("=");
                    buf.append(header_xjsession);
                    
                }
                action = buf.toString();
            }
            else 
            {
                //ログインフォームレスポンスのリダイレクト先URLをActionに設定
                action = header_xlocation;
            }
        }
    }
    
    /**
     * ケータイ快作！用にHTTPヘッダを調整する
     * 
     * @param con HttpURLConnection
     * @throws IOException IO例外
     */
    @Override
    public void setHttpHeader(HttpURLConnection con) throws IOException
    {
        // Only logs; this client sets no extra request header here.
        Log.d(TAG, "[データ送信]ケータイ快作！用ヘッダ追加");
    }
    
    /**
     * ケータイ快作！用にボディ部のコンテントを読み込む(処理)
     * 
     * @param con HttpURLConnection
     * @throws IOException IO例外
     * @throws NoContentException レスポンスコード204
     */    
    @Override
    public void readBody(HttpURLConnection con) throws IOException, NoContentException
    {
        // status and responseHeader are recorded before any exception below, so they stay
        // available even when this method throws.
        Log.d(TAG, "[データ送信]接続:終了");
        
        // レスポンスコードの取得
        status = con.getResponseCode();
        
        // ヘッダの取得
        responseHeader = con.getHeaderFields();
        
        Log.d(TAG, "[データ送信]レスポンスコード：" + status);

        if (status != 200)
        {
            Log.e(TAG, "KKSC0001", "ResponseCode="+status);
        }
        // A 301 or 302 with a Location header replaces action and runs connect() again, which also
        // re-sends the login form when one is set; without Location, the redirect falls through to
        // the IOException at the end.
        if (status == 302 || status == 301)
        {
            String location = con.getHeaderField("Location");
            Log.d(TAG,"HeaderFields:"+location);
            
            if(location != null){
                action = location;
                connect();
                return;
            }
        }
        if (status == 200)
        {
            // Content type, encoding and length are only logged and do not affect how the body is
            // decoded.
            String mimeType = con.getContentType();
            Log.d(TAG, "mimeType:" + mimeType);
            
            String encoding = con.getContentEncoding();
            Log.d(TAG, "encoding:" + encoding);
            
            int length = con.getContentLength();
            Log.d(TAG, "length:" + length);
            
            //ヘッダ内容をログに出力
            Log.d(TAG, "HeaderFields:"+con.getHeaderFields());
            
            StringBuffer bufHTML = new StringBuffer();
            
            //Web要求の処理と読み込み
            InputStream is = con.getInputStream();
            
            // The body is always decoded as Windows-31J, whatever charset the response declares.
            InputStreamReader isr = new InputStreamReader(is,"Windows-31J");
            BufferedReader reader = new BufferedReader(isr);
            
            String line;
            // readLine strips line terminators, so each line is re-joined with CRLF; a body
            // without a final newline gains one, and lone LF endings become CRLF.
            while((line = reader.readLine()) != null){
                bufHTML.append(line);
                bufHTML.append("\r\n");
            }
            isr.close();
            
            // response is assigned only on status 200.
            response = bufHTML.toString();
            return;
        }
        
        if (status == 204)
        {
            throw new NoContentException();
        }
        
        // getResponseCode returns -1 when the response is not valid HTTP; status is changed to 0
        // before the IOException, so callers never see -1.
        if (status == -1)
        {
            status = 0;
        }
        throw new IOException();
    }
}
