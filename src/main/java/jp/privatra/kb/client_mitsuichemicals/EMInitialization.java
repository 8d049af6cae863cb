/*
 * Runs the first-time registration screen, which collects a corporate ID and password, a user ID
 * and password, and a relay domain. On submit it checks connectivity and then, on a worker thread,
 * validates the input, asks the relay server for a manager domain, authenticates against the
 * manager server, and saves the returned domains, keys and flags in two named preference stores
 * before finishing with RESULT_OK. Failures arrive as AuthenticationException statuses that are
 * mapped to dialogs, and unclassified statuses count towards the INIT_COUNT_MAX limit. Form
 * enabling and the progress view go through helpers that post to the Handler when called off the
 * main thread, and dialog callbacks re-enable the form or finish with RESULT_ACOUNT_LOCK.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESCipherUserPassword;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.AuthenticationException;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectClient;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectManagerServerClient;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectRelayServerClient;
import jp.privatra.kb.client_mitsuichemicals.net.EMException;
import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.ClientCertificateActivity;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.HeaderUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

/**
 * 初回登録画面
 */
public class EMInitialization extends CommonActivity implements EMOnClickListener {
	/**ダイアログID：エラーダイアログ*/
	private static final int DIALOG_ID_ERROR = 2;
	/**ダイアログID：アプリ終了通知*/
	private static final int DIALOG_ID_APP_ALLFINISH = 3;
	/**ダイアログID：アカウントロック通知*/
	private static final int DIALOG_ID_ACCOUNT_LOCK = 5;
	/**ダイアログID：証明書情報・端末IDの表示 */
	public static final int DIALOG_ID_CLIENT_CER_INFO = 7;
	/**ダイアログ表示用データ：証明書確認用文字列 */
    private static final String CLIENT_CER_INFO_SHOW = "cert";
	/**ダイアログID：通信エラーダイアログ*/
	private static final int DIALOG_NOT_CONNECTED = 6;
	/** 初回登録の失敗上限回数 */
	private static final int INIT_COUNT_MAX = 10;
	/** 端末IDを受け取るIntentのExtraキー */
	public static final String INTENT_EXTRA_DATA_TERMINAL_ID = "terminal_id";
	/**アプリを終了させる場合（アカウントロック等）のRESULTコード*/
	public static final int RESULT_ACOUNT_LOCK = 9999;
	/** リモートURLスキーム:cid */
	private static final String REMOTE_URL_KEY_CID = "cid";
	/** リモートURLスキーム:cpass */
	private static final String REMOTE_URL_KEY_CPASS = "cpass";
	/** リモートURLスキーム:uid */
	private static final String REMOTE_URL_KEY_UID = "uid";
	/** リモートURLスキーム:upass */
	private static final String REMOTE_URL_KEY_UPASS = "upass";
	/** リモートURLスキーム:domain */
	private static final String REMOTE_URL_KEY_DOMAIN = "domain";

	/**ログ用のタグデータ定義*/
	private static final String TAG = "EMInitialization";

	/**このActivityのクラス変数を保持*/
	private EMInitialization activity = null;

	/**コーポレートIDを入力するためのTextView*/
	private TextView coidTextView = null;
	/**コーポレートパスワードを入力するためのTextView*/
	private TextView copasswordTextView = null;
	/**ユーザーIDを入力するためのTextView*/
	private TextView useridTextView = null;
	/**ユーザーパスワードを入力するためのTextView*/
	private TextView userpasswordTextView = null;
	/**ユーザーが通信先サーバーURLを入力するためのTextView*/
	private TextView relaydomainTextView = null;
	/**初回登録を送信するボタン*/
	private Button submitButton = null;
	/**UIスレッドへ処理を渡すHandlerを保持*/
	Handler handler = null;
	/** THREAD */
	Thread th = null;

	/**通信クラス変数を保持*/
	ConnectClient client = null;
	/**初回登録処理中かどうか*/
	private boolean isInitialization = false;

