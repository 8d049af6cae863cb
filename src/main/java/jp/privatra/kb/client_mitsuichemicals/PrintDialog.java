/*
 * Prints the contents of a WebView through the printer SDK, either as one image (PrinterThreadFit)
 * or cut into slices of one page height and printed one after another (PrinterThreadDevide). Each
 * print thread finds the target view and, on older Android, widens it and blocks on a polling
 * waitThread until PrintUtil reports the expansion. For JS callers it also waits for the file's
 * printable verdict. It then captures the page as a Picture on the UI thread, checks its pixel
 * count against a limit, renders bitmaps and passes them to Printer.printImage. Non-JS callers see
 * progress and results through a Handler that builds ProgressDialogs; JS callers get a string code
 * through jsCallback instead. The print thread, the wait thread and the handler share isWait,
 * isThreadError, printResult and progress, so setIsFromJS, setPrintWebview and SetOrientation must
 * be set before a print thread starts.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;

import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;

/**
 * Holds the per-job state that the nested print and wait threads read and write directly through
 * the outer instance; isSecPrint and bitmapHeight are static and so shared by every instance.
 */
public class PrintDialog {
	
	
	private final static String TAG = "PrintDialog"; //ログタグ

	/** 1の時、印刷不可設定のファイルは印刷しない */
	public static int isSecPrint = 0;

	
	/**
	 * Replaced rather than reused: each handler case and each Set*Dialog method builds a new
	 * dialog and stores it here, and the print threads dismiss whichever one is current when a
	 * JS-originated job ends.
	 */
	private ProgressDialog progressDialog = null; //ダイアログ
	/**
	 * Page counter such as "2/3"; written on the print thread and read on the handler's thread
	 * when the SDK reports end of sending, hence volatile.
	 */
	private volatile String progress = null; // プリント情報格納用
	/**
	 * Result of the latest printImage call; the handler reads its errorCode for titles and
	 * messages, so it must be stored before PRINT_FIN or PRINT_CONTINUE is posted.
	 */
	private PrinterStatus printResult = null; // プリント結果
	private Printer myPrinter = null; // プリンター
	
	private Activity activity = null; //アクティビティ

	/**
	 * Supplies getLinearLayout for the view being printed; comes from PrintUtil.getActivity() or
	 * from the second constructor's argument.
	 */
	private WebViewActivity webViewAct = null; //webviewが定義されたアクティビティ
	/**
	 * Used as set only for JS-originated jobs; otherwise each print thread overwrites it with
	 * PrintUtil.getWebview().
	 */
	private WebView printWebview = null;  //プリント対象のwebview格納用
	/**
	 * Compared with "LANDSCAPE" to swap the roles of capture width and height; PrinterThreadDevide
	 * calls equals on it, so it must be non-null before that thread runs.
	 */
	private String orientation = null; //印刷の向き


	
	/**
	 * Set by waitThread on timeout, interruption or an unknown reason; each wait helper clears it
	 * before starting a new waitThread.
	 */
	private boolean isThreadError = false; // threadからのエラーチェック用
	/**
	 * Chooses how results are reported: true sends string codes through jsCallback, false posts
	 * messages to the handler, which shows dialogs.
	 */
	private boolean isFromJS = false;
	/**
	 * Monitor shared with waitThread; the waiting method tests isWait under it in a loop, so a
	 * notify that lands before wait() is not lost, because isWait is already false by then.
	 */
	private final Object lock = new Object();
	/**
	 * The waiting method sets it to true before starting the waitThread, and only that thread sets
	 * it to false, under lock and together with notify.
	 */
	private volatile boolean isWait = true; //終了待ち用フラグ　true=>終了待ち false=>終了

	/** Bitmap分割 定数*/
	private final static int BM_NUM = 50; // 画像分割数設定値
	/**
	 * Slice height in pixels, taken from PrintUtil's capture width or height depending on
	 * orientation.
	 */
	private static int bitmapHeight = 0; // 画像分割高さ格納用


	private final static long MAX_HEAP_SIZE = getMaxHeap(); // 最大ヒープ値


