/*
 * Manages a multi-window browser screen in which each window is a WebView inside a LinearLayout,
 * paired with a hidden ActionBar tab at the same index. Static lists hold the layouts in tab order
 * and a most-recently-activated order of tab positions. addTabCommon appends to both lists,
 * deleteTab removes an entry and renumbers the rest, and onTabSelected brings a layout forward and
 * moves its position to the head of that order. Many UI changes start a background thread that
 * only posts work to handler, so they run later on the handler's thread rather than inline. A grid
 * overlay shows a thumbnail per window through a WindowPreviewListAdapter over the same layout
 * list, and named windows are found through the String stored as each WebView's tag.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.net.URLChecker;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PrintUtil;
import jp.privatra.kb.client_mitsuichemicals.webkit.WindowPreviewListAdapter;

/**
 * Keeps tab state in static fields, so a new instance sees the windows of an earlier one; onCreate
 * creates the first window only when webViewList is empty.
 */
public class WebViewTabActivity extends WebViewActivity implements ActionBar.TabListener {
    
    private static final String TAG = "WebViewTabActivity";
    
    /**
     * Set in onCreate before super.onCreate runs; the static helpers below all reach the tabs
     * through it.
     */
    private static ActionBar mActionBar;
    
    /**
     * One layout per window, in the same order as the ActionBar tabs, so a tab position indexes
     * this list directly; child 0 of each layout is its WebView.
     */
    private static List<LinearLayout> webViewList = new ArrayList<LinearLayout>();
    /**
     * Tab positions ordered from most recently activated at index 0 to oldest; deleteTab shifts
     * entries above a removed index down by one, and onTabSelected moves the selected position to
     * the head.
     */
    private static List<Integer> webViewPositionList = new ArrayList<Integer>();
    
    /**
     * Instance stored by onCreate; static addTabCommon uses it as the listener of every new tab.
     */
    private static WebViewTabActivity tabActivity = null;
    
    /**
     * Serialises showTabGalary's rebuild of the preview grid.
     */
    private static Object galaryLock = new Object();
    
    /**
     * Guards deleteTab's removal and onClickWindowClose's read of isDeleteTab and of the layout
     * list.
     */
    private static Object deleteTabLock = new Object();
    
    /**
     * Held by every addTab overload so two additions do not interleave their tab and list updates.
     */
    private static Object addTabLock = new Object();
    
    /**
     * True only while deleteTab's posted removal runs; its finally block resets it.
     */
    private static boolean isDeleteTab = false;
    
    /**
     * Overlay holding the preview grid, whose tag holds the GridView; VISIBLE means the window
     * list is open, and several handlers test this.
     */
    private static LinearLayout windowPreviewList = null;
    
