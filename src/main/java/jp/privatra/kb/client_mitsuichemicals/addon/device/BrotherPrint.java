/*
 * Lets a web page print to a paired Bluetooth printer through the ptouch SDK and hear back through
 * result code strings. printHTML stores the options and either waits for a Bluetooth permission
 * result, which onRequestPermissionsResult replays, or calls execPrintHTML at once. execPrintHTML
 * refuses while a print is running; otherwise it shows a printer-list dialog and keeps the options
 * in the underscore fields. print() reads those fields back, and printHTMLWithTargetWindow checks
 * Bluetooth, the chosen printer's model and MAC, and a preference flag before it configures
 * PrinterInfo and starts a print thread. Every failure on that path reports a code to the page
 * through jsCallback, while callback and callback2 take the page's answer about printable
 * metafiles and store it in PrintUtil.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;

import java.util.Set;

import jp.privatra.kb.client_mitsuichemicals.PrintDialog;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;

/**
 * Brotherプリント
 *
 */
public class BrotherPrint {

    /**
     * Options stored by execPrintHTML when it shows the printer list; print() reads them back, so
     * they hold the last request that passed the printing-in-progress check.
     */
    private int _orientation   = 0;
    private int _numberOfCopies = 0;
    private int _printMode     = 0;
    private int _halftone      = 0;
    private int _density       = 0;

	/** プリンタ */
	private String printer = null;
	/** ダイアログ */
	private EMDialog dialog = null;
	/** プリンタクラス */
	private Printer myPrinter = null;
	/** プリンタ情報クラス */
	private PrinterInfo printerInfo = null;
	/** アクティビティ */
	private WebViewActivity activity = null;
	/** ハンドラ */
	private Handler handler = null;
	/** プリントダイアログ */
	private PrintDialog pDlg = null;
	/** WebView */
	private WebView view = null;

    /**
     * ログ表示用タグ文字列
     */
	static final String TAG = "BrotherPrint";

	/** 分割印刷モード */
	private static final String DEVIDE_A4 = "DEVIDE_A4";

	/**
	 * コンストラクタ
	 * @param web WebView
	 * @param activity WebViewActivity
	 * @param handle Handler
	 */
	public BrotherPrint(WebView web, WebViewActivity activity, Handler handle) {
        Log.d(TAG, "[Called] BrotherPrint");
		this.view = web;
		this.activity = activity;
		this.handler  = handle;
	}

	/**
	 * メタファイルの有無
	 *
	 * @param metaCnt コールバックメタファイル数
	 */
	@JavascriptInterface
	public void callback(String metaCnt) {
	    // A non-null count above zero marks the file printable; null, "0" or a negative count
	    // leave it false, and a non-numeric string makes parseInt throw before either flag is set.
	    Log.d(TAG, "[Called] callback");
	    int cnt = 0;
	    boolean isPrintableFile = false;
	    if (metaCnt != null) {
	        cnt = Integer.parseInt(metaCnt);
	        if (cnt > 0) { isPrintableFile = true; }
	    }
	    PrintUtil.setIsPrintableFile(isPrintableFile);
        // Set after the printable result, because printHTMLWithTargetWindow clears this flag
        // before asking the page, so raising it marks that the answer has arrived.
        PrintUtil.setIsGetFileTag(true);
	}

	/**
	 * メタファイルの有無
	 *
	 * @param metaCnt コールバックメタファイル数
	 * @param hash ユニーク文字列
	 */
	@JavascriptInterface
	public void callback2(String metaCnt, String hash) {
	    // Same counting rule as callback; the hash is passed to PrintUtil together with the
	    // result.
	    Log.d(TAG, "[Called] callback");
	    int cnt = 0;
	    boolean isPrintableFile = false;
	    if (metaCnt != null) {
	        cnt = Integer.parseInt(metaCnt);
	        if (cnt > 0) { isPrintableFile = true; }
	    }
	    PrintUtil.setIsPrintableFile(isPrintableFile, hash);
        PrintUtil.setIsGetFileTag(true);
	}
	
