/*
 * Serves as the JavaScript bridge for the menu screen's WebView. Each @JavascriptInterface method
 * is called from page script and does its work through the activity or through the authentication,
 * relay-server, account-lock and push-notification helpers. It answers by loading a
 * "javascript:HBS.Menu..." URL, or "HBS.System..." for requestInitialize, into the current WebView
 * with a JSON argument: either a {"resultCode":n} object or a data payload. Every such loadUrl is
 * posted through runOnUiThread, because bridge calls arrive off the UI thread. The static
 * callbacks use staticActivity, so an instance must be constructed before they are called.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.menu;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageInfo;
import jp.privatra.kb.client_mitsuichemicals.net.EntryPageList;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.push.PushUtil;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationData;
import jp.privatra.kb.client_mitsuichemicals.push.notificationlist.PushNotificationDataManager;
import jp.privatra.kb.client_mitsuichemicals.security.AccountLock;
import jp.privatra.kb.client_mitsuichemicals.security.Authentication;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*----------------------------------------------------------------------------------*/
/**<pre>
 *
 *    ファイル名：MenuManipulation
 *    概          要：メニュー画面で使用するJavaScriptI/F
 *
 * </pre>
 */
/*----------------------------------------------------------------------------------*/
public class MenuManipulation {

    //------------------------
    // フィールド変数の宣言
    //------------------------

    static final String TAG	= "MenuManipulation";
    /**
     * Activity that the instance methods use for screen actions, resources, the package manager
     * and runOnUiThread.
     */
    private WebViewActivity activity;
    /**
     * Shared by all instances and overwritten by each constructor, so it holds the most recently
     * constructed instance's activity. updateCallBack and closeApplicationCallBack depend on it
     * and would throw NullPointerException if called before any construction.
     */
    private static WebViewActivity staticActivity;

    /**
     * Entry point ID that getEntryPageList leaves out of its result; the comparison ignores case,
     * so "hbs" is skipped as well.
     */
    public static final String HBS_EP_ID = "HBS";

    /*結果コード ***************************************/
    // 正常全般,処理結果は後から JavascriptへのCallbackで通知される
    public static final int RESULT_CODE_SUCCESS 		 		 = 0;
    // CID未設定例外エラー
    public static final int RESULT_CODE_ERROR_CID 		 		 = 1;
    // ユーザIDエラー（未設定エラー、正規表現不1致エラー）
    public static final int RESULT_CODE_ERROR_USERID	 	 = 3;
    // 端末ID不1致エラー
    public static final int RESULT_CODE_ERROR_TERMINALID_NO_MATCH = 6;
    // 端末ID別ユーザにより既に登録済みエラー
    public static final int RESULT_CODE_ERROR_TERMINALID_ATHER_USER = 7;
    // ユーザ処理キャンセル（webviewダイアログOnだった場合）
    public static final int RESULT_CODE_USER_CANCEL 			 = 90;
    // PUSH通知が無効
    public static final int RESULT_CODE_PUSH_NOTIFICATION_INVALID	 = 90;
    // 引数PUSH IDのIDが該当PUSH IDなし
    public static final int RESULT_CODE_PUSH_NOTIFICATION_NOT_EXIST   = 91;
    // 該当PUSH通知情報にページ指定がない
    public static final int RESULT_CODE_PUSH_NOTIFICATION_NOT_EXIST_PAGE   = 92;
    // 通信不1致 ,巻き取り再実行ダイアログOnだった場合
    public static final int RESULT_CODE_CONNECTION_CANCEL 		 = 90;
    // 通信が接続されてない
    public static final int RESULT_CODE_NO_CONNECTED 		     = 91;
    // 上記以外のエラー
    public static final int RESULT_CODE_ERROR			 		 = 99;
    /***************************************/



    //------------------------
    // メソッド定義
    //------------------------

    /*----------------------------------------------------------------------------------*/
    /**<pre>
     *   このクラスのインスタンスを作成する。  \n
     *   このクラスのインスタンスを作成します。<br> <br>
     *
     * @param WebViewActivity activity WebActivity
     * @param WebView webview シンプルブラウザのWebView
     *
     * </pre>
     */
    /*----------------------------------------------------------------------------------*/
    public MenuManipulation(WebViewActivity activity,WebView webview) {
        super();
        this.activity = activity;
        // Assigning a static field through this still sets the class-wide value. The webview
        // argument is not kept; every callback instead looks up
        // WebViewActivity.getCurrentWebView() when its runnable runs.
        this.staticActivity = this.activity;
    }

