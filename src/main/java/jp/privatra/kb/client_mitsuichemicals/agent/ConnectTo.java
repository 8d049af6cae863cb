/*
 * Base for the workers that serve one accepted client socket: it holds that socket, an outbound
 * server socket and a byte buffer of reply data that the write methods send to the client.
 * Subclasses implement connect and run. To open the server socket, keepWatchStart() clears
 * connectToServerFlg, a CompleteConnect thread opens the socket and calls keepWatchEnd, and
 * keepWatchStart(String) blocks on a WatchThread that polls the flag every 100 ms and gives up
 * after 5000 ms. isResponseAllOk turns a relay status and e_result into dialogs, an update, an
 * account-lock request or an error header in the buffer. Streaming from the server also sets
 * isKeepAliveClose, which subclasses use to decide whether to keep the client connection.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.SocketFactory;

import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * サーバ通信用親クラス
 *
 */
public abstract class ConnectTo implements Runnable{

	/** 待ち受けタイムアウト時間定数 **/
    private static long CONNECT_TIMEOUT_MILLIS = 5000;
    /** 待ち受けタイムアウト時間定数：Sleep **/
    private static long CONNECT_TIMEOUT_SLEEP = 100;

    /** Activityクラス **/
    static Activity activity = null;

    private RequestAnalyzer analyzer = null;		/** Requestクラス **/

    /**
     * Bytes waiting to go to the client; write() sends them only when the buffer is not empty, and
     * write(AgentException) replaces the buffer with one holding just an error header.
     */
    private ByteArrayOutputStream baos = null;
	private String tag = "ConnectTo"; 				// ログタグ

    private Socket clientSocket = null;				/** クライアントソケット **/
	private Boolean ssl = false;					/** SSL判定フラグ **/
    /**
     * Written by keepWatchStart()/keepWatchEnd() and read in a loop by WatchThread on another
     * thread; true means CompleteConnect has created serverSock.
     */
    private Boolean connectToServerFlg = false;		/** サーバとの通信可否フラグ **/

    /**
     * Assigned by CompleteConnect on its own thread and stays null if socket creation fails.
     */
    private Socket serverSock = null;				/** サーバソケット **/

	/**レスポンスヘッダにConnection: closeがあったとき用のフラグ**/
	protected boolean isKeepAliveClose = false;

    /**
     * Constructor
     * @param _analyzer
     * @param _clientSocket
     */
	protected ConnectTo(RequestAnalyzer _analyzer,Socket _clientSocket){
		analyzer = _analyzer;				// リクエスタセット
		clientSocket = _clientSocket;		// クライアントソケットセット
        baos = new ByteArrayOutputStream();	// 出力オブジェクト
	}

    /**
     * タグ取得
     * @return
     */
    protected String getTag() {
		return tag;
	}

	/**
	 * タグ設定
	 * @param tag
	 */
	protected void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 *
	 * @return
	 */
	public Socket getClientSocket() {
		return clientSocket;
	}

	/**
	 *
	 * @param clientSocket
	 */
	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	/**
     * HTTP接続実行
     */
    @Override
    public void run(){
    	// Does nothing here; subclasses override it with the actual relay work.
    	;
    }


    // 接続
    protected abstract void connect() throws AgentException;

    /*----- ゲッタ・セッタ ------*/

    /** リクエスター取得 */
    protected RequestAnalyzer getAnalyzer() {
        return analyzer;
    }