    /**
     * Options held while a Bluetooth permission request is pending; onRequestPermissionsResult
     * passes them to execPrintHTML.
     */
    private int pOrientation   = 0;
    private int pNumberOfCopies = 0;
    private int pPrintMode     = 0;
    private int pHalftone      = 0;
    private int pDensity       = 0;

	/**
	 * Brotherプリント
	 *
	 */
	@JavascriptInterface
	public void printHTML(int orientation, int numberOfCopies, int printMode, int halftone, int density) {
	    // The instance is registered with the activity before permission is requested; both the
	    // immediate branch and onRequestPermissionsResult set it back to null, so the registration
	    // lasts only while a request is outstanding.
	    activity.setBrotherPrint(this);
	    // When requestBluetoothPermission returns true the options are only stored and printing
	    // waits for onRequestPermissionsResult; when it returns false printing starts immediately.
	    if (PermissionUtil.requestBluetoothPermission(activity)) {
	        pOrientation    = orientation;
	        pNumberOfCopies = numberOfCopies;
	        pPrintMode      = printMode;
	        pHalftone       = halftone;
	        pDensity        = density;
	    } else {
            activity.setBrotherPrint(null);
	        execPrintHTML(orientation, numberOfCopies, printMode, halftone, density);
	    }
	}

	private void execPrintHTML(int orientation, int numberOfCopies, int printMode, int halftone, int density) {
	    Log.d(TAG, "[Called] printHTML");
        // A print already in progress ends this request with code 91 and leaves the options from
        // the earlier request in the underscore fields.
        if(PrintUtil.getIsPrinting() == true) {
            String errMsg = activity.getString(R.string.error_msg4);
            Log.e(TAG, "BP0001", errMsg);
            jsCallback(CODE_PRINTING_NOW);
        } else {
            // The printer list dialog is posted first and the options are stored after it; print()
            // later needs both the printer chosen in this dialog and these fields.
            dialog = new EMDialog(activity, handler, activity, 19, "プリンタ一覧", null, 9);
            dialog.setCurWebView(this.view);
            dialog.postShowDialog();

            this._orientation    = orientation;
            this._numberOfCopies = numberOfCopies;
            this._printMode      = printMode;
            this._halftone       = halftone;
            this._density        = density;
        }
	}

	/**
	 * Requires execPrintHTML to have created the dialog; it passes 0 for the window-close flag and
	 * null for the target window to the print thread.
	 */
	public void print() {
	    Log.d(TAG, "[Called] print");
        printHTMLWithTargetWindow(this._orientation, this._numberOfCopies, this._printMode, this._halftone, this._density, 0, null);
	}

