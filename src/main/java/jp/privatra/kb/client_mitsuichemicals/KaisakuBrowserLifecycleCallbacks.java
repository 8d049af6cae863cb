/*
 * Tracks activity transitions so the page in the registered WebView learns when the app goes to
 * the background and comes back. onActivityPaused records the paused activity and clears
 * isStartedNextActivity. A later resume of another activity sets that flag, which marks the pause
 * as a hand-off between screens. If onActivityStopped finds the flag still clear, it treats the
 * stop as leaving the app and runs HBS.Event.didEnterBackground() in the WebView. The next resume
 * then runs didEnterForeground(). ImageEditBackGroundActivity is skipped throughout, and no script
 * runs until setWebView supplies a WebView.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import jp.privatra.kb.client_mitsuichemicals.addon.device.editor.ImageEditBackGroundActivity;
import jp.privatra.kb.client_mitsuichemicals.push.PushDialogActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * アクティビティのライフサイクルを監視する機能
 */
public class KaisakuBrowserLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "KaisakuBrowserLifecycleCallbacks";

    /**
     * Supplied through setWebView; while it is null, neither background nor foreground script is
     * sent.
     */
    private WebView webView;

    /**
     * Set on pause and cleared on stop, so a non-null value at resume means this resume follows a
     * pause, as when activity A pauses and then B resumes.
     */
    private Activity pausedActivity = null;

    /** 次のアクティビティを開始したか */
    private boolean isStartedNextActivity;

    /** バックグラウンド状態 */
    private boolean isBackground = false;

    /** onActivityPausedをWebView用Activityが起動していたか。 */
    private boolean isWebViewActivity = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated. " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted. " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed. " + activity);

        if (isIgnoredActivity(activity) == true) {
            return;
        }

        // Marking the hand-off here makes the coming stop of the paused activity skip the
        // background event.
        if (pausedActivity != null) {
            isStartedNextActivity = true;
            if (isWebViewActivity == true) {
                // WebViewがactivityで実行されていた
                // 初期化し直す
                isWebViewActivity = false;
            }
        }
        // isBackground only becomes true inside the posted runnable of onActivityStopped, so a
        // resume that happens before that runnable has run sends no foreground event.
        if (isBackground && webView != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The try/catch inside the script keeps a page that lacks HBS.Event from
                        // raising a script error.
                        String execJavaScriptStr = "javascript:try{HBS.Event.didEnterForeground();}catch(e){}";
                        webView.loadUrl(execJavaScriptStr);
                        isBackground = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused. " + activity);

        if (isIgnoredActivity(activity) == true) {
            return;
        }

        // Reset on every tracked pause so that onActivityStopped can tell whether another activity
        // resumed in between.
        isStartedNextActivity = false;
        pausedActivity = activity;

        if (activity instanceof WebViewActivity) {
            // WebView用のActivityが実行されていた場合、true
            isWebViewActivity = true;
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        Log.d(TAG, "onActivityStopped. " + activity);

        if (isIgnoredActivity(activity)) {
            return;
        }

        // The cast relies on pausedActivity still holding the WebViewActivity that set this flag
        // in onActivityPaused.
        if (isWebViewActivity == true) {
            // WebViewで会話実行されていた場合、会話を終了する
            ((WebViewActivity) pausedActivity).stopVoiceTranslation();
            isWebViewActivity = false;
        }

        // Cleared so that a later resume with no pause before it is not counted as a hand-off.
        pausedActivity = null;
        // A stop of PushDialogActivity is never reported as entering the background.
        if (!isStartedNextActivity && webView != null && !(activity instanceof PushDialogActivity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "onActivityStopped(new thread). didEnterBackground is called.");
                        String execJavaScriptStr = "javascript:try{HBS.Event.didEnterBackground();}catch(e){}";
                        webView.loadUrl(execJavaScriptStr);
                        isBackground = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState. " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed. " + activity);
    }

    /**
     * Returns true only for ImageEditBackGroundActivity, whose transitions change no flags and
     * send no events.
     */
    private boolean isIgnoredActivity(Activity activity) {
        return activity instanceof ImageEditBackGroundActivity;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
