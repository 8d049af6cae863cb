/*
 * Holds the drawing editor's state: an ordered list of draw objects with the newest at the front,
 * the focused object, the current Mode, a three-step pinch state and the offset matrix given to
 * each new object. New objects arrive through receive(), which stores them, focuses them and marks
 * that input happened. Pinch starts and configuration changes are passed on to every stored
 * object.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectReceiver;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class CanvasState implements Iterable<DrawObject>, DrawObjectReceiver {

    private static final String TAG = "CanvasState";
    /**
     * Limit checked by reachesThePrescribedNumber; the list itself is never trimmed here.
     */
    private static final int prescribedNumber = 50;
    /**
     * Set true by receive and back to false only by clearAll, so it tells whether anything was
     * added since the last clear.
     */
    private boolean inputFlg = false;
    private String type = "";
    private final List<DrawObject> drawObjectList = new ArrayList<>();
    private Mode mode = null;
    private PinchMode pinchMode = PinchMode.INIT;
    private Matrix offsetMatrix;
    private DrawObject focusedObj;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // A null mode is logged and ignored, and the previous mode is kept.
        if (mode == null) {
            Log.d(TAG, "you try to make mode null.");
        } else {
            this.mode = mode;
        }
    }

    private void addDrawObject(DrawObject drawObject) {
        if (drawObject == null) {
            Log.d(TAG, "you try to add null to drawObjectList.");
        } else {
            // Inserting at index 0 keeps the newest object first, so iterator() runs from newest
            // to oldest.
            drawObjectList.add(0, drawObject);
        }
    }

    @NonNull
    @Override
    public Iterator<DrawObject> iterator() {
        return this.drawObjectList.iterator();
    }

    public ListIterator<DrawObject> listIterator() {
        // Starts past the last element, so walking with previous() visits the oldest object first
        // and ends at the newest.
        return this.drawObjectList.listIterator(this.drawObjectList.size());
    }

    public void setFocusedObj(DrawObject focusedObj) {
        Log.d(TAG, "setFocusedObj(" + focusedObj + "). current = " + this.focusedObj);
        this.focusedObj = focusedObj;
    }

    public DrawObject getFocusedObj() {
        return this.focusedObj;
    }

    public void deleteFocusedObj() {
        if (this.focusedObj != null) {
            // Removes the first element equal to the focused object, then drops the focus; with no
            // focus nothing changes.
            this.drawObjectList.remove(this.focusedObj);
            this.focusedObj = null;
        }
    }

    public void clearAll() {
        this.drawObjectList.clear();
        inputFlg = false;
    }

    public void startPinch() {
        Log.d(TAG, "start pinch");
        this.pinchMode = PinchMode.START;
        for (DrawObject obj: this.drawObjectList) {
            // Each object resets its pinch-related state before the gesture begins.
            obj.resetForPinch();
        }
    }

    public void endPinch() {
        Log.d(TAG, "end pinch");
        this.pinchMode = PinchMode.END;
    }

    public void resetPinch() {
        Log.d(TAG, "reset pinch");
        this.pinchMode = PinchMode.INIT;
    }


    public boolean operatesPinch() {
        // True only between startPinch and endPinch.
        return this.pinchMode.equals(PinchMode.START);
    }

    public boolean effectsPinch() {
        // True in START and END, so a finished pinch still counts until resetPinch.
        return !this.pinchMode.equals(PinchMode.INIT);
    }

    public void setOffsetMatrix(Matrix matrix) {
        this.offsetMatrix = matrix;
    }

    public Matrix getOffsetMatrix() {
        return this.offsetMatrix;
    }

    public void transformOnConfigurationChanged(Matrix inverseMatrix, Matrix offsetMatrix) {
        // Stored first so that every object gets the same new offset matrix along with the
        // inverse.
        this.offsetMatrix = offsetMatrix;
        for (DrawObject obj: this.drawObjectList) {
            obj.transformOnConfigurationChanged(inverseMatrix, this.offsetMatrix);
        }
    }

    public boolean reachesThePrescribedNumber() {
        // For example, 50 objects returns true and 49 returns false.
        return  this.drawObjectList.size() >= prescribedNumber;
    }

    @Override
    public void receive(DrawObject obj) {
        // The object is stored and focused before it gets the current offset matrix, and inputFlg
        // records that input happened.
        this.addDrawObject(obj);
        this.setFocusedObj(obj);
        obj.setOffsetMatrix(this.offsetMatrix);
        this.inputFlg = true;
    }

    private enum PinchMode {
        INIT,
        START,
        END
    }

    public void setType(String type) { this.type = type; }
    public String getType() { return type; }

    public boolean isShapeMode() {
        // True for every mode except FREE_HAND.
        return this.mode.equals(Mode.WAIT_FOR_CREATION) || this.mode.equals(Mode.CREATING) || this.mode.equals(Mode.SELECT) ||this.mode.equals(Mode.EDITING);
    }
    public boolean isFreeHandMode() {
        return this.mode.equals(Mode.FREE_HAND);
    }

    public boolean existsObj(){
        return !this.drawObjectList.isEmpty();
    }

    public void resetMode(Activity activity) {
        // If either the free-hand button or the eraser button is activated, the mode is FREE_HAND;
        // otherwise it is WAIT_FOR_CREATION.
        if (activity.findViewById(R.id.free_hand).isActivated()||activity.findViewById(R.id.eraser_button).isActivated() ) {
            this.setMode(Mode.FREE_HAND);
        } else {
            this.setMode(Mode.WAIT_FOR_CREATION);
        }
    }

    public enum Mode {
        WAIT_FOR_CREATION,
        CREATING,
        SELECT,
        EDITING,
        FREE_HAND;
    }

    public boolean isInputFlg() { return inputFlg; }
}
