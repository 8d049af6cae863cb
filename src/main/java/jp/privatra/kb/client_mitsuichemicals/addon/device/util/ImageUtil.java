/*
 * Helpers that turn image references into JPEG bytes or bitmaps, shrink and re-encode images,
 * rotate image files and delete images. Image URIs are resolved to a file path or a row ID by
 * getPhotoInfo, which either maps an address under EMAddonSetting.LOCAL_IMAGE_PATH into the media
 * image directory or queries the content provider. Reading goes through getImageData or
 * getImageBitmapData, which decrypt through EMHAESMediaData whenever
 * MediaManagerUtil.isMediaEncrypt is set. Resizing pairs a coarse subsample from
 * computeSampleScale with an exact ratio from getRaito, which hands off to computeReducedSize when
 * width and height share a small common divisor. All members are static.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.CipherInputStream;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 画像アクセス用ユーティリティクラス
 *
 */
public class ImageUtil {
    /** クラス名定義 */
    static final String TAG = "ImageUtil";
    /** JPEG品質指定(超高 < 高 < 標準) */
    private static final int QUALITY_SUPER_FINE = 1;
    /**
     * Values accepted by the thum argument of getImageData(Uri, ...); any other value gets quality
     * 90, the same as QUALITY_FINE.
     */
    private static final int QUALITY_FINE = 2;
    private static final int QUALITY_STANDARD = 3;
    /**
     * Quality values in the 0 to 100 range passed to Bitmap.compress for the three levels above.
     */
    private static final int JPEG_QUALITY_SUPER_FINE = 95;
    private static final int JPEG_QUALITY_FINE = 90;
    private static final int JPEG_QUALITY_STANDARD = 80;

    /**
     * 指定サイズに合わせた縮尺率を求める
     * @param pOriginalWidth    対象画像の幅
     * @param pOriginalHeight   対象画像の高さ
     * @param pScaleWidth   基準幅
     * @param pScaleHeight  基準高さ
     * @return  縮尺率
     */
    public static float getRaito(final int pOriginalWidth,
            final int pOriginalHeight,
            final int pScaleWidth,
            final int pScaleHeight) {
        // Stays 1.0 (no scaling) when any size is zero or negative, or when the original is not
        // larger than the requested box on both sides.
        float retRatio = 1.0f;
        // 1.引数チェック
        if ((0 < pOriginalWidth)
                && (0 < pOriginalHeight)
                && (0 < pScaleWidth)
                && (0 < pScaleHeight)
                && (pOriginalWidth > pScaleWidth)
                && (pOriginalHeight > pScaleHeight)) {
            int intResizedW = 0;
            // BigInteger is used only for its gcd; for 4000x3000 the gcd is 1000.
            final BigInteger bigOrgWidth = new BigInteger(String.valueOf(pOriginalWidth));
            final BigInteger bigOrgHeight = new BigInteger(String.valueOf(pOriginalHeight));
            final int intGcd = bigOrgWidth.gcd(bigOrgHeight).intValue();
            // A gcd of at least 10 gives a small exact aspect step to walk with; smaller gcds,
            // such as 1 for 1001x999, would mean one-pixel steps, so computeReducedSize handles
            // those.
            if (intGcd >= 10) {
                // The integer division is exact because the gcd divides both sides; 4000x3000
                // gives a step of 4 by 3.
                final float flScaleW = pOriginalWidth / intGcd;
                final float flScaleH = pOriginalHeight / intGcd;
                float flResizedW = 0;
                float flResizedH = 0;
                // Grows the image in whole aspect steps until both sides reach the requested box,
                // so the result covers the box rather than fitting inside it; 4000x3000 toward
                // 800x600 stops after 200 steps at exactly 800x600.
                do {
                    flResizedW += flScaleW;
                    flResizedH += flScaleH;
                    // A step that would exceed the original size is taken back.
                    if ((flResizedW > pOriginalWidth) || (flResizedH > pOriginalHeight)) {
                        flResizedW -= flScaleW;
                        flResizedH -= flScaleH;
                    }
                } while (flResizedW < pScaleWidth || flResizedH < pScaleHeight);
                intResizedW = (int) flResizedW;
            } else {
                intResizedW = computeReducedSize(
                                    pOriginalWidth,
                                    pOriginalHeight,
                                    pScaleWidth,
                                    pScaleHeight);
            }
            // The ratio is taken from the width alone, since the height keeps the same aspect; 800
            // / 4000 gives 0.2.
            retRatio = intResizedW / (float) pOriginalWidth;
        }

        return retRatio;
    }

