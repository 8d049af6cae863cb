/*
 * Extends the freehand view so that a second finger interrupts drawing. When the first finger goes
 * down, the Bitmap pixels are copied into the ByteBuffer mSavedBitmap. Any event with two or more
 * pointers is passed to the listener and stops new line segments. When the last finger lifts or
 * the gesture is cancelled, the saved pixels are copied back, which removes what the interrupted
 * stroke had drawn. Drawing uses this class's own drawFreeLine and paint builder, and mSavedBitmap
 * is shared by canvasSave, setBitmap, canvasRestore and freeBitmap.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ImageEditorViewForMultiTouch extends ImageEditorView implements SurfaceHolder.Callback {

    private static final int TOUCH_NUM_ONE = 1;
    private static final int TOUCH_NUM_TWO = 2;

    /**
     * Stays null until a listener is set; a null argument is ignored, so a set listener cannot be
     * removed this way.
     */
    private ImageEditorViewMultiTouchListener mListener = null;

    private boolean nowMultiTouch =false;   // フリーハンド処理中に2点以上のタッチを検知した場合にtrueにする

    /**
     * Flips on each surfaceChanged call and is reset to false by canvasRestore.
     */
    private boolean changedSurface = false;

    // 2点以上のタッチを検知した際の作業中データ保持用変数
    private ByteBuffer mSavedBitmap = null;

    private static final String TAG = "ImageEditorViewForMultiTouch";

    public ImageEditorViewForMultiTouch(Activity context) {
        super(context);
    }

    public ImageEditorViewForMultiTouch(Activity context, boolean isV3) {
        super(context, isV3);
    }

    public void setMultiTouchListener(ImageEditorViewMultiTouchListener listener) {
        if (null != listener) {
            mListener = listener;
        }
    }

    @Override
    public void setBitmap(Bitmap image) {
        if (image != null) {
            // Snapshots the new image (getByteCount bytes, e.g. 8,294,400 for 1080 x 1920
            // ARGB_8888), so a restore can go back to it even before any touch.
            mSavedBitmap = ByteBuffer.allocate(image.getByteCount());	// メモリ確保 削除→freeBitmap
            // The copy leaves the buffer position at its end; canvasRestore flips it before
            // reading.
            image.copyPixelsToBuffer(mSavedBitmap);
        }
        super.setBitmap(image);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent( MotionEvent e ){

        // This check runs on every event with two or more pointers, before the switch, so all of
        // them reach the listener and set nowMultiTouch.
        if (e.getPointerCount() >= TOUCH_NUM_TWO) {
            if (null != mListener) {
                mListener.onMultiTouch(e);
            }

            // マルチタッチ時にビットマップをスクリーンに適用しておく
            Canvas canvas;
            canvas = holder.lockCanvas();
            synchronized (WRITE_LOCK) {
                if ( null != tmpScreen ) {
                    canvas.drawBitmap(tmpScreen, 0, 0, null);
                }
            }
            holder.unlockCanvasAndPost( canvas );

            // スクリーンロックは既に掛けられているはずなので何もしない
            nowMultiTouch = true;	// フリーハンド処理中に2点以上のタッチを検知したらtrueにする
        }

        Log.d(TAG, "ImageEditorView getPointerCount == " + e.getPointerCount() + ". MotionEvent = " + e.getAction() + " nowMultiTouch : " + nowMultiTouch);
        // getAction keeps the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match no case here.
        switch( e.getAction() ){
            case MotionEvent.ACTION_DOWN:
                // The snapshot is taken only when the first finger lands and becomes the state
                // restored after an interrupted gesture.
                if (e.getPointerCount() == TOUCH_NUM_ONE) {
                    canvasSave();
                }
                path = new Path();
                pos_x = e.getX();
                pos_y = e.getY();
                path.moveTo( e.getX(), e. getY() );

                WebViewActivity.startScreenLock();
                break;

            case MotionEvent.ACTION_MOVE: // no break
            case MotionEvent.ACTION_UP:
                // 移動量，即ち，ORIGINALからEVENTの位置の距離 / 1.4 を移動した位置
                // つまり，最終地点の位置補正を行う
                float tmpX = (float) (pos_x + (e.getX() - pos_x) / 1.4);
                if (tmpX == pos_x) {
                    pos_x += 1;
                } else {
                    pos_x = tmpX;
                }

                float tmpY = (float) (pos_y + (e.getY() - pos_y) / 1.4);
                if (tmpY == pos_y) {
                    pos_y += 1;
                } else {
                    pos_y = tmpY;
                }

                // The smoothed position keeps following the finger during a multi-touch gesture,
                // but no segment is added or drawn.
                if (!nowMultiTouch) {
                    path.lineTo( pos_x, pos_y );

                    // フリーハンド処理
                    drawFreeLine();
                }

                // マルチタッチの後処理
                if (e.getPointerCount() == TOUCH_NUM_ONE && e.getAction() == MotionEvent.ACTION_UP) {
                    if (nowMultiTouch) {
                        canvasRestore();
                    }
                    nowMultiTouch = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (nowMultiTouch) {
                    canvasRestore();
                }
                nowMultiTouch = false;
                break;
        }

        return true;
    }

    /**
     * 保存しているビットマップ画像を復元する
     */
    private void canvasRestore() {
        // The surfaces and the Bitmap are cleared before the saved pixels are copied back.
        clearView();

        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            synchronized (WRITE_LOCK) {
                if (null != tmpScreen){
                    try {
                        ((Buffer)mSavedBitmap).flip();
                        // If mSavedBitmap is null or smaller than tmpScreen, the exception is
                        // caught and logged, and the view stays cleared.
                        tmpScreen.copyPixelsFromBuffer(mSavedBitmap);
                        for (int i = 0; i < 5; i++) {
                            if (canvas != null){
                                canvas.drawBitmap(tmpScreen, 0, 0, null);
                            }
                        }
                        // Builds a new Canvas on the restored Bitmap, so later strokes go on top
                        // of the restored pixels.
                        tmpCanvas = new Canvas(tmpScreen);
                    } catch (Exception e) {
                        Log.e(TAG, "Bitmap restore failed.");
                    }
                }

                holder.unlockCanvasAndPost( canvas );

                changedSurface = false;
                // The snapshot is used only once; the next stroke's ACTION_DOWN takes a new one.
                mSavedBitmap = null;

                if (isWrite) {
                    inputFlg = true;
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        Log.d(TAG, "[Called] surfaceChanged()");
        if (changedSurface) {
            changedSurface = false;
        } else {
            changedSurface = true;
        }
        super.surfaceChanged(_holder, format, width, height);
    }

    /**
     * フリーハンド処理が始まったときの作業中のビットマップ保存用
     *
     * スクロールなどのキャンセルや、マルチタッチでの復帰時に備えてビットマップを保持しておく
     */
    private void canvasSave() {
        synchronized (WRITE_LOCK) {
            // tmpScreen must already exist here; a null tmpScreen makes getByteCount throw.
            mSavedBitmap = ByteBuffer.allocate(tmpScreen.getByteCount());
            tmpScreen.copyPixelsToBuffer(mSavedBitmap);
        }
    }

    /**
     * フリーハンド描画に必要なペイントのパラメータを設定する
     */
    private Paint getPaintSetting () {
        // In V3 pen mode the settings colour is also written into the colour field, so getColor
        // returns it afterwards.
        Paint paint = new Paint();
        if( isWrite ){
            if (isV3) {
                color = subMenus.getSettings().getFreeHandColor();
            }
            paint.setColor( color );
        }else{
            paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
            paint.setARGB( 0,0,0,0 );
        }

        if (isV3) {
            paint.setStrokeWidth(subMenus.getSettings().getFreeHandWidth());
        } else {
            paint.setStrokeWidth(activity.getLineWedth());
        }
        paint.setAntiAlias( true );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        return paint;
    }

    /**
     * フリーハンドの線を描画する
     */
    private void drawFreeLine(){
        Canvas canvas;

        // Unlike the base version, the stored Bitmap is repainted before the path in both pen and
        // eraser modes, and each event posts a single frame.
        canvas = holder.lockCanvas();
        if (canvas != null) {
            synchronized (WRITE_LOCK) {
                if (null != tmpScreen) {
                    canvas.drawBitmap(tmpScreen, 0, 0, null);
                }
                Paint paint = getPaintSetting();
                if (path != null) {
                    canvas.drawPath( path, paint );
                    tmpCanvas.drawPath( path,paint );
                }
                holder.unlockCanvasAndPost( canvas );
            }
            if (isWrite) {
                inputFlg = true;
            }
        }
    }

    /**
     * キャンパスのBitmapを破棄する
     *
     */
    public void freeBitmap () {
        // Drops the snapshot, then the base class recycles the bitmaps.
        synchronized (WRITE_LOCK) {
            // newしたbyte bufferの領域を開放
            mSavedBitmap = null;
        }
        super.freeBitmap();
    }
}
