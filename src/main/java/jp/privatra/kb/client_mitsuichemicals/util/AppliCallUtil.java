/*
 * Defines the result codes for calls between this app and another app, and holds one mutable
 * record of such a call. The record has a result code, whether a call was made and a parameter
 * key, each read and written through plain getters and setters.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

/**
 * KMPアプリ連携用ユーティリティ<br>
 */
public class AppliCallUtil {
    private static final String TAG = "AppliCallUtil";

    /**
     * Codes are 0 for success, 80 to 83 for named refusals and errors, and 99 for a system error.
     * kmpResult starts at RESULT_OK (0).
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_REJECTED_APP = 80;
    public static final int RESULT_APP_NOT_FOUND = 81;
    public static final int RESULT_PARAM_LIMIT_OVER = 82;
    public static final int EXTRA_PARAMS_FORMAT_ERROR = 83;
    public static final int RESULT_SYSTEM_ERROR = 99;

    /**
     * This is an upper bound on parameter length; nothing in this class checks a value against it.
     */
    public static final int MAX_PARAM_LENGTH = 200000;

    private int kmpResult = 0;
    private boolean isInvoked = false;
    private String appParamKey = null;

    public void setKmpResult(int val) {
        this.kmpResult = val;
    }

    public int getKmpResult() {
        return kmpResult;
    }

    public void setIsInvoked(boolean val) {
        this.isInvoked = val;
    }

    public boolean getIsInvoked() {
        return isInvoked;
    }

    public void setAppParamKey(String val) {
        this.appParamKey = val;
    }

    public String getAppParamKey() {
        return this.appParamKey;
    }
}
