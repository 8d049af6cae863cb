/*
 * Draws a short crossbar through the start or end of its parent Line, at right angles to the line.
 * Its length is three of the line's stroke widths, while the bar's own stroke width is always 5.
 * draw builds the bar on the main canvas, then maps both ends through offsetMatrix and draws the
 * copy on tmpCanvas.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.DrawUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public class VerticalLine extends EndPointAbstract {
    private static final String TAG = "VerticalLine";

    public VerticalLine(Line parent, boolean attachesStart) {
        super(parent, attachesStart);
        paint.setStyle(Paint.Style.STROKE);
        // The bar's thickness is fixed at 5 and ignores the parent's stroke width; only its length
        // scales with the parent.
        paint.setStrokeWidth(width);
    }

    private static final int sideRate = 3;  // 線の長さを、線の太さの「?」倍にする
    private static final int width = 5;     // 垂直線自体の太さ

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas, Matrix offsetMatrix) {
        // 垂直線の長さの半分を求める
        float length = parent.getPaint().getStrokeWidth() * sideRate / 2;

        PointFloat attachPoint;
        if (attachesStart) {
            attachPoint = parent.getStart();
        } else {
            attachPoint = parent.getEnd();
        }
        // A point half the bar's length past the attach point along the line's direction, to be
        // turned ±90° into the bar's two ends.
        PointFloat firstPoint = DrawUtil.calcExtendedPoint(attachPoint, attachesStart ? parent.getEnd(): parent.getStart(), length);

        // 頂点を起点に、90度回転させ、1つめの頂点を求める
        Matrix matrix = new Matrix();
        matrix.setRotate(90, attachPoint.x, attachPoint.y);
        float[] firstPointFloat = {firstPoint.x, firstPoint.y};
        matrix.mapPoints(firstPointFloat);
        PointFloat firstPointTmp = new PointFloat(firstPointFloat[0], firstPointFloat[1]);
        // Turning the same point the other way gives the opposite end: a stroke of 4 gives ends 6
        // either side of the attach point, a bar 12 long.
        matrix.setRotate(-90, attachPoint.x, attachPoint.y);
        float[] secondPointFloat = {firstPoint.x, firstPoint.y};
        matrix.mapPoints(secondPointFloat);
        PointFloat secondPointTmp = new PointFloat(secondPointFloat[0], secondPointFloat[1]);

        Path path = new Path();
        path.moveTo(firstPointTmp.x, firstPointTmp.y);
        path.lineTo(secondPointTmp.x, secondPointTmp.y);
        paint.setColor(parent.getPaint().getColor());
        canvas.drawPath(path, paint);
        // offset適用
        float[] pts = {firstPointTmp.x, firstPointTmp.y, secondPointTmp.x, secondPointTmp.y};
        offsetMatrix.mapPoints(pts);
        Path tmpPath = new Path();
        tmpPath.moveTo(pts[0], pts[1]);
        tmpPath.lineTo(pts[2], pts[3]);
        tmpCanvas.drawPath(tmpPath, paint);
    }
}
