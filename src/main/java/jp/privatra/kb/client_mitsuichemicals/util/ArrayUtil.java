/*
 * Keeps one process-wide client request ID in a static field, so every caller shares it; it is
 * null until setCrid is first called.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

/**
 * 配列ユーティリティ<br>
 */
public class ArrayUtil {

    private static String crid = null;

    /**
     * クライアントリクエスト用IDsetter
     *
     * @param crid
     */
    public static void setCrid(String crid) {
        ArrayUtil.crid = crid;
    }

    /**
     * クライアントリクエスト用IDgetter<br>
     *
     * @return String crid
     */
    public static String getCrid() {
        return crid;
    }

}
