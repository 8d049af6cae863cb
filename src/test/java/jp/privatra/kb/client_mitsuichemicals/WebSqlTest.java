/*
 * Tests the _kaisaku database bridge as a page would use it. page() registers through StandInApp
 * and returns the current web view, and bridge() runs each call on a new thread while the test
 * thread keeps pumping the main looper. Synchronous results are JSON array strings of code,
 * message and data, compared exactly. Asynchronous calls answer instead by loading a javascript:
 * URL into the page.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.privatra.kb.client_mitsuichemicals.addon.db.KaisakuWebSqlDatabase;

/** The page's database _kaisaku, one file per host of the page shown. */
@RunWith(RobolectricTestRunner.class)
public class WebSqlTest {

	/** The entry page open after registration. */
	static WebView page() {
		StandInApp.register();
		return WebViewActivity.getCurrentWebView();
	}

	/** Calls the bridge as the page does: off the UI thread, which keeps running meanwhile. */
	static <T> T bridge(Callable<T> call) throws Exception {
		// The FutureTask carries the result or the exception back; task.get() rethrows a failure
		// wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Waiting through waitUntil instead of blocking on task.get() keeps the main looper
		// running, so a bridge call that needs the UI thread can still finish.
		StandInApp.waitUntil(task::isDone, 20000);
		return task.get();
	}

	@Test
	public void openCreateInsertSelectDropDelete() throws Exception {
		WebView page = page();
		KaisakuWebSqlDatabase db = (KaisakuWebSqlDatabase) StandInApp.js(page, "_kaisaku");
		File file = new File(page.getContext().getFilesDir(), "HBS_DB/127.0.0.1");
		assertEquals("[0,null,null]", bridge(() -> db.openOrCreateDB(false)));
		assertEquals("[0,null,null]", bridge(() -> db.createTable("memo", new String[] { "id integer primary key", "body text" }, false)));
		// The data element is itself JSON text, hence the escaped quotes. An insert answers one
		// row holding a single empty cell.
		assertEquals("[0,\"Successful result\",\"[[\\\"\\\"]]\"]", bridge(() -> db.execSQL("insert into memo values(1,'山')", false)));
		assertEquals("[0,\"Successful result\",\"[[\\\"1\\\",\\\"山\\\"]]\"]", bridge(() -> db.execSQL("select * from memo", false)));
		assertEquals("[0,\"Successful result\",null]", bridge(() -> db.dropTable("memo", false)));
		// The file must exist at this point so that its absence after deleteDB proves the
		// deletion.
		assertTrue(file.exists());
		// asynchronous: the answer comes through HBS.DB.<name>KBCallBack
		assertEquals("[0,\"\",null]", bridge(() -> db.deleteDB(true)));
		// The test waits for any javascript: load, then requires it to be the delete callback
		// carrying the result.
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).startsWith("javascript:"), 10000);
		assertEquals("javascript:HBS.DB.deleteDBKBCallBack('[0,null,null]');", StandInApp.lastUrl(page));
		assertFalse(file.exists());
	}

	@Test
	public void badStatementsAnswerTheirErrorCode() throws Exception {
		WebView page = page();
		KaisakuWebSqlDatabase db = (KaisakuWebSqlDatabase) StandInApp.js(page, "_kaisaku");
		bridge(() -> db.openOrCreateDB(false));
		bridge(() -> db.execSQL("create table t(id integer primary key)", false));
		bridge(() -> db.execSQL("insert into t values(1)", false));
		// An empty column list, a null table name and a null statement all give code 21 with this
		// message.
		String misuse = "[21,\"Library used incorrectly\",\"\"]";
		assertEquals(misuse, bridge(() -> db.createTable("u", new String[0], false)));
		assertEquals(misuse, bridge(() -> db.dropTable(null, false)));
		assertEquals(misuse, bridge(() -> db.execSQL(null, false)));
		// Inserting id 1 a second time breaks the primary key, which gives code 19.
		assertEquals("[19,\"Abort due to constraint violation\",\"\"]", bridge(() -> db.execSQL("insert into t values(1)", false)));
		String error = "[1,\"SQL error or missing database\",\"\"]";
		assertEquals(error, bridge(() -> db.execSQL("select * from nothing", false)));
		// After closeDB, a valid statement fails with the same general code 1 as an unknown table.
		assertEquals("[0,\"\",null]", bridge(() -> db.closeDB(false)));
		assertEquals(error, bridge(() -> db.execSQL("select * from t", false)));
	}
}
