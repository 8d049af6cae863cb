/*
 * Places a bitmap as a stamp, scaled to fill the inherited rectangle, and keeps Rectangle's corner
 * and body hit-testing. Only body drags that checkSize accepts move it. Corner drags and setLTRB
 * have no effect, so the stamp keeps its size except through resize.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * 画像をスタンプとして配置する機能用クラス
 */
public class Stamp extends Rectangle {
	private static final String TAG = "Stamp";
	/**
	 * スタンプとして配置するBitmap
	 */
	private final Bitmap bmpStamp;
	
	/**
	 * コンストラクタ
	 *
	 * @param left 描画領域左上のX座標
	 * @param top 描画領域左上のY座標
	 */
	public Stamp(float left, float top, int width, int height, Bitmap bmpStamp, DrawObjectSettings settings) {
		super(left, top, width, height, settings);
		this.bmpStamp = bmpStamp;
		// Runs after super so that rect and settings exist.
		checkAndAdjust();
	}

	private void checkAndAdjust() {
		// 領域はみ出しチェックおよび補正
		if (rect.left < 0) {
			// Each overflow shifts the rect back inside while keeping its size; for example, left
			// -20 with width 100 becomes left 0 and right 100. A rect wider than the screen can
			// still end with a negative left.
			float adjustingLength = 0 - rect.left;
			rect.left = 0;
			rect.right += adjustingLength;
		}
		if (rect.top < 0) {
			float adjustingLength = 0 - rect.top;
			rect.top = 0;
			rect.bottom += adjustingLength;
		}
		if (rect.right > settings.getScreenWidth()) {
			float adjustingLength = rect.right - settings.getScreenWidth();
			rect.right = settings.getScreenWidth();
			rect.left -= adjustingLength;
		}
		if (rect.bottom > settings.getScreenHeight()) {
			float adjustingLength = rect.bottom - settings.getScreenHeight();
			rect.bottom = settings.getScreenHeight();
			rect.top -= adjustingLength;
		}
	}

	@Override
	public void draw(Canvas canvas, Canvas tmpCanvas) {
		RectF tmpRect = new RectF();
		offsetMatrix.mapRect(tmpRect, rect);
		// The whole bitmap is stretched into rect and tmpRect, whatever their aspect ratio.
		Rect src = new Rect(0, 0, bmpStamp.getWidth(), bmpStamp.getHeight());
		canvas.drawBitmap(bmpStamp, src, rect, fillPaint);
		tmpCanvas.drawBitmap(bmpStamp, src, tmpRect, fillPaint);
	}
	
	@Override
	public void setLTRB(float left, float top, float right, float bottom) {
		// this method does nothing
	}

	@Override
	public String getType() {
		return "Stamp";
	}
	
	@Override
	protected void move(float distanceX, float distanceY, MotionEvent e2) {
		switch (state.touchSection) {
			case BODY:
				// 領域内に収まる移動のみを反映する
				if (checkSize(rect.left + distanceX,
						rect.top + distanceY,
						rect.right + distanceX,
						rect.bottom + distanceY)) {
					super.move(distanceX, distanceY, e2);
				}
				break;
			default:
				break;
		}
	}
}
