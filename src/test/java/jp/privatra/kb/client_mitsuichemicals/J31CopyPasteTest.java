package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.addon.device.CopyPaste;

/** J31: _copy_paste keeps one text in the app's encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
public class J31CopyPasteTest {

	@Test
	public void copyPasteClear() throws Exception {
		CopyPaste clip = (CopyPaste) StandInApp.js(J25WebSqlTest.page(), "_copy_paste");
		assertEquals(1, (int) J25WebSqlTest.bridge(() -> clip.copy("見積 No.12")));
		assertEquals("見積 No.12", J25WebSqlTest.bridge(clip::paste));
		J25WebSqlTest.bridge(() -> { clip.clear(); return null; });
		assertEquals("", J25WebSqlTest.bridge(clip::paste));
	}
}
