/*
 * Imports a password-protected client certificate file that reaches the app as a VIEW intent,
 * checks the password, and stores the certificate under a fixed name in the app's private files
 * directory. onCreate and onNewIntent record the intent's URI in the static intentUri. On API 23+
 * they also copy the content into KEY_STORE_TEMP through getClientCertificateTemp. The OK button
 * runs checkPassword, which reads the certificate through getInputStream, validates it with
 * SslSocketFactory, saves the password, writes KEY_STORE, deletes the downloaded original and
 * resets the expiry flags. Every outcome is an EMDialog whose button is routed by its id in
 * onDialogButtonClicked, and onDestroy clears the temp file and the shared static fields.
 */
package jp.privatra.kb.client_mitsuichemicals.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import jp.privatra.kb.client_mitsuichemicals.CommonActivity;
import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserBaseActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.TerminalID;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMDialog;
import jp.privatra.kb.client_mitsuichemicals.dialog.EMOnClickListener;
import jp.privatra.kb.client_mitsuichemicals.net.SslSocketFactory;
import jp.privatra.kb.client_mitsuichemicals.util.FileUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ClientCertificateActivity extends CommonActivity implements EMOnClickListener{

	private static final String TAG = "MailAttachTestActivity";
	
	private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	private static final String SP_NAME_USER_INFO = "SHAREDPREFERENCE_NAME_USERINFO";
	/**
	 * URL-decoded text of the data URI from the latest intent that carried one; static, so it
	 * outlives the instance and is read by getInputStream, checkPassword and
	 * checkCertificateExtension.
	 */
	private static String intentUri = null;
    /**
     * Only tested for null: getInputStream opens its own fresh stream on the temp file whenever
     * this is set, so a non-null value means the temp copy succeeded.
     */
    private static InputStream ccInputStream = null;		// Downloadフォルダ中のクライアント証明書のストリーム(Android6対応)
    /**
     * Display name captured at startup on API 23+; deleteDownloadCer uses it to rebuild the path
     * inside the public Downloads directory.
     */
    private static String ccFileName = null;							// スキャンしてダウンロードフォルダに保存されたクライアント証明書名(Android6対応)


	/**
	 * Ids are passed to EMDialog and come back as dialogid in onDialogButtonClicked, so each must
	 * stay distinct.
	 */
	private static final int DIALOG_ID_ERROR = 1;
	private static final int DIALOG_ID_ERROR_CLIENT_CER_PASSWORD = 2;
	private static final int DIALOG_ID_APP_REBOOT = 3;
	private static final int DIALOG_ID_TERMINAL_ID_ERROR = 4;
	private static final int DIALOG_ID_APP_SUCCESS = 5;
	private static final int DIALOG_ID_CLIENT_CERTIFICATE_IMPORT_ERROR = 6;
	private static final int DIALOG_ID_CLIENT_CER_INFO = 26;

	/**
	 * Stored certificate path is filesDir/clientCer/mobileplus.kmpcc; the _temp variant holds the
	 * copy made on API 23+ before the password is checked.
	 */
	public static final String KEY_STORE = "mobileplus.kmpcc";
	public static final String KEY_STORE_TEMP = "mobileplus.kmpcc_temp";
	public static final String KEY_STORE_FOLDER_NAME ="clientCer";
	public static final String KEY_STORE_FILE_NAME =    "mobileplus";
    /**
     * checkCertificateExtension compares the file name against this with a case-sensitive suffix
     * match.
     */
    public static final String KEY_STORE_EXT = "kmpcc";
    public static final String KEY_STORE_EXT_TEMP = "kmpcc_temp";

    
	private TextView cerpasswordTextView = null;
	private Button	cerpasswordOKButton = null;
	private Button	cerpasswordCancelButton = null;
	/**
	 * Self reference used by the anonymous listeners and runnables below.
	 */
	ClientCertificateActivity activity = null;
	/**
	 * Created on the UI thread in onCreate and handed to every EMDialog.
	 */
	private Handler handler = null;
	String action = Intent.ACTION_VIEW;

    private EMDialog emDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[Called] onCreate()");
		super.onCreate(savedInstanceState);

		// From API 26 the layout is inflated first so autofill can be turned off on its view tree
		// before it is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setContentView(R.layout.client_cer_pass);
		} else {
			View layout = getLayoutInflater().inflate(R.layout.client_cer_pass, null);
			AutofillSetting.disableAutofill(layout);
			setContentView(layout);
		}

		activity = this;
		handler = new Handler();


        try {

       	    	// SslSocketFactory gets the context before anything else here can reach it.
       	    	SslSocketFactory.setContext(activity);

        	    // Without a terminal ID only the error dialog is shown; its button returns to the
        	    // base activity.
        	    if (!existsTerminalID()) {
        	    	// 端末固有IDが取得できない場合。
        	        EMDialog d = new EMDialog(activity,
        	           handler,
        	           activity,
        	           DIALOG_ID_TERMINAL_ID_ERROR,
        	           "読み込みエラー",
        	           "端末固有IDが取得できませんでした。",
        	           1);
        	       d.postShowDialog();
        	    } else {
				// finish() only schedules the close, so the rest of onCreate still runs after
				// these redirects.
				if (!Authentication.isInitialization()) {
					startActivity(new Intent(this, KaisakuBrowserBaseActivity.class));
					finish();
				}
        	    	AccountLock accountLock = new AccountLock();
        	    	if (accountLock.isAccountLock()) {
        	    		startActivity(new Intent(this, KaisakuBrowserBaseActivity.class));
        	    		finish();
        	    	}

        	    	// Must run before the getSharedPreferences calls below.
        	    	SharedPreferencesManager.initialize(this);

        	    	EMSharedPreference sp = SharedPreferencesManager
								.getSharedPreferences(SP_NAME);
        	    	EMSharedPreference sp_userInfo = SharedPreferencesManager
								.getSharedPreferences(SP_NAME_USER_INFO);

				//クライアント証明書インポートOFFによる制御を追加。
				boolean cliCertificateEnable = sp.getBoolean("clientCertificateEnable", true);
				//認証済み（クライアント証明書認証無効の場合。）
				if( sp_userInfo.getBoolean("authentication_end",false) == true && cliCertificateEnable == false){
					emDialog = new EMDialog(
						activity,
						handler,
						activity,
						DIALOG_ID_CLIENT_CER_INFO,
						"証明書インポート",
						"現在この機能は利用できません。\n（"+ "クライアント認証が無効になっています）",
						1);
					emDialog.postShowDialog();
				}else{

        	    	Intent intent = getIntent();

        	    	if(intent != null){
						Uri uri = intent.getData();
						if(uri != null){
							// intentUriに、intentから設定されたuriのテキストを格納。
							intentUri = uri.toString();
						}
						intentUri = URLDecoder.decode(intentUri, "UTF-8").toString();
        	    	}

				cerpasswordTextView = (TextView) findViewById(R.id.initialize_label_client_cer_password);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AutofillSetting.removeAutofillFromMenu(cerpasswordTextView);
				}

				cerpasswordOKButton =(Button) findViewById(R.id.client_cer_ok_button);
	            cerpasswordCancelButton =(Button) findViewById(R.id.client_cer_cancel_button);

			    			// 登録ボタン押下時イベント
					cerpasswordOKButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
							// パスワード該当性チェック
	            				checkPassword();
					}
				});

	            // キャンセルボタン押下時イベント
				cerpasswordCancelButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.d(TAG,"onClick");
						// 第4画面を再表示する。
						startActivity(new Intent(activity, KaisakuBrowserBaseActivity.class));
						finish();
					}
				});
							// 証明書の拡張子が「kmpcc」でない場合、ダイアログを表示して退避ボタンを押下するまでアプリを終了しない
				if(!checkCertificateExtension()){
					emDialog = new EMDialog(activity,
								handler,
								activity,
								DIALOG_ID_CLIENT_CER_INFO,
								"証明書インポート",
								"この証明書は利用できません。",
								1);
					emDialog.postShowDialog();
				}
				    // Android6対応　
				    // 起動時に、証明書をアプリ内部StorageにコピーしてInputStreamとして保存し、
				    // そのプログラム実行中はそれを使いまわす。
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // getClientCertificateTemp closes the provider stream it is given and returns
                    // a stream on the temp copy, or null on failure.
                    Uri uri = getIntent().getData();
                    ccFileName = contentUriFilename(uri, OpenableColumns.DISPLAY_NAME );
                    ccInputStream = getClientCertificateTemp(getContentResolver().openInputStream(uri));
                }
			}
        	    }
        } catch (Exception e) {
			// Any failure, including decoding or copying, is only logged and leaves the screen
			// open.
			Log.e(TAG, "CCFA0001", e.toString());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if(intent != null){
			Uri uri = intent.getData();
			if(uri != null){
				// intentUriに、intentから設定されたuriのテキストを格納。
				intentUri = uri.toString();
			}
			try{
				// Caught separately so the temp copy below is still attempted when decoding fails.
				intentUri = URLDecoder.decode(intentUri, "UTF-8").toString();
			}catch(Exception e){
				Log.e(TAG, "CCFA0012", e.toString());
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				try{
					ccFileName = contentUriFilename(uri, OpenableColumns.DISPLAY_NAME );
					ccInputStream = getClientCertificateTemp(getContentResolver().openInputStream(uri));
				}catch(Exception e){
					Log.e(TAG, "CCFA0014", e.toString());
				}
			}

		}
	}


	/**
	 * 本アプリ起動時のIntentのURIにあるファイルをInputStreamとして取得する。
	 * @return そのURIにあるファイルのInputStream
	 */
	public InputStream getInputStream() {

		// Picks the source from intentUri: for content, the provider directly below API 23 or the
		// temp copy from 23; for file, the local path. Any other scheme yields null.
		InputStream inputStream = null;

		try {
			// Each call returns a new stream that the caller must close.
			Uri urip = Uri.parse(intentUri);

			// ContentProvider経由の場合
			if(urip.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				if(android.os.Build.VERSION.SDK_INT < 23) {
					inputStream = getContentResolver().openInputStream(urip);
				} else {
					if (ccInputStream != null) {
						inputStream = new FileInputStream(new File(getFilesDir().getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME + "/" + KEY_STORE_TEMP));
					}
				}
			} else if(urip.getScheme().equals("file")) {
				// file://で始まる場合(FileURL)

                File fileDownlod = new File(urip.toString().substring(7, urip.toString().length()));
		        String cerDownloadFilePath = fileDownlod.getPath();

				boolean fileDownlodisExists = fileDownlod.exists();
				// A missing file leaves the result null, which checkPassword reports as an import
				// failure.
				if(fileDownlodisExists){
			        File fileDownlodFile     = new File(cerDownloadFilePath);
			        inputStream = new FileInputStream(fileDownlodFile);
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "CCFA0002", e.toString());
		}

		return inputStream;
	}

	/**
	 * クライアント証明書をアプリ内部Storageの所定のディレクトリに保存
	 */

	private void getClientCertificate(){
		Log.d(TAG ,"getClientCertificate()");
		InputStream inputStream = null;
		FileOutputStream output = null;
		try{
			inputStream = getInputStream();
			if (null != inputStream) {
				try {
					// アプリ内部Storageのクライアント証明書格納ディレクトリを取得
					File fileApp = this.getFilesDir();

					File fileAppCer =   new File(fileApp.getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME);
					// ディレクトがない場合は、ディレクトリを作成
					fileAppCer.mkdir();
	                String cerAppStoragePath = fileAppCer.getPath() + "/" + KEY_STORE;

					Log.d(TAG, "certificateApplStoragePath:" + cerAppStoragePath);

					File cerFile = new File(cerAppStoragePath);
					// The old certificate is removed before the new copy is written.
					if(cerFile.exists()){
						cerFile.delete();
					}

	                // クライアント証明書をアプリ内部Storageの所定のディレクトリにコピー
	                output = new FileOutputStream(new File(cerAppStoragePath));
	                // Copies in BUF_SIZE chunks until read returns -1, e.g. a 10000-byte file is
	                // written as 4096, 4096 and 1808 bytes.
	                byte[] b = new byte[BUF_SIZE];
	                for (;;) {
	                    int readByte = inputStream.read(b);
	                    if (-1 == readByte) {
	                        break;
	                    }
	                    output.write(b, 0, readByte);
	                }
	                output.flush();
	                output.close();
	            } catch (Exception e) {
					// A copy failure is only logged; checkPassword continues with deleting the
					// download and resetting flags.
					Log.e(TAG, "CCFA0003", e.toString());
	            }
			}
		} finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != output) {
                    output.close();
                }
            } catch (Exception ioe) {
                Log.d(TAG, "FWE7" + ioe.toString());
            }
		}
	}

	    // Android6対応
	    // 一回、アプリ内部Storageにコピー後、コピー済みの証明書をストリームとして取り出す。
	    private InputStream getClientCertificateTemp(InputStream inputStream){
		    Log.d(TAG ,"getClientCertificateTemp()");

			FileOutputStream output = null;
			InputStream resultInputStream = null;
			try{
				if (null != inputStream) {
					try {
						// アプリ内部Storageのクライアント証明書格納ディレクトリを取得
						File fileApp = this.getFilesDir();

						File fileAppCer =   new File(fileApp.getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME);
						// ディレクトがない場合は、ディレクトリを作成
						fileAppCer.mkdir();
						String cerAppStoragePath = fileAppCer.getPath() + "/" + KEY_STORE_TEMP;

						Log.d(TAG, "certificateApplStoragePath:" + cerAppStoragePath);

						File cerFile = new File(cerAppStoragePath);
						if(cerFile.exists()){
							cerFile.delete();
						}

						// クライアント証明書をアプリ内部Storageの所定のディレクトリにコピー
						output = new FileOutputStream(new File(cerAppStoragePath));
						byte[] b = new byte[BUF_SIZE];
						for (;;) {
							int readByte = inputStream.read(b);
							if (-1 == readByte) {
								break;
							}
							output.write(b, 0, readByte);
						}
						output.flush();
						output.close();

						// ファイルをコピーして作成したKEY_STORE_TEMP名のファイルのストリームを返す。
						resultInputStream = new FileInputStream(cerFile);
						// The finally block still runs after this return, closing the source and
						// output but not the returned stream.
						return resultInputStream;
					} catch (Exception e) {
						Log.e(TAG, "CCFA0015", e.toString());
					}
				}
			} finally {
				try {
					if (null != inputStream) {
						inputStream.close();
					}
					if (null != output) {
						output.close();
					}
				} catch (Exception e) {
					 Log.d(TAG, "CCFA0016", e.toString());
				}
			}
		    return resultInputStream;
	    }

	    // Android6対応
		// クライアント証明書Tempファイルを内部Storage上のクライアント証明書ファイルとしてコピー取り出しする
		private void copyClientCertificate(){

			File fileApp = this.getFilesDir();

			File fileAppCer =   new File(fileApp.getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME);
			// クライアント証明書保存場所
			String cerAppStoragePath = fileAppCer.getPath() + "/" + KEY_STORE;
			// コピー元のクライアント証明書Temp保存場所
			String cerAppStorageTempPath = fileAppCer.getPath() + "/" + KEY_STORE_TEMP;

			File cerFileTemp = new File(cerAppStorageTempPath);
			if(cerFileTemp.exists()){
				// コピー先のファイルが存在する場合は、一度削除する。
				File cerFile = new File(cerAppStoragePath);
				// The target is deleted before copying, so a failed copy leaves no KEY_STORE file.
				if(cerFile.exists()){
					cerFile.delete();
				}

				// クライアント証明書Tempファイルを、クライアント証明書ファイルにコピー
				boolean copyresult = FileUtil.copyFile(cerAppStorageTempPath, cerAppStoragePath);
				if(!copyresult){
					Log.e(TAG, "CCFA0018", "copyClientCertificate error");
				}
			}else{
				Log.e(TAG, "CCFA0019", "cerFileTemp not exists");
			}
		}

		/**
		 * クライアント証明書をダウンロードフォルダから削除
		 */
		private void deleteDownloadCer(Uri urlp) {
	        Log.d(TAG, "deleteDownloadCer");
	        try {
	        	// ContentProvider経由の場合
	        	if (ContentResolver.SCHEME_CONTENT.equals(urlp.getScheme())) {
	                Log.d(TAG, "content:" + urlp);

	        		// ダウンロードフォルダ取得
	                File fileDownlod = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	        		String fileName;
	        		// Android5以下の場合
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						fileName = contentUriFilename(urlp, OpenableColumns.DISPLAY_NAME);
					} else {
						// Android6以上の場合
						fileName = ccFileName;
					}
					Log.d(TAG, "cccfileName:" + fileName);

	       	        String cerDownloadFilePath = fileDownlod.getPath() + "/" + fileName;
	    	        File cerDownloadFile = new File(cerDownloadFilePath);
	    	    	// The containment check keeps a display name such as ../x from resolving
	    	    	// outside Downloads. Its IOException is caught below.
	    	    	if(isInsideDirectory(fileDownlod, cerDownloadFile) && cerDownloadFile.exists()) {
	    	    		Log.d(TAG, "ccc存在！");
	                    boolean bln = cerDownloadFile.delete();
	                    Log.d(TAG, "cccbln : " + bln);
	    	    	}else{
	    	    		Log.d(TAG, "ccc存在していない");
	    	    	}
	            // ファイルURL経由の場合
	        	} else {
	                Log.d(TAG, "file:" + urlp.toString().substring(7, urlp.toString().length()));
	    	        File cerDownloadFile = new File(urlp.toString().substring(7, urlp.toString().length()));
	    	    	if(cerDownloadFile.exists()) {
	    	    		Log.d(TAG, "存在！");
	                    boolean bln = cerDownloadFile.delete();
	                    Log.d(TAG, "bln : " + bln);
	    	    	}else{
	    	    		Log.d(TAG, "存在していない");
	    	    	}
	        	}
	        } catch (Exception e) {
				Log.e(TAG, "CCFA0004", e.toString());
	        }
		}

	/**
	 * ファイルが指定ディレクトリ配下にあるかを確認する。
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * content URIからファイル名取得
	 */
	private String contentUriFilename(Uri uri, String columnName ){
		String fileName = "";
		try {
			Cursor cursor = getApplicationContext().getContentResolver().query(uri, new String[] {columnName}, null, null, null );
			cursor.moveToFirst();
			fileName = cursor.getString(cursor.getColumnIndexOrThrow(columnName));

		} catch (Exception e) {
			Log.e(TAG, "CCFA0005", e.toString());
		}
		return fileName;
	}

	/**
	 * 入力パスワードがクライアント証明書と一致しているかを確認する。
	 * 一致している場合、以下の処理を行う。
	 * 		・パスワードを保存。
	 * 		・クライアント証明書をアプリ内部Storageのクライアント証明書格納ディレクトリへ保存。
	 * 		・クライアント証明書をダウンロードフォルダから削除。
	 * 		・SharedPreferenceのクライアント証明書更新日時フラグを更新。
	 * 一致していない場合、エラーダイアログを表示。
	 */

	private void checkPassword(){
		Log.d(TAG, "checkPassword");

		InputStream inputStream = null;

		try{
			// 入力パスワードを取得
			String inputPassword = cerpasswordTextView.getText().toString();

			Uri urip = Uri.parse(intentUri);

			// クライアント証明書の入力ストリームを取得する

			inputStream = getInputStream();

			// クライアント証明書のパスワード該当性を確認する。
			boolean passwdRight =  SslSocketFactory.checkClientCertificatePassword(inputPassword, inputStream);
			Log.d(TAG,"passwdRight:" + passwdRight);
			if(passwdRight){

				EMSharedPreference sp_userInfo= SharedPreferencesManager.getSharedPreferences(SP_NAME_USER_INFO);
				EMSharedPreference sp= SharedPreferencesManager.getSharedPreferences(SP_NAME);

				EMSharedPreference.EMEditer editor = sp.edit();	// SharedPreferences用

				EMSharedPreference.EMEditer userInfoEditor = sp_userInfo.edit();

				// パスワードを保存
				userInfoEditor.putString("clientCerPasswd", inputPassword);
				// The password is committed before the certificate is stored.
				userInfoEditor.commit();

			    // Android6未満対応　アプリ内部Storageのクライアント証明書格納ディレクトリにクライアント証明書を保存。
				if(android.os.Build.VERSION.SDK_INT < 23){
				    //クライアント証明書をアプリ内部Storageのクライアント証明書格納ディレクトリに保存
				    getClientCertificate();
				}
				// Android6対応　アプリ内部StorageのTemp証明書をクライアント証明書としてアプリ内部Storageのクライアント証明書格納ディレクトリに保存。
				else {
					copyClientCertificate();
				}

				// クライアント証明書をダウンロードフォルダから削除
				deleteDownloadCer(urip);

				// SharedPreferenceのクライアント証明書更新日フラグを更新
				editor.putBoolean("clientCerExpiredDialogViewFlag", false);
				// 証明書の有効期限が切れた場合のアラーム表示日を空にする。
				editor.putString("clientCerExpiredDialogShowDay", "");
				// Clearing these lets the expiry warning be shown again for the new certificate.
				editor.commit();

				// 認証済みかどうかで表示するダイアログを切り替える
				boolean authentication_end = sp_userInfo.getBoolean("authentication_end",false);
				// Not yet authenticated gives the completion dialog; already authenticated gives
				// the restart notice. Both buttons return to the base activity.
				if(authentication_end == false){
				// Each dialog is built on a new background thread and shown through postShowDialog
				// with the UI handler.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						EMDialog d = new EMDialog(activity,
							handler,
							activity,
							DIALOG_ID_APP_SUCCESS,
							"証明書インポート",
							"クライアント証明書のインポートが完了しました。",
							1);
						d.postShowDialog();
					}
					};
					Thread t = new Thread(r);
			    	t.start();
				}else{
				Runnable r = new Runnable() {
					@Override
					public void run() {
						EMDialog d = new EMDialog(activity,
									handler,
									activity,
									DIALOG_ID_APP_REBOOT,
									"証明書インポート",
									"クライアント証明書の変更を反映するには、アプリの再起動が必要です。",
									1);
						d.postShowDialog();
					}
					};
					Thread t = new Thread(r);
			    		t.start();
				}
			}else{
				// クライアント証明書のパスワードが該当しない場合
				if(inputStream == null){
					Runnable r = new Runnable() {
						@Override
						public void run() {
							EMDialog d = new EMDialog(activity,
										handler,
										activity,
										DIALOG_ID_CLIENT_CERTIFICATE_IMPORT_ERROR,
										"証明書インポート",
										"証明書の取り込みに失敗しました。\nもう一度やり直してください。",
										1);

							d.postShowDialog();
						}
					};
						Thread t = new Thread(r);
					t.start();
				}else{
					// This dialog's button does nothing, so the user stays on the screen to retry
					// the password.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							EMDialog d = new EMDialog(activity,
										handler,
										activity,
										DIALOG_ID_ERROR_CLIENT_CER_PASSWORD,
										"証明書インポート",
										"証明書の復号に失敗しました。\n" +
										"（パスワードが異なっている可能性があります）",
										2);

							d.postShowDialog();
						}
					};
					Thread t = new Thread(r);
					t.start();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "CCFA0006", e.toString());

		}finally{
			// Closes only the stream used for the check; getClientCertificate opens and closes its
			// own.
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "CCFA0011", e.toString());
			}
		}
	}

	/**
	 * Routes by dialogid alone; the which argument is only logged.
	 */
	@Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, int dialogid) {

		Log.d(TAG, "onDialogButtonClicked" + which + ":" + dialogid);
    	switch(dialogid){
    	case DIALOG_ID_ERROR_CLIENT_CER_PASSWORD:
    		Log.d(TAG, "[Called] DIALOG_ID_ERROR_CLIENT_CER_PASSWORD");
    		break;
    	case DIALOG_ID_APP_SUCCESS:
    	case DIALOG_ID_APP_REBOOT:
    		Log.d(TAG, "[Called] DIALOG_ID_APP_REBOOT");
    		// 第4画面を再表示する。
    		startActivity(new Intent( this,KaisakuBrowserBaseActivity.class));
    		finish();
    		break;
    	case DIALOG_ID_TERMINAL_ID_ERROR:
    		Log.d(TAG, "[Called] DIALOG_ID_TERMINAL_ID_ERROR");
    		startActivity(new Intent( this,KaisakuBrowserBaseActivity.class));
    		finish();
    		break;
    	case DIALOG_ID_CLIENT_CERTIFICATE_IMPORT_ERROR:
    		Log.d(TAG, "[Called] DIALOG_ID_CLIENT_CERTIFICATE_IMPORT_ERROR");
    		startActivity(new Intent( this,KaisakuBrowserBaseActivity.class));
    		finish();
    		break;
    	// Used for both the disabled-import and bad-extension notices: closes this screen and
    	// sends the task to the background.
    	case DIALOG_ID_CLIENT_CER_INFO:
    		Log.d(TAG, "[Called] DIALOG_ID_CLIENT_CER_INFO");
    		this.finish();
    	   	moveTaskToBack(true);
    		break;
    	}
	}

	/**
	 * Chunk size for both file copy loops.
	 */
	static final int BUF_SIZE = 4096;

	@Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // 画面終了時にアプリ内部Storageの所定のディレクトリにあるtemp証明書を削除。
		deleteAppCerTemp(activity);

        ccFileName = null;
        ccInputStream = null;
    }

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}
	
	
	/**
	 * Reads the first alias in SslSocketFactory's keystore and the first certificate of its chain,
	 * and returns three "title : value" lines. Returns a notice when there is no keystore, or ""
	 * on any error.
	 */
	public static String getClientCerInfo(Context context) {
		Log.d(TAG ,"getClientCerInfo()");
	    String cerInfo = "";

	    try{
			KeyStore keyStore = SslSocketFactory.getKeyStore();
			if(keyStore != null){
				Enumeration<String> enum1 = keyStore.aliases();
				String alias = enum1.nextElement();
				X509Certificate certificate = (X509Certificate) keyStore.getCertificateChain(alias)[0];

				// 表示用の日付フォーマット
				SimpleDateFormat writeDateFormat = new SimpleDateFormat("yyyy'年'MM'月'dd'日' HH:mm:ss", Locale.getDefault());

				// クライアント証明書情報
				String[] cerInfoTitle = new String[3];
				String[] cerInfValue = new String[3];

				cerInfoTitle[0] = "シリアル番号";
				cerInfoTitle[1] = "有効期限の開始";
				cerInfoTitle[2] = "有効期限の終了";

				// BigInteger.longValue keeps only the low 64 bits, e.g. serial 31 shows as 1f.
				cerInfValue[0] =Long.toHexString(certificate.getSerialNumber().longValue());
				// Dates use the default locale and time zone in a yyyy年MM月dd日 HH:mm:ss pattern.
				cerInfValue[1] = writeDateFormat.format(certificate.getNotBefore());
				cerInfValue[2] = writeDateFormat.format(certificate.getNotAfter());

				for (int i=0;i<cerInfoTitle.length;i++){
					cerInfo = cerInfo + cerInfoTitle[i] + " : " + cerInfValue[i] +"\n";
				}
			}else{
				cerInfo = "クライアント証明書が存在しません。";
			}

		} catch (Exception e) {
	    	Log.e(TAG, "CCFA0007", e.toString());
		}

	    return cerInfo;

	}
	
	
	// クライアント証明書の有効期限の終了日を返す。
	public Date getClientCerExpiredDate(Context context) {
		Log.d(TAG ,"getClientCerExpiredDate()");
	    Date clientCerExpiredDate = null;

	    try{
			KeyStore keyStore = SslSocketFactory.getKeyStore();
			if(keyStore != null){
				Enumeration<String> enum1 = keyStore.aliases();
				String alias = enum1.nextElement();
				X509Certificate certificate = (X509Certificate) keyStore.getCertificateChain(alias)[0];


				// クライアント証明書有効期限の終了日を取得
				clientCerExpiredDate = certificate.getNotAfter();
			}else{
				Log.d(TAG ,"存在していない");
			}

		} catch (Exception e) {
			 Log.e(TAG, "CCFA0008", e.toString());
		}

	    return clientCerExpiredDate;

	}
	
	

	/**
	 * アプリ内Storageにある所定のディレクトリにあるクライアント証明書を削除する。
	 */
	public static void deleteAppCer(Context con) {
        Log.d(TAG, "deleteAppCer()");
        
        try{
            //アプリ内ディレクトリからクライアント証明書を削除
            File cerfileDir = new File(con.getFilesDir().getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME);
            String cerfilePath = cerfileDir.getPath() + "/" + KEY_STORE;        
            File cerfile = new File(cerfilePath);
	    	if(cerfile.exists()) {
	    		boolean bln = cerfile.delete();
	    		Log.d(TAG, "bln : " + bln);
	    	}
        } catch (Exception e) {
            Log.e(TAG, "CCFA0009", e.toString());
        }
	}

	/**
	 * アプリ内Storageにある所定のディレクトリにあるtemp証明書を削除する。
	 */
	private void deleteAppCerTemp(Context con) {
		Log.d(TAG, "deleteAppCerTemp()");

		try{
			// アプリ内部Storageの所定のディレクトリにあるtemp証明書を削除。
			File cerfileDir = new File(con.getFilesDir().getAbsolutePath() + "/" + KEY_STORE_FOLDER_NAME);
			String cerfilePath = cerfileDir.getPath() + "/" + KEY_STORE_TEMP;
			File cerfile = new File(cerfilePath);

			if(cerfile.exists()) {
				boolean bln = cerfile.delete();
				Log.d(TAG, "bln : " + bln);
			}
		} catch (Exception e) {
			Log.e(TAG, "CCFA0017", e.toString());
		}
	}

	/**
	 *  端末固有IDが存在するかを確認する。
	 *
	 */
	private boolean existsTerminalID(){
		Log.d(TAG ,"existsTerminalID()");
	    boolean isTID = true;

	    try{
			if (!SharedPreferencesManager.existTerminalId()) {
			    // 端末固有IDの取得
			    TerminalID ti = new TerminalID(activity);
			    String id = ti.getTerminalID();
			    if(id == null || id.length() == 0) {
			         isTID = false;
			    }else{
			         SharedPreferencesManager.setSubScriberID(id);
			    }
	        }
		} catch (Exception e) {
			Log.e(TAG, "CCFA0010", e.toString());
		}

	    return isTID;
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");
		/* 戻るボタン押下時の動作 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
	 *クライアント証明書の拡張子を確認する。
	 *
	 */
    private boolean checkCertificateExtension(){
    	boolean isOK = true;
		String filePath = "";

    	if(Build.VERSION.SDK_INT > 14){

		try {
			Uri urip = Uri.parse(intentUri);

			// Gmail経由の場合はIntentのURIをそのまま使う
			if("com.google.android.gm.sapi".equalsIgnoreCase(urip.getHost())){
				// For that host the raw, undecoded URI from the starting intent is queried instead
				// of the decoded intentUri.
				urip = getIntent().getData();
			}

			if(urip.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				ContentResolver contentResolver = getContentResolver();
				String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
				Cursor cursor = contentResolver.query(urip, projection, null, null, null);
				if (cursor != null) {
				    cursor.moveToFirst();
				    // The projection has one column, so index 0 is the display name.
				    filePath = cursor.getString(0);
				    cursor.close();
				}
			}else if(urip.getScheme().equals("file")){
				filePath = urip.getPath();
			}

		} catch (Exception e) {
			Log.e(TAG, "CCFA0013", e.toString());
		}
		isOK = filePath.endsWith(KEY_STORE_EXT);
	}
		return isOK;
    }
}
