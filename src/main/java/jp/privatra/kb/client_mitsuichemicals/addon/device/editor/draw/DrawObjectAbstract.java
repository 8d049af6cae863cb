/*
 * Base class for shapes that turns touch events into drags. A press records which section of the
 * shape was hit and where, each move passes the delta since the last event to the subclass's move,
 * and a release clears the anchor. This press-move-release state lives in one State object per
 * shape. Colours, line width and the offset matrix are plain fields that subclasses read when
 * drawing.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public abstract class DrawObjectAbstract implements DrawObject {

    private static final String TAG = "DrawObjectAbstract";
    DrawObjectSettings settings;
    Matrix offsetMatrix = new Matrix();
    int strokeColor;
    int fillColor;
    int lineWidth;
    final State state;

    DrawObjectAbstract(DrawObjectSettings settings) {
        this.settings = settings;
        state = new State();
    }

    @Override
    public boolean touch(@NonNull MotionEvent event) {
        TouchSection touchSection = getTouchSection(event);

        // getAction is not masked, so actions carrying a pointer index, and cancel, land in
        // default and are not consumed.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (touchSection == null) {
                    state.touchSection = null;
                    return false;
                }
                state.touchSection = touchSection;
                state.beforePoint = new PointFloat(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // No anchor means the press missed, or a release or resetForPinch came first.
                // Moves are then ignored until a new press hits.
                if (state.beforePoint == null) {
                    state.touchSection = null;
                    return false;
                }

                // For example, anchor (100,100) and event (110,95) give move(10,-5). move runs
                // before the anchor is updated, so a subclass can still read the previous position
                // in state.beforePoint.
                float moveX = event.getX() - state.beforePoint.x;
                float moveY = event.getY() - state.beforePoint.y;
                move(moveX, moveY, event);
                state.beforePoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                // A release off the shape still counts as consumed if a drag was under way, and it
                // clears both fields. A release on the shape keeps the section.
                if (touchSection == null) {
                    if (state.touchSection != null) {
                        state.touchSection = null;
                        state.beforePoint = null;
                        return true;
                    }
                    return false;
                }
                state.beforePoint = null;
                break;

            default:
                return false;
        }

        return true;
    }

    protected abstract TouchSection getTouchSection(@NonNull MotionEvent event);

    protected boolean checkPoint(float x, float y) {
        // Bounds are inclusive, from 0 to the screen size on each axis.
        if (0 <= x && x <= settings.getScreenWidth()
                && 0 <= y && y <= settings.getScreenHeight()) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean checkSize(
            float x1,
            float y1,
            float x2,
            float y2) {
        // Only the first point's lower bound and the second point's upper bound are checked.
        if (x1 >= 0 && y1 >= 0 && x2 <= settings.getScreenWidth() && y2 <= settings.getScreenHeight()) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract void move(float changeX, float changeY, @NonNull MotionEvent event);

    @Override
    public void doubleTap(Activity activity) {
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public void resetForPinch() {
        state.beforePoint = null;
        state.touchSection = null;
    }

    @Override
    public void setOffsetMatrix(Matrix offsetMatrix) {
        // The passed matrix is kept by reference, so later changes to it show in drawing.
        this.offsetMatrix = offsetMatrix;
    }

    public enum TouchSection {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        START_POINT,
        END_POINT,
        OUTSIDE,
        BODY
    }

    static class State {
        public TouchSection touchSection;
        public PointFloat beforePoint;
    }
}
