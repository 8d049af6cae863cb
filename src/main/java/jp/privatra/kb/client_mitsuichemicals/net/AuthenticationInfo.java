/*
 * Result of an authentication: whether it succeeded and, through setters, the settings that came
 * with it. These cover offline permission, the user password, flags for log output and sending,
 * and version strings for the add-on list, access list, lock state, menu, app-launch whitelist and
 * external-page whitelist. Only the success flag is fixed at construction and has no setter. Every
 * other value starts unset until a setter fills it.
 */
package jp.privatra.kb.client_mitsuichemicals.net;

public class AuthenticationInfo {

    static final String TAG = "AuthenticationInfo";
    /**
     * Set once by the constructor and never changed afterwards.
     */
    private boolean auth = false;
    /**
     * Defaults to false, so offline use stays denied unless setPermissionOffline(true) is called.
     */
    private boolean permissionOffline = false;
    /**
     * Stored exactly as given; nothing here copies or clears it.
     */
    private String userpassword = null;
    /**
     * The version strings stay null until set, which the getters document as not yet obtained.
     */
    private String eplVersion = null;
    private String acessVersion = null;
    private String lockVersion = null;
    /**
     * -1 marks a value not yet set; the getters document only 1 and 0, so -1 is distinct from
     * both.
     */
    private int logOutput = -1;
    private int logSend = -1;

    private String menuVersion = null;
    private String appWlVersion = null;
    private String extPageWlVersion = null;

    /**
     * Only the success flag is taken here; every other field keeps its default until a setter
     * runs.
     */
    public AuthenticationInfo(boolean auth) {
        this.auth = auth;
    }

    /**
     * 認証に成功したかを判定する
     *
     * @return <code>true</code>:認証に成功した <code>false</code>:認証に失敗
     */
    public boolean isAuth() {
        return auth;
    }

    /**
     * オフラインの許可を判定する
     *
     * @return true:オフライン:許可 false:オフライン:拒否
     */
    public boolean isPermissionOffline() {
        return permissionOffline;
    }

    public void setPermissionOffline(boolean permissionOffline) {
        this.permissionOffline = permissionOffline;
    }

    /**
     * ユーザパスワードを取得する
     *
     * @return ユーザパスワード
     */
    public String getUserpassword() {
        return userpassword;
    }

    public void setUserpassword(String userpassword) {
        this.userpassword = userpassword;
    }

    /**
     * アプリケーションが利用できるアドオン一覧情報のバージョンを返す
     *
     * @return バージョン。アドオン一覧情報を取得していない場合は、null
     */
    public String getEplVersion() {
        return eplVersion;
    }

    public void setEplVersion(String eplVersion) {
        this.eplVersion = eplVersion;
    }
    
    /**
     * アプリケーションが通信可能なドメインのバージョンを返す
     * @return バージョン。情報を取得していない場合は、null
     */
    public String getAcessVersion() {
        return acessVersion;
    }
    
    public void setAcessVersion(String version) {
        this.acessVersion = version;
    }
    
    /**
     * ロック状態のバージョンを返す
     * @return バージョン。情報を取得していない場合は、null
     */
    public String getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(String version) {
        this.lockVersion = version;
    }
    
    /**
     * ログファイルの圧縮出力可否を返す
     * @return 1:出力可　0:出力否
     */
    public int getLogOutput() {
        return logOutput;
    }

    public void setLogOutput(int output) {
        this.logOutput = output;
    }
    
    /**
     * ログファイルの送信可否を返す
     * @return 1:送信可　0:送信否
     */
    public int getLogSend() {
        return logSend;
    }

    public void setLogSend(int value) {
        this.logSend = value;
    }
    
    /**
     * メニュー情報のバージョンを取得する。
     */
    public String getMenuVersion() {
        return menuVersion;
    }

    public void setMenuVersion(String version) {
        this.menuVersion = version;
    }
    
    /**
     * アプリケーション起動ホワイトリスト情報のバージョンを取得する。
     */
    public String getAppWhiteListVersion() {
        return appWlVersion;
    }

    public void setAppWhiteListVersion(String version) {
        this.appWlVersion = version;
    }
    
    /**
     * 外部ページ表示ホワイトリスト情報のバージョンを取得する。
     */
    public String getExtPageWhiteListVersion() {
        return extPageWlVersion;
    }

    public void setExtPageWhiteListVersion(String version) {
        this.extPageWlVersion = version;
    }
    

}
