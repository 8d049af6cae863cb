/*
 * Defines request codes for starting content screens and returns a random int that never equals
 * REQUEST_CAMERA or REQUEST_CODESCANNER.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import java.util.Random;

/**
 * KMPコンテンツ連携用ユーティリティ<br>
 */
public class KMPUtil {

    public static final int REQUEST_HAND_WRITE = 1234567893;
    public static final int REQUEST_IMAGE_EDIT = 1234567892;
    public static final int REQUEST_IMAGE_SELECT = 1234567891;
    public static final int REQUEST_CAMERA_V2 = 1234567894;
    public static final int REQUEST_CAMERA = 1234567890;
    public static final int REQUEST_CODESCANNER = 40000;

    /**
     * ランダム整数生成
     * @return ランダム整数
     */
    public static int getRandomInt() {
        // 現在時刻からランダムインスタンスを生成
        long seed = System.currentTimeMillis();
        // A new Random seeded with the current millisecond is built on every call, so the result
        // depends only on that millisecond.
        Random ran = new Random(seed);
        int retInt = 0;

        // nextInt covers the full int range, negatives included. The loop draws again only when
        // the value hits one of the two codes in the loop condition.
        do {
            retInt = ran.nextInt();

        } while (retInt == REQUEST_CAMERA || retInt == REQUEST_CODESCANNER);

        return retInt;
    }

}