    /**
     * 指定のサムネールサイズに収まるように縮小後サイズを算出
     *
     * @param orgWidth  画像の幅
     * @param orgHeight 画像の高さ
     * @param specifiedThumbWidth   指定のサムネールの幅
     * @param specifiedThumbHeight  指定のサムネールの高さ
     *
     * @return  縮小後の画像の幅
     *          縮小後のサイズが元画像より大きい場合
     *          および縮小しない場合は元画像の幅のまま
     */
    public static int computeReducedSize(int orgWidth, int orgHeight,
            int specifiedThumbWidth, int specifiedThumbHeight) {
        // xWidth and xHeight receive the box sides reoriented to the image: a landscape image gets
        // the longer box side as width, and a portrait or square image gets the shorter; a 320x240
        // box becomes 240 wide and 320 high for a 900x1600 image.
        int xWidth  = 0;
        int xHeight = 0;
        // Starting from the original size lets the no-resize paths return orgWidth unchanged.
        int resizedW = orgWidth;
        int resizedH = orgHeight;
        /**
         * 比較対象のサムネールの四辺のうちどこをどれに
         * あてはめるかを指定する。
         * その後の処理がそれを前提にしているため
         */
        if (orgWidth > orgHeight) {
            /**
             * 横長の場合
             */
            if (specifiedThumbWidth > specifiedThumbHeight) {
                /**
                 * サムネールの高さが低い場合
                 */
                xWidth  = specifiedThumbWidth;
                xHeight = specifiedThumbHeight;
            } else {
                /**
                 * サムネールの高さが高い場合
                 */
                xWidth  = specifiedThumbHeight;
                xHeight = specifiedThumbWidth;
            }
        } else {
            /**
             * 縦長の場合
             */
            if (specifiedThumbWidth > specifiedThumbHeight) {
                /**
                 * サムネールの高さが低い場合
                 */
                xWidth  = specifiedThumbHeight;
                xHeight = specifiedThumbWidth;
            } else {
                /**
                 * サムネールの高さが高い場合
                 */
                xWidth  = specifiedThumbWidth;
                xHeight = specifiedThumbHeight;
            }
        }
        // When both box sides exceed the original height, the width is returned unchanged.
        if (xWidth > orgHeight && xHeight > orgHeight) {
            /**
             * 指定されたサムネイルサイズがリサイズ画像の
             * サイズを超えているのでリサイズしない。
             */
            Log.d(TAG, "指定されたサムネイルサイズがリサイズ画像のサイズを超えているのでリサイズしません");
        } else {
            /**
             * 画像サイズ比率よる決定
             */
            /**
             * 指定のサムネイルと元画像の横の比率
             */
            double scalew = (double) xWidth  / (double) orgWidth;
            /**
             * 指定のサムネイルと元画像の縦の比率
             */
            double scaleh = (double) xHeight / (double) orgHeight;
            Log.d(TAG, "scaleWidth=" + scalew + " scaleHeight=" + scaleh);
            // scale starts as the width ratio and is replaced below by the height ratio when that
            // is larger, so the chosen ratio is always the larger of the two and the result covers
            // the box.
            double scale = scalew;
            resizedW = xWidth;
            /**
             * 四捨五入の端数で基準値と一致しなくなることがあるため、差が15ピクセル以内の場合は
             * リサイズ後のサイズを指定された基準値に補正する。
             * 0.5以上の場合は繰り上げ
             */
            /**
             * 1.指定のサムネイルと元画像の横の比率から
             *   リサイズ後の高さを計算
             *    → 15px以内の補正(以外のものはとりあえずそのまま)
             * 2.縦の比率の方が大きい場合は縦の比率から
             *   リサイズ後の幅を計算し、高さは規定の高さにする
             *    → 15px以内の補正(以外のものはとりあえずそのまま)
             *
             * 3. 拡大になる場合はリサイズ前の幅を設定する。
             */
            double dbWidth = 0;
            double dbHeight = 0;
            // Height scaled by the width ratio and rounded half up; 1600x900 into 320x240 gives
            // 900 * 0.2 = 180.
            dbHeight = (double) orgHeight * scalew;
            Log.d(TAG, "dbHeight=" + dbHeight);
            resizedH = (int) dbHeight;
            if ((dbHeight - resizedH) >= 0.5) {
                resizedH++;
            }
            int diffh = 0;
            if (resizedH > xHeight) {
                diffh = resizedH - xHeight;
            } else if (resizedH < xHeight) {
                diffh = xHeight - resizedH;
            } else {
                diffh = 0;
            }
            // Within 15 pixels the rounded height snaps to the box height; 180 against 240 differs
            // by 60 and is kept.
            if (diffh <= 15) {
                resizedH = xHeight;
            }
            // The height needs more scaling than the width, so the width is recomputed from it;
            // for 1600x900 into 320x240, 1600 * 0.2667 = 426.67 rounds to 427, which is 107 from
            // 320 and so is not snapped.
            if (scalew < scaleh) {
                scale = scaleh;
                dbWidth = (double) orgWidth * scaleh;
                Log.d(TAG, "dbWidth=" + dbWidth);
                resizedW = (int) dbWidth;
                if ((dbWidth - resizedW) >= 0.5) {
                    resizedW++;
                }
                int diffw = 0;
                if (resizedW > xWidth) {
                    diffw = resizedW - xWidth;
                } else if (resizedW < xWidth) {
                    diffw = xWidth - resizedW;
                } else {
                    diffw = 0;
                }
                if (diffw <= 15) {
                    resizedW = xWidth;
                }
                // In this branch the height is the box height exactly, since the height ratio was
                // chosen.
                resizedH = xHeight;
            }
            Log.d(TAG, "resizedWidth=" + resizedW + " resizedHeight=" + resizedH);

            // A ratio of 1 or more would enlarge the image, so the original width is returned
            // instead.
            if (scale >= 1.0) {
                Log.d(TAG, "拡大はしないのでリサイズしません");
                resizedW = orgWidth;
            }
        }

        // Only the width is returned; getRaito turns it into a ratio against the original width.
        return resizedW;
    }

