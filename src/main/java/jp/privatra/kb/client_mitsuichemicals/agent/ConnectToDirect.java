/*
 * Relays a client's traffic straight to the target host and port that the analyzer parsed, without
 * the relay server. connect checks that the target is present, then blocks in the inherited watch
 * while a CompleteConnect thread opens the server socket. run then wires the two sockets to one
 * thread per direction. In SSL mode it first sends the analyzer's connect response to the client.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * ServerChocket から通知されてきたパケットを直接ターゲットサーバへ中継する
 *
 */
public class ConnectToDirect extends ConnectTo {

    protected ConnectToDirect(RequestAnalyzer _analyzer, Socket _clientSocket) {
        super(_analyzer, _clientSocket);
        // The client's remote port goes into the tag so log lines can be told apart per
        // connection.
        setTag("ConnectToDirect[" + Integer.toString(_clientSocket.getPort()) + "]");
    }

    /**
     * @throws AgentException
     * @see ConnectTo#connect()
     */
    @Override
    protected void connect() throws AgentException {
        try {

            // A missing host or port builds a 400 exception, but the catch below wraps every
            // exception, so the caller sees 404 with this message as the cause.
            if(getAnalyzer().getTargetHost() == null || getAnalyzer().getTargetPort() == null){
				int code = 400;
				StringBuilder errorMessage = new StringBuilder();
				errorMessage.append("TargetHost or targetPort has lost!!")
				.append("  TargetHost : ").append(getAnalyzer().getTargetHost())
				.append(" TargetPort : ").append(getAnalyzer().getTargetPort());
				Log.e(getTag(), errorMessage.toString());

				throw new AgentException(code,errorMessage.toString());
            }

            Log.i(getTag(), "To server : " + getAnalyzer().getTargetHost()  +":" +getAnalyzer().getTargetPort());
            // parseInt throws on a port that is not a number, and that also reaches the caller as
            // a 404.
            keepWatchStart(getAnalyzer().getTargetHost() , Integer.parseInt(getAnalyzer().getTargetPort()),getTag());
            Log.i(getTag(), "Connected to server : " + getAnalyzer().getTargetHost()  +":" +getAnalyzer().getTargetPort());


        } catch (Exception ex) {
        	int code = 404;
        	String errorMessage = "Not Connected to server : " + ex.getMessage();
            Log.e(getTag() , "CTD0001", errorMessage);
            throw new AgentException(ex, code, errorMessage);
        }

    }

    /**
     * HTTP接続実行
     */
    @Override
    public void run(){
        try {
            Log.d(getTag(), "start");
            //getServerSockネットワーク送信ThreadにおくってServerに送信
            DataOutputStream toServer = new DataOutputStream(getServerSock().getOutputStream());
            //getServeSock受信ThreadにおくってClientに返信
            DataInputStream fromServer = new DataInputStream(getServerSock().getInputStream());
            DataInputStream fromClient = new DataInputStream(getClientSocket().getInputStream());
            DataOutputStream toClient = new DataOutputStream(getClientSocket().getOutputStream());

            // The client-to-server thread type depends on getSsl; both kinds get the same streams
            // and the analyzer.
            ConnectThreadAbst start;
            if(getSsl()){
                start = new FromSslClientThread(fromClient, fromServer, toServer, getAnalyzer());
            }else{
                start = new FromClientThread(fromClient, fromServer, toServer, getAnalyzer());
            }

            FromServerThread end = new FromServerThread(fromServer, fromClient, toClient);
            if(getSsl()){
	            // The connect response is written and flushed before either relay thread starts,
	            // so the client receives it before any relayed bytes.
	            toClient.write(getAnalyzer().getConnectResponse(), 0, getAnalyzer().getConnectResponse().length);
                toClient.flush();
            }

            start.setName("c2s-");
            end.setName("s2c-");
            end.setSocket(getServerSock(), getClientSocket());
            start.start();
            end.start();
        } catch (Exception e) {
        	// Some exceptions carry no message, so the class name is logged instead.
        	String err = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage();
            Log.e(getTag() , "CTD0002", err);
        }
    }


    /**
     * The order matters: the flag is reset first, then the connector thread starts, then the
     * caller blocks in the watch. Resetting after start could erase a fast keepWatchEnd and cause
     * a false timeout.
     */
    protected void keepWatchStart(String host, int port,String tag) throws AgentException{
    	 keepWatchStart();
    	//サーバ接続生成
		CompleteConnect createConnect = new CompleteConnect(host,port);
		createConnect.start();
		//ウォッチ開始
		keepWatchStart(tag);
    }
}
