/*
 * Shows a toast for a caller-chosen number of milliseconds instead of the platform's fixed short
 * length. Durations up to two seconds run as an AsyncTask: onPreExecute shows the toast,
 * doInBackground sleeps for the duration, and onPostExecute cancels the toast. Longer durations
 * instead post this Runnable to a Handler several times, so run() shows the toast again every two
 * seconds. Instances must be built through makeText, because the toast field is null otherwise.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

/**
 * トーストメーカー
 */
public class CustomToast extends AsyncTask<String, Integer, Integer> implements Runnable {

    private static final String TAG = "CustomToast";

    private Toast toast = null;

    private static final long toastShortDuration = 2000L;
    private long duration = 0;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so makeText must run on a
     * thread that has one, normally the UI thread.
     */
    private Handler handler = new Handler();

    @SuppressLint("ShowToast")
    public static CustomToast makeText(Context context, CharSequence text, long duration) {
        Log.d(TAG, "[Called] CustomToast makeText()");

        CustomToast ct = new CustomToast();
        ct.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        ct.duration = duration;

        return ct;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Log.d(TAG, "[Called] doInBackground()");
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            Log.e(TAG, "CTA0001", e.toString());
        }
        return Toast.LENGTH_SHORT;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "[Called] onPreExecute()");
        this.toast.show();
    }

    @Override
    protected void onPostExecute(Integer duration) {
        Log.d(TAG, "[Called] onPostExecute()");
        this.toast.cancel();
    }

    @Override
    public void run() {
        Log.d(TAG, "[Called] run()");
        this.toast.show();
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        Log.d(TAG, "[Called] setGravity()");
        this.toast.setGravity(gravity, xOffset, yOffset);
    }

    public void setView(View view) {
        Log.d(TAG, "[Called] setView()");
        this.toast.setView(view);
    }

    public void show() {
        Log.d(TAG, "[Called] show()");
        // For example, a duration of 7000 makes the loop post at 0, 2000 and 4000, then a final
        // post at 5000. The last two-second toast therefore ends at about 7000.
        if(duration > toastShortDuration) {
            for(int i = 0; i < duration - toastShortDuration; i += toastShortDuration) {
                handler.postDelayed(this, i);
            }
            handler.postDelayed(this, duration - toastShortDuration);
        } else {
            // An AsyncTask can be executed only once, so calling show() a second time on this path
            // throws.
            this.execute();
        }
    }

}
