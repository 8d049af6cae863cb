/*
 * Repeats camera autofocus on a fixed interval with a java.util.Timer, so scanning keeps
 * refocusing even when no focus callback starts a new one. start cancels any running timer and
 * schedules a new repeating task; stop cancels it.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.barcode;

import android.hardware.Camera;

import java.util.Timer;
import java.util.TimerTask;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * DESC : Autofocus Controler
 */
public class AutoFocusTimerControler {

    private static final String TAG = "AutoFocusTimerControler";

    /**
     * Static, so the interval of the most recently constructed instance applies to every
     * instance's next start.
     */
    private static long screensavertime;

    private TimerTask task;

    private Timer timer;

    private Camera.AutoFocusCallback barcodeReader;

    private Camera barcodeCamera;

    public AutoFocusTimerControler(long interval, Camera.AutoFocusCallback caller, Camera camera) {
        Log.d(TAG, "[Called] AutoFocusTimerControler( screensavertime=" + screensavertime + ")");
        screensavertime = interval;
        barcodeReader   = caller;
        barcodeCamera   = camera;
    }

    private void init() {
        Log.d(TAG, "[Called] init()");

        if(timer != null) {
            // Cancelling before replacing keeps repeated start calls from leaving several timers
            // firing.
            timer.cancel();
        }

        timer = new Timer();

        task = new TimerTask() {
            @Override
            public void run() {

                // An exception escaping run would end the timer thread and every later run, so
                // failures are only logged.
                try{
                    barcodeCamera.autoFocus(barcodeReader);
                }catch(Exception e) {
                    Log.e(TAG, "AFTC0001", e.toString());
                }
            }
        };
        // First run after one interval, then every interval; with 3000 ms the camera refocuses at
        // 3 s, 6 s, 9 s and so on.
        timer.schedule(task, screensavertime, screensavertime);
    }

    public void start() {
        Log.d(TAG, "[Called] start()");
        init();
    }

    public void stop() {
        Log.d(TAG, "[Called] stop()");

        if(timer != null) {
            timer.cancel();
        }
    }

}
