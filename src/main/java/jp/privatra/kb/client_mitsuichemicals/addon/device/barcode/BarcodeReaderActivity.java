/*
 * Shows a full-screen camera preview and decodes barcodes inside the read-area view, returning the
 * text or a status code through setResult. onResume opens the camera, picks a preview size and
 * starts a repeating autofocus timer. Each successful focus asks in onAutoFocus for a single
 * preview frame, and onPreviewFrame crops that frame to the read area and runs ZXing on it. A
 * failed decode requests focus again; a successful one finishes with RESULT_OK and the text, while
 * cancel, Back and errors finish with their own codes. The camera is released in onPause or
 * surfaceDestroyed.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.barcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.privatra.kb.client_mitsuichemicals.CommonActivity;
import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.security.AutofillSetting;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * DESC : Barcode Reader Activity
 */
public class BarcodeReaderActivity extends CommonActivity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback
{
    private final String TAG = "BarcodeReaderActivity";

    private SurfaceView barcodeBaseView;

    private Camera barcodeCamera;

    /**
     * Scale from view x coordinates to preview-frame x coordinates, set by setPreviewSize and used
     * to map the read area onto each frame.
     */
    private float previewWidthRatio;

    private float previewHeightRatio;

    /**
     * Chosen preview size in the camera's own width and height; it is also the frame size handed
     * to the decoder.
     */
    private Point previewSize;

    /**
     * Set to this in onCreate, before onResume calls setCameraDisplayOrientation, which reads it.
     */
    BarcodeReaderActivity activity = null;

    private AutoFocusTimerControler autoFocusTimer = null;

    private int readType = 0x00;

    private Map<DecodeHintType, Object> barcodeTypes = null;

    /**
     * Lets onResume restart the preview on a surface that already exists, since surfaceCreated is
     * not called again for it.
     */
    private boolean isSurfaceCreated = false;

    private SurfaceHolder surfaceHolder = null;

    /**
     * Codes sent on to the page callback. As static fields of this class they hide the Activity
     * constants of the same names, so RESULT_OK here is 0.
     */
    static final int RESULT_OK                     = 0;
    static final int RESULT_CAMERA_NOT_SUPPORT     = 1;
    static final int RESULT_CANSEL                 = 2;
    static final int RESULT_ERROR                  = 99;
    static final int RESULT_PERMISSION_DENIED      = 3;

    // レスポンス用パラメータ
    static final String INTENT_EXTRA_DATA_RESULT_STRING = "resultString";

    /**
     * Bounds for candidate preview sizes: 921,600 and 150,400 pixels.
     */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;
    private static final int MIN_PREVIEW_PIXELS = 470 * 320;
    /**
     * Autofocus timer interval in milliseconds.
     */
    private static final int AUTO_FOCUS_TIME    = 3000;

    private static final int TYPE_1D = 0x01;
    private static final int TYPE_2D = 0x02;

    /**
     * DESC : onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate()
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // From Android O the layout is inflated by hand so autofill can be switched off on it
        // before it is shown.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            setContentView(R.layout.barcode_reader);
        } else{
            View layout = getLayoutInflater().inflate(R.layout.barcode_reader, null);
            AutofillSetting.disableAutofill(layout);
            setContentView(layout);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;

        // Hints are ready before any frame arrives; initCamera registers the surface callbacks
        // that drive the preview.
        initBarcadeSetting();
        initCamera();

        // キャンセルボタン押下時はキャンセル結果を返して終了する
        Button cancel = (Button) findViewById(R.id.barcode_reader_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                setResult(RESULT_CANSEL, intent);
                finish();
            }
        });
    }

    /**
     * DESC : onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open with no id opens the first back-facing camera and returns null when
            // there is none; both that and an open failure end the activity with
            // RESULT_CAMERA_NOT_SUPPORT.
            barcodeCamera = Camera.open();
        } catch (RuntimeException e) {
            barcodeCamera = null;
        }
        if (barcodeCamera == null) {
            Intent intent = getIntent();
            setResult(RESULT_CAMERA_NOT_SUPPORT, intent);
            finish();
            return;
        }
        // Orientation and preview size depend on the camera just opened, so they are recomputed on
        // every resume.
        setCameraDisplayOrientation();
        setPreviewSize();

        // After a pause the surface may still exist and no surfaceChanged follows, so the preview
        // is restarted here; on first launch surfaceChanged does it instead.
        if (isSurfaceCreated) {
            try {
                barcodeCamera.setPreviewDisplay(surfaceHolder);
                Camera.Parameters parameters = barcodeCamera.getParameters();
                parameters.setPreviewSize(previewSize.x, previewSize.y);
                barcodeCamera.setParameters(parameters);
                barcodeCamera.startPreview();
                barcodeCamera.autoFocus(this);
            } catch (IOException e) {
                Log.e(TAG, "BARA0005", e.toString());
            }
        }

        // A new timer per resume, bound to the camera opened in this resume; onPause stops it.
        autoFocusTimer = new AutoFocusTimerControler(AUTO_FOCUS_TIME, this, barcodeCamera);
        autoFocusTimer.start();

    }

    /**
     * DESC : onPause()
     */
    @Override
    protected void onPause() {
        // super.onPause()
        super.onPause();

        // Releases the camera while paused; the null check keeps this and surfaceDestroyed from
        // releasing it twice.
        if (barcodeCamera != null) {
            barcodeCamera.release();
            barcodeCamera = null;
        }

        if (autoFocusTimer != null) {
            autoFocusTimer.stop();
        }
    }

