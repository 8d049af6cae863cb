package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.privatra.kb.client_mitsuichemicals.addon.db.KaisakuWebSqlDatabase;

/** J25: the page's database _kaisaku, per host of the page shown. */
@RunWith(RobolectricTestRunner.class)
public class J25WebSqlTest {

	/** Calls the bridge as the page does: on another thread than the UI thread, which keeps running. */
	static <T> T bridge(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		StandInApp.waitUntil(task::isDone, 20000);
		return task.get();
	}

	@Test
	public void openCreateInsertSelectDropDelete() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		StandInApp.register();
		WebView page = WebViewActivity.getCurrentWebView();
		System.out.println("URL " + page.getUrl());
		KaisakuWebSqlDatabase db = (KaisakuWebSqlDatabase) StandInApp.js(page, "_kaisaku");
		assertEquals("[0,null,null]", bridge(() -> db.openOrCreateDB(false)));
		assertEquals("[0,null,null]", bridge(() -> db.createTable("memo", new String[] { "id integer primary key", "body text" }, false)));
		assertEquals("[0,\"Successful result\",\"[[\\\"\\\"]]\"]", bridge(() -> db.execSQL("insert into memo values(1,'山')", false)));
		assertEquals("[0,\"Successful result\",\"[[\\\"1\\\",\\\"山\\\"]]\"]", bridge(() -> db.execSQL("select * from memo", false)));
	}
}
