/*
 * Builds and drives the option submenus of a drawing editor: free-hand pen, rectangle/oval, line
 * endpoints, stamps, text box and eraser. A button click writes the chosen value into one
 * DrawObjectSettings instance, which is shared with the DrawObjectFactory and the two Preview
 * views. The click also activates only the clicked button of its group and, for rectangle, line
 * and text choices, pushes the change onto the canvas's focused object before redrawing the
 * ShapeEditorView. Start-up values come from the setInit methods, which take a value passed in as
 * an index or colour name, else a value stored in shared preferences, else a fixed default, and
 * then light the matching button through value-to-button-id maps. Which submenu belongs to the
 * current context is tracked in currentSubMenu, while stockedSubMenu holds the selected tool's own
 * menu so a temporary switch can be undone.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.privatra.kb.client_mitsuichemicals.R;
import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObject;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectFactory;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.DrawObjectSettings;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.EditTextFormat.TextSizeKind;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.Line;
import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw.TextBox;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * Call order matters: init() finds the menus and previews that click handlers and the visibility
 * methods use, setAllSubMenu() attaches the listeners and fills stampButtonList, which
 * setInitStampValues reads, and setShapeEditorView must have run before any click that reaches a
 * focused object.
 */
public class SubMenus {

    private static final String TAG = "SubMenus";
    /**
     * Colour names accepted by getColorValue, matched without regard to case. The name none maps
     * to Color.TRANSPARENT, which only the background lookups keep, because Color.TRANSPARENT is 0
     * and getInitLineColorValue treats 0 as no colour given.
     */
    public static final String SETTING_COLOR_BLACK = "black";
    public static final String SETTING_COLOR_WHITE = "white";
    public static final String SETTING_COLOR_RED = "red";
    public static final String SETTING_COLOR_BLUE = "blue";
    public static final String SETTING_COLOR_YELLOW = "yellow";
    public static final String SETTING_COLOR_NONE = "none";
    /**
     * Activity whose layout holds every menu and button; buttons are looked up by id through it
     * each time they are needed.
     */
    private final Activity activity;
    /**
     * Value-to-button-id maps: keys are values held in DrawObjectSettings and values are layout
     * ids. The setInit methods look up the loaded value here to decide which button to activate,
     * so a loaded value has to be a key of the matching map for the lookup to find a button.
     * Widths use the steps 0, 25, 50, 75 and 100.
     */
    private final Map<Integer, Integer> freeHandWidthMap;
    private final Map<Integer, Integer> freeHandColorMap;
    private final Map<Integer, Integer> rectOvalWidthMap;
    private final Map<Integer, Integer> rectOvalColorMap;
    /**
     * The background maps also hold Color.TRANSPARENT for their no-background button, which the
     * stroke and text colour maps do not.
     */
    private final Map<Integer, Integer> rectOvalBackgroundMap;
    /**
     * Keyed by the same five endpoint names that the line buttons pass to setEndpoint and that
     * getEndpoint returns.
     */
    private final Map<String, Integer> endPointMap;
    /**
     * Every stamp button of both tabs in the order added: all asset stamps first, then user
     * stamps. stampIndex is a position in this list, so the order has to stay the same between
     * saving an index and restoring it.
     */
    private final List<ImageButton> stampButtonList;

    /**
     * Buttons for the asset stamps only; the default tab's StampListLayout re-flows this list.
     */
    private final List<ImageButton> defaultStampButtonList;

    /**
     * Buttons for the user stamps only; the user tab's StampListLayout re-flows this list.
     */
    private final List<ImageButton> userStampButtonList;

    /**
     * Keyed by TextSizeKind so setInitTextValues can activate the button for the resolved size.
     */
    private final Map<TextSizeKind, Integer> textSizeMap;

    private final Map<Integer, Integer> textColorMap;
    private final Map<Integer, Integer> textBackgroundMap;
    /**
     * The eraser width map uses the same keys as the free-hand width map, because both menus write
     * the one free-hand width and each mirrors the other's choice.
     */
    private final Map<Integer, Integer> eraserWidthMap;
    /**
     * Menu containers found in init(); they stay null until then, so setInvisibleAllSubMenu, the
     * ForCurrentSubMenu setters and the stamp click handler depend on init() having run.
     */
    private LinearLayout freeHandMenu = null;
    private LinearLayout rectangleOvalMenu = null;
    private LinearLayout lineMenu = null;
    private LinearLayout stampView = null;
    /**
     * Previews that receive the shared canvas state and settings in init(); each click in their
     * menu invalidates them so they redraw with the new values.
     */
    private Preview rectangleOvalPreview = null;
    private LinearLayout textBoxMenu = null;
    private Preview textBoxPreview = null;
    private LinearLayout eraserMenu = null;
    /**
     * Submenu for the present context, returned by getCurrentSubMenu and hidden by
     * setInvisibleAllSubMenuByOption. Wherever it is set to null here, the setting button is
     * disabled as well.
     */
    private ViewGroup currentSubMenu = null;
    /**
     * Submenu of the selected tool itself. setCurrentSubMenu(String) changes only currentSubMenu,
     * and setCurrentSubMenu() copies this value back to undo that change.
     */
    private ViewGroup stockedSubMenu = null;
    /**
     * Menu hidden by setInvisibleAllSubMenuByOption, kept so setVisibleSubMenuByOption can show it
     * again. It is cleared after that restore and by setInvisibleAllSubMenu, so a menu is reshown
     * at most once.
     */
    private ViewGroup invisibleViewByOption = null;
    /**
     * Editor view redrawn after a focused object changes; it is used whenever a focused object
     * exists, so it must be set through setShapeEditorView first.
     */
    private ShapeEditorView shapeEditorView;
    /**
     * Permission flags given to setInitRectValues and kept for the rectangle/oval click handlers,
     * which re-enable buttons only as far as these flags allow.
     */
    private boolean rectLineColorEnable;
    private boolean rectLineWeightEnable;
    private boolean rectBgColorEnable;
    /**
     * Position in stampButtonList of the chosen stamp, set by a stamp click or by
     * setInitStampValues and read through getStampIndex.
     */
    private int stampIndex;

    /**
     * Builds every lookup map and creates the single DrawObjectSettings, handing it to the factory
     * so the factory and the menus work on the same settings object.
     */
    public SubMenus(Activity activity, CanvasState canvasState, DrawObjectFactory factory) {
        this.activity = activity;
        this.canvasState = canvasState;
        this.factory = factory;
        drawObjectSettings = new DrawObjectSettings();
        this.factory.setSettings(drawObjectSettings);

        freeHandWidthMap = new HashMap<Integer, Integer>();
        freeHandWidthMap.put(0, R.id.free_hand_extra_thin_button);
        freeHandWidthMap.put(25, R.id.free_hand_thin_button);
        freeHandWidthMap.put(50, R.id.free_hand_middle_button);
        freeHandWidthMap.put(75, R.id.free_hand_thick_button);
        freeHandWidthMap.put(100, R.id.free_hand_extra_thick_button);

        freeHandColorMap = new HashMap<Integer, Integer>();
        freeHandColorMap.put(Color.BLACK, R.id.free_hand_black);
        freeHandColorMap.put(Color.WHITE, R.id.free_hand_white);
        freeHandColorMap.put(Color.RED, R.id.free_hand_red);
        freeHandColorMap.put(Color.BLUE, R.id.free_hand_blue);
        freeHandColorMap.put(Color.YELLOW, R.id.free_hand_yellow);

        rectOvalWidthMap = new HashMap<Integer, Integer>();
        rectOvalWidthMap.put(0,
                R.id.rectangle_oval_extra_thin_button);
        rectOvalWidthMap.put(25, R.id.rectangle_oval_thin_button);
        rectOvalWidthMap.put(50, R.id.rectangle_oval_middle_button);
        rectOvalWidthMap.put(75, R.id.rectangle_oval_thick_button);
        rectOvalWidthMap.put(100, R.id.rectangle_oval_extra_thick_button);
        // Integer.MIN_VALUE is the width value of the no-border button; getLineWidthValue returns
        // it for index 0, and only the rectangle path accepts that index.
        rectOvalWidthMap.put(Integer.MIN_VALUE, R.id.rectangle_oval_no_border_button);

        rectOvalColorMap = new HashMap<Integer, Integer>();
        rectOvalColorMap.put(Color.BLACK, R.id.rectangle_oval_black_button);
        rectOvalColorMap.put(Color.WHITE, R.id.rectangle_oval_white_button);
        rectOvalColorMap.put(Color.RED, R.id.rectangle_oval_red_button);
        rectOvalColorMap.put(Color.BLUE, R.id.rectangle_oval_blue_button);
        rectOvalColorMap.put(Color.YELLOW, R.id.rectangle_oval_yellow_button);

        rectOvalBackgroundMap = new HashMap<Integer, Integer>();
        rectOvalBackgroundMap.put(Color.BLACK,
                R.id.rectangle_oval_background_black_button);
        rectOvalBackgroundMap.put(Color.WHITE,
                R.id.rectangle_oval_background_white_button);
        rectOvalBackgroundMap.put(Color.RED,
                R.id.rectangle_oval_background_red_button);
        rectOvalBackgroundMap.put(Color.BLUE,
                R.id.rectangle_oval_background_blue_button);
        rectOvalBackgroundMap.put(Color.YELLOW,
                R.id.rectangle_oval_background_yellow_button);
        // Color.TRANSPARENT is 0, so this entry is reached only through getInitBackgroundColor,
        // which keeps a 0 result instead of falling back.
        rectOvalBackgroundMap.put(Color.TRANSPARENT,
                R.id.rectangle_oval_nobackground_button);

        endPointMap = new HashMap<String, Integer>();
        endPointMap.put("Circle", R.id.endpoint_circle);
        endPointMap.put("Triangle", R.id.endpoint_triangle);
        endPointMap.put("ArrowHead", R.id.endpoint_arrow);
        endPointMap.put("VerticalLine", R.id.endpoint_vertical);
        endPointMap.put("Nothing", R.id.endpoint_nothing);

        stampButtonList = new ArrayList<ImageButton>();
        defaultStampButtonList = new ArrayList<ImageButton>();
        userStampButtonList = new ArrayList<ImageButton>();

        textSizeMap = new HashMap<TextSizeKind, Integer>();
        textSizeMap.put(TextSizeKind.SMALL, R.id.text_box_small);
        textSizeMap.put(TextSizeKind.MEDIUM, R.id.text_box_medium);
        textSizeMap.put(TextSizeKind.LARGE, R.id.text_box_large);
        textSizeMap.put(TextSizeKind.HUGE, R.id.text_box_huge);

        textColorMap = new HashMap<Integer, Integer>();
        textColorMap.put(Color.BLACK, R.id.text_box_text_color_black);
        textColorMap.put(Color.WHITE, R.id.text_box_text_color_white);
        textColorMap.put(Color.RED, R.id.text_box_text_color_red);
        textColorMap.put(Color.BLUE, R.id.text_box_text_color_blue);
        textColorMap.put(Color.YELLOW, R.id.text_box_text_color_yellow);

        textBackgroundMap = new HashMap<Integer, Integer>();
        textBackgroundMap.put(Color.BLACK, R.id.text_box_background_black);
        textBackgroundMap.put(Color.WHITE, R.id.text_box_background_white);
        textBackgroundMap.put(Color.RED, R.id.text_box_background_red);
        textBackgroundMap.put(Color.BLUE, R.id.text_box_background_blue);
        textBackgroundMap.put(Color.YELLOW, R.id.text_box_background_yellow);
        textBackgroundMap.put(Color.TRANSPARENT, R.id.text_box_nobackground);

        eraserWidthMap = new HashMap<Integer, Integer>();
        eraserWidthMap.put(0, R.id.eraser_extra_thin_button);
        eraserWidthMap.put(25, R.id.eraser_thin_button);
        eraserWidthMap.put(50, R.id.eraser_middle_button);
        eraserWidthMap.put(75, R.id.eraser_thick_button);
        eraserWidthMap.put(100, R.id.eraser_extra_thick_button);
    }

