/*
 * Follows one stored photo through the _kaisaku_mm bridge from its listing to its removal. A
 * picture is first picked through _file_selectV2 with reduction 200, so that an image file exists.
 * Then get, update and cleanup are called as the page would call them, and each reply is read back
 * as the javascript: URL the app loads into the page. A use count of 1 keeps the image through
 * cleanup, and dropping it to 0 deletes both the record and the file.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerIF;
import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;

/** _kaisaku_mm lists the stored photos, counts their uses and cleans up the unused ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaManagerTest {

	/** Calls the media manager as the page does and returns its callback. */
	static String call(WebView page, Runnable call) throws Exception {
		// Calls through WebSqlTest.bridge, then lets queued work run, so lastUrl holds this call's
		// callback rather than an earlier one.
		WebSqlTest.bridge(() -> { call.run(); return null; });
		StandInApp.idle();
		return StandInApp.lastUrl(page);
	}

	@Test
	public void listCountCleanUp() throws Exception {
		WebView page = WebSqlTest.page();
		FileSelectorV2 selector = (FileSelectorV2) StandInApp.js(page, "_file_selectV2");
		WebSqlTest.bridge(() -> { selector.selectFileV2("{\"reduction\":200,\"name\":\"p1\"}"); return null; });
		// The regex pulls imgUrl out of the selector's JSON callback, and the replace undoes
		// JSON's escaped slashes.
		String url = FileTest.pick(page, Activity.RESULT_OK, new Intent().setData(FileTest.picture(page.getContext())))
				.replaceAll(".*\"imgUrl\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
		// Only the last path segment of the URL is kept and looked up in the media manager's image
		// directory.
		File file = new File(MediaManagerUtil.getImageDirectryPath(WebViewActivity.activity), url.substring(url.lastIndexOf('/') + 1));
		assertTrue(file.exists());

		MediaManagerIF mm = (MediaManagerIF) StandInApp.js(page, "_kaisaku_mm");
		// Expected start of the single item, with slashes escaped again as the reply writes them;
		// takeTime varies, so it is left open.
		String item = "{\"url\":\"" + url.replace("/", "\\/") + "\",\"width\":200,\"height\":150,\"takeTime\":";
		String got = call(page, () -> mm.get("{}"));
		// \Q...\E quotes the item literally and \d+ accepts any takeTime; saveCount 0 with an
		// empty originalImageUrl is the state of the freshly picked photo.
		assertTrue(got, got.matches("javascript:HBS\\.MediaManager\\.getResultCallBackFnc\\(\\[\\Q" + item + "\\E\\d+,\"saveCount\":0,\"originalImageUrl\":\"\"\\}\\]\\);"));
		assertEquals("javascript:HBS.MediaManager.updateResultCallBackFnc({\"resultCode\":0});", call(page, () -> mm.update("{\"url\":\"" + url + "\",\"flg\":true}")));
		assertTrue(call(page, () -> mm.get("{\"url\":\"" + url + "\"}")).contains("\"saveCount\":1,"));
		// in use: kept
		assertEquals("javascript:HBS.MediaManager.cleanupResultCallBackFnc([]);", call(page, mm::cleanup));
		// the last use dropped: deleted with its file
		assertEquals("javascript:HBS.MediaManager.updateResultCallBackFnc({\"resultCode\":0});", call(page, () -> mm.update("{\"url\":\"" + url + "\",\"flg\":false}")));
		// The update with flg false took the count from 1 to 0, and the file was deleted at once,
		// without a cleanup call.
		assertFalse(file.exists());
		assertEquals("javascript:HBS.MediaManager.getResultCallBackFnc([]);", call(page, () -> mm.get("{}")));
		// bad parameters
		assertEquals("javascript:HBS.MediaManager.updateResultCallBackFnc({\"resultCode\":99});", call(page, () -> mm.update("{\"url\":\"" + url + "\"}")));
	}
}
