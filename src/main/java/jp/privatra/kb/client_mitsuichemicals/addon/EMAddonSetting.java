/*
 * Holds URL prefixes; the local-image prefix is picked once, when the class loads, by the running
 * SDK level.
 */
package jp.privatra.kb.client_mitsuichemicals.addon;

import android.os.Build;

public class EMAddonSetting {
	public static final String CONTENT_PROTOCOL = "content://";
	public static String LOCAL_IMAGE_PATH = null;

	static {
		if (Build.VERSION.SDK_INT < 21)
			LOCAL_IMAGE_PATH = "http://kaisaku_local_image/";
		else
			LOCAL_IMAGE_PATH = "http://kaisaku.local.image/";
	}
}
