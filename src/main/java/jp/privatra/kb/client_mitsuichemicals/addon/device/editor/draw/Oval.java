/*
 * Draws an ellipse inscribed in the inherited rectangle, and reuses Rectangle's hit-testing,
 * dragging, resizing and transforms unchanged.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 楕円を格納するクラス
 */
public class Oval extends Rectangle {
	private static final String TAG = "Oval";
	
	/* コンストラクタ */
	public Oval(float left, float top, int width, int height, DrawObjectSettings settings) {
		super(left, top, width, height, settings);
	}
	
	/* 描画 */
	@Override
	public void draw(Canvas canvas, Canvas tmpCanvas) {
		// Hit-testing still uses the bounding rect, so a touch inside the rect but outside the
		// ellipse counts as BODY.
		RectF tmpRect = new RectF();
		offsetMatrix.mapRect(tmpRect, rect);

		// 塗りつぶし
		if (fillColor != Color.TRANSPARENT) {
			fillPaint.setColor(fillColor);
			canvas.drawOval(rect, fillPaint);
			tmpCanvas.drawOval(tmpRect, fillPaint);
		}
		// 線のみ
		if (strokeColor != Color.TRANSPARENT && lineWidth >= 0) {
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(lineWidth);
			canvas.drawOval(rect, strokePaint);
			tmpCanvas.drawOval(tmpRect, strokePaint);
		}

		Log.d(TAG, "Oval:{rect:" + rect
			+ ", strokePaint:{strokeColor:" + strokePaint.getColor()
			+ ", strokeWidth:" + strokePaint.getStrokeWidth() + "}}");
	}

	/**
	 * オブジェクト種別返却
	 *
	 * @return 図形種別文字列
	 */
	@Override
	public String getType() {
		return "Oval";
	}

}