    /**
     * DESC : onPreviewFrame
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        try {

            //読み込みエリア
            View readArea = findViewById(R.id.barcode_read_area);

            // The read area is mapped into frame coordinates by the ratios; e.g. with ratio 0.5, a
            // read area at left 400 and width 800 becomes left 200 and width 400 in the frame.
            int left = (int) (readArea.getLeft() * previewWidthRatio);
            int top = (int) (readArea.getTop() * previewHeightRatio);
            int width = (int) (readArea.getWidth() * previewWidthRatio);
            int height = (int) (readArea.getHeight() * previewHeightRatio);

            // Crops the frame's luminance plane to that rectangle; a rectangle that does not fit
            // the frame throws, and the outer catch turns that into RESULT_ERROR.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.x, previewSize.y, left, top, width, height, false);

            if (source != null) {

                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                // Decoding is limited to the formats in barcodeTypes; any other code fails like an
                // unreadable frame.
                MultiFormatReader multiFormatReader = new MultiFormatReader();

                try {

                    Result rawResult = multiFormatReader.decode(bitmap, barcodeTypes);
                    String resultString = rawResult.getText();

                    if (resultString != null && resultString.length() > 0) {
                        // データ取得できた場合、遷移して終了する
                        Intent intent = getIntent();
                        intent.putExtra(INTENT_EXTRA_DATA_RESULT_STRING, resultString);
                        setResult(RESULT_OK, intent);
                        // finish delivers this result to the caller's onActivityResult.
                        finish();
                    } else {
                        // デコードできない場合、継続処理を実施
                        try {
                            // Asks for another focus, whose success requests the next single
                            // frame, keeping the scan loop going.
                            barcodeCamera.autoFocus(this);
                        } catch (Exception e) {
                            Log.e(TAG, "BARA0006", e.toString());
                        }
                    }

                } catch (ReaderException e) {
                    // デコードできない場合、継続処理を実施
                    try {
                        // An unreadable frame continues the loop the same way.
                        barcodeCamera.autoFocus(this);
                    } catch (Exception e2) {
                        Log.e(TAG, "BARA0007", e2.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside decoding ends the scan with RESULT_ERROR.
            Log.e(TAG, "BARA0001", e.toString());
            Intent intent = getIntent();
            setResult(RESULT_ERROR, intent);
            finish();
        }

    }

    /**
     * DESC : onAutoFocus()
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Only a successful focus requests a frame; after a failed focus the next attempt comes
        // from the timer.
        if (success) {
            // One-shot, so a single frame is delivered per focus instead of a continuous stream.
            barcodeCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * DESC : surfaceCreated()
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            isSurfaceCreated = true;
            surfaceHolder = holder;
            if (barcodeCamera != null) {
                // The camera can still be null here; onResume then attaches the stored holder once
                // it opens one.
                barcodeCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(TAG, "BARA0002", e.toString());
        }
    }

    /**
     * DESC : surfaceChanged()
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(barcodeCamera != null) {
            try {
                Camera.Parameters parameters = barcodeCamera.getParameters();
                // onResume sets previewSize right after opening the camera, so it is set whenever
                // this branch runs.
                parameters.setPreviewSize(previewSize.x, previewSize.y);
                barcodeCamera.setParameters(parameters);
                barcodeCamera.startPreview();
                barcodeCamera.autoFocus(this);
            } catch( Exception e ) {
                Log.e(TAG, "BARA0004", e.toString());
            }
        }
    }

    /**
     * DESC : surfaceDestroyed()
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Cleared so onResume does not attach the camera to a surface that no longer exists.
        isSurfaceCreated = false;
        surfaceHolder = null;

        if (barcodeCamera != null) {
            // Stops and releases the camera along with its surface; onPause then finds it null.
            barcodeCamera.stopPreview();
            barcodeCamera.release();
            barcodeCamera = null;
        }
    }

    /**
     * DESC : initCamera()
     */
    private void initCamera(){
        barcodeBaseView = (SurfaceView) findViewById(R.id.barcode_base_view);
        SurfaceHolder holder = barcodeBaseView.getHolder();
        holder.addCallback(this);

        // Before Honeycomb a camera preview surface needs SURFACE_TYPE_PUSH_BUFFERS; later
        // versions set it automatically.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * DESC : initBarcadeSetting()
     */
    private void initBarcadeSetting(){
        // POSSIBLE_FORMATS restricts MultiFormatReader to the listed formats, which narrows what
        // each frame is tried against.
        barcodeTypes = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> SupportedList = new ArrayList<BarcodeFormat>();
        SupportedList.add(BarcodeFormat.QR_CODE);   // QRCODE
        SupportedList.add(BarcodeFormat.EAN_8);     // EAN_8
        SupportedList.add(BarcodeFormat.EAN_13);    // EAN_13
        SupportedList.add(BarcodeFormat.CODE_39);   // CODE_39
        SupportedList.add(BarcodeFormat.CODE_128);  // CODE_128
        barcodeTypes.put(DecodeHintType.POSSIBLE_FORMATS, SupportedList);
    }

    /**
     * DESC : setPreviewSize()
     */
    private void setPreviewSize() {

        Camera.Parameters parameters = barcodeCamera.getParameters();

        List<Camera.Size> rawPreviewSizes = parameters.getSupportedPreviewSizes();

        List<Camera.Size> supportPreviewSizes = new ArrayList<Camera.Size>(rawPreviewSizes);

        // Sorted largest first; since a later size replaces the best only on a strictly smaller
        // difference, the largest size wins ties.
        Collections.sort(supportPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lSize, Camera.Size rSize) {
                int lPixels = lSize.width * lSize.height;
                int rPixels = rSize.width * rSize.height;
                if (rPixels < lPixels) {
                    return -1;
                }
                if (rPixels > lPixels) {
                    return 1;
                }
                return 0;
            }
        });

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // e.g. a 1920x1080 screen gives about 1.777.
        float screenAspectRatio = (float) screenWidth / screenHeight;

