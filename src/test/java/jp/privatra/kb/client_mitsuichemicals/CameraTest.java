/*
 * Drives the page's camera bridges through whole captures, using a content provider registered as
 * the media store and a camera app played by the test. openPage installs MediaStoreDevice, loads
 * the page and grants camera permission. Each capture is called on the bridge thread; shoot then
 * finds the capture intent, writes a JPEG to the file behind its output URI and returns OK, and
 * captured parses the JSON handed to the page's captureCallback. The tests cover V1's URL answer,
 * V2 storing the photo encrypted, V3 honouring a requested width, and refusal, cancel and
 * malformed JSON.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCamera;
import jp.privatra.kb.client_mitsuichemicals.addon.device.KaisakuCameraV2;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManager;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;

/** _kaisaku_camera, V2 and V3 take a photo from the camera app, store it and return it to the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

	/** The device's media store: rows of _id and _data. */
	public static class MediaStoreDevice extends ContentProvider {
		/**
		 * Ids map to files in increasing order; next starts at 1 and is never reused, so a deleted
		 * id leaves a gap.
		 */
		private final Map<Long, File> rows = new TreeMap<>();
		private long next = 1;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file is named from the TITLE the app passes and lives under DCIM in the cache
			// directory; insert only makes the row, and the file appears when the camera app
			// writes it.
			File file = new File(getContext().getCacheDir(), "DCIM/" + values.getAsString(MediaStore.MediaColumns.TITLE));
			file.getParentFile().mkdirs();
			rows.put(next, file);
			// Returns the collection URI with the new id appended, for example .../media/1 for the
			// first insert.
			return ContentUris.withAppendedId(uri, next++);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
			rows.forEach((id, file) -> {
				// A URI ending in "media" lists every row; an item URI such as .../media/3 lists
				// only the row whose id is its last segment.
				if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(id.toString())) {
					cursor.addRow(new Object[] { id, file.getPath() });
				}
			});
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Answers 1 when the id had a row and 0 otherwise.
			return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}
	}

	private WebView page;
	private MediaStoreDevice store;

	@Before
	public void openPage() {
		store = Robolectric.setupContentProvider(MediaStoreDevice.class, MediaStore.AUTHORITY);
		page = WebSqlTest.page();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
	}

	/** The camera app the page started (other screens the app started are passed over), or null. */
	private static IntentForResult cameraStarted() {
		// Drains the started-activity queue up to the first image capture intent, dropping
		// everything else; null means the queue ran out.
		for (IntentForResult i; (i = shadowOf(WebViewActivity.activity).getNextStartedActivityForResult()) != null; ) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction())) {
				return i;
			}
		}
		return null;
	}

	/** The camera app: writes a 64x48 photo to the file of the output it was given and returns OK. Returns the JPEG. */
	private byte[] shoot() throws Exception {
		IntentForResult started = cameraStarted();
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The output URI names the row the app inserted, and its id finds the file to write.
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		Files.write(store.rows.get(ContentUris.parseId(output)).toPath(), jpeg.toByteArray());
		// The result data is null, so the photo exists only in the output file.
		shadowOf(WebViewActivity.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		StandInApp.idle();
		return jpeg.toByteArray();
	}

	private JSONObject captured(String version) throws Exception {
		String url = StandInApp.lastUrl(page);
		String head = "javascript:HBS.Camera." + version + ".Picture.captureCallback(";
		assertTrue(url, url.startsWith(head));
		// Strips the callback head and the trailing ");" (two characters), leaving the JSON
		// object.
		return new JSONObject(url.substring(head.length(), url.length() - 2));
	}

	@Test
	public void cameraV1() throws Exception {
		KaisakuCamera camera = (KaisakuCamera) StandInApp.js(page, "_kaisaku_camera");
		WebSqlTest.bridge(() -> { camera.capture("kbphoto", "quality=1&name=p1"); return null; });
		shoot();
		String url = StandInApp.lastUrl(page);
		// V1 answers through takePhotoCallback with a kaisaku.local.image URL wrapping the content
		// URI, then width 64 and height 48.
		assertTrue(url, url.matches("javascript:HBS\\.Device\\.takePhotoCallback\\('http://kaisaku\\.local\\.image/content://media/external/images/media/\\d+\\?name=\\d+',64,48\\);"));
		// The URL between the first quote and "'," must be known to the media manager.
		assertNotNull(MediaManager.getInstance().getDataItems(Uri.parse(url.substring(url.indexOf('\'') + 1, url.indexOf("',")))));
	}

	@Test
	public void cameraV2StoresEncrypted() throws Exception {
		// Encryption is switched on for this test only and set back to 0 in finally so later tests
		// run with it off.
		MediaManagerUtil.setMediaEncrypt(1);
		try {
			KaisakuCameraV2 camera = (KaisakuCameraV2) StandInApp.js(page, "_kaisaku_cameraV2");
			WebSqlTest.bridge(() -> { camera.capture("{\"id\":\"s1\",\"thumbnail\":{\"width\":32,\"height\":24}}"); return null; });
			byte[] jpeg = shoot();
			JSONObject result = captured("V2");
			assertEquals("{\"resultCode\":0,\"width\":64,\"height\":48,\"thumbnailWidth\":32,\"thumbnailHeight\":24,\"srcId\":\"s1\"}",
					result.toString().replaceFirst(",\"imgUrl\":\"[^\"]*\"", ""));
			String name = result.getString("imgUrl").substring("http://kaisaku.local.image/".length());
			File stored = new File(MediaManagerUtil.getImageDirectryPath(WebViewActivity.activity), name);
			// The stored file differs from the JPEG yet decrypts to exactly the same bytes.
			assertFalse(Arrays.equals(jpeg, Files.readAllBytes(stored.toPath())));
			assertArrayEquals(jpeg, EMHAESMediaData.getInstance().getDecryptInputStream(new FileInputStream(stored)).readAllBytes());
			assertNotNull(MediaManager.getInstance().getDataItems(Uri.parse(result.getString("imgUrl"))));
		} finally {
			MediaManagerUtil.setMediaEncrypt(0);
		}
	}

	@Test
	public void cameraV3() throws Exception {
		KaisakuCameraV2 camera = (KaisakuCameraV2) StandInApp.js(page, "_kaisaku_cameraV3");
		WebSqlTest.bridge(() -> { camera.capture("{\"width\":32,\"height\":24}"); return null; });
		shoot();
		JSONObject result = captured("V3");
		assertEquals(0, result.getInt("resultCode"));
		assertEquals(32, result.getInt("width"));
		assertTrue(new File(MediaManagerUtil.getImageDirectryPath(WebViewActivity.activity),
				result.getString("imgUrl").substring("http://kaisaku.local.image/".length())).isFile());
	}

	@Test
	public void refusedCancelledAndBadParameters() throws Exception {
		KaisakuCameraV2 camera = (KaisakuCameraV2) StandInApp.js(page, "_kaisaku_cameraV2");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
		WebSqlTest.bridge(() -> { camera.capture("{}"); return null; });
		// the user refuses the permission request
		WebViewActivity.activity.onRequestPermissionsResult(1, new String[] { CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		StandInApp.idle();
		// The refusal, given with request code 1, comes back as resultCode 6 with no srcId.
		assertEquals("{\"resultCode\":6}", captured("V2").toString());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		WebSqlTest.bridge(() -> { camera.capture("{\"id\":\"s2\"}"); return null; });
		// A cancelled camera gives 1 and echoes the id s2.
		shadowOf(WebViewActivity.activity).receiveResult(cameraStarted().intent, Activity.RESULT_CANCELED, null);
		StandInApp.idle();
		assertEquals("{\"resultCode\":1,\"srcId\":\"s2\"}", captured("V2").toString());
		// Unparseable JSON answers 99 and starts no camera, as the null from cameraStarted shows.
		WebSqlTest.bridge(() -> { camera.capture("{width:"); return null; });
		StandInApp.idle();
		assertEquals("{\"resultCode\":99}", captured("V2").toString());
		assertNull(cameraStarted());
	}
}
