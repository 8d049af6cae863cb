/*
 * Reads two facts about the running app from the package manager: whether the app is flagged
 * debuggable, and its version name. Both methods look up the context's own package name.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * デバッグＯＫ、バージョン取得<br>
 */
public class LOGUtil {
	
	static final String TAG = "LOGUtil";

	/**
	 * アプリのデバッグ可否判定
	 * @param ctx Context
	 * @return true：デバッグ可　false：リリース状態
	 */
	public static boolean isDebuggable(Context ctx) {
		boolean isDebuggable = false;

		PackageManager manager = ctx.getPackageManager();

		if (manager != null) {
			ApplicationInfo appInfo = null;
			try {
				appInfo = manager.getApplicationInfo(ctx.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "LU0001", e.toString());
				return isDebuggable;
			}
			// The app counts as debuggable only when the FLAG_DEBUGGABLE bit is set. A null
			// package manager or a failed lookup returns false.
			isDebuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
		}

		return isDebuggable;
	}

	/**
	 * バージョン情報取得
	 * @param ctx Context
	 * @return バージョン情報文字列
	 */
	public static String getVersion(Context ctx) {
		// Returns "" when there is no package manager, null when the lookup fails, and versionName
		// otherwise. versionName itself is null if the manifest sets none, so callers must handle
		// both "" and null.
		String version = "";
		PackageManager manager = ctx.getPackageManager();
		
		if (manager != null) {
			PackageInfo packageInfo = null;
			
			try {
				packageInfo = manager.getPackageInfo(ctx.getPackageName(), 0);
				
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "LU0002", e.toString());
				return null;
			}
			version = packageInfo.versionName;
		}
		return version;
	}
	
}
