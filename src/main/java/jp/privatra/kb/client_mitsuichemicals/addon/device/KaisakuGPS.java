/*
 * Answers a page's JavaScript request for the device position through the fused location provider
 * and reports back by loading a javascript: URL into the WebView. locationPosition stores the
 * requested callback name in the shared static HBSName and registers itself with the activity for
 * the permission result. It then either waits for onRequestPermissionsResult or goes straight to
 * locationAsync. locationAsync builds a one-shot request on a single worker thread and
 * requestLocationUpdates starts it. The success listener or errorCallback turns the outcome into a
 * call to the matching page function, with resultCode 0 on success and 99 on failure.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device;

import android.content.pm.PackageManager;
import android.location.Location;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.util.Log;
import jp.privatra.kb.client_mitsuichemicals.util.PermissionUtil;

public class KaisakuGPS {

    static final String TAG = "KaisakuGPS";

    // 現在呼ばれているHBS名
    public static String HBSName = "";

    // マルチスレッドで位置情報を更新する実行者
    private ExecutorService executorService;

    protected WebViewActivity activity;

    protected WebView webView;

    private FusedLocationProviderClient fusedLocationClient;

    private CurrentLocationRequest locationRequest;

    public KaisakuGPS(WebViewActivity activity, WebView webview) {
        // A pool of one thread runs submitted tasks one after another in submission order; each
        // task only starts a location request and returns, so waiting for the fix does not hold
        // the thread.
        executorService = Executors.newFixedThreadPool(1);
        this.activity = activity;
        this.webView = webview;
    }

    // 現在位置情報を非同期で取得する
    private void locationAsync() {
        // 現在位置情報を取得するためのCallable インスタンスを作成する
        Callable<Void> positionCallable = new Callable<Void>() {
            @Override
            public Void call() {
                // Low power is the default: "HBS.GPS.V2.getCurrentPosition" selects
                // PRIORITY_HIGH_ACCURACY, while "HBS.GPS.gps" and any other name keep
                // PRIORITY_LOW_POWER.
                int gpsProvider = Priority.PRIORITY_LOW_POWER;
                if(HBSName.equals("HBS.GPS.gps")) {
                    gpsProvider = Priority.PRIORITY_LOW_POWER;
                } else if (HBSName.equals("HBS.GPS.V2.getCurrentPosition")) {
                    gpsProvider = Priority.PRIORITY_HIGH_ACCURACY;
                }

                // Client and request are kept in fields so requestLocationUpdates can read them;
                // each call replaces the previous ones.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

                // setDurationMillis(10000) lets the provider look for a fix for at most 10
                // seconds.
                locationRequest = new CurrentLocationRequest.Builder()
                        .setPriority(gpsProvider)
                        .setDurationMillis(10000)
                        .build();

                requestLocationUpdates();

                return null;
            }
        };

        executorService.submit(positionCallable);
    }

    // 現在位置情報の取得
    private void requestLocationUpdates() {
        try {
            // Asks for a single current fix rather than continuous updates; null means no
            // cancellation token is supplied.
            Task<Location> LocationTask = fusedLocationClient.getCurrentLocation(locationRequest, null);
            // Passing the activity scopes the listener to it, so it runs on the main thread and is
            // removed when the activity stops.
            LocationTask.addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A completed task can still yield a null location when no fix was found in
                    // time; that is reported through errorCallback as resultCode 99.
                    if (location != null) {
                        String str = "";
                        if(HBSName.equals("HBS.GPS.gps")) {
                            // Numbers are concatenated unquoted into an object literal, e.g. {
                            // "resultCode" : 0, "latitude" : 35.1, "longitude" : 139.2, "accuracy"
                            // : 12.0 }.
                            str =
                                    "javascript:HBS.GPS.gpsCallbackForiOS({ " +
                                            "\"resultCode\" : 0, " +
                                            "\"latitude\" : " + location.getLatitude() + ", " +
                                            "\"longitude\" : " + location.getLongitude() + ", " +
                                            "\"accuracy\" : " + location.getAccuracy() +
                                            " });";
                        } else if (HBSName.equals("HBS.GPS.V2.getCurrentPosition")) {
                            str =
                                    "javascript:HBS.GPS.V2.getCurrentPositionCallback({ " +
                                            "\"resultCode\" : 0, " +
                                            "\"latitude\" : " + location.getLatitude() + ", " +
                                            "\"longitude\" : " + location.getLongitude() + ", " +
                                            "\"accuracy\" : " + location.getAccuracy() +
                                            " });";
                        }
                        String execJavaScriptStr = str;
                        // loadUrl is posted to the UI thread because WebView calls must run there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                                webView.loadUrl(execJavaScriptStr);
                            }
                        });
                    } else {
                        errorCallback();
                    }
                }
            });
        } catch (SecurityException e) {
            // getCurrentLocation throws this when location permission is missing at call time; the
            // page then receives resultCode 99.
            errorCallback();
            e.printStackTrace();

        }
    }

    /*
     * 位置情報を取得する
     */
    @JavascriptInterface
    public void locationPosition(String string) {

        // Set before the permission check so the result, whether immediate or after the dialog,
        // goes to the right callback.
        HBSName = string;

        // 権限をリクエストする
        activity.setKaisakuGPS(this);
        // A false return is handled as permission already held with no dialog shown: the
        // registration is cleared at once and the fetch starts. Otherwise the activity keeps this
        // object to hand it the dialog result.
        if (!PermissionUtil.requestGPSPermission(activity)) {
            // 権限を保持している場合
            // リクエストしない
            activity.setKaisakuGPS(null);

            // 現在地を取得する
            locationAsync();
        }
    }

    // エラーコールバック
    private void errorCallback() {
        // Same callback choice as the success path, with resultCode 99 and no coordinates.
        String str = "";
        if(HBSName.equals("HBS.GPS.gps")) {
            str =
                    "javascript:HBS.GPS.gpsCallbackForiOS({ " +
                            "\"resultCode\" : 99});";
        } else if (HBSName.equals("HBS.GPS.V2.getCurrentPosition")) {
            str =
                    "javascript:HBS.GPS.V2.getCurrentPositionCallback({ " +
                            "\"resultCode\" : 99});";
        }
        String execJavaScriptStr = str;
        // Posted to the UI thread because this can run on the executor thread or wherever the
        // permission result arrives.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "execJavaScriptStr:" + execJavaScriptStr);
                webView.loadUrl(execJavaScriptStr);
            }
        });

    }

    /**
     * パーミッションリクエストの結果の処理メソッド
     *
     * @param grantResults パーミッションの許可（PERMISSION_GRANTED）
     */
    public void onRequestPermissionsResult(@NonNull int[] grantResults) {

        // Unregisters first so the activity no longer routes permission results here, whatever the
        // outcome.
        activity.setKaisakuGPS(null);

        // 権限リクエストの結果が取得できた場合のみ処理する
        if (grantResults.length > 0) {
            // Every entry must be PERMISSION_GRANTED; e.g. {GRANTED, DENIED} stops at the second
            // entry and sends resultCode 99. An empty array sends nothing to the page.
            boolean success = true;
            // 取得できた許可の結果をチェックする
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    //だれか１つでも許可していなければ無効
                    success = false;
                    break;
                }
            }

            // 許可された場合
            if (success == true) {
                // 位置情報を取得する
                locationAsync();
            } else {
                // 許可されなかった場合
                errorCallback();
            }
        }
    }
}