	/*画面の表示前に行う処理を記述*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate(savedInstanceState="+savedInstanceState+")");
		super.onCreate(savedInstanceState);

		// All setup runs only when isProcessKill() returns false; otherwise no layout, view
		// fields, handler or click listener are set up here.
		if (isProcessKill() == false) {
			PermissionUtil.requestNotificationPermission(this);
			PermissionUtil.requestExternalStoragePermission(this);

			// Keeps the soft keyboard from popping up when the screen opens, so the form shows
			// unobstructed.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// From Android O onward the layout is inflated by hand so that autofill can be
			// disabled on the view tree before it becomes the content view.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				setContentView(R.layout.initialization);
			} else {
				View view = getLayoutInflater().inflate(R.layout.initialization, null);
				AutofillSetting.disableAutofill(view);
				setContentView(view);
			}

			// The Handler is created on the main thread, so runnables posted to it from the worker
			// thread run on the UI thread; it must exist before any helper posts to it.
			handler = new Handler();
			// Lets the anonymous listener and thread classes pass this activity as both Context
			// and dialog listener.
			activity = this;
			try {
				coidTextView = (TextView)findViewById(R.id.initialize_label_coid);
				copasswordTextView = (TextView)findViewById(R.id.initialize_label_copassword);
				useridTextView = (TextView)findViewById(R.id.initialize_label_userid);
				userpasswordTextView = (TextView)findViewById(R.id.initialize_label_userpassword);
				relaydomainTextView = (TextView)findViewById(R.id.initialize_label_relay_domain);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AutofillSetting.removeAutofillFromMenu(coidTextView);
					AutofillSetting.removeAutofillFromMenu(copasswordTextView);
					AutofillSetting.removeAutofillFromMenu(useridTextView);
					AutofillSetting.removeAutofillFromMenu(userpasswordTextView);
					AutofillSetting.removeAutofillFromMenu(relaydomainTextView);
				}

				submitButton = (Button)findViewById(R.id.initialize_button_submit);
				submitButton.setOnClickListener(new View.OnClickListener() {
							/*Viewがクリックされた時の挙動(処理)を記述*/
							@Override
							public void onClick(final View v) {
								Log.d(TAG, "[Called] onClick(v="+v+")");

								//権限認証
								if(!PermissionUtil.requestExternalStoragePermission(activity)){
									return;
								}

								TerminalID.readTerminalID();

								//設定された接続ドメインを取得
								String checkID = relaydomainTextView.getText().toString();
								// Typing exactly "id" into the domain field shows the terminal ID
								// in a dialog instead of registering; a null or empty ID is
								// replaced by a fixed placeholder message.
								if (checkID != null && checkID.equals("id")) {
									String terminalID = TerminalID.readTerminalID();
									if (terminalID == null || terminalID.length() <= 0) {
										terminalID = "未登録です。";
									}

									// Uses DIALOG_ID_CLIENT_CER_INFO so that any button on this
									// dialog re-enables the form through onDialogButtonClicked.
									EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO, "端末ID", terminalID, 1);
									emDialog.postShowDialog();
									return;
								}