    private final CanvasState canvasState;
    private final DrawObjectFactory factory;
    /**
     * The one settings object shared with the factory and both previews; every click handler here
     * writes into it.
     */
    private final DrawObjectSettings drawObjectSettings;
    /**
     * Finds the menu containers and previews, gives both previews the shared canvas state and
     * settings, and builds the tabs of the rectangle/oval, text box and stamp menus. It ends by
     * making free hand the current and stocked submenu and enabling the setting button.
     */
    public void init() {
        freeHandMenu = (LinearLayout) activity.findViewById(R.id.free_hand_menu);
        // Clears the free-hand activation marks before any value is applied;
        // setInitHandWriteValues later marks the loaded colour and width.
        setAllFreeHandColorMenuDeselected();
        setAllFreeHandWidthMenuDeselected();
        rectangleOvalMenu = (LinearLayout) activity.findViewById(R.id.rectangle_oval_submenu);
        stampView = (LinearLayout) activity.findViewById(R.id.stampListView);
        rectangleOvalPreview = (Preview) activity.findViewById(R.id.rectangle_oval_preview);
        rectangleOvalPreview.setCanvasState(canvasState);
        rectangleOvalPreview.setDrawObjectSettings(drawObjectSettings);

        textBoxMenu = (LinearLayout) activity.findViewById(R.id.text_box_submenu);
        textBoxPreview = (Preview) activity.findViewById(R.id.text_box_preview);

        textBoxPreview.setCanvasState(canvasState);
        textBoxPreview.setDrawObjectSettings(drawObjectSettings);


        lineMenu = (LinearLayout) activity.findViewById(R.id.line_submenu);

        eraserMenu = (LinearLayout) activity.findViewById(R.id.eraser_menu);
        // TabHost.setup() must run before tabs are added when the host does not belong to a
        // TabActivity. Each host has its own try block, so a failure in one is logged and the
        // other hosts are still set up.
        try {
            TabHost tabHost = (TabHost)activity.findViewById(R.id.rectangle_oval_tabHost);
            tabHost.setup();

            // Three tabs for stroke colour, stroke width and background, each showing one content
            // layout; setCurrentTab(0) opens on the first.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1");
            tabSpec.setIndicator("枠線の色");
            tabSpec.setContent(R.id.rectangle_oval_stroke_color_tab);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("Tab2");
            tabSpec.setIndicator("枠線の太さ");
            tabSpec.setContent(R.id.rectangle_oval_width_tab);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("Tab3");
            tabSpec.setIndicator("背景色");
            tabSpec.setContent(R.id.rectangle_oval_background_tab);
            tabHost.addTab(tabSpec);

            tabHost.setCurrentTab(0);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SM0001", e.toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "SM0002", e.toString());
        }

        try {
            TabHost tabHost = (TabHost)activity.findViewById(R.id.text_box_tabHost);
            tabHost.setup();

            // Text box tabs for font size, text colour and background, opening on the first.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1");
            tabSpec.setIndicator("サイズ");
            tabSpec.setContent(R.id.text_box_font_size_tab);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("Tab2");
            tabSpec.setIndicator("色");
            tabSpec.setContent(R.id.text_box_text_color_tab);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("Tab3");
            tabSpec.setIndicator("背景色");
            tabSpec.setContent(R.id.text_box_background_tab);
            tabHost.addTab(tabSpec);

            tabHost.setCurrentTab(0);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SM0003", e.toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "SM0004", e.toString());
        }

        // The stamp host tags the asset tab Tab1 and the user tab Tab2; setStampMenu switches by
        // these tags to disable the user tab when it has no stamps.
        try {
            TabHost tabHost = (TabHost)activity.findViewById(R.id.stamp_tabHost);
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1");
            tabSpec.setIndicator("デフォルト");
            tabSpec.setContent(R.id.default_stamp_tab);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("Tab2");
            tabSpec.setIndicator("ユーザ登録");
            tabSpec.setContent(R.id.user_stamp_tab);
            tabHost.addTab(tabSpec);

            tabHost.setCurrentTab(0);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SM0005", e.toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "SM0006", e.toString());
        }

        setFreeHandMenuForCurrentSubMenu();
    }

    /**
     * Hides all six submenus and deactivates the setting button. invisibleViewByOption is cleared
     * so a later setVisibleSubMenuByOption cannot bring back a menu that was closed this way.
     */
    public void setInvisibleAllSubMenu() {
        freeHandMenu.setVisibility(View.INVISIBLE);
        rectangleOvalMenu.setVisibility(View.INVISIBLE);
        stampView.setVisibility(View.INVISIBLE);
        lineMenu.setVisibility(View.INVISIBLE);
        textBoxMenu.setVisibility(View.INVISIBLE);
        eraserMenu.setVisibility(View.INVISIBLE);
        invisibleViewByOption = null;
        activity.findViewById(R.id.setting_button).setActivated(false);
    }

    /**
     * Attaches the listeners of all six menus and fills both stamp tabs; stamps holds the file
     * names of user stamps and may be null or empty.
     */
    public void setAllSubMenu(ArrayList<String> stamps) {
        setFreeHandMenu();
        setRectangleOvalMenu();
        setStampMenu(stamps);
        setLineMenu();
        setTextBoxMenu();
        setEraserMenu();
    }