    /**<pre>
     *   ユーザ情報更新  \n
     *   ユーザ情報更新  を行う。<br>
     *   ユーザ情報更新完了後、CallbackにてJavascriptに処理結果を返す<br>
     *   基本はサーバ確認しないが、引数でforceと強制チェックの場合は常に確認する<br>
     * <br>
     * </pre>
     *
     * @param _para forceを含むJson文字列
     */

    @JavascriptInterface
    public void updateUserInfo(String _para) {
        // The outer catch only logs. An exception from the activity calls therefore sends no
        // callback to the page, rather than surfacing through the bridge.
        try{
            //パラメータを解析
            boolean isForce = false;
            // Parse errors are only logged. '{"force":true}' sets the flag, while '{}' or
            // malformed text makes getBoolean or the constructor throw, leaving isForce false, so
            // the call falls back to the normal check.
            try {
                //パラメータごとJsonとして読み込む
                JSONObject jsonPara = new JSONObject(_para);
                //force判定だけ取得してフラグに格納
                isForce  = jsonPara.getBoolean("force");
            }catch(JSONException e) {
                Log.e(TAG, "MMA0001", e.toString());
            }

            // Only the forced path checks connectivity first. With no connection it answers at
            // once with RESULT_CODE_NO_CONNECTED (91). Neither checkUserSetting branch sends a
            // callback from this method.
            if(isForce) {
                //チェックが最新でも常に確認するが、ネットワーク接続を確認して繋がらなければ何もしない。
                if(activity.checkNetWorkConnected()) {
                    activity.checkUserSetting(false,true);
                }else{
                    updateCallBack(RESULT_CODE_NO_CONNECTED);
                }
            }else{
                //通常はサーバ確認する
                activity.checkUserSetting(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0002", e.toString());
        }
    }

    /**
     *
     * javascript check error アカウント設定CallBack
     * @param result コード
     */
    public static void updateCallBack(final int result){
        // Static, so it posts through staticActivity rather than an instance's activity; it can be
        // called without a MenuManipulation reference once one has been constructed.
        staticActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The code is concatenated straight into the script, so 91 yields
                // HBS.Menu.updateUserInfoResultCallBackFnc({"resultCode":91}); and the page
                // receives a plain object.
                String execJavaScriptStr = "javascript:HBS.Menu.updateUserInfoResultCallBackFnc("
                        +"{\"resultCode\":"+result+"}"
                        +");";

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }


    /**<pre>
     *   ポータル設定取得  \n
     *   ポータル設定取得  を行う。<br>
     *   ポータル設定取得後、CallbackにてJavascriptに処理結果を返す<br>
     *   使用するポータルIDは現在ログイン中のユーザのCIDと合致するポータル ID が利用される。また、レスポンスの形式は以下の通りとする<br>
     *   [ {"title" : "表示名文言000","url" : "...","visibility": 1 }, ··· ] <br>
     *
     *
     * <br>
     * </pre>
     *
     * @param なし
     */

    @JavascriptInterface
    public void getEntryPageList() {
        try {

            //戻り用ページ一覧の宣言
            final JSONArray entryPageListJson = new JSONArray();

            //CIDに対応するポータル一覧をエントリーポイントIDのリストとして取得
            final EntryPageList currentEPList = Authentication.getAuthentication().getCurrentEPList();
            // The result array keeps the order of this ID list, minus the skipped HBS entry.
            String[] EPIdList = currentEPList.getEntryPageList();

            //ポータル一覧を抜いて1件ずつまわる。
            for (String epId : EPIdList){
                //ポータル一覧のHBSは抜く
                if(epId.equalsIgnoreCase(HBS_EP_ID)) {
                    continue;
                }

                //情報を取得するエントリーIDに対応するエントリーページ情報
                EntryPageInfo entryPageInfo = currentEPList.getEntryPageInfo(epId);

                //1件のJson文字列を作成する。
                JSONObject entryPageJson = new JSONObject();
                entryPageJson.put("title", entryPageInfo.getTitle());
                entryPageJson.put("url", entryPageInfo.getUrl());
                // visible is stored as a string and sent as a number: "1" becomes 1. A non-numeric
                // value throws NumberFormatException, which the outer catch only logs, so the page
                // then receives no callback at all.
                entryPageJson.put("visibility", Integer.parseInt(entryPageInfo.getVisible()));

                //ページ一覧にポータルページを1件追加
                entryPageListJson.put(entryPageJson);
            }
            // The array is fully built on the calling thread before posting; its toString() is a
            // JSON array literal, so it is valid as the JavaScript call argument.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //作成した一覧でjavascript処理
                    String execJavaScriptStr = "javascript:HBS.Menu.getEntryPageListResultCallBackFnc("
                            +entryPageListJson.toString()
                            +");";

                    Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                    //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                    WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "MMA0003", e.toString());

        }
    }

    /**<pre>
     *   アプリの情報を取得  \n
     *   アプリ情報取得を行う。<br>
     *   アプリ情報取得後、CallbackにてJavascriptに処理結果を返す<br>
     *
     *
     * <br>
     * </pre>
     *
     * @param なし
     */

    @JavascriptInterface
    public void getInfo() {
        // Builds one object with user ID, relay domain, app version, update and check dates and,
        // when the resource flag allows, the password. It then sends that object to
        // HBS.Menu.getInfoResultKBCallBackFnc.
        try {

            //戻り用アプリインフォの宣言
            JSONObject entryPageJson = new JSONObject();

            //ユーザIDの登録
            entryPageJson.put("userId", Authentication.getAuthentication().getUserId());

            //中継サーバドメインの登録
            entryPageJson.put("relayServerDomain", RelayServerControler.getRelayServerControler().getRelayDomain());

            //アプリバージョンの登録
            String appVersion = activity.getPackageManager().getPackageInfo("jp.privatra.kb.client_mitsuichemicals"
                    , PackageManager.GET_META_DATA).versionName;
            // versionName is read for the package name written above. If the package manager
            // cannot find it, the exception goes to the outer catch and no callback is sent.
            entryPageJson.put("appVersion", appVersion);

            //最終ユーザ情報更新日時登録
            entryPageJson.put("lastUpdateUserInfoDate", Authentication.getAuthentication().getUpdateUserSettingTime());
            // Unlike lastUpdateUserInfoDate, this value comes from a separate getter; both are put
            // as returned, with no formatting here.
            entryPageJson.put("checkUserInfoDate", Authentication.getAuthentication().getCheckUserInfoDate());

            //認証ダイアログ利用判定
            boolean useAuthDialog = false;
            final String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // The preference defaults to false when absent. An exception here aborts the whole
            // call through the outer catch, so no callback is sent.
            useAuthDialog =	SharedPreferencesManager.getSharedPreferences(sp_name).getBoolean("e_afl", false);

            //定数ファイルからGetInfo内でのパスワード取得利用判定
            if ( activity.getResources().getBoolean(R.bool.use_getinfo_in_password))
            {
                //パスワードAPIが利用可能
                String exPassword = "";
                // While the authentication dialog flag is on, the key is still present but holds
                // an empty string, so the page can tell "disabled" from "not offered".
                if(!useAuthDialog)
                    exPassword = Authentication.getAuthentication().getExPassword();

                // The key is only added when the use_getinfo_in_password resource is true. The
                // later remove is a no-op when it was never added.
                entryPageJson.put("exPassword", exPassword);
            }

            // The URL check runs inside the runnable because WebView methods such as getUrl must
            // be called on the UI thread; it also checks the page that is current at send time.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The password goes only to the company's own pages: entry page contents and allowed URLs.
                    String pageUrl = WebViewActivity.getCurrentWebView().getUrl();
                    // A null URL is treated as not allowed, so the password is dropped. The rest
                    // of the object is still sent either way.
                    if (pageUrl == null || !(URLChecker.hasContents(pageUrl) || URLChecker.isAccept(pageUrl))) {
                        entryPageJson.remove("exPassword");
                    }

                    //登録したアプリ情報でjavascript処理
                    String execJavaScriptStr = "javascript:HBS.Menu.getInfoResultKBCallBackFnc("
                            +entryPageJson.toString()
                            +");";

                    //パスワードを含むため内容はログに出さない
                    Log.d( TAG,"execJavaScriptStr:javascript:HBS.Menu.getInfoResultKBCallBackFnc" );

                    //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                    WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
                }
            });


        } catch (Exception e) {
            Log.e(TAG, "MMA0004", e.toString());

        }
    }

    /**<pre>
     *   アプリの終了  \n
     *   アプリ終了処理を行う。<br>
     *
     * <br>
     * </pre>
     *
     * @param _forceClose 強制終了するか
     */

    @JavascriptInterface
    public void closeApplication( boolean _forceClose ) {
        // Closing is refused only while Authentication.isLoadInfomation is true; in that case the
        // page gets resultCode 99. No success callback is sent when closing proceeds.
        try {

            //情報読み込み中でなければ終了し、読み込み中はエラーをjavascriptCallbackで返す
            if ( !Authentication.isLoadInfomation ){
                // true calls finishApplication, false calls appFinish; which of the two exits more
                // abruptly is decided in the activity.
                if(_forceClose){
                    activity.finishApplication();
                } else {
                    activity.appFinish();
                }
            }else{
                closeApplicationCallBack(RESULT_CODE_ERROR);
            }

        } catch (Exception e) {
            Log.e(TAG, "MMA0005", e.toString());

        }
    }

    /**
     *
     * javascript アプリ終了CallBack
     * @param result コード
     */
    public static void closeApplicationCallBack(final int result){

        //結果コードでjavascript処理
        final String execJavaScriptStr = "javascript:HBS.Menu.closeApplicationKBCallBackFnc("
                +"{\"resultCode\":"+result+"}"
                +");";
        // The script string is built before posting, on the calling thread; only the loadUrl runs
        // on the UI thread via the shared staticActivity.
        staticActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }

    /**<pre>
     *   ツールバーの表示  \n
     *   ツールバーの表示処理を行う。<br>
     *
     * <br>
     * </pre>
     *
     * @param なし
     */

    @JavascriptInterface
    public void showToolbar() {
        try {
            // Failures are only logged; the page gets no result for toolbar requests.
            this.activity.showToolbar();
        } catch (Exception e) {
            Log.e(TAG, "MMA0006", e.toString());

        }
    }


    /**<pre>
     *   ツールバーの非表示  \n
     *   ツールバーの非表示処理を行う。<br>
     *
     * <br>
     * </pre>
     *
     * @param なし
     */

    @JavascriptInterface
    public void hideToolbar() {
        try {
            // Same pattern as showToolbar: a direct delegation whose exceptions are logged and not
            // reported to the page.
            this.activity.hideToolbar();
        } catch (Exception e) {
            Log.e(TAG, "MMA0007", e.toString());

        }

    }

    /**<pre>
     *   PUSH通知リスト取得処理  \n
     *
     * <br>
     * </pre>
     */

    @JavascriptInterface
    public void getPushNotificationList()  {
        // The result is assembled synchronously and sent once, at the end, on every path.
        // resultCode stays 0 on success, becomes 90 when push is unavailable, and becomes 99 if
        // reading the store throws.
        JSONObject result=new JSONObject();
        JSONArray jsonArray=new JSONArray();
        int resultCode = 0;

        try{
            //PUSH機能が利用できるか確認する。
            if(PushUtil.isPush()){
                //PUSH DB からデータ取得
                PushNotificationDataManager push = new PushNotificationDataManager();
                List<PushNotificationData> pushInfo = push.getPushNotificationDataAll();
                for (PushNotificationData pushData : pushInfo) {
                    // Each row becomes an object with the four string keys pushid, data, sent and
                    // message, in the order the manager returns the records.
                    HashMap<String, String> hashMap=new HashMap<String, String>();
                    hashMap.put("pushid", pushData.getPushNotificationPushID());
                    hashMap.put("data", pushData.getPushNotificationTextData());
                    hashMap.put("sent", pushData.getPushNotificationDatetime());
                    hashMap.put("message", pushData.getPushNotificationMessage());
                    JSONObject rowData=new JSONObject(hashMap);
                    jsonArray.put(rowData);
                }
            }else{
                // The value is 90, which also equals RESULT_CODE_USER_CANCEL and
                // RESULT_CODE_CONNECTION_CANCEL, so the page must read it in the context of this
                // call.
                resultCode = RESULT_CODE_PUSH_NOTIFICATION_INVALID;
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0008", e.toString());
            resultCode = RESULT_CODE_ERROR;

        }
        try{
            //Jsonオブジェクトにつめる
            result.put("resultCode", resultCode);
            // The list is attached only for 0. For example, push disabled gives {"resultCode":90}
            // with no pushNotificationList key, while an empty store gives
            // {"resultCode":0,"pushNotificationList":[]}.
            if(resultCode == RESULT_CODE_SUCCESS){
                result.put("pushNotificationList", jsonArray);
            }
        }catch(Exception e){
            // If building the result fails, the callback below still fires with whatever result
            // holds, possibly "{}".
            Log.e(TAG, "MMA0013", e.toString());
        }
        // Reached on every path, so the page always gets exactly one response per call.
        getPushNotificationListCallBack(result.toString());

    }


    /**
     * The argument is spliced into the script unquoted, so callers must pass JSON text that is a
     * valid JavaScript expression; getPushNotificationList passes result.toString().
     */
    public  void getPushNotificationListCallBack(final String json){

        final String sendJson = json;
        //取得した一覧でjavascript処理
        final String execJavaScriptStr = "javascript:HBS.Menu.getPushNotificationListKBCallBackFnc("
                +sendJson
                +");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }

    /**<pre>
     *   PUSH通知削除処理  \n
     *
     * <br>
     * </pre>
     *
     * @param json 削除対象のpushidsを含むJson文字列
     */

    @JavascriptInterface
    public void removePushNotification(String json) {
        // Expects input such as {"pushids":["a","b"]}. Push being unavailable gives 90; any parse
        // or cast failure, or a delete failure, gives 99 through the catch.
        try {
            //PUSH機能が利用できるか確認する。
            if(PushUtil.isPush()){

                //引数からPushの削除対象リストを取り出し
                List<PushNotificationData> deleteList = new ArrayList<PushNotificationData>(); //処理対象リスト

                JSONObject jsonObject = new JSONObject(json);
                // The casts throw ClassCastException when pushids is not an array or an entry is
                // not a string, for example a number. The catch turns that into resultCode 99, and
                // nothing is deleted because the delete call has not been reached yet.
                JSONArray jsonArray = (JSONArray) jsonObject.get("pushids");
                for(int i=0; i < jsonArray.length(); i++){
                    //削除対象PUSH IDを取り出す
                    String pushid = (String) jsonArray.get(i);
                    JSONObject resultJson=new JSONObject();
                    resultJson.put("pushid", pushid);
                    // Each ID is wrapped as {"pushid":id} so the same converter used by
                    // openPushNotification can build a lookup object from it.
                    PushNotificationData obj =PushUtil.toPushNotificationData(resultJson);
                    deleteList.add(obj);
                }
                PushNotificationDataManager push = new PushNotificationDataManager();
                //DBから削除
                push.deletePushNotificationData(deleteList);

                // Sent only after the delete call returns. An empty pushids array still reaches
                // here and reports success with nothing removed.
                removePushNotificationCallBack(RESULT_CODE_SUCCESS);

            }else{
                removePushNotificationCallBack(RESULT_CODE_PUSH_NOTIFICATION_INVALID);
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0009", e.toString());

            removePushNotificationCallBack(RESULT_CODE_ERROR);

        }
    }



    /**
     * Instance method posting through this instance's activity, unlike the static callbacks that
     * use staticActivity.
     */
    public  void removePushNotificationCallBack(int resultCode){
        final String execJavaScriptStr = "javascript:HBS.Menu.removePushNotificationKBCallBackFnc("
                +"{\"resultCode\":"+resultCode+"}"
                +");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }

    /**<pre>
     *   PUSH通知表示処理  \n
     *
     * <br>
     * </pre>
     *
     * @param pushId 表示対象のpushidを含むJson文字列
     */

    @JavascriptInterface
    public void openPushNotification(String pushId) {
        // The whole argument is passed to the converter, so it must be a JSON object with the
        // pushid field, not a bare ID string.
        try {

            //PUSH機能が利用できるか確認する。
            if(PushUtil.isPush()){

                //引数からPUSHIDを取り出す
                JSONObject jsonObject = new JSONObject(pushId);
                PushNotificationData pushNotificationData = PushUtil.toPushNotificationData(jsonObject);

                //PUSH DB からデータ取得
                PushNotificationDataManager push = new PushNotificationDataManager();
                // A missing record gives 91, a record without a page URL gives 92, push being
                // unavailable gives 90, and any exception gives 99.
                PushNotificationData pushData = push.getPushNotificationData(pushNotificationData);
                if(pushData != null){
                    // The page info is set on the calling thread before the load is posted, so it
                    // is already in place when loadUrlPushNotification runs.
                    activity.setPageInfoPushNotificationData(pushData);
                    String pushURL = pushData.getPushNotificationPageURL();
                    // Only null is rejected; an empty URL string still takes the load path.
                    if(pushURL != null){
                        //WebViewのUrl読み出し処理
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.loadUrlPushNotification(pushData);
                                    openPushNotificationCallBack(RESULT_CODE_SUCCESS);
                                } catch (Exception e) {
                                    Log.e(TAG, "MMA0012", e.toString());
                                }
                            }
                        });
                    }else{
                        openPushNotificationCallBack(RESULT_CODE_PUSH_NOTIFICATION_NOT_EXIST_PAGE);
                    }
                }else{
                    openPushNotificationCallBack(RESULT_CODE_PUSH_NOTIFICATION_NOT_EXIST);
                }
            }else{
                openPushNotificationCallBack(RESULT_CODE_PUSH_NOTIFICATION_INVALID);
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0010", e.toString());

            openPushNotificationCallBack(RESULT_CODE_ERROR);

        }
    }


    public  void openPushNotificationCallBack(int resultCode){
        final String execJavaScriptStr = "javascript:HBS.Menu.openPushNotificationKBCallBackFnc("
                +"{\"resultCode\":"+resultCode+"}"
                +");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }

    /**<pre>
     *   PUSH通知一覧ページを表示  \n
     *
     * <br>
     * </pre>
     */

    @JavascriptInterface
    public void showPushNotificationList() {
        // callShowPushInfoListPage is called directly on the bridge thread, and success is
        // reported as soon as it returns, not when the page finishes showing.
        try {

            //PUSH機能が利用できるか確認する。
            if(PushUtil.isPush()){

                //WebViewの画面表示処理
                activity.callShowPushInfoListPage();

                showPushNotificationListCallBack(RESULT_CODE_SUCCESS);

            } else {
                showPushNotificationListCallBack(RESULT_CODE_PUSH_NOTIFICATION_INVALID);
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0011", e.toString());

            showPushNotificationListCallBack(RESULT_CODE_ERROR);

        }
    }

    public  void showPushNotificationListCallBack(int resultCode){
        final String execJavaScriptStr = "javascript:HBS.Menu.showPushNotificationListKBCallBackFnc("
                +"{\"resultCode\":"+resultCode+"}"
                +");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
            }
        });
    }

    /*----------------------------------------------------------------------------------*/
    /**
     *   アカウントロック初期化
     *
     *   認証ダイアログ利用中は初期化せず、結果コード1を返す
     *
     */
    /*----------------------------------------------------------------------------------*/

    @JavascriptInterface
    public void requestInitialize() {
        // When the use_getinfo_in_password resource is false, nothing happens and no callback is
        // sent.
        try {

            //定数ファイルからGetInfo内でのパスワード取得利用判定
            if ( activity.getResources().getBoolean(R.bool.use_getinfo_in_password))
            {
                // Result flow: it starts at 0. The authentication dialog being on sets it to 1 and
                // skips initialization. A preference read failure sets it to 99. Otherwise the
                // AccountLock result is used, or 99 if that call throws.
                int resultCode = RESULT_CODE_SUCCESS;

                //認証ダイアログ利用判定
                boolean useAuthDialog = false;
                boolean accountInitialize = true;
                try{
                    final String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
                    useAuthDialog =	SharedPreferencesManager.getSharedPreferences(sp_name).getBoolean("e_afl", false);
                    if(useAuthDialog){
                        accountInitialize = false;
                        resultCode = 1; //BasicAuth利用中
                    }
                }catch(Exception e){
                    Log.e(TAG, "MMA0011", e.toString());
                    resultCode = RESULT_CODE_ERROR;
                    accountInitialize = false;
                }

                if(accountInitialize){
                    //アカウント初期化処理
                    try{
                        AccountLock tempAccountLock = new AccountLock();
                        // AccountLock's return value is forwarded unchanged, so any non-zero code
                        // it defines reaches the page as is.
                        resultCode = tempAccountLock.requestInitialize();
                    }catch(Exception e){
                        Log.e(TAG, "MMA0012", e.toString());
                        resultCode = RESULT_CODE_ERROR;//エラー
                    }
                }

                //結果が正常でない時のみJavascriptへcallbackする
                if(resultCode != RESULT_CODE_SUCCESS){
                    // The page hears nothing on success. For example, with the dialog on it
                    // receives HBS.System.requestInitializeResultKBCallBackFnc({"resultCode":1});
                    // note the System namespace, not Menu.
                    JSONObject entryPageJson = new JSONObject();
                    entryPageJson.put("resultCode", resultCode);

                    //結果コードでjavascript処理
                    final String execJavaScriptStr = "javascript:HBS.System.requestInitializeResultKBCallBackFnc("
                            +entryPageJson.toString()
                            +");";

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d( TAG,"execJavaScriptStr:"+execJavaScriptStr );

                            //Javascriptの実行 もし失敗してもどうしようもないのでそのまま
                            WebViewActivity.getCurrentWebView().loadUrl(execJavaScriptStr);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "MMA0013", e.toString());

        }
    }
}
