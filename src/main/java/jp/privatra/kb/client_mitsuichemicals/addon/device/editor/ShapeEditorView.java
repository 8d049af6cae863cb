/*
 * A custom Android view that lets the user create, select, resize and edit drawn shapes over an
 * image, using a shared CanvasState for the object list, current mode and focused object. Each
 * touch passes through onTouchEvent, which feeds the pinch detector and the double-tap detector
 * first and then dispatches on the mode. WAIT_FOR_CREATION and CREATING hand coordinates to the
 * DrawObjectFactory until an object exists and EDITING begins. SELECT hit-tests objects, and
 * EDITING forwards touches to the focused object. onDraw paints every object onto the view canvas
 * and a fresh offscreen bitmap. setCanvasState must come before setScreenSize, setSubMenus and any
 * touch, since those dereference canvasState and subMenus without checks.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Iterator;
import java.util.ListIterator;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectFactory;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 図形描画のためのビュークラスです.
 *
 */
public class ShapeEditorView extends View {

    /**
     * Tag passed to every Log.d call in this view.
     */
    private static final String TAG = "ShapeEditorView";
    //キャンバス
    private Canvas tmpCanvas;
    /**
     * Offscreen copy that objects also draw into. onDraw replaces it each pass,
     * onConfigurationChanged rescales it, getBitmap exposes it, and freeBitmap recycles it and
     * sets it to null.
     */
    private Bitmap tmpScreen;

    //各種表示サイズ情報
    private int tmpWidth;
    /**
     * tmpWidth and tmpHeight are the offscreen canvas size. They stay zero until setScreenSize or
     * onConfigurationChanged runs, and onDraw does nothing while either is zero.
     */
    private int tmpHeight;
    /**
     * displayWidth and displayHeight are the visible area; their difference from the canvas size
     * gives the centring offset.
     */
    private int displayWidth;
    private int displayHeight;
    //キャンバス状態を保持するクラス
    private CanvasState canvasState;
    //描画オブジェクトのファクトリー
    private DrawObjectFactory factory;

    /**
     * Static, so it is one lock shared by all instances; within this class only freeBitmap
     * synchronizes on it.
     */
    private final static Object WRITE_LOCK = new Object();
    //親Activity
    private final ImageEditorActivityV3 activity;
    //遅延リリースのためのフラグ
    private boolean isReadyToRelease = false;

    //サブメニュー群
    private SubMenus subMenus;

    //ピンチ開始時識別子
    final private ScaleGestureDetector scaleGesture;
    /**
     * Only double taps are handled through this detector.
     */
    final private GestureDetector gestureDetector;

