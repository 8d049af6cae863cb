/*
 * Bridges a page's JavaScript to multipart uploads: send and sendToKK are called from the
 * WebView's script, make sure a session exists (waiting on BackgroundChangeThread when URLChecker
 * rejects it), then start a worker thread that builds parts from the form text and the photos
 * listed in imgdata, posts them through a KaisakuSenderClient and shows the server's reply.
 * Network work and waiting happen on worker threads, while every WebView and activity call is
 * posted to handler or run with runOnUiThread. The isNetworking flag lets only one upload run at a
 * time; it is set on entry and cleared in the worker's finally block or when authentication fails.
 * sendToKK splits its worker into sendDataKK, deleteSendDataKK and loadSendCompletePage, which
 * must run in that order on the same sender, because the later steps read the headers and body
 * that connect produced.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCamera;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.EditImageManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKMediaDataPartData;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKMediaInfoPartData;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.kk.KKSenderClient;
import jp.privatra.kb.client_mitsuichemicals.agent.BackgroundChangeThread;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * The state shared between calls is isNetworking and currentUrl, plus the activity, WebView and
 * handler given at construction.
 */
public class KaisakuSenderJavascriptInterface {
	static final String JAVASCRIPT_ENCODING = "utf-8";
	/**
	 * Base URL used by loadSendCompletePage when the reply has no x-location header and its HTML
	 * is shown directly.
	 */
	static final String LOADED_PAGE_URL = "http://kaisaku-mobile-plus/sending/index.html";
	static final String LOAD_TYPE     = "text/html";
	/**
	 * LOAD_ENCODING also decodes the imgdata pairs and is the URLEncoder fallback in send when the
	 * caller's encoding is null or empty.
	 */
	static final String LOAD_ENCODING = "utf-8";
	/**
	 * Compared with the x-success response header in sendToKK; any other value, including a
	 * missing header, counts as a failed send.
	 */
	private static final String SEND_TO_KK_SUCCESS = "1";
	/**
	 * Compared with the x-save-delete header; only this value makes deleteSendDataKK also queue
	 * the page's onSubmitCompleted script.
	 */
	private static final String SEND_TO_KK_SAVE_DELETE = "1";
	static final String TAG = "KaisakuSenderJavascriptInterface";
	
	
	/**
	 * ライブラリのActivity
	 */
	private WebViewActivity activity;
	/**
	 * ライブラリのWebView
	 */
	private WebView webview;
	/**
	 * Every WebView and activity call made from the worker threads is posted here; posts run in
	 * the order they were queued, which keeps onSubmitCompleted, reload and stopLoading in
	 * sequence.
	 */
	private Handler handler;
	
	/**
	 * Written by the Runnable that sendDataKK runs on the UI thread and read by the sending thread
	 * after it is notified; it becomes the x_now_page part header.
	 */
	private String currentUrl = null;
	
	/**
	 * ネットワーク通信の是非を表します。
	 */
	private boolean isNetworking = false;
	/**
	 * コンストラクター
	 * @param activity
	 */
	public KaisakuSenderJavascriptInterface( WebViewActivity activity, WebView webview, Handler handler ){
		this.activity = activity;
		this.webview = webview;
		this.handler = handler;
	}
	