    /**
     * Wires five colour and five width buttons. Each click writes the value into the settings,
     * clears the group's activation marks and then activates the clicked button, so only that
     * button of the group stays activated.
     */
    private void setFreeHandMenu() {
        final ImageButton blackButton = (ImageButton) activity.findViewById(R.id.free_hand_black);
        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandColor(Color.BLACK);
                setAllFreeHandColorMenuDeselected();
                blackButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton whiteButton = (ImageButton) activity.findViewById(R.id.free_hand_white);
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandColor(Color.WHITE);
                setAllFreeHandColorMenuDeselected();
                whiteButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton redButton = (ImageButton) activity.findViewById(R.id.free_hand_red);
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandColor(Color.RED);
                setAllFreeHandColorMenuDeselected();
                redButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton blueButton = (ImageButton) activity.findViewById(R.id.free_hand_blue);
        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandColor(Color.BLUE);
                setAllFreeHandColorMenuDeselected();
                blueButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton yellowButton = (ImageButton) activity
                .findViewById(R.id.free_hand_yellow);
        yellowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandColor(Color.YELLOW);
                setAllFreeHandColorMenuDeselected();
                yellowButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton extraThinButton = (ImageButton) activity
                .findViewById(R.id.free_hand_extra_thin_button);
        extraThinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Width clicks also mirror the choice in the eraser menu, because pen and eraser
                // share the free-hand width in DrawObjectSettings; choosing 25 here, for example,
                // activates eraser_thin_button.
                drawObjectSettings.setFreeHandWidth(0);
                setAllFreeHandWidthMenuDeselected();
                extraThinButton.setActivated(true);
                setAllEraserWidthMenuDeselected();
                ImageButton eraserButton = (ImageButton) activity.findViewById(eraserWidthMap.get(0));
                eraserButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton thinButton = (ImageButton) activity
                .findViewById(R.id.free_hand_thin_button);
        thinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(25);
                setAllFreeHandWidthMenuDeselected();
                thinButton.setActivated(true);
                setAllEraserWidthMenuDeselected();
                ImageButton eraserButton = (ImageButton) activity.findViewById(eraserWidthMap.get(25));
                eraserButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton middleButton = (ImageButton) activity
                .findViewById(R.id.free_hand_middle_button);
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(50);
                setAllFreeHandWidthMenuDeselected();
                middleButton.setActivated(true);
                setAllEraserWidthMenuDeselected();
                ImageButton eraserButton = (ImageButton) activity.findViewById(eraserWidthMap.get(50));
                eraserButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton thickButton = (ImageButton) activity
                .findViewById(R.id.free_hand_thick_button);
        thickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(75);
                setAllFreeHandWidthMenuDeselected();
                thickButton.setActivated(true);
                setAllEraserWidthMenuDeselected();
                ImageButton eraserButton = (ImageButton) activity.findViewById(eraserWidthMap.get(75));
                eraserButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton extraThickButton = (ImageButton) activity
                .findViewById(R.id.free_hand_extra_thick_button);
        extraThickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(100);
                setAllFreeHandWidthMenuDeselected();
                extraThickButton.setActivated(true);
                setAllEraserWidthMenuDeselected();
                ImageButton eraserButton = (ImageButton) activity.findViewById(eraserWidthMap.get(100));
                eraserButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
    }

    private void setAllFreeHandWidthMenuDeselected() {
        activity.findViewById(R.id.free_hand_extra_thin_button).setActivated(false);
        activity.findViewById(R.id.free_hand_thin_button).setActivated(false);
        activity.findViewById(R.id.free_hand_middle_button).setActivated(false);
        activity.findViewById(R.id.free_hand_thick_button).setActivated(false);
        activity.findViewById(R.id.free_hand_extra_thick_button).setActivated(false);
    }

    private void setAllFreeHandColorMenuDeselected() {
        activity.findViewById(R.id.free_hand_black).setActivated(false);
        activity.findViewById(R.id.free_hand_white).setActivated(false);
        activity.findViewById(R.id.free_hand_red).setActivated(false);
        activity.findViewById(R.id.free_hand_blue).setActivated(false);
        activity.findViewById(R.id.free_hand_yellow).setActivated(false);
    }

