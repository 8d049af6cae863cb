/*
 * Float x/y point for drawn objects that behaves exactly like PointF under its own type.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util;

import android.graphics.PointF;

/**
 * 描画オブジェクトの座標 (float の x, y)
 */
public class PointFloat extends PointF {

	public PointFloat() {
		super();
	}

	public PointFloat(float x, float y) {
		super(x, y);
	}
}
