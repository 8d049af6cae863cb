/*
 * Draws one sample shape, centred in the view, to preview the current drawing settings. The shape
 * type comes from the focused object if there is one, otherwise from the type selected in the
 * canvas state. Colours, line width and text format come from DrawObjectSettings. Nothing is drawn
 * until a canvas state is set, or when the type is not one of the three cases; drawObjectSettings
 * must also be set before a shape is drawn.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectSettings;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.EditTextFormat;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.Oval;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.Rectangle;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.TextBox;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class Preview extends View {

    private CanvasState canvasState;

    /**
     * Canvas with no Bitmap, given to each shape's draw call as its second target so the preview
     * leaves no lasting copy.
     */
    private final Canvas tmpCanvas = new Canvas();

    private DrawObjectSettings drawObjectSettings;

    private static final String TAG = "Preview";

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas _canvas) {
        if (null != canvasState) {
            Log.d(TAG, "onDraw() is called. type = " + canvasState.getType() + ", focusedObj = " + canvasState.getFocusedObj() + ", (width, height) = (" + this.getWidth() + ", " + this.getHeight() + ")");
            float x = (float) this.getWidth() / 2;
            float y = (float) this.getHeight() / 2;
            switch (getType()) {
                case "TextBox" :
                    TextBox textBox = createTextBox(x, y);
                    textBox.draw(_canvas, tmpCanvas);
                    break;
                case "Rectangle" :
                    Rectangle rectangle = createRectangle(x, y);
                    rectangle.draw(_canvas, tmpCanvas);
                    break;
                case "Oval" :
                    Oval oval = createOval(x, y);
                    oval.draw(_canvas, tmpCanvas);
                    break;
            }
        }
    }

    private String getType() {
        DrawObject focusedObj = canvasState.getFocusedObj();
        if (null == focusedObj) {
            return canvasState.getType();
        } else {
            return focusedObj.getType();
        }

    }

    private TextBox createTextBox(float x, float y) {
        EditTextFormat format = drawObjectSettings.getFormat();
        int length = 400;
        // Example: in a 1000 x 600 view the centre is (500, 300), so the box starts at (100, 100)
        // and is 800 wide and 400 high.
        TextBox textBox = new TextBox(this, format, x - length, y - (float)(length/2), length * 2, length);

        // Fixed sample text, so the preview shows only the effect of the format.
        textBox.setText("abcde");

        return textBox;
    }

    private Rectangle createRectangle(float x, float y) {
        int length = 200;
        int strokeColor = drawObjectSettings.getRectangleOvalColor();
        int lineWidth = drawObjectSettings.getRectangleOvalWidth();
        int fillColor = drawObjectSettings.getRectangleOvalBackground();

        // length / 2 is integer division giving 100, so the 200 x 200 square starts 100 left of
        // and 100 above the centre.
        Rectangle rect = new Rectangle(x - (float)(length/2), y - (float)(length/2), length, length, null);
        rect.setStrokeColor(strokeColor);
        rect.setLineWidth(lineWidth);
        rect.setFillColor(fillColor);

        return rect;
    }

    private Oval createOval(float x, float y) {
        int length = 200;
        int strokeColor = drawObjectSettings.getRectangleOvalColor();
        int lineWidth = drawObjectSettings.getRectangleOvalWidth();
        int fillColor = drawObjectSettings.getRectangleOvalBackground();

        // Same 200 x 200 bounds as the rectangle, so the oval is a circle centred in the view.
        Oval oval = new Oval(x - (float)(length/2), y - (float)(length/2), length, length, null);
        oval.setStrokeColor(strokeColor);
        oval.setLineWidth(lineWidth);
        oval.setFillColor(fillColor);

        return oval;
    }

    public void setCanvasState(CanvasState state) {
        this.canvasState = state;
    }

    public void setDrawObjectSettings(DrawObjectSettings settings) {
        this.drawObjectSettings = settings;
    }
}
