/*
 * Static helpers for the app-private image folder: they resolve and create the folder, hold the
 * media encryption flag, and delete files in the folder that neither media store still has a
 * record for.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.mediamanager;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

@SuppressWarnings({"unused"})
public class MediaManagerUtil {

	private static final String TAG = "MediaManagerUtil";

	/************************************************************
	 * 定数
	 ************************************************************/
	private static final String IMAGE_DIR_NAME 				= "kaisakuImegeDir";


	public static boolean isMediaEncrypt = false;

	/**
	 * 画像ファイル保存ディレクトリのAbsolutePathを取得する
	 * @param activity Activityオブジェクト
	 * @return ディレクトリのAbsolutePath
	 */
	public static String getImageDirectryPath(Activity activity){

		final File entryPageDir =
				new File(activity.getFilesDir(),IMAGE_DIR_NAME);

		// The folder is created on first use under getFilesDir(), and the same absolute path is
		// returned whether or not it already existed.
		if (!entryPageDir.exists()) {
			entryPageDir.mkdir();
		}

		return entryPageDir.getAbsolutePath();
	}

	/**
	 * 設定値よりメディア暗号化フラグを設定する
	 * @param me 暗号化ステータス
	 */
	public static void setMediaEncrypt(int me){
		// Only the value 1 turns encryption on; 0, 2 or any other value turns it off.
		if(me == 1){
			isMediaEncrypt = true;
		}else{
			isMediaEncrypt = false;
		}
	}

	/**
	 * Cleanup際にkaisakuImegeDirディレクトリ内で、不要な画像ファイルを削除
	 */
	public static void cleanupImageDirectory() {

		try {
			final File entryPageDir =
				new File(KaisakuBrowserActivity.activity.getFilesDir(),IMAGE_DIR_NAME);

			// Each file name becomes the URI the stores use, LOCAL_IMAGE_PATH followed by the
			// name, and the file is deleted only when neither MediaManager nor EditImageManager
			// returns items for it. The result of delete is ignored, and any exception, such as a
			// null store, stops the scan and is logged.
			if (entryPageDir.exists()) {

				File[] list = entryPageDir.listFiles();
		        for (File imageFile : list) {
		            String fileName = imageFile.getName();

		            // ローカル画像ファイルのURI
    				String str = EMAddonSetting.LOCAL_IMAGE_PATH;
    				Uri uri = Uri.parse(str + fileName);

					String[] mDataItems = MediaManager.getInstance().getDataItems(uri);
					if (mDataItems == null) {
						// 拡張メディアマネージャーで保存された画像
						String[] eiDataItems = EditImageManager.getInstance().getDataItems(uri);
						if (eiDataItems == null) {
							// 不要な画像ファイルを削除
		            		imageFile.delete();
						}
					}
		        }
			}

		} catch (Exception e) {
			Log.e(TAG, "MMU0001", e.toString());
		}

	}

}
