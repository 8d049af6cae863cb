/*
 * Stand-in for com.google.android.gms.location.Priority of Google Play services location, which
 * needs Google Play services on the device. Values as in the real library.
 */
package com.google.android.gms.location;

public final class Priority {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	/**
	 * The library also has PRIORITY_PASSIVE (105), which is not declared here.
	 */
	public static final int PRIORITY_LOW_POWER = 104;

	private Priority() {
	}
}
