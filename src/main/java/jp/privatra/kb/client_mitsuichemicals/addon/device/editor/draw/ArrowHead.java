/*
 * Draws an open, line-style arrowhead at one end of a parent line, using the parent's current
 * colour and stroke width. Three points come from calcThreePoints, given the attached end and the
 * opposite end. The same strokes are drawn again on the second canvas after mapping through the
 * offset matrix.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public class ArrowHead extends Triangle {
    private static final String TAG = "ArrowHead";

    public ArrowHead(Line parent, boolean attachesStart) {
        super(parent, attachesStart);
        // Round caps round off the free ends of the three strokes.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas, Matrix offsetMatrix) {
        paint.setColor(parent.getPaint().getColor());
        paint.setStrokeWidth(parent.getPaint().getStrokeWidth());

        PointFloat attachPoint;
        if (attachesStart) {
            attachPoint = parent.getStart();
        } else {
            attachPoint = parent.getEnd();
        }

        PointFloat pointedPoint;
        if (attachesStart) {
            pointedPoint = parent.getEnd();
        } else {
            pointedPoint = parent.getStart();
        }
        ThreePoints threePoints = calcThreePoints(attachPoint, pointedPoint);
        Path path = createArrowHeadPath(attachPoint, threePoints);
        canvas.drawPath(path, paint);

        // The attach point is mapped separately because it is not part of ThreePoints.
        ThreePoints tmpTreePoints = threePoints.applyOffset(offsetMatrix);
        float[] pts = new float[]{attachPoint.x, attachPoint.y};
        offsetMatrix.mapPoints(pts);
        PointFloat tmpAttachPoint = new PointFloat(pts[0], pts[1]);
        Path tmpPath = createArrowHeadPath(tmpAttachPoint, tmpTreePoints);
        tmpCanvas.drawPath(tmpPath, paint);
    }

    /**
     * Each segment begins with its own moveTo at the first point, so the result is three strokes
     * meeting there, with no side joining the second and third points.
     */
    private Path createArrowHeadPath(PointFloat attachPoint, ThreePoints threePoints) {
        Path path = new Path();
        path.moveTo(threePoints.first.x, threePoints.first.y);
        path.lineTo(threePoints.second.x, threePoints.second.y);
        path.moveTo(threePoints.first.x, threePoints.first.y);
        path.lineTo(threePoints.third.x, threePoints.third.y);
        path.moveTo(threePoints.first.x, threePoints.first.y);
        path.lineTo(attachPoint.x, attachPoint.y);
        return path;
    }
}