	/**
	 * These four what codes keep handler messages apart; the constructors also pass SDK_EVENT to
	 * the SDK, so its notifications arrive under that code.
	 */
	public final int SDK_EVENT =50; //MessageQueueの識別用
	public final int PRINT_FIN =51; //MessageQueueの識別用
	public final int PRINT_CONTINUE =52; //MessageQueueの識別用
	public final int PRINT_ERR =53; //MessageQueueの識別用

	
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * builds this PrintDialog; all dialog work runs there even though the print threads post the
	 * messages.
	 */
	public Handler handler = new Handler() { //印刷イベントの捕捉用となるHandler
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_EVENT:  //SDKよりの通知イベントを処理
				// Compares msg.obj, as a string, with each PrinterInfo.Msg name in turn; a
				// notification that matches none leaves the dialog text unchanged.
				String strMsg = msg.obj.toString();
				if (strMsg.equals(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION.toString())) {
					progressDialog
							.setMessage(activity.getString(R.string.progressDialogMessage_preparingConnection));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_createData));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_START_SEND_DATA.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_sendingData));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_END_SEND_DATA.toString())) {
					// Adds the page counter held in progress, in parentheses on a new line, so
					// sending the third of three slices shows "3/3".
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_startPrint)
							+ "\n(" + progress + ")");
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_PRINT_ERROR.toString())) {
					progressDialog.setMessage(activity.getString(R.string.alertDialogMessage_runtimeError));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_CloseConnection));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_SetPaper));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_START_COOLING.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_CoolingStart));
				} else if (strMsg.equals(PrinterInfo.Msg.MESSAGE_END_COOLING.toString())) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_CoolingEnd));
				}
				break;

			case PRINT_FIN: //SDK印刷のイベントを通知
				// The old dialog is dismissed first; then a result dialog, titled according to
				// printResult, is built and shown, and its placeholder message is replaced by the
				// result text.
				progressDialog.dismiss();
				SetDialogPrintComplete();
				progressDialog.setMessage(showResult());
				break;

			case PRINT_CONTINUE: // SDK分割印刷のときの途中経過をだす
				// Posted after each successful slice except the last, so a fresh printing dialog
				// appears between pages; a failed status shows its error message instead.
				progressDialog.dismiss();
				SetDialog();
				if (printResult.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
					progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_printing));
				} else {
					progressDialog.setMessage(showResult());
				}
				break;
				
			case PRINT_ERR:
				// ProgressDialogが存在する場合は閉じる
				if (progressDialog != null) progressDialog.dismiss();
				// showErrorDialog stored the text in PrintUtil before posting PRINT_ERR, so it is
				// read back here rather than carried in the Message.
				SetErrorDialog();
				progressDialog.setMessage(PrintUtil.getErrMsg());
				break;
			}
		}
	};


	/**
	 * Dialogs are shown on act (the print settings screen); the page is taken from the
	 * WebViewActivity.
	 */
	public PrintDialog(Printer printer, Activity act){
		// Registering the handler here makes SDK progress from every later printImage call arrive
		// as SDK_EVENT messages.
		Log.d(TAG, "[Called] PrintDialog()");
		myPrinter = printer;
		webViewAct = PrintUtil.getActivity();
		activity = act;
		myPrinter.setMessageHandle(handler, SDK_EVENT); // 通知先の設定
	}

	
	public PrintDialog(Printer printer, WebViewActivity act){
		Log.d(TAG, "[Called] PrintDialog()");
		myPrinter = printer;
		// The same activity both shows the dialogs and supplies the WebView's layout.
		webViewAct = act;
		activity = act;
		myPrinter.setMessageHandle(handler, SDK_EVENT); // 通知先の設定
	}

	//外からプライベート変数へアクセスするためのインターフェース群
	public void setIsFromJS(boolean flg) {this.isFromJS = flg;}
	public boolean getIsFromJS() {return this.isFromJS;}
	public void SetOrientation(String orientation) {this.orientation = orientation;}
	/**
	 * Used only when isFromJS is true; otherwise the print thread replaces this view with
	 * PrintUtil's.
	 */
	public void setPrintWebview(WebView view) {this.printWebview = view;}
	
	
	/**
	 * ダイアログの初期化 プリント中メッセージ
	 */
	public void SetDialog() {
		// Builds a new dialog that cannot be cancelled by back or outside taps and shows it at
		// once; the Close button is the user's way out. The PRINT_CONTINUE case calls it after
		// dismissing the previous dialog.
		Log.d(TAG, "[Called] SetDialog()");
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.progressDialogTitle_printing));
		progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_printing));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton("Close", new DialogInterface.OnClickListener() { //"閉じる"ボタンが押された時の処理
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});
		progressDialog.show();
	}

	
	/**
	 *  印字可能ファイルかどうかを判定する
	 *  @throws InterruptedException 
	 */
	private boolean checkFilePrintable() throws InterruptedException{
		// Blocks the print thread until waitThread sees PrintUtil.getIsGetFileTag() become true or
		// gives up, then judges the file from the JS-supplied verdict. Returns true to go on
		// printing. If the wait fails it sends "99"; if isSecPrint is 1 and the file is marked
		// unprintable it sends "94"; both cases return false.
		Log.d(TAG, "[Called] checkFilePrintable()");
		boolean result = false;
		
		// Both flags must be reset before the thread starts, or values left by an earlier wait
		// would end this one at once or report a stale error.
		isWait = true;
		isThreadError = false;
		
		// Looked up before waiting so that the codes below can be sent; a null result only skips
		// the callbacks.
		BrotherPrint obj = PrintUtil.getBrotherPrintInstance(printWebview);
		if (obj == null){
			Log.e(TAG, "NO_OBJECT", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
		}
		
		waitThread tread = new waitThread(WAIT_JS_CALLBACK_PRINTABLE);
		tread.start();
		synchronized(lock){
			while(isWait){
				lock.wait();
			}
		}
		
		//エラー処理
		if(isThreadError){
			if (obj != null)obj.jsCallback("99"); //システムエラー
		}
		else{ //正常終了時
			// The verdict is stored per view under the WebView's hashCode, so the lookup needs the
			// same view object the JS side reported for.
			int isFilePrintable = PrintUtil.isPrintableFile(printWebview.hashCode()) ? 1 : 0; //JS側からの入力値を取得
			// With isSecPrint at 0 the verdict is ignored and this branch always lets printing
			// proceed.
			if (isSecPrint==1 && isFilePrintable == 0){ //印字不可設定時
				Log.e(TAG, "BD0004", "対象ファイルは印刷不可設定になっています。(isFilePrintable : " + isFilePrintable + ")");
				if (obj != null) obj.jsCallback("94");
			}
			else{
				result = true;
			}
		}
		
		return result;
	}

	
	/**
	 * webviewのexpand待ち
	 * 
	 * @throws InterruptedException 
	 */
	private boolean waitWebviewExpand() throws InterruptedException{
		// Waits, with the same lock and isWait handshake as checkFilePrintable, until PrintUtil
		// reports that the widened WebView has been laid out. On failure a JS caller gets "99" and
		// the dialog is dismissed, while other callers get a PRINT_ERR dialog with error_msg6. On
		// success it pauses one second before returning true.
		Log.d(TAG, "[Called] waitWebviewExpand()");
		boolean result = false;

		isWait = true;
		isThreadError = false;
		
		//スレッド起動
		waitThread tread = new waitThread(WAIT_WEBVIEW_EXPAND);
		tread.start();
		synchronized(lock){
			while(isWait){
				lock.wait();
			}
		}

		//エラー発生時の処理
		if(isThreadError){
			if(isFromJS){ //JS経由の場合
				BrotherPrint obj = PrintUtil.getBrotherPrintInstance(printWebview);
				if (obj != null){ //システムエラー
					obj.jsCallback("99");
				}
				else{
					Log.e(TAG, "NO_OBJECT", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
				}
				if(progressDialog != null) progressDialog.dismiss(); //ダイアログが終了していなかったら終了
			}
			else{ //JS経由でない時
				showErrorDialog(activity.getString(R.string.error_msg6));
			}
		}
		else{ //正常な場合
			Thread.sleep(1000); //1秒待つ
			result = true;
		}
		
		return result;
	}

	
	/**
	 * Accepts null, so failure paths can pass a slot that was never filled.
	 */
	private void recycleBitmap(Bitmap bm) {
		Log.d(TAG, "[Called] recycleBitmap()");
		if (bm != null) {
			bm.recycle();
		}
	}

	
	/**
	 * プリンタからのエラーを文字列に変換する
	 * @param errCode
	 * @return
	 */
	private String getJsCode(PrinterInfo.ErrorCode errCode){
		// Maps each SDK error code to the two-digit string sent to the JS side: ERROR_NONE gives
		// "10" and ERROR_PAPER_EMPTY gives "32". A code not listed is logged and returned by its
		// enum name, so callers may receive a non-numeric string.
		Log.d(TAG, "[Called] getJsCode()");
		String ret = null;
		switch (errCode) {
		case ERROR_NONE:
			ret = "10"; //印字完了時
			break;
		case ERROR_NOT_SAME_MODEL:
			ret = "30"; //プリンタ機種とテンプレートの機種が一致しない
			break;
		case ERROR_BROTHER_PRINTER_NOT_FOUND:
			ret = "31"; //プリンタを検出できない
			break;
		case ERROR_PAPER_EMPTY:
			ret = "32"; //プリンタの用紙切れ
			break;
		case ERROR_BATTERY_EMPTY:
			ret = "33"; //プリンタバッテリ不足
			break;
		case ERROR_COMMUNICATION_ERROR:
			ret = "34"; //通信エラー
			break;
		case ERROR_OVERHEAT:
			ret = "35"; //プリンタのオーバーヒート
			break;
		case ERROR_PAPER_JAM:
			ret = "36"; //プリンタの紙詰まり
			break;
		case ERROR_HIGH_VOLTAGE_ADAPTER:
			ret = "37"; //プリンタ本体がACアダプタではありません
			break;
		case ERROR_CHANGE_CASSETTE:
			ret = "38"; //カッター使用中にカセットを開いた
			break;
		case ERROR_FEED_OR_CASSETTE_EMPTY:
			ret = "39"; //フィードボタン操作時用紙切れ
			break;
		case ERROR_SYSTEM_ERROR:
			ret = "40"; //プリンタシステムエラー
			break;
		case ERROR_NO_CASSETTE:
			ret = "41"; //プリンタテープカセット不備
			break;
		case ERROR_WRONG_CASSETTE_DIRECT:
			ret = "42"; //プリンタテープカセット向き不備
			break;
		case ERROR_CREATE_SOCKET_FAILED:
			ret = "43"; //通信ソケット作成エラー
			break;
		case ERROR_CONNECT_SOCKET_FAILED:
			ret = "44"; //通信ソケット接続エラー
			break;
		case ERROR_GET_OUTPUT_STREAM_FAILED:
			ret = "45"; //通信ソケット　出力ストリーム取得エラー
			break;
		case ERROR_GET_INPUT_STREAM_FAILED:
			ret = "46"; //通信ソケット　入力ストリーム取得エラー
			break;
		case ERROR_CLOSE_SOCKET_FAILED:
			ret = "47"; //通信ソケット閉塞時エラー
			break;
		case ERROR_OUT_OF_MEMORY:
			ret = "48"; //RAM不足
			break;
		case ERROR_SET_OVER_MARGIN:
			ret = "49"; //用紙がプリント不可領域に達した
			break;
		case ERROR_NO_SD_CARD: // SDカードなし
			ret = "50";
			break;
		case ERROR_FILE_NOT_SUPPORTED: // サポートされていないフォーマットまたは、ファイルが壊れている
			ret = "51";
			break;
		case ERROR_EVALUATION_TIMEUP: // 評価版のTimeUP
			ret = "52";
			break;
		case ERROR_WRONG_CUSTOM_INFO: // プリンタカスタム情報なし
			ret = "53";
			break;
		case ERROR_NO_ADDRESS: // アドレスなし
			ret = "54";
			break;
		case ERROR_NOT_MATCH_ADDRESS: // アドレスが一致しない
			ret = "55";
			break;
		case ERROR_FILE_NOT_FOUND: // ファイルが見つからないエラー
			ret = "56";
			break;
		case ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL: // Templateファイルで設定したプリンタのモデルが正しくありません
			ret = "57";
			break;
		case ERROR_TEMPLATE_NOT_TRANS_MODEL: // Templateファイルを選択した際に機種変換されません
			ret = "58";
			break;
		case ERROR_COVER_OPEN: // カバーが開いている
			ret = "59";
			break;
		case ERROR_WRONG_LABEL: // 用紙異常
			ret = "60";
			break;
		case ERROR_PORT_NOT_SUPPORTED: // ポートがサポートされていない
			ret = "61";
			break;
		case ERROR_WRONG_TEMPLATE_KEY: // テンプレートのキーが不正
			ret = "62";
			break;
		default:
			Log.e(TAG, "BD0015", "想定されていないコード: " + errCode.toString());
			ret = errCode.toString();
			break;
		}
		return ret;
	}

	
	/**
	 * エラーダイアログの表示
	 */
	private void showErrorDialog(String errMsg){
		// Does not touch the dialog itself: it stores the text in PrintUtil and posts PRINT_ERR,
		// so a print thread can call it and the dialog is still built on the handler's thread.
		Log.d(TAG, "[Called] showErrorDialog()");
		
		PrintUtil.setErrMsg(errMsg);
		Message msg = handler.obtainMessage(PRINT_ERR);
		handler.sendMessage(msg);
	}
	
	
	/**
	 * 印刷完了後のダイアログ
	 * 
	 */
	private void SetDialogPrintComplete() {
		// Reads printResult, so it only makes sense after printImage has stored a status. The
		// message set here is a placeholder that the PRINT_FIN case overwrites right after show().
		Log.d(TAG, "[Called] SetDialogPrintComplete()");
		progressDialog = new ProgressDialog(activity);
		switch (printResult.errorCode) {
		case ERROR_NONE:
			progressDialog.setTitle(activity.getString(R.string.progressDialogTitle_printSuccess));
			break;
		default:
			progressDialog.setTitle(activity.getString(R.string.progressDialogTitle_printError));
			break;
		}
		
		progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_printing));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});
		progressDialog.show();
	}
	

	/**エラー時のダイアログセット*/
	private void SetErrorDialog() {
		// Same layout as SetDialogPrintComplete but always titled as an error; the PRINT_ERR case
		// replaces the placeholder message.
		Log.d(TAG, "[Called] SetErrorDialog()");
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.progressDialogTitle_printError));

		progressDialog.setMessage(activity.getString(R.string.progressDialogMessage_printing));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});
		progressDialog.show();
	}


	/**
	 * Success gives the ERROR_NONE resource text; every other code goes through getErrorMessage.
	 */
	private String showResult() {
		Log.d(TAG, "[Called] showResult()");
		String result = null;
		switch (printResult.errorCode) {
		case ERROR_NONE:
			result = activity.getString(R.string.ErrorMessage_ERROR_NONE);
			break;
		default:
			result = getErrorMessage(printResult.errorCode);
			break;
		}
		return result;
	}


	/**
	 * Builds the enum name, a newline, then the localized text for that code, so ERROR_PAPER_JAM
	 * yields "ERROR_PAPER_JAM\n" followed by its resource string. A code with no case yields only
	 * the name and the newline.
	 */
	private String getErrorMessage(PrinterInfo.ErrorCode errCode) {
		Log.d(TAG, "[Called] getErrorMessage()");
		String errMsg = printResult.errorCode.toString() + "\n";
		switch (errCode) {
		case ERROR_NOT_SAME_MODEL:
			errMsg += activity.getString(R.string.ERROR_NOT_SAME_MODEL);
			break;
		case ERROR_BROTHER_PRINTER_NOT_FOUND:
			errMsg += activity.getString(R.string.ERROR_BROTHER_PRINTER_NOT_FOUND);
			break;
		case ERROR_PAPER_EMPTY:
			errMsg += activity.getString(R.string.ERROR_PAPER_EMPTY);
			break;
		case ERROR_BATTERY_EMPTY:
			errMsg += activity.getString(R.string.ERROR_BATTERY_EMPTY);
			break;
		case ERROR_COMMUNICATION_ERROR:
			errMsg += activity.getString(R.string.ERROR_COMMUNICATION_ERROR);
			break;
		case ERROR_OVERHEAT:
			errMsg += activity.getString(R.string.ERROR_OVERHEAT);
			break;
		case ERROR_PAPER_JAM:
			errMsg += activity.getString(R.string.ERROR_PAPER_JAM);
			break;
		case ERROR_HIGH_VOLTAGE_ADAPTER:
			errMsg += activity.getString(R.string.ERROR_HIGH_VOLTAGE_ADAPTER);
			break;
		case ERROR_CHANGE_CASSETTE:
			errMsg += activity.getString(R.string.ERROR_CHANGE_CASSETTE);
			break;
		case ERROR_FEED_OR_CASSETTE_EMPTY:
			errMsg += activity.getString(R.string.ERROR_FEED_OR_CASSETTE_EMPTY);
			break;
		case ERROR_SYSTEM_ERROR:
			errMsg += activity.getString(R.string.ERROR_SYSTEM_ERROR);
			break;
		case ERROR_NO_CASSETTE:
			errMsg += activity.getString(R.string.ERROR_NO_CASSETTE);
			break;
		case ERROR_WRONG_CASSETTE_DIRECT:
			errMsg += activity.getString(R.string.ERROR_WRONG_CASSETTE_DIRECT);
			break;
		case ERROR_CREATE_SOCKET_FAILED:
			errMsg += activity.getString(R.string.ERROR_CREATE_SOCKET_FAILED);
			break;
		case ERROR_CONNECT_SOCKET_FAILED:
			errMsg += activity.getString(R.string.ERROR_CONNECT_SOCKET_FAILED);
			break;
		case ERROR_GET_OUTPUT_STREAM_FAILED:
			errMsg += activity.getString(R.string.ERROR_GET_OUTPUT_STREAM_FAILED);
			break;
		case ERROR_GET_INPUT_STREAM_FAILED:
			errMsg += activity.getString(R.string.ERROR_GET_INPUT_STREAM_FAILED);
			break;
		case ERROR_CLOSE_SOCKET_FAILED:
			errMsg += activity.getString(R.string.ERROR_CLOSE_SOCKET_FAILED);
			break;
		case ERROR_OUT_OF_MEMORY:
			errMsg += activity.getString(R.string.ERROR_OUT_OF_MEMORY);
			break;
			
		case ERROR_SET_OVER_MARGIN:
			errMsg += activity.getString(R.string.ERROR_SET_OVER_MARGIN);
			break;

		case ERROR_NO_SD_CARD:
			errMsg += activity.getString(R.string.ERROR_NO_SD_CARD);
			break;

		case ERROR_FILE_NOT_SUPPORTED:
			errMsg += activity.getString(R.string.ERROR_FILE_NOT_SUPPORTED);
			break;

		case ERROR_EVALUATION_TIMEUP:
			errMsg += activity.getString(R.string.ERROR_EVALUATION_TIMEUP);
			break;

		case ERROR_WRONG_CUSTOM_INFO:
			errMsg += activity.getString(R.string.ERROR_WRONG_CUSTOM_INFO);
			break;

		case ERROR_NO_ADDRESS:
			errMsg += activity.getString(R.string.ERROR_NO_ADDRESS);
			break;

		case ERROR_NOT_MATCH_ADDRESS:
			errMsg += activity.getString(R.string.ERROR_NOT_MATCH_ADDRESS);
			break;

		case ERROR_FILE_NOT_FOUND: // ファイルが見つからないエラー
			errMsg += activity.getString(R.string.ERROR_FILE_NOT_FOUND);
			break;
			
		case ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL: // Templateファイルで設定したプリンタのモデルが正しくありません
			errMsg += activity.getString(R.string.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL);
			break;
		case ERROR_TEMPLATE_NOT_TRANS_MODEL: // Templateファイルを選択した際に機種変換されません
			errMsg += activity.getString(R.string.ERROR_TEMPLATE_NOT_TRANS_MODEL);
			break;
		case ERROR_COVER_OPEN: // カバーが開いている
			errMsg += activity.getString(R.string.ERROR_COVER_OPEN);
			break;
		case ERROR_WRONG_LABEL: // 用紙異常
			errMsg += activity.getString(R.string.ERROR_WRONG_LABEL);
			break;
		case ERROR_PORT_NOT_SUPPORTED: // ポートがサポートされていない
			errMsg += activity.getString(R.string.ERROR_PORT_NOT_SUPPORTED);
			break;
		case ERROR_WRONG_TEMPLATE_KEY: // テンプレートのキーが不正
			errMsg += activity.getString(R.string.ERROR_WRONG_TEMPLATE_KEY);
			break;
		default:
			break;
		}
		return errMsg;
	}

	
	/**
	 * 最大ヒープ(=byte)を取得
	 */
	private static long getMaxHeap(){
		// Runtime.maxMemory() gives, in bytes, the most heap the VM will attempt to use.
		long maxHeap = Runtime.getRuntime().maxMemory();
		Log.d(TAG,"MaxHeap: "+ maxHeap);
		return maxHeap;
	}


	/**
	 * 現在のヒープ(=byte)を計算
	 */
	private static long getUseHeap() {
		// Adds the allocated native heap to the VM heap in use (total minus free). For example, 8
		// MB native plus 32 MB total with 12 MB free reports 28 MB.
		long nativeUse = Debug.getNativeHeapAllocatedSize(); // ネーティブ部分のヒープ
		long DalvikAlloc = Runtime.getRuntime().totalMemory(); // Dalvik部分
		long DalvikFree = Runtime.getRuntime().freeMemory(); // Dalvik部分のフリーエリア
		long DalvikUse = (DalvikAlloc - DalvikFree); // Dalvik部分のヒープ
		long useHeap = nativeUse + DalvikUse;
		Log.d(TAG,"useHeap: "+ useHeap +" (nativeUse: "+nativeUse+", DalvikUse: "+DalvikUse+")");
		return useHeap;
	}

	/**
	 * プリントスレッド　Fit Ver
	 */
	public class PrinterThreadFit extends Thread {
		/**
		 * When targetWindow is non-empty and isCloseWindow is exactly 1, a JS-originated job
		 * removes the printed view's tab after printing; the no-argument constructor leaves both
		 * unset, so no tab is removed.
		 */
		private String targetWindow = null;
		private int isCloseWindow = 0;

		// コンストラクタ
		public PrinterThreadFit() {;}
		public PrinterThreadFit(String targetWindow, int isCloseWindow){
			this.targetWindow = targetWindow;
			this.isCloseWindow = isCloseWindow;
		}

		/**
		 * Prints the whole page as one image. The failure paths restore the WebView and clear the
		 * printing flag before returning. A JS caller learns the outcome only through jsCallback;
		 * other callers get PRINT_ERR or PRINT_FIN dialogs.
		 */
		@Override
		public void run() {
			Log.d(TAG, "[Called] PrinterThreadFit()");

			// Raised before any check so that other code sees a job in progress; the exits below
			// lower it again.
			PrintUtil.setIsPrinting(true); //印字開始を通知
			
			boolean isKitkat=false;
			// From API 19 the WebView is not widened before capture; from API 21 the scroll
			// position is also set to the origin around the capture.
			if (Build.VERSION.SDK_INT >= 19){
				isKitkat = true;
			}
			boolean isLollipop=false; // Android5より前と後でPrint時の処理を分けるフラグ
			if (Build.VERSION.SDK_INT >= 21){
				isLollipop = true;
			}

			int scrollX = 0;
			int scrollY = 0;

			
			// printWebviewの設定
			if(!isFromJS){ //JS経由でない時
				// For non-JS jobs the view comes from PrintUtil, replacing anything given through
				// setPrintWebview.
				printWebview = PrintUtil.getWebview();
			}

			BrotherPrint obj = PrintUtil.getBrotherPrintInstance(printWebview); //JS経由時のwebviewから、BrotherPrintを取得

			if(obj == null){
				Log.e(TAG, "NO_OBJECT", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
			}

			
			// WebView部分の取得と元になるLayoutパラメータの取得
			LinearLayout layout = webViewAct.getLinearLayout(printWebview);
	
			// Cleared before expanding so that a true left over from an earlier job cannot satisfy
			// the wait.
			PrintUtil.setIsExpanded(false); //拡張完了フラグをリセット
			if (!isKitkat){
	
				//WebViewの幅を画面サイズに
				PrintUtil.expandWebView(layout, printWebview, orientation);
				try {
					// expandWebView only starts the change; this thread blocks until PrintUtil
					// reports it done or the wait thread gives up. A false return means the error
					// has already been reported.
					if(!waitWebviewExpand()){ //失敗した場合は途中終了
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "BD0011", e.toString());
					if(isFromJS){ //JS経由の場合
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						if(progressDialog != null) progressDialog.dismiss(); //ダイアログが出ていたら終了
						if (obj != null){
							try{
								// The JS caller gets "99" half a second after the dialog is
								// dismissed; an interruption of that pause is ignored.
								Thread.sleep(500);
							}
							catch (InterruptedException x){
								//なにもやらない
							}
							obj.jsCallback("99");
						}
					}
					else{ //JS経由でない時
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					PrintUtil.restoreWebView(layout, printWebview);
					PrintUtil.setIsPrinting(false);
					return;
				}
			}
			
			//Android5以降の場合はScroll位置を変える必要あり
			if (isLollipop){
				// The original scroll is saved so it can be put back once the capture and content
				// height have been read.
				scrollX = printWebview.getScrollX();
				scrollY = printWebview.getScrollY();
				
				printWebview.setScrollX(0);
				printWebview.setScrollY(0);
			}
			
			
			if(isFromJS){ //JS経由の場合
				//印字可能ファイルかの判定
				try {
					// Only JS-originated jobs check printability; a false result has already sent
					// its code to JS.
					if(!checkFilePrintable()){
						//印刷キャンセル
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						if (progressDialog != null) progressDialog.dismiss(); //ダイアログがのこっていたら終了させる
						return;
					}
				}
				catch(Exception e){
					Log.e(TAG, "BD0012", e.toString());
					if (obj != null) obj.jsCallback("99");
					PrintUtil.restoreWebView(layout, printWebview);
					PrintUtil.setIsPrinting(false);
					if(progressDialog != null) progressDialog.dismiss(); //ダイアログが出ていたら終了
					return;
				}
			}
		
			
			// 現在のFit印刷はPicture経由で処理
			final Picture[] pictureObj = new Picture[1];
			// capturePicture runs on the UI thread, as WebView calls must, while this thread
			// waits. runOnUiThread is called while this thread holds the runnable's monitor, and
			// the runnable needs that monitor to notify, so the notify cannot happen before wait()
			// releases it.
			Runnable capturePictureThread = new Runnable(){
				@Override
				public void run(){
					pictureObj[0] = printWebview.capturePicture();
					synchronized (this) {
						notify();
					}
				}
			};
			synchronized (capturePictureThread) {
				activity.runOnUiThread(capturePictureThread);
				try {
					capturePictureThread.wait();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Restored right after capture; later steps use only the Picture and, from KitKat on,
			// the content height.
			PrintUtil.restoreWebView(layout, printWebview); //Webviewを戻す
			
			
			//画像のサイズとコンテンツサイズのチェック
			int cap_width = pictureObj[0].getWidth();
			int cap_height = pictureObj[0].getHeight();
			Log.d(TAG, "capture -- width: " + cap_width + " height: " + cap_height);

			// Pixel count, compared with CONTENTS_LIMIT_SIZE below.
			int size = cap_width * cap_height;
			//android4.4以降の場合はコンテンツの高さからサイズを計算し直す
			if (isKitkat){
				// From KitKat the size is recomputed from getContentHeight(), read on the UI
				// thread the same way as the capture. The captured width is scaled by content
				// height over captured height: a content height of 3000 over a 1500-pixel capture
				// gives 2.0, so a 400-wide capture counts as 800 x 3000 = 2,400,000 pixels.
				final int[] sizeCheckHeight = new int[1];
				Runnable getContentHeightThread = new Runnable(){
					@Override
					public void run(){
						sizeCheckHeight[0] = printWebview.getContentHeight();
						synchronized (this) {
							notify();
						}
					}
				};
				synchronized (getContentHeightThread) {
					activity.runOnUiThread(getContentHeightThread);
					try {
						getContentHeightThread.wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				float sizeCheckScale = (float) sizeCheckHeight[0] / cap_height;
				int sizeCheckWidth = (int) Math.ceil(cap_width * sizeCheckScale);
				size = sizeCheckWidth * sizeCheckHeight[0];
			}
			
			//Android5以降の場合の後始末
			if (isLollipop){
				// The scroll position is put back only after the content height has been read.
				printWebview.setScrollX(scrollX);
				printWebview.setScrollY(scrollY);
			}
			
			
			Log.d(TAG, "contents-size: " + size);
			// Too large to print: JS callers get "86" and other callers a PRINT_ERR dialog with
			// error_msg7; nothing reaches the printer.
			if(size > CONTENTS_LIMIT_SIZE){ //サイズを超えていた場合の処理
				if(isFromJS){
					if (obj != null) obj.jsCallback("86");
					if (progressDialog != null) progressDialog.dismiss();
				}
				else{
					showErrorDialog(activity.getString(R.string.error_msg7));
				}
				PrintUtil.setIsPrinting(false);
			}
			else{
				// Bitmap へ描画
				Bitmap[] bitmap = new Bitmap[1];
				try {
				    // ARGB_4444 uses two bytes per pixel; an allocation failure is caught as
				    // OutOfMemoryError and reported like a system error.
				    bitmap[0] = Bitmap.createBitmap(cap_width, cap_height, Bitmap.Config.ARGB_4444);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "BD0013", e.toString());
					if(isFromJS){
						if (obj != null) obj.jsCallback("99");
						if (progressDialog != null) progressDialog.dismiss();
					}
					else{
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					recycleBitmap(bitmap[0]);
					PrintUtil.setIsPrinting(false);
					return;
				} catch (Exception e) {
					Log.e(TAG, "BD0014", e.toString());
					if(isFromJS){
						if (obj != null) obj.jsCallback("99");
						if (progressDialog != null) progressDialog.dismiss();
					}
					else{
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					recycleBitmap(bitmap[0]);
					PrintUtil.setIsPrinting(false);
					return;
				}
				
				//Webviewの描画内容をBitmapオブジェクトに
				Canvas canvas = new Canvas(bitmap[0]);
				// The Picture is drawn at its own size onto a bitmap of that size, so this variant
				// does no scaling.
				pictureObj[0].draw(canvas);
			    
				int bm_width = bitmap[0].getWidth();
				int bm_height = bitmap[0].getHeight();
				Log.d(TAG, "bitmap[0] -- width: " + bm_width + " height: " + bm_height);
				
				//プリントを実行
				progress = "1/1" + "  " + "ページ目" + " ";
				// The new status is replaced at once by printImage's return value; SDK_EVENT
				// messages reach the handler while that call is in progress.
				printResult = new PrinterStatus();
				printResult = myPrinter.printImage(bitmap[0]);
				// Recycled straight away; only printResult is used from here on.
				recycleBitmap(bitmap[0]); // bitmap[0]を再利用不可にする
				
				if(isFromJS){ //JS経由の場合の印刷終了時のJS処理
					// Removing the tab needs a non-empty targetWindow and isCloseWindow exactly 1;
					// the tab removed is the one holding printWebview, and targetWindow's content
					// is not otherwise used.
					if (targetWindow != null && targetWindow.length() != 0 && isCloseWindow == 1){
						// WebViewTabActivityの取得とDelete
						WebViewTabActivity.getWebViewTabActivity().deleteTab(printWebview);          
					}

					if (obj != null) obj.jsCallback(getJsCode(printResult.errorCode));
					if (progressDialog != null) progressDialog.dismiss();
				}
				else{
					// Non-JS jobs get their result dialog through PRINT_FIN, which reads
					// printResult.
					Message msg = handler.obtainMessage(PRINT_FIN); //ダイアログのステータスを変更する
					handler.sendMessage(msg);
				}
				
				PrintUtil.setIsPrinting(false);
				System.gc();
			}
		}

	}

	/**
	 * Upper bound on width times height in pixels for both print threads; a larger page is not
	 * printed.
	 */
	private final static int CONTENTS_LIMIT_SIZE = 6442040; //印刷可能なコンテンツサイズの上限
	
	
	/**
	 * プリントスレッド　分割印刷　Ver
	 */
	public class PrinterThreadDevide extends Thread {
		
		/**
		 * Same tab-removal options as in PrinterThreadFit.
		 */
		private String targetWindow = null;
		private int isCloseWindow = 0;
		
		public PrinterThreadDevide() {;}
		public PrinterThreadDevide(String targetWindow, int isCloseWindow){
			this.targetWindow = targetWindow;
			this.isCloseWindow = isCloseWindow;
		}

		/**
		 * Prints the page as a run of slices, each bitmapHeight tall, and stops at the first SDK
		 * error. The steps up to the capture match PrinterThreadFit. The difference is that from
		 * KitKat the capture is scaled to the print width, padded with white to a whole number of
		 * slices, then cut.
		 */
		@Override
		public void run() {
			Log.d(TAG, "[Called] PrinterThreadDevide()");
			
			PrintUtil.setIsPrinting(true); //印字開始を通知
			
			boolean isKitkat=false;
			if (Build.VERSION.SDK_INT >= 19){
				isKitkat = true;
			}
			boolean isLollipop=false; // Android5より前と後でPrint時の処理を分けるフラグ
			if (Build.VERSION.SDK_INT >= 21){
				isLollipop = true;
			}

			int scrollX = 0;
			int scrollY = 0;

			//printWebviewの設定
			if(!isFromJS){ //JSからでない時
				printWebview = PrintUtil.getWebview();
			}

			BrotherPrint obj = PrintUtil.getBrotherPrintInstance(printWebview); //JS経由時のwebviewから、BrotherPrintを取得

			if(obj == null){
				Log.e(TAG, "NO_OBJECT", "WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
			}

			
			//WebView部分の取得と元になるLayoutパラメータの取得
			LinearLayout layout = webViewAct.getLinearLayout(printWebview);
	
			//WebViewの幅を画面サイズに
			PrintUtil.setIsExpanded(false);
			if (!isKitkat){

				PrintUtil.expandWebView(layout, printWebview, orientation);
				try {
					// Same expansion wait and failure handling as in PrinterThreadFit.
					if(!waitWebviewExpand()){ //失敗した場合は途中終了
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "BD0005", e.toString());
					if(isFromJS){ //JS経由の場合
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						if(progressDialog != null) progressDialog.dismiss(); //ダイアログが出ていたら終了
						if (obj != null){
							try{
								Thread.sleep(500);
							}
							catch (InterruptedException x){
								//現時点ではなにもしない
							}
							obj.jsCallback("99");
						}
					}
					else{ //JSじゃない時
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					PrintUtil.restoreWebView(layout, printWebview);
					PrintUtil.setIsPrinting(false);
					return;
				}
			}
			
			//Android5以降の場合はScroll位置を変える必要あり
			if (isLollipop){
				scrollX = printWebview.getScrollX();
				scrollY = printWebview.getScrollY();
				
				printWebview.setScrollX(0);
				printWebview.setScrollY(0);
			}
			
			
			if(isFromJS){ //js経由の場合
				//印字可能ファイルかの判定
				try {
					if(!checkFilePrintable()){
						//印刷キャンセル
						PrintUtil.restoreWebView(layout, printWebview);
						PrintUtil.setIsPrinting(false);
						if (progressDialog != null) progressDialog.dismiss(); //ダイアログがのこっていたら終了させる
						return;
					}
				}
				catch(Exception e){
					Log.e(TAG, "BD0006", e.toString());
					if (obj != null) obj.jsCallback("99");
					PrintUtil.restoreWebView(layout, printWebview);
					PrintUtil.setIsPrinting(false);
					if(progressDialog != null) progressDialog.dismiss(); //ダイアログが出ていたら終了
					return;
				}
			}
		
			
			//画像を生成
			final Picture[] pictureObj = new Picture[1];
			
			// Same UI-thread capture handshake as in PrinterThreadFit.
			Runnable capturePictureThread = new Runnable(){
				@Override
				public void run(){
					pictureObj[0] = printWebview.capturePicture();
					synchronized (this) {
						notify();
					}
				}
			};
			synchronized (capturePictureThread) {
				activity.runOnUiThread(capturePictureThread);
				try {
					capturePictureThread.wait();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			PrintUtil.restoreWebView(layout, printWebview); //Webviewを戻す
			
			//画像のサイズとコンテンツサイズのチェック
			int cap_width = pictureObj[0].getWidth();
			int cap_height = pictureObj[0].getHeight();
			
			float scale = 0;
			int capWidthORG = 0;
			int capHeightORG = 0;
			if (isKitkat){

				// printWidth lies along the paper's width: capture height in LANDSCAPE, capture
				// width otherwise. For example, printWidth 500 with a 1000 x 2500 capture gives
				// scale 0.5, cap_width 500 and cap_height ceil(1250) = 1250.
				int printWidth = 0;
				if (orientation.equals("LANDSCAPE")){
					printWidth = PrintUtil.getCaptureHeight();
				}
				else{
					printWidth = PrintUtil.getCaptureWidth();
				}
				
				//幅が一致する場合は等倍
				scale = 1.0f;
				// The unscaled size is kept for creating the bitmap and for the size check.
				capWidthORG = cap_width;
				capHeightORG = cap_height;
				if (printWidth != cap_width){
					scale = (float) printWidth / cap_width;
					
					cap_width = printWidth;
					cap_height = (int) java.lang.Math.ceil(cap_height * scale);
				}
			}
			
			//Android5以降の場合の後始末
			if (isLollipop){
				printWebview.setScrollX(scrollX);
				printWebview.setScrollY(scrollY);
			}
			
			//印刷する画像の高さを取得
			if (orientation.equals("LANDSCAPE")){
				bitmapHeight = PrintUtil.getCaptureWidth();
			}
			else{
				bitmapHeight = PrintUtil.getCaptureHeight();
			}

			//画像の分割数を取得
			int page = 0;
			// Rounds up to whole slices: cap_height 1250 with bitmapHeight 1000 leaves 250, so
			// page = 1 + 1 = 2 and cap_height becomes 2000. A bitmapHeight of 0 makes this modulo
			// throw ArithmeticException.
			if(cap_height % bitmapHeight == 0){
				page = cap_height / bitmapHeight;
			}
			else{
				page = (cap_height / bitmapHeight) + 1;
			}
			
			cap_height = bitmapHeight * page; //生成される画像サイズは、分割表示可能な画像のサイズに合わせているので書き換え
			
			// Before KitKat the padded size is checked; from KitKat the check uses the unscaled
			// capture and the content height, as in PrinterThreadFit.
			int size = cap_width * cap_height;
			if (isKitkat){
				final int[] sizeCheckHeight = new int[1];
				Runnable getContentHeightThread = new Runnable(){
					@Override
					public void run(){
						sizeCheckHeight[0] = printWebview.getContentHeight();
						synchronized (this) {
							notify();
						}
					}
				};
				synchronized (getContentHeightThread) {
					activity.runOnUiThread(getContentHeightThread);
					try {
						getContentHeightThread.wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				float sizeCheckScale = (float) sizeCheckHeight[0] / capHeightORG;
				int sizeCheckWidth = (int) Math.ceil(capWidthORG * sizeCheckScale);
				size = sizeCheckWidth * sizeCheckHeight[0];
			}
			
			
			Log.d(TAG, "contents-size: " + size);
			if(size > CONTENTS_LIMIT_SIZE){
				if(isFromJS){
					if (obj != null) obj.jsCallback("86");
					if (progressDialog != null) progressDialog.dismiss();
				}
				else{
					showErrorDialog(activity.getString(R.string.error_msg7));
				}
				PrintUtil.setIsPrinting(false);
			}
			else{
				//Bitmapオブジェクトのの生成
				Bitmap[] bitmap = new Bitmap[Math.max(BM_NUM, page + 1)];
	
				// bitmap[0] holds the whole page image and bitmap[1..page] the slices, so the array
				// has at least page + 1 entries. Before KitKat the bitmap is made at the padded size;
				// from KitKat on it is made at the captured size and scaled below.
				try {
				    // Before KitKat, bitmap[0] is already padded to page whole slices, and the
				    // white fill below covers whatever area the Picture does not draw.
				    if (!isKitkat){ //kitkat未満
				    	bitmap[0] = Bitmap.createBitmap(cap_width, cap_height, Bitmap.Config.ARGB_4444);
				    }
				    else{ //kitkat以上
				    	bitmap[0] = Bitmap.createBitmap(capWidthORG, capHeightORG, Bitmap.Config.ARGB_4444);
				    }
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "BD0007", e.toString());
					if(isFromJS){
						if (obj != null) obj.jsCallback("99");
						if (progressDialog != null) progressDialog.dismiss();
					}
					else{
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					recycleBitmap(bitmap[0]);
					PrintUtil.setIsPrinting(false);
					return;
				} catch (Exception e) {
					Log.e(TAG, "BD0008", e.toString());
					if(isFromJS){
						if (obj != null) obj.jsCallback("99");
						if (progressDialog != null) progressDialog.dismiss();
					}
					else{
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					recycleBitmap(bitmap[0]);
					PrintUtil.setIsPrinting(false);
					return;
				}
			    
			    //Webviewの描画内容をBitmapオブジェクトに
				Canvas canvas = new Canvas(bitmap[0]);
				// Fills with white first so that padding below the page prints blank rather than
				// transparent.
				canvas.drawColor(Color.WHITE);
				
				pictureObj[0].draw(canvas);


				//android4.4以降の場合はBitmapを改める
				if (isKitkat){
				  try {
			    	Matrix scaleMatrix = new Matrix();
			    	scaleMatrix.postScale(scale, scale);
			    	Bitmap srcBitmap = bitmap[0];
			    	// Makes a copy scaled by scale. createBitmap may hand back the source itself,
			    	// so the source is recycled only when a different object comes back.
			    	bitmap[0] = Bitmap.createBitmap(bitmap[0],
								 					0,
								 					0,
								 					bitmap[0].getWidth(),
								 					bitmap[0].getHeight(),
								 					scaleMatrix,
								 					true
			    	);
			    	if (bitmap[0] != srcBitmap) recycleBitmap(srcBitmap);

			    	// Copies the scaled image to the top of a cap_width x cap_height bitmap and
			    	// paints the strip below it white; in the example above, rows 1250 to 2000 are
			    	// filled.
			    	Bitmap printBitmap = Bitmap.createBitmap(cap_width, cap_height, Bitmap.Config.ARGB_4444);
			    	Canvas printcanvas = new Canvas(printBitmap);
			    	printcanvas.drawBitmap(bitmap[0],0,0,null);

			    	Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					printcanvas.drawRect(0, (float) bitmap[0].getHeight(),(float) cap_width, (float) cap_height, paint); //残りの領域を白で塗る
			    	recycleBitmap(bitmap[0]);
			    	bitmap[0] = printBitmap;
				  } catch (OutOfMemoryError e) {
					Log.e(TAG, "BD0007", e.toString());
					if(isFromJS){
						if (obj != null) obj.jsCallback("99");
						if (progressDialog != null) progressDialog.dismiss();
					}
					else{
						showErrorDialog(activity.getString(R.string.error_msg6));
					}
					recycleBitmap(bitmap[0]);
					PrintUtil.setIsPrinting(false);
					return;
				  }
			    }

			    
			    int bm_width = bitmap[0].getWidth();
			    int bm_height = bitmap[0].getHeight();
				Log.d(TAG, "bitmap[0] -- width: " + bm_width + " height: " + bm_height);

			    
				int top = 0;
				Matrix matrix = new Matrix();
				// Identity scale, so each slice is a plain crop of bitmap[0].
				matrix.postScale(1.0f, 1.0f);         //拡大縮小のサイズ指定
			    progress = "";

			    //bitmapの切り分け
				for(int i = 1; i <= page; i++){
					try {
			    		// Slice i covers rows top to top + bitmapHeight. The height was padded to
			    		// page x bitmapHeight, so the last slice stays inside bitmap[0]; with
			    		// bitmapHeight 1000 and page 2, the slices start at rows 0 and 1000.
			    		bitmap[i] = Bitmap.createBitmap(bitmap[0], 0, top, bm_width, bitmapHeight, matrix, true);
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "BD0009", e.toString());
						if(isFromJS){
							if (obj != null) obj.jsCallback("99");
							if (progressDialog != null) progressDialog.dismiss();
						}
						else{
							showErrorDialog(activity.getString(R.string.error_msg6));
						}
						recycleBitmap(bitmap[0]);
						recycleBitmap(bitmap[i]);
						PrintUtil.setIsPrinting(false);
						return;
					} catch (Exception e) {
						Log.e(TAG, "BD0010", e.toString());
						if(isFromJS){
							if (obj != null) obj.jsCallback("99");
							if (progressDialog != null) progressDialog.dismiss();
						}
						else{
							showErrorDialog(activity.getString(R.string.error_msg6));
						}
						recycleBitmap(bitmap[0]);
						recycleBitmap(bitmap[i]);
						PrintUtil.setIsPrinting(false);
						return;
					}
		
					int w = bitmap[i].getWidth();
					int h = bitmap[i].getHeight();

		
		    	  	Log.d(TAG, "bitmap[" + i +"] -- width: " + w + " height: " + h);
					progress = Integer.toString(i) + "/" + Integer.toString(page) + " " + "ページ目" + " ";
						
					printResult = new PrinterStatus();
					// Each slice is printed and recycled before the next one is cut, so only
					// bitmap[0] and one slice are live at a time.
					printResult = myPrinter.printImage(bitmap[i]);
					recycleBitmap(bitmap[i]);
					
					top += bitmapHeight;

					// The first failed slice ends the loop and leaves its status in printResult
					// for the final report; later slices are not printed.
					if (printResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
						break;
					}
					else{ // 正常終了時
						// No PRINT_CONTINUE follows the last slice; PRINT_FIN or jsCallback comes
						// after the loop instead.
						if (i < page){
							Message msg = handler.obtainMessage(PRINT_CONTINUE);
							handler.sendMessage(msg);
						}
					}
				}
	
				recycleBitmap(bitmap[0]);
				
				if(isFromJS){ //js経由の場合の印刷終了時のjs処理
					if (targetWindow != null && targetWindow.length() != 0 && isCloseWindow == 1){
						// WebViewTabActivityの取得とDelete
						WebViewTabActivity.getWebViewTabActivity().deleteTab(printWebview);          
					}
					// The code sent comes from the last slice printed: either the first error or
					// success for every slice.
					if (obj != null) obj.jsCallback(getJsCode(printResult.errorCode));
					if (progressDialog != null) progressDialog.dismiss();
				}
				else{ //JS経由でないとき印刷結果をMessageに送る
					Message msg = handler.obtainMessage(PRINT_FIN);
					handler.sendMessage(msg);
				}
				
				PrintUtil.setIsPrinting(false);
				System.gc();
			}
		}
	}
	

	
	/**
	 * waitメソッド
	 * 
	 * 				try{
	 * 					synchronized(lock){
	 * 					while(isWait){
	 * 						lock.wait();
	 *					}
	 *				}catch(InterruptedException e){}
	 * 	という形でwait出来ます
	 * 
	 */
	private static final int WAIT_JS_CALLBACK_PRINTABLE = 1; //waitThreadの待機理由: 印字可能ファイル判定の通知待ち
	private static final int WAIT_WEBVIEW_EXPAND = 2; //waitThreadの待機理由: WebViewの拡張完了待ち
	
	/**
	 * Polls a PrintUtil flag every 50 ms for the given reason. When the flag is set or the wait
	 * fails, it sets isWait to false and notifies lock, which releases the thread blocked in
	 * checkFilePrintable or waitWebviewExpand. Each wait needs a new instance, since a Thread can
	 * be started only once.
	 */
	public class waitThread extends Thread {
		private int reason = 0;
		private int cnt = 0;
		public waitThread(int reason){
			this.reason = reason;
		}
		
		@Override
		public void run(){
			Log.d(TAG, "[Called] waitThread()");
			
			// Up to 200 polls about 50 ms apart, so it gives up after roughly 10 seconds.
			cnt = 0;
			do{
	
				switch (reason){
				
				/** waitメソッドを使う時は使うメソッド用のreasonを用意して追加してください。*/
				case WAIT_JS_CALLBACK_PRINTABLE:
					// The file-tag flag is only read here and not reset, unlike the expansion flag
					// below.
					if(PrintUtil.getIsGetFileTag()){ //BrotherPrintからTRUEが通知されてきた時だけ処理を行う。
						synchronized(lock){
							isWait = false;
							lock.notify();
						}
					}
					break;
					
				case WAIT_WEBVIEW_EXPAND:
					if(PrintUtil.getIsExpanded()){
						// Cleared as soon as it is seen, so the next wait starts from false.
						PrintUtil.setIsExpanded(false);
						synchronized(lock){
							isWait = false;
							lock.notify();
						}
					}
					break;
				
				default: //ここに落ちてきた時点でロジックが間違っている
					Log.e(TAG, "BD0001", "想定されていない引数: " + reason);
					// An unknown reason releases the waiter at once with isThreadError set, so the
					// caller takes its error path.
					isThreadError = true;
					synchronized(lock){
						isWait = false;
						lock.notify();
					}
				}

				// Leaves the loop before sleeping once the waiter has been released, which also
				// keeps cnt below 200 so the timeout branch is skipped.
				if(isWait == false) break;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Log.e(TAG, "BD0002", e.toString());
					isThreadError = true;
					synchronized(lock){
						isWait = false;
						lock.notify();
						// This break leaves the do-while loop, not just the synchronized block, so
						// cnt stays below 200 and the timeout branch does not run.
						break;
					}
				}
				cnt++;
			}while(cnt != 200);
			
			// Reached only when all 200 polls pass without a release; the waiter is then freed
			// with isThreadError set.
			if (cnt == 200){ //タイムアウトへの対応
				Log.e(TAG, "BD0003", "10秒待機しても終了しなかったため、wait処理を終了します。");
				isThreadError = true;
				synchronized(lock){
					isWait = false;
					lock.notify();
				}
			}
		}
	}
}
