/*
 * Sends a client request to the relay server over an HttpConnection and passes the relay's answer
 * back. connect opens the connection with session, hash and target headers. run writes the
 * analyzer's request, reads the status and reconnects up to three times when -1 comes back
 * quickly. It then checks status and e_result through isResponseAllOk, and either streams the
 * relay body or sends the buffered error. Finally it waits for the client's next request, or
 * closes the client and the relay connection for WebSocket or Connection: close.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * ServerChocket から通知されてきたパケットを Relay サーバに仲介するクラス
 *
 *  — 処 理 概 要 —
 *  クライアントリクエストの解析
 *   ↓
 *  Relayサーバへのリクエスト転送
 *   ↓
 *  Relayサーバからのレスポンスを解析
 *   ↓
 *  クライアントへのレスポンス転送
 *   ↓
 *  Relayとの接続維持（接続維持の場合は逐次リレーを行う）
 *
 */
class ConnectToRelay extends ConnectTo {

	/**
	 * Replaced by each call to connect(), including the reconnects inside run's retry loop.
	 */
	private HttpConnection connection = null;//Keepalive用コネクション
	private final int retryMax = 3;			// リトライ回数
	/**
	 * With a 3000 ms limit and 3 tries, a quick -1 leads to at most three reconnects, each after a
	 * 1 s pause.
	 */
	private final int retryTime = 3000;		// リトライ判定の応答時間（ミリ秒）

    protected ConnectToRelay(RequestAnalyzer _analyzer, Socket _clientSocket) {
        super(_analyzer, _clientSocket);
        setTag("ConnectToRelay[" + Integer.toString(_clientSocket.getPort()) + "]");
    }

    /**
     * Relayサーバへ接続する
     * @throws AgentException
     * @see ConnectTo#connect()
     */
    @Override
    protected void connect() throws AgentException {
        try {
            String domain = EMAgentSettings.getRelayURLWithCRID();	// Relay
            Log.i(getTag(), "To relay : " + domain);
            connection = new HttpConnection(domain);	// ProxyHttp生成
            connection.connect();
	        connection.addHeader("e_sid", EMAgentSettings.getSessionId()); //HeaderにセッションID追加
	        String e_tmp = getAnalyzer().getEtmp();
			// Each hash header is computed from the same value that is sent next to it or taken
			// from the analyzer just before.
			connection.addHeader("e_hash", AgentUtils.getHash(e_tmp));
	        connection.addHeader("e_tmp", e_tmp);
	        connection.addHeader("e_thost", getAnalyzer().getTargetHost());
	        connection.addHeader("e_tport", getAnalyzer().getTargetPort());
	        if(getAnalyzer().getUserAgent() != null){
	        	connection.addHeader("User-Agent", getAnalyzer().getUserAgent());
	        }
	        String e_tmp2 = getAnalyzer().getEtmp2();
			connection.addHeader("e_hash2", AgentUtils.getHash(e_tmp2));
	        // コネクション確立
	        connection.realConnect();
            Log.i(getTag(), "Connected to relay : " + domain);

        } catch (Exception ex) {
        	int code = 404;
        	String errorMessage = "Not Connected to server : " + ex.getMessage();
            Log.e(getTag() , "CTR0001", errorMessage);
            // Any failure while building or opening the connection becomes 404 with the original
            // exception attached.
            throw new AgentException(ex, code, errorMessage);
        }
    }

	/**
	 * リクエストをRelayサーバへ出力する
	 * @return 出力できた場合true
	 * @throws IOException
	 */
    private boolean setRequest() throws IOException{
    	boolean resetRequest = false;
    	if(connection.getOutputStream() != null){
        	// 請求を出力
            DataOutputStream os =  new DataOutputStream(connection.getOutputStream());
            os.write(getAnalyzer().getRequest());
            os.close();
    		resetRequest = true;
    	}else{
    		//ウォッチタイムアウト発生(もしくは通信エラー)
    		Log.e(getTag(),"Cannot get outputStream from Server, we'll return 404.");
    		// With status 404, isResponseAllOk only queues a 404 header in the buffer and returns
    		// false.
    		isResponseAllOk(404, null, getBaos());
    	}
    	return resetRequest;
    }

