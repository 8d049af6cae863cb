/*
 * Keeps a small SQLite table of edited images keyed by their URI string, and deletes image files
 * together with their rows. Each row holds the size, timestamp, a use count in the flg column,
 * photo id, quality and the URI of the unedited source. One shared instance is built from an
 * activity, and every data method calls init() to open the database file and create the table if
 * needed, runs its query, then closes the database in finally, so no connection survives between
 * calls. updateSaveCount raises or lowers the use count, removes the row and file through
 * deleteDataWithBinary when the count reaches zero, and passes the change on to MediaManager for
 * the source image. File deletion resolves the URI to a disk path through getPhotoInfo, which
 * either maps app-local paths to the image directory or asks the content resolver.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.mediamanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.privatra.kb.client_mitsuichemicals.KaisakuBrowserActivity;
import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

public class EditImageManager {
	private static final String	TAG					= "EditImageManager";

	/**
	 * Returned by deleteDataWithBinary and updateSaveCount: 0 means the row was updated or
	 * removed, and 99 means an error was logged.
	 */
	static final int	UPDATE_RESULT_CODE_SUCCESS	= 0;
	static final int	UPDATE_RESULT_CODE_ERROR	= 99;
	static final int	CLEANUP_RESULT_CODE_SUCCESS	= 0;
	static final int	CLEANUP_RESULT_CODE_ERROR	= 99;
	static final int	CLEANUP_RESULT_CODE_USED_IMAGE	= 95;
	/**
	 * Returned by updateSaveCount when the path has no row in the table, so callers can tell it
	 * apart from both success and error.
	 */
	public static final int	UPDATE_RESULT_CODE_EMPTY	= -99;

    /**
     * Single shared instance; stays null until getInstance(Activity) is called with a non-null
     * activity.
     */
    private static EditImageManager editImageManager;

    /**
     * Opened by init() at the start of each data method and closed again in that method's finally
     * block.
     */
    private SQLiteDatabase db;
    private Activity activity;

    // メディア情報DB関連
    private static final String DB_NAME = "kaisaku_mobile_plus_editimagemanager_db";
    private static final String TABLE_NAME = "kaisaku_mobile_plus_editimage_tbl";
    /**
     * Column names in table order; init() builds CREATE TABLE from this array, so select * returns
     * columns in this order and the ITEM_INDEX constants below can index a fetched row directly.
     */
    private static final String[] items = {
        "filepath", "size_width", "size_height", "timestamp", "flg",
        "photoid", "quality", "org_filepath"};
    // items内のカラム取得順のインデックス
    public static final int ITEM_INDEX_FILEPATH = 0;
    public static final int ITEM_INDEX_SIZE_WIDTH = 1;
    public static final int ITEM_INDEX_SIZE_HEIGHT = 2;
    public static final int ITEM_INDEX_TIMESTAMP = 3;
    /**
     * The flg column holds a use count as text: insertData writes '0', and updateSaveCount
     * rewrites it as String.valueOf of the new count.
     */
    public static final int ITEM_INDEX_FLG = 4;
    public static final int ITEM_INDEX_PHOTOID = 5;
    public static final int ITEM_INDEX_QUALITRY = 6;
    public static final int ITEM_INDEX_ORG_FILEPATH = 7;

    /**
     * DBに保存されている全てのメディア情報を削除する.
     */
    public synchronized void clearAllMediaData() {
        // 全レコードを抽出する
        String[] data = getData();

        // getData() has already closed the database, so each deleteDataWithBinary call reopens it
        // and closes it again for its own row.
        if (data != null) {
            try {
                // 上記レコードを画像ファイルごと削除する
                for (int i = 0; i < data.length; i++) {
                    // A file or row that cannot be removed gives an error code here rather than an
                    // exception, so the loop goes on to the next record.
                    deleteDataWithBinary(data[i]);
                }
            } catch (Exception e) {
                Log.e(TAG, "EIM0001", e.toString());
            }
        }
    }

    /**
     * DBに保存されているFLG=0のメディア情報を画像ファイルごと削除し、ファイルパスごとの結果を返す.
     */
    public synchronized HashMap<String, Integer> clearMediaData() {
        // Maps each file path to 0 when the file and row were deleted, or to 99 when they were
        // not; the map is empty when no row has a count of 0 or the query failed.
        HashMap<String, Integer> clearList = new HashMap<String, Integer>();
        // FLG=0のレコードを抽出する
        String[] data = getData(0);

        if (data != null) {
            try {
                // 上記レコードを画像ファイルごと削除する
                for (int i = 0; i < data.length; i++) {
                    int clearStatus = deleteDataWithBinary(data[i]);
                    clearList.put(data[i], clearStatus);
                }
            } catch (Exception e) {
                Log.e(TAG, "EIM0002", e.toString());
            }
        }
        return clearList;
    }

    /**
     * コンストラクタ.
     * @param  activity   アクティビティのインスタンス
     */
    private EditImageManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * インスタンスを返す.<br>
     * @return インスタンス
     */
    public static synchronized EditImageManager getInstance() {
        // Returns null until the other overload has been called with an activity.
        return editImageManager;
    }

    /**
     * インスタンスを取得する.<br>
     * インスタンスを生成する
     * @param  activity   アクティビティのインスタンス
     * @return インスタンス
     */
    public static synchronized EditImageManager getInstance(Activity activity) {
        // A null activity keeps the current instance; a non-null one always builds a new instance,
        // so later calls use the newest activity.
        if(activity != null){
            editImageManager = new EditImageManager(activity);
        }
        return editImageManager;
    }
    
    /**
     * DBの初期化
     */
    private void init(){
        // DBの接続
        if (null == db || !db.isOpen()) {
            // The database file sits in the activity's files directory and is created there if it
            // does not exist.
            File file = new File(activity.getFilesDir() + "/" + DB_NAME);
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }

        // テーブルのチェック
        if (null != db && db.isOpen()) {
            // Counts tables with this name in sqlite_master; a count of 0 means the table must be
            // created, which happens on first use of a new database file.
            String checkstatement = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + TABLE_NAME + "'";

            // SQLの実行
            Cursor cursor = db.rawQuery(checkstatement, null);
            // An aggregate count without GROUP BY returns exactly one row, so this move lands on
            // the count.
            cursor.moveToNext();
            String table_count = cursor.getString(0);
            cursor.close();

            if (Integer.parseInt(table_count) == 0) {
                StringBuffer bufstatement = new StringBuffer();

                bufstatement.append("CREATE TABLE");
                bufstatement.append(' ');
                bufstatement.append(TABLE_NAME);
                bufstatement.append(' ');
                bufstatement.append('(');
                bufstatement.append(EditImageManager.items[EditImageManager.ITEM_INDEX_FILEPATH]);
                // Starts after the first column so commas go only between names, giving CREATE
                // TABLE <table> (filepath,size_width,...,org_filepath) with no declared column
                // types.
                for (int i=ITEM_INDEX_FILEPATH+1;i<EditImageManager.items.length;++i) {
                    bufstatement.append(',');
                    bufstatement.append(EditImageManager.items[i]);
                }
                bufstatement.append(')');

                // SQLの実行
                db.execSQL(bufstatement.toString());
            }
        }
    }
    
    /**
     * 全メディア情報ファイルパスリストを取得する.
     */
    synchronized String[] getData() {
        // Returns the filepath of every row, or an empty array when the query fails; the result is
        // not null on either path.
        String[] dataItems = null;

        try {
            init();
            String statement = "select * from " + TABLE_NAME;
            Cursor cursor = db.rawQuery(statement, null);
            ArrayList<String> list = new ArrayList<String>();
            while (cursor.moveToNext()) {
                // Column 0 is filepath because init() fixes the column order.
                list.add(cursor.getString(0));
            }
            cursor.close();
            dataItems = list.toArray(new String[]{});
        } catch (Exception e) {
            Log.e(TAG, "EIM0003", e.toString());
            dataItems = new String[]{};
        } finally {
            // DBの切断
            if (null != db && db.isOpen()) {
                try {
                    // After this close, any later database use must go through init() again.
                    db.close();
                } catch (Exception e) {
                    Log.e(TAG, "EIM0004", e.toString());
                }
            }
        }

        return dataItems;
    }

    /**
     * FLGの情報を元にファイルパスリストを取得する.
     * @param  flg データの抽出の際に使用するフラグ
     */
    public synchronized String[] getData(int flg) {
        // Works like getData() but keeps only rows whose flg text equals the number; for example,
        // getData(0) matches inserted rows whose count was never raised.
        String[] dataItems = null;

        try {
            init();
            String statement = "select * from " + TABLE_NAME + " where " +
                    items[EditImageManager.ITEM_INDEX_FLG] + " = '" + flg + "'";
            Cursor cursor = db.rawQuery(statement, null);
            ArrayList<String> list = new ArrayList<String>();
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
            dataItems = list.toArray(new String[]{});
        } catch (Exception e) {
            Log.e(TAG, "EIM0005", e.toString());
            dataItems = new String[]{};
        } finally {
            // DBの切断
            if (null != db && db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e) {
                    Log.e(TAG, "EIM0006", e.toString());
                }
            }
        }

        return dataItems;
    }

    /**
     * メディア情報をDBに追加する.
     * @param  filePath Uriのファイルパス
     * @param  sizeWidth 画像のオリジナルの幅
     * @param  sizeHight 画像のオリジナルの高さ
     * @param  timestamp タイムスタンプ
     * @param  photoId 画像識別ID
     * @param  quality 画像の圧縮品質
     * @param  orgFilePath 加工前ファイルパス
     */
    public synchronized boolean insertData(String filePath, int sizeWidth, int sizeHight, long timestamp, boolean flg, String photoId, int quality, String orgFilePath) {
        // Returns true only when the insert ran without an exception; a null or empty path inserts
        // nothing and returns false.
        boolean result = false;

        if (null != filePath && 0 != filePath.length()) {
            try {
                init();
                // The flg value is written as the literal '0', so each new row starts with a use
                // count of zero.
                String statement = "INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,'0',?,?,?)";
                // All values are bound as strings through String.valueOf, which matches the text
                // comparisons made by the other queries.
                db.execSQL(statement, new Object[]{filePath, String.valueOf(sizeWidth), String.valueOf(sizeHight),
                        String.valueOf(timestamp), String.valueOf(photoId), String.valueOf(quality),
                        String.valueOf(orgFilePath)});
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "EIM0007", e.toString());
            } finally {
                // DBの切断
                if (null != db && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "EIM0008", e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uriの表す画像情報をDBから削除する.
     * @param  filePath Uriのファイルパス
     */
    public synchronized int deleteDataWithBinary(String filePath) {
        // Stays 99 unless the image file was deleted and the delete statement ran; the row is kept
        // when the file cannot be removed.
        int result = UPDATE_RESULT_CODE_ERROR;

        if (null != filePath && 0 != filePath.length()) {
            try {
                init();
                // The stored path is a URI string; parsing it lets deletePhotoFile work out both
                // the content URI and the disk path.
                Uri uri = Uri.parse(filePath);
                if (deletePhotoFile(uri)){
                    String statement = "delete from " + TABLE_NAME + " where " +
                            items[ITEM_INDEX_FILEPATH] + " = ?";
                    db.execSQL(statement, new Object[]{filePath});
                    result = UPDATE_RESULT_CODE_SUCCESS;
                }else{
                    Log.e(TAG, "EIM0019", "deletePhotoFile error");
                }
            }catch (SQLException e) {
                Log.e(TAG, "EIM0018", e.toString());
            }catch (Exception e) {
                Log.e(TAG, "EIM0009", e.toString());
            } finally {
                // DBの切断
                if (null != db && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "EIM0010", e.toString());
                    }
                }
            }
        } else {
            Log.e(TAG, "EIM0017", "path is " + filePath);
        }

        return result;
    }

    /**
     * ファイルパスがDB内に存在すればFLGを更新する
     * @param  path ファイルパス
     * @param increaseFlg 呼び出し元が追加系のフラグであるかどうかの指定を行う
     */
    public synchronized int updateSaveCount(String path, boolean increaseFlg) {
        // Returns 0 on success, 99 on error, or -99 when the path has no row; when a source image
        // is recorded, it returns whatever MediaManager.updateSaveCount returns for that image.
        int result = UPDATE_RESULT_CODE_ERROR;

        if (null != path && 0 != path.length()) {
            try {
                String[] reSetData = null;
                init();
                String statement = "select * from " + EditImageManager.TABLE_NAME + " where " +
                        items[EditImageManager.ITEM_INDEX_FILEPATH] + " = ?";
                Cursor cursor = db.rawQuery(statement, new String[]{path});
                ArrayList<String> list = new ArrayList<String>();
                // Only the first matching row is read, and its columns come back in items order,
                // so reSetData can be indexed by the ITEM_INDEX constants.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for(int i=0;i<cursor.getColumnCount();i++){
                        list.add(cursor.getString(i));
                    }
                }
                if (!list.isEmpty()) {
                    reSetData = list.toArray(new String[]{});//Flg更新用データ
                    // For a stored count of '1', a decrease gives 0 and the row and file are
                    // deleted, while an increase gives 2 and the row is updated.
                    int newCount = Integer.parseInt(reSetData[ITEM_INDEX_FLG]);
                    if (increaseFlg) {
                        //Increase
                        newCount = newCount + 1;
                    } else {
                        //Decrease
                        newCount = newCount - 1;
                    }
                    String orgImagePath = reSetData[ITEM_INDEX_ORG_FILEPATH];//加工前画像ファイルパス
                    // Any count at or below zero removes the edited image, so lowering a row that
                    // is still at 0 deletes it as well.
                    if (newCount <= 0){
                        result = deleteDataWithBinary(path);
                    } else {
                        // init() only reopens the database when it is closed, so calling it here
                        // costs nothing if the connection is still open.
                        init();
                        statement = "update " + TABLE_NAME + " set flg=? where filepath=?";
                        db.execSQL(statement, new Object[]{String.valueOf(newCount), path});
                        result = UPDATE_RESULT_CODE_SUCCESS;
                    }
                    // The source image's count changes only when the edited image's own step
                    // succeeded, and its result then replaces this one.
                    if(result == UPDATE_RESULT_CODE_SUCCESS && orgImagePath != null && orgImagePath.length() != 0) {
                        MediaManager mediamanager = MediaManager.getInstance(activity);
                        result = mediamanager.updateSaveCount(orgImagePath, increaseFlg);
                    }
                }else {
                    result = UPDATE_RESULT_CODE_EMPTY;
                }

            } catch (Exception e) {
                Log.e(TAG, "EIM0011", "throw " + e.toString());
            } finally {
                // DBの切断
                if (null != db && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "EIM0012", e.toString());
                    }
                }
            }
        } else {
            Log.e(TAG, "EIM0020", "path = " + path);
        }
        return result;
    }

    /**
     * Uriの表す画像情報をDBから取得する.
     * @param  filePath Uriのファイルパス
     */
    public synchronized String[] getDataItems(Uri filePath) {
        String[] dataItems = null;

        // Returns the whole row in items order (for example, element ITEM_INDEX_QUALITRY holds the
        // quality), or null when the URI is empty, has no row or the query fails.
        if (null != filePath && null != filePath.toString() && 0 != filePath.toString().length()) {
            try {
                init();
                String statement = "select * from " + TABLE_NAME + " where " +
                        items[EditImageManager.ITEM_INDEX_FILEPATH]  + " = ?";
                Cursor cursor = db.rawQuery(statement, new String[]{filePath.toString()});
                ArrayList<String> list = new ArrayList<String>();
                if (null != cursor && cursor.moveToNext()) {
                    for(int i=0;i<cursor.getColumnCount();i++){
                        list.add(cursor.getString(i));
                    }
                    dataItems = list.toArray(new String[]{});
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "EIM0013", e.toString());
            } finally {
                // DBの切断
                if (null != db && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "EIM0014", e.toString());
                    }
                }
            }
        }

        return dataItems;
    }

    /**
     * ファイルパスがオリジナルのファイルパスとして存在するかどうかを返す
     * @param  path ファイルパス
     */
    public synchronized boolean isReferOriginalFile(String path) {
        // True when any edited image lists this path as its source in org_filepath; false for an
        // empty path or a failed query.
        boolean isReferOriginalFile = false;

        if (null != path && 0 != path.length()) {
            try {
                init();
                String statement = "select * from " + TABLE_NAME + " where " +
                        EditImageManager.items[EditImageManager.ITEM_INDEX_ORG_FILEPATH] + " = ?";
                Cursor cursor = db.rawQuery(statement, new String[]{path});
                if (null != cursor) {
                    isReferOriginalFile = (cursor.getCount() > 0 ? true : false);// オリジナルのURIとして参照されている場合はtrue
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "EIM0015", e.toString());
            } finally {
                // DBの切断
                if (null != db && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Log.e(TAG, "EIM0016", e.toString());
                    }
                }
            }
        }
        return isReferOriginalFile;
    }

    /**
     * ファイル名を取得.
     */
    private static String getPhotoFileName(Uri uri, Activity activity) {
        // The MediaStore DATA column holds the file's path on disk.
        String photoFileName = getPhotoInfo(uri, MediaStore.Images.Media.DATA, activity);
        return photoFileName;
    }

    /**
     * PhotoIDを取得.
     */
    @SuppressWarnings("unused")
    private static String getPhotoID(Uri uri, Activity activity) {
        String id = getPhotoInfo(uri, MediaStore.Images.Media._ID, activity);
        return id;
    }

    /**
     * URIが有効かチェック
     * @param uri
     * @return boolean true:有効なURI false:無効なURI
     */
    private boolean isValidURI(Uri uri, Activity activity) {
        boolean isValidURI = false;
        boolean fileExist = false;
        String filename = getPhotoFileName(uri, activity);
        if(filename.length() > 0){
            File file = new File(filename);
            if (file != null && file.length() > 0) {
                fileExist = true;
            }
        }
        isValidURI = fileExist;
        return (isValidURI);
    }

    /**
     * 情報を取得.
     */
    private static String getPhotoInfo(Uri uri, String key, Activity activity) {
        // Returns an empty string whenever the value cannot be found, so callers test the length
        // rather than null.
        if (uri == null) {
            return "";
        }
        String uriPath = uri.toString();
        String customFileScheme = EMAddonSetting.LOCAL_IMAGE_PATH;
        String fileSheme		= "content://";
        if (uriPath != null) {
            if (uriPath.toLowerCase().startsWith(customFileScheme + fileSheme)) {
                  uri = Uri.parse(uriPath.substring(customFileScheme.length()));
            } else if (key.equals(MediaStore.Images.Media.DATA) && uriPath.toLowerCase().startsWith(customFileScheme)) {
                    String fileName = uriPath.substring(customFileScheme.length());
                    return MediaManagerUtil.getImageDirectryPath(activity) + "/" + fileName;
            }
        }

        // The resolver comes from the activity held statically by another class, not from the
        // activity argument.
        ContentResolver cr = KaisakuBrowserActivity.activity.getContentResolver();
        if (cr == null) {
            return "";
        }
        Cursor mCursor = cr.query(uri, null, null, null, null);
        if (mCursor == null) {
            return "";
        }
        try {
            boolean isMoveSuccess = mCursor.moveToFirst();
            if (!isMoveSuccess) {
                return "";
            }
            // getColumnIndex gives -1 when the provider has no such column.
            int columnIndex = mCursor.getColumnIndex(key);
            if (columnIndex == -1) {
                return "";
            }
            String photoInfo = mCursor.getString(columnIndex);
            if (photoInfo == null || photoInfo.length() <= 0) {
                return "";
            } else {
                return photoInfo;
            }
        } finally {
            // Closing in finally covers every return inside the try, including the early
            // empty-string returns.
            mCursor.close();
        }
    }

    /**
     * 画像ファイルを削除.<br>
     */
    private boolean deletePhotoFile(Uri URI) {
        boolean result = false;
        if (URI == null) {
            return result;
        }

        // The disk path is resolved before the URI is rewritten below, so getPhotoInfo still sees
        // the custom prefix and can map app-local files.
        String filePathName = getPhotoFileName(URI, activity);
        String uriPath = URI.toString();
        String customFileScheme = EMAddonSetting.LOCAL_IMAGE_PATH;
        String fileSheme		= "content://";
        if (uriPath != null) {
            if (uriPath.toLowerCase().startsWith(customFileScheme+fileSheme)) {
                URI = Uri.parse(uriPath.substring(customFileScheme.length()));
            } else if (uriPath.toLowerCase().startsWith(customFileScheme)) {
                // アプリ内保存画像はContentResolverでは削除しない
                URI = null;
            }
        }
        if (URI != null) {
            // Removes the provider's entry for content URIs; the file on disk is deleted
            // separately below in either case.
            activity.getContentResolver().delete(URI, "", null);
        }

        // ファイルの削除処理
        File file = new File(filePathName);
        if (file != null) {
            // A path that names no existing file counts as already deleted, so the caller can
            // still remove the row.
            if (file.exists()) {
                result = file.delete();
            }else{
                result = true;
            }
        }
        return result;
    }
}
