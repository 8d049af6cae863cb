/*
 * Callback through which the multi-touch editor view passes events with two or more pointers.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.view.MotionEvent;

public interface ImageEditorViewMultiTouchListener {
    /**
     * マルチタッチのイベントを拾う
     *
     * @param e MotionEvent
     */
    boolean onMultiTouch(MotionEvent e);
}