	/**
	 * Brotherプリント
	 *
	 */
	private void printHTMLWithTargetWindow(int orientation, int numberOfCopies, int printMode, int halftone, int density, int isWindowsClose, String targetWindow) {
        Log.d(TAG, "[Called] printHTMLWithTargetWindow");
		// Each failure reports its own code: Bluetooth off 93, no printer chosen 99, unknown model
		// or unpaired name 95, preference read failure 99, printing disabled by the stored setting
		// 92.
		if (!isBluetoothEnable()) {
		    String errMsg = activity.getString(R.string.error_msg1);
            Log.e(TAG, "BP0007", errMsg);
			jsCallback(CODE_BLUETOOTH_SETTING_OFF); // 93
        } else {
			this.printer = dialog.getPrinter();
			if (this.printer != null) {
				// The model comes from the first six characters of the chosen name, the same
				// six-character prefix getPrinterList filters on, while the MAC lookup needs the
				// full name to match a bonded device.
				String printerModelName = PrintUtil.getPrinterModelName(this.printer.substring(0,6));
				String macAddress = getMacAddressOfPrinter(this.printer);
				if (printerModelName != null && printerModelName.length() != 0 && macAddress != null) {
					// Maps the integer options to SDK enum names, for example orientation 2 to
					// "LANDSCAPE", print mode 1 to "DEVIDE_A4", halftone 3 to "THRESHOLD".
					String _orientation    = getOrientation(orientation);
					String _printMode      = getPrintMode(printMode);
					String _halftone       = getHalftone(halftone);

					// addOnで印刷可能ファイル取得
			        PrintUtil.setIsGetFileTag(false);
			        PrintUtil.setIsPrintableFile(false);
				    PrintUtil.execJsGetIsPrintable(this.view);

				    int brotherPrint;
                    try{
                        // A missing isPrintableBrother key reads as 0 and so blocks printing,
                        // while a missing isSecurePrint key reads as 1; that value goes into a
                        // static field on PrintDialog.
                        EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER");
                        //サーバプリント可否を取得
                        brotherPrint = sp.getInt("isPrintableBrother", 0);
                        //セキュアプリント使用可否を取得
                        PrintDialog.isSecPrint = sp.getInt("isSecurePrint", 1);
                    } catch (Exception e) {
                        // Any exception while reading preferences reports 99 and returns before
                        // any printer object is created.
                        Log.e(TAG, "BP0005", e.toString());
                        jsCallback(CODE_PRINT_ERROR);
                        return;
                    }
			        if(brotherPrint == 0) {
	                    String errMsg = "サーバの設定により、印刷機能を利用することが出来ません。"
	                            + "(brotherPrint : " + brotherPrint + ")";
			            Log.e(TAG, "BP0006", errMsg);
			            jsCallback(CODE_PRINT_FUNC_NOT_PERMITTED);
			        } else {
	                    // Each print gets a new Printer and PrintDialog; the parameters go into
	                    // the PrinterInfo taken from this printer and are written back with
	                    // setPrinterInfo after SetDialog.
	                    myPrinter = new Printer();
	                    printerInfo     = myPrinter.getPrinterInfo();
	                    pDlg = new PrintDialog(myPrinter, activity);
	                    pDlg.setIsFromJS(true);
	    
	                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	                    myPrinter.setBluetooth(btAdapter);
	                    // The print mode is not passed here; PrinterInfo always gets FIT_TO_PAGE,
	                    // and the mode only chooses which thread class runs below.
	                    setPrintParams(printerInfo, printerModelName, _orientation, numberOfCopies, _halftone, density, macAddress);
	                    pDlg.SetDialog();
	                    myPrinter.setPrinterInfo(printerInfo);
	    
	                    //-----セルフプリント-----
	                    pDlg.SetOrientation(_orientation);
	                    pDlg.setPrintWebview(this.view);
	                    //プリントタスクの起動
	                    if(_printMode.equals(DEVIDE_A4)) {
	                        PrintDialog.PrinterThreadDevide printTread = pDlg.new PrinterThreadDevide(targetWindow, isWindowsClose);
	                        printTread.start();
	                    } else {
	                        PrintDialog.PrinterThreadFit   printTread = pDlg.new PrinterThreadFit(targetWindow, isWindowsClose);
	                        printTread.start();
	                    }
			        }
				} else {
                    String errMsg = activity.getString(R.string.error_msg2)
                            + "（端末でBluetoothのペア設定を行う必要があります）";
					Log.e(TAG, "BP0008", errMsg);
					jsCallback(CODE_NO_PAIRING_PRINTER); // 95
				}
			} else {
                String errMsg = "プリンタを取得出来ませんでした。";
                Log.e(TAG, "BP0003", errMsg);
				jsCallback(CODE_PRINT_ERROR); // 99
			}
		}
	}

	/**
	 * プリンタのMACアドレス取得
	 *
	 */
	public static String getMacAddressOfPrinter(String printer) {
		// Scans the bonded devices for an exact name match and returns that device's address; with
		// duplicate names the last one in iteration order wins, and null is returned when none
		// matches.
		Log.d(TAG, "[Called] getMacAddressOfPrinter()");
		String macAddres = null;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			if(device.getName().equals(printer)) {
				macAddres = device.getAddress();
			}
		}

