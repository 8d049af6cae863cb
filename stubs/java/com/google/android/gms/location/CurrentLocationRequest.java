/*
 * Stand-in for com.google.android.gms.location.CurrentLocationRequest of Google Play services
 * location, which needs Google Play services on the device. Defaults as in the real library.
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {

	private final int priority;
	private final long durationMillis;

	private CurrentLocationRequest(int priority, long durationMillis) {
		this.priority = priority;
		this.durationMillis = durationMillis;
	}

	public int getPriority() {
		return priority;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public static final class Builder {
		private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
		private long durationMillis = Long.MAX_VALUE;

		public Builder() {
		}

		public Builder setPriority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder setDurationMillis(long durationMillis) {
			if (durationMillis <= 0) throw new IllegalArgumentException("durationMillis must be greater than 0");
			this.durationMillis = durationMillis;
			return this;
		}

		/**
		 * Unlike the library's request, no maximum age for a reused fix is carried, so the stub
		 * client leaves the age of a fix to the platform.
		 */
		public CurrentLocationRequest build() {
			return new CurrentLocationRequest(priority, durationMillis);
		}
	}
}
