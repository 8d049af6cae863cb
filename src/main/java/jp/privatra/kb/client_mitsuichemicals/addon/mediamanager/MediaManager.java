/*
 * Keeps a SQLite table of image entries keyed by content URI or local path, each with width,
 * height, timestamp, a reference count (flg), photo id and quality, and deletes the image once
 * nothing refers to it. One instance is held statically and bound to the activity last passed to
 * getInstance(Activity). Every method that touches the database calls init() to open the file and
 * create the table if it is missing, then closes the connection in finally, so each call opens it
 * afresh. Counts change through updateSaveCount and updateSaveCountFromEdit. Removal goes through
 * deleteDataWithBinary, which first asks EditImageManager whether the file is still an edit
 * source, then removes the provider entry and file via deletePhotoFile, and only then deletes the
 * row.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.mediamanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class MediaManager
{
	private static final String TAG = "MediaManager";

	/**
	 * Positions in items and in the row arrays returned by getDataItems; the code relies on
	 * filepath being column 0 and flg column 4, which holds because init creates the table from
	 * items in this order.
	 */
	public static final int ITEM_INDEX_FILEPATH = 0;
	public static final int ITEM_INDEX_SIZE_WIDTH = 1;
	public static final int ITEM_INDEX_SIZE_HEIGHT = 2;
	public static final int ITEM_INDEX_TIMESTAMP = 3;
	public static final int ITEM_INDEX_FLG = 4;
	public static final int ITEM_INDEX_PHOTOID = 5;
	public static final int ITEM_INDEX_QUALITRY = 6;

	private static final String DB_NAME = "kaisaku_mobile_plus_mediamanager_db";
	private static final String TABLE_NAME = "kaisaku_mobile_plus_mediamanager_tbl";

	/**
	 * Update and cleanup codes share the values 0, 95 and 99; updateSaveCount returns these as
	 * literals and may pass through a cleanup code from deleteDataWithBinary, so the two sets must
	 * stay equal.
	 */
	static final int UPDATE_RESULT_CODE_SUCCESS = 0;
	static final int UPDATE_RESULT_CODE_USED_IMAGE = 95;
	static final int UPDATE_RESULT_CODE_ERROR = 99;

	static final int CLEANUP_RESULT_CODE_SUCCESS = 0;
	static final int CLEANUP_RESULT_CODE_USED_IMAGE = 95;
	static final int CLEANUP_RESULT_CODE_ERROR = 99;

	/**
	 * Opened by init and closed at the end of each database call; it is not kept open between
	 * calls.
	 */
	private SQLiteDatabase db;
	private Activity activity;
	private static MediaManager mediamanager;

	/**
	 * init creates the columns in this order with no declared types; every insert passes strings,
	 * so flg is stored as text, compared as text in getData(int) and parsed with Integer.parseInt
	 * when counts change.
	 */
	private static final String[] items = {
		"filepath",
		"size_width",
		"size_height",
		"timestamp",
		"flg",
		"photoid",
		"quality"
	};


	/**
	 * 管理しているすべてのファイルとデータを削除する。<br>
	 * <br>
	 * 画像クリーンアップ処理にて使用する
	 */
	public synchronized void clearAllMediaData()
	{
		// Lists every stored key whatever its count; entries still used as edit sources are
		// skipped by deleteDataWithBinary with code 95, which is ignored here, and an exception
		// ends the loop for the remaining entries.
		String[] datas = getData();
		if(datas != null)
		{
			try
			{
				for(int i = 0; i < datas.length; i++)
				{
					deleteDataWithBinary(datas[i]);
				}
			}
			catch (Exception e) {Log.e(TAG,"MM0001", e.toString());}
		}
	}

	/**
	 * 参照数が0のMediaManagerファイルをすべて削除する。<br>
	 * <br>
	 * 画像クリーンアップ処理にて使用する
	 * @return 削除結果map<br>
	 * 削除されたMediaKey(String) / 結果コード(Int)<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_SUCCESS(0) 成功(削除完了)<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_USED_IMAGE(95) 参照数が残っているものがあり、処理を中断した<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_ERROR(99) 異常発生<br>
	 */
	public synchronized HashMap<String, Integer> clearMediaData()
	{
		HashMap<String, Integer> retMap = new HashMap<String, Integer>();

		// Only rows whose flg is "0" are selected; each key maps to its result code so callers can
		// see which entries were kept (95) or failed (99), and if an exception escapes the map
		// holds only the entries processed so far.
		String[] datas = getData(0);
		if(datas != null)
		{
			try
			{
				for(int i = 0; i < datas.length; i++)
				{
					int resultCode = deleteDataWithBinary(datas[i]);
					retMap.put(datas[i], resultCode);
				}
			}
			catch (Exception e) {Log.e(TAG,"MM0002", e.toString());}
		}

		return retMap;
	}


	/**
	 * MediaManagerのインスタンスを生成する
	 * @param inActivity 使用するActivity
	 */
	private MediaManager(Activity inActivity){
		this.activity =inActivity;
	}

	/**
	 * Returns the last instance created, which is null until getInstance(Activity) has run with a
	 * non-null activity.
	 */
	public synchronized static MediaManager getInstance(){
		return mediamanager;
	}

	public synchronized static MediaManager getInstance(Activity activity){
		if(activity != null){
			// Each non-null activity replaces the shared instance, so holders of an earlier
			// instance keep its old activity; a null activity just returns the current one.
			mediamanager = new MediaManager(activity);
		}
		return mediamanager;
	}


	/**
	 * MediaManagerの内部ストレージを参照できるようにする<br>
	 * 通常は各処理の中で呼び出すのが原則とする
	 */
	private void init()
	{
		// Reuses an open connection, which happens when deleteDataWithBinary runs inside
		// updateSaveCount.
		if(db == null || !db.isOpen())
		{
			File dbFile = new File(activity.getFilesDir() + "/" + DB_NAME);
			db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		}
		if(db != null && db.isOpen())
		{
			// count(*) always yields one row, so moveToNext and getString(0) are safe; zero means
			// the table does not exist yet.
			String checkstatement = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"+TABLE_NAME+"'";
			Cursor cur = db.rawQuery(checkstatement, null);
			cur.moveToNext();
			String table_count = cur.getString(0);
			cur.close();
			if(Integer.parseInt(table_count) == 0)
			{
				// Builds, for example, "CREATE TABLE kaisaku_mobile_plus_mediamanager_tbl
				// (filepath,size_width,size_height,timestamp,flg,photoid,quality)".
				StringBuffer bufstatement = new StringBuffer();
				bufstatement.append("CREATE TABLE");
				bufstatement.append(' ');
				bufstatement.append(TABLE_NAME);
				bufstatement.append(' ');
				bufstatement.append('(');
				bufstatement.append(items[0]);
				for(int i = 1; i < items.length; i++)
				{
					bufstatement.append(',');
					bufstatement.append(items[i]);
				}
				bufstatement.append(')');
				db.execSQL(bufstatement.toString());
			}
		}
	}

	/**
	 * 管理すべきデータの内容をすべて取得する<br>
	 * @return String型のファイルパス(ContentProvider URI)群(空の場合は Length = 0)
	 */
	synchronized String[] getData()
	{
		String[] items = new String[0];
		try
		{
			init();
			String statement = "select * from " +TABLE_NAME;
			Cursor cur = db.rawQuery(statement, null);

			ArrayList<String> arrList = new ArrayList<String>();

			while(cur.moveToNext())
			{
				// Column 0 is filepath, so only the keys are collected.
				String str = cur.getString(0);
				arrList.add(str);
			}

			cur.close();
			items = arrList.toArray(new String[0]);

		}
		catch (Exception e)
		{
			// On failure the empty array, not null, is returned, and the connection is closed
			// either way.
			Log.e(TAG,"MM0003", e.toString()); }finally{
				if(db != null && db.isOpen()){
					try{db.close();}catch (Exception e){Log.e(TAG,"MM0004", e.toString());}
				}
			}

		return items;
	}

	/**
	 * 該当する保存枚数(flg)の管理データを取得する<br>
	 * 通常は保存枚数(flg)＝0を取得する<br>
	 * @param flg 取得する保存枚数(Int値)
	 * @return String型のファイルパス(ContentProvider URI)群(空の場合は Length = 0)
	 */
	public synchronized String[] getData(int flg)
	{
		String[] items = new String[0];
		try
		{
			init();
			// The value is quoted to match the text stored by insertData, for example flg 0 gives
			// "where flg = '0'".
			String statement = "select * from " +TABLE_NAME + " where " + MediaManager.items[ITEM_INDEX_FLG] + " = '" + flg + "'";
			Cursor cur = db.rawQuery(statement, null);

			ArrayList<String> arrList = new ArrayList<String>();

			while(cur.moveToNext())
			{
				String str = cur.getString(0);
				arrList.add(str);
			}

			cur.close();
			items = arrList.toArray(new String[0]);

		}
		catch (Exception e)
		{
			Log.e(TAG,"MM0005", e.toString()); }finally{
				if(db != null && db.isOpen()){
					try{db.close();}catch (Exception e){Log.e(TAG,"MM0006", e.toString());}
				}
			}

		return items;
	}

	/**
	 * 管理データをデータベースに挿入する
	 * @param path ContentProviderをKeyにしたColumn(photo._data)の内容
	 * @param w 画像ファイルの横幅
	 * @param h 画像ファイルの縦幅
	 * @param time MediaManagerに処理が加えられた時間
	 * @param flg 未使用(参照数は常に0で登録する)
	 * @param photoid photo._idの値
	 * @param quality 圧縮率(Int)
	 * @return 挿入結果
	 */
	public synchronized boolean insertData(String path, int w, int h, long time, boolean flg, String photoid, int quality)
	{
		boolean isSuccess = true;

		if(path == null || path.length() == 0)
		{
			isSuccess = false;
		}
		else
		{
			try
			{
				init();
				// The reference count is always stored as '0' whatever the flg argument; for path
				// p, 640, 480, time t the row becomes (p, "640", "480", "t", "0", photoid,
				// quality).
				String statement = "INSERT INTO " +TABLE_NAME+ " VALUES(?,?,?,?,'0',?,?)";
				db.execSQL(statement, new Object[]{path, String.valueOf(w), String.valueOf(h), String.valueOf(time), String.valueOf(photoid), String.valueOf(quality)});
			}
			catch (Exception e)
			{
				Log.e(TAG,"MM0007", e.toString());
				isSuccess = false;
			}
			finally
			{
				if(db != null && db.isOpen())
				{
					try{db.close();}
					catch (Exception e)
					{
						Log.e(TAG,"MM0008", e.toString());
					}
				}
			}
		}

		return isSuccess;
	}

	/**
	 * 指定したファイル情報をId/Key(ContentProvider URI)として保存しているファイルとデータを削除する。<br>
	 * @param path ファイルキー値(ContentProvider URI)
	 * @return 削除結果<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_SUCCESS(0) 成功(削除完了)<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_USED_IMAGE(95) 参照元ファイルとして使用中のため、処理を中断した<br>
	 * 		MediaManager.CLEANUP_RESULT_CODE_ERROR(99) 異常発生<br>
	 */
	public synchronized int deleteDataWithBinary(String path)
	{
		int retCode = CLEANUP_RESULT_CODE_SUCCESS;
		if(path == null || path.length() == 0)
		{
			retCode = CLEANUP_RESULT_CODE_ERROR;
			Log.e(TAG,"MM0015", ("path is " + path));
			return retCode;
		}

		//参照元ファイルとして使用中かチェックする.
		EditImageManager manager = EditImageManager.getInstance(activity);
		if(manager.isReferOriginalFile(path)){
			retCode = CLEANUP_RESULT_CODE_USED_IMAGE;
			return retCode;
		}

		try
		{
			init();
			// The row is removed only after the file deletion succeeds; on failure it stays, so a
			// later cleanup pass finds it again.
			boolean result = deletePhotoFile(Uri.parse(path));
			if(result == true){
				String statement = "delete from " +TABLE_NAME+ " where " +items[0]+ " = ?";
				db.execSQL(statement, new Object[]{path});
			}else{
				//削除失敗
				Log.e(TAG,"MM0017", "deletePhotoFile error");
				retCode = CLEANUP_RESULT_CODE_ERROR;
			}
		}
		catch (SQLException e) {Log.e(TAG,"MM0016", e.toString());retCode = CLEANUP_RESULT_CODE_ERROR;}
		catch (Exception e)
		{
			Log.e(TAG,"MM0009", e.toString());
			retCode = CLEANUP_RESULT_CODE_ERROR;
		}finally{
			if(db != null && db.isOpen())
			{
				// Closing here also closes the connection updateSaveCount had open when it calls
				// this method; that caller's finally then finds db already closed.
				try{db.close();}catch (Exception e){Log.e(TAG,"MM0010", e.toString());}
			}
		}

		return retCode;
	}

	/**
	 * MediaManagerを使用することで存在しているコンテンツの参照数を増減する<br>
	 * @param path 		該当コンテンツのContentProvider URI
	 * @param isInsert 	true = 増加 / false = 減少
	 * @return 処理結果<br>
	 * 		MediaManager.UPDATE_RESULT_CODE_SUCCESS(0) 成功(削除完了)<br>
	 * 		MediaManager.UPDATE_RESULT_CODE_USED_IMAGE(95) 参照数が残っているものがあり、処理を中断した<br>
	 * 		MediaManager.UPDATE_RESULT_CODE_ERROR(99) 異常発生<br>
	 */
	public synchronized int updateSaveCount(String path, boolean isInsert)
	{
		int retCode = 0;
		if(path == null || path.length() == 0)
		{
			retCode = 99;
			Log.e(TAG,"MM0018", "path = " + path);
		}
		else
		{
			try
			{
				init();

				String sql = "select * from " +TABLE_NAME+ " where " +items[0]+ " = ?";
				Cursor cur = db.rawQuery(sql, new String[]{path});

				ArrayList<String> strList = new ArrayList<String>();
				// With no matching row strList stays empty, nothing is changed and 0 is returned.
				if(cur.getCount()>0) {
					cur.moveToFirst();
					for(int i = 0; i < cur.getColumnCount(); i++) {
						String str = cur.getString(i);
						strList.add(str);
					}
				}

				if(!strList.isEmpty())
				{
					String[] items = strList.toArray(new String[0]);

					int num = 0;	//+1 or -1(参照数で加える値)
					if(isInsert){
						num = 1;
					}else{
						num = -1;
					}

					// Worked numbers: stored "1" and isInsert false gives 0, which is written and
					// then deletion is considered; stored "0" decremented gives -1, which is not
					// written but deletion is still attempted; stored "2" incremented gives 3,
					// written only.
					int imgCount = Integer.parseInt(items[ITEM_INDEX_FLG]) + num;

					if(imgCount >= 0)	//参照数が0以上の場合、参照数を更新する.
					{
						// db is still open from the first init, so this only rechecks the table.
						init();
						String statement = "update " +TABLE_NAME+ " set flg=? where filepath=?";
						db.execSQL(statement, new Object[]{String.valueOf(imgCount), path});
					}
					// At exactly 0 both branches run: the row is first set to 0, then deleted if
					// the file is not an edit source; with 95 the row stays at 0, where
					// clearMediaData will find it later.
					if(imgCount <= 0)	//参照数が0以下の場合、ファイルを削除する.
					{
						//参照元ファイルとして使用中かチェックする.
						EditImageManager manager = EditImageManager.getInstance(activity);
						if(manager.isReferOriginalFile(path)){
							retCode = 95;
						}
						else
						{
							//ファイルの削除も含まれる.
							retCode = deleteDataWithBinary(path);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG,"MM0011", ("throw " + e.toString()));
				retCode = 99;
			}
			finally
			{
				if(db != null && db.isOpen())
				{
					try{db.close();}
					catch (Exception e)
					{
						Log.e(TAG,"MM0012", e.toString());
					}
				}
			}
		}
		return retCode;
	}

	/**
	 * MediaManagerを使用することで存在しているコンテンツの参照数を増減する<br>
	 * <br>
	 * 編集画面からの呼び出しの場合、返戻がfalseのときは、そのままMediaManagerへのファイル作成も停止すること<br>
	 * @param path 		該当コンテンツのContentProvider URI
	 * @param isInsert 	true = 増加 / false = 減少
	 * @return true(更新成功) / false(更新失敗)
	 */
	public synchronized boolean updateSaveCountFromEdit(String path, boolean isInsert)
	{
		boolean retCode = false;
		if(path == null || path.length() == 0)
		{
			retCode = false;
		}
		else
		{
			try
			{
				init();

				String sql = "select * from " +TABLE_NAME+ " where " +items[0]+ " = ?";
				Cursor cur = db.rawQuery(sql, new String[]{path});

				ArrayList<String> strList = new ArrayList<String>();
				if(cur.getCount()>0) {
					cur.moveToFirst();
					for(int i = 0; i < cur.getColumnCount(); i++) {
						String str = cur.getString(i);
						strList.add(str);
					}
				}

				if(!strList.isEmpty())
				{
					String[] items = strList.toArray(new String[0]);

					int num = 0;	//+1 or -1(参照数で加える値)
					if(isInsert){
						num = 1;
					}else{
						num = -1;
					}

					// Unlike updateSaveCount this never deletes; a count that would fall below 0
					// is not stored, yet true is still returned.
					int imgCount = Integer.parseInt(items[ITEM_INDEX_FLG]) + num;
					if(imgCount >= 0)
					{
						init();
						String statement = "update " +TABLE_NAME+ " set flg=? where filepath=?";
						db.execSQL(statement, new Object[]{String.valueOf(imgCount), path});
					}
					// True whenever a row exists; false for an empty path, a missing row or an
					// exception.
					retCode = true;		//参照数レコードが取得できた場合、true(更新成功)
				}
			}
			catch (Exception e) {Log.e(TAG,"MM0013", ("throw " + e.toString()));retCode = false;
			}finally{
				if(db != null && db.isOpen()){try{db.close();}catch (Exception e){Log.e(TAG,"MM0014", e.toString());}}
			}
		}
		return retCode;
	}

	/**
	 * URIをKEY値に指定し,そのMetaInfo(サイズなど)を取得する
	 * <br>
	 * @param inUri Key値
	 * @return MetaInfo(itemsに記載の配列)
	 */
	public synchronized String[] getDataItems(Uri inUri){

		String[] ret = null;

		if(inUri == null)
		{
			return ret;
		}
		if(inUri.toString() == null || inUri.toString().length() == 0)
		{
			return ret;
		}

		try{

			init();
			String sql = "select * from " +TABLE_NAME+ " where " +items[0]+ " = ?";

			Cursor cur = db.rawQuery(sql, new String[]{inUri.toString()});

			ArrayList<String> strList = new ArrayList<String>();

			// If no row matches, moveToNext returns false and reading a column throws, so the
			// exception is logged and null is returned; on a match all seven columns come back as
			// strings, indexed by the ITEM_INDEX constants.
			if(cur != null){
				cur.moveToNext();
				for(int i = 0; i < cur.getColumnCount(); i++)
				{
					String str = cur.getString(i);
					strList.add(str);
				}
				ret = strList.toArray(new String[0]);
				cur.close();
			}
		}
		catch (Exception e) {Log.e(TAG,"MM0013", e.toString());}
		finally{
			if(db != null && db.isOpen()){
				try{db.close();}catch (Exception e){Log.e(TAG,"MM0014", e.toString());}
			}
		}

		return ret;
	}

	/**
	 * ContentProviderURIから、ファイルのフルパスを取得するメソッド
	 * <br>
	 * @param inUri 対象ContentProviderURI
	 * @param activity 実行しているアプリのActivity
	 * @return ファイルのフルパス
	 */
	private static String getPhotoFileName(Uri inUri, Activity activity)
	{
		return getPhotoInfo(inUri, "_data", activity);
	}

	/**
	 * ContentProviderURIから、photo_idを取得するメソッド
	 * <br>
	 * @param inUri 対象ContentProviderURI
	 * @param activity 実行しているアプリのActivity
	 * @return photoID
	 */
	private static String getPhotoID(Uri inUri, Activity activity)
	{
		return getPhotoInfo(inUri, "_id", activity);
	}

	/**
	 * ContentProviderURIの正当性を確認するメソッド
	 * <br>
	 * @param inUri 対象ContentProviderURI
	 * @param activity 実行しているアプリのActivity
	 * @return true 正当取得(ファイルが存在し、サイズが0ではない) / false エラー(取得出来なかった)
	 */
	private boolean isValidURI(Uri inUri, Activity activity){
		boolean ret = false;

		String fileFullPath = getPhotoFileName(inUri, activity);
		// getPhotoFileName returns "" on every failure, so an empty string means unresolved;
		// File.length() is 0 for a missing file, so missing and empty files both give false.
		if(0 < fileFullPath.length()){
			File file = new File(fileFullPath);
			if(0 < file.length()){
				ret = true;
			}
		}

		return ret;
	}

	private static String getPhotoInfo(Uri inUri, String columnName, Activity activity)
	{
		if(inUri == null) return "";
		String uri = inUri.toString();

		String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
		String contentProtocol = "content://";

		// Three forms: LOCAL_IMAGE_PATH followed by a content URI has the prefix stripped and is
		// queried; LOCAL_IMAGE_PATH followed by a file name, when _data is asked for, maps
		// straight to a path in the image directory without a query; anything else is queried as
		// given.
		if(uri != null)
		{
			if(uri.toLowerCase().startsWith(localImagePath + contentProtocol))
			{
				inUri = Uri.parse(uri.substring(localImagePath.length()));
			}
			else if(columnName.equals("_data") && uri.toLowerCase().startsWith(localImagePath))
			{
				String fileName = uri.substring(localImagePath.length());
				return MediaManagerUtil.getImageDirectryPath(activity) + "/"+ fileName;
			}
		}

		// The resolver comes from KaisakuBrowserActivity.activity, not from the activity argument.
		ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
		if(cr == null) return "";

		Cursor mCursor = cr.query(inUri, null, null, null, null);
		if(mCursor == null) return "";
		try {
			// Every failure (no row, missing column, null or empty value) yields "", so callers
			// test length rather than null.
			if(!mCursor.moveToFirst()) return "";

			int idx = mCursor.getColumnIndex(columnName);

			if(idx == -1) return "";

			String retStr = mCursor.getString(idx);

			if(retStr == null || retStr.length() <= 0) return "";

			return retStr;
		} finally {
			mCursor.close();
		}
	}

	private boolean deletePhotoFile(Uri inUri)
	{
		boolean retVal = false;
		if(inUri == null) return retVal;
		// The path is resolved before the provider entry is deleted, because afterwards the _data
		// query would find nothing.
		String fileFullPath = getPhotoFileName(inUri, activity);
		String uriString = inUri.toString();

		String localImagePath = EMAddonSetting.LOCAL_IMAGE_PATH;
		String contentProtocol = "content://";

		Uri delUri = inUri;
		if(uriString != null)
		{
			if(uriString.toLowerCase().startsWith(localImagePath + contentProtocol))
			{
				delUri = Uri.parse(uriString.substring(localImagePath.length()));
			}
			else if(uriString.toLowerCase().startsWith(localImagePath))
			{
				// A plain local image file has no provider entry, so only the file itself is
				// removed below.
				delUri = null;
			}
		}

		if(delUri != null)
		{
			activity.getContentResolver().delete(delUri, "", null);
		}

		File file = new File(fileFullPath);
		if(file != null)
		{
			if(file.exists())
			{
				boolean isSuccess = file.delete();
				if(isSuccess)
				{
					retVal = true;
				}
			}
			else
			{
				// A missing file counts as success, including when the path could not be resolved
				// and fileFullPath is "", so the caller still deletes the row.
				retVal = true;
			}
		}
		return retVal;
	}
}
