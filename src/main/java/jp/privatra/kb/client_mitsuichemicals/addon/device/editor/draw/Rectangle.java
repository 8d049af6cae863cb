/*
 * Stores an axis-aligned rectangle in object coordinates and draws it on the main canvas, plus an
 * offset-mapped copy on the temporary canvas. Touch handling works in two steps: getTouchSection
 * picks a corner, the body or nothing, and move then resizes from that corner or translates the
 * whole rect. resize scales the rect about its centre, within screen and minimum-size limits. The
 * rect and both paints are package-visible, so subclasses can draw the same area differently.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.DrawUtil;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 四角形を描画・格納するクラス
 */
public class Rectangle extends DrawObjectAbstract {
	private static final String TAG = "Rectangle";

	/**
	 * 矩形領域を表すRectF，四隅の座標を保持
	 */
	final RectF rect;
	/**
	 * 線のみを描画するためのPaint
	 */
	final Paint strokePaint;
	/**
	 * 塗りつぶしを描画するためのPaint
	 */
	final Paint fillPaint;

	/**
	 * 編集点描画用ペイント（枠線）
	 */
	private final Paint editingStrokePaint;
	/**
	 * 編集点描画用ペイント（塗りつぶし）
	 */
	private final Paint editingFillPaint;
	/**
	 * 編集点の半径
	 */
	private final float radius;

	/**
	 * 最小幅
	 */
	private static final float MINIMUM_LENGTH = 30;
	/**
	 * 距離
	 */
	private static final double DISTANCE = 20;

	/* コンストラクタ */
	public Rectangle(float left, float top, int width, int height, DrawObjectSettings settings) {
		super(settings);
		// Width and height are added to left and top to get right and bottom, so negative sizes
		// give an inverted rect.
		rect = new RectF(left, top, left + width, top + height);
		strokePaint = new Paint();
		fillPaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);

		editingStrokePaint = new Paint();
		editingStrokePaint.setAntiAlias(true);
		editingStrokePaint.setColor(Color.BLACK);
		editingStrokePaint.setStyle(Paint.Style.STROKE);
		editingStrokePaint.setStrokeWidth(0);

		editingFillPaint = new Paint();
		editingFillPaint.setAntiAlias(true);
		editingFillPaint.setColor(Color.WHITE);
		editingFillPaint.setStyle(Paint.Style.FILL);

