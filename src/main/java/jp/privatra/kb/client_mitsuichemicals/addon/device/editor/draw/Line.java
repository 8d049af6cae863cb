/*
 * Models one straight line segment on the drawing editor, held as a mutable start and end point.
 * It draws the segment twice: once in its own coordinates on the main canvas and once on the
 * temporary canvas after mapping through the inherited offsetMatrix. Touch handling works in two
 * steps. getTouchSection classifies a touch as an endpoint, the body or nothing, and move then
 * applies drag deltas to the part that state.touchSection holds. resize scales the segment about
 * its midpoint, and transformOnConfigurationChanged moves the stored points into a new offset
 * frame.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.DrawUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 直線
 */
public class Line extends DrawObjectAbstract {
	private static final String TAG = "Line";
	/**
	 * 選択距離
	 */
	private static final double MINIMUM_DISTANCE = 10;
	/**
	 * Selection radius is max(DISTANCE_RATE * lineWidth, MINIMUM_DISTANCE), where DISTANCE_RATE is
	 * about 1.1547; for example, lineWidth 12 gives 13.86, while lineWidth 5 gives 5.77 and falls
	 * back to 10.
	 */
	private static final double DISTANCE_RATE = (2 /
			Math.sqrt(3)
	);
	/**
	 * 選択時の描画半径
	 */
	private static final int RADIUS = 20;

	/**
	 * 直線の始点
	 */
	private final PointFloat start;
	/**
	 * 直線の終点
	 */
	private final PointFloat end;

	/**
	 * ペイント
	 */
	private final Paint paint;

	/**
	 * 端点編集の始点
	 */
	private EndPoint endPointStart;
	/**
	 * 端点編集の終点
	 */
	private EndPoint endPointEnd;

	/**
	 * 直線の最短長さ
	 */
	private final static double MINIMUM_LENGTH = 30;

	/**
	 * 編集点描画用ペイント（枠線）
	 */
	private final Paint editingStrokePaint;
	/**
	 * 編集点描画用ペイント（塗りつぶし）
	 */
	private final Paint editingFillPaint;

	/*
	 * コンストラクタ
	 */
	public Line(PointFloat start, PointFloat end, DrawObjectSettings settings) {
		super(settings);
		this.start = start;
		this.end = end;
		this.paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		this.endPointStart = null;
		this.endPointEnd = null;

		editingStrokePaint = new Paint();
		editingStrokePaint.setAntiAlias(true);
		editingStrokePaint.setStyle(Paint.Style.STROKE);
		editingStrokePaint.setStrokeWidth(0);
		editingStrokePaint.setColor(Color.BLACK);
		editingFillPaint = new Paint();
		editingFillPaint.setAntiAlias(true);
		editingFillPaint.setStyle(Paint.Style.FILL);
		editingFillPaint.setColor(Color.WHITE);
	}

	@Override
	public void draw(Canvas canvas, Canvas tmpCanvas) {
		// The same segment is built twice: path uses stored coordinates for the main canvas, while
		// tmpPath uses the offset-mapped copies in pts, so the stored points are not changed.
		Path path = createPath(start, end);
		
		float[] pts = new float[] {
				start.x, start.y,
				end.x, end.y
		};
		offsetMatrix.mapPoints(pts);
		Path tmpPath = createPath(new PointFloat(pts[0], pts[1]), new PointFloat(pts[2], pts[3]));

		paint.setColor(strokeColor);
		paint.setStrokeWidth(lineWidth);
		canvas.drawPath(path, paint);
		tmpCanvas.drawPath(tmpPath, paint);

		Log.d(TAG, "Line:{path:" + start + "-" + end +", strokePaint:{strokeColor:" + paint.getColor() + ", stroke:" + paint.getStrokeWidth() + "}}");

		// Endpoint editors are optional; each is drawn only after its setter has been called with
		// a non-null value.
		if(endPointStart != null) {
			endPointStart.draw(canvas, tmpCanvas, offsetMatrix);
		}
		if(endPointEnd != null) {
			endPointEnd.draw(canvas, tmpCanvas, offsetMatrix);
		}
	}

	/*
	 * 始点・終点から線を描画するpath作成
	 */
	private Path createPath(PointFloat start, PointFloat end) {
		Path path = new Path();
		path.moveTo(start.x, start.y);
		path.lineTo(end.x, end.y);

		return path;
	}
	
	@Override
	public void drawEditingPoint(Canvas tmpCanvas) {
		tmpCanvas.drawCircle(start.x, start.y, RADIUS, editingFillPaint);
		tmpCanvas.drawCircle(start.x, start.y, RADIUS, editingStrokePaint);
		tmpCanvas.drawCircle(end.x, end.y, RADIUS, editingFillPaint);
		tmpCanvas.drawCircle(end.x, end.y, RADIUS, editingStrokePaint);
	}
	