    /** リクエスター設定 */
    protected void setAnalyzer(RequestAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    /** Baos取得 */
    protected ByteArrayOutputStream getBaos() {
        return baos;
    }

    /** Baos設定 */
    protected void setBaos(ByteArrayOutputStream baos) {
        this.baos = baos;
    }

    protected boolean getSsl() {
		return ssl;
	}

	protected void setSsl(boolean ssl) {
		this.ssl = ssl;
	}


	/**
	 *
	 * @return
	 */
	protected boolean isSsl() {
		return getSsl();
	}

    /**
     *
     * @return
     */
    protected Socket getServerSock() {
		return serverSock;
	}

	/**
	 *
	 * @param serverSock
	 */
	protected void setServerSock(Socket serverSock) {
		this.serverSock = serverSock;
	}

    /**
     * Relay レスポンス 共通判定
     * ０：正常終了　　（レスポンスに基づき処理）
     * ８０：緊急停止  （アカウントロック）
     * ９０：更新チェック
     * ９８：設定エラー
     * ９９：システムエラー
     * @param statusCode
     * @param e_result
     * @param baos
     * @return
     */
    protected static boolean isResponseAllOk(int statusCode , String e_result, ByteArrayOutputStream baos) {

    	final String _tag = "ConnectTo";	// タグ

    	boolean resultFlg = false;
        try {
        	Log.i(_tag, "e_result : " + e_result + "  statusCode :" + Integer.toString(statusCode));

            // A status of -1 only raises an alert and adds nothing to baos, so a following write()
            // sends the client no bytes.
            if (statusCode == -1) {
            	Log.i(_tag, "Relay server no connect.");
    			AgentUtils.showAlertDialog(0,"通信エラー","サーバへの通信が失敗しました。\nサーバの状態を確認してください。");

    		// ステータス200の場合、終了結果をチェック
    		} else if(statusCode == 200) {

	            // チェック
	            if ("90".equals(e_result)) {
	            	// The update path returns false without writing a header, so the buffer is
	            	// left as it was.
	            	Log.i(_tag, "Update relay server.");
	            	// 自動更新
	            	AutoChangeThread.update();

	            // システムエラー解除を促す
	            } else if ("99".equals(e_result)) {
	            	Log.i(_tag, "Relay server error.");
	    			AgentUtils.showAlertDialog(0, "システムエラー", "接続でエラーが発生しました。\nメニューから接続更新を行ったあと、再度アクセスしてください。");

	            // 設定エラー（メニューから更新　必須）
	            } else if ("98".equals(e_result)) {
	            	Log.i(_tag, "Relay server error.");
	    			AgentUtils.showAlertDialog(0, "接続先エラー","メニューから接続更新を行ってください。");

	            // 緊急停止
	            } else if ("80".equals(e_result)) {
	            	Log.i(_tag, "Relay server emergency.");
	    			// 緊急停止リクエスト
	    			Runnable r = new Runnable() {
        				@Override
						public void run() {
							AccountLock accountLock = new AccountLock();
							accountLock.requestAccountLock();
						}
	        		};

	        		// スレッド開始
		            new Thread(r).start();

	            // 正常終了　（レスポンスに基づき処理）
	            } else if (e_result != null && "0".equals(e_result)) {
	            	// Only status 200 together with e_result "0" returns true; callers then stream
	            	// the relay body to the client.
	            	resultFlg = true;

	            // Relayエラーページ等（終了結果が無い場合もエラーヘッダを出力する）
	            } else {
            		// Any other e_result with status 200, including the "-1" that ConnectToRelay
            		// passes when the header is missing, queues a 400 header.
            		baos.write(AgentUtils.createHeader(400));
	            }

            } else {
	            // Statuses other than 200 are passed on as a header with the same code; for
	            // example, 502 queues a 502 header.
	            baos.write(AgentUtils.createHeader(statusCode));
	        }

        } catch (Exception e) {
        	// Failures from the dialog, the update or the buffer write are only logged, and the
        	// method then returns false.
        	Log.e(_tag , "CT0001", "Error has occured during analyze response :" + e.toString());
        }

        return resultFlg;
    }

    /**
     * 出力
     * @param ae AgentException
     */
    protected void write(AgentException ae){
        // An exception with status -1 sends nothing to the client.
        if (ae.getStatusCode() != -1) {
        	try {
	        	byte[] header = AgentUtils.createHeader(ae.getStatusCode());
	            // The buffer is replaced rather than appended to, so anything queued earlier is
	            // dropped and only the error header is sent.
	            setBaos(new ByteArrayOutputStream());
	        	getBaos().write(header);
	        	getBaos().close();

	        	write();
        	} catch (Exception e) {
                Log.e(getTag(), "CT0002", "Error has occurred when writing client socket. : " + e.toString());
        	}
        }
    }

    /**
     * 出力
     */
    protected void write(){
        byte[] resp = baos.toByteArray();
        if(resp.length > 0){
            try {
            	// The stream is not closed, so the client socket stays open; close() releases it.
            	DataOutputStream dos = new DataOutputStream(clientSocket.getOutputStream());
                dos.write(resp);
            } catch (Exception e) {
                Log.e(getTag() , "CT0003", e.toString());
            }
        }
    }

    /**
     * 出力
     * @param dis DataInputStream
     */
    protected void write(DataInputStream dis){
    	// Copies the server response to the client in chunks of up to 8192 bytes until the end of
    	// the stream.
    	byte[] b = new byte[8192];
        try {
            DataOutputStream dos = new DataOutputStream(clientSocket.getOutputStream());
            int ret = dis.read(b);
			//レスポンスヘッダにConnection: closeがあるかの判定
			if(ret > 0){
				String connHeaderValue = "\r\nConnection: close\r\n";
				// Only the first chunk is searched, and the match is case-sensitive. The line must
				// lie inside the headers: a match at index 40 with the header end at 200 sets the
				// flag, but a match at 300 does not.
				String serverResponse = new String(Arrays.copyOf(b, ret));
				int headerEndIndex = serverResponse.indexOf("\r\n\r\n");
				if(headerEndIndex > 0){
					int connCloseIndex = serverResponse.indexOf(connHeaderValue);
					if(connCloseIndex > 0 && connCloseIndex < headerEndIndex){
						isKeepAliveClose = true;
					}
				}
			}
            // The loop stops only at -1; an initial -1 skips it, and a read of 0 writes nothing
            // and continues.
            while(ret >= 0){
                dos.write(b, 0, ret);
                ret = dis.read(b);
            }
        } catch (Exception e) {
            Log.e(getTag() , "CT0010", e.toString());
        }
    }

    /**
     * Closing.
     */
    protected void close(){
        try {
            // The buffer is closed first, then the client socket; serverSock is not closed here.
            baos.close();
            clientSocket.close();
        } catch (Exception e2) {
        	Log.e(getTag() , "CT0004", e2.toString());
        }
    }

    //***********・・・・・・・キープウォッチ
    /**
     * 開始待ちフラグ：false
     */
    protected void keepWatchStart(){
        Log.d(getTag(), "KeepWatch start.");
    	// Must run before the connector thread starts, so a flag left true by an earlier
    	// connection cannot end the wait at once.
    	connectToServerFlg = false;
    }

    /**
     * 開始待ちフラグ：true
     */
    protected void keepWatchEnd(){
        Log.d(getTag(), "KeepWatch end.");
    	connectToServerFlg = true;
    }

    /**
     * サーバーとの通信が出来ていない時に、KeepWatchThreadを動かすメソッド。
     * 指定したタイムアウト後に通信が確立されなかった場合は、エラーを出力する。
     * @param _tag ログタグ
     * @throws AgentException
     */
    protected void keepWatchStart(String _tag) throws AgentException{
    	try{
            // Each call creates its own executor; shutdown() right after submit lets the thread
            // exit once WatchThread returns, while future.get() blocks the caller until then.
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Future<Boolean> future = ex.submit(new WatchThread(serverSock, _tag));
            ex.shutdown();
            // false means more than 5000 ms passed without keepWatchEnd being called.
            if (!future.get()) {
            	throw new AgentException(404,"Cannot connect to Server.");
            }else{
                Log.i(getTag(), "has got connection.");
            }
   		}catch(Exception e){
   			Log.e(getTag() , "CT0005", "Cannot connect to Server, because :" + e.toString());
   			// Every failure, including the 404 thrown just above, reaches the caller as a 404
   			// AgentException.
   			throw new AgentException(404,"Cannot connect to Server.");
   		}
    }

    /**
     * Activity設定
     * @param setactivity
     */
    public static void setActivity(Activity setactivity) {
    	// Static, so every instance shares the same Activity.
    	activity = setactivity;
    }

    protected class WatchThread implements Callable<Boolean> {
    	private String tag = null;
		/**
		 * Holds serverSock as it was when the watch was submitted, not any socket CompleteConnect
		 * assigns later.
		 */
		private Socket _con = null;
    	private long startTime = 0;

    	WatchThread(Socket _sock,String setTag) {
        	_con = _sock;
    		tag = setTag;
		}
		@Override
		public Boolean call() {
			Boolean resultFlg = false;
	        Log.d(tag, "Start WatchThread");
			try{
				// The timer starts when the callable begins running, not when it is submitted.
				startTime = System.currentTimeMillis();
				while(!connectToServerFlg) {
					if(isTimeover()){
			            Log.d(tag, "Start disconnect because of timeout");
						// instanceof is false for null, so when no socket was captured nothing is
						// closed and false is returned.
						if(_con instanceof Socket){
							try {
								_con.shutdownInput();
								_con.shutdownOutput();
								_con.close();
					            Log.d(tag, "Socket has closed!!");
							} catch (Exception e) {
					            Log.e(getTag() , "CT0008", "An error has occured during closing Socket. : " + e.toString());
							}
						}
						return resultFlg;
					}

					try {
						// Polls every 100 ms, so about 50 checks run within the 5000 ms limit; an
						// interrupt is logged and polling continues.
						Thread.sleep(CONNECT_TIMEOUT_SLEEP);
					} catch (InterruptedException e) {
			            Log.e(getTag() , "CT0009", e.toString());
					}
				}
		        Log.d(tag, "Already has got connection!");
	        	resultFlg = true;
				return resultFlg;
			}finally{
				Log.d(tag, "End WatchThread");
			}
		}

		public boolean isTimeover() {
			boolean resultFlg = false;

			long now = System.currentTimeMillis();
			long timeover = startTime + CONNECT_TIMEOUT_MILLIS;
			// The comparison is strict: with startTime 1000, timeover is 6000, and a time of 6001
			// is the first to report a timeout.
			if(now > timeover) {
				Log.d(tag, "Now is " + Long.toString(now) + " , timeover is " + Long.toString(timeover));
				resultFlg = true;
			}

			return resultFlg;
		}
    }

    /**
     * Opens the server socket away from the waiting thread and reports success only through
     * keepWatchEnd; if it fails, the flag stays false and WatchThread times out.
     */
    protected class CompleteConnect extends Thread{
    	private String url = null;
        private String host = null;
        private int port = -1;

        protected CompleteConnect(String _url){
        	url = _url;
        }
        protected CompleteConnect(String _host, int _port){
        	host = _host;
        	port = _port;
        }

        @Override
        public void run(){
        	// Runs only when it has a URL, or both a host and a port; a port of -1 selects the URL
        	// path.
        	if((url != null) || ((host != null) && (port != -1))){
                if (port != -1) {
    		        try {
    		        	serverSock =SocketFactory.getDefault().createSocket(host, port);
    		        	keepWatchEnd();

    		        } catch (Exception e) {
    		        	 Log.e(getTag() , "CT0006" ,"Cannot create socket to server..." + e.toString());
    		        }
                } else{
		        	String[] hostport = AgentUtils.getHostPort(url);

		 	        // A port string of exactly "443" from getHostPort selects ToRelaySSLSocket;
		 	        // every other port gets a plain socket.
		 	        if("443".equals(hostport[1])){
		 	        	//SSL接続時
		 	        	ToRelaySSLSocket _sslSocket = new ToRelaySSLSocket();
		 	        	serverSock = _sslSocket.createSocket(hostport[0], Integer.parseInt(hostport[1]));
			        	keepWatchEnd();
		 	        }else{
		 		        //直接ターゲットへコネクション確立
		 		        try {
		 		        	serverSock = SocketFactory.getDefault().createSocket(hostport[0], Integer.parseInt(hostport[1]));
		 		        	keepWatchEnd();

		 		        } catch (Exception e) {
		 		        	 Log.e(getTag() , "CT0007" ,"Cannot create socket to server..." + e.toString());
		 		        }
		 	        }
                }
            }
        }
    }

}