	/**
	 * データを送信する
	 * @param action 送信URL
	 * @param encoding オリジナルのエンコード
	 * @param formdata ユーザー入力データ
	 * @param imgdata 画像データ
	 * @param videodata 動画データ
	 * @param savedata アプリの保持データのSaveやRead状況
	 * @param loginform 未使用
	 */
	@JavascriptInterface
    public void send(final String action, final String encoding,
		final String formdata, final String imgdata, final String videodata,
		final String savedata, final String loginform){
		Log.d(TAG, "[データ送信]Call KaisakuSenderJavascriptInterface.send(" + action + ", " + encoding + ")");
		// A second call while an upload is running is dropped with no message; the flag is cleared
		// in the worker's finally block, or below when authentication fails.
		if(isNetworking){
			return;
		}
		isNetworking = true;
		
		boolean isAuthetication = false;
		
		// When URLChecker rejects the session for this URL, the calling thread blocks until
		// BackgroundChangeThread returns or 600000 ms (ten minutes) pass; a timeout or any other
		// exception is logged and leaves isAuthetication false, so nothing is sent.
		if(!URLChecker.checkSession(action)){
			
			
			try{
				final ExecutorService e = Executors.newSingleThreadExecutor();
			    final Future<Boolean> future = e.submit( new BackgroundChangeThread() );
			     
			    // 最大10分待つ
			    if( future.get( 600000, TimeUnit.MILLISECONDS) ){
			    	Log.i(TAG, "GET SESSION ID!!");
			    	isAuthetication = true;
			    }else{
			    	Log.i(TAG, "CANNOT GET SESSION ID");
			    }
			}catch( Exception e ){
				Log.e(TAG, "KSJI0001", "[msg] Exception:" + e.toString() );
			}
		}else{
			isAuthetication = true;
		}
		
		// The page thread only queues showDataSendPage on handler, so its only ordering with the
		// send thread is through that queue.
		if ( isAuthetication ){
			// ページ表示は行う
			Thread showPageThread = new Thread(){
				public void run(){
					Runnable r = new Runnable(){
						public void run(){
							// ページ表示
							activity.showDataSendPage();
						}
					};
					handler.post(r );
				}
			};
			showPageThread.start();
			
			Thread sendThread = new Thread(){
				public void run(){
					boolean isSendDataKK = false;
					String response = null;
					try{
						KaisakuSenderClient sender = null;
						try{
							
							
							// The listener is registered before open, so it holds this sender and
							// this worker thread for the whole upload; the catch below tells a
							// cancel from a failure by this thread's interrupted flag.
							sender = new KaisakuSenderClient(WebViewActivity.getUserAgentString());
							activity.setDataSendCancelListener(new KaisakuClientDataSendCancelListener(sender,
								Thread.currentThread() ));
							// open gets the page's own encoding here, whereas sendDataKK always
							// opens with Shift-JIS.
							sender.open(action, encoding);
							
							// 文字列
							StringTokenizer items = new StringTokenizer(
									KaisakuPartData.charsetTranslation(formdata, encoding), "&");
							while(items.hasMoreTokens()) {
								String item = items.nextToken();
								StringTokenizer attr = new StringTokenizer(item, "=");
								if (attr.countTokens() == 2) {
									String key = attr.nextToken();
									String value = attr.nextToken();

									// byte配列に変換
									byte[] data = value.getBytes();

									// partデータとして登録
									KaisakuPartData partdata = new KaisakuPartData(data);
									partdata.setRequestHeader("Content-Disposition", "form-data; name=\"" + key + "\"");
									sender.addPartData(partdata);
								}
							}

							// 画像データを"&&"区切りで分割
							ArrayList<String> list = new ArrayList<String>();
							int offset = 0;
							while (offset < imgdata.length()) {
								int n = imgdata.indexOf("&&", offset);
								if (n <= 0) {
									n = imgdata.length();
								}
								if (offset != n) {
									list.add(imgdata.substring(offset, n));
								}
								offset = n + 2;
							}
							String[] tokens = list.toArray(new String[] {});
							// Each segment is an &-joined list of key=value pairs, both
							// URL-decoded with LOAD_ENCODING; the "src" value is parsed as the
							// media URI and "id" names the part.
							if (tokens != null && tokens.length != 0) {
								for (int i = 0; i < tokens.length; i++) {
									StringTokenizer items1 = new StringTokenizer(tokens[i], "&");
									Hashtable<String, String> parameters = new Hashtable<String, String>();
									while (items1.hasMoreTokens()) {
										String item = items1.nextToken();
										StringTokenizer attr = new StringTokenizer(item, "=");
										if (attr.countTokens() == 2) {
											parameters.put(URLDecoder.decode(attr.nextToken(), LOAD_ENCODING),
													URLDecoder.decode(attr.nextToken(), LOAD_ENCODING));
										}
									}
									
									
									Uri tmpuri = Uri.parse(parameters.get("src"));
									
									// MediaManager is tried first and EditImageManager second;
									// entries 1, 2 and 6 of the returned array are parsed as ints
									// for getImageData, so a non-numeric entry throws and ends the
									// whole upload in the outer catch.
									String[] dataitems = MediaManager.getInstance().getDataItems(tmpuri);
									if (dataitems != null) {
										int wSize = Integer.parseInt(dataitems[1]);
										int hSize = Integer.parseInt(dataitems[2]);
										int kb = Integer.parseInt(dataitems[6]);
										
										byte[] mediadata = KaisakuCamera.getImageData(tmpuri, wSize, hSize, kb,
												activity );
										
										String timestamp = dataitems[3];
										
										// 写真データを登録
										KaisakuPartData partdata = new KaisakuPartData(mediadata);
										// The part name is the URL-encoded id and the file name is
										// the id plus ".jpg", both encoded with the caller's
										// encoding or LOAD_ENCODING; id "p1" gives name="p1";
										// filename="p1.jpg".
										partdata.setRequestHeader("Content-Disposition", "form-data; name=\""
												+ URLEncoder.encode(parameters.get("id"), encoding != null && encoding.length()!=0 ? encoding : LOAD_ENCODING) + "\"; filename=\""
												+ URLEncoder.encode( parameters.get("id") + ".jpg", encoding != null && encoding.length() != 0 ? encoding : LOAD_ENCODING ) + "\"");
										partdata.setRequestHeader("Content-Type", "image/jpeg");
										
										sender.addPartData(partdata);
									}
									else {
										// 過去に編集しているかもしれないので
										dataitems = EditImageManager.getInstance().getDataItems(tmpuri);
										
										if(dataitems != null){
											int wSize = Integer.parseInt(dataitems[1]);
											int hSize = Integer.parseInt(dataitems[2]);
											int kb = Integer.parseInt(dataitems[6]);
											
											byte[] mediadata = KaisakuCamera.getImageData(tmpuri, wSize, hSize, kb,
													activity );
											
											String timestamp = dataitems[3];
											
											// EditImageManagerのデータパターン
											// 写真データを登録
											KaisakuPartData partdata = new KaisakuPartData(mediadata);
											partdata.setRequestHeader("Content-Disposition", "form-data; name=\""
													+ URLEncoder.encode(parameters.get("id"), encoding != null && encoding.length()!=0 ? encoding : LOAD_ENCODING) + "\"; filename=\""
													+ URLEncoder.encode( parameters.get("id") + ".jpg", encoding != null && encoding.length() != 0 ? encoding : LOAD_ENCODING ) + "\"");
											partdata.setRequestHeader("Content-Type", "image/jpeg");
											sender.addPartData(partdata);
										}else{
											//そもそも存在しない
											Log.e(TAG, "KSJI0019", "not found uri =" + tmpuri);
										}
									}
								}
							}

							// 動画データは送信しない
							if ( videodata != null && videodata.length() != 0 ) {
							}

							// connect sends every queued part; only when it and getResponse return
							// without throwing is the send marked successful.
							sender.connect();

							// 受け取ったhtml
							response = sender.getResponse();

							isSendDataKK = true;
						} catch (NoContentException ex) {
							Log.e(TAG, "KSJI0002", ex.toString());
						} catch (Exception ex) {
							Log.e(TAG, "KSJI0003", ex.toString());
							// A set interrupted flag on the worker means the upload was cancelled,
							// so the cancel dialog is shown instead of the error dialog.
							if(!Thread.currentThread().isInterrupted()) {
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "送信エラー",
										"データの送信に失敗しました。", 2 );
								d.postShowDialog();
							} else {
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "通信中断",
										"送信をキャンセルしました。", 2);
								d.postShowDialog();
							}
						}
						// Post-processing runs only after a successful send: clear both media
						// stores, queue onSubmitCompleted, reload, wait for the load, stop
						// loading, and finally show the server's HTML.
						if (isSendDataKK == true) {
							final String html = response;
							try {
								MediaManager mm = MediaManager.getInstance();
								EditImageManager eim = EditImageManager.getInstance();
								// The stores are cleared only here, so a failed upload leaves its
								// media in place.
								eim.clearMediaData();
								mm.clearMediaData();
								
								// Each helper thread only posts a Runnable to handler, so join
								// returns once the Runnable is queued, not when it has run; the
								// order comes from the handler's queue.
								Thread onSubmitCompletedThread = new Thread(){
									public void run(){
										Runnable run = new Runnable(){
											public void run(){
												try{
													webview.loadUrl("javascript:HBS.Sender.onSubmitCompleted();");
												}catch(Exception e ){
													Log.e(TAG, "KSJI0004", e.toString() );
													EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
															"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2 );
													d.postShowDialog();
												}
											}
										};
										handler.post(run);
									}
								};
								onSubmitCompletedThread.start();
								// onSubmitCompleted is queued ahead of the reload, so it runs on
								// the page before that page is reloaded.
								onSubmitCompletedThread.join();
								
								Thread reloadThread = new Thread(){
									public void run(){
										Runnable run = new Runnable(){
											public void run(){
												try{
													// The finished flag is reset before reload so the
													// polling loop below waits for this load and not an
													// earlier one.
													activity.isLoadUrlFinished(false);
													webview.reload();
												}catch(Exception e ){
													Log.e(TAG, "KSJI0021", e.toString() );
													EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
															"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2 );
													d.postShowDialog();
												}
											}
										};
										handler.post(run);
									}
								};
								reloadThread.start();
								reloadThread.join();
								
								// 読み込み完了を最大30秒待つ
								int reloadTimeOut = 60;
								for(int cnt=0; cnt < reloadTimeOut; cnt++){
									try{
										Thread.sleep(500);
										if(activity.isLoadUrlFinished()){
											break;
										}
									}catch(Exception e){
										Log.e(TAG, "KSJI0022", e.toString() );
										break;
									}
								}
								
								// stopLoading is queued whether or not the reload finished in
								// time.
								Thread stopLoadingThread = new Thread(){
									public void run(){
										Runnable run = new Runnable(){
											public void run(){
												try{
													webview.stopLoading();
												}catch(Exception e ){
													Log.e(TAG, "KSJI0023", e.toString() );
													EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
															"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2 );
													d.postShowDialog();
												}
											}
										};
										handler.post(run);
									}
								};
								stopLoadingThread.start();
								stopLoadingThread.join();
								
							} catch ( Exception ex ) {
								
								Log.e(TAG, "KSJI0005", ex.toString() );
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
										"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2 );
								d.postShowDialog();
							}
							
							// 受け取ったhtmlを表示する
							try{
								// The reply is shown with action as both base URL and history URL;
								// this load is queued after stopLoading.
								Runnable r = new Runnable(){
									public void run(){
										Runnable run = new Runnable(){
											public void run(){
												try{
													webview.loadDataWithBaseURL(action, html, LOAD_TYPE, LOAD_ENCODING, action);
												}catch(Exception e ){
													Log.e(TAG, "KSJI0006", e.toString() );
													EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
															"データの送信は完了しましたが、報告完了画面への遷移に失敗しました。管理者に連絡して下さい。", 2 );
													d.postShowDialog();
												}
											}
								        };
								        handler.post(run);
									}
								};
								(new Thread(r)).start();
							}catch(Exception e){
								Log.e(TAG, "KSJI0007", e.toString() );
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
										"データの送信は完了しましたが、報告完了画面への遷移に失敗しました。管理者に連絡して下さい。", 2 );
								d.postShowDialog();
							}
							
						}
							
					}finally{
						// Always runs, whether the send succeeded, failed or was cancelled:
						// hideDataSendPage is queued and isNetworking is freed.
						Runnable r = new Runnable(){
							public void run(){
								// ページ非表示
								Runnable run = new Runnable(){
									public void run(){
										activity.hideDataSendPage();
									}
								};
								handler.post(run);
							}
						};
						(new Thread(r)).start();
						
						// Cleared on the worker thread, possibly before hideDataSendPage has run,
						// since that call is only queued.
						isNetworking = false;
					}
				}
			};
			sendThread.start();
			
		}else{
			isNetworking = false;
		}
	}
	
	/*
	 * sendToKKの実装
	 * 改修する可能性があるポイントはコメントをつけました。
	 */
	@JavascriptInterface
    public void sendToKK(final String action, final String encoding,
		final String formdata, final String imgdata, final String videodata,
		final String savedata, final String loginform){
		// Same guard, session wait and page handling as send; the worker differs by posting
		// Shift-JIS data through a KKSenderClient and reading the result from response headers.
		Log.d(TAG, "[ケータイ快作！データ送信]" );
		
		if(isNetworking){
			return;
		}
		isNetworking = true;
		
		boolean isAuthetication = false;
		
		// Same ten-minute session wait as in send.
		if(!URLChecker.checkSession(action)){
			
			
			try{
				final ExecutorService e = Executors.newSingleThreadExecutor();
			    final Future<Boolean> future = e.submit( new BackgroundChangeThread() );
			     
			    // 最大10分待つ
			    if( future.get( 600000, TimeUnit.MILLISECONDS) ){
			    	Log.i(TAG, "GET SESSION ID!!");
			    	isAuthetication = true;
			    }else{
			    	Log.i(TAG, "CANNOT GET SESSION ID");
			    }
			}catch( Exception e ){
				Log.e(TAG, "KSJI0008", "[msg] Exception:" + e.toString() );
			}
		}else{
			isAuthetication = true;
		}
		
		if ( isAuthetication ){
			// ページ表示は行う
			Thread showPageThread = new Thread(){
				public void run(){
					Runnable r = new Runnable(){
						public void run(){
							// ページ表示
							activity.showDataSendPage();
						}
					};
					handler.post(r );
				}
			};
			showPageThread.start();
			
			Thread sendThread = new Thread(){
				public void run(){
					try{
						Log.d(TAG, "[ケータイ快作！データ送信]"
									+ action + ", " + encoding + ", " + formdata + ", " + imgdata + ", " + imgdata
									);
						
						KaisakuSenderClient sender = null;
						boolean isSendDataKK = false;
						String delete = null;
						
						try{
							// 認証用
							sender = new KKSenderClient(
									WebViewActivity.getUserAgentString(),
									KaisakuPartData.charsetTranslation(loginform, "Shift-JIS" )
							 );

							// データ送信用
							sendDataKK(sender, formdata, action, imgdata);

							/*処理結果の取得*/
							String success = sender.getHeaderField("x-success"); //成功:1/失敗:0
							delete = sender.getHeaderField("x-save-delete");
							if (SEND_TO_KK_SUCCESS.equals(success)) {
								isSendDataKK = true;
							} else {
								Log.e(TAG, "KSJI0018", "x-success=" + success + ", x-save-delete=" + delete );
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "送信エラー",
										"データの送信に失敗しました。", 2 );
								d.postShowDialog();
							}

						} catch (NoContentException ex) {
							// Only logged, with no dialog; isSendDataKK stays false.
							Log.e(TAG, "KSJI0009", ex.toString() );
						} catch (Exception ex) {
							Log.e(TAG, "KSJI0010", ex.toString() );
							if(!Thread.currentThread().isInterrupted()){
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "送信エラー",
										"データの送信に失敗しました。", 2 );
								d.postShowDialog();
							}else{
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "通信中断",
										"送信をキャンセルしました。", 2 );
								d.postShowDialog();
							}
						}

						// Only a success header leads to cleanup and the completion page;
						// otherwise both media stores are kept and the current page stays.
						if ( isSendDataKK ) {

							// 受信後の雑務を行うためのブロックです。 ここに処理を追加(改修)してください。(★)-------
							//

							boolean isSaveDelete = false;

							// delete is read together with success, so it always holds the header
							// value by the time this branch runs.
							if (SEND_TO_KK_SAVE_DELETE.equals(delete)){
								isSaveDelete = true;
							}

							// A cleanup failure shows a dialog but the completion page is still
							// loaded below.
							try {
								deleteSendDataKK(sender, savedata, isSaveDelete);
							} catch (Exception ex) {
								Log.e(TAG, "KSJI0011", ex.toString() );
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
										"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2 );
								d.postShowDialog();
							}
							
							//
							// (★)--ここまで---------------------------------
							try{
								// Runs after cleanup, so the reply replaces the page that
								// deleteSendDataKK reloaded.
								loadSendCompletePage(sender, action);
							}catch(Exception e ){
								Log.e(TAG, "KSJI0012", e.toString() );
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
										"データの送信は完了しましたが、報告完了画面への遷移に失敗しました。管理者に連絡して下さい。", 2 );
								d.postShowDialog();
							}
							
						}
					}finally{
						// Always runs: hideDataSendPage is queued and isNetworking is freed for
						// the next call.
						Runnable r = new Runnable(){
							public void run(){
								// ページ非表示
								Runnable run = new Runnable(){
									public void run(){
										activity.hideDataSendPage();
									}
								};
								handler.post(run);
							}
						};
						(new Thread(r)).start();
						
						isNetworking = false;
					}
				}
			};
			sendThread.start();
		}else{
			isNetworking = false;
		}
	}
	
	/**
	 * KKへデータを送信する。
	 * @param sender 送信クライアント
	 * @param formdata ユーザー入力データ
	 * @param action 送信URL
	 * @param imgdata 画像データ
	 */
	private void sendDataKK(KaisakuSenderClient sender, String formdata, String action, String imgdata)
			throws MalformedURLException, IOException, NoContentException, InterruptedException {

		// Builds the whole request on sender and ends with connect, so callers can read headers
		// and the response afterwards; with photos the form goes as a file part and each photo
		// adds a meta part and a data part, without photos the form is one url-encoded part.
		Log.d(TAG, "[Called] sendDataKK()" );
		activity.setDataSendCancelListener(new KaisakuClientDataSendCancelListener(sender,
			Thread.currentThread() ));
		
		// KK側に文字列データを送る
		sender.open(action, "Shift-JIS");

		ArrayList<String> medialist = new ArrayList<String>();
		
		// 画像がある場合とない場合で異なるポストのやり方になっている
		if( imgdata != null && imgdata.length() > 0 ) {
			// Shift_JISに変更
			String changedata = KaisakuPartData.charsetTranslation(formdata, "Shift-JIS" );
			KaisakuPartData partdata = new KaisakuPartData(changedata.getBytes());
			partdata.setRequestHeader("Content-Disposition", "form-data; name=\"a3_form\"; filename=\"a3b_form.txt\"");
			partdata.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length comes from getBytes() with the platform default charset, the same
            // bytes the part holds.
            partdata.setRequestHeader("Content-Length", changedata.getBytes().length );
			
            // 表示中のURLをUIスレッドで取得
            Runnable getUrlThread = new Runnable(){
                public void run(){
                    currentUrl = webview.getUrl();
                    synchronized(this){
                        notify();
                    }
                }
            };
            synchronized( getUrlThread ) {
                activity.runOnUiThread(getUrlThread);
                getUrlThread.wait();
            }
            partdata.setRequestHeader("x_now_page", currentUrl);
            
			sender.addPartData(partdata);
			
			// Same "&&" split as in send: empty segments are skipped and a separator at index 0
			// counts as none.
			ArrayList<String> list = new ArrayList<String>();
			int offset = 0;
			while (offset < imgdata.length()) {
				int n = imgdata.indexOf("&&", offset);
				if (n <= 0) {
					n = imgdata.length();
				}
				if (offset != n) {
					list.add(imgdata.substring(offset, n));
				}
				offset = n + 2;
			}
			String[] tokens = list.toArray(new String[] {});
			if (tokens != null && tokens.length != 0) {
				for (int i = 0; i < tokens.length; i++) {
					StringTokenizer items = new StringTokenizer(tokens[i], "&");
					Hashtable<String, String> parameters = new Hashtable<String, String>();
					while (items.hasMoreTokens()) {
						String item = items.nextToken();
						StringTokenizer attr = new StringTokenizer(item, "=");
						if (attr.countTokens() == 2) {
							// Values have %C2%A0, the UTF-8 encoding of a no-break space, turned
							// into %20 before decoding, so such spaces arrive as plain spaces.
							parameters.put(URLDecoder.decode(attr.nextToken(), LOAD_ENCODING),
									URLDecoder.decode(attr.nextToken().replaceAll("%C2%A0", "%20"), LOAD_ENCODING));
						}
					}
					// Only items whose id ends in "_preview" are sent as photos; others are
					// ignored. The item's index i numbers both its parts, so skipped items leave
					// gaps in the numbering.
					String id = parameters.get("id");
					int kb = 0;
					if (id.endsWith("_preview")) {
						// 写真データ
						Uri tmpuri = Uri.parse(parameters.get("src"));
						String[] dataitems = MediaManager.getInstance().getDataItems(tmpuri);
						if (dataitems != null) {
							//データ保持
							medialist.add(parameters.get("src"));

							int wSize = Integer.parseInt(dataitems[1]);
							int hSize = Integer.parseInt(dataitems[2]);
							kb = Integer.parseInt(dataitems[6]);

							// 写真データの取得
							byte[] mediadata = KaisakuCamera.getImageData(tmpuri, wSize, hSize, kb, activity);

							String timestamp = dataitems[3];
							
							// メタ情報を送信
							sender.addPartData(new KKMediaInfoPartData(i, dataitems[5],
									String.valueOf(timestamp)));
							
							// 写真データを登録
							sender.addPartData(new KKMediaDataPartData(i, 1,
									mediadata));
						} 
						else {
							// 過去に編集しているかもしれないので
							dataitems = EditImageManager.getInstance().getDataItems(tmpuri);

							if (dataitems != null) {
								//データ保持
								medialist.add(parameters.get("src"));

								int wSize = Integer.parseInt(dataitems[1]);
								int hSize = Integer.parseInt(dataitems[2]);
								kb = Integer.parseInt(dataitems[6]);

								// 写真データの取得
								byte[] mediadata = KaisakuCamera.getImageData(tmpuri, wSize, hSize, kb, activity);

								String timestamp = dataitems[3];

								// メタ情報を送信
								sender.addPartData(new KKMediaInfoPartData(i, dataitems[5],
										String.valueOf(timestamp)));

								// 写真データを登録
								sender.addPartData(new KKMediaDataPartData(i, 1,
										mediadata));
							} else {
								// When neither manager knows the URI, the photo is skipped and
								// getMediaStore writes the device's image table to the log.
								Log.e(TAG, "KSJI0020",  "not found uri =" + tmpuri );
								getMediaStore();
							}
						}
					}
				}
			}
		} else {
			// URLEncodedの%C2%A0を%20に置換
			// Shift_JISに変更
			String changedata = KaisakuPartData.charsetTranslation(formdata.replaceAll("%C2%A0", "%20"), "Shift-JIS" );
			KaisakuPartData partdata = new KaisakuPartData(changedata.getBytes());
				
			partdata.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            partdata.setRequestHeader("Content-Length", changedata.getBytes().length );
            
            // 表示中のURLをUIスレッドで取得
            Runnable getUrlThread = new Runnable(){
                public void run(){
                    currentUrl = webview.getUrl();
                    synchronized(this){
                        notify();
                    }
                }
            };
            synchronized( getUrlThread ) {
                activity.runOnUiThread(getUrlThread);
                getUrlThread.wait();
            }
            partdata.setRequestHeader("x_now_page", currentUrl);
            
			sender.addPartData(partdata);
		}

      // Sends every part added above; I/O errors and NoContentException propagate to sendToKK's
      // catch blocks.
      sender.connect();
	}
	
	/**
	 * 送信後の後処理(メディアデータの削除と画面の再読み込み)
	 * @param sender KK用クライアント
	 */
	private void deleteSendDataKK(KaisakuSenderClient sender, String savedata, boolean isSaveDelete )
			throws InterruptedException {

		// With isSaveDelete both stores are cleared and the page's HBS.Sender.onSubmitCompleted
		// script is queued; otherwise both stores are only cleared. In both cases the page is then
		// reloaded, the load is awaited and loading is stopped.
		Log.d(TAG, "[Called] deleteSendDataKK()" );

		MediaManager mm = MediaManager.getInstance();

		if (isSaveDelete) {
			EditImageManager.getInstance().clearMediaData();
			mm.clearMediaData();
			// The helper thread only posts to handler, so join waits for the post, not for the
			// script to run.
			Thread thread = new Thread() {
				public void run() {
					Runnable run = new Runnable() {
						public void run() {
							try {
								webview.loadUrl("javascript:HBS.Sender.onSubmitCompleted();");
							} catch (Exception e) {
								Log.e(TAG, "KSJI0013", e.toString());
								EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
									"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2);
								d.postShowDialog();
							}
						}
					};
					handler.post(run);
				}
			};
			thread.start();
			thread.join();
			

		} else {
			mm.clearMediaData();
			EditImageManager.getInstance().clearMediaData();
		}
		


		Thread reloadThread = new Thread() {
			public void run() {
				Runnable run = new Runnable() {
					public void run() {
						try {
							// Resetting the finished flag before reload lets the loop below detect
							// this load.
							activity.isLoadUrlFinished(false);
							webview.reload();

						} catch (Exception e) {
							Log.e(TAG, "KSJI0014", e.toString());
							EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
									"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2);
							d.postShowDialog();
						}
					}
				};
				handler.post(run);
			}
		};
		
		reloadThread.start();
		reloadThread.join();

		// 読み込み完了を最大30秒待つ
		int reloadTimeOut = 60;
		for(int cnt=0; cnt < reloadTimeOut; cnt++){
			try{
				Thread.sleep(500);
				if(activity.isLoadUrlFinished()){
					break;
				}
			}catch(Exception e){
				Log.e(TAG, "KSJI0015", e.toString() );
				break;
			}
		}
		
		// Queued after the wait whether or not the load finished.
		Thread stopLoadingThread = new Thread() {
			public void run() {
				Runnable run = new Runnable() {
					public void run() {
						try {
								webview.stopLoading();

						} catch (Exception e) {
							Log.e(TAG, "KSJI0016", e.toString());
							EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
									"データの送信は完了しましたが、端末内の後処理に失敗しました。管理者に連絡して下さい。", 2);
							d.postShowDialog();
						}
					}
				};
				handler.post(run);
			}
		};

		stopLoadingThread.start();
		stopLoadingThread.join();
}

	/**
	 *
	 * 送信完了画面表示
	 * @param sender
	 * @param action
	 */
	private void loadSendCompletePage(KaisakuSenderClient sender, String action) {
		
		// The header and body are read on the calling thread before anything is queued, so the
		// sender must already have completed connect.
		Log.d(TAG, "[Called] loadSendCompletePage()" );

		// ヘッダからx-locationを取ってくる
		String x_location = sender.getHeaderField("x-location");
		String html = sender.getResponse();

		// As elsewhere, a throwaway thread only posts the WebView call to handler, so this method
		// returns before the page changes.
		Runnable r = new Runnable() {
			public void run() {
				Runnable run = new Runnable() {
					public void run() {
						// A non-empty x-location wins; for null or "" the reply HTML is shown with
						// LOADED_PAGE_URL as base and action as history URL.
						try {
							// x-locationがあればそのURLへ遷移し、なければ受け取ったhtmlを表示する
							if (x_location != null && x_location.length() > 0) {
								webview.loadUrl(x_location);
							} else {
								webview.loadDataWithBaseURL(LOADED_PAGE_URL, html, LOAD_TYPE,
										LOAD_ENCODING, action);
							}
						} catch (Exception e) {
							Log.e(TAG, "KSJI0017", e.toString());
							EMDialog d = new EMDialog(activity, handler, null, 99999999, "エラー",
									"データの送信は完了しましたが、報告完了画面への遷移に失敗しました。管理者に連絡して下さい。",
									2);
							d.postShowDialog();
						}
					}
				};
				handler.post(run);
			}
		};
		(new Thread(r)).start();
	}

	/**
	 * 保存データのSave数を一つ減らす<br>
	 * @param savedata アプリから渡されてきたデータ
	 */
	private void updateMediaDataCountDown(String savedata) {
		// Splits savedata with the same "&&" and "&" rules as imgdata and lowers the save count
		// for every src value. EditImageManager is tried first; only when it returns -99 is
		// MediaManager updated, so each URI is counted down in one store at most.
		final MediaManager mm = MediaManager.getInstance();
		final EditImageManager eim = EditImageManager.getInstance();

		ArrayList<String> list = new ArrayList<String>();
		int offset = 0;
		while (offset < savedata.length()) {
			int n = savedata.indexOf("&&", offset);
			if (n <= 0) {
				n = savedata.length();
			}
			if (offset != n) {
				list.add(savedata.substring(offset, n));
			}
			offset = n + 2;
		}
		String[] tokens = list.toArray(new String[] {});
		if (tokens != null && tokens.length != 0) {
		for (int i = 0; i < tokens.length; i++) {
			StringTokenizer items = new StringTokenizer(tokens[i], "&");
			while (items.hasMoreTokens()) {
				String item = items.nextToken();
				StringTokenizer attr = new StringTokenizer(item, "=");
				if (attr.countTokens() == 2) {
					// The one-argument URLDecoder.decode uses the platform default charset, not
					// LOAD_ENCODING.
					String key = URLDecoder.decode(attr.nextToken());
					String value = URLDecoder.decode(attr.nextToken());
					// EditImageManagerにない場合はMediaManager側を減らす
					if(key.equals("src") && eim.updateSaveCount(value, false) == -99 ){
						mm.updateSaveCount(value, false);
					}
				}
			}
		}
		}
	}
	  /**
	   * Writes every row of the external images content provider to the log, each row as column 0,
	   * a colon, column 1, then the remaining columns separated by commas.
	   */
	  private void getMediaStore() {
 		 	Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0" );
		ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
		// A null projection returns all columns, and no selection returns every row.
		Cursor mCursor = cr.query(Uri.parse("content://media/external/images/media/"),null,null,null,null);
		if(mCursor==null) {
			Log.d(TAG, "mCursor == null" );
		} else {
			// moveToFirst fails on an empty result, which is only logged.
			boolean isMoveSuccess = mCursor.moveToFirst();
			if(!isMoveSuccess) {
				Log.d(TAG, "!isMoveSuccess" );
			} else {
				int rowcount = mCursor.getCount();
				int columnCount = mCursor.getColumnCount();
				Log.d(TAG, "mCursor=" + rowcount );
				Log.d(TAG, "ColumnCount=" + columnCount );

				for ( int i = 0; i < rowcount; i++) {
					

					String test = mCursor.getString(0) + ":" + mCursor.getString(1);
					for(int count=2; count < columnCount;count++) {
						test += ", " + mCursor.getString(count);
					}
					
			    	Log.e(TAG, "DEBUG", test);
					// The loop runs getCount times, advancing one row after each log line.
					mCursor.moveToNext();

				}
				mCursor.close();

				Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0" );
			}
		}
    }
}