	@Override
	protected TouchSection getTouchSection(MotionEvent event) {
		double limitOfDistance = Math.max(DISTANCE_RATE * lineWidth, MINIMUM_DISTANCE);
		return getTouchSection(event, limitOfDistance);
	}

	/*
	 * 図形上の、一般化されたMotionEvent発生点から選択点（始点／終点）・位置不問（本体）・領域外を判定
	 * (直線に対する垂線の長さdが半径r以下であれば選択されたとみなされるはず。）
	 *  - 直線が垂直線の場合：x＝x0（ｘ０は直線の座標）
	 *    ⇒ x＝x0からの横方向の距離がr以下であれば本体
	 *  - 直線が水平線の場合：y＝y0（ｙ０は直線の座標）
	 *    ⇒ y＝y0からの縦方向の距離がr以下であれば本体
	 *  - 上記以外：(x1,y1),(x2,y2)の2点を通る直線に対し、点P(x0, y0)との距離d
	 * 		d = |(y2-y1)x0 - (x2-x1)y0 + (x2-x1)y1 - y2x1| / √((y2-y1)^2 + (x2-x1)^2)
	 * 		能率的に計算するため、a=-(y2-y1)/(x2-x1)、b=1、c=-(x2y1-x1y2)/(x2-x1)として以下で計算する。
	 *		d = |ax0 + by0 + c| / √((a)2 + b2)
	 * @param event タッチイベント
	 * @param limitOfDistance 判定距離
	 * @return タッチしたセクション
	 */
	protected TouchSection getTouchSection(MotionEvent event, double limitOfDistance) {
		TouchSection ret;
		// Endpoints are tested before the body, so a touch near an end selects that end even
		// though it also lies on the segment.
		if (DrawUtil.isInRange(event.getX(), event.getY(), start, limitOfDistance)) {
			ret = TouchSection.START_POINT;
		} else if (DrawUtil.isInRange(event.getX(), event.getY(), end, limitOfDistance)) {
			ret = TouchSection.END_POINT;
		} else if (start.x == end.x) {
			// The product of the two y-differences is negative only when the touch lies strictly
			// between the ends; for example, with ends (100,50) and (100,150), a touch at (104,80)
			// gives 30 * -70 < 0, so BODY is returned.
			ret = (Math.abs(event.getX() - start.x) > limitOfDistance) ? null :
					((event.getY() - start.y) * (event.getY() - end.y) < 0) ? TouchSection.BODY : null;
		} else if (start.y == end.y) {
			ret = (Math.abs(event.getY() - start.y) > limitOfDistance) ? null :
					((event.getX() - start.x) * (event.getX() - end.x) < 0) ? TouchSection.BODY : null;
		} else {
			// The segment is written as a*x + b*y + c = 0 with a = -slope, b = 1 and c =
			// -intercept, giving the point-to-line distance; for example, ends (0,0) and (100,100)
			// give a = -1 and c = 0, so a touch at (60,50) is |−60+50|/√2 ≈ 7.07 away.
			double a = - (double) (end.y - start.y) / (end.x - start.x);
			double b = 1;
			double c = - (double) (end.x * start.y - start.x * end.y) / (end.x - start.x);
			double distance = Math.abs(a * event.getX() + b * event.getY() + c) / Math.sqrt((a * a) + (b * b));
			
			Log.d(TAG, "Line getTouchSection:{startX:" + start.x + ", startY:" + start.y + ", endX:" + end.x + ", endY:" + end.y + "}");
			Log.d(TAG, "Line getTouchSection:{a:" + a + ", b:" + b + ", c:" + c + ", distance:" + distance + "}");

			if (distance > limitOfDistance) {
				ret = null;
			} else {
				// touch点の、(x1,y1),(x2,y2)の2点を通る直線に対する垂線の位置座標
				double mapX = ((event.getX() * b - event.getY() * a) * b - a * c) / (a * a + b * b);
				double mapY = ((- b * event.getX() + event.getY() * a) * a - b * c) / (a * a + b * b);
				Log.d(TAG, "Line getTouchSection:{touchX:" + event.getX() + ", touchY:" + event.getY() + ", mapX:" + mapX + ", mapY:" + mapY + "}");
				ret = ((mapX - start.x) * (mapX - end.x) < 0 &&
						(mapY - start.y) * (mapY - end.y) < 0) ? TouchSection.BODY : null;
			}
		}
		return ret;
	}
	
