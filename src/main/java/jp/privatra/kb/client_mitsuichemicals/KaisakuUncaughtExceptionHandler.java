/*
 * On an uncaught throwable, logs the exception with a formatted stack trace and cleans the image
 * directory. It then passes the throwable on to the default handler that was captured when this
 * class was initialized.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;

import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

class KaisakuUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	static final String TAG = "KaisakuUncaughtExceptionHandler";
	private static Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler;
	private Activity activity = null;

	private static final String NEW_LINE = "\r\n";

	static {
		// Captured once in the static initializer, before any instance exists, so the saved
		// handler is the one that was in place at that point.
		savedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public KaisakuUncaughtExceptionHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			outputErrorLog(ex);

			// アプリケーション終了時にデータ保存ディレクトリ内のクリーンナップを行う
			MediaManagerUtil.cleanupImageDirectory();

		} catch (Exception e) {
			Log.e(TAG, "KUEH0002", e.toString());
		}
		savedUncaughtExceptionHandler.uncaughtException(thread, ex);
	}

	public void outputErrorLog(Throwable ex) {
		String msg = ex.toString() + NEW_LINE;
		StackTraceElement[] ary = ex.getStackTrace();
		for (int i = 0; i < ary.length; i++) {
			// Each frame is written as four spaces, "at Class#method(line)" and CRLF, for example
			// "    at a.B#run(42)".
			msg += "    at " + ary[i].getClassName() + "#" + ary[i].getMethodName() + "(" + ary[i].getLineNumber() + ")" + NEW_LINE;
		}

		Log.e(TAG, "KUEH0001", msg);
	}
}
