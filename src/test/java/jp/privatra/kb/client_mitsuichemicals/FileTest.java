/*
 * Tests the page bridges that pick and import files, with the test playing the gallery by
 * answering the picker intent the web screen starts. The Scanner shadow reports every scan as
 * complete at once, so storing a picture never waits on a media scanner. picture() writes a
 * 400x300 JPEG and pick() feeds it back as the picker's result, then returns the new javascript:
 * URL the page received. importFile() waits for the import bridge's answer. The checks pin exact
 * callback strings, including derived sizes and the result codes for cancels and bad parameters.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileImport;
import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelector;
import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;

/** _file_select, _file_selectV2 (the test plays the gallery) and _file_import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FileTest.Scanner.class)
public class FileTest {

	/** The device's media scanner: reports each file scanned, with no media-store URI. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		/**
		 * Calls back synchronously on the caller's thread, passing a null URI for each path. An
		 * empty paths array produces no callback at all.
		 */
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				callback.onScanCompleted(path, null);
			}
		}
	}

	/** A white 400x300 JPEG the gallery offers. */
	static Uri picture(Context context) throws Exception {
		// The file name in the cache folder is fixed, so each call overwrites the previous
		// picture.
		File f = new File(context.getCacheDir(), "pick.jpg");
		// The 4:3 aspect drives the expected sizes: reduction 200 turns 400x300 into 200x150.
		Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			white.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(f);
	}

	/** Answers the picker the page started with the result, and returns the page's callback. */
	static String pick(WebView page, int resultCode, Intent data) {
		// Consumes the next intent started for result, so each pick() answers exactly one request,
		// which must be ACTION_PICK.
		IntentForResult started = shadowOf(WebViewActivity.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		// The URL loaded before the result lets the method tell a new callback apart from one
		// already present.
		String before = StandInApp.lastUrl(page);
		shadowOf(WebViewActivity.activity).receiveResult(started.intent, resultCode, data);
		StandInApp.idle();
		String after = StandInApp.lastUrl(page);
		// Returns null when the page loaded nothing new, as after a cancelled V1 picker, so
		// callers can use assertNull.
		return after == null || after.equals(before) ? null : after;
	}

	@Test
	public void selectFileShrinksAndStores() throws Exception {
		WebView page = WebSqlTest.page();
		FileSelector selector = (FileSelector) StandInApp.js(page, "_file_select");
		// The callback must carry 200,150, the 400x300 picture shrunk to a width of 200.
		WebSqlTest.bridge(() -> { selector.selectFile("image", "reduction=200&quality=3&name=p1"); return null; });
		String cb = pick(page, Activity.RESULT_OK, new Intent().setData(picture(page.getContext())));
		assertTrue(cb, cb.matches("javascript:HBS\\.Device\\.selectPictureCallback\\('http://kaisaku\\.local\\.image/\\d+\\.jpg',200,150,10\\);"));
	}

	@Test
	public void selectFileV2ShrinksAndStores() throws Exception {
		WebView page = WebSqlTest.page();
		FileSelectorV2 selector = (FileSelectorV2) StandInApp.js(page, "_file_selectV2");
		WebSqlTest.bridge(() -> { selector.selectFileV2("{\"reduction\":200,\"quality\":1,\"thumbnail\":{\"width\":50,\"height\":50},\"name\":\"p2\"}"); return null; });
		String cb = pick(page, Activity.RESULT_OK, new Intent().setData(picture(page.getContext())));
		// the thumbnail keeps the aspect steps and covers the asked size
		assertTrue(cb, cb.matches("javascript:HBS\\.File\\.V2\\.Select\\.selectPictureCallback\\(\\{\"resultCode\":0,\"width\":200,\"height\":150,"
				+ "\"imgUrl\":\"http:\\\\/\\\\/kaisaku\\.local\\.image\\\\/\\d+\\.jpg\",\"thumbnailWidth\":68,\"thumbnailHeight\":51\\}\\);"));
	}

	@Test
	public void importFileOfflineAndOnline() throws Exception {
		WebView page = WebSqlTest.page();
		FileImport fileImport = (FileImport) StandInApp.js(page, "_file_import");
		String site = page.getUrl().replaceAll("^(http://[^/]+)/.*", "$1");
		// a file of the entry page's offline contents
		assertTrue(importFile(page, fileImport, "{\"url\":\"" + site + "/portal/style.css\",\"name\":\"css\"}").matches(
				"javascript:HBS\\.File\\.V2\\.importCallback\\(\\{\"resultCode\":200,\"url\":\"http:\\\\/\\\\/kaisaku\\.local\\.image\\\\/\\d+\\.css\","
				+ "\"header\":\\{\"Content-Type\":\"text\\\\/css\"\\},\"onlineUrl\":\".*\"\\}\\);"));
		// a file fetched online through the agent: stored as the site sent it
		String cb = importFile(page, fileImport, "{\"url\":\"" + site + "/relay/index.html\",\"name\":\"doc\",\"header\":{\"X-Page\":\"1\"}}");
		assertTrue(cb, cb.contains("\"resultCode\":200,") && cb.contains("\"Content-Type\":\"text\\/html\""));
		// Pulls the stored name, digits followed by .html, out of the JSON-escaped URL, where a
		// backslash comes before each slash.
		String stored = cb.replaceAll(".*kaisaku\\.local\\.image\\\\/(\\d+\\.html).*", "$1");
		// The online import is checked byte for byte against the site file under StandInApp.data.
		assertArrayEquals(Files.readAllBytes(new File(StandInApp.data, "site/relay/index.html").toPath()),
				Files.readAllBytes(new File(MediaManagerUtil.getImageDirectryPath(WebViewActivity.activity), stored).toPath()));
		// a second call while the first one downloads is refused (made here on the UI thread, its answer shows at once); the first keeps its URL
		fileImport.importFile("{\"url\":\"" + site + "/relay/index.html\",\"name\":\"a\"}");
		fileImport.importFile("{\"url\":\"" + site + "/portal/style.css\",\"name\":\"b\"}");
		assertTrue(StandInApp.lastUrl(page), StandInApp.lastUrl(page).contains("\"error\":\"state error : Starting\""));
		// The first import's success later replaces the refusal, and its .html name shows it
		// fetched its own URL and not the second call's css.
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).contains("\"resultCode\":200,"), 10000);
		assertTrue(StandInApp.lastUrl(page).contains(".html\""));
		// a later call without a URL doesn't fetch the last one again
		assertEquals("javascript:HBS.File.V2.importCallback({\"resultCode\":98});", importFile(page, fileImport, "{\"name\":\"x\"}"));
	}

	/**
	 * Captures the last URL, invokes the bridge, and polls for up to 10 seconds until the URL
	 * changes. A callback identical to the previous one would go unnoticed.
	 */
	static String importFile(WebView page, FileImport fileImport, String arg) throws Exception {
		String before = StandInApp.lastUrl(page);
		WebSqlTest.bridge(() -> { fileImport.importFile(arg); return null; });
		StandInApp.waitUntil(() -> !StandInApp.lastUrl(page).equals(before), 10000);
		return StandInApp.lastUrl(page);
	}

	@Test
	public void cancelledPickersBadFilesAndBadParameters() throws Exception {
		WebView page = WebSqlTest.page();
		Context context = page.getContext();
		FileSelector v1 = (FileSelector) StandInApp.js(page, "_file_select");
		WebSqlTest.bridge(() -> { v1.selectFile("image", "name=p1"); return null; });
		// A cancelled V1 picker sends no callback at all, which pick() reports as null.
		assertNull(pick(page, Activity.RESULT_CANCELED, null));
		WebSqlTest.bridge(() -> { v1.selectFile("image", "name=p1"); return null; });
		File text = new File(context.getCacheDir(), "note.txt");
		Files.write(text.toPath(), "no picture".getBytes());
		// A text file passed as the picture is answered with the string 'null', zero sizes and
		// code 91.
		assertEquals("javascript:HBS.Device.selectPictureCallback('null',0,0,91);", pick(page, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text))));

		FileSelectorV2 v2 = (FileSelectorV2) StandInApp.js(page, "_file_selectV2");
		WebSqlTest.bridge(() -> { v2.selectFileV2("{\"reduction\":\"big\"}"); return null; });
		// A non-numeric reduction is answered without any gallery result: idle() alone brings
		// resultCode 99.
		StandInApp.idle();
		assertEquals("javascript:HBS.File.V2.Select.selectPictureCallback({\"resultCode\":99});", StandInApp.lastUrl(page));
		WebSqlTest.bridge(() -> { v2.selectFileV2("{}"); return null; });
		// Unlike V1, a cancelled V2 picker does answer, with resultCode 1.
		assertEquals("javascript:HBS.File.V2.Select.selectPictureCallback({\"resultCode\":1});", pick(page, Activity.RESULT_CANCELED, null));
	}
}
