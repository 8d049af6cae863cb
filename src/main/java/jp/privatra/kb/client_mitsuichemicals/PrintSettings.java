/*
 * Keeps printer settings in a private SharedPreferences file and, when the print item is pressed,
 * checks them and starts printing through the ptouch SDK Printer. SettingsFragment builds every
 * preference in code and binds it to SP_NAME, so the keys it writes are the same keys print()
 * reads back with the PrintUtil defaults. print() reports every problem in an alert instead of
 * throwing, and the printing itself runs on a PrintDialog worker thread chosen by the print mode.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;

import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;

/**
 * Brotherプリンタの印刷設定画面。
 * プリンタ・印刷の向き・部数・中間調・濃度・印刷モードを印刷設定用のSharedPreferencesに保持し、
 * 「印刷」で表示中のWebページをPrintDialog(JS経由でない印刷)で印刷する。
 */
public class PrintSettings extends CommonActivity {
	private static final String TAG = "PrintSettings";
	/** 印刷設定のSharedPreferences名 */
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_PRINTSETTINGS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);
		if (!isProcessKill()) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	/**
	 * 印刷設定情報データを削除する
	 */
	public static void clearPrintData() {
		Log.d(TAG, "[Called] clearPrintData()");
		// Uses the static KaisakuBrowserActivity.activity as its Context, so that activity must
		// already have been created; commit writes the cleared file synchronously.
		KaisakuBrowserActivity.activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * 設定値で印刷する
	 */
	void print() {
		Log.d(TAG, "[Called] print()");
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String printer = sp.getString("printer", PrintUtil.PRINTER_DEFAULT);
		String errMsg = null;
		try {
			// The checks run in order and the first one that fails sets errMsg: a print already in
			// progress, then Bluetooth switched off, then an unusable printer entry.
			if (PrintUtil.getIsPrinting()) {
				errMsg = getString(R.string.error_msg4);
			} else if (!BrotherPrint.isBluetoothEnable()) {
				errMsg = getString(R.string.error_msg1);
			} else if (printer.length() < 6 || PrintUtil.getPrinterModelName(printer.substring(0, 6)).length() == 0
					|| BrotherPrint.getMacAddressOfPrinter(printer) == null) {
				// An entry counts as unusable if it is shorter than 6 characters, if its first 6
				// characters map to no model name, or if it has no MAC address. For example, a
				// 4-character entry fails at the length check before substring is reached.
				errMsg = getString(R.string.error_msg2);
			} else {
				String orientation = sp.getString("orientation", PrintUtil.ORIENTATION_DEFAULT);
				Printer myPrinter = new Printer();
				PrinterInfo printerInfo = myPrinter.getPrinterInfo();
				PrintDialog pDlg = new PrintDialog(myPrinter, this);
				myPrinter.setBluetooth(BluetoothAdapter.getDefaultAdapter());
				// The preferences store numberOfCopies and pjDensity as strings, so they are
				// parsed here; a non-numeric value throws NumberFormatException, which the catch
				// turns into error_msg6.
				BrotherPrint.setPrintParams(printerInfo, PrintUtil.getPrinterModelName(printer.substring(0, 6)), orientation,
						Integer.parseInt(sp.getString("numberOfCopies", PrintUtil.NUMBER_OF_COPIES_DEFAULT)),
						sp.getString("halftone", PrintUtil.HALFTONE_DEFAULT),
						Integer.parseInt(sp.getString("pjDensity", PrintUtil.PJ_DENSITY_DEFAULT)),
						BrotherPrint.getMacAddressOfPrinter(printer));
				pDlg.SetDialog();
				myPrinter.setPrinterInfo(printerInfo);
				pDlg.SetOrientation(orientation);
				// Any mode other than DEVIDE_A4, including FIT_TO_PAGE and unknown values, uses
				// the fit thread.
				if (sp.getString("kmpPrintMode", PrintUtil.KMP_PRINT_MODE_DEFAULT).equals("DEVIDE_A4")) {
					pDlg.new PrinterThreadDevide().start();
				} else {
					pDlg.new PrinterThreadFit().start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "PS0001", e.toString());
			errMsg = getString(R.string.error_msg6);
		}
		// A successful start leaves errMsg null, so no alert is shown; the printing goes on in the
		// worker thread.
		if (errMsg != null) {
			Log.e(TAG, "PS0002", errMsg);
			new AlertDialog.Builder(this).setTitle("エラー").setMessage(errMsg).setPositiveButton("OK", null).show();
		}
	}

	/**
	 * 印刷設定の項目
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set before the screen is created so that every preference is saved to SP_NAME and
			// not to the default preference file.
			getPreferenceManager().setSharedPreferencesName(SP_NAME);
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
			// Without Bluetooth support, or when getPrinterList returns null, the printer list is
			// shown with no entries.
			String[] printers = BrotherPrint.isBluetoothSupported() ? BrotherPrint.getPrinterList() : null;
			addList(screen, "printer", "プリンタ", printers != null ? printers : new String[0], PrintUtil.PRINTER_DEFAULT);
			addList(screen, "orientation", "印刷の向き", new String[] { "PORTRAIT", "LANDSCAPE" }, PrintUtil.ORIENTATION_DEFAULT);
			EditTextPreference copies = new EditTextPreference(getActivity());
			copies.setKey("numberOfCopies");
			copies.setTitle("部数");
			copies.setDefaultValue(PrintUtil.NUMBER_OF_COPIES_DEFAULT);
			// The number input type limits typing to digits, but the value is still saved as a
			// string, which print() parses.
			copies.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			screen.addPreference(copies);
			addList(screen, "halftone", "中間調", new String[] { "PATTERNDITHER", "ERRORDIFFUSION", "THRESHOLD" }, PrintUtil.HALFTONE_DEFAULT);
			addList(screen, "pjDensity", "印刷濃度", new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" }, PrintUtil.PJ_DENSITY_DEFAULT);
			addList(screen, "kmpPrintMode", "印刷モード", new String[] { "DEVIDE_A4", "FIT_TO_PAGE" }, PrintUtil.KMP_PRINT_MODE_DEFAULT);
			Preference print = new Preference(getActivity());
			print.setTitle("印刷");
			print.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					((PrintSettings) getActivity()).print();
					return true;
				}
			});
			screen.addPreference(print);
			setPreferenceScreen(screen);
		}

		/**
		 * Entries and entry values are the same array, so the saved value is the displayed text,
		 * for example LANDSCAPE, and the %s summary shows the current choice.
		 */
		private void addList(PreferenceScreen screen, String key, String title, String[] values, String defaultValue) {
			ListPreference list = new ListPreference(getActivity());
			list.setKey(key);
			list.setTitle(title);
			list.setSummary("%s");
			list.setEntries(values);
			list.setEntryValues(values);
			list.setDefaultValue(defaultValue);
			screen.addPreference(list);
		}
	}
}
