/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services location,
 * which needs Google Play services on the device. See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