    /**
     * Adapter of the open grid; replaced each time the grid is shown and set to null when it is
     * hidden.
     */
    private static WindowPreviewListAdapter windowPreviewListAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "[Called] onCreate()");
        
        // Stored first so addTabCommon, reached below, has a listener for the tab it creates.
        tabActivity = this;
        
        //ActionBarの宣言、設定
        mActionBar = getActionBar();
        // Tabs mode must be set before any tab is added; the bar stays hidden, so windows are
        // switched through the preview grid and code calls, not by touching tabs.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.hide(); // ActionBar非表示化対応
        
        // Called only after mActionBar is set, because overrides in this class such as loadUrl and
        // getLinearLayout use it.
        super.onCreate(savedInstanceState);
        
        // All tab and grid setup is skipped when isProcessKill reports true.
        if( isProcessKill() == false ) {
            
            setTabButtonOnClickListener();
            
            findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
            
            // Since the list is static, a recreated activity keeps its earlier windows and adds
            // one only when none exist.
            if(webViewList.size() == 0)
            {
                addTabCommon();
            }
            
            // The overlay is built after the tabs and added to mainLayout hidden.
            initWindowPreviewList();
        }
    }
    
    @Override
    public LinearLayout getLinearLayout(WebView view){
        Log.d(TAG, "[Called] getLinearLayout()");
        
        // Returns the wrapper layout of the given WebView, or null when the view belongs to no
        // window.
        int index = getTabPosition(view);
        LinearLayout layout =  null;
        if(index != -1)
        {
            layout = webViewList.get(index);
        }
        return layout;
    }
    
    // アクティブWebViewの変更
    public static void setCurrentWebView(WebView view){
        
        // Makes view the shared current WebView and registers it with MainApplication; when pl is
        // not 2 and ms is 0 it also refreshes the back and forward buttons.
        Log.d(TAG, "[Called] setCurrentWebView()");
        
        webView = view;
        
        // モジュールからwebViewを取得できるようにする
        ((MainApplication) activity.getApplication()).setWebView(webView);
        
        // The button update is posted to handler from a new thread, so it runs after this call
        // returns and reads webView as it is at that later time.
        if(pl != 2 && ms == 0)
        {
            // 画面アクティブ時に戻る・進むボタンの有効無効設定を実施
            Runnable r = new Runnable() {
                public void run() {
                    
                    Runnable run = new Runnable() {
                        public void run() {
                            
                            // Reads the shared webView field rather than the argument, so if
                            // another window became current in between, the buttons reflect that
                            // window.
                            boolean isCanGoBack = webView.canGoBack();
                            boolean isCanGoForward = webView.canGoForward();
                            activity.findViewById(R.id.back_button).setEnabled(isCanGoBack);
                            activity.findViewById(R.id.forword_button).setEnabled(isCanGoForward);
                        }
                    };
                    handler.post(run);
                }
            };
            new Thread(r).start();
        }
    }
    
    //タブ追加
    public void addTab(final String url){
        // Creates a window, makes it current, then sends url through loadUrl's session and PDF
        // routing.
        Log.d(TAG, "[Called] addTab(url)");
        
        synchronized (addTabLock) {
            addTabCommon();
            
            //webViewにURLをセット
            loadUrl(url);
        }
    }
    
    public static void addTab(final Message message){
        // Serves a new-window request: the created WebView is put into the WebViewTransport
        // carried by message.obj and the message is sent, handing the view to the requester; a
        // null message creates nothing.
        Log.d(TAG, "[Called] addTab(message)");
        
        synchronized (addTabLock) {
            if(message != null) {
                addTabCommon();
                
                //Messageに新しいWebViewを設定
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                // webView here is the shared current view that addTabCommon has just set.
                transport.setWebView(webView);
                message.sendToTarget();
            } else {
                Log.d(TAG, "[Called] addTab(message) message is null");
            }
           
        }
    }
    
    //タブ追加(ウィンドウ名指定)
    public void addTab(final String url, final String winName){
        // Like addTab(url) but first runs a javascript: URL setting window.name; JSONObject.quote
        // makes winName a valid JavaScript string literal, e.g. x"y becomes "x\"y".
        Log.d(TAG, "[Called] addTab(url)");
        
        synchronized (addTabLock) {
            addTabCommon();
            
            if(winName != null)
            {
                // ウィンドウ名を設定する
                String execJavaScriptStr = "javascript:window.name = " + JSONObject.quote(winName) + ";";
                // Queued on the new view before the real URL is loaded below.
                webView.loadUrl(execJavaScriptStr);
            }
            
            //webViewにURLをセット
            loadUrl(url);
        }
    }
    
    //タブ追加共通処理
    static void addTabCommon(){
        // Builds one window: a new tab, a LinearLayout wrapping a new WebView added full-size to
        // webPageFrameLayout, and an entry at the end of webViewList, so the new tab and its
        // layout share the last index.
        Log.d(TAG, "[Called] addTabCommon()");
        
        //タブ追加
        ActionBar.Tab tab = mActionBar.newTab()
        .setText("タイトル")
        .setTabListener(tabActivity);
        // addTab appends at the end of the bar, matching webViewList.add below.
        mActionBar.addTab(tab);
        
        //webviewの生成・設定、タブへ追加
        LinearLayout layout = new LinearLayout(activity);
        
        // This local shadows the shared webView field until setCurrentWebView assigns it.
        WebView webView = new WebView(activity);
        
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        webPageFrameLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Must stay in step with the tab added above; every index lookup in this class assumes
        // list order equals tab order.
        webViewList.add(layout);
        
        
        WebViewActivity.setWebViewSetting(webView);
        
        // Made current before selectTab so the shared field already points at the new view when
        // onTabSelected's posted work runs.
        setCurrentWebView(webView);
        
        // Selecting fires onTabUnselected for the old tab and onTabSelected for this one; both
        // defer their layout changes through handler.
        mActionBar.selectTab(tab);
        
        // The new tab goes to the head of the activation order; e.g. with three existing tabs the
        // new one has position 3 and the list becomes [3, ...].
        webViewPositionList.add(0, mActionBar.getSelectedTab().getPosition());
    }
    
    int getWebViewListSize(){
        return webViewList.size();
    }
    
    public static int getTabPosition(WebView webView){
        Log.d(TAG, "[Called] getTabPosition()");
        
        // Compares each layout's child 0 by identity and returns -1 when none matches; the loop
        // does not stop at a match, so the last matching index is returned.
        int position = -1;
        
        int size = webViewList.size();
        for (int count = 0; count < size; count++) {
            if (webView == webViewList.get(count).getChildAt(0)) {
                position = count;
            }
        }
        
        return position;
    }
    
    // タブ選択
    public static void selectTab(int position) {
        // Out-of-range positions are ignored, so a -1 from a failed lookup selects nothing.
        if (position >= 0 && position < mActionBar.getTabCount()) {
            mActionBar.getTabAt(position).select();
        }
    }
    
    public static void setTabTitle(int position, String title) {
        
        Log.d(TAG, "[Called] setTabTitle()");
        
        // Nothing happens for a negative position, a null title or a position with no tab;
        // otherwise the text is set later through handler.
        if (position >= 0 && title != null) {
            final String mTitle = title;
            final ActionBar.Tab tab = mActionBar.getTabAt(position);
            if (null != tab) {
                // カレントのWebViewに表示されているページのタイトルをタブに設定
                Runnable r = new Runnable() {
                    public void run() {
                        
                        Runnable run = new Runnable() {
                            public void run() {
                                
                                String tabTitle = tab.getText().toString();
                                
                                // setText is skipped when the tab already shows this title.
                                if (!mTitle.equals(tabTitle)) {
                                    tab.setText(mTitle);
                                }
                                
                            }
                        };
                        handler.post(run);
                    }
                };
                new Thread(r).start();
            }
        }
    }
    
    public void deleteTab(final WebView webView){
        // Removes a window later: a thread posts work to handler that, under deleteTabLock,
        // notifies JavaScript with the view's hashCode, destroys the WebView, removes the layout,
        // list entry and tab at one index, and repairs the activation order.
        Log.d(TAG, "[Called] deleteTab()");
        
        Runnable r = new Runnable() {
            public void run() {
                
                Runnable run = new Runnable() {
                    public void run() {
                        
                        synchronized (deleteTabLock) {
                            
                            try {
                                
                                // True for the whole removal; onClickWindowClose reads it under
                                // the same lock.
                                isDeleteTab = true;
                                
                                // The index is found again at run time, since windows may have
                                // moved since deleteTab was called; a window already gone gives -1
                                // and nothing is removed.
                                int index = getTabPosition(webView);
                                if(index != -1) {
                                    LinearLayout layout = webViewList.get(index);
                                    if (layout != null) {
                                        WebView view = (WebView) layout.getChildAt(0);
                                        if (view != null) {
                                            // ウィンドウ削除をJavaScriptに通知
                                            deleteEventNotice(view.hashCode());
                                            
                                            activity.findViewById(R.id.mainprogressview).setVisibility(View.INVISIBLE);
                                            layout.removeView(view);
                                            // destroy is called only after the view has been
                                            // detached from its layout.
                                            view.destroy();
                                        }
                                        
                                        PrintUtil.removeBrotherPrintInstance(view);
                                        
                                        webPageFrameLayout.removeView(layout);
                                        // The list entry and the tab are removed at the same index
                                        // to keep the two in step.
                                        webViewList.remove(index);
                                        mActionBar.removeTabAt(index);
                                        
                                        // With no tabs left, and when pl is not 2 and ms is 0,
                                        // both navigation buttons are disabled because no view
                                        // remains to navigate.
                                        if(pl != 2 && ms == 0 && mActionBar.getTabCount() == 0){
                                            // 全てのweb画面を削除した場合には戻る、進むボタンを無効にする
                                            activity.findViewById(R.id.back_button).setEnabled(false);
                                            activity.findViewById(R.id.forword_button).setEnabled(false);
                                        }
                                        // 活性ウィンドウが削除されたことにより、直前に活性化されていたウィンドウを活性化するための処理
                                        // ポジションのインデックスは表示順を意味しており、１つ前の値を活性化させればよい
                                        int deletePositionIndex = -1;
                                        // Finds the removed position and shifts each higher one
                                        // down by one, matching the tab renumbering; e.g.
                                        // [2,0,3,1] with index 2 becomes [2,0,2,1], and removing
                                        // entry 0 below gives [0,2,1].
                                        for (int count = 0; count < webViewPositionList.size(); count++) {
                                            int position = webViewPositionList.get(count);
                                            if (index == position) {
                                                deletePositionIndex = count;
                                            } else
                                                if(index < position){
                                                    // 削除した番号よりも大きい場合は１つずらして値更新
                                                    webViewPositionList.set(count, position - 1);    
                                                }
                                        }
                                        // The removal waits until after the loop so the loop's
                                        // indices stay valid while it scans.
                                        if (deletePositionIndex != -1) {
                                            webViewPositionList.remove(deletePositionIndex);
                                        }
                                        // ウィンドウ一覧表示中に閉じた場合には、GridViewの情報を更新する
                                        if(windowPreviewList.getVisibility() == View.VISIBLE) {
                                            windowPreviewListAdapter.notifyDataSetChanged();
                                            
                                            setWindowCounter();
                                        }
                                    }
                                }
                                
                            } catch (Exception e) {
                                // Any failure is only logged, and the finally block still clears
                                // isDeleteTab.
                                Log.e(TAG, "WVTA0008", e.toString());
                            } finally {
                                isDeleteTab = false;
                            }
                        }
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }
    
    @Override
    void loadUrl(String url_str) {
        // Makes sure a window exists, shows and raises the web area, then routes the URL: a .pdf
        // URL opens through ACTION_VIEW below API 21, otherwise in PdfRendererActivity when the
        // session check passes or through connectSessionLoadPDF; any other URL loads into the
        // current view or goes through connectSessionLoadUrl.
        Log.d(TAG, "[Called] loadUrl() url_str:" + url_str);
        
        // Without a window there is no current view to load into, so one is created first.
        if(webViewList.size() == 0) {
            addTabCommon();
        }
        
        // Web表示エリアを表示状態にする
        WebPageLayout.setVisibility(View.VISIBLE);
        // Web表示エリアを最前面にする
        WebPageLayout.bringToFront();
        
        // Matched by suffix only and case-sensitively: a.pdf matches, while a.PDF or a.pdf?x=1
        // take the web path.
        if(url_str != null && url_str.endsWith(".pdf")) {
            
            if(Build.VERSION.SDK_INT < 21) {
                
                //android標準の機能でPDFをオープン
                Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
                // Below API 21 the URL goes to whichever app handles ACTION_VIEW for it.
                activity.startActivity(searchAddress);
            } else {
                
                //セッションが有効の場合
                if(URLChecker.checkSession(url_str)) {
                    // セッションが有効の場合はPdfRendererActivityを表示
                    
                    Intent intent = new Intent(WebViewActivity.activity, PdfRendererActivity.class);
                    intent.putExtra("pdf_renderer_url", url_str);
                    
                    activity.startActivity(intent);
                    
                } else {
                    
                    //セッションが無効の場合
                    // PDFをセッション接続してロードする
                    
                    connectSessionLoadPDF(url_str);
                }
            }
        } else {
            
            // セッションが有効の場合
            if(URLChecker.checkSession(url_str)) {
                // WebView methods must be called on the UI thread, so the load is routed there
                // whatever thread called loadUrl.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl(url_str);
                    }
                });
            } else {
                // セッションが無効の場合
                connectSessionLoadUrl(url_str);
            }
        }
    }
    
    
    // ウィンドウ一覧の表示
    private void showTabGalary(){
        
        // Stops voice reading, then builds and shows the preview grid under galaryLock.
        Log.d(TAG, "[Called] showTabGalary()");
        
        // ギャラリーボタン選択時に音声読み上げが動作している場合は一時停止する。
        stopVoiceTranslation();
        
        synchronized (galaryLock) {
            showWindowPreviewList();
        }
    }
    
    private Bitmap resizeBmp(Bitmap bmp, int srcX, int srcY, int dstX, int dstY) {
        
        // Scales the srcX by srcY region of bmp to dstX by dstY; e.g. 1080x1440 to 210x280 gives
        // sx = sy = 0.194. The input is recycled, so callers must not use it afterwards.
        Matrix matrix = new Matrix();
        
        float sx = (float) dstX/srcX;
        float sy = (float) dstY/srcY;
        
        matrix.postScale(sx, sy);
        
        
        // The last argument turns on filtering while the matrix scales the pixels.
        Bitmap resize = Bitmap.createBitmap(bmp, 0, 0, srcX, srcY, matrix, true);
        if (bmp != null) { bmp.recycle(); }
        
        return resize;
    }
    
    private boolean isWindowCloseButtonConfirm() {
        // An absent preference reads as false, so closing skips the dialog by default.
        return SharedPreferencesManager.getBoolean("windowCloseConfirm_enabled", false);
    }
    
    /**
     * Shows a dialog that cannot be dismissed by Back or an outside touch; only the positive
     * button deletes webView, and the negative one leaves the window open.
     */
    private void showWindowCloseConfirm(final WebView webView){
        // ウィンドウ削除確認ダイアログを表示
        AlertDialog.Builder closeWindowConfirm = new AlertDialog.Builder(activity);
        
        // ロケールに合わせた文言を動的に設定する
        final String title = activity.getString(R.string.closeWindowConfirm_title);
        final String message = activity.getString(R.string.closeWindowConfirm_message);
        
        // 動的にタイトルと文言を設定している
        closeWindowConfirm.setTitle(title)
        .setMessage(message)
        .setCancelable(false);
        
        // PositiveButtonが押された時の処理
        closeWindowConfirm.setPositiveButton(R.string.basicAuth_dialog_positivebutton_name,
        new DialogInterface.OnClickListener() {
            // OKボタン押下
            @Override
            
            public void onClick(DialogInterface dialog, int whichButton) {
                // ウィンドウを削除する
                deleteTab(webView);
            }
        }
        );
        
        // NegativeButtonが押された時の処理
        closeWindowConfirm.setNegativeButton(R.string.basicAuth_dialog_negativebutton_name,
        new DialogInterface.OnClickListener() {
            // キャンセルボタン押下
            @Override
            
            public void onClick(DialogInterface dialog, int whichButton) {
                // 何もしない
            }
        }
        );
        
        AlertDialog dialog = closeWindowConfirm.create();
        dialog.show();
    }
    
    private void setTabButtonOnClickListener() {
        // Wires the tab button to open the preview grid through a thread and handler; presses
        // while the grid is visible do not rebuild it.
        Log.d(TAG, "[Called] setMenuBarOnClickListener()");
        
        findViewById(R.id.tab_button).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Screen lock restarts on every press, whether or not the grid opens.
                    startScreenLock();
                    
                    // ウィンドウ設定処理実行中に、ウィンドウ設定個数を操作されないためにNGとする
                    if (windowPreviewList.getVisibility() != View.VISIBLE) {
                        
                        Runnable r = new Runnable() {
                            public void run() {
                                
                                Runnable run = new Runnable() {
                                    public void run() {
                                        
                                        showTabGalary();
                                        
                                    }
                                };
                                handler.post(run);
                            }
                        };
                        new Thread(r).start();
                    }
                }
            }
        );
    }
    
    void hideTabView(){
        
        // Only an open grid is closed; the adapter is cleared from both the field and the GridView
        // before hiding, so a hidden grid holds no adapter.
        if(windowPreviewList.getVisibility() == View.VISIBLE){
            windowPreviewListAdapter = null;
            GridView windowPreviewListGridView = (GridView)windowPreviewList.getTag();
            windowPreviewListGridView.setAdapter(windowPreviewListAdapter);
            windowPreviewList.setVisibility(View.INVISIBLE);
        }
    }
    
    public static WebViewTabActivity getWebViewTabActivity(){
        Log.d(TAG, "[Called] getWebViewTabActivity()");
        
        // Returns the instance stored by onCreate, or null before any onCreate.
        return tabActivity;
    }
    
    /* (非 Javadoc)
     * @see android.app.ActionBar.TabListener#onTabReselected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselecting the current tab only logs.
        Log.d(TAG, "onTabSelected()");
        
    }
    
    /* (非 Javadoc)
     * @see android.app.ActionBar.TabListener#onTabSelected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    @Override
    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction ft) {
        
        // Deferred through a thread and handler: raises the tab's layout, then raises the overlay
        // above it, makes the layout visible and current, and moves its position to the head of
        // webViewPositionList.
        Log.d(TAG, "[Called] onTabSelected()");
        
        Runnable r = new Runnable() {
            public void run() {
                
                Runnable run = new Runnable() {
                    public void run() {
                        
                        try {
                            
                            // Position is read at run time, so a tab removed meanwhile gives -1
                            // and is skipped; an index past the list end throws and is only
                            // logged.
                            int index = tab.getPosition();
                            if(index >= 0) {
                                LinearLayout layout = webViewList.get(index);
                                
                                if (null != layout) {
                                    layout.bringToFront();
                                    // Keeps the overlay on top so an open grid is not covered by
                                    // the raised window.
                                    windowPreviewList.bringToFront();
                                    layout.setVisibility(View.VISIBLE);
                                    setCurrentWebView((WebView)layout.getChildAt(0));
                                }
                                
                                // 活性化
                                for (int count = 0; count < webViewPositionList.size(); count++) {
                                    int position = webViewPositionList.get(count);
                                    if (index == position) {
                                        webViewPositionList.remove(count);
                                        webViewPositionList.add(0, index);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "WVTA0005", e.toString());
                        }
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }
    
    /* (非 Javadoc)
     * @see android.app.ActionBar.TabListener#onTabUnselected(android.app.ActionBar.Tab, android.app.FragmentTransaction)
     */
    @Override
    public void onTabUnselected(final ActionBar.Tab tab, FragmentTransaction ft) {
        
        // Voice reading stops at once, while hiding the old layout is deferred like selection and
        // keyed by the tab's position at run time.
        Log.d(TAG, "[Called] onTabUnselected()");
        
        // ウィンドウ（タブ）の選択が解除されたタイミングで読み上げを停止させる
        stopVoiceTranslation();
        
        Runnable r = new Runnable() {
            public void run() {
                
                Runnable run = new Runnable() {
                    public void run() {
                        
                        try {
                            int position = tab.getPosition();
                            if(position >= 0) {
                                LinearLayout layout = webViewList.get(position);
                                if (layout != null) {
                                    layout.setVisibility(WebView.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "WVTA0006", e.toString());
                        }
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }
    
    // 画面回転時にウィンドウ一覧を閉じる
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Any configuration change, not only rotation, reaches this call and closes the grid.
        hideTabView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result = true;
        
        // Every key press restarts screen lock before anything else.
        startScreenLock();
        
        boolean useBackKey = true;
        
        try {
            // The e_backkey preference defaults to "1"; any other stored value stops Back from
            // closing the grid, and a read failure leaves that behaviour on.
            if(SharedPreferencesManager.getSharedPreferences("SHAREDPREFERENCE_NAME_KAISAKUBROWSER").getString("e_backkey", "1").equals("1")) {
                useBackKey = true;
            } else {
                useBackKey = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "WVA0021", e.toString());
        }
        
        // 戻るキーが押された場合の処理
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            
            // With the back-key setting on, Back only closes an open grid; with the grid closed or
            // the setting off, the base class handles it.
            if(useBackKey) {
                if(windowPreviewList.getVisibility() == View.VISIBLE){
                    hideTabView();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            // Any other key closes the grid and is then handled by the base class.
            hideTabView();
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    @Override
    public WebView getWebView(String windowName) {
        
        // Returns the first window whose WebView tag equals windowName; a null or empty name or no
        // match returns null.
        Log.d(TAG, "[Called] getWebView(windowName" + windowName + ")");
        
        WebView webView_tmp = null; 
        int size = webViewList.size();
        
        if(windowName != null && windowName.length() != 0 ) {
            
            for(int count = 0; count < size; count++) {

                // タグからウィンドウ名を取得
                webView_tmp = (WebView) webViewList.get(count).getChildAt(0);
                String name = (String) webView_tmp.getTag();
                
                if(windowName.equals(name)) {
                    return webView_tmp;
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    public List<String> getWindowList() {

        // Collects non-empty tags in tab order; untagged windows are left out, so list indices
        // need not equal tab positions.
        List<String> windowList = new ArrayList<String>();
        String windowName = null;
        WebView webView_tmp = null; 
        int size = webViewList.size();

        for(int count = 0; count < size; count++) {
            
            // タグからウィンドウ名を取得
            webView_tmp = (WebView) webViewList.get(count).getChildAt(0);
            windowName = (String) webView_tmp.getTag();
            
            if(windowName != null && windowName.length() > 0) {
                windowList.add(windowName);
            }
        }
        return windowList;
    }
    
    public boolean showWindow(String win_name) {

        // Selects the first window tagged win_name and reports whether one exists.
        boolean existWindow = false;
        int position = getPosition(win_name);
        if (position != -1) {
            mActionBar.getTabAt(position).select();
            existWindow = true;
        }
        
        return existWindow;
    }
    
    public boolean closeWindow(String win_name) {
        
        boolean existWindow = false;
        
        // Returns true as soon as deletion is scheduled; the window goes away later in deleteTab's
        // posted work.
        WebView webView = getWebView(win_name);
        if(webView != null) {
            deleteTab(webView);
            existWindow = true;
        }
        return existWindow;
    }
    
    public void openWindow(final String url, final String win_name) {

        // Position is found now but used later in the posted work; a null, empty or unknown name
        // opens a new tab, otherwise the named tab is selected and a non-empty url loaded into it.
        final int position = getPosition(win_name);
        Runnable r = new Runnable() {
            public void run() {
                
                Runnable run = new Runnable() {
                    public void run() {
                        
                        if(win_name == null || win_name.length() == 0 || position == -1) {
                            addTab(url, win_name);
                        } else {
                            mActionBar.getTabAt(position).select();
                            // Selection uses the position captured above, while the load finds the
                            // view by name again.
                            WebView webview = getWebView(win_name);
                            
                            if(url != null && url.length() > 0 && webview != null) {
                                webview.loadUrl(url);
                            }
                        }
                    }
                };
                handler.post(run);
            }
        };
        new Thread(r).start();
    }
    
    public void showWindowListView() {
        
        // Opens the grid like the tab button does, and only when it is INVISIBLE.
        if (windowPreviewList.getVisibility() == View.INVISIBLE) {
            Runnable r = new Runnable() {
                public void run() {
                    
                    Runnable run = new Runnable() {
                        public void run() {
                            showTabGalary();
                        }
                    };
                    handler.post(run);
                }
            };
            new Thread(r).start();
        }
    }
    
    private int getPosition(String win_name) {

        // Returns the first index whose tag equals win_name, or -1; a null win_name never matches
        // because equals(null) is false.
        int position = 0;
        boolean notfound = true;
        
        for (position = 0; position < webViewList.size(); position++) {
            
            WebView webView_tmp = (WebView) webViewList.get(position).getChildAt(0);
            String windowName = (String) webView_tmp.getTag();
            
            if(windowName != null && windowName.equals(win_name)) {
                notfound = false;
                break;
            }
        }
        // Needed because a loop with no match leaves position equal to the list size; e.g. with 3
        // windows it would otherwise return 3.
        if(notfound) {
            position = -1;
        }
        
        return position;
    }
    
    public WebViewActivity getWebViewActivity(){
        // Returns the activity field inherited from WebViewActivity.
        return activity;
    }
    
    /**
     * ウィンドウ設定画面の初期設定を実施する。
     * - 画面のレイアウトを登録する
     * - ウィンドウ追加ボタンの表示を設定する
     */
    private void initWindowPreviewList() {
        Log.d(TAG, "[Called] initWindowPreviewList");
        
        // 画面レイアウトを登録
        windowPreviewList = (LinearLayout) getLayoutInflater().inflate(R.layout.window_preview_list_layout, null);
        
        // ウィンドウ設定画面処理をしている最中に、下層のWeb画面を触って処理しないようにするための実装
        windowPreviewList.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View arg0, MotionEvent arg1) {  

            // スクリーンロック処理を行う
            startScreenLock();

            // イベントを消費させる。これ以上のイベントの伝播を行わない
            return true;
        }
        });
        GridView windowPreviewListGridView = (GridView)windowPreviewList.findViewById(R.id.window_preview_list);
        
        // Added full-size to mainLayout and hidden at once; only showWindowPreviewList makes it
        // visible.
        mainLayout.addView(windowPreviewList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        // The GridView is kept as the overlay's tag so later code gets it with getTag.
        windowPreviewList.setTag(windowPreviewListGridView);
        windowPreviewList.setVisibility(View.INVISIBLE);
        
        // ウィンドウ追加ボタンの初期設定を適用
        View newWindow = windowPreviewList.findViewById(R.id.new_window);
        
        // 設定に応じてウィンドウ追加ボタンの表示を切り替える
        if (getResources().getBoolean(R.bool.add_window_icon) == true) {
            // The add_window_icon resource decides the new-window button; INVISIBLE keeps its
            // space in the layout.
            newWindow.setVisibility(View.VISIBLE);
        } else {
            newWindow.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * ウィンドウ設定画面を表示します。
     * 
     * プレビュー表示を行います。
     */
    private void showWindowPreviewList() {
        
        Log.d(TAG, "[Called] showWindowPreviewList");
        
        // A new adapter is built over the live webViewList each time, so it reflects the current
        // windows and deleteTab's notifyDataSetChanged updates it.
        windowPreviewListAdapter = new WindowPreviewListAdapter(this, R.layout.window_preview_layout, webViewList);
        
        GridView windowPreviewListGridView = (GridView) windowPreviewList.getTag();
        
        // 登録
        windowPreviewListGridView.setAdapter(windowPreviewListAdapter);
        
        windowPreviewList.setVisibility(View.VISIBLE);
        windowPreviewList.bringToFront();
        
        setWindowCounter();

        ActionBar.Tab tab = mActionBar.getSelectedTab();
        if (tab != null) {
            // Scrolls the grid to the active window's cell.
            windowPreviewListGridView.setSelection(tab.getPosition());
        }
    }
    
    public Bitmap getWebViewPreview(WebView web) {
        
        Log.d(TAG, "[Called] getWebViewPreview");
        
        // Thumbnails are 210x280, a 3:4 portrait frame.
        final int frameWidth = 210;
        final int frameHeight = 280;

        Bitmap webViewPreview = null;
        
        if (web != null) {
            try {
                
                web.setDrawingCacheEnabled(true);
                // Enabling and then destroying the cache makes getDrawingCache render the current
                // content rather than a stale copy.
                web.destroyDrawingCache();
                
                Bitmap cache = web.getDrawingCache();
    
                // Height follows the frame ratio from the cache width, e.g. width 1080 gives
                // 1080*280/210 = 1440; the cache is drawn at the top left, so a shorter view
                // leaves the rest transparent and a taller one is cropped.
                int width = (cache != null) ? cache.getWidth() : 0;
                int height = width * frameHeight / frameWidth; 
                if ( width > 0 && height > 0 ) {
                    // ARGB_4444 uses half the memory per pixel of ARGB_8888.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(cache, 0, 0, null);
                    
                    // サムネイルフレームのwidth, heigntにresize
                    webViewPreview = resizeBmp(bitmap, bitmap.getWidth(), bitmap.getHeight(), frameWidth, frameHeight);
                } else {
                    Log.d(TAG, "webimage width <= 0 or height <= 0");
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "WVTA0009", e.toString() + " tab=" + mActionBar.getTabCount()); 
            } finally {
                // The drawing cache is turned off again on every path.
                web.setDrawingCacheEnabled(false);
            }
        }
        return webViewPreview;
    }
    
    /**
     * 指定した位置のウィンドウ設定画面を押下した際に呼び出されるメソッド。
     * 指定した位置のウィンドウを表示し、ウィンドウ設定画面を閉じる。
     *
     * @param position ビューのインデックス
     */
    public void onClickWindowPreview(int position) {
        
        Log.d(TAG, "[Called] onClickWindowPreview");
        
        // An out-of-range position only closes the grid.
        if (position >= 0 && position < webViewList.size()) {
            // active
            mActionBar.getTabAt(position).select();
        }
        
        hideTabView();
        
        // スクリーンロック処理を行う
        startScreenLock();
    }
    
    public void onClickWindowClose(int position) {
        
        Log.d(TAG, "[Called] onClickWindowClose");
        
        WebView webView = null;
        // The WebView is read under deleteTabLock and skipped while a deletion is flagged; the
        // dialog or deletion then runs outside the lock.
        synchronized (deleteTabLock) {
            if (isDeleteTab == false) {
                if (position >= 0 && position < webViewList.size()) {
                    LinearLayout layout = webViewList.get(position);
                    webView = (WebView) layout.getChildAt(0);
                }
            }
        }
        
        if(webView != null) {
            boolean flg = isWindowCloseButtonConfirm();
            if (flg) {
                showWindowCloseConfirm(webView);
            } else {
                deleteTab(webView);
            }
        }
        
        // スクリーンロック処理を行う
        startScreenLock();
    }
    
    public void onClickNewWindowButton(View view) {
        
        Log.d(TAG, "[Called] onClickNewWindowButton");
        
        // Adds an empty window, shows the page-selection screen, then closes the grid.
        addTabCommon();
        showSelectPage();
        
        hideTabView();
        
        // スクリーンロック処理を行う
        startScreenLock();
    }
    
    public void onClickWindowPreviewListDone(View view) {
        
        Log.d(TAG, "[Called] onClickWindowPreviewListDone");
        
        hideTabView();
    }

    public int getActiveWindowPosition() {
        
        Log.d(TAG, "[Called] getActiveWindowPosition");
        
        // The selected tab's position, which equals its index in webViewList.
        return mActionBar.getSelectedTab().getPosition();
    }
    
    public void setWindowCounter() {
        
        Log.d(TAG, "[Called] seetWindowCounter");
        
        // The counter shows the number of open windows.
        TextView windowSize = (TextView)windowPreviewList.findViewById(R.id.window_counter);
        windowSize.setText(String.valueOf(webViewList.size()));
    }
}
