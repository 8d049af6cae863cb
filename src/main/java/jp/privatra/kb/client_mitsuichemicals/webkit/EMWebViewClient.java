/*
 * Drives the main WebView of a WebViewActivity through its page lifecycle. Page start and finish
 * record a status and notify registered listeners in order. They also hand UI updates to a short
 * worker thread that only posts a Runnable to the shared handler, where the loading overlay and
 * back/forward buttons are toggled. URL interception sends phone, mail and map links to intents,
 * and opens PDFs in PdfRendererActivity. When URLChecker reports an expired session, it reruns
 * BackgroundChangeThread before loading. HTTP authentication reuses credentials stored on the
 * WebView or asks through a dialog that stores what the user enters.
 */
package jp.privatra.kb.client_mitsuichemicals.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.PdfRendererActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.agent.BackgroundChangeThread;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;
import jp.privatra.kb.client_mitsuichemicals.util.WebViewUtil;

public class EMWebViewClient extends WebViewClient {
	
	static final String TAG = "EMWebViewClient";
	/**
	 * Supplies views, intents, network checks and the load-finished flag; every UI lookup in this
	 * class goes through it.
	 */
	WebViewActivity activity = null;
	/**
	 * Posted Runnables run on this handler's thread; the error dialogs also receive it.
	 */
	Handler handler = null;
	
	public static final int ON_PAGE_STARTED = 0;
	public static final int ON_PAGE_FINISHED = 1;
	/**
	 * When exactly this URL finishes loading (case ignored), both history buttons are disabled
	 * instead of following canGoBack and canGoForward.
	 */
	private static final String SEND_URL = "http://kaisaku-mobile-plus/sending/index.html";
	/**
	 * Refreshed from WebViewActivity.ms by getOptionValue right before each check; the
	 * back/forward buttons are touched only when it is 0.
	 */
	private int ms = 0;
	/**
	 * Written by onPageStarted and onPageFinished, read through getStatus.
	 */
	private int status = ON_PAGE_STARTED;
	/**
	 * Notified in registration order; duplicates are kept, so a listener added twice is notified
	 * twice.
	 */
	private ArrayList<WebViewClientListener> webClientListener = new ArrayList<WebViewClientListener>();
	/**
	 * Recreated for each prompt and set back to null once either dialog button is pressed.
	 */
	private AlertDialog.Builder mHttpAuthDialog = null;
	
