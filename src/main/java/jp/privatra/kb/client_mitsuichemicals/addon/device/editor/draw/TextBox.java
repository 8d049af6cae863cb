/*
 * Draws an editable text box: a filled rectangle with its text wrapped character by character
 * inside it, drawn once on the main canvas and once, shifted by offsetMatrix, on a second canvas.
 * The constructors set the fields and call update, which copies the format's colours and size into
 * fillPaint and textPaint. The constructor that takes settings then pulls the box back inside the
 * screen. setText stores the string that draw lays out, and doubleTap copies it into the shared
 * EditText for editing.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class TextBox extends Rectangle {

    private static final String TAG = "TextBox";

    /**
     * Source of the background colour, text colour and text size; draw reads only the paints, so a
     * changed format shows only after update runs.
     */
    private final EditTextFormat format;

    public TextBox(View view, EditTextFormat format, float x, float y, int screenWidth, int screenHeight) {
        super(x, y, screenWidth, screenHeight, null);
        this.view = view;
        this.format = format;
        update();
    }

    public TextBox(View view, EditTextFormat format, float x, float y, int screenWidth, int screenHeight, DrawObjectSettings setting) {
        super(x, y, screenWidth, screenHeight, setting);
        this.view = view;
        this.format = format;
        update();
        checkAndAdjust(setting);
    }

    /**
     * Slides the box inside the settings' screen size without resizing it: left -20, right 80
     * becomes 0 and 100. Right and bottom are checked last, so a box wider than the screen ends
     * flush right with a negative left.
     */
    private void checkAndAdjust(DrawObjectSettings settings) {
        float adjustingLength;
        if (rect.left < 0) {
            adjustingLength = 0-rect.left;
            rect.left = 0;
            rect.right += adjustingLength;
        }
        if (rect.top < 0) {
            adjustingLength = 0-rect.top;
            rect.top = 0;
            rect.bottom += adjustingLength;
        }
        if (rect.right > settings.getScreenWidth()) {
            adjustingLength = rect.right - settings.getScreenWidth();
            rect.right = settings.getScreenWidth();
            rect.left -= adjustingLength;
        }
        if (rect.bottom > settings.getScreenHeight()) {
            adjustingLength = rect.bottom - settings.getScreenHeight();
            rect.bottom = settings.getScreenHeight();
            rect.top -= adjustingLength;
        }
    }
    private final Paint textPaint = new Paint();
    private String text = "";

    @Override
    public void setStrokeColor(int strokeColor) {
        // no need to set strokeColor
    }
    private final View view;

    @Override
    public void draw(Canvas canvas, Canvas tmpCanvas) {
        Log.d(TAG, "textPaint:[color:" + textPaint.getColor() + ", size:" + textPaint.getTextSize() + "]");
        // The rect mapped through offsetMatrix, so the same box lands at its offset position on
        // tmpCanvas while rect stays unchanged.
        RectF tmpRect = new RectF();
        offsetMatrix.mapRect(tmpRect, rect);
        canvas.drawRect(rect, fillPaint);
        tmpCanvas.drawRect(tmpRect, fillPaint);

        float[] textWidths = new float[text.length()];
        final int charNum = textPaint.getTextWidths(text, textWidths);
        float h = textPaint.getTextSize();

        Log.d(TAG, "text:" + text + ", charNum:" + charNum + ", h:" + h);
        // Each pass draws one line, taking characters until their summed width exceeds the box;
        // the overflowing character starts the next line. With widths of 10 and a width of 25,
        // characters 0 and 1 are drawn, and the next line starts at character 2.
        for (int i = 0; i < charNum;) {
            // h is the next baseline measured from the top, so drawing stops before a line would
            // fall below the box.
            if (h > rect.height()) {
                return;
            }
            float w = 0;
            int st = i;
            for (; i < charNum; i++) {
                w += textWidths[i];
                if (w > rect.width()) break;
            }
            // A single character wider than the box leaves i unchanged, and returning here ends
            // what would otherwise be an endless loop.
            if (i == st) return;
            canvas.drawText(text.substring(st, i), rect.left, rect.top + h, textPaint);
            tmpCanvas.drawText(text.substring(st, i), tmpRect.left, tmpRect.top + h, textPaint);
            h += textPaint.getTextSize();
        }
    }

    @Override
    public String getType() {
        return "TextBox";
    }


    @Override
    public void doubleTap(Activity activity) {
        // Reuses the activity's one EditText, shows it above other views and preloads it with the
        // current text.
        EditText editText = (EditText) activity.findViewById(R.id.editTextView);
        editText.bringToFront();
        editText.setVisibility(View.VISIBLE);
        editText.setText(text);
        editText.requestFocus();
    }

    public void update() {
        fillPaint.setColor(format.BackgroundColor);
        textPaint.setColor(format.TextColor);
        textPaint.setTextSize(format.TextSize.getPx(view.getContext()));
    }

    public void setText(String text) {
        // Null becomes an empty string so that draw's text.length() always succeeds.
        this.text = text==null ? "" : text;
    }
}
