/*
 * Builds one of thirteen kinds of AlertDialog, chosen by the type code given to the constructor,
 * and reports its button presses to an EMOnClickListener. A caller constructs it, optionally sets
 * a web view, a user id, a dismiss listener or a long-click message, then calls show() directly or
 * postShowDialog() from another thread. show() reads those fields when it builds the dialog, so
 * the setters only take effect if they run before it. show() also creates the input fields that
 * the getters read later. Every button click, key press, touch and text edit restarts the
 * screen-lock timer held statically by KaisakuBrowserActivity.
 */
package jp.privatra.kb.client_mitsuichemicals.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;

/**
 * Serves as the click and key listener of the dialogs it builds, so presses on most buttons come
 * back to onClick and onKey below.
 */
public class EMDialog implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	private static final String TAG = "EMDialog";
	/** Infoダイアログ表示種類ID */
	public static final int DIALOG_TYPE_INFO = 1;
	/** errorダイアログ表示種類ID */
	public static final int DIALOG_TYPE_ERROR = 2;
	/** confirmダイアログ表示種類ID */
	public static final int DIALOG_TYPE_CONFIRM = 3;
	/** ユーザID/パスワード入力ダイアログ表示種類ID */
	public static final int DIALOG_TYPE_USER_ID_PASSWORD = 4;
	/** ユーザIDメッセージダイアログ表示種類ID */
	public static final int DIALOG_TYPE_USER_ID_MESSAGE = 5;
	/** ログインパスワード入力ダイアログ表示種類ID */
	public static final int DIALOG_TYPE_LOG_PASSWORD = 6;
	/** パスワード変更ダイアログ表示種類ID */
	public static final int DIALOG_TYPE_CHANGE_USER_PASSWORD = 7;
	/** 画像編集ダイアログ表示種類ID */
	public static final int DIALOG_TYPE_IMEGE_EDIT = 8;
	/** プリンタ一覧ダイアログ表示種類ID */
	public static final int DIALOG_TYPE_PRINTER_LIST = 9;
	/** クライアント証明書有効期限切れダイアログ表示種類ID */
	public static final int DIALOG_TYPE_CLIENT_CER_EXPIRED = 10;

	/** ユーザ毎のAES鍵更新種別ID */
	public static final int DIALOG_TYPE_AES_KEY = 11;

	/** バーコードダイアログ表示種別ID */
	public static final int DIALOG_TYPE_BARCODE_MULTI=12;

	/** 接続コントローラ変更ダイアログ */
	public static final int DIALOG_TYPE_CHANGE_CONNECT_ROUTING = 13;

	private String dialogtitle = null;
	private String dialogmessage = null;
	/**
	 * Selects the branch in show(); a value outside 1 to 13 makes show() log and return without
	 * building a dialog.
	 */
	private int dialogtype = 0;
	/**
	 * Not used to build anything; it is only handed back to the listener so that one listener can
	 * tell several dialogs apart.
	 */
	private int dialogid = 0;
	private EMOnClickListener listener = null;
	private Activity activity = null;
	private LinearLayout userIdPasswordView = null;
	/**
	 * These four fields stay null unless show() built them for the chosen type, and the getters
	 * then return null.
	 */
	private EditText uiEditText = null;
	private EditText upEditText = null;
	private EditText ap1EditText = null;
	private EditText ap2EditText = null;
	/**
	 * Initial text for the user id field; it is read only when show() builds that field.
	 */
	private String ui=null;
	private EditText changeCREditText = null;
	private EditText connectedCREditText = null;
	/**
	 * Both postShowDialog() and onClick post work through this handler, and the posted show()
	 * creates views, so the handler is expected to run on the activity's UI thread.
	 */
	Handler handler = null;
	/**
	 * Name of the chosen printer; it stays null until a printer-list dialog has been built.
	 */
	private String printer = null;
	/**
	 * Read only by the printer-list branch, which looks up its print object from this view.
	 */
	private WebView view = null;
	/**
	 * Mirrors the checkbox of the certificate-expiry dialog and is saved when that dialog's OK is
	 * pressed.
	 */
	private boolean cliCerExpiredFlag = false;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Null unless setPositiveButtonLongClickMessage() ran before show().
	 */
	private DialogInterface.OnShowListener PositiveButtonLongClick = null;
	/**
	 * Dialog built by the latest show(); it is null before any show() and is left unchanged when
	 * show() returns early.
	 */
	AlertDialog alert = null;
	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 * @param handler ハンドラ
	 * @param listener イベントリスナー
	 * @param dialogid ダイアログID
	 * @param dialogtitle ダイアログタイトル
	 * @param dialogmessage ダイアログメッセージ
	 * @param dialogtype ダイアログ種別ID
	 */
	public EMDialog(Activity activity, Handler handler,
			EMOnClickListener listener, int dialogid,
			String dialogtitle, String dialogmessage, int dialogtype) {
		Log.d(TAG, "[Called] EMDialog(activity=" + activity
				+ " listener=" + listener
				+ " dialogtitle=" + dialogtitle + " dialogmessage="
				+ dialogmessage + " dialogid=" + dialogid
				+ " dialogtype=" + dialogtype + ")");

		// Only stores the arguments; no dialog exists until show() runs.
		this.activity = activity;
		this.handler = handler;
		this.listener = listener;
		this.dialogtitle = dialogtitle;
		this.dialogmessage = dialogmessage;
		this.dialogid = dialogid;
		this.dialogtype = dialogtype;
	}

	/** 【メソッド】カレントウェブビューをセットする。
	 *   @param view カレントウェブビューにするウェブビュー
	 */
	public void setCurWebView(WebView view) {
		this.view = view;
	}

	/**
	 * Returns the printer picked in the printer-list dialog, so the listener can read it when OK
	 * is reported.
	 */
	public String getPrinter() {
		return this.printer;
	}

	/**
	 * Handler経由でダイアログを表示する。
	 */
	public void postShowDialog() {
		// Wraps show() so that it runs on the handler's thread, letting callers on other threads
		// request the dialog.
		Runnable r = new Runnable(){
			public void run(){
				show();
			}
		};
		handler.post(r);
	}

	/**
	 * Dialogのdismiss時Listenerを設定
	 * 設定しない場合は何もしない
	 *
	 * @param listener リスナーオブジェクト
	 */
	public void setOnDismissListener( DialogInterface.OnDismissListener listener) {
		// show() attaches this only when it is non-null, so it must be set before show().
		dismissListener =listener;
	}

	/**
	 * ダイアログを表示する際に呼び出す。
	 *
	 */
	public void show() {
		Log.d(TAG, "[Called] showDialog()");
		 // Shared by every user id and password field: a field keeps at most 20 characters, so a
		 // 25-character paste keeps its first 20.
		 final InputFilter[] uiupFilter = new InputFilter[] {
			new InputFilter.LengthFilter(20)
		};

		Log.d(TAG, "[msg] showDialog() dialogtype=" + dialogtype);
		// Info and error dialogs differ only in the label of their single button.
		if (dialogtype == DIALOG_TYPE_INFO) {
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setPositiveButton(
							R.string.dialog_info_positivebutton_name, this)
					.create();
		} else if (dialogtype == DIALOG_TYPE_ERROR) {
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setPositiveButton(
							R.string.dialog_error_positivebutton_name, this)
					.create();
		} else if (dialogtype == DIALOG_TYPE_CONFIRM) {
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setPositiveButton(
							R.string.dialog_confirm_positivebutton_name, this)
					.setNegativeButton(
							R.string.dialog_confirm_negativebutton_name, this)
					.create();
		} else if (dialogtype == DIALOG_TYPE_USER_ID_MESSAGE) {
			// This type has no buttons, and since show() makes it non-cancelable below, only
			// dismiss() can close it.
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage).create();
			}else if (dialogtype == DIALOG_TYPE_USER_ID_PASSWORD ) {
			TextView uiTextView = new TextView(activity);
			uiTextView.setText(activity.getString(R.string.initialize_label_userid) + ":");
			this.uiEditText = new EditText(activity);
			// Prefills with the value given to setUserId(); when none was given, the field starts
			// empty.
			uiEditText.setText(ui);
			uiEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			uiEditText.setLines(1);
			uiEditText.setFilters(uiupFilter);
			uiEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			TextView upTextView = new TextView(activity);
			upTextView.setText(activity
					.getString(R.string.initialize_label_userpassword) + ":");
			this.upEditText = new EditText(activity);
			upEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			upEditText.requestFocus();
			upEditText.setLines(1);
			upEditText.setFilters(uiupFilter);
			upEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// Attached after the prefill above, so the prefilled text does not restart the timer.
			setStartScreenLockListner(uiEditText);
			setStartScreenLockListner(upEditText);
			this.userIdPasswordView = new LinearLayout(activity);
			// Orientation 1 is LinearLayout.VERTICAL, which stacks each label above its field.
			userIdPasswordView.setOrientation(1);
			userIdPasswordView.addView(uiTextView);
			userIdPasswordView.addView(uiEditText);
			userIdPasswordView.addView(upTextView);
			userIdPasswordView.addView(upEditText);

			// The autofill framework exists from API level 26, so these calls are skipped on older
			// devices.
			if (Build.VERSION.SDK_INT >= 26) {
			AutofillSetting.disableAutofill(userIdPasswordView);
			    AutofillSetting.removeAutofillFromMenu(uiEditText);
		        AutofillSetting.removeAutofillFromMenu(upEditText);
			}

			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setView(userIdPasswordView)
					.setPositiveButton(
							R.string.dialog_confirm_positivebutton_name, this)
					.setNegativeButton(
							R.string.dialog_confirm_negativebutton_name, this)
					.create();

		}else if (dialogtype == DIALOG_TYPE_LOG_PASSWORD) {
			// Login password field; unlike the fields above, it gets no length filter and no
			// single-line setting.
			this.upEditText = new EditText(activity);
			upEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			upEditText.requestFocus();
			upEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			setStartScreenLockListner(upEditText);
			if (Build.VERSION.SDK_INT >= 26) {
				AutofillSetting.disableAutofill(upEditText);
				AutofillSetting.removeAutofillFromMenu(upEditText);
			}
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setView(upEditText)
					.setPositiveButton(
							R.string.dialog_confirm_positivebutton_name, this)
					.setNegativeButton(
							R.string.dialog_confirm_negativebutton_name, this)
					.create();

		} else if (dialogtype == DIALOG_TYPE_CHANGE_USER_PASSWORD) {
			// Change-password form with four fields; it sets no message, only the title.
			TextView userID = new TextView(activity);
			userID.setText(activity.getString(R.string.change_password_label_userid) + ":");

			this.uiEditText = new EditText(activity);
			uiEditText.setText(ui);
			uiEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			uiEditText.setLines(1);
			uiEditText.setFilters(uiupFilter);
			uiEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			TextView bp = new TextView(activity);
			bp.setText(activity.getString(R.string.change_password_label_userpassword) + ":");

			this.upEditText = new EditText(activity);
			upEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			upEditText.requestFocus();
			upEditText.setLines(1);
			upEditText.setFilters(uiupFilter);
			upEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			TextView ap1 = new TextView(activity);
			ap1.setText(activity.getString(R.string.change_password_label_new_userpassword1) + ":");

			this.ap1EditText = new EditText(activity);
			ap1EditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ap1EditText.setLines(1);
			ap1EditText.setFilters(uiupFilter);
			ap1EditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			TextView ap2 = new TextView(activity);
			ap2.setText(activity.getString(R.string.change_password_label_new_userpassword2) + ":");

			this.ap2EditText = new EditText(activity);
			ap2EditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ap2EditText.setLines(1);
			ap2EditText.setFilters(uiupFilter);
			ap2EditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			setStartScreenLockListner(uiEditText);
			setStartScreenLockListner(upEditText);
			setStartScreenLockListner(ap1EditText);
			setStartScreenLockListner(ap2EditText);

			LinearLayout changeUserPasswordView = new LinearLayout(activity);
			changeUserPasswordView.setOrientation(1);
			changeUserPasswordView.addView(userID);
			changeUserPasswordView.addView(uiEditText);
			changeUserPasswordView.addView(bp);
			changeUserPasswordView.addView(upEditText);
			changeUserPasswordView.addView(ap1);
			changeUserPasswordView.addView(ap1EditText);
			changeUserPasswordView.addView(ap2);
			changeUserPasswordView.addView(ap2EditText);

			if (Build.VERSION.SDK_INT >= 26) {
			AutofillSetting.disableAutofill(changeUserPasswordView);
			    AutofillSetting.removeAutofillFromMenu(uiEditText);
		        AutofillSetting.removeAutofillFromMenu(upEditText);
		        AutofillSetting.removeAutofillFromMenu(ap1EditText);
		        AutofillSetting.removeAutofillFromMenu(ap2EditText);
			}

			alert = new AlertDialog.Builder(activity).setTitle(dialogtitle)
					.setView(changeUserPasswordView)
					.setPositiveButton(R.string.change_passward_label_change_button, this)
					.setNegativeButton(R.string.dialog_confirm_negativebutton_name, this).create();

		} else if (dialogtype == DIALOG_TYPE_IMEGE_EDIT) {
			alert = new AlertDialog.Builder(activity)
				.setTitle(dialogtitle)
				.setMessage(dialogmessage)
				.setPositiveButton(R.string.dialog_imageedit_positivebutton_name, this)
				.setNegativeButton(R.string.dialog_imageedit_negativebutton_name, this).create();
		} else if (dialogtype == DIALOG_TYPE_PRINTER_LIST) {
			// If no print object is found, the branch still goes on, but the checks below can no
			// longer report their codes to the page.
			BrotherPrint obj = PrintUtil.getBrotherPrintInstance(view);
			if( obj==null ){
				Log.e(TAG,
						"NO_OBJECT",
						"WebViewに対応するBrotherPrintクラスのインスタンスを取得出来ませんでした。");
			}

			//Bluetoothが利用不可
			if( ! BrotherPrint.isBluetoothSupported() ){
				String errMsg = activity.getString(R.string.error_msg8);
				Log.e(TAG, errMsg);
				if( obj!=null ){
					obj.jsCallback("96");
				}
				return;
			}

			//Bluetoothが無効
			if( ! BrotherPrint.isBluetoothEnable() ){
				String errMsg = activity.getString(R.string.error_msg1);
				Log.e(TAG, errMsg);
				if( obj!=null ){
					obj.jsCallback("93");
				}
				return;
			}

			final String[] printerList = BrotherPrint.getPrinterList();
			// プリンタがない時はエラーを表示する
			if (printerList == null) {
				String errMsg = activity.getString(R.string.error_msg2) + "（端末でBluetoothのペア設定を行う必要があります）";
				Log.e(TAG, errMsg);
				if( obj!=null ){
					obj.jsCallback("95");
				}
				return;
			}

			// Preselects the first entry, so pressing OK without touching the list yields
			// printerList[0]; with {"A","B"}, tapping the second row sets printer to "B".
			printer = printerList[0];

			alert = new AlertDialog.Builder(activity)
			.setTitle(dialogtitle)
			.setNegativeButton(R.string.dialog_confirm_negativebutton_name, this)	// Cancel
			.setPositiveButton(R.string.dialog_confirm_positivebutton_name, this)	// OK
			.setSingleChoiceItems(printerList, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					printer = printerList[which];
				}
			}).create();
		}
		else if (dialogtype == DIALOG_TYPE_CLIENT_CER_EXPIRED) {
			Log.e(TAG, "[msg] DIALOG_TYPE_CLIENT_CER_EXPIRED");

			CheckBox checkBox = new CheckBox(activity);
			checkBox.setText("以降は表示しない");
			checkBox.setChecked(false);
			checkBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox)v;
					// Follows the checkbox on each tap, so the saved value is the state at the
					// moment OK is pressed.
					cliCerExpiredFlag = checkBox.isChecked();
				}});

			alert = new AlertDialog.Builder(activity)
			.setTitle(dialogtitle)
			.setMessage(dialogmessage)
			.setView(checkBox)
			.setPositiveButton("OK",new DialogInterface.OnClickListener(){
				public void onClick(
						DialogInterface dialog, int which) {
					//選択状態保存
					String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
					try {
						// Any failure while saving is only logged; the dialog still closes.
						EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
						EMSharedPreference.EMEditer editor = sp.edit();
						editor.putBoolean("clientCerExpiredDialogViewFlag", cliCerExpiredFlag);
						editor.commit();
					} catch (Exception e) {
						Log.e(TAG,"DLOG0001", e.toString());
					}
				}
			}).create();
		}
		else if (dialogtype == DIALOG_TYPE_AES_KEY) {

			// Same layout as the login-password dialog; callers read the entry through
			// getUserPassword().
			this.upEditText = new EditText(activity);
			upEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			upEditText.requestFocus();
			upEditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			setStartScreenLockListner(upEditText);
			if (Build.VERSION.SDK_INT >= 26) {
				AutofillSetting.disableAutofill(upEditText);
				AutofillSetting.removeAutofillFromMenu(upEditText);
			}
			alert = new AlertDialog.Builder(activity)
			.setTitle(dialogtitle).setMessage(dialogmessage)
			.setView(upEditText)
			.setPositiveButton(R.string.dialog_confirm_positivebutton_name, this)
			.setNegativeButton(R.string.dialog_confirm_negativebutton_name, this)
			.create();
		}

		else if (dialogtype == DIALOG_TYPE_BARCODE_MULTI) {
			// Three buttons; the listener tells them apart by the which argument.
			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setPositiveButton(
							R.string.dialog_barcode_positivebutton_name, this)
					.setNegativeButton(
							R.string.dialog_barcode_negativebutton_name, this)
					.setNeutralButton(
							R.string.dialog_barcode_neutralbutton_name, this)
					.create();
		}
		else if (dialogtype == DIALOG_TYPE_CHANGE_CONNECT_ROUTING) {
			Log.e(TAG, "[msg] DIALOG_TYPE_CHANGE_CONNECT_ROUTING");
			String controllerName = null;
			String controllerNameChange = null;
			try {
				// The current controller name is read from the user-info preferences, with "" as
				// the default.
				EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(
						"SHAREDPREFERENCE_NAME_USERINFO");
				controllerName = sp.getString("controller", "");
			    // Reuses the text of the change field held by the activity's existing routing
			    // dialog, if it has one, so earlier input survives; otherwise the field starts
			    // from the stored name.
			    if ( ((WebViewActivity)activity).getChangeCRDialog().getChangeCREditText() != null) {
					controllerNameChange = ((WebViewActivity)activity).getChangeCRDialog().getChangeCREditText().getText().toString();
				} else {
					controllerNameChange = controllerName;
				}
			} catch (Exception e1) {
				// Any exception, for example from the cast, is only logged, and a name left null
				// leaves its field without prefill.
				Log.e(TAG,"DLOG0002", e1.toString());
			}
			// Trims the prefill to the same 256-character limit as the filter below; a
			// 300-character name keeps its first 256.
			if (controllerNameChange != null && controllerNameChange.length()>256) {
				controllerNameChange = controllerNameChange.substring(0, 256);
			}
			final InputFilter[] crFilter = new InputFilter[] {
					 new InputFilter.LengthFilter(256)
					};
			TextView cnTextView = new TextView(activity);
			cnTextView.setText(R.string.dialog_changeCR_connectedCR_name);
			connectedCREditText = new EditText(activity);
			connectedCREditText.setText(controllerName);
			connectedCREditText.setInputType(InputType.TYPE_CLASS_TEXT);
			connectedCREditText.setLines(1);
			connectedCREditText.setFilters(crFilter);
			// Removing the key listener makes the current-controller field read-only but still
			// selectable, and the gray text marks it as not editable.
			connectedCREditText.setKeyListener(null);
			connectedCREditText.setTextIsSelectable(true);
			connectedCREditText.setTextColor(Color.GRAY);
			connectedCREditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			TextView chTextView = new TextView(activity);
			chTextView.setText(R.string.dialog_changeCR_changedCR_name);
			changeCREditText = new EditText(activity);
			changeCREditText.setInputType(InputType.TYPE_CLASS_TEXT);
			changeCREditText.requestFocus();
			// Prefilled with the reused or stored name from above.
			changeCREditText.setText(controllerNameChange);
			changeCREditText.setLines(1);
			changeCREditText.setFilters(crFilter);
			changeCREditText.setImeOptions(EditorInfo.IME_ACTION_GO|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			setStartScreenLockListner(connectedCREditText);
			setStartScreenLockListner(changeCREditText);
			LinearLayout changeCRView = new LinearLayout(activity);
			changeCRView.setOrientation(1);
			changeCRView.addView(cnTextView);
			changeCRView.addView(connectedCREditText);
			changeCRView.addView(chTextView);
			changeCRView.addView(changeCREditText);

			if (Build.VERSION.SDK_INT >= 26) {
			AutofillSetting.disableAutofill(changeCRView);
			    AutofillSetting.removeAutofillFromMenu(connectedCREditText);
			    AutofillSetting.removeAutofillFromMenu(changeCREditText);
			}

			alert = new AlertDialog.Builder(activity)
					.setTitle(dialogtitle).setMessage(dialogmessage)
					.setView(changeCRView)
					.setPositiveButton(
							R.string.dialog_changeCR_positivebutton_name, this)
					.setNegativeButton(
							R.string.dialog_changeCR_negativebutton_name, this)
					.create();

		}else {
			// No dialog is built, and alert keeps its previous value.
			Log.e(TAG, "[msg] showDialog() invalid dialog type.");
			return;
		}

		Log.d(TAG, "[msg] showDialog() alert.show()");
		// ダイアログを表示
		if(dialogtype != DIALOG_TYPE_BARCODE_MULTI)
		{
			// The barcode dialog stays cancelable; a cancel does not go through onClick, so its
			// listener is not told.
			alert.setCancelable(false); // KEYCODE_BACKの無効化
		}

        // Routes every key event to onKey, which restarts the lock timer and swallows the search
        // key.
        alert.setOnKeyListener(this);

        // The long-click hook has to be installed on show, because the dialog's buttons exist only
        // once it is shown.
        if (PositiveButtonLongClick != null)
        	alert.setOnShowListener(PositiveButtonLongClick);

		//Dialogのdismiss時リスナー指定時の処理
		if(dismissListener!=null)
		{
			alert.setOnDismissListener(dismissListener);
		}

		alert.show();
	}

	/**
	 * Restarts the lock timer, then hands the press to the listener together with dialogid.
	 */
	public void onClick(final DialogInterface dialog, final int which) {
		Log.d(TAG, "[Called] onClick(dialog=" + dialog + " which=" + which
				+ ")");
		startScreenLock();
		Log.d(TAG, "[msg] onClick() listener=" + listener);
		if (listener != null) {
			(new Thread(new Runnable() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							listener.onDialogButtonClicked(dialog, which,
									dialogid);
						}
					});
				}
			})).start();
		}
	}

	/**
	 * Both key down and key up restart the timer.
	 */
	public boolean onKey(final DialogInterface dialog, int keyCode,
			KeyEvent event) {
		Log.d(TAG, "[Called] onKey(event=" + event + ")");
		startScreenLock();

        // A search key with repeat count 0 is consumed (true); repeats and every other key return
        // false, so the dialog handles them as usual.
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0)
            return true;
        else
            return false;

	}

	/**
	 * Restarts the screen-lock timer kept statically by KaisakuBrowserActivity; it does nothing
	 * when no timer exists.
	 */
	private void startScreenLock() {
		Log.d(TAG, "[Called] startScreenLock");
		if(KaisakuBrowserActivity.timerControler != null)
		{
			KaisakuBrowserActivity.timerControler.restart();
		}

	}

	/**
	 * Reads the live text of the user id field, which only the user id/password and
	 * change-password types build; otherwise it returns null.
	 */
	public String getUserId() {
		Log.d(TAG, "[Called] getUserId()");
		String ui = null;
		if (uiEditText != null) {
			ui = uiEditText.getText().toString();
		}
		return ui;
	}

	/**
	 * Sets only the prefill for the next show(); a field already on screen is not changed.
	 */
	public void setUserId( String id )
	{
		Log.d(TAG, "[Called] setUserId()");
		ui=id;
	}

	/**
	 * The password field is built by the user id/password, login password, change-password and AES
	 * key types.
	 */
	public String getUserPassword() {
		Log.d(TAG, "[Called] getUserPassword()");
		String up = null;
		if (upEditText != null) {
			up = upEditText.getText().toString();
		}
		return up;
	}

	/**
	 * Built only by the change-password dialog; comparing the two new entries is left to the
	 * caller.
	 */
	public String getNewUserPassword1() {
		Log.d(TAG, "[Called] getNewUserPassword1()");
		String up = null;
		if (ap1EditText != null) {
			up = ap1EditText.getText().toString();
		}
		return up;
	}

	public String getNewUserPassword2() {
		Log.d(TAG, "[Called] getNewUserPassword2()");
		String up = null;
		if (ap2EditText != null) {
			up = ap2EditText.getText().toString();
		}
		return up;
	}

	/**
	 * Closes the dialog from the latest show(); before any dialog is built it only logs.
	 */
	public void dismiss() {
		Log.d(TAG, "[Called] dismiss()");
		if( this.alert != null ) {
			this.alert.dismiss();
		} else {
			Log.i(TAG, "alert is null");
		}
	}

	/*
	 * 入力ボックスへの入力時/タッチ時に画面ロックのタイマーを再始動するようにイベント処理を設定する。
	 */
	public void setStartScreenLockListner(EditText view) {
        // Returning false leaves the touch unconsumed, so focus and cursor handling still happen.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                startScreenLock();
                return false;
            }
        });

        view.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each edit restarts the timer, including a setText() made after these listeners were
            // attached.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                startScreenLock();
            }
        });
    }

	/*
	 * ダイアログの正ボタンの長押しメッセージ
	 */
	public void setPositiveButtonLongClickMessage(final String message)
	{
		// Only stored here; it takes effect on the next show().
		this.PositiveButtonLongClick= new DialogInterface.OnShowListener() {
	        public void onShow(DialogInterface dialog) {
	            Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
	            positiveButton.setOnLongClickListener(new View.OnLongClickListener() {
	            	// Returning false leaves the long press unconsumed, so lifting the finger
	            	// afterwards still counts as a click on the button.
	            	public boolean onLongClick(View v) {
	            		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	                    return false;
	                }
	            });
	        }
	    };
	}

	/*
	 * コントローラ変更ダイアログコントロール呼び出しメソッド
	 */
	public EditText getChangeCREditText() {
		// The routing branch of show() reads this through the activity to carry earlier input into
		// a new routing dialog; it is null until a routing dialog has been built.
		return changeCREditText;
	}

	/*
	 * コントローラ変更ダイアログコントロール呼び出しメソッド
	 */
	public EditText getConnectedCREditText() {
		return connectedCREditText;
	}

	/*
	 * コントローラ変更ダイアログコントロール設定メソッド
	 */
	public void setChangeCREditText( EditText changedCREditText) {
		// Passing null makes the next routing dialog prefill from the stored controller name.
		changeCREditText = changedCREditText;
	}
}
