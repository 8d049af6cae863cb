/*
 * Mutable holder of drawing styles and screen bounds, shared by the factory and passed to the
 * objects it builds.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DrawObjectSettings {

    private static final String TAG = "DrawObjectSettings";

    /**
     * Equals Integer.MIN_VALUE.
     */
    public static final int NO_BORDER = -0x7fffffff - 1;

    /**
     * Stroke widths from 0 to 100 in steps of 25. Arrows and lines are drawn with THIN.
     */
    public static final int EXTRA_THICK = 100;
    public static final int THICK = 75;
    public static final int MIDDLE = 50;
    public static final int THIN = 25;
    public static final int EXTRA_THIN = 0;

    /**
     * Endpoint kinds matched by the factory's createEndPoint. Any other value gives a line with no
     * end decoration.
     */
    public static final String NOTHING = "Nothing";
    public static final String CIRCLE = "Circle";
    public static final String TRIANGLE = "Triangle";
    public static final String ARROW_HEAD = "ArrowHead";
    public static final String VERTICAL_LINE = "VerticalLine";



    private int freeHandWidth = 0;
    private int freeHandColor = 0;
    public int getFreeHandWidth() {
        return freeHandWidth;
    }
    public void setFreeHandWidth(int freeHandWidth) {
        this.freeHandWidth = freeHandWidth;
    }
    public int getFreeHandColor() {
        return freeHandColor;
    }
    public void setFreeHandColor(int freeHandColor) {
        this.freeHandColor = freeHandColor;
    }



    private int rectangleOvalWidth = 0;
    private int rectangleOvalColor = 0;
    private int rectangleOvalBackground = 0;
    public int getRectangleOvalWidth() {
        return rectangleOvalWidth;
    }
    public void setRectangleOvalWidth(int rectangleOvalWidth) {
        this.rectangleOvalWidth = rectangleOvalWidth;
    }
    public int getRectangleOvalColor() {
        return rectangleOvalColor;
    }
    public void setRectangleOvalColor(int rectangleOvalColor) {
        this.rectangleOvalColor = rectangleOvalColor;
    }
    public int getRectangleOvalBackground() {
        return rectangleOvalBackground;
    }
    public void setRectangleOvalBackground(int rectangleOvalBackground) {
        this.rectangleOvalBackground = rectangleOvalBackground;
    }



    /**
     * Read when a line is created and when one end is rebuilt through createEndPoint.
     */
    private String endpoint = "";
    public String getEndpoint() {
        return endpoint;
    }
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }


    /**
     * Final, so the three setters below change this one instance in place, and any holder of
     * getFormat's result sees the change.
     */
    private final EditTextFormat format = new EditTextFormat();
    public EditTextFormat getFormat() {
        return format;
    }
    public void setFormatTextSize(EditTextFormat.TextSizeKind textSize) {
        format.TextSize = textSize;
    }
    public void setFormatTextColor(int color) {
        format.TextColor = color;
    }
    public void setFormatBackgroundColor(int color) {
        format.BackgroundColor = color;
    }



    /**
     * Null until set, and passed as-is to each new stamp.
     */
    private Bitmap bmpStamp = null;
    public Bitmap getBmpStamp() {
        return bmpStamp;
    }
    public void setBmpStamp(Bitmap bmpStamp) {
        this.bmpStamp = bmpStamp;
    }



    /**
     * Bounds for clamping text boxes during a drag. They stay 0 until setScreenSize is called.
     */
    private int screenWidth;
    private int screenHeight;
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
    public int getScreenWidth() {
        return screenWidth;
    }
    public int getScreenHeight() {
        return screenHeight;
    }



    private Matrix offsetMatrix;
    public void setOffsetMatrix(Matrix offsetMatrix) {
        this.offsetMatrix = offsetMatrix;
    }
    public Matrix getOffsetMatrix() {
        return offsetMatrix;
    }

}