								//Web接続の有無。通信状態をチェック
								if(checkNetWorkConnected()) {
									//ProgressBarをonにする
									showProgressBar();
									th = new Thread() {
										@Override
										public void run() {
											Log.d(TAG, "run() in onclick()");
											try {
												// While this flag is true, onKeyDown swallows the
												// back key; the finally block clears it on every
												// exit path, including the early returns.
												isInitialization = true;
												// 登録する証明書情報を設定
												SslSocketFactory.setCerObj();
												String debugStr = relaydomainTextView.getText().toString();
												// A domain of "cert" shows the client certificate
												// info instead of registering, after the certificate
												// setup above has run.
												if (debugStr != null && debugStr.equals(CLIENT_CER_INFO_SHOW)) {
													showClientCerInfo();
													return;
												}
												//入力の正当性をチェック
												checkInput();
												//各入力項目を読み取り
												String ci = coidTextView.getText().toString();
												// checkInput lets both corporate fields be blank
												// together, so a blank ID or password is replaced by
												// the fixed default before use; the password is
												// hashed after this substitution.
												if (ci.length() == 0) {
													ci = "000000";
												}
												String cp = copasswordTextView.getText().toString();
												if (cp.length() == 0) {
													cp = "000000";
												}
												// Only the hash of the corporate password is sent,
												// to the manager server; the relay request does not
												// receive it.
												cp = HeaderUtil.makeHashString(cp);
												String ui = useridTextView.getText().toString();
												String userPassword = userpasswordTextView.getText().toString();
												String exPassword = "";
												// When the resource flag is set, the typed password
												// is split at the first delimiter. For example, with
												// a delimiter of "#", "pass#extra" gives "pass" as
												// the password and "extra" as exPassword.
												// substring(point + 1) assumes a one-character
												// delimiter, and input without the delimiter keeps
												// the whole text with an empty exPassword.
												if (getResources().getBoolean(R.bool.use_getinfo_in_password) == true) {
													final String originalInput = userPassword;

													// IDとパスワードの分離
													int point = originalInput.indexOf(activity.getString(R.string.getinfo_password_delimiter));
													if (point > -1) {
														userPassword = originalInput.substring(0, point);
														exPassword = originalInput.substring(point + 1);
													} else {
														userPassword = originalInput;
														exPassword = "";
													}
												}
												// Both the hash and the AES form are built from the
												// password part only, so any delimiter suffix never
												// reaches the servers.
												String up = HeaderUtil.makeHashString(userPassword);

												// ユーザーパスワードをAESで暗号化
												EMHAESCipherUserPassword cipher = new EMHAESCipherUserPassword();
												String aesup = cipher.encryptData(userPassword);

												String relaydomain = relaydomainTextView.getText().toString();
												// controllerdomain keeps the domain exactly as typed
												// and is stored as "controller", while relaydomain
												// may be replaced by the value the relay server
												// returns.
												String controllerdomain = relaydomain;

												// The terminal ID comes from the launching Intent's
												// extra and is null if the caller did not set it; it
												// is sent to both servers and seeds the media keys.
												String ti = getIntent().getStringExtra(INTENT_EXTRA_DATA_TERMINAL_ID);
												String managerdomain = null;
												client = new ConnectRelayServerClient(controllerdomain);
												Log.d(TAG, "ConnectRelayServerClient(controllerdomain)");
												ConnectRelayServerClient relayclient = (ConnectRelayServerClient)client;
												Log.d(TAG, "(ConnectRelayServerClient)client");
												// The version is read for the fixed package name
												// given here and sent with the first relay request.
												String appVer = getPackageManager().getPackageInfo("jp.privatra.kb.client_mitsuichemicals", PackageManager.GET_META_DATA).versionName;
												// If this request returns false, managerdomain stays
												// null and the status-3 exception below is thrown;
												// status 3 has no branch of its own, so it counts as
												// a failed attempt and shows the generic failure
												// message.
												if (relayclient.requestConnectionFirst(ci, ui, up, ti, aesup, appVer)) {
													managerdomain = relayclient.getManagerDomain();
													relaydomain = relayclient.getRelayDomain();
												}

												if (managerdomain == null || managerdomain.length() == 0) {
													throw new AuthenticationException("快作Managerサーバのドメインが取得できませんでした。", 3);
												}

												Log.d(TAG, "new ConnectManagerServerClient(managerdomain)");
												// The client field is replaced, so from here on it
												// refers to the manager-server client rather than
												// the relay client.
												client = new ConnectManagerServerClient(managerdomain);
												Log.d(TAG, "(ConnectManagerServerClient)client");
												ConnectManagerServerClient managerclient = (ConnectManagerServerClient) client;
												//認証実行
												if (managerclient.authentication(ci, cp, ui, up, ti, aesup)) {
													//コーポレートID、ユーザーID、relayドメイン、managerドメイン等を保存
													try {
														// The user-info store receives ci, ui, controller,
														// the registration flag and ep, and the other store
														// receives the relay and manager domains, e_afl,
														// upAESKey, the app version and code, and the media
														// key and IV; other code reads these by key name, so
														// the names must stay as they are.
														String sp_name_userInfo = "SHAREDPREFERENCE_NAME_USERINFO";
														EMSharedPreference sp_userInfo = SharedPreferencesManager.getSharedPreferences(sp_name_userInfo);
														EMSharedPreference.EMEditer editor_userInfo = sp_userInfo.edit();
														String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
														EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
														EMSharedPreference.EMEditer editor = sp.edit();
														// A null editor is turned into EMException, which
														// the catch below reports as a system error dialog.
														if (editor_userInfo != null && editor != null) {
															editor_userInfo.putString("ci", ci);
															editor_userInfo.putString("ui", ui);
															editor.putString("relay", relaydomain);
															editor.putString("manager", managerdomain);
															editor_userInfo.putString("controller", controllerdomain);
															//認証ダイアログの利用有無を保存
															editor.putBoolean("e_afl", managerclient.useAuthDialog());
															editor.putString("upAESKey", managerclient.getupAESKey());
															// 初回登録フラグ
															editor_userInfo.putBoolean("initizlize", true);
															// アプリバージョン保持
															PackageInfo packageInfo = getPackageManager().getPackageInfo("jp.privatra.kb.client_mitsuichemicals", PackageManager.GET_META_DATA);
															editor.putString("app_ver", packageInfo.versionName);
															editor.putInt("app_code", packageInfo.versionCode);
															// メディアデータ暗号化鍵保持
															editor.putString("mediadata_cryptokey", EMHAESMediaData.getMediaDataCryptoKey(ti, ui));
															editor.putString("mediadata_cryptoiv", EMHAESMediaData.getMediaDataCryptoIV(ti, ui));
															// ユーザID・パスワード情報連携オプション取扱時のみ2つ目のパスワードを保持
															if (getResources().getBoolean(R.bool.use_getinfo_in_password) == true) {
																editor_userInfo.putString("ep", exPassword);
															}
															// Both commits come after every put, so an exception
															// in any earlier step skips both of them.
															editor_userInfo.commit();
															editor.commit();
														} else {
															throw new EMException("system error: editor is null.");
														}
														hideProgressBar();
														// The form stays disabled on success because the
														// activity finishes right after setting RESULT_OK.
														changeMainViewEnable(false);
														//Intentを生成
														Intent intent = activity.getIntent();
														//resultコードを「OK」に設定
														setResult(RESULT_OK, intent);
														//このclassのインスタンスの動作を終了
														finish();
													} catch (Exception e) {
														// Any failure while saving shows the system error
														// dialog; because the form was disabled by
														// showProgressBar, it only becomes usable again
														// through that dialog's positive button.
														Log.e(TAG, "EMI0001", e.toString());
														hideProgressBar();
														EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "システムエラー", "アプリケーションを継続動作出来ないエラーが発生しました。", 2);
														d.postShowDialog();
														return;
													}
												} else {
													throw new InterruptedException();
												}
											} catch (InterruptedException e) {
												// This path is reached when authentication() returns
												// false; it re-enables the form directly because no
												// dialog is shown.
												Log.e(TAG, "EMI0002", "[msg] " + e.toString());
												//プログレスバーを終了
												hideProgressBar();
												changeMainViewEnable(true);
											} catch (AuthenticationException e) {
												//認証エラーが発生した場合
												Log.e(TAG, "EMI0003", "[msg] "+e.toString());
												//プログレスバーを終了
												hideProgressBar();
												//エラーの種類で分岐
												if (e.getStaus() == 1) {
													EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", e.getMessage(), 2);
													d.postShowDialog();
												} else if (e.getStaus() == 5) {
													EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "システムエラー", "サーバでエラーが発生しました。\n管理者に問い合わせて下さい。", 2);
													d.postShowDialog();
												} else if (e.getStaus() == 6) {
													// Status 6 is handed to AccountLock on a separate
													// thread and is not counted towards the failure
													// limit.
													Runnable r = new Runnable() {
														@Override
														public void run() {
															AccountLock accountLock = new AccountLock();
															accountLock.showAccountLockMessage();
														}
													};
													Thread thread = new Thread(r);
													thread.start();
												} else if (e.getStaus() == 7
														|| e.getStaus() == 15) {
													// Statuses 7 and 15 share one fixed message and,
													// like the other explicit statuses above, skip the
													// failure counter.
													EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "認証エラー", "ご利用の端末はサーバで利用許可されていない可能性があります。\n管理者に問い合わせて下さい。", 2);
													d.postShowDialog();
												} else if (e.getStaus() == 22) {
													EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", "ご利用の端末は、現在のサーバ環境ではご利用できません。サーバがご利用の端末のOSに対応していません。", 2);
													d.postShowDialog();
												} else if (e.getStaus() == 23) {
													EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", "初回登録IDの保存に失敗しました。\nもう一度やり直してください。", 2);
													d.postShowDialog();
												} else {
													//初回登録認証失敗回数を＋１
													Authentication authentication = Authentication.getAuthentication();
													boolean isContinue = authentication.setInitializationInputCount(INIT_COUNT_MAX);
													//失敗上限回数を超えなかった場合
													if (isContinue) {
														if (e.getStaus() == 16) {
															EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "認証エラー", "クライアント証明書が発行されていない可能性があります。\n管理者に問い合わせてください。", 2);
															d.postShowDialog();
														} else {
															String errorMassage = "初回登録に失敗しました。";
															// Statuses 9 to 13, 17, 18 and 21 each append their
															// own fixed code in parentheses; any other status
															// gets the bare failure message.
															if (e.getStaus() == 9) {
																errorMassage += "\n（KM04-001）";
															} else if (e.getStaus() == 10) {
																errorMassage += "\n（KM04-002）";
															} else if (e.getStaus() == 11) {
																errorMassage += "\n（KM04-003）";
															} else if (e.getStaus() == 12) {
																errorMassage += "\n（KM04-004）";
															} else if (e.getStaus() == 13) {
																errorMassage += "\n（KM04-005）";
															} else if (e.getStaus() == 17) {
																errorMassage += "\n（KM04-006）";
															} else if (e.getStaus() == 18) {
																errorMassage += "\n（KM04-007）";
															} else if (e.getStaus() == 21) {
																errorMassage += "\n（KM04-008）";
															}
															EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "登録失敗", errorMassage, 2);
															d.postShowDialog();
														}
													} else {
														//初回登録のリトライ回数を超えた場合
														EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_APP_ALLFINISH, "登録失敗", "初回登録の失敗上限回数を超えました。\n以後、アプリ起動が制限されます。", 2);
														d.postShowDialog();
													}
												}
											} catch (Exception e) {
												//その他エラーの場合
												Log.e(TAG, "EMI0004", "[msg] " + e.toString());
												//プログレスバーを終了
												hideProgressBar();
												//Dialogを表示する
												EMDialog d = new EMDialog(activity, handler, activity, DIALOG_ID_ERROR, "エラー", "サーバでエラーが発生しました。\n管理者に問い合わせてください。\n" + e.getMessage(), 1);
												d.postShowDialog();
											}finally{
												// Clears the back-key lock whether registration
												// succeeded, failed or returned early.
												isInitialization = false;
											}
										}
									};
									th.start();
								} else {
									//Dialogを表示する
									EMDialog dialog = new EMDialog(activity , handler, activity, DIALOG_NOT_CONNECTED, "接続エラー", "圏外のため通信できません。\n電波状況の良い場所でご利用下さい。", 1);
									dialog.postShowDialog();
								}
							}
						}
				);
			} catch (Exception e) {
				Log.e(TAG, "EMI0005", "[msg] "+e.toString());
			}
		}
	}

	/**
	 * 入力の正当性チェックを行う
	 * @throws AuthenticationException
	 */
	private void checkInput() throws AuthenticationException{
		Log.d(TAG, "[Called] checkInput()");

		int ci_len = coidTextView.getText().toString().length();
		int cp_len = copasswordTextView.getText().toString().length();

		// The corporate ID and password are all-or-nothing: both blank is accepted, and the
		// defaults are applied later, but if one is filled the other is required. For example, an
		// ID of "abc" with a blank password fails with the password field's message.
		if(ci_len != 0 || cp_len != 0) {
			//コーポレートIDとコーポレートパスワードは両方入力されていること
			if (ci_len == 0) {
				throw new AuthenticationException(getString(R.string.initialize_label_coid) + "が未入力です。", 1);
			} else if (cp_len == 0) {
				throw new AuthenticationException(getString(R.string.initialize_label_copassword)+ "が未入力です。", 1);
			}
		}
		// The user ID, user password and relay domain are always required, and the check order
		// decides which missing field is reported first.
		int ui_len = useridTextView.getText().toString().length();	//UID
		if (ui_len == 0) {
			throw new AuthenticationException(getString(R.string.initialize_label_userid)+ "が未入力です。", 1);
		}

		int up_len = userpasswordTextView.getText().toString().length();	//UPWD
		if (up_len == 0) {
			throw new AuthenticationException(getString(R.string.initialize_label_userpassword)+ "が未入力です。", 1);
		}

		int rd_len = relaydomainTextView.getText().length();		//Relayドメイン
		if(rd_len == 0){
			throw new AuthenticationException(getString(R.string.initialize_label_relay_domain)+ "が未入力です。", 1);
		}
	}

	/*
	 * ダイアログが表示された後で、ボタンが押された場合に呼ばれる（onClickされたボタンを示すwhich_buttonがある）
	 */
	@Override
	public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {
		Log.d(TAG, "[Called] onDialogButtonClicked(dialog="+dialog+", which="+which+", dialogid="+dialogid+")");
		// Routes by the dialog ID given when the EMDialog was created; IDs without a case, such as
		// DIALOG_NOT_CONNECTED, do nothing.
		switch (dialogid) {
			case DIALOG_ID_ERROR:
				// Only the positive button re-enables the form after an error, so dismissing the
				// dialog another way leaves the inputs locked.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					changeMainViewEnable(true);
				}
				break;
			case DIALOG_ID_CLIENT_CER_INFO:
				changeMainViewEnable(true);
				break;
			case DIALOG_ID_APP_ALLFINISH:
				// Reports RESULT_ACOUNT_LOCK regardless of which button was pressed, so the caller
				// can end the app after the failure limit is passed.
				setResult(RESULT_ACOUNT_LOCK, this.getIntent());
				finish();
				break;
			case DIALOG_ID_ACCOUNT_LOCK:
				// Unlike the failure-limit case, the account-lock result is set only for the
				// positive button.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = this.getIntent();
					setResult(RESULT_ACOUNT_LOCK, intent);
					finish();
				}
				break;
			default:
		}
	}

	/**
	 * プログレスバーを表示する。
	 */
	private void showProgressBar(){
		Log.d(TAG, "[Called] showProgressBar()");
		// Disables the form before the progress view appears, so nothing can be tapped in between.
		changeMainViewEnable(false);
		changeProgressBar(View.VISIBLE);
	}

	/**
	 * プログレスバーを非表示にする。
	 */
	private void hideProgressBar(){
		//プログレスバーを非表示
		Log.d(TAG, "[Called] showProgressBar()");
		// Only hides the progress view; callers choose whether to re-enable the form, and the
		// success path deliberately leaves it disabled.
		changeProgressBar(View.INVISIBLE);
	}

	/**
	 * このメソッドが呼び出されたスレッドがメインスレッドかを判定する<br/>
	 * @return boolean メインスレッドの場合true
	 */
	private boolean isCurrent(){

		Log.d(TAG, "[Called] isCurrent()");
		// Compares the calling thread with the main Looper's thread; helpers use this to decide
		// between touching views directly and posting to the Handler.
		return Thread.currentThread().equals(getMainLooper().getThread());
	}
	/**
	 * プログレスバーのステータスを変更<br/>
	 * メインスレッド以外から呼ばれた場合はHandler経由で変更する
	 * @param progressbar
	 */
	private void changeProgressBar(final int progressbar){
		Log.d(TAG, "[Called] changeProgressBar(progressbar="+progressbar+")");
		// On the main thread the visibility changes at once; from the worker thread it is posted
		// and applied later, in the order the posts were made.
		if(this.isCurrent()){
			EMInitialization.this.findViewById(R.id.progressview).setVisibility(progressbar);
		}else{
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "run() in changeProgressBar()");
					EMInitialization.this.findViewById(R.id.progressview).setVisibility(progressbar);
				}
			};
			this.handler.post(r);
		}
	}

	/**
	 * 画面上のViewの有効・無効を切り替える。メインスレッド以外から呼ばれた場合はHandler経由で行う
	 * @param mainview
	 */
	private void changeMainViewEnable(final boolean mainview){
		Log.d(TAG, "[Called] changeMainViewEnable(mainview="+mainview+")");
		// Same pattern as changeProgressBar, so a worker thread can call this safely after
		// showProgressBar or hideProgressBar.
		if(this.isCurrent()){
			this.changeViewEnable(mainview);
		}else{
			Runnable r = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "run() in changeMainViewEnable()");
					EMInitialization.this.changeViewEnable(mainview);
				}
			};
			this.handler.post(r);
		}
	}

	/**
	 * 初期画面に用意されたそれぞれのViewの有効化・無効化、ボタンの有効化・無効化の２つを
	 * ユーザーアクションのロックとして行う処理
	 * @param mainview boolean 有効化の場合true、無効化の場合false
	 */
	private void changeViewEnable(boolean mainview){
		Log.d(TAG, "[Called] changeViewEnable(mainview="+mainview+")");
		// Disables the container as well as each field and the button, because disabling a parent
		// does not disable its children.
		findViewById(R.id.mainview).setEnabled(mainview);
		this.coidTextView.setEnabled(mainview);
		this.copasswordTextView.setEnabled(mainview);
		this.useridTextView.setEnabled(mainview);
		this.userpasswordTextView.setEnabled(mainview);
		this.relaydomainTextView.setEnabled(mainview);
		this.submitButton.setEnabled(mainview);
	}

	/**
	 * 初回登録処理中は戻るボタンを無効にする。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "[Called] onKeyDown(keyCode="+keyCode+", event="+event+")");
		boolean bRet = false;
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// While registration is running the back key is consumed by returning true without
			// calling super, so the activity cannot be closed mid-request.
			if(isInitialization) {
				bRet = true;
			} else {
				bRet = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}

	/**
	 * データの通信状態をチェック
	 */
	private boolean checkNetWorkConnected() {
		Log.d(TAG, "[Called] checkNetWorkConnected()");

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which is reported as
		// not connected.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		boolean result = false;

		if (nInfo != null) {
			result = nInfo.isConnected();
		}

		return result;
	}

	/**
	 * リモートURLの値を各項目へセットする。
	 */
	@Override
	protected void onResume() {
		// Runs on every return to the foreground, so values from a remote URL fill the form again
		// each time the screen resumes.
		super.onResume();

		// SCHEME URLの抽出。値が存在する場合、各項目へセット。
		this.setRemoteURL();
	}

	/**
	 * SchemeURLを解析し、各項目にセットする
	 */
	private void setRemoteURL() {

		// The URL comes from a static getter on the base activity; a null or empty value leaves
		// the form unchanged.
		String resultURL = KaisakuBrowserBaseActivity.getRemoteURL();
		if (resultURL != null && resultURL.length() > 0) {
			// URLの精査
			this.checkRemoteURL(resultURL);
		}
	}

	/**
	 * URLの精査、設定を行う
	 * @param remoteURL
	 */
	private void checkRemoteURL(final String remoteURL) {

		// Lower-casing is used only for the scheme comparison; the query values are parsed from
		// the original string, so they keep their case.
		String url = remoteURL.toLowerCase();

		// schemeがリモートURLスキームの場合の処理
		String remoteURLScheme = this.activity.getString(R.string.remote_url_scheme) + "://";
		if (url.startsWith(remoteURLScheme)) {

			// The field updates run later from the Handler queue rather than directly inside
			// onResume.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// query itemを取得
						Uri uri = Uri.parse(remoteURL);
						String cid = uri.getQueryParameter(REMOTE_URL_KEY_CID);
						String cpass = uri.getQueryParameter(REMOTE_URL_KEY_CPASS);
						String uid = uri.getQueryParameter(REMOTE_URL_KEY_UID);
						String upass = uri.getQueryParameter(REMOTE_URL_KEY_UPASS);
						String domain = uri.getQueryParameter(REMOTE_URL_KEY_DOMAIN);

						// それぞれ項目の存在を判定し、セット
						if (cid != null) {
							coidTextView.setText(cid);
						}
						if (cpass != null) {
							copasswordTextView.setText(cpass);
						}
						if (uid != null) {
							useridTextView.setText(uid);
						}
						if (upass != null) {
							userpasswordTextView.setText(upass);
						}
						if (domain != null) {
							relaydomainTextView.setText(domain);
						}
					} catch(Exception e) {
						Log.e(TAG, "EMI0006", "[msg] "+e.toString());
					}
				}
			};
			// メインスレッドに処理を委譲する。
			this.handler.post(r);
		}
	}
	/**
	 * クライアント証明書情報を表示する
	 */
	private void showClientCerInfo() {
        //クライアント証明書が有効か否かのフラグ
        boolean cliCerValidFlag = true;
        //SharedPreferenceを取得
        String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(sp_name);
            // Defaults to true when the key is absent or the store cannot be read, so the
            // certificate info is shown unless it has been explicitly disabled.
            cliCerValidFlag = sp.getBoolean("clientCertificateEnable", cliCerValidFlag);
        } catch (Exception e) {
            Log.e(TAG, "EMI0007", e.toString());
        }
        // Called from the registration thread after showProgressBar, so the progress view must be
        // hidden here; the dialog's DIALOG_ID_CLIENT_CER_INFO case re-enables the form on any
        // button.
        hideProgressBar();
        if (cliCerValidFlag) {
            String message = ClientCertificateActivity.getClientCerInfo(activity);
            EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO, "証明書情報", message, 1);
            emDialog.postShowDialog();
        } else {
            EMDialog emDialog = new EMDialog(activity, handler, activity, DIALOG_ID_CLIENT_CER_INFO, "証明書情報", "現在この機能は利用できません。\n（クライアント認証が無効になっています）", 1);
            emDialog.postShowDialog();
        }
	}

}
