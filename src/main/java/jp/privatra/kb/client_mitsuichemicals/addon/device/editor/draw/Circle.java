/*
 * Draws a filled dot centred on one end of a parent line, in the parent's colour. It appears on
 * the main canvas and, at the offset-mapped centre, on the second canvas.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public class Circle extends EndPointAbstract {

    private static final String TAG = "Circle";

    private static final float radiusRate = (float)(2 / Math.sqrt(3));

    public Circle(Line parent, boolean attachesStart) {
        super(parent, attachesStart);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas, Matrix offsetMatrix) {
        paint.setColor(parent.getPaint().getColor());
        PointFloat attachPoint;
        if (attachesStart) {
            attachPoint = parent.getStart();
        } else {
            attachPoint = parent.getEnd();
        }
        // The factor is about 1.155, so a 12-pixel line gets a radius of about 13.9. The second
        // canvas uses the same unmapped radius.
        float radius = parent.getPaint().getStrokeWidth() * radiusRate;

        canvas.drawCircle(attachPoint.x, attachPoint.y, radius, paint);

        float[] pts = new float[]{attachPoint.x, attachPoint.y};
        offsetMatrix.mapPoints(pts);
        tmpCanvas.drawCircle(pts[0], pts[1], radius, paint);
    }
}
