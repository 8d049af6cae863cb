/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services
 * location, which needs Google Play services on the device. It hands on to the platform
 * android.location.LocationManager: getCurrentLocation asks the best enabled provider for the
 * requested priority for one current fix (the platform answers with a recent last known fix when
 * it has one) and completes the task with it, or with null when no provider is enabled or no fix
 * comes within the request's duration.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

	private final Context context;

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		TaskCompletionSource<Location> source = new TaskCompletionSource<>();
		String provider = bestProvider(lm, request.getPriority());
		if (provider == null) {
			source.setResult(null);
			return source.getTask();
		}
		CancellationSignal signal = new CancellationSignal();
		if (cancellationToken != null) {
			// On cancellation the task here succeeds with a null location, whereas the library's
			// task ends as cancelled.
			cancellationToken.onCanceledRequested(() -> {
				signal.cancel();
				source.trySetResult(null);
			});
		}
		Handler main = new Handler(Looper.getMainLooper());
		lm.getCurrentLocation(provider, signal, main::post, source::trySetResult);
		if (request.getDurationMillis() != Long.MAX_VALUE) {
			main.postDelayed(() -> {
				signal.cancel();
				source.trySetResult(null);
			}, request.getDurationMillis());
		}
		return source.getTask();
	}

	private static String bestProvider(LocationManager lm, int priority) {
		String[] order = priority == Priority.PRIORITY_HIGH_ACCURACY
				? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
		for (String provider : order) {
			if (lm.isProviderEnabled(provider)) return provider;
		}
		return null;
	}
}
