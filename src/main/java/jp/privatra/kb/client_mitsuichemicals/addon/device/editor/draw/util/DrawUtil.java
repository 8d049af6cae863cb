/*
 * Static geometry helpers on PointFloat coordinates, built on android.graphics.Matrix. They cover
 * a distance hit test, rotation about a pivot, a point offset sideways from a segment's midpoint,
 * and a point that extends a segment past its start. The line end-point decorations use the
 * rotation and extension helpers to place their vertices.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util;

import android.graphics.Matrix;
import android.util.Log;

public class DrawUtil {
    private static final String TAG = "DrawUtil";

    public static boolean isInRange(float x, float y, PointFloat position, double range) {
        // Euclidean distance compared inclusively, so a touch exactly range away still counts as a
        // hit.
        return Math.sqrt(Math.pow(x - position.x, 2) + Math.pow(y - position.y, 2)) <= range;
    }

    /**
     * 基準点からの角度に基づき、回転後の座標を算出する
     * @param startPoint 基準点
     * @param rotatingPoint　回転対象の頂点
     * @param degree　回転させる角度
     * @return　回転後の座標
     */
    public static PointFloat calcRotatePoint(PointFloat startPoint, PointFloat rotatingPoint, int degree) {
        Matrix matrix = new Matrix();
        // Rotates about startPoint, with positive degrees following Matrix's convention on the
        // y-down screen.
        matrix.setRotate(degree, startPoint.x, startPoint.y);
        float[] pts = {rotatingPoint.x, rotatingPoint.y};
        matrix.mapPoints(pts);
        return new PointFloat(pts[0], pts[1]);
    }

    /**
     * 左/上側が押下されたと仮定し、外側をタッチしたと
     * 判断するために外側の点座標を算出する
     * @param startPoint 始点座標
     * @param endPoint 終点座標
     * @return 線の垂直上側の点の座標
     */
    public static PointFloat calcOutsidePoint(PointFloat startPoint, PointFloat endPoint) {
        // 線の中点を求める
        PointFloat middlePoint = new PointFloat();
        middlePoint.x = (startPoint.x + endPoint.x) / 2;
        middlePoint.y = (startPoint.y + endPoint.y) / 2;

        // 線の長さを取得する
        double distance = Math.sqrt(
                Math.pow(endPoint.x - startPoint.x, 2) + Math.pow(endPoint.y - startPoint.y, 2));

        // 中点から外側の点までの距離の基準となる長さ
        final float judgeLength = 300;

        Matrix matrix = new Matrix();
        // The scale stretches the segment to 300 around its midpoint, and the -90° turn stands it
        // upright. From (0,0) to (100,0), the end moves to (200,0) and then to (50,-150), 150
        // above the midpoint.
        matrix.setScale((float) (judgeLength / distance), (float)(judgeLength / distance), middlePoint.x, middlePoint.y);
        matrix.postRotate(-90, middlePoint.x, middlePoint.y);
        // 回転後の座標
        float[] pointAfterFloat = new float[4];
        float[] pointBeforeFloat = {startPoint.x, startPoint.y, endPoint.x, endPoint.y};
        matrix.mapPoints(pointAfterFloat, pointBeforeFloat);
        double afterDistance = Math.sqrt(
                Math.pow(pointAfterFloat[2] - pointAfterFloat[0], 2) + Math.pow(pointAfterFloat[3] - pointAfterFloat[1], 2));
        Log.d("DrawObject", "before distance = " + distance + ", afterDistance = " + afterDistance);
        PointFloat pointAfter = new PointFloat();
        // Only the mapped end point is returned; the mapped start point feeds only the logged
        // afterDistance.
        pointAfter.x = pointAfterFloat[2];
        pointAfter.y = pointAfterFloat[3];

        return pointAfter;
    }

    /**
     * 指定された長さだけ、線を伸ばした終点の座標を算出する
     * @param startPoint 始点座標
     * @param endPoint 終点座標
     * @param length 伸ばす長さ
     * @return 始点から伸ばした座標
     */
    public static PointFloat calcExtendedPoint(PointFloat startPoint, PointFloat endPoint, float length) {
        float originalLineLength = (float) Math.sqrt(Math.pow(startPoint.x - endPoint.x, 2) + Math.pow(startPoint.y - endPoint.y, 2));
        Matrix matrix = new Matrix();
        // Scaling startPoint about endPoint by 1 + length/L pushes it length further from
        // endPoint: start (10,0), end (0,0) and length 5 give (15,0).
        matrix.setScale(1 + length / originalLineLength, 1 + length / originalLineLength, endPoint.x, endPoint.y);
        float[] pts = {startPoint.x, startPoint.y};
        matrix.mapPoints(pts);
        return new PointFloat(pts[0], pts[1]);
    }
}
