/*
 * Provides a SurfaceView for freehand drawing over an image. Touch events build a Path that is
 * drawn onto the visible surface and also, through tmpCanvas, onto the off-screen Bitmap
 * tmpScreen, so the Bitmap keeps every stroke. Each redraw first paints tmpScreen back onto the
 * surface because a locked surface buffer does not keep earlier frames. surfaceCreated wraps
 * tmpScreen in a new Canvas, so tmpScreen is expected to be set by setScreenSize or setBitmap
 * before the surface appears. WRITE_LOCK guards tmpScreen across callbacks, and in eraser mode the
 * paint clears pixels instead of colouring them.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class ImageEditorView extends SurfaceView implements SurfaceHolder.Callback {

    protected SurfaceHolder holder = null;
    /**
     * Last smoothed pen position; it moves part of the way toward each touch point rather than
     * onto it.
     */
    protected float pos_x = 0f;
    protected float pos_y = 0f;
    /**
     * Stroke of the current gesture, created anew on each ACTION_DOWN and redrawn whole on every
     * move.
     */
    protected Path path = null;
    protected int color = Color.BLACK;
    /**
     * true draws with the pen colour (WRITE), false clears pixels along the path (ERASER).
     */
    protected boolean isWrite = true;
    protected ImageEditorActivityIF activity = null;
    /**
     * Off-screen copy that holds every stroke drawn so far; getBitmap hands out this same object.
     */
    protected Bitmap tmpScreen = null;
    protected Canvas tmpCanvas = null;
    /**
     * Start as the size given to setScreenSize, then surfaceChanged replaces them with the surface
     * size; they are the base for rescaling and the rectangle that clearView clears.
     */
    protected int tmpWidth = 0, tmpHeight = 0;
    /**
     * Kept so freeBitmap can recycle the scaled copy; after a rescale it is the same object as
     * tmpScreen.
     */
    protected Bitmap resizeBitmap = null;

    /**
     * Set by the caller before a rotation so that the next surfaceChanged rescales the saved
     * strokes to the new size.
     */
    protected boolean isConfigurationChanged = false;

    protected boolean inputFlg = false; // タッチ済みフラグ

    /**
     * In V3 mode the stroke colour and width come from subMenus, and touches are ignored unless
     * canvasState is in freehand mode.
     */
    protected boolean isV3 = false;

    private CanvasState canvasState;
    protected SubMenus subMenus;

    static final boolean WRITE = true;
    static final boolean ERASER = false;

    private static final String TAG = "ImageEditorView";

    /**
     * Static, so one lock is shared by every instance of this view and its subclass.
     */
    static final Object WRITE_LOCK = new Object();

    public ImageEditorView(Activity context) {
        super(context);

        //SurfaceHolderの取得
        holder = getHolder();
        holder.addCallback(this);
        // Gives the surface an alpha channel, so pixels cleared by the eraser or clearView become
        // transparent.
        holder.setFormat(PixelFormat.TRANSLUCENT);

        setFocusable( true );

        // The Activity must implement ImageEditorActivityIF, or this cast throws
        // ClassCastException.
        activity = (ImageEditorActivityIF) context;

    }

    public ImageEditorView(Activity context, boolean isV3) {
        this(context);
        this.isV3 = isV3;
    }

    /**
     * 画面サイズをセットする
     *
     * @param x.. 幅 y..高さ
     */
    public void setScreenSize(int x,int y) {
        // ARGB_8888 uses 4 bytes per pixel, so 1080 x 1920 takes 8,294,400 bytes.
        tmpScreen = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(tmpScreen);
        tmpWidth = x;
        tmpHeight = y;
    }

    /**
     * Bitmapで初期化
     *
     * @param bitmap Bitmap
     */
    public void init(Bitmap bitmap) {

        synchronized (WRITE_LOCK) {
            if(bitmap != null) {
                Canvas canvas;
                // lockCanvas returns null while the surface is not ready, and that pass is then
                // skipped; a null bitmap draws nothing.
                for (int i = 0; i < 5; i++) {	// 複数回キャンバスを生成し全てのキャンバスを塗りつぶす 稀にキャンバスが違うことがあるため
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height)  {
        Log.d(TAG, "[Called] surfaceChanged()");
        synchronized (WRITE_LOCK) {
            // Example: a 1080 x 1920 bitmap on a 1920 x 1080 surface gives scaleX 1.777 and scaleY
            // 0.5625, so the strokes are stretched to the new shape.
            if (isConfigurationChanged && tmpScreen != null) {
                Matrix resize = new Matrix();

                float scaleX = (float) width / (float) tmpWidth;
                float scaleY = (float)height / (float)tmpHeight;

                resize.postScale(scaleX, scaleY);

                resizeBitmap = Bitmap.createBitmap(tmpScreen, 0, 0, tmpWidth, tmpHeight, resize, true);
                // init also takes WRITE_LOCK; Java monitors are reentrant, so the nested lock does
                // not block.
                init(resizeBitmap);

                tmpScreen = resizeBitmap;
                tmpCanvas = new Canvas(resizeBitmap);

                isConfigurationChanged = false;
            }

            // Stored even when no rescale took place, so clearView and a later rescale use the
            // current surface size.
            tmpWidth = width;
            tmpHeight = height;
        }
    }

    public void surfaceCreated(SurfaceHolder _holder)  {
        Log.d(TAG, "[Called] surfaceCreated()");
        // Repaints the kept strokes onto the new surface, so a recreated surface shows the earlier
        // drawing.
        init(tmpScreen);
        tmpCanvas = new Canvas(tmpScreen);
        if (isV3) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder _holder)  {
        Log.d(TAG, "[Called] surfaceDestroyed()");
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent( MotionEvent e ){
        // Returning false lets the event go on to other views while V3 is not in freehand mode.
        if (isV3 && !canvasState.isFreeHandMode()) {
            return false;
        } else {
            switch( e.getAction() ){
                case MotionEvent.ACTION_DOWN:
                    path = new Path();
                    pos_x = e.getX();
                    pos_y = e.getY();
                    path.moveTo( e.getX(), e. getY() );

                    // Taken at the start of each stroke; the multi-touch subclass relies on it
                    // already being held during a two-finger gesture.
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

                    path.lineTo( pos_x, pos_y );

                    Paint paint = new Paint();
                    drawFreeLine(paint);
                    break;

                // The path is kept as it is, and nothing more is drawn.
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            return true;
        }
    }

    private void drawFreeLine(Paint paint) {
        Canvas canvas;

        canvas = holder.lockCanvas();
        if (canvas != null) {
            synchronized (WRITE_LOCK) {
                if ( isWrite && tmpScreen != null ) {
                    // Only pen mode repaints the stored strokes first; in eraser mode the path is
                    // cleared directly on whatever the buffer already holds.
                    canvas.drawBitmap(tmpScreen, 0, 0, null);
                }
            }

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

            if (path != null) {
                canvas.drawPath( path, paint );
                // Drawing the same path into tmpCanvas keeps the Bitmap matching the screen, so
                // later repaints and getBitmap include the stroke.
                tmpCanvas.drawPath( path,paint );
            }

            holder.unlockCanvasAndPost( canvas );

            if( !isWrite ) {
                // Eraser mode repeats the clear on four more buffers, so every buffer the surface
                // rotates through loses the erased pixels.
                for (int i = 0; i < 4; i++) {	// 複数回キャンバスを生成し全てのキャンバスを描画する 稀にキャンバスが違うことがあるため
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        if (path != null) {
                            canvas.drawPath(path, paint);
                        }
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // Only pen strokes mark the canvas as touched; erasing leaves inputFlg unchanged.
            if (isWrite) {
                inputFlg = true;
            }
        }
    }

    public void setColor( int color ){
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void isWrite( boolean isWrite ){
        // Repaints the stored bitmap onto the surface buffers before the mode changes, so what is
        // shown matches tmpScreen.
        init(tmpScreen);
        this.isWrite = isWrite;
    }

    public boolean isWrite() {
        return isWrite;
    }

    public void isConfigurationChanged(boolean isConfigurationChanged) {
        this.isConfigurationChanged = isConfigurationChanged;
    }

    /**
     * Clears five surface buffers and then the Bitmap with a CLEAR-mode paint, leaving every pixel
     * transparent.
     */
    public void clearView() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
        paint.setARGB( 0,0,0,0 );

        Canvas canvas;
        for (int i = 0; i < 5; i++) {	// 複数回キャンバスを生成し全てのキャンバスを塗りつぶす 稀にキャンバスが違うことがあるため
            canvas = holder.lockCanvas();
            if (canvas != null){
                canvas.drawRect(0, 0, tmpWidth, tmpHeight, paint);
                holder.unlockCanvasAndPost(canvas);
            }
        }

        if (null != tmpCanvas) {
            tmpCanvas.drawRect(0, 0, tmpWidth, tmpHeight, paint);
        }
        // After a clear, isInputFlg reports false until the next pen stroke.
        inputFlg = false;
    }

    /**
     * キャンパスのBitmapを取得する
     *
     * @return tmpScreen Bitmap
     */
    public Bitmap getBitmap () {
        return tmpScreen;
    }

    /**
     * キャンパスのBitmapをセットする
     *
     * @param image Bitmap
     */
    public void setBitmap (Bitmap image) {
        // Replaces only the reference; tmpCanvas still points at the old Bitmap until
        // surfaceCreated or another caller wraps the new one.
        tmpScreen = image;
    }

    /**
     * キャンパスのBitmapを破棄する
     *
     */
    public void freeBitmap () {
        // Held under WRITE_LOCK so that no redraw uses a Bitmap while it is being recycled.
        synchronized (WRITE_LOCK) {
            if (tmpScreen != null) {
                tmpScreen.recycle();
                tmpScreen = null;
            }
            if (resizeBitmap != null) {
                resizeBitmap.recycle();
                resizeBitmap = null;
            }
        }
    }

    public boolean isInputFlg() {
        return inputFlg;
    }

    public void setCanvasState(CanvasState canvasState) {
        this.canvasState = canvasState;
    }

    public void setSubMenus(SubMenus subMenus) {
        this.subMenus = subMenus;
    }
}
