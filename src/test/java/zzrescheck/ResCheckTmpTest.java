package zzrescheck;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.view.*;
import android.widget.*;
import java.lang.reflect.Field;
import java.util.*;
import jp.privatra.kb.client_mitsuichemicals.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h700dp-xhdpi")
public class ResCheckTmpTest {
    static void shot(View v, String path) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 1400);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(800, 1400, android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(path)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void all() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(android.R.style.Theme_Material_Light);
        LayoutInflater inf = a.getLayoutInflater();
        StringBuilder fails = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().equals("imageeditor_v3")) continue;
            try {
                View v = inf.inflate(f.getInt(null), new FrameLayout(a), false);
                System.out.println("layout ok " + f.getName() + " " + v.getClass().getSimpleName());
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                fails.append(f.getName()).append(": ").append(c).append('\n');
            }
        }
        System.out.println("FAILS:\n" + fails);
        for (String n : new String[]{"main","initialization","push_info_list","window_preview_list_layout","push_background_layout","sitetitle","barcode_reader_portrait_v3","pdf_renderer_fragment"}) {
            View v = inf.inflate(a.getResources().getIdentifier(n, "layout", a.getPackageName()), null);
            if (n.equals("main")) { v.findViewById(R.id.menubar_top).setVisibility(View.VISIBLE); for (int id : new int[]{R.id.back_button,R.id.forword_button,R.id.page_button,R.id.tab_layout,R.id.newImage,R.id.webview}) v.findViewById(id).setVisibility(View.VISIBLE); v.findViewById(R.id.back_button).setEnabled(false);}
            if (n.equals("push_info_list")) v.findViewById(R.id.pushinfo_list_toolbar).setVisibility(View.VISIBLE);
            if (n.equals("sitetitle")) { ((TextView)v.findViewById(R.id.sitetitle)).setText("ページA"); }
            shot(v, "/tmp/res-" + n + ".png");
        }
        jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager.initialize(a);
        jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager.setSubScriberID("0123456789abcdef");
        Activity ea = Robolectric.buildActivity(jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditorActivityV3.class).setup().get();
        Thread.sleep(500);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("editor finishing=" + ea.isFinishing() + " result=" + Shadows.shadowOf(ea).getResultCode());
        ea.findViewById(R.id.setting_button).performClick();
        System.out.println("freehand menu visible=" + (ea.findViewById(R.id.free_hand_menu).getVisibility()==View.VISIBLE));
        ea.findViewById(R.id.tool_button).performClick();
        ea.findViewById(R.id.stamp).performClick();
        ea.findViewById(R.id.setting_button).performClick();
        shot(ea.getWindow().getDecorView(), "/tmp/res-editor.png");
        TabHost sth = ea.findViewById(R.id.stamp_tabHost);
        TabWidget tw = sth.getTabWidget();
        System.out.println("TABW count=" + tw.getChildCount() + " h=" + tw.getHeight() + " vis=" + tw.getVisibility() + " tc.h=" + sth.getTabContentView().getHeight() + " child0=" + (tw.getChildCount()>0 ? tw.getChildAt(0).getClass()+" h="+tw.getChildAt(0).getHeight()+" "+tw.getChildAt(0).getMeasuredHeight() : ""));
        ea.findViewById(R.id.tool_button).performClick();
        ea.findViewById(R.id.shape_rectangle).performClick();
        ea.findViewById(R.id.setting_button).performClick();
        shot(ea.getWindow().getDecorView(), "/tmp/res-editor-rect.png");
        ea.findViewById(R.id.setting_button).performClick();
        ea.findViewById(R.id.tool_button).performClick();
        shot(ea.getWindow().getDecorView(), "/tmp/res-editor-tools.png");
        System.out.println("stamp panel visible=" + (ea.findViewById(R.id.stampListView).getVisibility()==View.VISIBLE) + " stamps=" + ((ViewGroup)((ViewGroup)ea.findViewById(R.id.defaultStampList)).getChildAt(0)).getChildCount());
        View ed = ea.getLayoutInflater().inflate(R.layout.imageeditor_v3, null);
        TabHost th = ed.findViewById(R.id.stamp_tabHost); th.setup();
        try { TabHost.TabSpec ts = th.newTabSpec("Tab1"); ts.setIndicator("x"); ts.setContent(R.id.default_stamp_tab); th.addTab(ts); System.out.println("ADDTAB ok " + th.getTabWidget().getChildCount()); } catch (Throwable t) { t.printStackTrace(System.out); }
        LinearLayout dl = ed.findViewById(R.id.defaultStampList);
        assertTrue(dl.getParent().getParent().getParent() instanceof FrameLayout);
        assertEquals("Arrow", ed.findViewById(R.id.shape_arraw).getTag());
        assertTrue(ed.findViewById(R.id.shapeEditorView).getParent() instanceof LinearLayout);
        View mm = inf.inflate(R.layout.mainmenu, null);
        assertTrue(mm.findViewById(R.id.menu).getParent() instanceof RelativeLayout);
        assertNotNull(BitmapFactory.decodeResource(a.getResources(), R.drawable.ic_launcher));
        System.out.println("stamps " + Arrays.toString(a.getAssets().list("stamps")));
        XmlResourceParser p = a.getResources().getXml(R.xml.addon);
        int n = 0; for (int t = p.getEventType(); t != XmlResourceParser.END_DOCUMENT; t = p.next()) if (t == XmlResourceParser.START_TAG && p.getName().equals("addon")) { n++; System.out.println("addon " + p.getAttributeValue(null, "class")); }
        assertEquals(3, n);
        System.out.println(a.getString(R.string.app_name) + " " + a.getString(R.string.basicAuth_dialog_message) + " res.bool.is_tablet=" + a.getResources().getBoolean(R.bool.is_tablet));
        // menu labels are compared as text
        int[] ids = {R.string.menu_entry_setting,R.string.menu_user_setting_update,R.string.menu_back,R.string.menu_forward,R.string.menu_reload,R.string.menu_stop,R.string.menu_print,R.string.menu_phshinfo_list,R.string.menu_other,R.string.menu_finish,R.string.menu_application_update,R.string.menu_renew_password,R.string.menu_info,R.string.menu_connect_routing_info,R.string.menu_client_cer_manager,R.string.menu_send_push_info,R.string.menu_aes_key_input,R.string.menu_log_upload,R.string.menu_log_delete,R.string.menu_user_setting_refresh,R.string.menu_windowclose_confirm,R.string.initialize_label_userid,R.string.menu_connect_routing_check,R.string.menu_application_version,R.string.menu_connect_routing_renew,R.string.menu_connect_disconnect,R.string.menu_connect_change,R.string.menu_client_cer_info,R.string.menu_client_cer_delete,R.string.menu_windowclose_confirm_on_check_on,R.string.menu_windowclose_confirm_on_check_off,R.string.menu_windowclose_confirm_off_check_on,R.string.menu_windowclose_confirm_off_check_off};
        Set<String> s = new HashSet<>(); for (int i : ids) assertTrue(s.add(a.getString(i)));
        android.view.Menu menu = new android.widget.PopupMenu(a, new View(a)).getMenu();
        a.getMenuInflater().inflate(R.menu.main_menu, menu);
        a.getMenuInflater().inflate(R.menu.keitaikaisaku1_menu, menu);
        a.getMenuInflater().inflate(R.menu.imageeditor_menu, menu);
        assertNotNull(menu.findItem(R.id.keitaikasisaku_menu1));
        System.out.println("menu size " + menu.size());
        assertEquals("", fails.toString());
    }
}
