/*
 * Contract for a shape in the drawing editor: it consumes touch events, draws onto a main and a
 * second canvas, takes colours and line width, and adapts to resizing, pinch resets and
 * configuration changes.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

public interface DrawObject {
    boolean touch(@NonNull MotionEvent event);
    void draw(Canvas canvas, Canvas tmpCanvas);
    void resize(float dx, int originalWidth, int originalHeight);
    void doubleTap(Activity activity);
    void setStrokeColor(int strokeColor);
    void setFillColor(int fillColor);
    void setLineWidth(int lineWidth);
    void resetForPinch();
    void transformOnConfigurationChanged(Matrix fromMatrix, Matrix toMatrix);
    void setOffsetMatrix(Matrix offsetMatrix);
    void drawEditingPoint(Canvas canvas);
    String getType();
}