    /**
     * コンストラクタ.
     * @param context Activityのcontext
     * @param attrs 属性
     */
    public ShapeEditorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The context must be an ImageEditorActivityV3, otherwise this cast throws
        // ClassCastException while the view is inflated.
        activity = (ImageEditorActivityV3) context;
        // The pinch callbacks set and clear pinch flags in canvasState, which onTouchEvent reads
        // to swallow events during and right after a pinch.
        scaleGesture =
            new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    Log.d(TAG, "onScaleBegin is called.");
                    canvasState.startPinch();
                    return super.onScaleBegin(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    Log.d(TAG, "onScaleEnd is called.");
                    canvasState.endPinch();
                    super.onScaleEnd(detector);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.d(TAG, "onScale is called.");

                    DrawObject focusedObj = canvasState.getFocusedObj();
                    // The scale factor is the span ratio since the previous scale event, so 1.1
                    // grows the object by about 10% for that step. The settings' screen size is
                    // passed to resize along with the rate.
                    if (canvasState.getMode().equals(CanvasState.Mode.EDITING)) {
                        Log.d(TAG, "EDITING. focusedObj = " + focusedObj);
                        float rate = detector.getScaleFactor();
                        focusedObj.resize(rate,
                                subMenus.getSettings().getScreenWidth(),
                                subMenus.getSettings().getScreenHeight());
                        invalidate();
                    } else if (canvasState.getMode().equals(CanvasState.Mode.SELECT)
                            && focusedObj != null) {
                        Log.d(TAG, "SELECT. focusedObj = " + focusedObj);
                        float rate = detector.getScaleFactor();
                        focusedObj.resize(rate,
                                subMenus.getSettings().getScreenWidth(),
                                subMenus.getSettings().getScreenHeight());
                        invalidate();
                    } else {
                        Log.d(TAG, "MODE = " + canvasState.getMode());
                    }
                    // Returning true consumes the step, so the next scale factor is measured from
                    // this event.
                    return true;
                }
            });

        gestureDetector =
            new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap hands the activity to the focused object and returns false.
                    DrawObject focusedObj = canvasState.getFocusedObj();
                    if (focusedObj != null) {
                        focusedObj.doubleTap(activity);
                    }
                    return false;
                }
            });
    }

    /**
     * 画面情報をセットします.
     * @param width 画面幅
     * @param height 画面高さ
     * @param canvasWidth キャンバス幅
     * @param canvasHeight キャンバス高さ
     */
    public void setScreenSize(int width, int height, int canvasWidth, int canvasHeight) {
        // Allocates a blank ARGB_8888 bitmap of the canvas size together with a Canvas that draws
        // into it.
        tmpScreen = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(tmpScreen);
        displayWidth = width;
        displayHeight = height;
        tmpWidth = canvasWidth;
        tmpHeight = canvasHeight;

        // Centres the display inside the canvas. For example, canvas 1200x800 and display 1000x600
        // give a translation of (100, 100); a display larger than the canvas gives negative
        // values.
        Matrix offsetMatrix = new Matrix();
        offsetMatrix.setTranslate(
                ((float) (tmpWidth - displayWidth)) / 2,
                ((float) (tmpHeight - displayHeight)) / 2);
        canvasState.setOffsetMatrix(offsetMatrix);
    }

    /**
     * 描画を行います.
     * @param canvas 親のキャンバス
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "ShapeEditorView.onDraw is called.");
        // Skips drawing until a canvas size has been set.
        if (tmpWidth == 0 || tmpHeight == 0) {
            return;
        }

        super.onDraw(canvas);

        // A new transparent bitmap is allocated on every draw, so getBitmap afterwards holds only
        // what this pass drew.
        tmpScreen = Bitmap.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(tmpScreen);

        // Walks the list backwards with previous(), so objects earlier in the list are drawn later
        // and appear on top. Each object draws both to the screen and to the offscreen canvas.
        ListIterator<DrawObject> iterator = canvasState.listIterator();
        while (iterator.hasPrevious()) {
            DrawObject obj = iterator.previous();
            obj.draw(canvas, tmpCanvas);
        }

        // Editing handles are drawn last so they sit above every object.
        if (canvasState.getFocusedObj() != null) {
            canvasState.getFocusedObj().drawEditingPoint(canvas);
        }
    }

    /**
     * タッチイベントをハンドリングします.
     * @param event イベント
     * @return 処理成否
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Log.d(TAG, "onTouchEvent is called. canvasState.getMode() : " + canvasState.getMode());
        Log.d(TAG, "Event: " + event.getAction() + ", position:[" + event.getX() + ", " + event.getY() + "]");
        Log.d(TAG, "MotionEvent:" + event.getAction() + ", pointer num: " + event.getPointerCount()
                + ", (" + event.getX() + ", " + event.getY() + ")");
        Log.d(TAG, "PinchMode:[pinch operate:" + canvasState.operatesPinch()
                + ", pinch effect:" + canvasState.effectsPinch() + "]");

        // Any touch on this view hides all submenus and the activity's tool menu.
        subMenus.setInvisibleAllSubMenu();
        activity.setInvisibleToolMenu();

        // Outside shape mode the focus is dropped and false is returned, so the event is not
        // consumed here.
        if (!canvasState.isShapeMode()) {
            canvasState.setFocusedObj(null);
            return false;
        }

        // The scale detector sees every event first. Multi-finger events, an active pinch and the
        // leftover events after a pinch are all consumed here, so they never create, select or
        // deselect anything. The pinch aftermath is cleared on the UP that ends the gesture, and
        // clearing isReadyToRelease stops that UP from releasing focus.
        scaleGesture.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            isReadyToRelease = false;
            return true;
        } else if (canvasState.operatesPinch()) {
            isReadyToRelease = false;
            return true;
        } else if (canvasState.effectsPinch()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                canvasState.resetPinch();
            }
            isReadyToRelease = false;
            return true;
        }
        // Placed after the pinch filter, so double taps are detected only from single-finger
        // sequences.
        gestureDetector.onTouchEvent(event);

        // Shape type name held by the state; it is passed to the factory, and "TextBox" also opens
        // the text input after creation.
        String type = canvasState.getType();
        switch (canvasState.getMode()) {
            case WAIT_FOR_CREATION:
                Log.d(TAG, "factory:" + factory);

                // With no factory set, touches in this mode are consumed and nothing is created.
                if (factory == null) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the activity's object-count check fails, the down is consumed and
                        // no object is started.
                        if (!activity.checkObjectNum()) {
                            return true;
                        }

                        factory.down(type,
                                event.getX(),
                                event.getY(),
                                canvasState,
                                this);

                        // From here, MOVE and UP events go to the factory under the CREATING case.
                        canvasState.setMode(CanvasState.Mode.CREATING);
                        break;

                    default:
                        Log.d(TAG,
                                "CanvasState:" + canvasState.getMode()
                                        + ", ActionMode:" + event.getAction());
                        break;
                }
                break;
            case CREATING:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        factory.move(type,
                                event.getX(),
                                event.getY(),
                                canvasState);
                        break;

                    case MotionEvent.ACTION_UP:
                        // The factory returns the finished object, or null when none was made.
                        // With null the mode is reset; otherwise the object enters EDITING, its
                        // submenu is shown and the trash and select buttons are enabled.
                        DrawObject obj = factory.up(type,
                                event.getX(),
                                event.getY(),
                                canvasState);
                        if (obj == null) {
                            canvasState.resetMode(activity);
                        } else {
                            canvasState.setMode(CanvasState.Mode.EDITING);
                            subMenus.setCurrentSubMenu(obj.getType());
                            ImageButton trashCan = (ImageButton)
                                    activity.findViewById(R.id.trashcan_button);
                            trashCan.setEnabled(true);
                            ImageButton selectButton = (ImageButton)
                                    activity.findViewById(R.id.select_button);
                            selectButton.setEnabled(true);

                            // A new text box brings the shared EditText to the front, empties it
                            // and gives it focus for typing.
                            if (type.equals("TextBox")) {
                                EditText editText = (EditText)
                                            activity.findViewById(R.id.editTextView);
                                    editText.bringToFront();
                                    editText.setVisibility(View.VISIBLE);
                                    editText.setText("");
                                    editText.requestFocus();
                            }
                        }
                        break;

                    default:
                        Log.d(TAG,
                                "CanvasState:" + canvasState.getMode()
                                        + ", ActionMode:" + event.getAction());
                        break;
                }
                break;

            case SELECT:
                // Every touch in SELECT mode deactivates the select button.
                View selectButton = activity.findViewById(R.id.select_button);
                selectButton.setActivated(false);

                // Hit-tests in forward order, so with the backward drawing order the first hit is
                // the topmost object. A hit makes it focused, switches to EDITING and returns
                // straight away after its own invalidate.
                Iterator<DrawObject> iterator = canvasState.iterator();
                while (iterator.hasNext()) {
                    DrawObject obj = iterator.next();

                    if (obj.touch(event)) {
                        Log.d(TAG, "touch down object:" + obj);
                        canvasState.setFocusedObj(obj);
                        canvasState.setMode(CanvasState.Mode.EDITING);
                        subMenus.setCurrentSubMenu(obj.getType());

                        ImageButton trashCan = (ImageButton)
                                activity.findViewById(R.id.trashcan_button);
                        trashCan.setEnabled(true);

                        invalidate();
                        return true;
                    }
                }
                // A touch that misses every object acts as a tap on empty space. DOWN arms the
                // release and the matching UP clears focus, resets the mode, restores the default
                // submenu and disables the trash button.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isReadyToRelease = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isReadyToRelease) {
                            activity.findViewById(R.id.editTextView).clearFocus();
                            canvasState.setFocusedObj(null);
                            canvasState.resetMode(activity);
                            subMenus.setCurrentSubMenu();
                            ImageButton imageButton = (ImageButton)
                                    activity.findViewById(R.id.trashcan_button);
                            imageButton.setEnabled(false);
                            isReadyToRelease = false;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case EDITING:
                // In EDITING the focused object handles the touch first; if it does not take it,
                // the same tap-on-empty-space release as in SELECT applies.
                if (canvasState.getFocusedObj().touch(event)) {
                    invalidate();
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isReadyToRelease = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (isReadyToRelease) {
                            activity.findViewById(R.id.editTextView).clearFocus();
                            canvasState.setFocusedObj(null);
                            canvasState.resetMode(activity);
                            subMenus.setCurrentSubMenu();
                            ImageButton imageButton = (ImageButton)
                                    activity.findViewById(R.id.trashcan_button);
                            imageButton.setEnabled(false);
                            isReadyToRelease = false;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                Log.d(TAG,
                        "CanvasState:" + canvasState.getMode()
                                + ", ActionMode:" + event.getAction());
                break;
        }
        // Every path that reaches here redraws and consumes the event.
        invalidate();
        return true;
    }

    /**
     * 描画オブジェクトfactoryをセットします.
     * @param factory factory
     * */
    public void setFactory(DrawObjectFactory factory) {
        // Until a factory is set, touches in WAIT_FOR_CREATION do nothing.
        this.factory = factory;
    }

    /**
     * 描画オブジェクトリストをすべて削除します.
     */
    public void clearAll() {
        // Empties the object list through the state and redraws.
        canvasState.clearAll();
        invalidate();
    }

    /**
     * 選択されている描画オブジェクトを削除します.
     * */
    public void deleteFocusedObj() {
        // After deletion the mode and submenu go back to their defaults. The select button is
        // disabled only when no objects remain, and the text box loses focus.
        canvasState.deleteFocusedObj();
        canvasState.resetMode(activity);
        subMenus.setCurrentSubMenu();
        if (!canvasState.existsObj()) {
            ImageButton selectButton = (ImageButton)
                    activity.findViewById(R.id.select_button);
            selectButton.setEnabled(false);
        }
        activity.findViewById(R.id.editTextView).clearFocus();

        invalidate();
    }

    /**
     * Bitmapを取得します.
     * @return tmpScreen
     * */
    public Bitmap getBitmap() {
        // Returns the bitmap from the latest onDraw, rescale or setBitmap, or null after
        // freeBitmap.
        return tmpScreen;
    }

    /**
     * Bitmapを設定します.
     * @param bitmap bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // The next onDraw replaces this bitmap with a newly allocated one.
        tmpScreen = bitmap;
    }

    /**
     * CanvasStateを設定します.
     * @param canvasState canvasState
     */
    public void setCanvasState(CanvasState canvasState) {
        // Must be set before setScreenSize, setSubMenus and any touch or draw, all of which use
        // it.
        this.canvasState = canvasState;
    }


    /**
     * 親UIの画面に合わせて画像を拡大縮小します.
     * @param width 幅
     * @param height 高さ
     * @param canvasWidth キャンバス幅
     * @param canvasHeight キャンバス高さ
     */
    public void onConfigurationChanged(int width, int height, int canvasWidth, int canvasHeight) {
        Log.d(TAG, "ShapeEditorView.onConfigurationChanged is called.");
        // Scales by the ratio of new to old canvas size. For example, tmpWidth 1000 becoming
        // canvasWidth 1500 gives scaleWidth 1.5, and the same matrix is passed to the state to
        // transform the objects. The offset is recomputed as in setScreenSize and shared with the
        // settings.
        if (tmpScreen != null) {

            Matrix matrix = new Matrix();
            float scaleWidth = (float) canvasWidth / tmpWidth;
            float scaleHeight = (float) canvasHeight / tmpHeight;
            matrix.postScale(scaleWidth, scaleHeight);

            tmpScreen = Bitmap.createBitmap(tmpScreen, 0, 0, tmpWidth, tmpHeight, matrix, true);
            tmpCanvas = new Canvas(tmpScreen);

            Matrix offsetMatrix = new Matrix();
            offsetMatrix.setTranslate(
                    ((float) (canvasWidth - width)) / 2,
                    ((float) (canvasHeight - height)) / 2);

            canvasState.transformOnConfigurationChanged(matrix, offsetMatrix);
            subMenus.getSettings().setOffsetMatrix(offsetMatrix);
        }

        // Sizes are updated only after scaling, because the scale factors above need the old
        // canvas size; they are updated even when there is no bitmap.
        tmpWidth = canvasWidth;
        tmpHeight = canvasHeight;
        displayWidth = width;
        displayHeight = height;
        subMenus.getSettings().setScreenSize(displayWidth, displayHeight);
    }

    /**
     * Bitmap領域を明示的に解放します.
     */
    public void freeBitmap() {
        // Recycles under the lock and sets the field to null, so a second call does nothing and
        // getBitmap returns null.
        synchronized (WRITE_LOCK) {
            if (tmpScreen != null) {
                tmpScreen.recycle();
                tmpScreen = null;
            }
        }
    }

    /**
     * 所定数に到達しているかを判定します.
     * @return 所定数に達しているか否か
     */
    public boolean reachesThePrescribedNumber() {
        // Delegates the object-limit check to the state.
        return canvasState.reachesThePrescribedNumber();
    }

    /**
     * サブメニューをセットします.
     * @param subMenus サブメニュー群
     */
    public void setSubMenus(SubMenus subMenus) {
        // Registers this view with the submenus and passes the current display size and offset.
        // canvasState must already be set, and a size set later reaches the settings through
        // onConfigurationChanged.
        this.subMenus = subMenus;
        this.subMenus.setShapeEditorView(this);
        this.subMenus.getSettings().setScreenSize(displayWidth, displayHeight);
        this.subMenus.getSettings().setOffsetMatrix(canvasState.getOffsetMatrix());
    }

    /**
     * テキスト入力ボックス編集中か否かを判定します.
     * @return 入力中か否か
     */
    public boolean isInputFlg() {
        // Delegates to the state to report whether text-box input is in progress.
        return canvasState.isInputFlg();
    }
}
