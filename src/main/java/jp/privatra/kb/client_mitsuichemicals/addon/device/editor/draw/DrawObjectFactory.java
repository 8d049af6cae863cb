/*
 * Builds drawing objects from a touch gesture of down, then any number of moves, then up, picked
 * by a tool-name string. down creates the object for most tools and hands it to the receiver at
 * once, move reshapes it, and up returns it. Between calls, the object in progress and the anchor
 * points live in one shared key/value map. up clears the map, so the three calls must come in that
 * order and with the same tool name. The map holds at most one unfinished object per kind, and a
 * second down before up replaces it.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.util.PointFloat;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class DrawObjectFactory {

    private static final String TAG = "DrawObjectFactory";
    /**
     * Scratch state shared across one gesture. "initial_length" is fixed at 100, "down_point" is
     * the gesture anchor, "before_point" is the stamp's previous position, and each
     * "*_in_the_making" key holds the object being built.
     */
    private final Map<String, Object> materialMap = new HashMap<>();

    public static final String RECTANGLE = "Rectangle";
    public static final String OVAL = "Oval";
    public static final String LINE = "Line";
    public static final String ARROW = "Arrow";
    public static final String STAMP = "Stamp";
    public static final String TEXT_BOX = "TextBox";

    /**
     * Style source for every object created; colours, widths, endpoint kind, stamp bitmap, text
     * format and screen bounds all come from here.
     */
    private DrawObjectSettings settings;

    /**
     * The default settings stay in use until setSettings replaces them.
     */
    public DrawObjectFactory() {
        materialMap.put("initial_length", 100);
        settings = new DrawObjectSettings();
    }

    /**
     * Starts a gesture. currentTool must not be null, since a switch on a null String throws
     * NullPointerException. An unknown tool name does nothing. editView is used only by the
     * text-box tool.
     */
    public void down(String currentTool, float x, float y, DrawObjectReceiver receiver, View editView) {
        Log.d(TAG, "down(" + currentTool + ", " + x + ", " + y + ", " + receiver + ", " + editView + ")");
        switch (currentTool) {
            case RECTANGLE :
                createRectangle(x, y, receiver);
                break;
            case OVAL :
                createOval(x, y, receiver);
                break;
            case LINE :
                // Line is the only tool that creates nothing on down. It only records the anchor,
                // and the line itself appears on the first move.
                materialMap.put("down_point", new PointFloat(x, y));
                break;
            case ARROW :
                createArrow(x, y, receiver);
                break;
            case STAMP :
                createStamp(x, y, receiver);
                break;
            case TEXT_BOX:
                createTextBox(x, y, receiver, editView);
                break;
        }
    }

    /**
     * Reshapes the object started by down. Each transform reads its object back from the map, so
     * it throws NullPointerException if down was not called first for the same tool.
     */
    public void move(String currentTool, float x, float y, DrawObjectReceiver receiver) {
        Log.d(TAG, "move(" + currentTool + ", " + x + ", " + y + ", " + receiver + ")");
        switch (currentTool) {
            case RECTANGLE :
                transformRectangle(x, y, receiver);
                break;
            case OVAL :
                transformOval(x, y, receiver);
                break;
            case LINE :
                createAndTransformLine(x, y, receiver);
                break;
            case ARROW :
                transformArrow(x, y, receiver);
                break;
            case STAMP :
                transformStamp(x, y, receiver);
                break;
            case TEXT_BOX:
                transformTextBox(x, y, receiver);
                break;
        }
    }

    /**
     * Ends the gesture and returns the finished object, clearing its map entries. It returns null
     * for an unknown tool, or for a line when no move happened, because then no line was ever
     * created.
     */
    public DrawObject up(String currentTool, float x, float y, DrawObjectReceiver receiver) {
        Log.d(TAG, "up(" + currentTool + ", " + x + ", " + y + ", " + receiver + ")");
        DrawObjectAbstract drawObject = null;
        switch (currentTool) {
            case RECTANGLE :
                drawObject = completeRectangle();
                break;
            case OVAL :
                drawObject = completeOval();
                break;
            case LINE :
                drawObject = completeLine();
                break;
            case ARROW :
                drawObject = completeArrow();
                break;
            case STAMP :
                drawObject = completeStamp();
                break;
            case TEXT_BOX :
                drawObject = completeTextBox();
                break;
        }
        return drawObject;
    }



    /**
     * Creates a len-by-len square centred on the touch point. With len 100 and a touch at
     * (200,300), it spans from (150,250) to (250,350). The receiver gets it before any move.
     */
    private void createRectangle(float x, float y, DrawObjectReceiver receiver) {
        int len = getMaterial("initial_length");
        Rectangle rectangle = new Rectangle(x - len /2f, y - len /2f, len, len, settings);
        rectangle.setStrokeColor(settings.getRectangleOvalColor());
        rectangle.setLineWidth(settings.getRectangleOvalWidth());
        rectangle.setFillColor(settings.getRectangleOvalBackground());
        receiver.receive(rectangle);
        materialMap.put("rectangle_in_the_making", rectangle);
        materialMap.put("down_point", new PointFloat(x, y));
    }

    private void createOval(float x, float y, DrawObjectReceiver receiver) {
        int len = getMaterial("initial_length");
        Oval oval = new Oval(x - len /2f, y - len /2f, len, len, settings);
        oval.setStrokeColor(settings.getRectangleOvalColor());
        oval.setLineWidth(settings.getRectangleOvalWidth());
        oval.setFillColor(settings.getRectangleOvalBackground());
        receiver.receive(oval);
        materialMap.put("oval_in_the_making", oval);
        materialMap.put("down_point", new PointFloat(x, y));
    }

    /**
     * Arrows ignore initial_length and settings colours. They use shaft length 75 and a fixed
     * horizontal span of 5 × 75 = 375 centred on x, so a touch at (500,300) spans from 312.5 to
     * 687.5 at y 300.
     */
    private void createArrow(float x, float y, DrawObjectReceiver receiver) {
        int len = 75;
        int bias = len * 5;
        PointFloat arrowStart = new PointFloat(x - bias/2f, y);
        PointFloat arrowEnd   = new PointFloat(x + bias/2f, y);
        Arrow arrow = new Arrow(arrowStart, arrowEnd, len);
        arrow.setStrokeColor(Color.BLACK);
        arrow.setLineWidth(DrawObjectSettings.THIN);
        arrow.setFillColor(Color.WHITE);
        receiver.receive(arrow);
        materialMap.put("arrow_in_the_making", arrow);
        materialMap.put("down_point", new PointFloat(x, y));
    }

    private void createStamp(float x, float y, DrawObjectReceiver receiver) {
        int len = getMaterial("initial_length");
        Stamp stamp = new Stamp(x - len/2f, y - len/2f, len, len, settings.getBmpStamp(), settings);
        receiver.receive(stamp);
        materialMap.put("stamp_in_the_making", stamp);
        materialMap.put("down_point", new PointFloat(x, y));
        // before_point starts at the anchor, so the first move's previous distance is 0 and the
        // first rate is (len + diff) / len.
        materialMap.put("before_point", new PointFloat(x, y));
    }

    private void createTextBox(float x, float y, DrawObjectReceiver receiver, View editText) {
        int len = getMaterial("initial_length");
        TextBox textBox = new TextBox(editText, settings.getFormat(), x - len/2f, y - len/2f, len, len, settings);
        receiver.receive(textBox);
        materialMap.put("text_box_in_the_making", textBox);
        // The text box stores the box's centre as its anchor, not the raw touch point.
        materialMap.put("down_point", new PointFloat(textBox.getCenterX(), textBox.getCenterY()));
    }



    /**
     * Grows a box to cover both the len-sized square around the anchor and the one around the
     * current point. With len 100, anchor (200,300) and finger (260,250): left = min(150,210) =
     * 150, top = min(250,200) = 200, right = max(250,310) = 310, bottom = max(350,300) = 350. The
     * box never shrinks below len × len.
     */
    private void transformRectangle(float x, float y, Rectangle rectangle, boolean isCrossable) {
        PointFloat down = (PointFloat) materialMap.get("down_point");
        int len = getMaterial("initial_length");
        float left   = Math.min(down.x - len /2f, x - len /2f);
        float top    = Math.min(down.y - len /2f, y - len /2f);
        float right  = Math.max(down.x + len /2f, x + len /2f);
        float bottom = Math.max(down.y + len /2f, y + len /2f);
        // When not crossable, the box is clipped to 0..screen width and 0..screen height. If
        // setScreenSize was never called, both are 0 and right and bottom are capped at 0.
        if (!isCrossable) {
            left   = Math.max(left, 0);
            top    = Math.max(top, 0);
            right  = Math.min(right, settings.getScreenWidth());
            bottom = Math.min(bottom, settings.getScreenHeight());
        }
        rectangle.setLTRB(left, top, right, bottom);
    }

    /**
     * Rectangles may extend past the screen edges.
     */
    private void transformRectangle(float x, float y, DrawObjectReceiver receiver) {
        Rectangle rectangle = (Rectangle) materialMap.get("rectangle_in_the_making");
        transformRectangle(x, y, rectangle, true);
    }

    /**
     * The Oval is passed where a Rectangle is expected, so it shares the rectangle's box logic and
     * is not clamped either.
     */
    private void transformOval(float x, float y, DrawObjectReceiver receiver) {
        Oval oval = (Oval) materialMap.get("oval_in_the_making");
        transformRectangle(x, y, oval, true);
    }

    /**
     * The first move creates the line from the anchor to here, attaches start and end decorations
     * of the configured kind, and hands it to the receiver. Every move, the first one included,
     * then moves its end.
     */
    private void createAndTransformLine(float x, float y, DrawObjectReceiver receiver) {
        Line line = (Line) materialMap.get("line_in_the_making");
        if (line == null) {
            PointFloat down = (PointFloat) materialMap.get("down_point");
            line = new Line(down, new PointFloat(x, y), settings);
            line.setStrokeColor(Color.BLACK);
            line.setLineWidth(DrawObjectSettings.THIN);
            String endpoint = settings.getEndpoint();
            EndPoint endPointStart = createEndPoint(endpoint, line, true);
            line.setEndPointStart(endPointStart);
            EndPoint endPointEnd = createEndPoint(endpoint, line, false);
            line.setEndPointEnd(endPointEnd);
            materialMap.put("line_in_the_making", line);
            receiver.receive(line);
        }
        line.setEnd(x, y);
    }

    private void transformArrow(float x, float y, DrawObjectReceiver receiver) {
        Arrow arrow = (Arrow) materialMap.get("arrow_in_the_making");
        PointFloat startPoint = (PointFloat) materialMap.get("down_point");
        // Same 375 span as createArrow, so the arrow never gets shorter than its initial size.
        int len = 75 * 5;
        float left  = Math.min(startPoint.x - len /2f, x - len /2f);
        float right = Math.max(startPoint.x + len /2f, x + len /2f);
        // Only x follows the finger. Both ends stay at the anchor's y, so the arrow is always
        // horizontal. Moving from anchor x 500 to x 700 gives 312.5 to 887.5.
        arrow.set(left, startPoint.y, right, startPoint.y);
    }

    private void transformStamp(float x, float y, DrawObjectReceiver receiver) {
        Stamp stamp = (Stamp) materialMap.get("stamp_in_the_making");
        int len = getMaterial("initial_length");
        PointFloat down = (PointFloat) materialMap.get("down_point");
        PointFloat before = (PointFloat) materialMap.get("before_point");
        // diff is the finger's current distance from the anchor, and beforeDiff is its distance at
        // the previous move.
        float diff = (float) Math.sqrt(Math.pow(x - down.x, 2) + Math.pow(y - down.y, 2));
        float beforeDiff = (float) Math.sqrt(Math.pow(before.x - down.x, 2) + Math.pow(before.y - down.y, 2));
        // The rate is relative to the previous move, so successive rates multiply out to (len +
        // current distance) / len. With len 100, moves at distances 50 then 100 give 1.5 ×
        // (200/150) = 2.0.
        float rate = (len + diff) / (len + beforeDiff);
        stamp.resize(rate, settings.getScreenWidth(), settings.getScreenHeight());
        // The current point is saved so that the next move's rate is measured from here.
        materialMap.put("before_point", new PointFloat(x, y));
    }

    private void transformTextBox(float x, float y, DrawObjectReceiver receiver) {
        TextBox textBox = (TextBox) materialMap.get("text_box_in_the_making");
        transformRectangle(x, y, textBox, false);
    }



    /**
     * Creates a decoration of the currently configured endpoint kind for one end of an existing
     * line.
     */
    public EndPoint createEndPoint(Line line, boolean atStart) {
        String endpoint = settings.getEndpoint();
        return createEndPoint(endpoint, line, atStart);
    }

    /**
     * NOTHING, or any string matching no case, yields null, so callers must accept a line end with
     * no decoration.
     */
    private EndPoint createEndPoint(String endpoint, Line line, boolean atStart) {
        EndPointAbstract endPoint = null;
        switch (endpoint) {
            case DrawObjectSettings.NOTHING :
                break;
            case DrawObjectSettings.CIRCLE :
                endPoint = new Circle(line, atStart);
                break;
            case DrawObjectSettings.TRIANGLE :
                endPoint = new Triangle(line, atStart);
                break;
            case DrawObjectSettings.ARROW_HEAD :
                endPoint = new ArrowHead(line, atStart);
                break;
            case DrawObjectSettings.VERTICAL_LINE :
                endPoint = new VerticalLine(line, atStart);
                break;
        }
        return endPoint;
    }

    /**
     * Each complete method drops the anchor and takes the object out of the map. A later move
     * without a new down finds null.
     */
    private Rectangle completeRectangle() {
        materialMap.remove("down_point");
        return (Rectangle) materialMap.remove("rectangle_in_the_making");
    }

    private Oval completeOval() {
        materialMap.remove("down_point");
        return (Oval) materialMap.remove("oval_in_the_making");
    }

    private Line completeLine() {
        materialMap.remove("down_point");
        return (Line) materialMap.remove("line_in_the_making");
    }

    private Arrow completeArrow() {
        materialMap.remove("down_point");
        return (Arrow) materialMap.remove("arrow_in_the_making");
    }

    private Stamp completeStamp() {
        materialMap.remove("down_point");
        return (Stamp) materialMap.remove("stamp_in_the_making");
    }

    private TextBox completeTextBox() {
        materialMap.remove("down_point");
        return (TextBox) materialMap.remove("text_box_in_the_making");
    }



    /**
     * A missing key gives 0. A stored value that is not an Integer throws ClassCastException.
     */
    private int getMaterial(String key) {
        Object material = materialMap.get(key);
        return  material == null ? 0 : (int) material;
    }

    /**
     * Objects built after this call get the new instance.
     */
    public void setSettings(DrawObjectSettings settings) {
        this.settings = settings;
    }

}