        Point bestPreviewSize = null;
        float diff = Float.POSITIVE_INFINITY;

        for (Camera.Size supportPreviewSize : supportPreviewSizes) {
            int supportWidth = supportPreviewSize.width;
            int supportHeight = supportPreviewSize.height;

            int pixels = supportWidth * supportHeight;
            // e.g. 1920x1080 (2,073,600 pixels) is skipped as too large, while 640x480 (307,200)
            // qualifies.
            if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
                continue;
            }
            // Candidates are compared in landscape form, width not less than height, so 720x1280
            // is treated as 1280x720.
            boolean isCandidatePortrait = supportWidth < supportHeight;
            int maybeFlippedWidth = isCandidatePortrait ? supportHeight : supportWidth;
            int maybeFlippedHeight = isCandidatePortrait ? supportWidth : supportHeight;

            // An exact match with the screen ends the search with ratios of 1.
            if (maybeFlippedWidth == screenWidth && maybeFlippedHeight == screenHeight) {
                previewSize = new Point(supportWidth, supportHeight);
                previewWidthRatio = 1.0f;
                previewHeightRatio = 1.0f;
                return;
            }

            float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
            // e.g. 800x480 (1.667) against a 1.777 screen gives a difference of about 0.11.
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);

            if (newDiff < diff) {
                bestPreviewSize = new Point(supportWidth, supportHeight);
                diff = newDiff;
            }
        }
        // If no size falls in range, the camera's current preview size is kept.
        if (bestPreviewSize == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            bestPreviewSize = new Point(defaultSize.width, defaultSize.height);
        }

        previewSize = bestPreviewSize;
        // Ratios use the preview size as reported, not flipped; e.g. a 960x540 preview on a
        // 1920x1080 screen gives 0.5 for both.
        previewWidthRatio = previewSize.x / (float) screenWidth;
        previewHeightRatio = previewSize.y / (float) screenHeight;
    }

    /**
     * DESC : onKeyDown()
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d(TAG, "[Called] onKeyDown(keyCode=" + keyCode + ", event=" + event + ")");

        boolean bool = true;
        // Called for every key, before the Back check.
        WebViewActivity.startScreenLock(); // Count restart

        boolean useBackKey = true;
        try {
            // バックキー設定
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // The "e_backkey" preference defaults to "1", and only "1" lets Back cancel the scan.
            useBackKey = SharedPreferencesManager.getSharedPreferences(sp_name).getString("e_backkey", "1").equals("1");
        }catch(Exception e) {
            Log.e(TAG, "BARA0003", e.toString());
        }

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            // When Back is disabled, bool stays true, so the key is consumed and nothing happens.
            if(useBackKey) {
                Intent intent = getIntent();
                setResult(RESULT_CANSEL, intent);
                finish();
            }
        }
        else {
            // Keys other than Back get the default handling.
            bool = super.onKeyDown(keyCode, event);
        }

        return bool;
    }

    public void setCameraDisplayOrientation () {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        // Screen rotation is combined with the sensor's mounting angle so the preview appears
        // upright.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch(rotation) {
            case Surface.ROTATION_0:   degrees =   0; break;
            case Surface.ROTATION_90:  degrees =  90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the angles are added and then negated to undo the mirroring; e.g.
            // orientation 270 with rotation 0 gives 270, then 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }else {
            // Back camera: the rotation is subtracted; e.g. orientation 90 gives 90 at rotation 0
            // and 0 with the screen turned 90 degrees.
            result = (info.orientation - degrees + 360) % 360;
        }

        barcodeCamera.setDisplayOrientation(result);

    }

}
