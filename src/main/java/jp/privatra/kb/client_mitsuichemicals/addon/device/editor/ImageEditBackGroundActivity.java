/*
 * Shows the picture to be edited, or a blank white page, as a full-screen backdrop and then
 * signals the waiting editor. onCreate reads the size and path extras and defers init() to the
 * main thread through a worker thread that only posts back. init loads the bitmap with
 * setImageData, adds it to the layout, then fires and clears the static listener once. The static
 * activity and handler let finishBackGroundActivity close the latest instance, so onCreate must
 * have run first; finish frees the bitmap.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.CipherInputStream;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.EditImageManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ImageEditBackGroundActivity extends Activity {
    private final static String TAG = "ImageEditBackGroundActivity";

    /**
     * Created on the main thread in onCreate, so runnables posted to it run there; shared
     * statically with finishBackGroundActivity.
     */
    private static Handler handler = null;
    /**
     * Latest created instance; finishBackGroundActivity finishes this one.
     */
    private static ImageEditBackGroundActivity activity = null;
    private String orgImagePath = null;
    private int editImageWidth = 0;
    private int editImageHeight = 0;
    private Bitmap imageBitmap = null;
    private ImageView imageView = null;
    /**
     * Set from outside before launch; init calls it at most once and then clears it.
     */
    static ImageEditBGListener imageEditBGListener = null;

    @Override
    protected void onCreate(Bundle onSavedInsntanceState) {
        super.onCreate(onSavedInsntanceState);
        Log.d(TAG, "[Called] onCreate()");

        if (Build.VERSION.SDK_INT < 26) {
            this.setContentView(R.layout.imageeditorbackground);
        }
        //26以降はAutoFillを無効にしたレイアウトを設定する。
        else{
            View layout = getLayoutInflater().inflate(R.layout.imageeditorbackground,null);
            AutofillSetting.disableAutofill(layout);
            this.setContentView(layout);
        }

        //全画面表示
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;
        handler = new Handler();

        editImageWidth = this.getIntent().getIntExtra("edit_image_width", 0);
        editImageHeight = this.getIntent().getIntExtra("edit_image_height", 0);
        // Empty or missing means a new blank image.
        orgImagePath = this.getIntent().getStringExtra("org_photo_path");

        Runnable r1 = new Runnable() {
            @Override
            public void run() {

                Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                };
                // The worker thread only posts r2, so init runs on the main thread after onCreate
                // has returned.
                handler.post(r2);
            }
        };

        Thread t = new Thread(r1);
        t.start();
    }

    /*************************************************************************************
     * 初期化処理を行う
     **************************************************************************************/
    private void init() {
        Log.d(TAG, "[Called] init()");

        // 画像データを設定
        if (this.setImageData() && imageBitmap != null) {
            // レイアウトの設定
            this.setImageEditorView();
        }
        // Runs even when loading failed, so the waiting editor still starts; clearing the listener
        // prevents a second launch.
        if(imageEditBGListener!=null){
            imageEditBGListener.onStartImageEdit();
            imageEditBGListener = null;
        }
    }

    /*************************************************************************************
     * 画像データをメンバー変数に格納する
     **************************************************************************************/
    private boolean setImageData() {
        Log.d(TAG, "[Called] setImageData()");

        String imagePath = "";
        boolean bRet = false;
        boolean bNewImage = false;

        // Three cases: a path known as an edited image, a path known as an unedited image, or no
        // path, which means a new blank image.
        if (orgImagePath != null && orgImagePath.length() != 0) {

            Uri uri = Uri.parse(orgImagePath);

            EditImageManager editManager = EditImageManager.getInstance(activity);
            // Non-null only when the URI is a previously edited image; index 7 holds the pre-edit
            // path, and indices 1 and 2 hold the width and height.
            String[] dataItems = editManager.getDataItems(uri);

            if (dataItems != null) {
                // 編集済みファイルの場合

                // 編集前ファイルを取得(再編集向け)
                orgImagePath = dataItems[7];
                // An edited image with no pre-edit path is rebuilt as a blank page at the stored
                // size.
                if (orgImagePath == null || orgImagePath.length() == 0) {
                    // 新規の場合
                    bNewImage = true;
                } else {
                    // 編集済みの場合
                    uri = Uri.parse(orgImagePath);
                    imagePath = getImagePath(uri);
                }

                editImageWidth = Integer.parseInt(dataItems[1]);
                editImageHeight = Integer.parseInt(dataItems[2]);
            } else {
                // 未編集ファイルの場合

                MediaManager mediaManager = MediaManager.getInstance(activity);
                // If this also returns null, imagePath stays empty and bNewImage stays false, so
                // the method returns false.
                dataItems = mediaManager.getDataItems(uri);

                if (dataItems != null) {
                    imagePath = getImagePath(uri);

                    editImageWidth = Integer.parseInt(dataItems[1]);
                    editImageHeight = Integer.parseInt(dataItems[2]);
                }
            }
        } else {
            if (editImageWidth <= 0 || editImageHeight <= 0) {
                // 指定が未受信の場合は暫定対応
                editImageWidth = 640;
                editImageHeight = 480;
            }

            bNewImage = true;
        }

        // An empty path with bNewImage set builds a blank page; an empty path otherwise means the
        // lookup failed.
        if (imagePath == null || imagePath.length() == 0) {
            if (bNewImage == true) {

                // Filled with white because a new ARGB_8888 bitmap starts fully transparent.
                imageBitmap = Bitmap.createBitmap(editImageWidth,editImageHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(imageBitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                canvas.drawRect(0,0, editImageWidth, editImageHeight, paint);
            } else {
                // 指定IDの画像ファイル取得に失敗した場合
                return false;
            }
        } else {
            CipherInputStream cis = null;

            BitmapFactory.Options option = new BitmapFactory.Options();

            // For encrypted media the whole image is decrypted and decoded once only to learn its
            // width, then recycled. That stream is consumed and closed, so a second stream is
            // opened below.
            if (MediaManagerUtil.isMediaEncrypt == true) {
                try {
                    EMHAESMediaData emhaesMediaData =
                            EMHAESMediaData.getInstance();
                    cis = emhaesMediaData.getDecryptInputStream(new FileInputStream(new File(imagePath)));

                    option.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeStream(cis, null, option);

                    Display display = getWindowManager().getDefaultDisplay();
                    int imageWidth = bitmap.getWidth();
                    int screenWidth = display.getWidth();

                    // Integer division: a 3000-pixel image on a 1080-pixel screen gives 2, which
                    // is half size. An image narrower than the screen gives 0, which BitmapFactory
                    // treats as 1.
                    option.inSampleSize = imageWidth / screenWidth;
                    bitmap.recycle();
                } catch (Exception e) {
                    // On failure the options keep their defaults, and the full-size decode below
                    // still runs.
                    Log.e(TAG, "IEBG0003", e.toString());
                } finally {
                    if (cis != null) {
                        try {
                            cis.close();
                            // Reset so the finally block of the second decode closes only its own
                            // stream.
                            cis = null;
                        } catch (IOException e) {
                            Log.e(TAG, "IEBG0004", e.toString());
                        }
                    }
                }
            } else {
                // 画像サイズのみ取得して画面幅に合わせた縮小率を求める
                option.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated.
                BitmapFactory.decodeFile(imagePath, option);

                Display display = getWindowManager().getDefaultDisplay();
                int imageWidth = option.outWidth;
                int screenWidth = display.getWidth();

                // Turned off so the next decode produces real pixels.
                option.inJustDecodeBounds = false;
                option.inSampleSize = imageWidth / screenWidth;
            }

            try {
                if (MediaManagerUtil.isMediaEncrypt == true) {
                    EMHAESMediaData emhaesMediaData =
                            EMHAESMediaData.getInstance();
                    cis = emhaesMediaData.getDecryptInputStream(new FileInputStream(new File(imagePath)));

                    imageBitmap =
                            BitmapFactory.decodeStream(cis, null, option);
                } else {
                    // Returns null if the file cannot be decoded, which leaves imageBitmap null.
                    imageBitmap = BitmapFactory.decodeFile(imagePath, option);
                }
            } catch (Exception e) {
                // A decode failure is only logged; the method still returns true, and init's null
                // check then skips building the view.
                Log.e(TAG, "IEBG0001", e.toString());
            } finally {
                if (cis != null) {
                    try {
                        cis.close();
                        cis = null;
                    } catch (IOException ignore) {
                        Log.e(TAG, "IEBG0002",
                                "cis.close() e=" + ignore.toString());
                    }
                }
            }
        }

        // Reached in every case that produced or attempted a bitmap; only a failed lookup returns
        // false.
        bRet = true;

        return bRet;
    }

    /*************************************************************************************
     * レイアウトをセットする
     **************************************************************************************/
    private void setImageEditorView() {
        Log.d(TAG, "[Called] setImageEditorView()");

        imageView = new ImageView(this);
        // The ImageView is built in code and wrapped in a full-size LinearLayout inside the
        // layout's background_frame.
        imageView.setImageBitmap(imageBitmap);

        LinearLayout imageViewLayout = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        imageViewLayout.addView(imageView, param);

        FrameLayout frameLayout =
                (FrameLayout) findViewById(R.id.background_frame);

        frameLayout.addView(imageViewLayout);
    }

    /*************************************************************************************
     * イメージデータからイメージのパス取得
     **************************************************************************************/
    private String getImagePath(Uri uri) {
        Log.d(TAG, "[Called] getImagePath()");

        String strRet = "";
        String strUri = uri.toString();
        String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
        String protocol = "content://";
        Uri queryUri = uri;

        if (strUri != null) {
            // Prefix followed by a content URI: the prefix is stripped and the rest is queried
            // through the content resolver.
            if (strUri.toLowerCase().startsWith(localImagePath + protocol)) {
                queryUri = Uri.parse(strUri.substring(localImagePath.length()));
            } else if (strUri.toLowerCase().startsWith(localImagePath)) {
                queryUri = null;
                String childPath =
                        strUri.substring(localImagePath.length());
                String strTop = MediaManagerUtil.getImageDirectryPath(activity);
                String strSeparator ="/";
                strRet = strTop + strSeparator + childPath;
                // For example, a child path of "../x" resolves outside the directory, so the
                // result becomes an empty string.
                if (!isInsideDirectory(strTop + strSeparator, strRet)) {
                    Log.e(TAG, "IEBG0005", "path is outside of image directory");
                    strRet = "";
                }
            }
        }
        // Any URI that matches neither prefix form is queried as given.
        if (queryUri != null) {
            ContentResolver cr = getContentResolver();

            Cursor mCursor = cr.query(queryUri, null,
                    null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int columnIdx = mCursor.getColumnIndex(
                            MediaStore.Images.Media.DATA);

                    // The first row's MediaStore DATA column gives the file path; if there is no
                    // row, the result stays an empty string.
                    strRet = mCursor.getString(columnIdx);
                }

                mCursor.close();
                mCursor = null;
            }
        }

        return strRet;
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and symbolic links, before the
     * prefix test.
     */
    private static boolean isInsideDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops "/img" from matching a sibling path such as
                // "/img2/a.png".
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }

    /**
     * Posts finish to the main thread by the same thread-then-handler route as onCreate; an
     * instance must already have been created so that activity and handler are set.
     */
    static void finishBackGroundActivity() {
        Runnable r1 = new Runnable() {
            @Override
            public void run() {

                Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                };
                handler.post(r2);
            }
        };

        Thread t = new Thread(r1);
        t.start();
    }

    @Override
    public void finish() {
        // The bitmap is released before the activity finishes.
        freeBitmap();
        super.finish();
    }

    public void freeBitmap() {
        if (imageView != null) {
            // Detached from the view before recycling so the view never draws a recycled bitmap.
            imageView.setImageBitmap(null);
        }
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
        return;
    }
}
