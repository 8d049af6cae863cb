/*
 * Checks the three answers of the _kaisaku_GPS bridge. A simulated network fix comes back as a
 * gpsCallbackForiOS call carrying latitude, longitude and accuracy. Having every provider off and
 * refusing the permission both answer resultCode 99. locate() calls the bridge, then polls for up
 * to 15 seconds until the page loads a different URL, and returns that URL.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuGPS;

/** _kaisaku_GPS answers the page with one current location. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

	private static String locate(WebView page, String name) throws Exception {
		KaisakuGPS gps = (KaisakuGPS) StandInApp.js(page, "_kaisaku_GPS");
		// Any change of the last URL counts as the answer, so the previous URL is captured before
		// the call.
		String before = StandInApp.lastUrl(page);
		WebSqlTest.bridge(() -> { gps.locationPosition(name); return null; });
		StandInApp.waitUntil(() -> !StandInApp.lastUrl(page).equals(before), 15000);
		return StandInApp.lastUrl(page);
	}

	private static LocationManager locations() {
		// The application's location service, whose shadow the tests set up before each call to
		// the bridge.
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void locationReturned() throws Exception {
		WebView page = WebSqlTest.page();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.75);
		here.setAccuracy(20f);
		// The accuracy is set as 20f and appears in the JSON as 20.0.
		shadowOf(locations()).simulateLocation(here);
		assertEquals("javascript:HBS.GPS.gpsCallbackForiOS({ \"resultCode\" : 0, \"latitude\" : 35.5, \"longitude\" : 139.75, \"accuracy\" : 20.0 });",
				locate(page, "HBS.GPS.gps"));
	}

	@Test
	public void noFixAnswers99() throws Exception {
		WebView page = WebSqlTest.page();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// Every listed provider is disabled, not just the network one, so no fix can arrive from
		// any of them.
		for (String provider : locations().getAllProviders()) {
			shadowOf(locations()).setProviderEnabled(provider, false);
		}
		assertEquals("javascript:HBS.GPS.gpsCallbackForiOS({ \"resultCode\" : 99});", locate(page, "HBS.GPS.gps"));
	}

	@Test
	public void refusedPermissionAnswers99() throws Exception {
		WebView page = WebSqlTest.page();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		KaisakuGPS gps = (KaisakuGPS) StandInApp.js(page, "_kaisaku_GPS");
		WebSqlTest.bridge(() -> { gps.locationPosition("HBS.GPS.gps"); return null; });
		// the user refuses the location request
		WebViewActivity.activity.onRequestPermissionsResult(3, new String[] { ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// Runs queued main-looper work so the refusal's answer reaches the page before it is read.
		StandInApp.idle();
		assertEquals("javascript:HBS.GPS.gpsCallbackForiOS({ \"resultCode\" : 99});", StandInApp.lastUrl(page));
	}
}
