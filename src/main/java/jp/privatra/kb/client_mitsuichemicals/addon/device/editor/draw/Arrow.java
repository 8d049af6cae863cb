/*
 * Draws a straight block arrow as one closed outline between the start and end points it inherits
 * from its line base class, filling it and then stroking it. Users can move or rotate the arrow by
 * touch. Each draw builds the outline twice through the inner Positions class: once from the live
 * endpoints for the main canvas, and once from endpoints mapped by the offset matrix for the
 * second canvas. The base class picks a touch section on press and then passes each drag delta to
 * move. Dragging on the arrow translates both endpoints, while dragging the handle beside it
 * rotates them about their midpoint.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.DrawUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;

public class Arrow extends Line {

    private static final String TAG = "Arrow";
    private final int width;
    private final int width2;
    private final int height;
    private final Paint fillPaint;
    private final Paint arcPaint;
    private final Paint arrowHeadPaint;
    private final int radius;

    public Arrow(PointFloat start, PointFloat end, int width) {
        super(start, end, null);
        // Halving and then doubling makes width even: an argument of 7 gives width2 3 and width 6.
        // The barbs sit width to each side of the axis and height back from the tip, and height
        // always equals width.
        this.width2 = width / 2;
        this.width = 2 * width2;
        this.height = 2 * width2;
        radius = 20;

        fillPaint = new Paint();
        fillPaint.setStyle(Style.FILL);

        arcPaint = new Paint();
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setColor(Color.CYAN);
        arcPaint.setStrokeWidth(10);

        arrowHeadPaint = new Paint();
        arrowHeadPaint.setStyle(Style.FILL);
        arrowHeadPaint.setColor(Color.CYAN);
    }

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas) {
        Arrow.Positions positions = new Positions();
        Path path = this.createPath(positions);
        // Only the endpoints pass through the offset matrix, and width and height are added to
        // them unmapped. A scaling matrix therefore changes the arrow's length on the second
        // canvas but not its thickness.
        Positions tmpPositions = new Positions(this.offsetMatrix);
        Path tmpPath = this.createPath(tmpPositions);

        // The fill goes down before the stroke so that the outline is painted over the fill's
        // edge.
        fillPaint.setColor(fillColor);
        canvas.drawPath(path, fillPaint);
        tmpCanvas.drawPath(tmpPath, fillPaint);
        getPaint().setColor(strokeColor);
        getPaint().setStrokeWidth(lineWidth);
        canvas.drawPath(path, getPaint());
        tmpCanvas.drawPath(tmpPath, getPaint());
    }

    /**
     * Traces AR to MR along one side of the shaft, out to barb R, to the tip at end, back through
     * L and ML, along the other side to AL, and across to AR.
     */
    private Path createPath(Arrow.Positions positions) {
        Path path = new Path();
        path.moveTo(positions.AR[0], positions.AR[1]);
        path.lineTo(positions.MR[0], positions.MR[1]);
        path.lineTo(positions.R[0], positions.R[1]);
        path.lineTo(positions.end.x, positions.end.y);
        path.lineTo(positions.L[0], positions.L[1]);
        path.lineTo(positions.ML[0], positions.ML[1]);
        path.lineTo(positions.AL[0], positions.AL[1]);
        path.lineTo(positions.AR[0], positions.AR[1]);
        path.close();
        return path;
    }

    @Override
    public void drawEditingPoint(Canvas canvas) {
        PointFloat outside = DrawUtil.calcOutsidePoint(this.getStart(), this.getEnd());
        RectF oval = new RectF(
                outside.x - radius,
                outside.y - radius,
                outside.x + radius,
                outside.y + radius);

        // Android measures arc angles clockwise from three o'clock. Starting at 90 and sweeping
        // 270 runs from the bottom round through left and top to the right, leaving the
        // lower-right quarter open.
        canvas.drawArc(oval, 90f, 270f, false, this.arcPaint);

        // With radius 20, the corners are (x+20, y+20), (x+35, y) and (x+5, y). That is a base
        // centred on the arc's right end at (x+20, y), with its point 20 below, continuing the
        // arc's clockwise turn.
        Path path = new Path();
        path.moveTo(outside.x + radius, outside.y + radius);
        path.lineTo(outside.x + radius + 15f, outside.y + radius - 20f);
        path.lineTo(outside.x + radius - 15f, outside.y + radius - 20f);
        path.close();

        canvas.drawPath(path, this.arrowHeadPaint);
    }

    @Override
    protected void move(float moveX, float moveY, @NonNull MotionEvent event) {
        switch (state.touchSection) {
            // A press on either end or on the body shifts both endpoints by the same delta, so
            // length and direction are kept. Sections not listed change nothing.
            case START_POINT:
            case END_POINT:
            case BODY:
                getStart().set(getStart().x + moveX, getStart().y + moveY);
                getEnd().set(getEnd().x + moveX, getEnd().y + moveY);
                break;
            case OUTSIDE:
                // rotate around the midpoint by the angle the touch moved
                PointFloat center = new PointFloat();
                center.x = (this.getStart().x + this.getEnd().x) / 2f;
                center.y = (this.getStart().y + this.getEnd().y) / 2f;

                PointFloat current = new PointFloat();
                current.x = event.getX();
                current.y = event.getY();
                // The base class has not yet updated beforePoint, so it still holds the previous
                // touch position for the second angle.
                double currentDegree = Math.toDegrees(
                        Math.atan2(
                                current.y - center.y,
                                current.x - center.x
                        )
                );
                PointFloat before = state.beforePoint;
                double beforeDegree = Math.toDegrees(
                        Math.atan2(
                                before.y - center.y,
                                before.x - center.x
                        )
                );

                Matrix matrix = new Matrix();
                // The difference is the turn for this move event only. For example, centre (0,0),
                // before (10,0) at 0 degrees and current (0,10) at 90 degrees rotate the endpoints
                // by 90. Across the seam, 179 to -179 gives -358, the same turn as +2.
                matrix.setRotate((float)(currentDegree - beforeDegree), center.x, center.y);
                float[] pts = new float[] {
                        this.getStart().x,
                        this.getStart().y,
                        this.getEnd().x,
                        this.getEnd().y};
                matrix.mapPoints(pts);
                this.getStart().set(pts[0], pts[1]);
                this.getEnd().set(pts[2], pts[3]);
                break;
        }

    }

    @Override
    protected DrawObjectAbstract.TouchSection getTouchSection(@NonNull MotionEvent event) {
        // The inherited test runs first, so a touch that hits both the line and the handle area
        // gets the line's section.
        TouchSection touchSection = super.getTouchSection(event, 75);
        if (touchSection == null) {
            PointFloat outside = DrawUtil.calcOutsidePoint(this.getStart(), this.getEnd());
            if (DrawUtil.isInRange(event.getX(), event.getY(), outside, getDistance())) {
                touchSection = TouchSection.OUTSIDE;
            } else {
                touchSection = null;
            }
        }
        return touchSection;
    }

    public void set(float startX, float startY, float endX, float endY) {
        getStart().set(startX, startY);
        getEnd().set(endX, endY);
    }

    @Override
    public String getType() {
        return "Arrow";
    }

    private class Positions {
        final float[] L;
        final float[] R;
        final float[] ML;
        final float[] MR;
        final float[] AL;
        final float[] AR;
        final PointFloat start;
        final PointFloat end;

        public Positions() {
            L = new float[2];
            R = new float[2];
            ML = new float[2];
            MR = new float[2];
            AL = new float[2];
            AR = new float[2];
            // These are the arrow's own endpoint objects, not copies. calcPositions must run after
            // they are assigned because it reads them.
            this.start = Arrow.this.getStart();
            this.end = Arrow.this.getEnd();
            calcPositions();
        }

        public Positions(Matrix offsetMatrix) {
            float[] pts = new float[]{
                    Arrow.this.getStart().x,
                    Arrow.this.getStart().y,
                    Arrow.this.getEnd().x,
                    Arrow.this.getEnd().y
            };
            offsetMatrix.mapPoints(pts);
            this.start = new PointFloat(pts[0], pts[1]);
            this.end = new PointFloat(pts[2], pts[3]);

            L = new float[2];
            R = new float[2];
            ML = new float[2];
            MR = new float[2];
            AL = new float[2];
            AR = new float[2];
            calcPositions();
        }

        // outline points of the arrow, offset from start/end along the unit direction and its normal
        private void calcPositions() {
            // U is the unit vector from start to end, and (-Uy, Ux) is U turned a quarter: the
            // direction of every side offset.
            float Vx = end.x - start.x;
            float Vy = end.y - start.y;
            float v = (float) Math.sqrt(Vx * Vx + Vy * Vy);
            float Ux = Vx / v;
            float Uy = Vy / v;

            // For example, start (0,0), end (100,0), width 20 and width2 10 give L (80,20) and R
            // (80,-20), ML (80,10) and MR (80,-10), AL (0,10) and AR (0,-10).
            L[0] = end.x - width * Uy - height * Ux;
            L[1] = end.y + width * Ux - height * Uy;
            R[0] = end.x + width * Uy - height * Ux;
            R[1] = end.y - width * Ux - height * Uy;
            ML[0] = end.x - width2 * Uy - height * Ux;
            ML[1] = end.y + width2 * Ux - height * Uy;
            MR[0] = end.x + width2 * Uy - height * Ux;
            MR[1] = end.y - width2 * Ux - height * Uy;
            AL[0] = start.x - width2 * Uy;
            AL[1] = start.y + width2 * Ux;
            AR[0] = start.x + width2 * Uy;
            AR[1] = start.y - width2 * Ux;
            Log.d(TAG, "Arrow:[" +
                    "(" + AR[0] + "," + AR[1] + ")" +
                    "-(" + MR[0] + "," + MR[1] + ")" +
                    "-(" + R[0] + "," + R[1] + ")" +
                    "-(" + end.x + "," + end.y + ")" +
                    "-(" + L[0] + "." + L[1] + ")" +
                    "-(" + ML[0] + "," + ML[1] + ")" +
                    "-(" + AL[0] + "," + AL[1] + ")" +
                    "-(" + AR[0] + "," + AR[1] + ")");
        }
    }
}