	@Override
	protected void move(float distanceX, float distanceY, MotionEvent e2) {
		// Endpoint drags are applied only when checkPoint accepts the new position, whereas a BODY
		// drag shifts both points with no check.
		switch (state.touchSection) {
			case START_POINT:
				if (checkPoint(start.x + distanceX, start.y + distanceY)) {
					start.set(start.x + distanceX, start.y + distanceY);
				}
				break;
			case END_POINT:
				if (checkPoint(end.x + distanceX, end.y + distanceY)) {
					end.set(end.x + distanceX, end.y + distanceY);
				}
				break;
			case BODY:
				start.set(start.x + distanceX, start.y + distanceY);
				end.set(end.x + distanceX, end.y + distanceY);
				break;
			case OUTSIDE:
				Log.d(TAG, "touching Line's OUTSIDE");
				break;
		}
	}

	@Override
	public void resize(float scaleRate, int screenWidth, int screenHeight) {
		// 座標が0より小さい、またはスクリーンサイズより大きい場合は何もせずに終了
		if (start.x < 0 || start.y < 0 || start.x > screenWidth || start.y > screenHeight ||
				end.x < 0 || end.y < 0 || end.x > screenWidth || end.y > screenHeight) {
			return;
		}
		
		Matrix matrix = new Matrix();
		// Scaling is about the midpoint, so both ends move symmetrically; for example, ends
		// (100,100) and (200,100) at scale 0.2 become (140,100) and (160,100).
		matrix.setScale(scaleRate, scaleRate, (start.x + end.x) / 2, (start.y + end.y) / 2);
		float[] pts = new float[] {
			start.x, start.y,
			end.x, end.y
		};
		matrix.mapPoints(pts);
		Path path = createPath(new PointFloat(pts[0], pts[1]), new PointFloat(pts[2], pts[3]));
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		Log.d(TAG, "Screen:{width:" + screenWidth + ", height:" + screenHeight + "}");
		Log.d(TAG, "bounds:" + bounds);
		Log.d(TAG, "current start:" + start + ", current end:" + end);
		
		// リサイズ後の直線が全て見える範囲にあれば実際にリサイズ
		if (scaleRate > 1 && (0 >= bounds.left || 0 >= bounds.top ||
				screenWidth <= bounds.right || screenHeight <= bounds.bottom) ||
			!(scaleRate > 1) && (Math.sqrt(Math.pow(pts[0] - pts[2], 2) + Math.pow(pts[1] - pts[3], 2)) < MINIMUM_LENGTH)) {
			// do nothing
		} else {
			start.set(pts[0], pts[1]);
			end.set(pts[2], pts[3]);
			Log.d(TAG, "new start:" + start + ", new end:" + end);
		}
	}

	@Override
	public void transformOnConfigurationChanged(Matrix oldMatrix,
		Matrix newOffsetMatrix) {
		float[] pts = new float[] {
				start.x, start.y,
				end.x, end.y
		};
		// Points go from stored coordinates through the current offset and then the old matrix,
		// and the inverse of the new offset brings them back into stored coordinates, so the
		// on-screen position is kept when the offset changes.
		offsetMatrix.mapPoints(pts);
		oldMatrix.mapPoints(pts);
		
		Matrix invertMatrix = new Matrix();
		newOffsetMatrix.invert(invertMatrix);
		invertMatrix.mapPoints(pts);
		
		start.set(pts[0], pts[1]);
		end.set(pts[2], pts[3]);
		// The new offset must be stored after the mapping, because draw and later transforms use
		// offsetMatrix.
		offsetMatrix = newOffsetMatrix;
	}

	@Override
	public String getType() {
		return "Line";
	}
	
	/**
	 * Returns the field itself, so any change made by the caller moves the line.
	 */
	public PointFloat getStart() {
		return start;
	}
	
	public PointFloat getEnd() {
		return end;
	}
	
	public Paint getPaint() {
		return paint;
	}

	/**
	 * ライン幅に依存した、点選択の判定距離を算出する
	 * @return 判定距離
	 */
	double getDistance() {
		// Uses the same formula as getTouchSection(MotionEvent).
		return Math.max(DISTANCE_RATE * lineWidth, MINIMUM_DISTANCE);
	}

	/**
	 * 端点型の端点編集の始点を設定する
	 * @param point 始点
	 */
	public void setEndPointStart(EndPoint point) {
		this.endPointStart = point;
	}

	/**
	 * 端点型の端点編集の終点を設定する
	 * @param point 終点
	 */
	public void setEndPointEnd(EndPoint point) {
		this.endPointEnd = point;
	}

	/**
	 * 終点を直接指定してセットする
	 * @param x 指定X座標
	 * @param y 指定Y座標
	 */
	public void setEnd(float x, float y) {
		// The end point is overwritten in place only when checkPoint accepts (x, y); otherwise the
		// call has no effect.
		if(checkPoint(x, y)) {
			end.x = x;
			end.y = y;
		}
	}
}