		radius = 20;
	}

	/* 描画 */
	@Override
	public void draw(Canvas canvas, Canvas tmpCanvas) {
		RectF tmpRect = new RectF();
		// tmpRect is the axis-aligned bounds of rect after offsetMatrix, and rect itself is not
		// changed.
		offsetMatrix.mapRect(tmpRect, rect);

		// 塗りつぶし
		if (fillColor != Color.TRANSPARENT) {
			fillPaint.setColor(fillColor);
			canvas.drawRect(rect, fillPaint);
			tmpCanvas.drawRect(tmpRect, fillPaint);
		}
		// 線のみ
		if (strokeColor != Color.TRANSPARENT && lineWidth >= 0) {
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(lineWidth);
			canvas.drawRect(rect, strokePaint);
			tmpCanvas.drawRect(tmpRect, strokePaint);
		}

		Log.d(TAG, "Rectangle:{rect:" + rect
			+ ", strokePaint:{strokeColor:" + strokePaint.getColor()
			+ ", strokeWidth:" + strokePaint.getStrokeWidth() + "}}");
	}

	/**
	 * 編集点描画メソッド
	 */
	@Override
	public void drawEditingPoint(Canvas tmpCanvas) {
		// 左上
		tmpCanvas.drawCircle(rect.left, rect.top, radius, editingFillPaint);
		tmpCanvas.drawCircle(rect.left, rect.top, radius, editingStrokePaint);
		// 右上
		tmpCanvas.drawCircle(rect.right, rect.top, radius, editingFillPaint);
		tmpCanvas.drawCircle(rect.right, rect.top, radius, editingStrokePaint);
		// 右下
		tmpCanvas.drawCircle(rect.right, rect.bottom, radius, editingFillPaint);
		tmpCanvas.drawCircle(rect.right, rect.bottom, radius, editingStrokePaint);
		// 左下
		tmpCanvas.drawCircle(rect.left, rect.bottom, radius, editingFillPaint);
		tmpCanvas.drawCircle(rect.left, rect.bottom, radius, editingStrokePaint);
	}

	@Override
	protected void move(float distanceX, float distanceY, MotionEvent e2) {
		// Each corner drag is applied only when checkPoint accepts the moved corner, and then each
		// axis is checked on its own; for example, with left 100 and right 140, a drag of 20 in x
		// would leave width 20 < 30, so left stays while top may still move.
		switch (state.touchSection) {
			case TOP_LEFT:
				if (checkPoint(rect.left + distanceX, rect.top + distanceY)) {
					float newLeft = (rect.right - (rect.left + distanceX) < MINIMUM_LENGTH) ? rect.left :
							rect.left + distanceX;
					float newTop = (rect.bottom - (rect.top + distanceY) < MINIMUM_LENGTH) ? rect.top :
							rect.top + distanceY;
					rect.set(newLeft, newTop, rect.right, rect.bottom);
				}
				break;
			case TOP_RIGHT:
				if (checkPoint(rect.right + distanceX, rect.top + distanceY)) {
					float newRight = (rect.right + distanceX - rect.left < MINIMUM_LENGTH) ? rect.right :
							rect.right + distanceX;
					float newTop = (rect.bottom - (rect.top + distanceY) < MINIMUM_LENGTH) ? rect.top :
							rect.top + distanceY;
					rect.set(rect.left, newTop, newRight, rect.bottom);
				}
				break;
			case BOTTOM_RIGHT:
				if (checkPoint(rect.right + distanceX, rect.bottom + distanceY)) {
					float newRight = (rect.right + distanceX - rect.left < MINIMUM_LENGTH) ? rect.right :
							rect.right + distanceX;
					float newBottom = (rect.bottom + distanceY - rect.top < MINIMUM_LENGTH) ? rect.bottom :
							rect.bottom + distanceY;
					rect.set(rect.left, rect.top, newRight, newBottom);
				}
				break;
			case BOTTOM_LEFT:
				if (checkPoint(rect.left + distanceX, rect.bottom + distanceY)) {
					float newLeft = (rect.right - (rect.left + distanceX) < MINIMUM_LENGTH) ? rect.left :
							rect.left + distanceX;
					float newBottom = (rect.bottom + distanceY - rect.top < MINIMUM_LENGTH) ? rect.bottom :
							rect.bottom + distanceY;
					rect.set(newLeft, rect.top, rect.right, newBottom);
				}
				break;
			case BODY:
				// Moving the body has no bounds or checkPoint test, and sections not listed leave
				// rect unchanged.
				rect.set(rect.left + distanceX, rect.top + distanceY, rect.right + distanceX, rect.bottom + distanceY);
				break;
		}
	}

	/**
	 * タッチ座標から、当たった図形のセクションを返す
	 *
	 * @param event タッチイベント
	 * @return タッチしたセクション
	 */
	@Override
	protected TouchSection getTouchSection(MotionEvent event) {
		// Corners are tested in the order top-left, top-right, bottom-right, bottom-left, each
		// within DISTANCE of the corner even outside the rect, and before the body. On rects
		// smaller than 40 the corner zones overlap and the earlier corner wins; a miss returns
		// null.
		return DrawUtil.isInRange(event.getX(), event.getY(), new PointFloat(rect.left, rect.top), DISTANCE) ? TouchSection.TOP_LEFT :
			DrawUtil.isInRange(event.getX(), event.getY(), new PointFloat(rect.right, rect.top), DISTANCE) ? TouchSection.TOP_RIGHT :
			DrawUtil.isInRange(event.getX(), event.getY(), new PointFloat(rect.right, rect.bottom), DISTANCE) ? TouchSection.BOTTOM_RIGHT :
			DrawUtil.isInRange(event.getX(), event.getY(), new PointFloat(rect.left, rect.bottom), DISTANCE) ? TouchSection.BOTTOM_LEFT :
			rect.contains(event.getX(), event.getY()) ? TouchSection.BODY : null;
	}

	@Override
	public void resize(float scaleRate, int screenWidth, int screenHeight) {
		// 座標が0より小さい、またはスクリーンサイズより大きい場合は何もせずに終了
		if (rect.left < 0 || rect.top < 0 ||
				rect.right > screenWidth || rect.bottom > screenHeight) {
			return;
		}
		
		Matrix matrix = new Matrix();
		matrix.setScale(scaleRate, scaleRate, rect.centerX(), rect.centerY());
		RectF newRect = new RectF();
		matrix.mapRect(newRect, rect);
		Log.d(TAG, "Screen:{width:" + screenWidth + ", height:" + screenHeight + "}");

		// 拡大後の幅が画面内に収まっているか・幅と高さが最小以上確保されているかを判定
		if (scaleRate > 1 && (0 >= newRect.left || 0 >= newRect.top ||
				screenWidth <= newRect.right || screenHeight <= newRect.bottom) ||
			!(scaleRate > 1) && (newRect.width() < MINIMUM_LENGTH || newRect.height() < MINIMUM_LENGTH))
		{
			// do nothing
		} else {
			rect.set(newRect);
			Log.d(TAG, "resized rect:" + rect);
		}
	}

	@Override
	public void transformOnConfigurationChanged(Matrix oldMatrix,
			Matrix newOffsetMatrix) {
		// Maps rect in place from stored coordinates through the current and old matrices, then
		// back through the inverse of the new offset, so the on-screen position is kept;
		// offsetMatrix must be replaced afterwards.
		offsetMatrix.mapRect(rect);
		oldMatrix.mapRect(rect);
		
		Matrix invertMatrix = new Matrix();
		newOffsetMatrix.invert(invertMatrix);
		invertMatrix.mapRect(rect);
		
		offsetMatrix = newOffsetMatrix;
	}

	/**
	 * 座標セット
	 *
	 * @param left 左端X座標
	 * @param top 上端Y座標
	 * @param right 右端X座標
	 * @param bottom 下端Y座標
	 */
	public void setLTRB(float left, float top, float right, float bottom) {
		// Stores the values as given, without the minimum-size or checkPoint rules that move
		// applies.
		rect.set(left, top, right, bottom);
	}

	/**
	 * オブジェクト種別返却
	 *
	 * @return 図形種別文字列
	 */
	@Override
	public  String getType() {
		return "Rectangle";
	}

	/**
	 * 中心座標のXを取得
	 * @return X座標
	 */
	public float getCenterX() {
		return rect.centerX();
	}

	/**
	 * 中心座標のYを取得
	 * @return Y座標
	 */
	public float getCenterY() {
		return rect.centerY();
	}
}