		return macAddres;
	}

	/**
	 * Bluetooth有効無効判定
	 *
	 */
	public static boolean isBluetoothEnable() {
		Log.d(TAG, "[Called] isBluetoothEnable()");
		boolean ret = true;
		// Returns true when the device has no adapter at all; only an adapter that exists and is
		// disabled gives false, and absence is reported by isBluetoothSupported instead.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Bluetoothのサポート状況を確認
	 */
	public static boolean isBluetoothSupported() {
		Log.d(TAG, "[Called] isBluetoothSupported()");
		boolean ret = true;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Only a null default adapter counts as unsupported.
		if (mBluetoothAdapter == null) {
			ret = false;
		}
		return ret;
	}

	/**
	 * プリンタ一覧情報取得
	 *
	 */
	public static String[] getPrinterList() {
		Log.d(TAG, "[Called] getPrinterList()");
		String[] entries = null;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// Makes two passes over the same bonded set: the first counts names of at least six
		// characters whose prefix PrintUtil supports, the second fills an array of exactly that
		// size. For example, three bonded devices with two supported prefixes give an array of
		// length 2; with none the method returns null rather than an empty array.
		int pjCount = 0;
		//プリンタ個数確定
		for (BluetoothDevice device : pairedDevices) {
			if (device.getName().length() >= 6) {
				if (PrintUtil.isSupportPrinter(device.getName().substring(0,6)) == true) {
					pjCount++;
				}
			}
		}
		if (pjCount > 0) {
			entries = new String[pjCount];
			int i = 0;
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName().length() >= 6) {
					if (PrintUtil.isSupportPrinter(device.getName().substring(0,6)) == true) {
						entries[i] = device.getName();
						i++;
					}
				}
			}
		}

		return entries;
	}

	// プリントパラメータの設定。(印刷設定画面PrintSettingsからも使用する)
	public static void setPrintParams(PrinterInfo printerInfo, String printerModelName, String orientation, int numberOfCopies, String halftone, int density, String macAddress){
	    // Only the model, orientation, copies, halftone, density and MAC come from the caller; the
	    // port is always Bluetooth, paper A4, mode FIT_TO_PAGE, and margins, custom sizes and feed
	    // are zero. Each name goes through its enum's valueOf, so a string that names no constant
	    // throws IllegalArgumentException.
	    Log.d(TAG, "[Called] setPrintParams()");
        // プリンター情報を指定する。　set the printer infomation.
        printerInfo.printerModel = PrinterInfo.Model.valueOf(printerModelName);
        printerInfo.port = PrinterInfo.Port.valueOf("BLUETOOTH");
        printerInfo.ipAddress = "";
        printerInfo.macAddress = macAddress;

        // ----設定を変更できる印刷設定-----
        // print settings which user is able to modify

        printerInfo.paperSize        = PrinterInfo.PaperSize.valueOf("A4");
        printerInfo.orientation      = PrinterInfo.Orientation.valueOf(orientation);
        printerInfo.numberOfCopies   = numberOfCopies;
        printerInfo.halftone         = PrinterInfo.Halftone.valueOf(halftone);
        printerInfo.printMode        = PrinterInfo.PrintMode.valueOf("FIT_TO_PAGE");
        printerInfo.pjCarbon         = Boolean.valueOf("false");
        printerInfo.pjDensity        = density;
        printerInfo.pjFeedMode       = PrinterInfo.PjFeedMode.valueOf("PJ_FEED_MODE_FIXEDPAGE");
        printerInfo.align            = PrinterInfo.Align.valueOf("CENTER");
        printerInfo.margin.left      = Integer.valueOf("0");
        printerInfo.valign           = PrinterInfo.VAlign.valueOf("MIDDLE");
        printerInfo.margin.top       = Integer.valueOf("0");
        printerInfo.customPaperWidth = Integer.valueOf("0");
        printerInfo.customPaperLength= Integer.valueOf("0");
        printerInfo.customFeed       = Integer.valueOf("0");
        printerInfo.rjDensity        = Integer.valueOf("0");
        printerInfo.rotate180        = Boolean.valueOf("false");
        printerInfo.peelMode         = Boolean.valueOf("false");
    }

    /**
     * JavaScript呼び出し
     *
     */
    public void jsCallback(String result) {
        // The code is placed inside single quotes in a javascript: URL, which the digit-only codes
        // fit. Nothing is sent when PrintUtil has no print instance for this view; otherwise
        // loadUrl is posted to the UI thread, where WebView calls must run.
        final String execJavaScriptStr = "javascript:HBS.BrotherPrint.printCallback('" + result + "');";
        if(PrintUtil.getBrotherPrintInstance(this.view) != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(execJavaScriptStr);
                }
            });
        }
    }

    /**
     * Only 1 and 2 are mapped; any other value gives null.
     */
    private String getOrientation(int value){
        String result = null;
        if(value == 1) {
            result = "PORTRAIT";
        } else if(value == 2) {
            result = "LANDSCAPE";
        }
        return result;
    } 

    //プリントモード
    private String getPrintMode(int value) {
        String result = null;
        if(value == 1) {
            result = DEVIDE_A4;
        } else if(value == 2) {
            result = "FIT_TO_PAGE";
        }
        return result;
    } 

    //中間調
    private String getHalftone(int value) {
        String result = null;
        if(value == 1) {
            result = "PATTERNDITHER";
        } else if(value == 2) {
            result = "ERRORDIFFUSION";
        } else if(value == 3) {
            result = "THRESHOLD";
        }
        return result;
    } 

    // 戻り値に対応したエラー
    public static final String CODE_PRINT_SUCCESS                   = "10"; // 印刷成功
    public static final String CODE_PRINT_USER_CANCEL               = "11"; // ユーザによるプリントキャンセル
    public static final String CODE_ERROR_BROTHER_PRINTER_NOT_FOUND = "31"; // Brotherプリンタが見つからない(印刷時 Bluetooth接続に失敗した場合で、保存したBluetoothアドレスに対応するプリンタが接続外だった場合)
    public static final String CODE_ERROR_PAPER_EMPTY               = "32"; // 用紙切れ
    public static final String CODE_ERROR_BATTERY_EMPTY             = "33"; // 電池切れ
    public static final String CODE_ERROR_COMMUNICATION_ERROR       = "34"; // 通信エラー
    public static final String CODE_ERROR_OVERHEAT                  = "35"; // 過熱状態
    public static final String CODE_ERROR_PAPER_JAM                 = "36"; // 紙づまり
    public static final String CODE_ERROR_HIGH_VOLTAGE_ADAPTER      = "37"; // 高電圧アダプタ接続済み
    public static final String CODE_ERROR_CHANGE_CASSETTE           = "38"; // 用紙切れ後、カセット交換エラー
    public static final String CODE_ERROR_FEED_OR_CASSETTE_EMPTY    = "39"; // 用紙切れまたはカセット未挿入 (高速印刷機能のみ)
    public static final String CODE_ERROR_SYSTEM_ERROR              = "40"; // システムエラー
    public static final String CODE_ERROR_NO_CASSETTE               = "41"; // カセット未挿入 (宛名ラベル印刷機能のみ)
    public static final String CODE_ERROR_WRONG_CASSETTE_DIRECT     = "42"; // カセット方向まちがい (高速印刷機能のみ)
    public static final String CODE_ERROR_CREATE_SOCKET_FAILED      = "43"; // ソケットの生成失敗
    public static final String CODE_ERROR_CONNECT_SOCKET_FAILED     = "44"; // Bluetoothソケットへの接続失敗
    public static final String CODE_ERROR_GET_OUTPUT_STREAM_FAILED  = "45"; // 出力ストリーム取得失敗
    public static final String CODE_ERROR_GET_INPUT_STREAM_FAILED   = "46"; // 入力ストリーム取得失敗
    public static final String CODE_ERROR_CLOSE_SOCKET_FAILED       = "47"; // ソケットのクローズ失敗
    public static final String CODE_ERROR_OUT_OF_MEMORY             = "48"; // メモリ不足
    public static final String CODE_ERROR_SET_OVER_MARGIN           = "49"; // 過大な余白を設定
    public static final String CODE_ERROR_NO_SD_CARD                = "50"; // SDカード未挿入
    public static final String CODE_ERROR_FILE_NOT_SUPPORTED        = "51"; // ファイル形式が未対応
    public static final String CODE_ERROR_EVALUATION_TIMEUP         = "52"; // 開発版の使用期限切れ (動作確認用)
    public static final String CODE_ERROR_WRONG_CUSTOM_INFO         = "53"; // カスタムサイズの設定まちがい
    public static final String CODE_ERROR_NO_ADDRESS                = "54"; // インポートしたファイルに差込印刷用のデータが無い
    public static final String CODE_ERROR_NOT_MATCH_ADDRESS         = "55"; // インポートした氏名とアドレス数の不一致
    public static final String CODE_ERROR_FILE_NOT_FOUND            = "56"; // テンプレートファイルが存在しない
    public static final String CODE_ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL = "57"; // 選択した機種とテンプレートファイルの機種が一致しない
    public static final String CODE_ERROR_TEMPLATE_NOT_TRANS_MODEL  = "58"; // Pedio 用テンプレートファイルに非対応の機種
    public static final String CODE_ERROR_COVER_OPEN                = "59"; // カバーオープン
    public static final String CODE_ERROR_WRONG_LABEL               = "60"; // まちがったラベル (自動認識メディアのみ)
    public static final String CODE_ERROR_PORT_NOT_SUPPORTED        = "61"; // 非対応のインタフェイス
    public static final String CODE_ERROR_WRONG_TEMPLATE_KEY        = "62"; // 無効なキーファイル
    public static final String CODE_ERROR_NOT_SAME_MODEL            = "30"; // 選択した機種と接続機種が一致しない(PRINTER_CAPABILITY_ERROR,PRINTER_CONDITION_ERROR)
    public static final String CODE_BLUETOOTH_NOT_SUPPORT           = "96"; // Bluetoothがサポートされていない端末の為、ファイルの印刷は行えません。
    public static final String CODE_BLUETOOTH_SETTING_OFF           = "93"; // Bluetoothの設定がOFFの為、ファイルの印刷は行えません。
    public static final String CODE_NO_PAIRING_PRINTER              = "95"; // 対応するプリンタが存在しない為、ファイルの印刷は行えません。(Bluetoothのペア設定のみの場合)
    public static final String CODE_FILE_NOT_PRINTABLE              = "94"; // 印刷出来る権限の無いファイルです。印刷出来ません。
    public static final String CODE_PRINT_FUNC_NOT_PERMITTED        = "92"; // 印刷機能の使用が許可されていません。印刷出来ません。
    public static final String CODE_PRINTING_NOW                    = "91"; // プリント中の為、ファイルの印刷は行えません。
    public static final String CODE_PRINT_ERROR                     = "99"; // プリントエラー
    public static final String CODE_INVALID_PARAM_TARGET_WINDOW     = "98"; // ターゲットウィンドウの指定が不正
    public static final String CODE_CONTENTS_SIZE_OVER              = "86"; // コンテンツのサイズが大きい、コンテンツが多い
    public static final String CODE_BLUETOOTH_NOT_PERMITTED         = "97"; // Bluetoothが許可されていない

    /**
     * The activity registration is cleared first. Printing resumes with the options stored by
     * printHTML only if the results array is non-empty and every entry is granted; an empty array
     * or any denial reports 97.
     */
    public void onRequestPermissionsResult(final @NonNull int[] grantResults) {
        this.activity.setBrotherPrint(null);
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if  (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                execPrintHTML(this.pOrientation, this.pNumberOfCopies, this.pPrintMode, this.pHalftone, this.pDensity);
            } else {
                jsCallback(BrotherPrint.CODE_BLUETOOTH_NOT_PERMITTED); // 97
            }
        } else {
            jsCallback(BrotherPrint.CODE_BLUETOOTH_NOT_PERMITTED); // 97
        }
    }

}