	public EMWebViewClient(WebViewActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	/**
	 * リスナーの追加
	 * @param listener
	 */
	public void addWebViewClientListener(WebViewClientListener listener) {
		Log.d(TAG, "[Called] addWebViewClientListener()");
		webClientListener.add(listener);
	}
	
	/**
	 * リスナーの削除
	 * @param listener
	 */
	public void removeWebViewClientListener(WebViewClientListener listener) {
		Log.d(TAG, "[Called] removeWebViewClientListener()");
		// ArrayList.remove drops only the first matching entry, so one call undoes one add.
		webClientListener.remove(listener);
	}
	
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    	super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
    	Log.d(TAG, "[Called] onCreate()");
		super.onFormResubmission(view, dontResend, resend);
	}
    
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.d(TAG, "[Called] onLoadResource(view="+view+", url="+url+")");
		super.onLoadResource(view, url);
	}


	@Override
    public void onPageFinished(WebView view, final String url_str) {
    	
		Log.d(TAG, "[Called] onPageFinished(view="+view+", url="+url_str+")");
		super.onPageFinished(view, url_str);
		
		// Marks the activity finished before listeners run, the reverse of onPageStarted, which
		// clears the flag.
		activity.isLoadUrlFinished(true);
		status = ON_PAGE_FINISHED;
		// History state is read here on the callback thread and captured as finals, because the
		// posted Runnable reads it later.
		final boolean isCanGoBack = view.canGoBack();
		final boolean isCanGoForward = view.canGoForward();
		final WebView webView = view;
		view.getUrl();
	
		
		// 取得したURLが印刷可否判定をする場合、判定を行う
		// 印刷可能頁の場合、戻るボタン、進むのボタン、ローディング画面の表示の可否判断
		PrintUtil.execJsGetIsPrintable(view);     	

    	try {
            // The worker thread does no UI work itself; it only posts run to handler, so the view
            // changes happen on the handler's thread after this callback returns.
            Runnable r = new Runnable() {
                public void run() {
                	Runnable run =new Runnable() {
        			    public void run() {
        			    	getOptionValue();
        			    	// Both branches enable web_view and hide the overlay and differ only
        			    	// in the buttons: with ms 0 and a page that can go back but not
        			    	// forward, a normal URL leaves back enabled and forward disabled,
        			    	// while SEND_URL disables both.
        			    	if (url_str.equalsIgnoreCase(SEND_URL)) {
                          		activity.findViewById(R.id.web_view).setEnabled(true);
                          		activity.findViewById(R.id.mainprogressview).setVisibility(View.INVISIBLE);
                              	if (ms == 0) {
                              		
                                 	activity.findViewById(R.id.back_button).setEnabled(false);
                                 	activity.findViewById(R.id.forword_button).setEnabled(false);
                     			}
                          	}else{
                          		activity.findViewById(R.id.web_view).setEnabled(true);
                          		activity.findViewById(R.id.mainprogressview).setVisibility(View.INVISIBLE);
                          		
                          		if (ms == 0) {
                                	activity.findViewById(R.id.back_button).setEnabled(isCanGoBack);
                                	activity.findViewById(R.id.forword_button).setEnabled(isCanGoForward);
                    			}
                          	}
        			    	
                          	//ここで画面タイトルを取得
                          	WebViewUtil.getWindowName(webView);
        			
                        }
        			};
                	handler.post(run);        			    
                }
            };
            Thread t = new Thread(r);
            t.start();
            
    	}catch(Exception e){
            Log.e(TAG, "EMWVC0001", "onPageStart" + e.toString());
            //ハンドル済みなので何もしない
    	}catch(Error e){
            Log.e(TAG, "EMWVC0002", "onPageStart" + e.toString());
    		//画面系なのでログに残すだけで無視
    	} 


		// Each listener gets a fresh WebClientEvent carrying this client; this runs synchronously,
		// independent of the posted UI work.
		if (!(webClientListener.isEmpty())) {
			for (WebViewClientListener listener : webClientListener) {
				listener.onPageFinished(new WebClientEvent(this));
			}
		}
	}

	/**
	 * Clears the load-finished flag and resets the printable flag before execJsGetIsPrintable runs
	 * for the new page, so the previous page's value never carries over.
	 */
	@Override
    public void onPageStarted(WebView view, String url_str, Bitmap favicon) {
		super.onPageStarted(view, url_str, favicon);
		Log.d(TAG, "[Called] onPageStarted(view="+view+", url="+url_str+")");
		
		activity.isLoadUrlFinished(false);
		// Set before listeners run, so a listener calling getStatus sees ON_PAGE_STARTED.
		status = ON_PAGE_STARTED;
		if (!(webClientListener.isEmpty())) {
			for (WebViewClientListener listener : webClientListener) {
				listener.onPagePageStarted(new WebClientEvent(this));
	         }
		}
		
		// フラッグの初期化
		PrintUtil.setIsPrintableFile( false );
		
		// 取得したURLが印刷可否判定をする場合、判定を行う
		PrintUtil.execJsGetIsPrintable(view);
		
		// コンテンツ頁以外の場合、ローディング画面を表示
		if (!URLChecker.hasContents(url_str)) {
		    	
	    	// Reached only when URLChecker.hasContents is false; for content URLs this method
	    	// leaves the overlay and buttons unchanged.
	    	try {
	            Runnable r = new Runnable() {
	                public void run() {
	                	Runnable run =new Runnable() {
            			    public void run() {
              				  		// Disables input on web_view and raises the overlay above it
              				  		// until onPageFinished re-enables the view and hides the
              				  		// overlay.
              				  		activity.findViewById(R.id.web_view).setEnabled(false);
              				  		View sending = activity.findViewById(R.id.mainprogressview);
                             		sending.setVisibility(View.VISIBLE);
                             		sending.bringToFront();                 				  
                                 	getOptionValue();
                                 	// Only forward is cleared here; back keeps its state until
                                 	// onPageFinished recomputes both.
                                 	if (ms == 0) {
                                  		activity.findViewById(R.id.forword_button).setEnabled(false);
                              		}
            			    }
            			};
                		handler.post(run);                          
	                }
	            };
                Thread t = new Thread(r);
                t.start();
        	}catch(Exception e){
                Log.e(TAG, "EMWVC0003", "onPageStart" + e.toString());
                //ハンドル済みなので何もしない
        	}catch(Error e){
                Log.e(TAG, "EMWVC0004", "onPageStart" + e.toString());
        		//画面系なのでログに残すだけで無視
        	} 
	        	
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Only logs after the default handling; no retry or error page is shown here.
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.e(TAG, "[Called] onReceivedError(view="+view+", description="+description+", failingUrl="+failingUrl+")");
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// tmpHost, not host, is used both for the stored-credential lookup and for the dialog, so
		// stored entries are keyed without a port.
		String tmpHost = host;
		String userName = null;
		String userPass = null;
		
		// ポート番号を取り除く
		int endIndex = host.indexOf(':');
		// Drops the port, so "host:8080" becomes "host"; a host without a colon is kept whole.
		if (endIndex >= 0) {
			tmpHost = host.substring(0, endIndex);
		}
		
    	// Stored credentials are consulted only when the handler permits it and a view exists.
    	if (handler.useHttpAuthUsernamePassword() && (view != null)) {
    		String[] haup = view.getHttpAuthUsernamePassword(tmpHost, realm);
    		
    		// Exactly two entries are required: index 0 is the user name and index 1 the password.
    		if ((haup != null) && (haup.length == 2)) {
    			userName = haup[0];
    			userPass = haup[1];
    		}
    	}
    	
    	// Both parts must be non-null to proceed without asking; a missing user name or password
    	// falls through to the dialog.
    	if ((userName != null) && (userPass != null)) {
    		handler.proceed(userName, userPass);
    	} else {
    		showHttpAuthDialog(view, handler, tmpHost, realm);
    	}
	}
	
	private void showHttpAuthDialog(final WebView webview, final HttpAuthHandler handler,
			final String host, final String realm) {
		
		LayoutInflater factory = LayoutInflater.from(activity);
        final LinearLayout basicAuthLayout =
            (LinearLayout)factory.inflate(R.layout.basicauth_entry, null);
        
        // The message view is expected to be the layout's first child; its text is the host
        // followed by the localized message.
        TextView messageView = (TextView) basicAuthLayout.getChildAt(0);
        String message = activity.getString(R.string.basicAuth_dialog_message);
        messageView.setText(host+message);
        
        // When KaisakuBrowserActivity.isMultiWindow is false, the message and both labels are
        // drawn in white.
        if (!KaisakuBrowserActivity.isMultiWindow) {
        	//メッセージの文字色の変更
            messageView.setTextColor(Color.WHITE);
            
            //userName、passwordテキストの文字色の変更
            TextView userNameText = (TextView) basicAuthLayout.findViewById(R.id.username_text);
            userNameText.setTextColor(Color.WHITE);
            TextView passwordText = (TextView) basicAuthLayout.findViewById(R.id.password_text);
            passwordText.setTextColor(Color.WHITE);
        }
        
        // Autofill対応
        if (Build.VERSION.SDK_INT >= 26) {
        	// On API 26 and later, autofill is disabled for the whole layout and removed from both
        	// edit fields' menus.
        	AutofillSetting.disableAutofill(basicAuthLayout);
        	TextView autofillText = (TextView) basicAuthLayout.findViewById(R.id.username_edit);
        	AutofillSetting.removeAutofillFromMenu(autofillText);
        	autofillText = (TextView) basicAuthLayout.findViewById(R.id.password_edit);
        	AutofillSetting.removeAutofillFromMenu(autofillText);
        }
        mHttpAuthDialog = new AlertDialog.Builder(activity);
        
        String basicAuthTitle = activity.getString(R.string.basicAuth_dialog_title);
        	mHttpAuthDialog.setTitle(basicAuthTitle)
        		.setView(basicAuthLayout)
        		.setCancelable(false);
        	mHttpAuthDialog.setPositiveButton(R.string.basicAuth_dialog_positivebutton_name,
        		new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						EditText etUserName = (EditText) basicAuthLayout
								.findViewById(R.id.username_edit);
						String userName = etUserName.getText().toString();
						EditText etUserPass = (EditText) basicAuthLayout
								.findViewById(R.id.password_edit);
						String userPass = etUserPass.getText().toString();
						// Stored under the port-less host and realm, so the next request for them
						// is answered by the lookup in onReceivedHttpAuthRequest without a dialog,
						// when the handler allows stored credentials.
						webview.setHttpAuthUsernamePassword(
								host, realm,
								userName, userPass);
						handler.proceed(userName, userPass);
						
						mHttpAuthDialog = null;
					}
				});
		mHttpAuthDialog.setNegativeButton(R.string.basicAuth_dialog_negativebutton_name,
        		new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						// Cancels the authentication request, so the WebView receives no
						// credentials.
						handler.cancel();
						
						mHttpAuthDialog = null;
					}
				});
        mHttpAuthDialog.create().show();
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		// This and the overrides down to shouldOverrideKeyEvent only log and defer to the default
		// behaviour.
		Log.e(TAG, "[Called] onScaleChanged(view="+view+", oldScale="+oldScale+", newScale="+newScale+")");
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg,
			Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
		Log.e(TAG, "[Called] onTooManyRedirects(view="+view+", cancelMsg="+cancelMsg+", continueMsg="+continueMsg+")");
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		super.onUnhandledKeyEvent(view, event);
		Log.e(TAG, "[Called] onUnhandledKeyEvent(view="+view+", event="+event+")");
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		Log.e(TAG, "[Called] shouldOverrideKeyEvent(view="+view+", event="+event+")");
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.e(TAG, "[Called] shouldOverrideUrlLoading(view="+view+", url="+url+")");
    	// true means the WebView does not load url itself; only the session-valid, non-PDF path
    	// below can change it.
    	boolean result = true;
    	// 音声認識を停止
    	activity.stopVoiceTranslation();

		// 対象のURLが電話の場合
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			activity.startActivity(intent);
		}
		// 対象のURLがメールの場合
		else if (url.startsWith("mailto:")) {
			// Everything after the first "mailto:" becomes the single recipient, including any
			// query part such as subject parameters.
			String s = url.replaceFirst("mailto:", "").trim();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] { s });
			activity.startActivity(i);
		}
		// 対象のURLが住所検索の場合
		else if (url.startsWith("geo:")) {
			Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(searchAddress);
		}
		// それ以外の場合は通常の判定を行う
		else {
	
			// Query and fragment are stripped only for the extension test: "doc.pdf?x=1#p" reduces
			// to "doc.pdf", while the full url is still what gets opened.
			String tmpUrl = url;
			// URLからQueryString情報を取り除く
			int index = tmpUrl.indexOf("?");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			// アンカー情報を取り除く
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
	
			// ファイルがPDFの場合
			if (tmpUrl.toLowerCase().endsWith(".pdf") && (URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url))) {
	
				// OS APIレベル21未満
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					// Below API 21 the PDF URL goes to an external viewer through ACTION_VIEW;
					// PdfRendererActivity is used only from API 21.
					Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(searchAddress);
				// OS APIレベル21以上
				} else {
		        	// A valid session opens the renderer at once, with the URL under the
		        	// "pdf_renderer_url" extra; otherwise connectSessionLoadPDF does the same
		        	// after reconnecting.
		        	if (URLChecker.checkSession(url)){
		        		Intent intent = new Intent(activity, PdfRendererActivity.class);
		        		intent.putExtra("pdf_renderer_url", url);
		        		activity.startActivity(intent);
		        	}else{
						connectSessionLoadPDF(url);
			    	}
				}
			} else {
		        try{
		        	// セッションが切れているかの確認
		        	if (URLChecker.checkSession(url)){
		        		// The default returns false, letting the WebView load url itself.
		        		result = super.shouldOverrideUrlLoading(view, url);
		        	} else {
		        		// result stays true; the load happens later, if at all, from
		        		// connectSessionLoadUrl.
		        		connectSessionLoadUrl(view, url);
			    	}
		        } catch(Exception e) {
		        	// On an exception result also stays true, so nothing is loaded.
		        	Log.e(TAG, "EMWVC0005", "[msg] Exception:" + e.toString());
		        } 
			}
		}

		return result;
    }
	
	/**
	 * Runs entirely on a new thread so the callback returns at once. With a network,
	 * BackgroundChangeThread runs on a single-thread executor and is awaited for up to 600000 ms,
	 * ten minutes. If it returns true, url is loaded on the UI thread; if false,
	 * WebViewActivity.enableRequestCancel is called. A timeout or other exception also calls
	 * enableRequestCancel and shows an error dialog through handler. Without a network, only
	 * enableRequestCancel is called.
	 */
	private void connectSessionLoadUrl(final WebView view, final String url) {
	    Runnable r = new Runnable() {
	        public void run() {   	

	            if (activity.checkNetWorkConnected()) {
	            	
	            	try {
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        Future<Boolean> future = executorService.submit(new BackgroundChangeThread());
                        if (future.get(600000L, TimeUnit.MILLISECONDS)) {
                        	activity.runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							view.loadUrl(url);
        						}
        					});
                        } else {
                        	WebViewActivity.enableRequestCancel();
                        }
	            	} catch (Exception e) {
	            		Log.e(TAG, "EMWVC0006", "[msg] Exception:" + e.toString());
	            	    WebViewActivity.enableRequestCancel();
		            	EMDialog d = new EMDialog(
		        	            activity,
		        	            handler,
		        	            activity,
		        	            0,
		        	            "エラー",
		        	            "ページ遷移中にエラーが発生しました。",
		        	            1);
		        	    d.postShowDialog();
	            	}
	            } else {
	        	    WebViewActivity.enableRequestCancel();
	            }
	        }
	    };
	    Thread t = new Thread(r);
	    t.start();				        			
	}
	
	/**
	 * Same flow as connectSessionLoadUrl, but on success it starts PdfRendererActivity with the
	 * URL instead of loading it into a view.
	 */
	void connectSessionLoadPDF(final String url) {
	    Runnable r = new Runnable() {
	        public void run() {   	

	            if (activity.checkNetWorkConnected()) {
	            	
	            	try {
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        Future<Boolean> future = executorService.submit(new BackgroundChangeThread());
                        if (future.get(600000L, TimeUnit.MILLISECONDS)) {
                        	Intent intent = new Intent(activity, PdfRendererActivity.class);
                        	intent.putExtra("pdf_renderer_url", url);
			        		activity.startActivity(intent);
                        } else {
                        	WebViewActivity.enableRequestCancel();
                        }
	            	} catch (Exception e) {
	            		Log.e(TAG, "EMWVC0007", "[msg] Exception:" + e.toString());
	            	    WebViewActivity.enableRequestCancel();
		            	EMDialog d = new EMDialog(
		        	            activity,
		        	            handler,
		        	            activity,
		        	            0,
		        	            "エラー",
		        	            "ページ遷移中にエラーが発生しました。",
		        	            1);
		        	    d.postShowDialog();
	            	}
	            } else {
	        	    WebViewActivity.enableRequestCancel();
	            }
	        }
	    };
	    Thread t = new Thread(r);
	    t.start();				        			
	}
	
	/**
	 * メソッド名 onReceivedSslError(WebView, SslErrorHandler, SslError)
	 * 概要
	 * 処理の内容： ログ出力後、標準の処理(読み込みのキャンセル)を行う
	 * 引   　数 ： WebView、SslErrorHandler、SslError
	 * 戻り値   ： なし
	 */
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler,
			SslError error) {
		Log.e(TAG, "[Called] onReceivedSslError(view="+view+", handler="+handler+", error="+error+")");
		super.onReceivedSslError(view, handler, error);
	}

	/**
	 * Called on the handler's thread just before each ms check, so every load uses the value
	 * current at that moment.
	 */
	private void getOptionValue() {
      	//オプション縮小表示の取得
    	ms = WebViewActivity.ms;
	}
	
    /**
     * ページロード状況の取得
     * @return  ON_PAGE_STARTED (0): ページロード中
     * 			ON_PAGE_FINISHED (1): ページロード完了
     */
    public int getStatus() {
		Log.d(TAG, "[Called] getStatus()");
    	return status;
    }
		
}
