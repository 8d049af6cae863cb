package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Paint;

/**
 * Base for line-end decorations. It holds the owning line, which end it sits on, and an
 * anti-aliased Paint for subclasses.
 */
public abstract class EndPointAbstract implements EndPoint {

    private static final String TAG = "EndPointAbstract";

    final Line parent;
    final boolean attachesStart;
    final Paint paint;

    EndPointAbstract(Line parent, boolean attachesStart) {
        this.parent = parent;
        this.attachesStart = attachesStart;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

}
