/*
 * Draws a filled equilateral triangle as the arrowhead at either the start or the end of its
 * parent Line, sized from and coloured like the line's paint. draw finds the attach point, has
 * calcThreePoints build the vertices, and draws the path on the main canvas. It then maps a copy
 * of the vertices through offsetMatrix via ThreePoints.applyOffset and draws that on tmpCanvas.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.DrawUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public class Triangle extends EndPointAbstract {
    private static final String TAG = "Triangle";

    public Triangle(Line parent, boolean attachesStart) {
        super(parent, attachesStart);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * calcThreePoints divides by √3, so this is the side length in stroke widths: a stroke of 6
     * gives a vertex distance of 18/√3 ≈ 10.39 and sides of about 18.
     */
    private static final int sideLengthRate = 3;    // 三角形の一辺を、線の太さの「?」倍にする

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas, Matrix offsetMatrix) {
        // The colour is copied on every draw so that the head follows later colour changes on the
        // line.
        paint.setColor(parent.getPaint().getColor());
        PointFloat attachPoint;
        if (attachesStart) {
            attachPoint = parent.getStart();
        } else {
            attachPoint = parent.getEnd();
        }

        // The far end is passed as the opposite point, so the first vertex points outward, away
        // from the line's body.
        ThreePoints threePoints = calcThreePoints(attachPoint, attachesStart ? parent.getEnd(): parent.getStart());
        Path path = createTrianglePath(threePoints);
        canvas.drawPath(path, paint);
        ThreePoints offsetThreePoints = threePoints.applyOffset(offsetMatrix);
        Path tmpPath = createTrianglePath(offsetThreePoints);
        tmpCanvas.drawPath(tmpPath, paint);
    }

    /**
     * The first vertex sits sideLength beyond attachPoint along the line, and two further 120°
     * turns about attachPoint complete an equilateral triangle centred on the line's end.
     */
    ThreePoints calcThreePoints(PointFloat attachPoint, PointFloat oppositePoint) {
        Log.d(TAG, "attachPoint:" + attachPoint + ", oppositePoint:" + oppositePoint);

        // 指定された一辺の長さで、三角形の一辺に指定する
        float sideLength = (float) (parent.getPaint().getStrokeWidth() * sideLengthRate / Math.sqrt(3));

        // 三角形一辺の頂点を求める
        PointFloat firstPoint = DrawUtil.calcExtendedPoint(attachPoint, oppositePoint, sideLength);
        Log.d(TAG, "Triangle firstPoint:" + firstPoint);
        // 頂点を起点に、120度回転させ、2つめの頂点を求める
        PointFloat secondPoint = DrawUtil.calcRotatePoint(attachPoint, firstPoint, 120);
        // 頂点を起点に、2つめの頂点を120度回転させ、最後の頂点を求める
        PointFloat thirdPoint = DrawUtil.calcRotatePoint(attachPoint, secondPoint, 120);
        ThreePoints threePoints = new ThreePoints();
        threePoints.first = firstPoint;
        threePoints.second = secondPoint;
        threePoints.third = thirdPoint;
        return threePoints;
    }

    private Path createTrianglePath(ThreePoints threePoints) {
        Path path = new Path();
        path.moveTo(threePoints.first.x, threePoints.first.y);
        path.lineTo(threePoints.second.x, threePoints.second.y);
        path.lineTo(threePoints.third.x, threePoints.third.y);
        // Closing joins the third vertex back to the first, so the FILL paint covers the whole
        // triangle.
        path.close();
        return path;
    }

    static class ThreePoints {
        public PointFloat first;
        public PointFloat second;
        public PointFloat third;
        /**
         * All three points are packed into one array for a single mapPoints call, and the results
         * go into a new ThreePoints, so the unshifted vertices used for the main canvas keep their
         * values.
         */
        public ThreePoints applyOffset(Matrix offsetMatrix) {
            float[] firstFloat = {first.x, first.y};
            float[] secondFloat = {second.x, second.y};
            float[] thirdFloat = {third.x, third.y};
            float[] pts = {firstFloat[0], firstFloat[1], secondFloat[0], secondFloat[1], thirdFloat[0], thirdFloat[1]};
            offsetMatrix.mapPoints(pts);
            ThreePoints appliedThreePoints = new ThreePoints();
            appliedThreePoints.first = new PointFloat(pts[0], pts[1]);
            appliedThreePoints.second = new PointFloat(pts[2], pts[3]);
            appliedThreePoints.third = new PointFloat(pts[4], pts[5]);
            return appliedThreePoints;
        }
    }
}
