/*
 * Style of a text-entry box: its size class, text colour and background colour, kept as public
 * mutable fields.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.content.Context;
import android.graphics.Color;

import java.io.Serializable;

/**
 * 部品としてのテキスト入力ボックスのフォーマットを担う
 */

public class EditTextFormat implements Serializable {

    @SuppressWarnings("unused") private static final String TAG = "EditTextFormat";

    /**
     * 文字の大きさ
     */
    public enum TextSizeKind {
        SMALL(12),
        MEDIUM(16),
        LARGE(20),
        HUGE(100);

        private final float sp;

        TextSizeKind(float sp) {
            this.sp = sp;
        }

        /**
         * Converts scaled pixels to pixels using the font scale density. MEDIUM (16) at density
         * 2.0 gives 32 px.
         */
        public float getPx(Context context) {
            return this.sp * context.getResources().getDisplayMetrics().scaledDensity;
        }
    }

    public TextSizeKind TextSize = TextSizeKind.MEDIUM;
    public int TextColor = Color.RED;
    public int BackgroundColor = Color.WHITE;

}
