/*
 * Base for proxy threads that copy data between a client and a server. It holds per-thread
 * sockets, their input and output streams, the request analyzer and the first request bytes, all
 * behind protected accessors and null until set. It also keeps one static queue of HttpConnection
 * objects shared by every instance. offer, poll and clean each lock that queue, and poll returns
 * null when it is empty.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

public abstract class ConnectThreadAbst extends Thread {

    /**
     * FIFO order: offer appends at the tail and poll takes from the head.
     */
    private static LinkedList<HttpConnection> resList = new LinkedList<HttpConnection>();
    
	public static void offer(HttpConnection request){
		synchronized(resList){
			Log.d("ConnectThreadAbst", "offered :" + request.toString());
			resList.offer(request);
		}
	}
	/**
	 * Swaps in a new empty list, so queued connections are dropped rather than closed.
	 */
	public static void clean(){
		synchronized(resList){
			Log.d("ConnectThreadAbst", "cleaned...");
			resList = new LinkedList<HttpConnection>();
		}
	}
	public static HttpConnection poll(){
		synchronized(resList){
			return resList.poll();
		}
	}
    /**
     * 262,144 bytes (256 KiB); it is protected and not final, so a subclass may change it.
     */
    protected int BUFFER_SIZE = 1024 * 256;
    private InputStream fromServer = null; 
    private InputStream fromClient = null; 
    private OutputStream toClient = null; 
    private OutputStream toServer = null;
    protected InputStream getFromServer() {
		return fromServer;
	}
	protected void setFromServer(InputStream fromServer) {
		this.fromServer = fromServer;
	}
	protected InputStream getFromClient() {
		return fromClient;
	}
	protected void setFromClient(InputStream fromClient) {
		this.fromClient = fromClient;
	}
	protected OutputStream getToClient() {
		return toClient;
	}
	protected void setToClient(OutputStream toClient) {
		this.toClient = toClient;
	}

	private Socket serverSocket = null;
	private Socket clientSocket = null;

	protected Socket getClientSocket() {
		return clientSocket;
	}

	protected void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	protected Socket getServerSocket() {
		return serverSocket;
	}

	protected void setServerSocket(Socket serverSocket) {
		this.serverSocket = serverSocket;
	}

	protected OutputStream getToServer() {
		return toServer;
	}

	protected void setToServer(OutputStream toServer) {
		this.toServer = toServer;
	}

	private RequestAnalyzer analyzer = null;

	protected RequestAnalyzer getAnalyzer() {
		return analyzer;
	}

	protected void setAnalyzer(RequestAnalyzer analyzer) {
		this.analyzer = analyzer;
	}
	private byte[] firstRequest = null;
	protected byte[] getFirstRequest() {
		return firstRequest;
	}
	protected void setFirstRequest(byte[] firstRequest) {
		this.firstRequest = firstRequest;
	}

}
