/*
 * Entry activity that routes each launch intent. A data URI starting with "content" or ending in
 * ".kmpcc" goes to ClientCertificateActivity. Any other URI is kept in a static field for the
 * browser screen to take once through getRemoteURL, and KaisakuBrowserActivity is started. On each
 * start, the current intent is checked for a KAISAKU_PUSH notification tap, whose function code
 * and extras are saved in PushUtil. A static reference to the last created instance lets
 * moveTaskToBack be called from anywhere.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.ClientCertificateActivity;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class KaisakuBrowserBaseActivity extends CommonActivity {

    static final String TAG = "KaisakuBrowserBaseActivity";

    private static final String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";

    /**
     * One pending URL shared across instances; null means none is waiting.
     */
    private static String remoteURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 26 there is no autofill framework, so the layout is set directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setContentView(R.layout.base);
        } else {
            // パスワード自動入力機能を無効にする
            View view = getLayoutInflater().inflate(R.layout.base, null);
            AutofillSetting.disableAutofill(view);
            setContentView(view);
        }

        // Stored on each create; moveTaskToBack acts on the most recent instance.
        activity = this;

        String dawurl = null;

        // Intent生成
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (null != uri) {
            String uristr = uri.toString();

            // Example: a content: URI or a file URI ending in .kmpcc opens the certificate screen,
            // while an https page URI is stored as remoteURL and the browser screen is opened.
            if(uristr.startsWith("content") || uristr.endsWith(".kmpcc")){
                dawurl = uristr;
            } else {
                remoteURL = uri.toString();
            }
        }

        if(null != dawurl){
            //クライアント証明書がドロップされた場合
            Intent intentCerti = new Intent(this, ClientCertificateActivity.class);
            intentCerti.setData(uri);
            startActivity(intentCerti);
        }else {
            Intent i = getIntent();
            Intent mainActivityIntent = new Intent(KaisakuBrowserBaseActivity.this,
                    KaisakuBrowserActivity.class);

            //プッシュ通知から受信したActionかチェック
            if (i.getAction() != null){
                // Push extras and action are copied only when no terminal ID is stored; otherwise
                // the browser screen gets a plain intent.
                if (i.getAction().equals("KAISAKU_PUSH") && !SharedPreferencesManager.existTerminalId()){
                    //プッシュ通知から受信した場合
                    mainActivityIntent.putExtras(i.getExtras());
                    mainActivityIntent.setAction("KAISAKU_PUSH");
                }
            }
            startActivity(mainActivityIntent);
        }

    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 通知タップ時のプッシュ情報をonStartで保持するため
        setIntent(intent);

        Uri uri = intent.getData();
        String dawurl = null;
        if(uri != null) {
            String request_url = uri.toString();
            // Same rule as in onCreate.
            if(request_url.startsWith("content") || request_url.endsWith(".kmpcc")){
                dawurl = request_url;
            }else{
                remoteURL = uri.toString();
            }
        }

        if(null != dawurl){
            //クライアント証明書がドロップされた場合
            Intent intentCerti = new Intent(this, ClientCertificateActivity.class);
            intentCerti.setData(uri);
            startActivity(intentCerti);
        }else {
            //KaisakuBrowserActivity画面を起動
            Intent mainActivityIntent = new Intent(KaisakuBrowserBaseActivity.this,
                    KaisakuBrowserActivity.class);

            startActivity(mainActivityIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 遷移したいURLを返し、保持していたURLを破棄する
     *
     * @return 遷移したいURL
     */
    public static String getRemoteURL() {
        // Read-and-clear: a second call returns null until a new intent sets a URL again.
        String ret = remoteURL;
        remoteURL = null;
        return ret;
    }

    private static KaisakuBrowserBaseActivity activity = null;

    public static void moveTaskToBack() {
        // With false, Android moves the task back only if this activity is the root of its task.
        if(activity != null) {
            activity.moveTaskToBack(false);
        }
    }

    @Override
    protected void onStart(){
        Log.d(TAG, "[Called] onStart()");
        super.onStart();
        // Runs on every start, including returns from the background, so the intent held at that
        // moment is checked.
        storePushData(getIntent());
    }

    /**
     * 通知タッチ時のプッシュ情報を保持する（KaisakuBrowserActivityが転送されたプッシュにも使う）
     */
    static void storePushData(Intent pushIntent) {
        //通知バーでのプッシュ受信の処理（未起動から起動した場合のプッシュ受信時の挙動）
        if (pushIntent != null && pushIntent.getAction() != null){
            Log.d(TAG,"pushIntent.getAction() = " + pushIntent.getAction());
            // A terminal ID and the KAISAKU_PUSH action are both required; otherwise nothing is
            // stored.
            if (TerminalID.getTID() != null && pushIntent.getAction().equals("KAISAKU_PUSH")){
                Log.d(TAG,"Launch by Notification Touch.");
                //通知タッチ時のプッシュ情報を保持する。
                Bundle bundle;
                String functionCode;
                functionCode = pushIntent.getStringExtra("functioncode");

                // A missing or empty function code stops here before PushUtil is touched.
                if (functionCode == null || functionCode.equals("")){
                    return;
                }
                Log.d(TAG, "recieve functionCode : " + functionCode);

                PushUtil.setPushFunctionCode(functionCode);
                bundle = pushIntent.getExtras();
                // The whole extras bundle is kept, not just the code; code 4 also saves it as
                // notification data, as FCMService does on receipt.
                PushUtil.setPushSendData(bundle);

                switch(functionCode){
                    case "4":
                        //プッシュ通知データを保持
                        PushUtil.setPushNotificationData(bundle);

                        break;
                    default:
                        break;
                }
            }
        }
    }

}