    /**
     * HTTP接続実行
     */
    @Override
    public void run(){
        try {
            Log.d(getTag(), "start.");
            DataInputStream dis = null;
        	try{
        		if(!setRequest()){
        			// Returning here leaves run entirely: only the finally blocks (closing dis,
        			// setLastUpdateTime) run, and the final write and keep-alive handling are
        			// skipped.
        			return;
        		}
        		long starttime = System.currentTimeMillis();
        		int resstatus = connection.getStatusCode();		// Httpステータス取得
        		// The time spent waiting for the status decides whether a -1 counts as a quick
        		// failure worth retrying.
        		long responseTime = System.currentTimeMillis() - starttime;

        		if(resstatus == -1){
        			Log.d(getTag() ,"retry connect statusCode=" + resstatus +", responseTime=" + responseTime);

        			// For example, -1 after 500 ms triggers retries, while -1 after 4000 ms goes
        			// straight on to isResponseAllOk.
        			if(responseTime < retryTime){
	        			for(int retry = 0;retry < retryMax;retry++){

	        				Thread.sleep(1000);
	    	    	    	// A failed reconnect throws an AgentException, which leaves the inner
	    	    	    	// try and is only logged.
	    	    	    	connect();
	    	        		if(!setRequest()){
	    	        			return;
	    	        		}

	    	        		starttime = System.currentTimeMillis();
	    	        		resstatus = connection.getStatusCode();		// Httpステータス取得
	    	        		responseTime = System.currentTimeMillis() - starttime;
	    	        		Log.d(getTag() ,"retry connect statusCode=" + resstatus +", responseTime=" + responseTime);
		        			// Stops on any real status or on a slow response; after three failed
		        			// tries resstatus is still -1, which isResponseAllOk reports as no
		        			// connection.
		        			if(resstatus != -1 || responseTime >= retryTime){
		        				break;
		        			}
		        			Log.d(getTag(),"Cannot get StatusCode!!!");
		        		}
        			}
        		}

        		// A missing e_result gives "-1", which with status 200 becomes a queued 400
        		// header.
        		String e_Result = connection.getHeader("e_result", "-1");	// Relayの終了結果

        		Log.d(getTag(),"Content-Length :" + connection.getHeader("Content-Length", null));

	        	if (isResponseAllOk(resstatus , e_Result, getBaos())) {
	        		dis =  new DataInputStream(connection.getInputStream());
	        		//ServerからのレスポンスをそのままClientへ出力
	        		write(dis);
				}else{
					//Relayサーバーからのレスポンスに応じた処理を行う
					write();
				}
        	} catch (Exception e) {
        		Log.e(getTag(), "CTR0002", "[error :]" + e.getMessage());
        	} finally {
        		if(dis != null){
        			// A failure while closing is caught by the outer try and logged.
        			dis.close();
        		}
        	}
        } catch (Exception e) {
        	Log.e(getTag(), "CTR0003", "[error :]" + e.getMessage());
        } finally {
        	// 最終更新時刻を更新
        	EMAgentSettings.setLastUpdateTime();
        }

        // 出力バッファの内容をクライアントへ出力
    	write();

    	// 接続維持なら都度リクエスト待ち受けする
        if(!getAnalyzer().isWebSocket && !isKeepAliveClose){
        	AgentUtils util = new AgentUtils();
        	boolean clientkeep = util.nextRequestWait(getClientSocket(), getAnalyzer());

            // The relay connection stays open while the client keeps its connection and is
            // disconnected only when nextRequestWait returns false.
            if(!clientkeep){
                if (connection != null) {
                	try {
                		connection.disconnect();
    	                Log.d(getTag(), "ServerConnection closed");
                	} catch (AgentException e) {
                		Log.e(getTag(), "CTR0004", "[error :]" + e.getMessage());
					}
                }
            }

        }else{
        	//WebSocket又はConnection: closeの場合はクライアントとの接続を閉じる
        	EMAgent.closeClient(getClientSocket());
        	try {
        		// For WebSocket or Connection: close, the relay connection is disconnected right
        		// after the client is closed.
        		connection.disconnect();
                Log.d(getTag(), "ServerConnection closed");
        	} catch (AgentException e) {
        		Log.e(getTag(), "CTR0004", "[error :]" + e.getMessage());
			}
        }
    }

    /**
     * @return the connection
     */
    public HttpConnection getConnection() {
        return connection;
    }

    /**
     * @param connection
     *            the connection to set
     */
    public void setConnection(HttpConnection connection) {
        this.connection = connection;
    }

}