    /**
     * Wires stroke colour, stroke width and background buttons. Each click updates the settings,
     * redraws the preview and copies the settings onto any focused object. The handlers also keep
     * no-border and no-background from being picked together: each choice disables the other's
     * button while it is in effect.
     */
    private void setRectangleOvalMenu() {
        final ImageButton strokeBlack = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_black_button);
        strokeBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalColorMenuDeselected();
                strokeBlack.setActivated(true);
                drawObjectSettings.setRectangleOvalColor(Color.BLACK);
                rectangleOvalPreview.invalidate();
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeWhite = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_white_button);
        strokeWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalColorMenuDeselected();
                strokeWhite.setActivated(true);
                drawObjectSettings.setRectangleOvalColor(Color.WHITE);
                rectangleOvalPreview.invalidate();
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeRed = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_red_button);
        strokeRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalColorMenuDeselected();
                strokeRed.setActivated(true);
                drawObjectSettings.setRectangleOvalColor(Color.RED);
                rectangleOvalPreview.invalidate();
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeBlue = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_blue_button);
        strokeBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalColorMenuDeselected();
                strokeBlue.setActivated(true);
                drawObjectSettings.setRectangleOvalColor(Color.BLUE);
                rectangleOvalPreview.invalidate();
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeYellow = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_yellow_button);
        strokeYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalColorMenuDeselected();
                strokeYellow.setActivated(true);
                drawObjectSettings.setRectangleOvalColor(Color.YELLOW);
                rectangleOvalPreview.invalidate();
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeExtThin = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_extra_thin_button);
        strokeExtThin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeExtThin.setActivated(true);
                // Any real width allows no-background and the stroke colours again, but only as
                // far as rectBgColorEnable and rectLineColorEnable permit, since an earlier
                // no-border click may have turned them off.
                drawObjectSettings.setRectangleOvalWidth(0);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(rectBgColorEnable);
                setAllRectOvalColorMenuEnabled(true);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeThin = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_thin_button);
        strokeThin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeThin.setActivated(true);
                drawObjectSettings.setRectangleOvalWidth(25);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(rectBgColorEnable);
                setAllRectOvalColorMenuEnabled(true);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeMiddle = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_middle_button);
        strokeMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeMiddle.setActivated(true);
                drawObjectSettings.setRectangleOvalWidth(50);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(rectBgColorEnable);
                setAllRectOvalColorMenuEnabled(true);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeThick = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_thick_button);
        strokeThick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeThick.setActivated(true);
                drawObjectSettings.setRectangleOvalWidth(75);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(rectBgColorEnable);
                setAllRectOvalColorMenuEnabled(true);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeExtThick = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_extra_thick_button);
        strokeExtThick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeExtThick.setActivated(true);
                drawObjectSettings.setRectangleOvalWidth(100);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(rectBgColorEnable);
                setAllRectOvalColorMenuEnabled(true);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton strokeNoBorder = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_no_border_button);
        strokeNoBorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalWidthMenuDeselected();
                strokeNoBorder.setActivated(true);
                // No border disables the stroke colours and no-background. For example, with a red
                // fill, clicking here leaves a fill-only shape, and no background cannot then be
                // chosen.
                drawObjectSettings.setRectangleOvalWidth(Integer.MIN_VALUE);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_nobackground_button).
                        setEnabled(false);
                setAllRectOvalColorMenuEnabled(false);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton backgroundBlack = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_background_black_button);
        backgroundBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                backgroundBlack.setActivated(true);
                // A coloured fill allows the no-border choice again, limited by
                // rectLineWeightEnable.
                drawObjectSettings.setRectangleOvalBackground(Color.BLACK);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(rectLineWeightEnable);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton backgroundWhite = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_background_white_button);
        backgroundWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                backgroundWhite.setActivated(true);
                drawObjectSettings.setRectangleOvalBackground(Color.WHITE);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(rectLineWeightEnable);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton backgroundRed = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_background_red_button);
        backgroundRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                backgroundRed.setActivated(true);
                drawObjectSettings.setRectangleOvalBackground(Color.RED);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(rectLineWeightEnable);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton backgroundBlue = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_background_blue_button);
        backgroundBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                backgroundBlue.setActivated(true);
                drawObjectSettings.setRectangleOvalBackground(Color.BLUE);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(rectLineWeightEnable);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton backgroundYellow = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_background_yellow_button);
        backgroundYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                backgroundYellow.setActivated(true);
                drawObjectSettings.setRectangleOvalBackground(Color.YELLOW);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(rectLineWeightEnable);
                changeFocusedObjRectangleOval();
            }
        });
        final ImageButton noBackground = (ImageButton) activity
                .findViewById(R.id.rectangle_oval_nobackground_button);
        noBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllRectOvalBackgroundMenuDeselected();
                noBackground.setActivated(true);
                // A transparent fill disables no-border, so the shape keeps a visible border.
                drawObjectSettings.setRectangleOvalBackground(Color.TRANSPARENT);
                rectangleOvalPreview.invalidate();
                activity.findViewById(R.id.rectangle_oval_no_border_button).
                        setEnabled(false);
                changeFocusedObjRectangleOval();
            }
        });
    }

    /**
     * Enables the stroke colour buttons only when the caller asks and rectLineColorEnable allows
     * it. For example, false from the no-border handler disables them even when the flag is true.
     */
    private void setAllRectOvalColorMenuEnabled(boolean selectedEnabled) {
        boolean enableEv = selectedEnabled && rectLineColorEnable;
        activity.findViewById(R.id.rectangle_oval_black_button).setEnabled(enableEv);
        activity.findViewById(R.id.rectangle_oval_white_button).setEnabled(enableEv);
        activity.findViewById(R.id.rectangle_oval_red_button).setEnabled(enableEv);
        activity.findViewById(R.id.rectangle_oval_blue_button).setEnabled(enableEv);
        activity.findViewById(R.id.rectangle_oval_yellow_button).setEnabled(enableEv);
    }

    /**
     * Copies all three rectangle/oval settings onto the focused object, whichever one changed,
     * then redraws the editor view. Nothing happens when no object has focus.
     */
    private void changeFocusedObjRectangleOval() {
        DrawObject focusedObj = canvasState.getFocusedObj();
        if (focusedObj != null) {
            focusedObj.setStrokeColor(drawObjectSettings.getRectangleOvalColor());
            focusedObj.setLineWidth(drawObjectSettings.getRectangleOvalWidth());
            focusedObj.setFillColor(drawObjectSettings.getRectangleOvalBackground());
            shapeEditorView.invalidate();
        }
    }

    /**
     * Clears the activation mark of all six width buttons, including no-border, before one is
     * activated.
     */
    private void setAllRectOvalWidthMenuDeselected() {
        activity.findViewById(R.id.rectangle_oval_extra_thin_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_thin_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_middle_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_thick_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_extra_thick_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_no_border_button).setActivated(false);
    }

    private void setAllRectOvalColorMenuDeselected() {
        activity.findViewById(R.id.rectangle_oval_black_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_white_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_red_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_blue_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_yellow_button).setActivated(false);
    }

    /**
     * Clears all six background buttons, including no-background.
     */
    private void setAllRectOvalBackgroundMenuDeselected() {
        activity.findViewById(R.id.rectangle_oval_background_black_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_background_white_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_background_red_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_background_blue_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_background_yellow_button).setActivated(false);
        activity.findViewById(R.id.rectangle_oval_nobackground_button).setActivated(false);
    }

    /**
     * Empties every row and then removes the rows. The rows are emptied first so the stamp buttons
     * lose their parent; Android refuses to add a view that still has one, and StampListLayout
     * re-adds these same buttons to new rows.
     */
    private void clearStampLayout(int stampListID) {
        LinearLayout stampList = (LinearLayout) activity.findViewById(stampListID);
        for (int i = 0; i < stampList.getChildCount(); i++) {
            LinearLayout oneLine = (LinearLayout) stampList.getChildAt(i);
            oneLine.removeAllViews();
        }
        stampList.removeAllViews();
    }

    /**
     * Fills the default tab from every file in the assets folder stamps and the user tab from the
     * given file names, each tab starting with a single row that StampListLayout later splits to
     * fit the width. It ends by making the first stamp button's bitmap the current stamp.
     */
    private void setStampMenu(ArrayList<String> stamps) {
        LinearLayout defaultStampList = (LinearLayout) activity.findViewById(R.id.defaultStampList);
        // Each tab gets its own StampListLayout bound to its own button list, so re-flowing one
        // tab never moves the other tab's buttons.
        defaultStampList.addOnLayoutChangeListener(new StampListLayout(R.id.defaultStampList,
                defaultStampButtonList));
        LinearLayout defaultOneLine = createStampOneLine(defaultStampList);

        try {
            // A file that fails to open or decode is logged and skipped; if the folder cannot be
            // listed, no asset stamps are added.
            for (String stamp : activity.getAssets().list("stamps")) {
                try (InputStream inputStream = activity.getAssets().open("stamps/" + stamp)) {
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    addStampItem(bmp, defaultOneLine, defaultStampButtonList);
                } catch (Exception e) {
                    Log.e(TAG, "SM0008", e.toString());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "SM0007", e.toString());
        }

        LinearLayout userStampList = (LinearLayout) activity.findViewById(R.id.userStampList);
        userStampList.addOnLayoutChangeListener(new StampListLayout(R.id.userStampList,
                userStampButtonList));
        LinearLayout userOneLine = createStampOneLine(userStampList);
        if (stamps != null && !stamps.isEmpty()) {
            for (String stampFileName : stamps) {
                Bitmap bmp = ImageUtil.getImageBitmapData(stampFileName, activity);
                addStampItem(bmp, userOneLine, userStampButtonList);
            }
        }
        // Disable the user stamp tab when there are no user stamps
        if (userOneLine.getChildCount() == 0) {
            // getCurrentTabView returns the indicator of the selected tab, so the host switches to
            // Tab2 to reach its indicator, disables it, then switches back to Tab1.
            TabHost tabHost = (TabHost) activity.findViewById(R.id.stamp_tabHost);
            tabHost.setCurrentTabByTag("Tab2");
            View view = tabHost.getCurrentTabView();
            if (view != null) {
                view.setEnabled(false);
            }
            tabHost.setCurrentTabByTag("Tab1");
        }
        // The first entry is the first asset stamp when any loaded, otherwise the first user
        // stamp; its tag holds the full-size bitmap.
        Bitmap defaultBitmap = (Bitmap) stampButtonList.get(0).getTag();
        drawObjectSettings.setBmpStamp(defaultBitmap);
    }

    /**
     * Shows a filtered 60 by 60 scaled copy but tags the button with the original bitmap, which a
     * click hands to the settings. Each button joins both the combined list and its tab's list, so
     * stampIndex counts across tabs: with 3 asset stamps, the second user stamp has index 4.
     */
    private void addStampItem(Bitmap bmp, LinearLayout oneLine, List<ImageButton> imageButtonList) {
        Bitmap imageBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
        ImageButton imageButton = new ImageButton(activity);
        stampButtonList.add(imageButton);
        imageButtonList.add(imageButton);
        imageButton.setImageBitmap(imageBmp);
        imageButton.setTag(bmp);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a stamp sets it, closes the stamp menu, deactivates the setting button,
                // highlights only this button and records its position in the combined list.
                drawObjectSettings.setBmpStamp((Bitmap) v.getTag());
                stampView.setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.setting_button).setActivated(false);
                setAllStampDeselected();
                v.setBackgroundColor(Color.argb(255, 255, 165, 0));
                stampIndex = stampButtonList.indexOf(v);
            }
        });
        oneLine.addView(imageButton);
    }

    /**
     * Appends a new horizontal row to parent and returns it for filling.
     */
    private LinearLayout createStampOneLine(LinearLayout parent) {
        LinearLayout stampOneLine = new LinearLayout(activity);
        stampOneLine.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(stampOneLine);
        return stampOneLine;
    }

    /**
     * Removes the highlight by giving every stamp in both tabs a fully transparent background.
     */
    private void setAllStampDeselected() {
        for (ImageButton stampButton : stampButtonList) {
            stampButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * Each endpoint button writes one of the five names that also key endPointMap, then applies
     * the change to a focused line.
     */
    private void setLineMenu() {
        final ImageButton circle = (ImageButton) activity.findViewById(R.id.endpoint_circle);
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllLineMenuDeselected();
                circle.setActivated(true);
                drawObjectSettings.setEndpoint("Circle");
                changeFocusedObjLine();
            }
        });
        final ImageButton triangle = (ImageButton) activity.findViewById(R.id.endpoint_triangle);
        triangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllLineMenuDeselected();
                triangle.setActivated(true);
                drawObjectSettings.setEndpoint("Triangle");
                changeFocusedObjLine();
            }
        });
        final ImageButton arrow = (ImageButton) activity.findViewById(R.id.endpoint_arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllLineMenuDeselected();
                arrow.setActivated(true);
                drawObjectSettings.setEndpoint("ArrowHead");
                changeFocusedObjLine();
            }
        });
        final ImageButton verticalLine = (ImageButton) activity
                .findViewById(R.id.endpoint_vertical);
        verticalLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllLineMenuDeselected();
                verticalLine.setActivated(true);
                drawObjectSettings.setEndpoint("VerticalLine");
                changeFocusedObjLine();
            }
        });
        final ImageButton nothing = (ImageButton) activity.findViewById(R.id.endpoint_nothing);
        nothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllLineMenuDeselected();
                nothing.setActivated(true);
                drawObjectSettings.setEndpoint("Nothing");
                changeFocusedObjLine();
            }
        });
    }

    /**
     * Treats the focused object as a Line and replaces both its endpoints with new ones from the
     * factory, which holds the shared settings; true builds the start endpoint and false the end
     * one.
     */
    private void changeFocusedObjLine() {
        Line focusedLine = (Line) canvasState.getFocusedObj();
        if (focusedLine != null) {
            focusedLine.setEndPointStart(factory.createEndPoint(focusedLine, true));
            focusedLine.setEndPointEnd(factory.createEndPoint(focusedLine, false));
            shapeEditorView.invalidate();
        }
    }

    private void setAllLineMenuDeselected() {
        activity.findViewById(R.id.endpoint_circle).setActivated(false);
        activity.findViewById(R.id.endpoint_triangle).setActivated(false);
        activity.findViewById(R.id.endpoint_arrow).setActivated(false);
        activity.findViewById(R.id.endpoint_vertical).setActivated(false);
        activity.findViewById(R.id.endpoint_nothing).setActivated(false);
    }

    /**
     * Wires the size, text colour and background buttons of the text box menu; each click updates
     * the settings, redraws the text preview and refreshes a focused text box.
     */
    private void setTextBoxMenu() {
        final ImageButton small = (ImageButton) activity.findViewById(R.id.text_box_small);
        small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxFontSizeMenuDeselected();
                small.setActivated(true);
                drawObjectSettings.setFormatTextSize(TextSizeKind.SMALL);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton medium = (ImageButton) activity.findViewById(R.id.text_box_medium);
        medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxFontSizeMenuDeselected();
                medium.setActivated(true);
                drawObjectSettings.setFormatTextSize(TextSizeKind.MEDIUM);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton large = (ImageButton) activity.findViewById(R.id.text_box_large);
        large.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxFontSizeMenuDeselected();
                large.setActivated(true);
                drawObjectSettings.setFormatTextSize(TextSizeKind.LARGE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton huge = (ImageButton) activity.findViewById(R.id.text_box_huge);
        huge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxFontSizeMenuDeselected();
                huge.setActivated(true);
                drawObjectSettings.setFormatTextSize(TextSizeKind.HUGE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton black = (ImageButton) activity.findViewById(R.id.text_box_text_color_black);
        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxTextColorMenuDeselected();
                black.setActivated(true);
                drawObjectSettings.setFormatTextColor(Color.BLACK);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton white = (ImageButton) activity.findViewById(R.id.text_box_text_color_white);
        white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxTextColorMenuDeselected();
                white.setActivated(true);
                drawObjectSettings.setFormatTextColor(Color.WHITE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton red = (ImageButton) activity.findViewById(R.id.text_box_text_color_red);
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxTextColorMenuDeselected();
                red.setActivated(true);
                drawObjectSettings.setFormatTextColor(Color.RED);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton blue = (ImageButton) activity.findViewById(R.id.text_box_text_color_blue);
        blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxTextColorMenuDeselected();
                blue.setActivated(true);
                drawObjectSettings.setFormatTextColor(Color.BLUE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton yellow = (ImageButton) activity.findViewById(R.id.text_box_text_color_yellow);
        yellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxTextColorMenuDeselected();
                yellow.setActivated(true);
                drawObjectSettings.setFormatTextColor(Color.YELLOW);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton backgroundBlack = (ImageButton) activity
                .findViewById(R.id.text_box_background_black);
        backgroundBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                backgroundBlack.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.BLACK);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton backgroundWhite = (ImageButton) activity
                .findViewById(R.id.text_box_background_white);
        backgroundWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                backgroundWhite.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.WHITE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton backgroundRed = (ImageButton) activity
                .findViewById(R.id.text_box_background_red);
        backgroundRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                backgroundRed.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.RED);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton backgroundBlue = (ImageButton) activity
                .findViewById(R.id.text_box_background_blue);
        backgroundBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                backgroundBlue.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.BLUE);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton backgroundYellow = (ImageButton) activity
                .findViewById(R.id.text_box_background_yellow);
        backgroundYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                backgroundYellow.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.YELLOW);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
        final ImageButton noBackground = (ImageButton) activity
                .findViewById(R.id.text_box_nobackground);
        noBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllTextBoxBackgroundMenuDeselected();
                noBackground.setActivated(true);
                drawObjectSettings.setFormatBackgroundColor(Color.TRANSPARENT);
                textBoxPreview.invalidate();
                changeFocusedObjTextBox();
            }
        });
    }

    /**
     * Treats the focused object as a TextBox and calls update() on it rather than copying values
     * as the rectangle path does, then redraws the editor view.
     */
    private void changeFocusedObjTextBox() {
        TextBox focusedTextBox = (TextBox) canvasState.getFocusedObj();
        if (focusedTextBox != null) {
            focusedTextBox.update();
            shapeEditorView.invalidate();
        }
    }

    private void setAllTextBoxFontSizeMenuDeselected() {
        activity.findViewById(R.id.text_box_small).setActivated(false);
        activity.findViewById(R.id.text_box_medium).setActivated(false);
        activity.findViewById(R.id.text_box_large).setActivated(false);
        activity.findViewById(R.id.text_box_huge).setActivated(false);
    }

    private void setAllTextBoxTextColorMenuDeselected() {
        activity.findViewById(R.id.text_box_text_color_black).setActivated(false);
        activity.findViewById(R.id.text_box_text_color_white).setActivated(false);
        activity.findViewById(R.id.text_box_text_color_red).setActivated(false);
        activity.findViewById(R.id.text_box_text_color_blue).setActivated(false);
        activity.findViewById(R.id.text_box_text_color_yellow).setActivated(false);
    }

    private void setAllTextBoxBackgroundMenuDeselected() {
        activity.findViewById(R.id.text_box_background_black).setActivated(false);
        activity.findViewById(R.id.text_box_background_white).setActivated(false);
        activity.findViewById(R.id.text_box_background_red).setActivated(false);
        activity.findViewById(R.id.text_box_background_blue).setActivated(false);
        activity.findViewById(R.id.text_box_background_yellow).setActivated(false);
        activity.findViewById(R.id.text_box_nobackground).setActivated(false);
    }

    /**
     * Eraser widths write the same free-hand width as the pen and mirror the choice in the
     * free-hand menu, so both menus show the same width.
     */
    private void setEraserMenu() {
        final ImageButton extraThin = (ImageButton) activity
                .findViewById(R.id.eraser_extra_thin_button);
        extraThin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(0);
                setAllEraserWidthMenuDeselected();
                extraThin.setActivated(true);
                setAllFreeHandWidthMenuDeselected();
                // The free-hand button for the same width value is activated after that group's
                // marks are cleared.
                ImageButton freeHandButton = (ImageButton) activity.findViewById(freeHandWidthMap.get(0));
                freeHandButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton thin = (ImageButton) activity
                .findViewById(R.id.eraser_thin_button);
        thin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(25);
                setAllEraserWidthMenuDeselected();
                thin.setActivated(true);
                setAllFreeHandWidthMenuDeselected();
                ImageButton freeHandButton = (ImageButton) activity.findViewById(freeHandWidthMap.get(25));
                freeHandButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton middle = (ImageButton) activity
                .findViewById(R.id.eraser_middle_button);
        middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(50);
                setAllEraserWidthMenuDeselected();
                middle.setActivated(true);
                setAllFreeHandWidthMenuDeselected();
                ImageButton freeHandButton = (ImageButton) activity.findViewById(freeHandWidthMap.get(50));
                freeHandButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton thick = (ImageButton) activity
                .findViewById(R.id.eraser_thick_button);
        thick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(75);
                setAllEraserWidthMenuDeselected();
                thick.setActivated(true);
                setAllFreeHandWidthMenuDeselected();
                ImageButton freeHandButton = (ImageButton) activity.findViewById(freeHandWidthMap.get(75));
                freeHandButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
        final ImageButton extraThick = (ImageButton) activity
                .findViewById(R.id.eraser_extra_thick_button);
        extraThick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawObjectSettings.setFreeHandWidth(100);
                setAllEraserWidthMenuDeselected();
                extraThick.setActivated(true);
                setAllFreeHandWidthMenuDeselected();
                ImageButton freeHandButton = (ImageButton) activity.findViewById(freeHandWidthMap.get(100));
                freeHandButton.setActivated(true);
                WebViewActivity.startScreenLock();
            }
        });
    }

    private void setAllEraserWidthMenuDeselected() {
        activity.findViewById(R.id.eraser_extra_thin_button).setActivated(false);
        activity.findViewById(R.id.eraser_thin_button).setActivated(false);
        activity.findViewById(R.id.eraser_middle_button).setActivated(false);
        activity.findViewById(R.id.eraser_thick_button).setActivated(false);
        activity.findViewById(R.id.eraser_extra_thick_button).setActivated(false);
    }

    /**
     * Null when the current context has no submenu.
     */
    public ViewGroup getCurrentSubMenu() {
        return currentSubMenu;
    }

    /**
     * Returns the shared settings object itself, so changes through it are seen by the menus, the
     * previews and the factory.
     */
    public DrawObjectSettings getSettings() {
        return drawObjectSettings;
    }

    /**
     * Each ForCurrentSubMenu setter makes the tool's menu both current and stocked and enables the
     * setting button; only the arrow variant stores null and disables it.
     */
    public void setFreeHandMenuForCurrentSubMenu() {
        currentSubMenu = freeHandMenu;
        stockedSubMenu = freeHandMenu;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    public void setRectangleOvalMenuForCurrentSubMenu() {
        currentSubMenu = rectangleOvalMenu;
        stockedSubMenu = rectangleOvalMenu;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    public void setStampMenuForCurrentSubMenu() {
        currentSubMenu = stampView;
        stockedSubMenu = stampView;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    public void setLineMenuForCurrentSubMenu() {
        currentSubMenu = lineMenu;
        stockedSubMenu = lineMenu;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    /**
     * The arrow tool has no submenu, so the setting button is disabled.
     */
    public void setArrowMenuForCurrentSubMenu() {
        currentSubMenu = null;
        stockedSubMenu = null;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(false);
    }

    public void setTextBoxMenuForCurrentSubMenu() {
        currentSubMenu = textBoxMenu;
        stockedSubMenu = textBoxMenu;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    public void setEraserMenuForCurrentSubMenu() {
        currentSubMenu = eraserMenu;
        stockedSubMenu = eraserMenu;
        ((ImageButton) activity.findViewById(R.id.setting_button)).setEnabled(true);
    }

    /**
     * Chooses the submenu from a tool tag; Rectangle and Oval share one menu. An unknown tag
     * clears only currentSubMenu and disables the setting button, leaving stockedSubMenu as it
     * was, so a later setCurrentSubMenu() restores the previous tool's menu.
     */
    public void setInitialSubMenu(String tag) {
        ImageButton settingButton = (ImageButton) activity.findViewById(R.id.setting_button);
        switch (tag) {
            case "FreeHand":
                currentSubMenu = freeHandMenu;
                stockedSubMenu = freeHandMenu;
                settingButton.setEnabled(true);
                break;
            case "Rectangle":
            case "Oval":
                currentSubMenu = rectangleOvalMenu;
                stockedSubMenu = rectangleOvalMenu;
                settingButton.setEnabled(true);
                break;
            case "Line":
                currentSubMenu = lineMenu;
                stockedSubMenu = lineMenu;
                settingButton.setEnabled(true);
                break;
            case "Stamp":
                currentSubMenu = stampView;
                stockedSubMenu = stampView;
                settingButton.setEnabled(true);
                break;
            case "Arrow":
                currentSubMenu = null;
                stockedSubMenu = null;
                settingButton.setEnabled(false);
                break;
            case "TextBox":
                currentSubMenu = textBoxMenu;
                stockedSubMenu = textBoxMenu;
                settingButton.setEnabled(true);
                break;
            case "Eraser":
                currentSubMenu = eraserMenu;
                stockedSubMenu = eraserMenu;
                settingButton.setEnabled(true);
                break;
            default:
                currentSubMenu = null;
                settingButton.setEnabled(false);
                break;
        }
    }

    /**
     * Points currentSubMenu at the menu for an object type without touching stockedSubMenu, so
     * setCurrentSubMenu() can return to the tool's own menu. Stamps, arrows and unlisted types get
     * no menu and a disabled setting button; FreeHand and Eraser are not listed and fall to that
     * default.
     */
    public void setCurrentSubMenu(String type) {
        ImageButton settingButton = (ImageButton) activity.findViewById(R.id.setting_button);
        switch (type) {
            case "Rectangle":
            case "Oval":
                currentSubMenu = rectangleOvalMenu;
                settingButton.setEnabled(true);
                break;
            case "Line":
                currentSubMenu = lineMenu;
                settingButton.setEnabled(true);
                break;
            case "Stamp":
                currentSubMenu = null;
                settingButton.setEnabled(false);
                break;
            case "Arrow":
                currentSubMenu = null;
                settingButton.setEnabled(false);
                break;
            case "TextBox":
                currentSubMenu = textBoxMenu;
                settingButton.setEnabled(true);
                break;
            default:
                currentSubMenu = null;
                settingButton.setEnabled(false);
                break;
        }
    }

    /**
     * Restores the stocked menu and enables the setting button only when one exists.
     */
    public void setCurrentSubMenu() {
        currentSubMenu = stockedSubMenu;
        ImageButton setting = (ImageButton) activity.findViewById(R.id.setting_button);
        if (stockedSubMenu == null) {
            setting.setEnabled(false);
        } else setting.setEnabled(true);
    }

    /**
     * Resolves pen width (default 25) and colour (default black), marks the matching pen, eraser
     * and colour buttons, and enables the width buttons of both menus by hwWeightEnable and the
     * colour buttons by hwColorEnable. Index 0 is not allowed here: hwWeight 0 falls back to the
     * stored value or 25, while hwWeight 4 gives 75 and activates free_hand_thick_button and
     * eraser_thick_button.
     */
    public void setInitHandWriteValues(int hwWeight, boolean hwWeightEnable,
                                       String hwColor, boolean hwColorEnable) {
        int width = getInitLineWidthValue(hwWeight, "imageedit_line_wedth_v3",
                25, false);
        drawObjectSettings.setFreeHandWidth(width);
        int color = getInitLineColorValue(hwColor, "imageedit_color_v3",
                Color.BLACK);
        drawObjectSettings.setFreeHandColor(color);

        setAllFreeHandWidthMenuDeselected();
        // A width or colour that comes from the arguments is always a key here, since index 0 and
        // the colour none are refused on this path, so neither Integer.MIN_VALUE nor
        // Color.TRANSPARENT reaches these lookups from an argument.
        int widthID = freeHandWidthMap.get(width);
        activity.findViewById(widthID).setActivated(true);
        setAllEraserWidthMenuDeselected();
        widthID = eraserWidthMap.get(width);
        activity.findViewById(widthID).setActivated(true);
        setAllFreeHandColorMenuDeselected();
        int colorID = freeHandColorMap.get(color);
        activity.findViewById(colorID).setActivated(true);

        activity.findViewById(R.id.free_hand_extra_thin_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.free_hand_thin_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.free_hand_middle_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.free_hand_thick_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.free_hand_extra_thick_button).setEnabled(hwWeightEnable);

        activity.findViewById(R.id.eraser_extra_thin_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.eraser_thin_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.eraser_middle_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.eraser_thick_button).setEnabled(hwWeightEnable);
        activity.findViewById(R.id.eraser_extra_thick_button).setEnabled(hwWeightEnable);

        activity.findViewById(R.id.free_hand_black).setEnabled(hwColorEnable);
        activity.findViewById(R.id.free_hand_white).setEnabled(hwColorEnable);
        activity.findViewById(R.id.free_hand_red).setEnabled(hwColorEnable);
        activity.findViewById(R.id.free_hand_blue).setEnabled(hwColorEnable);
        activity.findViewById(R.id.free_hand_yellow).setEnabled(hwColorEnable);
    }

    /**
     * Stores the three permission flags for later clicks, then resolves width (default 25, index 0
     * allowed for no border), stroke colour (default red) and background (default transparent). It
     * marks the matching buttons and sets enabled states by the same pairing rules the click
     * handlers follow.
     */
    public void setInitRectValues(int rectLineWeight, boolean rectLineWeightEnable,
                                  String rectLineColor, boolean rectLineColorEnable,
                                  String rectBgColor, boolean rectBgColorEnable) {
        this.rectLineWeightEnable = rectLineWeightEnable;
        this.rectLineColorEnable = rectLineColorEnable;
        this.rectBgColorEnable = rectBgColorEnable;

        int width = getInitLineWidthValue(rectLineWeight, "rectLineSize",
                25, true);
        drawObjectSettings.setRectangleOvalWidth(width);
        int lineColor = getInitLineColorValue(rectLineColor, "rectLineColor",
                Color.RED);
        drawObjectSettings.setRectangleOvalColor(lineColor);
        int background = getInitBackgroundColor(rectBgColor, "rectBgColor",
                Color.TRANSPARENT);
        drawObjectSettings.setRectangleOvalBackground(background);

        setAllRectOvalWidthMenuDeselected();
        int widthID = rectOvalWidthMap.get(width);
        activity.findViewById(widthID).setActivated(true);
        setAllRectOvalColorMenuDeselected();
        int lineColorID = rectOvalColorMap.get(lineColor);
        activity.findViewById(lineColorID).setActivated(true);
        setAllRectOvalBackgroundMenuDeselected();
        int backgroundID = rectOvalBackgroundMap.get(background);
        activity.findViewById(backgroundID).setActivated(true);

        activity.findViewById(R.id.rectangle_oval_extra_thin_button).
                setEnabled(rectLineWeightEnable);
        activity.findViewById(R.id.rectangle_oval_thin_button).
                setEnabled(rectLineWeightEnable);
        activity.findViewById(R.id.rectangle_oval_middle_button).
                setEnabled(rectLineWeightEnable);
        activity.findViewById(R.id.rectangle_oval_thick_button).
                setEnabled(rectLineWeightEnable);
        activity.findViewById(R.id.rectangle_oval_extra_thick_button).
                setEnabled(rectLineWeightEnable);

        // A transparent fill disables no-border, so a shape does not start with neither border nor
        // fill.
        if (backgroundID == R.id.rectangle_oval_nobackground_button) {
            activity.findViewById(R.id.rectangle_oval_no_border_button).setEnabled(false);
        } else {
            activity.findViewById(R.id.rectangle_oval_no_border_button).
                    setEnabled(rectLineWeightEnable);
        }

        // No border disables the stroke colours. For example, rectLineWeight 0 yields
        // Integer.MIN_VALUE, widthID becomes rectangle_oval_no_border_button, and all five colour
        // buttons are off whatever rectLineColorEnable says.
        if (widthID == R.id.rectangle_oval_no_border_button) {
            activity.findViewById(R.id.rectangle_oval_black_button).setEnabled(false);
            activity.findViewById(R.id.rectangle_oval_white_button).setEnabled(false);
            activity.findViewById(R.id.rectangle_oval_red_button).setEnabled(false);
            activity.findViewById(R.id.rectangle_oval_blue_button).setEnabled(false);
            activity.findViewById(R.id.rectangle_oval_yellow_button).setEnabled(false);
        } else {
            activity.findViewById(R.id.rectangle_oval_black_button).
                    setEnabled(rectLineColorEnable);
            activity.findViewById(R.id.rectangle_oval_white_button).
                    setEnabled(rectLineColorEnable);
            activity.findViewById(R.id.rectangle_oval_red_button).
                    setEnabled(rectLineColorEnable);
            activity.findViewById(R.id.rectangle_oval_blue_button).
                    setEnabled(rectLineColorEnable);
            activity.findViewById(R.id.rectangle_oval_yellow_button).
                    setEnabled(rectLineColorEnable);
        }

        activity.findViewById(R.id.rectangle_oval_background_black_button).
                setEnabled(rectBgColorEnable);
        activity.findViewById(R.id.rectangle_oval_background_white_button).
                setEnabled(rectBgColorEnable);
        activity.findViewById(R.id.rectangle_oval_background_red_button).
                setEnabled(rectBgColorEnable);
        activity.findViewById(R.id.rectangle_oval_background_blue_button).
                setEnabled(rectBgColorEnable);
        activity.findViewById(R.id.rectangle_oval_background_yellow_button).
                setEnabled(rectBgColorEnable);

        // For the same reason, no border also disables the no-background choice.
        if (widthID == R.id.rectangle_oval_no_border_button) {
            activity.findViewById(R.id.rectangle_oval_nobackground_button).setEnabled(false);
        } else {
            activity.findViewById(R.id.rectangle_oval_nobackground_button).
                    setEnabled(rectBgColorEnable);
        }
    }

    /**
     * Indices 0 to 4 pick Nothing, Circle, Triangle, ArrowHead and VerticalLine; any other index
     * uses the stored lineEndpoint string or Nothing. A stored string has to be one of those five
     * names to be found in endPointMap.
     */
    public void setInitLineValues(int lineStopMark, boolean lineStopMarkEnable) {
        String endPoint = getInitEndpoint(lineStopMark, "lineEndpoint", "Nothing");
        drawObjectSettings.setEndpoint(endPoint);
        setAllLineMenuDeselected();
        int endPointID = endPointMap.get(endPoint);
        activity.findViewById(endPointID).setActivated(true);

        activity.findViewById(R.id.endpoint_circle).setEnabled(lineStopMarkEnable);
        activity.findViewById(R.id.endpoint_triangle).setEnabled(lineStopMarkEnable);
        activity.findViewById(R.id.endpoint_arrow).setEnabled(lineStopMarkEnable);
        activity.findViewById(R.id.endpoint_vertical).setEnabled(lineStopMarkEnable);
        activity.findViewById(R.id.endpoint_nothing).setEnabled(lineStopMarkEnable);
    }

    /**
     * Defaults are MEDIUM, red text and a white background. Text colour goes through
     * getInitLineColorValue, so none falls back, while the background goes through
     * getInitBackgroundColor, so none gives Color.TRANSPARENT and activates text_box_nobackground.
     * Unlike the rectangle menu, all six background buttons follow textBgColorEnable alone.
     */
    public void setInitTextValues(int textSize, boolean textSizeEnable, String textColor,
                                  boolean textColorEnable, String textBgColor,
                                  boolean textBgColorEnable) {
        TextSizeKind size = getInitTextSize(textSize, "editText_size", TextSizeKind.MEDIUM);
        drawObjectSettings.setFormatTextSize(size);
        int color = getInitLineColorValue(textColor, "editText_color",
                Color.RED);
        drawObjectSettings.setFormatTextColor(color);
        int background = getInitBackgroundColor(textBgColor, "editText_bgcolor",
                Color.WHITE);
        drawObjectSettings.setFormatBackgroundColor(background);

        setAllTextBoxFontSizeMenuDeselected();
        int sizeID = textSizeMap.get(size);
        activity.findViewById(sizeID).setActivated(true);
        setAllTextBoxTextColorMenuDeselected();
        int colorID = textColorMap.get(color);
        activity.findViewById(colorID).setActivated(true);
        setAllTextBoxBackgroundMenuDeselected();
        int backgroundID = textBackgroundMap.get(background);
        activity.findViewById(backgroundID).setActivated(true);

        activity.findViewById(R.id.text_box_small).setEnabled(textSizeEnable);
        activity.findViewById(R.id.text_box_medium).setEnabled(textSizeEnable);
        activity.findViewById(R.id.text_box_large).setEnabled(textSizeEnable);
        activity.findViewById(R.id.text_box_huge).setEnabled(textSizeEnable);

        activity.findViewById(R.id.text_box_text_color_black).setEnabled(textColorEnable);
        activity.findViewById(R.id.text_box_text_color_white).setEnabled(textColorEnable);
        activity.findViewById(R.id.text_box_text_color_red).setEnabled(textColorEnable);
        activity.findViewById(R.id.text_box_text_color_blue).setEnabled(textColorEnable);
        activity.findViewById(R.id.text_box_text_color_yellow).setEnabled(textColorEnable);

        activity.findViewById(R.id.text_box_background_black).setEnabled(textBgColorEnable);
        activity.findViewById(R.id.text_box_background_white).setEnabled(textBgColorEnable);
        activity.findViewById(R.id.text_box_background_red).setEnabled(textBgColorEnable);
        activity.findViewById(R.id.text_box_background_blue).setEnabled(textBgColorEnable);
        activity.findViewById(R.id.text_box_background_yellow).setEnabled(textBgColorEnable);
        activity.findViewById(R.id.text_box_nobackground).setEnabled(textBgColorEnable);
    }

    /**
     * Restores the stored stamp position (default 0) and resets it to 0 when it is past the end of
     * the list; a stored 7 with 5 stamps, for example, selects index 0. It needs setStampMenu to
     * have filled stampButtonList.
     */
    public void setInitStampValues() {
        stampIndex = getInitStamp("stamp", 0);
        if (stampIndex >= stampButtonList.size()) {
            stampIndex = 0;
        }
        ImageButton initStampButton = stampButtonList.get(stampIndex);
        drawObjectSettings.setBmpStamp((Bitmap) initStampButton.getTag());

        setAllStampDeselected();
        initStampButton.setBackgroundColor(Color.argb(255, 255, 165, 0));
    }


    /**
     * A stored value of -1 counts as missing; any exception while reading preferences leaves the
     * default unchanged without logging.
     */
    private int getInitStamp(String spKey, int defaultValue) {
        try {
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            int beforeValue = SharedPreferencesManager.getSharedPreferences(sp_name).getInt(spKey, -1);
            if (beforeValue != -1) {
                defaultValue = beforeValue;
            }
        } catch (Exception e) { }
        return defaultValue;
    }

    /**
     * Uses the passed index when it is in range, else the stored width under spKey, else
     * defaultValue. The range is 0 to 5 when allowsNoBorder and 1 to 5 otherwise, so index 0 gives
     * Integer.MIN_VALUE for rectangles but falls through for the pen. A stored value is returned
     * as a width, not converted from an index.
     */
    private int getInitLineWidthValue(int specifiedValue, String spKey,
                                      int defaultValue, boolean allowsNoBorder) {
        if (allowsNoBorder) {
            if (specifiedValue >= 0 && specifiedValue < 6) {
                return getLineWidthValue(specifiedValue);
            }
        } else {
            if (specifiedValue > 0 && specifiedValue < 6) {
                return getLineWidthValue(specifiedValue);
            }
        }
        return getIntBeforeValue(spKey, defaultValue);
    }

    /**
     * Resolves a colour name, but treats a result of 0 as not given: Color.TRANSPARENT is 0, so
     * none, like a null, empty or unknown name, leads to the stored colour or defaultColor.
     */
    private int getInitLineColorValue(String specifiedColor, String spKey, int defaultColor) {
        int colorValue;
        try {
            colorValue = getColorValue(specifiedColor);
            if (colorValue == 0) {
                colorValue = getIntBeforeValue(spKey, defaultColor);
            }
        } catch (Exception e) {
            colorValue = getIntBeforeValue(spKey, defaultColor);
        }
        return colorValue;
    }

    /**
     * Works like the line colour lookup but keeps Color.TRANSPARENT, so none gives a transparent
     * fill; only null, empty or unknown names fall back to the stored value or default.
     */
    private int getInitBackgroundColor(String specifiedColor, String spKey, int defaultColor) {
        int colorValue;
        try {
            colorValue = getColorValue(specifiedColor);
        } catch (Exception e) {
            colorValue = getIntBeforeValue(spKey, defaultColor);
        }
        return colorValue;
    }

    /**
     * A null from getEndpoint, meaning the index is outside 0 to 4, switches to the stored string
     * or defaultValue.
     */
    private String getInitEndpoint(int specifiedValue, String spKey, String defaultValue) {
        String endpoint = getEndpoint(specifiedValue);
        if (endpoint == null) {
            endpoint = getStringBeforeValue(spKey, defaultValue);
        }
        return endpoint;
    }

    /**
     * Indices 1 to 4 map directly; otherwise the stored name, or the default's own name, is turned
     * into the enum with valueOf, so a stored string has to match a TextSizeKind constant name
     * exactly.
     */
    private TextSizeKind getInitTextSize(int specifiedValue, String spKey, TextSizeKind defaultValue) {
        TextSizeKind size = getTextSizeKind(specifiedValue);
        if (size == null) {
            String sizeName = getStringBeforeValue(spKey, defaultValue.name());
            size = TextSizeKind.valueOf(sizeName);
        }
        return size;
    }

    /**
     * Returns the stored int under spKey, or defaultValue when the key is missing or reading
     * throws; the exception is dropped without logging.
     */
    private int getIntBeforeValue(String spKey, int defaultValue) {
        try {
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            // -7829368 serves as the marker for "no stored value"
            int beforeValue = SharedPreferencesManager.getSharedPreferences(sp_name).getInt(spKey, -7829368);
            if (beforeValue != -7829368) {
                defaultValue = beforeValue;
            }
        } catch (Exception e) { }
        return defaultValue;
    }

    /**
     * Treats a missing or empty stored string as absent and keeps the default; exceptions are
     * logged and also keep the default.
     */
    private String getStringBeforeValue(String spKey, String defaultValue) {
        try {
            String sp_name = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
            String beforeValue = SharedPreferencesManager.getSharedPreferences(sp_name).getString(spKey, null);
            if (beforeValue != null && !beforeValue.isEmpty()) {
                defaultValue = beforeValue;
            }
        } catch (Exception e) {
            Log.e(TAG, "IEA20004", e.toString());
        }
        return defaultValue;
    }

    /**
     * Maps an index to a width: 0 gives Integer.MIN_VALUE for no border, 1 to 5 give 0, 25, 50, 75
     * and 100, and any other index gives 25.
     */
    private int getLineWidthValue(int index) {
        switch (index) {
            case 0 : return Integer.MIN_VALUE;
            case 1 : return 0;
            case 2 : return 25;
            case 3 : return 50;
            case 4 : return 75;
            case 5 : return 100;
            default: return 25;
        }
    }

    /**
     * Matches the name against the SETTING_COLOR constants without regard to case, so Red gives
     * Color.RED. Null, empty or unknown names throw, and both callers catch that to fall back.
     */
    private int getColorValue(String colorStr) throws Exception {
        if (colorStr != null && colorStr.length() != 0) {
            if (colorStr.equalsIgnoreCase(SETTING_COLOR_BLACK)) {
                return Color.BLACK;
            } else if (colorStr.equalsIgnoreCase(SETTING_COLOR_WHITE)) {
                return Color.WHITE;
            } else if (colorStr.equalsIgnoreCase(SETTING_COLOR_RED)) {
                return Color.RED;
            } else if (colorStr.equalsIgnoreCase(SETTING_COLOR_BLUE)) {
                return Color.BLUE;
            } else if (colorStr.equalsIgnoreCase(SETTING_COLOR_YELLOW)) {
                return Color.YELLOW;
            } else if (colorStr.equalsIgnoreCase(SETTING_COLOR_NONE)) {
                return Color.TRANSPARENT;
            }
        }
        throw new Exception(colorStr + " is not supported.");
    }

    /**
     * Index 0 is Nothing, the no-endpoint choice; null signals an index outside 0 to 4.
     */
    private String getEndpoint(int index) {
        switch (index) {
            case 0 : return "Nothing";
            case 1 : return "Circle";
            case 2 : return "Triangle";
            case 3 : return "ArrowHead";
            case 4 : return "VerticalLine";
            default : return null;
        }
    }

    /**
     * Index 0 has no size, so it returns null like any index outside 1 to 4.
     */
    private TextSizeKind getTextSizeKind(int index) {
        switch (index) {
            case 1 : return TextSizeKind.SMALL;
            case 2 : return TextSizeKind.MEDIUM;
            case 3 : return TextSizeKind.LARGE;
            case 4 : return TextSizeKind.HUGE;
            default : return null;
        }
    }
    /**
     * Position in the combined list of asset and user stamps.
     */
    public int getStampIndex() {
        return stampIndex;
    }
    public void setShapeEditorView(ShapeEditorView shapeEditorView){
        this.shapeEditorView = shapeEditorView;
    }
    /**
     * Shows the menu hidden by setInvisibleAllSubMenuByOption and forgets it, so a second call
     * does nothing.
     */
    public void setVisibleSubMenuByOption() {
        if (invisibleViewByOption != null) {
            invisibleViewByOption.setVisibility(View.VISIBLE);
            invisibleViewByOption = null;
        }
    }
    /**
     * Hides the current submenu only when it is on screen and remembers it; a hidden or missing
     * menu leaves nothing to restore.
     */
    public void setInvisibleAllSubMenuByOption() {
        if (currentSubMenu != null && currentSubMenu.getVisibility() == View.VISIBLE) {
            invisibleViewByOption = currentSubMenu;
            invisibleViewByOption.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-flows one stamp tab's buttons into rows that fit the available width. It acts only when
     * the width of the view three levels above the changed view differs from the last width seen,
     * so repeated layout passes at the same width do no work.
     */
    private class StampListLayout implements View.OnLayoutChangeListener {
        private int beforeMaxWidth = -1;
        /**
         * This tab's buttons only; it hides the outer combined list of the same name inside this
         * class.
         */
        private final List<ImageButton> stampButtonList;
        private final int stampListID;

        public StampListLayout(int stampListID, List<ImageButton> stampButtonList) {
            this.stampListID = stampListID;
            this.stampButtonList = stampButtonList;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight,int oldBottom) {
            // beforeMaxWidth starts at -1, so the first callback always proceeds.
            int width = ((View) v.getParent().getParent().getParent()).getWidth();
            if (this.beforeMaxWidth != width) {
                Log.d("SubMenus", "view size(LayoutChange):" + v.getWidth() + ", " + v.getHeight());
                this.beforeMaxWidth = width;
                LinearLayout stampList = (LinearLayout) activity.findViewById(stampListID);
                // Several rows mean the tab was already split, so all rows are rebuilt from the
                // tab's list, with the button width read from the first button before the rows are
                // cleared. A 400 pixel tab with 72 pixel buttons, for example, holds 5 per line,
                // so 12 stamps become rows of 5, 5 and 2.
                if (stampList.getChildCount() > 1) {
                    Log.d("SubMenus", "setStampLayout(orientation)");
                    FrameLayout tabRoot = (FrameLayout) stampList.getParent().getParent().getParent();
                    int maxWidth = tabRoot.getWidth();
                    int buttonWidth = ((LinearLayout) stampList.getChildAt(0)).getChildAt(0).getWidth();
                    Log.d("SubMenus", "maxWidth:" + maxWidth + ", buttonWidth:" + buttonWidth);
                    clearStampLayout(stampListID);
                    // A tab narrower than one button would give 0 per line and never start a row,
                    // so at least one per line is kept.
                    int stampNumPerLine = maxWidth / buttonWidth;
                    if (stampNumPerLine == 0) {
                        stampNumPerLine = 1;
                    }
                    int count = 0;
                    LinearLayout stampOneLine = createStampOneLine(stampList);
                    for (ImageButton imageButton : stampButtonList) {
                        // A new row starts once the current one holds stampNumPerLine buttons.
                        if (count == stampNumPerLine) {
                            stampOneLine = createStampOneLine(stampList);
                            count = 0;
                        }
                        stampOneLine.addView(imageButton);
                        count++;
                    }
                } else {
                    // A single row is split only when the buttons' summed width reaches the row's
                    // width. For example, 8 buttons of 72 pixels total 576 against a 500 pixel
                    // row, giving 500 / 72 = 6 per line, so rows of 6 and 2. The existing row is
                    // emptied and refilled first, and extra rows are appended.
                    LinearLayout stampOneLine = (LinearLayout) stampList.getChildAt(0);
                    Log.d("SubMenus", "stampList size:" + stampList.getWidth() + ", " + stampList.getHeight());
                    Log.d("SubMenus", "stampOneLine size:" + stampOneLine.getWidth() + ", " + stampOneLine.getHeight());

                    // An empty row, such as a user tab with no stamps, is left alone.
                    if (stampOneLine.getChildCount() != 0) {
                        int sumWidth = 0;
                        for (int i = 0; i < stampOneLine.getChildCount(); i++) {
                            ImageButton stampButton = (ImageButton) stampOneLine.getChildAt(i);
                            sumWidth += stampButton.getWidth();
                            Log.d("SubMenus", "stampButton[" + i + "] size:" + stampButton.getWidth() + ", " + stampButton.getHeight());
                        }
                        // Wrap onto multiple lines once the stamps overflow a single line
                        if (sumWidth >= stampOneLine.getWidth()) {
                            ImageButton firstStampButton = (ImageButton) stampOneLine.getChildAt(0);
                            int stampNumPerLine = stampOneLine.getWidth() / firstStampButton.getWidth();
                            if (stampNumPerLine == 0) {
                                stampNumPerLine = 1;
                            }
                            stampOneLine.removeAllViews();
                            int count = 0;
                            for (ImageButton imageButton : stampButtonList) {
                                if (count == stampNumPerLine) {
                                    stampOneLine = createStampOneLine(stampList);
                                    count = 0;
                                }
                                stampOneLine.addView(imageButton);
                                count++;
                            }
                        }
                    }
                }
            }
        }
    }
}
