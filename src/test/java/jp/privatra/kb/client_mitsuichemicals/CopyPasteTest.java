/*
 * Checks the _copy_paste bridge round trip: copy() returns 1, paste() returns the stored text, and
 * after clear() paste() returns an empty string rather than null. Every call goes through
 * WebSqlTest.bridge, as a call from the page would.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.addon.device.CopyPaste;

/** _copy_paste keeps one text in the app's encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
public class CopyPasteTest {

	@Test
	public void copyPasteClear() throws Exception {
		CopyPaste clip = (CopyPaste) StandInApp.js(WebSqlTest.page(), "_copy_paste");
		assertEquals(1, (int) WebSqlTest.bridge(() -> clip.copy("見積 No.12")));
		assertEquals("見積 No.12", WebSqlTest.bridge(clip::paste));
		WebSqlTest.bridge(() -> { clip.clear(); return null; });
		assertEquals("", WebSqlTest.bridge(clip::paste));
	}
}
