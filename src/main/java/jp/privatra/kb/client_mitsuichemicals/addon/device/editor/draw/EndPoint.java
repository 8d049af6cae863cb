/*
 * Draws one line-end decoration, given the target canvas, a temporary canvas and a matrix.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * <p>
 * このインタフェースは、各EndPoint種別に対して1つずつ実装します。<br>
 * </p>
 */
public interface EndPoint {
    void draw(Canvas canvas, Canvas tempCanvas, android.graphics.Matrix matrix);
}