    /**
     * 画像削除
     * @param pImageUrl 画像URL
     * @param pActivity URLを取得するための呼出元Activity
     */
    public static void deletePhotoFile(final Uri pImageUrl,
                                             final Activity pActivity) {
        // A null URL does nothing.
        if (pImageUrl != null) {
            // The path is read before the delete because it comes from the content provider row
            // that the next call removes.
            final String filename = getPhotoFileName(pImageUrl, pActivity);
            // Empty selection and no arguments, so the row addressed by the URI itself is deleted.
            pActivity.getContentResolver().delete(pImageUrl, "", null);
            /** 返却対象がファイル名のとき、ファイルを削除する */
            final File file = new File(filename);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * 画像データ取得
     * @param filename 画像ファイル名
     * @return byte[] 画像のバイナリデータ
     */
    public static byte[] getImageData(final String filename) {
        // Stays null when opening, decrypting or reading fails, because the catch below only logs.
        byte[] imagedata = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream out = null;
        CipherInputStream encis = null;
        try {
            byte[] img = new byte[1024];
            fis = new FileInputStream(filename);
            bis = new BufferedInputStream(fis);
            out = new ByteArrayOutputStream();
            // When media encryption is on, the whole file is read through the decrypting stream,
            // so callers always receive plain image bytes.
            if (MediaManagerUtil.isMediaEncrypt) {
                EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                encis = encMediaData.getDecryptInputStream(bis);
                int length = 0;
                while ((length = encis.read(img)) != -1) {
                    out.write(img, 0, length);
                }
            } else {
                int length = 0;
                while ((length = bis.read(img)) != -1) {
                    out.write(img, 0, length);
                }
            }
            // The whole file is held in memory as one array.
            imagedata = out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "IMUT0001", "getImageData(String) e=" + e.toString());
        } finally {
            // Each stream is closed in its own try so that one failing close does not skip the
            // rest.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IMUT0002", "fis.close() e=" + e.toString());
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IMUT0003", "bis.close() e=" + e.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "IMUT0004", "out.close() e=" + e.toString());
                }
            }
            if (encis != null) {
                try {
                    encis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IMUT0012", "cis.close() e=" + e.toString());
                }
            }
        }
        return imagedata;
    }

    /**
     * ContentProviderのURIからイメージを取得する
     *
     * @param uri
     *            ContentProviderのUri
     * @param width
     *            幅の指定 指定されなかった場合は0を指定すること
     * @param height
     *            高さの指定 指定されなかった場合は0を指定すること
     * @param thum
     *            指定がないときはSTANDARD
     *
     * @return 画像のバイナリデータ
     */
    public static byte[] getImageData(final Uri uri,
                                      final int width,
                                      final int height,
                                      final int thum,
                                      final Activity activity) {
        // uri must not be null, as toString is called on it directly.
        Log.d(TAG, "getImageData() uri=" + uri);
        byte[] imagedata = null;
        final String from = uri.toString();
        final String local = EMAddonSetting.LOCAL_IMAGE_PATH;
        final String content = "content://";
        String fileName = null;
        fileName = getPhotoFileName(uri, activity);
        Log.d(TAG, "fileName1=" + fileName);
        // getPhotoInfo returns an empty string on every failure, so an unresolvable URI yields an
        // empty array rather than null.
        if (fileName.length() <= 0) {
            imagedata = new byte[0];
        } else {
            if (!from.toLowerCase().startsWith(local + content)
                    && from.toLowerCase().startsWith(local)) {
                imagedata = getImageData(fileName);
            } else if (width > 0 || height > 0) {
                ByteArrayOutputStream out = null;
                CipherInputStream encis = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int scale;
                    // A decrypting stream cannot be reread, so the encrypted path decodes the full
                    // bitmap once just to measure it and opens a fresh stream for the real decode.
                    if (MediaManagerUtil.isMediaEncrypt) {
                        EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                        encis = encMediaData.getDecryptInputStream(new FileInputStream(new File(fileName)));
                        options.inJustDecodeBounds = false;
                        Bitmap bmpScale = BitmapFactory.decodeStream(encis, null, options);
                        scale = computeSampleScale(bmpScale.getWidth(), bmpScale.getHeight(), width, height);
                        bmpScale.recycle();
                    } else {
                        // Bounds-only decode fills outWidth and outHeight without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(fileName, options);
                        scale = computeSampleScale(options.outWidth, options.outHeight, width, height);
                    }
                    Bitmap bmp;
                    // BitmapFactory rounds inSampleSize down to a power of two, so 4000x3000
                    // requested as 800x600 gives a scale of 5, decoded at 1000x750.
                    if (scale > 1) {
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        if (MediaManagerUtil.isMediaEncrypt) {
                            EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                            encis = encMediaData.getDecryptInputStream(new FileInputStream(new File(fileName)));
                            bmp = BitmapFactory.decodeStream(encis, null, options);
                        } else {
                            bmp = BitmapFactory.decodeFile(fileName, options);
                        }
                    } else if (MediaManagerUtil.isMediaEncrypt) {
                        EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                        encis = encMediaData.getDecryptInputStream(new FileInputStream(new File(fileName)));
                        bmp = BitmapFactory.decodeStream(encis);
                    } else {
                        bmp = BitmapFactory.decodeFile(fileName);
                    }
                    // 画像の元サイズ
                    final int orgWidth = bmp.getWidth();
                    final int orgHeight = bmp.getHeight();
                    // 画像サイズ変更
                    float ratio = getRaito(orgWidth,
                                            orgHeight,
                                            width,
                                            height
                                            );
                    final Matrix matrix = new Matrix();
                    matrix.postScale(ratio, ratio);
                    // The last argument enables filtering so the scaled pixels are smoothed.
                    final Bitmap rebmp = Bitmap.createBitmap(bmp, 0, 0, orgWidth, orgHeight, matrix, true);

                    out = new ByteArrayOutputStream();
                    int JPEGQuality = 90;
                    switch (thum) {
                    case QUALITY_SUPER_FINE:
                        JPEGQuality = JPEG_QUALITY_SUPER_FINE;
                        break;
                    case QUALITY_FINE:
                        JPEGQuality = JPEG_QUALITY_FINE;
                        break;
                    case QUALITY_STANDARD:
                        JPEGQuality = JPEG_QUALITY_STANDARD;
                        break;
                    default:
                        JPEGQuality = 90;
                        break;
                    }
                    /**
                     * CompressFormatにJPEGを指定し、画質を指定、
                     * 出力先としてByteArrayOutputStreamを指定し、
                     * OutputStreamのbyte配列をbyte配列を取得している
                     */
                    Log.d(TAG, "width=" + width
                            + " height=" + height
                            + " JPEGQuality=" + JPEGQuality);
                    rebmp.compress(Bitmap.CompressFormat.JPEG, JPEGQuality, out);
                    imagedata = out.toByteArray();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "IMUT0005", e.toString());
                    imagedata = getImageData(fileName);
                    return imagedata;
                } catch (Exception e) {
                        Log.e(TAG, "IMUT0006", "getImageData() e=" + e.toString());
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IMUT0007", "out.close() e=" + e.toString());
                        }
                    }
                    if (encis != null) {
                        try {
                            encis.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IMUT0011", "cis.close() e=" + e.toString());
                        }
                    }
                    // A garbage collection is requested after every resize attempt, successful or
                    // not.
                    System.gc();
                }
                Log.d(TAG, "getImageData() return ");
            } else {
                imagedata = getImageData(fileName);
            }
        }
        return imagedata;
    }

    /**
     * 指定された辺のみから縮小倍率を求める(0以下の辺は指定なし)
     */
    private static int computeSampleScale(final int srcWidth, final int srcHeight,
                                          final int width, final int height) {
        // A side of zero or less is ignored and only the other side sets the divisor; 4000x3000
        // with width 0 and height 600 gives 3000 / 600 = 5. Results of 1 or less mean no
        // subsampling.
        if (width <= 0) {
            return srcHeight / height;
        }
        if (height <= 0) {
            return srcWidth / width;
        }
        // With both sides given the smaller quotient wins, so the decoded image stays at least as
        // large as the box on both sides.
        return Math.min(srcWidth / width, srcHeight / height);
    }

    /**
     * 画像アドレスの返却
     * @param pImageUrl 画像URL
     * @param pActivity URLを取得するための呼出元Activity
     * @return 画像アドレス
     */
    public static String getPhotoFileName(final Uri pImageUrl,
                                                final Activity pActivity) {
        // Resolves the MediaStore DATA column, the file path; an empty string means unresolved.
        return getPhotoInfo(pImageUrl, MediaStore.Images.Media.DATA, pActivity);
    }

    /**
     * 画像IDの返却
     * @param pImageUrl 画像URL
     * @param pActivity URLを取得するための呼出元Activity
     * @return 画像ID
     */
    public static String getPhotoID(Uri pImageUrl, final Activity pActivity) {
         // Resolves the MediaStore _ID column; an empty string means unresolved.
         return getPhotoInfo(pImageUrl,
                        MediaStore.Images.Media._ID,
                        pActivity);
    }

    /**
     * 画像ファイルの存在確認
     * @param pImageUrl 画像URL
     * @param pActivity URLを取得するための呼出元Activity
     * @return true：存在、 false：削除済み
     */
    public static boolean isValidURI(final Uri pImageUrl, final Activity pActivity) {
        // The path is never null, only empty on failure.
        final String strFileName = getPhotoFileName(pImageUrl, pActivity);
        boolean validURI = false;
        if (strFileName.length() > 0) {
            File file = new File(strFileName);
            // File.length is 0 for a missing file, so both missing and zero-byte files count as
            // not existing.
            if (file.length() > 0) {
                validURI = true;
            } else {
                validURI = false;
            }
        }

        return validURI;
    }

    /**
     * 画像情報の返却
     * @param pImageUrl 画像URL
     * @param pReturnInfoKind 返却情報種別
     * @param pActivity URLを取得するための呼出元Activity
     * @return 画像情報種別に対応する画像情報
     */
    private static String getPhotoInfo(Uri pImageUrl,
                                             final String pReturnInfoKind,
                                             final Activity pActivity) {
        // Every failure path leaves this empty string, so callers test length instead of null.
        String retInfo = "";
        if (pImageUrl == null) {
            /** ERROR_1_1: */
        } else {
            final String fromURL = pImageUrl.toString();
            final String localURLNoContent = EMAddonSetting.LOCAL_IMAGE_PATH;
            // Addresses of this form wrap a content URI after the local prefix.
            final String localURL = localURLNoContent + "content://";
            if (fromURL != null) {
                if (fromURL.toLowerCase().startsWith(localURL)) {
                    final String data = fromURL.substring(localURLNoContent.length());
                    pImageUrl = Uri.parse(data);
                } else if (pReturnInfoKind.equals(MediaStore.Images.Media.DATA)
                    && fromURL.toLowerCase().startsWith(localURLNoContent)) {
                    // A plain local address names a file inside the media image directory; asking
                    // for _ID with such an address instead falls through to a provider query on
                    // the address as given.
                    final String filename = fromURL.substring(localURLNoContent.length());
                    final String imageDirectory = MediaManagerUtil.getImageDirectryPath(pActivity);
                    retInfo = imageDirectory + "/"
                            + filename;
                    // The joined path is rejected unless it stays inside the image directory, so a
                    // name such as ../x.jpg gives an empty result.
                    if (!isInsideDirectory(imageDirectory, retInfo)) {
                        retInfo = "";
                    }
                    /** return 画像アドレスからファイル名返却 */
                    return retInfo;
                }
            }
            // The resolver comes from the static KaisakuBrowserActivity.activity, not from
            // pActivity.
            ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
            if (cr == null) {
            	retInfo = "";
            	return retInfo;
            }
            final Uri tmpuri = pImageUrl;
            Cursor mCursor = null;
            // From Lollipop on only the requested column is fetched; earlier versions query all
            // columns and look the column up by name below.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            	final String[] projection = { pReturnInfoKind };
            	/** 画像URLより該当レコードを取得 */
            	mCursor = cr.query(tmpuri, projection, null, null, null);
            } else {
                mCursor = cr.query(tmpuri, null, null, null, null);
            }
            if (mCursor == null) {
                /** ERROR_1_2: */
            } else {
                // Only the first matching row is read.
                final boolean isMoveSuccess = mCursor.moveToFirst();
                if (!isMoveSuccess) {
                    /** ERROR_1_3: */
                } else {
                    /** 返却名に指定された列の番号を取得 */
                    final int fileIndex = mCursor
                            .getColumnIndex(pReturnInfoKind);
                    if (fileIndex == -1) {
                        /** ERROR_1_4: */
                    } else {
                        /** 指定列の情報を取得 */
                        retInfo = mCursor.getString(fileIndex);
                        // A null or empty column value becomes the empty string.
                        if (retInfo == null || retInfo.length() <= 0) {
                            /** ERROR_1_5: */
                            retInfo = "";
                        }
                    }
                }
                mCursor.close();
            }
        }

        return retInfo;
    }

    /**
     * ファイルパスが指定ディレクトリ配下にあるかを確認する
     * @param pDirectory ディレクトリパス
     * @param pFilePath ファイルパス
     * @return true：配下にある、 false：配下にない
     */
    private static boolean isInsideDirectory(final String pDirectory, final String pFilePath) {
        try {
            // Canonical paths resolve .. and symbolic links, so /img/../x.jpg compares as /x.jpg.
            String base = new File(pDirectory + "/").getCanonicalPath();
            // The trailing separator keeps a sibling such as /img2 from matching the base /img.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            final String target = new File(pFilePath).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, "IMUT0015", e.toString());
            // A path that cannot be made canonical counts as outside, which rejects it.
            return false;
        }
    }

    /**
     * MediaStoreの中身を表示する。
     */
    public static void getMediaStore() {
        // Writes every row of the external images table to the error log under the DEBUG tag,
        // between two banner lines.
        Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();

        final Uri tmpuri = Uri.parse("content://media/external/images/media/");
        /** 画像URLより該当レコードを取得 */
        Cursor mCursor = cr.query(tmpuri, null, null, null, null);
        if (mCursor == null) {
            /** ERROR_1_2: */
            Log.d(TAG, "mCursor == null");
        } else {
            final boolean isMoveSuccess = mCursor.moveToFirst();
            if (!isMoveSuccess) {
                /** ERROR_1_3: */
                Log.d(TAG, "!isMoveSuccess");
            } else {
                int rowcount = mCursor.getCount();
                int columnCount = mCursor.getColumnCount();
                Log.d(TAG, "mCursor=" + rowcount);
                Log.d(TAG, "ColumnCount=" + columnCount);
                // Each row is logged as column 0 and column 1 joined by a colon, followed by the
                // remaining columns separated by commas.
                for (int i = 0; i < rowcount; i++) {
                    String test = mCursor.getString(0) + ":" + mCursor.getString(1);
                    for (int j = 2; j < columnCount; j++) {
                        test = test + ", " + mCursor.getString(j);
                    }
                    Log.e(TAG, "DEBUG", test);
                    mCursor.moveToNext();
                }
                mCursor.close();
                Log.e(TAG, "DEBUG", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
            }
        }
    }

    /**
     * 回転画像を作成する。
     * @param orgImage
     *            元画像ファイル名
     * @param filepath
     *            画像ファイル名
     * @param rotate
     *            回転角度
     * @return 成功／失敗
     */
    public static boolean outputRotateImegeFile(final String orgImage, final String filepath, final int rotate) {
        Log.d(TAG, "[Called] outputImegeFile()");
        boolean result = false;
        FileOutputStream fos = null;
        // A missing source file is only logged, and the method then returns false.
        final File orgimageFile = new File(orgImage);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(orgimageFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IMUT0008", e.toString());
        }
        Bitmap orgBitmap = null;
        if (inputStream != null) {
            // A file that cannot be decoded as an image leaves orgBitmap null, and the method
            // returns false.
            orgBitmap = BitmapFactory.decodeStream(inputStream);
        }
        if (orgBitmap != null) {
            final int width = orgBitmap.getWidth();
            final int height = orgBitmap.getHeight();
            final Matrix matrix = new Matrix();
            // Moving the centre to the origin, rotating and moving it back turns the image about
            // its centre by rotate degrees.
            matrix.postTranslate(-width / 2, -height / 2);
            matrix.postRotate(rotate);
            matrix.postTranslate(width / 2, height / 2);
            // The last argument enables filtering so the rotated pixels are smoothed.
            final Bitmap resizeBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, width, height, matrix, true);
            try {
                fos = new FileOutputStream(filepath);
            } catch (Exception e) {
                Log.e(TAG, "IMUT0009", e.toString());
            }
            if (fos != null) {
                try {
                    // Written at JPEG quality 100, above every level used by getImageData.
                    resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    // true only when both the compress and the close complete without an
                    // exception.
                    result = true;
                } catch (Exception e) {
                    Log.e(TAG, "IMUT0009", e.toString());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IMUT0010", e.toString());
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a decoded bitmap for an image address, or null when nothing can be decoded. An
     * address that getPhotoFileName cannot resolve is matched, ignoring case, against the paths of
     * the entry page's ContentsPath list and decoded from that entry's local path; a resolved path
     * is decoded directly, or through the decrypting stream when media encryption is on.
     */
    public static Bitmap getImageBitmapData(String localApcxURL, Activity activity) {
        Bitmap bitmap = null;
        try {
            // The entry page's path list is read before the address is resolved.
            ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();
            String path = getPhotoFileName(Uri.parse(localApcxURL), activity);
            if (path == null || path.length() == 0) {
                Iterator<ContentsPath> it = pathList.iterator();
                while (it.hasNext()) {
                	ContentsPath pathSet = it.next();
                	if (pathSet.getPath().equalsIgnoreCase(localApcxURL)) {
                		// Entries from the path list are decoded straight from disk, without
                		// decryption.
                		bitmap = BitmapFactory.decodeFile(pathSet.getLocalPath());
                		break;
                	}
                }
            } else {
                if (!MediaManagerUtil.isMediaEncrypt) {
                    bitmap = BitmapFactory.decodeFile(path);
                } else {
                	EMHAESMediaData encMediaData = EMHAESMediaData.getInstance();
                	File imageFile = new File(path);
                	// Both streams are closed by try-with-resources after decoding, whether or not
                	// it succeeds.
                	try (FileInputStream isEncImage = new FileInputStream(imageFile);
                         CipherInputStream isImage = encMediaData.getDecryptInputStream(isEncImage)) {
                		bitmap = BitmapFactory.decodeStream(isImage);
                	} catch (Exception e) {
                		Log.e(TAG, "IMUT0013", e.toString());
                	}
                }
            }
        } catch (Exception e) {
            // Any failure, including one while reading the entry page, returns null.
            Log.e(TAG, "IMUT0014", e.toString());
        }
        return bitmap;
    }
}
