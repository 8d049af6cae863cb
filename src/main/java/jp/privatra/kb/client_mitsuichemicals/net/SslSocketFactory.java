/*
 * Builds and caches a process-wide SSLSocketFactory that presents a client certificate read from a
 * PKCS12 key store in the clientCer folder under the app's files directory. setContext must run
 * first, because the file lookups go through the stored Context. setCerObj then builds the factory
 * through getSSLSocketFactory and keeps it for getCerObj, and deleteCerObj drops both the factory
 * and the loaded key store. Failures are logged and returned as null or false rather than thrown.
 * checkClientCertificatePassword lets a caller test a candidate store and password before anything
 * is saved.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class SslSocketFactory {
    /** TAG */
    private static final String TAG = "SslSocketFactory";

    /* 定数・変数 */
    // SSLバージョン
    private static final String SSL_VERSION = "TLS";
    // キーストアタイプ
    public static final String KEYSTORE_TYPE = "PKCS12";
    // キーファイル名
    private static final String KEY_STORE = "mobileplus.kmpcc";
    // キーファイルの拡張子
    private static final String KEY_STORE_EXT = "kmpcc";
    // キーファイル名(拡張子なし)
    private static final String KEY_STORE_FILE_NAME = "mobileplus";
    // キーファイルを格納するフォルダ名
    private static final String KEY_STORE_FOLDER_NAME = "clientCer";

    /**
     * Both fields are shared by all callers; cerObj stays null until setCerObj gets a factory, and
     * keyStore is replaced each time getSSLSocketFactory finds a certificate file.
     */
    private static SSLSocketFactory cerObj = null;
    private static KeyStore keyStore = null;

    // アプリケーションコンテキスト
    private static Context context;

    // 設定を格納するSharedPreferences名
    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

    /**
     * All state is static, so an instance adds nothing; callers use the static methods.
     */
    public SslSocketFactory() {
        Log.d(TAG, "SslSocketFactory");
        // なにもしない
    }

    // 保持しているSSLSocketFactoryを返し、生成されていない場合はnullを返す
    public static SSLSocketFactory getCerObj() {
        Log.d(TAG, "getCerObj");
        return cerObj;
    }

    // SSLSocketFactoryを生成して保持する
    public static void setCerObj() {
        Log.d(TAG, "setCerObj");
        // Rebuilds the factory on every call, reading the file and password again; when the
        // certificate is disabled, absent or fails to load, the cached value becomes null.
        SslSocketFactory.cerObj = getSSLSocketFactory();
    }

    // 保持しているSSLSocketFactoryとKeyストアをnullにする
    public static void deleteCerObj() {
        Log.d(TAG, "deleteCerObj");
        SslSocketFactory.cerObj = null;
        SslSocketFactory.keyStore = null;
    }

    // Keyストアを返す。Keyストアがまだ生成されていない場合はnullを返す。
    public static KeyStore getKeyStore() {
        Log.d(TAG, "getKeyStore");
        return keyStore;
    }

    /*******************************************************************************
     * クライアント証明書のチェック
     * 
     * @param passwd
     *          クライアント証明書のパスワード
     * @param inputStream
     *          クライアント証明書の入力ストリーム
     * @return 有効であることを示すビット
     */
    public static boolean checkClientCertificatePassword(String passwd, InputStream inputStream) {
        Log.d(TAG, "checkClientCertificatePassword");
        boolean isSuccess = false;
        if (inputStream != null) {
            try {
                // A null passwd throws here and, like a wrong password or a damaged store, ends in
                // the catch with a false result.
                char[] passwdchars = passwd.toCharArray();
                KeyManagerFactory km_keyFactory;
                KeyStore km_keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                km_keystore.load(inputStream, passwdchars);
                // Initialising the key manager also needs the private keys to open with the same
                // password, so a store whose keys use another password is rejected even after load
                // succeeds.
                km_keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                km_keyFactory.init(km_keystore, passwdchars);
                isSuccess = true;
            } catch (Exception ex) {
                Log.e(TAG, "SSLF0001", ex.toString());
            }
        }
        return isSuccess;
    }

    public static boolean existsCertificateFile() {
        boolean result = false;
        try {
            // context must have been set through setContext; when it is null the exception is
            // caught and false is returned.
            String filePath = context.getFilesDir().getAbsolutePath();
            File certificateFile = new File(filePath + "/" + KEY_STORE_FOLDER_NAME + "/" + KEY_STORE);
            result = certificateFile.exists();
        } catch (Exception e) {
            Log.e(TAG, "SSLF0003", e.toString());
        }
        return result;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        Log.d(TAG, "getSSLSocketFactory");
        SSLSocketFactory sslSocketFactory = null;
        try {
            EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
            EMSharedPreference sp_userInfo = SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_USERINFO");
            // With no saved value the client certificate counts as enabled.
            boolean isSetClientCerEnable = sp.getBoolean("clientCertificateEnable", true);
            if(isSetClientCerEnable) {
                // アプリ領域に配置されたKeyStoreからSSLSocketFactoryを生成する。
                Context context = SslSocketFactory.getContext();
                File fileApp = context.getFilesDir();
                // アプリのFilesディレクトリ/clientCer/のパス
                File fileAppCer = new File(fileApp.getAbsolutePath() + "/" +KEY_STORE_FOLDER_NAME);
                // Creates the folder on first use so the certificate can be placed there later;
                // the result of mkdir is not checked.
                if (! fileAppCer.exists()) {
                    fileAppCer.mkdir();
                }
                // アプリのFilesディレクトリ/clientCer/mobileplus.kmpccのパス
                String certificateAppStoragePath = fileAppCer + "/" + KEY_STORE;
                File certificateFile = new File(certificateAppStoragePath);
                if (certificateFile.exists()) {
                    // The password comes from the user-info preferences; if it was never saved,
                    // toCharArray throws and the catch makes the method return null.
                    char[] passwdchars = sp_userInfo.getString("clientCerPasswd", null).toCharArray();
                    keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(new FileInputStream(certificateAppStoragePath), passwdchars);
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(keyStore, passwdchars);
                    // サーバー証明書はシステム標準の信頼ストアで検証する
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null key store makes the trust manager use the platform's default trusted
                    // certificates.
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] transManagers = trustManagerFactory.getTrustManagers();
                    SSLContext sslContext = SSLContext.getInstance(SSL_VERSION);
                    // A null SecureRandom lets the provider choose its default source.
                    sslContext.init(keyManagerFactory.getKeyManagers(), transManagers, null);

                    sslSocketFactory = sslContext.getSocketFactory();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "SSLF0002", ex.toString());
        }
        return sslSocketFactory;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        SslSocketFactory.context = context;
    }

    /*******************************************************************************
     * 拡張子取得
     * 
     * @param filePath
     *          ファイル名
     * @return 拡張子（拡張子がない場合はファイル名）
     */
    public static String getSuffix(String filePath) {
        // Takes the text after the last dot anywhere in the string, e.g. "store.p12" gives "p12"
        // and "a.b/c" gives "b/c"; with no dot the input comes back unchanged, and null gives
        // null.
        String suffix = filePath;
        // 拡張子があれば抽出し、なければファイル名をそのまま返す
        if (filePath != null) {
            int point = filePath.lastIndexOf(".");
            if (point != -1) {
                suffix = filePath.substring(point + 1);
            }
        }
        return suffix;
    }

}
