/*
 * Robolectric tests with native graphics that put a ZXing-made QR code into a 640x480 NV21 preview
 * frame and feed it to each scanner activity. The scanner's result is then handed back to the web
 * screen, and the javascript: callback the page got is compared. The setup adds a back camera,
 * opens a page and grants the camera permission. started and scanner rebuild the activity the page
 * asked for from its queued intent, and closed waits for the scanner to finish and forwards its
 * result. Further cases cover a denied permission, a cancel press and V3 parameters that are
 * turned down before any camera opens.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReader;
import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReaderActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReaderActivityV3;
import jp.privatra.kb.client_mitsuichemicals.addon.device.barcode.BarcodeReaderV3;

/** _barcode_reader and _barcode_readerV3 read a QR code from a camera preview frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTest {

	/**
	 * The page each test works on; closed returns its latest URL as the scanner's answer.
	 */
	private WebView page;

	@Before
	public void openPage() {
		// a device with a back camera
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		page = WebSqlTest.page();
		// The permission is granted after the page opens; refusedCancelledAndBadParameters denies
		// it and later grants it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
	}

	/** A 640x480 NV21 preview frame showing the QR code in its middle. */
	private static byte[] frame(String text) throws Exception {
		// A 140x140 module matrix that includes ZXing's default quiet zone.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 140, 140);
		// NV21 is a full-size luma plane followed by half as many interleaved chroma bytes:
		// 640*480 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// A value of 255 makes every luma byte white; only the first 640*480 bytes are luma.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					// Dark modules become black luma pixels with offsets 250 = (640 - 140) / 2 and
					// 170 = (480 - 140) / 2, so the code fills x 250 to 389 and y 170 to 309,
					// centred in the frame.
					nv21[(170 + y) * 640 + 250 + x] = 0;
				}
			}
		}
		return nv21;
	}

	/** The intent that started the page's scanner of the given type. */
	private static Intent started(Class<? extends Activity> type) {
		// Started intents with no component or another class are skipped, because the page may
		// start other screens first.
		IntentForResult started;
		do {
			// other screens the app started are passed over
			started = shadowOf(WebViewActivity.activity).getNextStartedActivityForResult();
		} while (started.intent.getComponent() == null || !type.getName().equals(started.intent.getComponent().getClassName()));
		return started.intent;
	}

	/** Builds the scanner the page started; the returned activity shows the camera preview. */
	private static <T extends Activity> T scanner(Class<T> type) {
		// setup runs create, start and resume; idle then drains the main looper so work posted
		// during startup has run before a frame is fed in.
		T scanner = Robolectric.buildActivity(type, started(type)).setup().get();
		StandInApp.idle();
		return scanner;
	}

	/** The scanner closes: its result goes back to the web screen. */
	private String closed(Activity scanner) {
		// The scanner was built on its own, so once it finishes, within 15000 ms, its result code
		// and intent are handed to the web screen by hand.
		StandInApp.waitUntil(scanner::isFinishing, 15000);
		shadowOf(WebViewActivity.activity).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		StandInApp.idle();
		return StandInApp.lastUrl(page);
	}

	@Test
	public void readerV1() throws Exception {
		BarcodeReader reader = (BarcodeReader) StandInApp.js(page, "_barcode_reader");
		WebSqlTest.bridge(() -> { reader.read(); return null; });
		BarcodeReaderActivity scanner = scanner(BarcodeReaderActivity.class);
		// No Camera object is passed; the frame bytes alone drive decoding.
		scanner.onPreviewFrame(frame("SLIP-0042"), null);
		assertEquals("javascript:HBS.Device.takeQRScannerCallback(null, 'SLIP-0042', 0);", closed(scanner));
	}

	@Test
	public void readerV3() throws Exception {
		// the device plays the read beep
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		BarcodeReaderV3 reader = (BarcodeReaderV3) StandInApp.js(page, "_barcode_readerV3");
		WebSqlTest.bridge(() -> { reader.read("{\"readModeType\":\"0\",\"codeType\":\"0\"}"); return null; });
		BarcodeReaderActivityV3 scanner = scanner(BarcodeReaderActivityV3.class);
		// Reports the preview surface as ready by hand, which the V3 scanner needs before it reads
		// frames.
		scanner.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
		scanner.onPreviewFrame(frame("LOT-7"), null);
		String url = closed(scanner);
		// The date is escaped three times: "\/" in the JSON, doubled for the regex and again for
		// Java; the array holds one read.
		assertTrue(url, url.matches("javascript:HBS\\.Device\\.takeQRScannerV3Callback\\(0, \\[\\{\"date\":\"\\d{4}\\\\/\\d\\d\\\\/\\d\\d \\d\\d:\\d\\d:\\d\\d\",\"result\":\"LOT-7\"}]\\);"));
	}

	@Test
	public void refusedCancelledAndBadParameters() throws Exception {
		BarcodeReader reader = (BarcodeReader) StandInApp.js(page, "_barcode_reader");
		// With the permission denied, read asks for it, and the reply below is delivered by hand
		// as refused.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
		WebSqlTest.bridge(() -> { reader.read(); return null; });
		WebViewActivity.activity.onRequestPermissionsResult(2, new String[] { CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		StandInApp.idle();
		assertEquals("javascript:HBS.Device.takeQRScannerCallback(null, '', 3);", StandInApp.lastUrl(page));
		// Granting the permission again lets the second read open the scanner, so the cancel path
		// can be tested.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		WebSqlTest.bridge(() -> { reader.read(); return null; });
		BarcodeReaderActivity scanner = scanner(BarcodeReaderActivity.class);
		scanner.findViewById(R.id.barcode_reader_cancel).performClick();
		assertEquals("javascript:HBS.Device.takeQRScannerCallback(null, '', 2);", closed(scanner));
		BarcodeReaderV3 v3 = (BarcodeReaderV3) StandInApp.js(page, "_barcode_readerV3");
		// readModeType is left out, and the V3 scanner turns the request down while it is created.
		WebSqlTest.bridge(() -> { v3.read("{\"codeType\":\"0\"}"); return null; });
		// the scanner finishes in onCreate, so Android neither resumes nor pauses it: no camera is left open
		BarcodeReaderActivityV3 refused = Robolectric.buildActivity(BarcodeReaderActivityV3.class, started(BarcodeReaderActivityV3.class)).create().get();
		// The private field is read by reflection; null shows no camera was opened.
		Field camera = BarcodeReaderActivityV3.class.getDeclaredField("barcodeCamera");
		camera.setAccessible(true);
		assertNull(camera.get(refused));
		assertEquals("javascript:HBS.Device.takeQRScannerV3Callback(98, {});", closed(refused));
	}
}
