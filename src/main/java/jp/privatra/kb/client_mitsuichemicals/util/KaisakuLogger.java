/*
 * Keeps an analysis log in the app's private files and uploads it. run appends one line built from
 * tag, id and msg when the e_lo preference is 1, and rotates the current file to an old file once
 * it reaches 500 KB. presend moves the current log to a temporary file and zips it together with
 * any old file. send uploads that zip as multipart data and deletes the zip, temporary and old
 * files when the reply is "0". setActivity must be called first, because every file operation goes
 * through the static activity.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.net.HttpMultipartRequest;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

/**
 * 解析用機能ユーティリティ<br>
 */
public class KaisakuLogger extends Thread {
	
	/* ========== プロパティ ========== */
	
	static final String TAG = "KaisakuLogger";
	
	/**
	 * This field is shared by all instances and threads. If it is null, run, presend, send and
	 * deleteAll each hit an exception that their own catch blocks log.
	 */
	private static Activity activity = null;
	
	/**
	 * These are send's return values. "0" means uploaded and cleaned up, "1" means uploaded but a
	 * deletion threw, "99" means the server gave any other reply, and "98" means no reply or an
	 * exception.
	 */
	public static String RES_LOG_SEND_OK = "0";
	public static String RES_LOG_SEND_ERROR = "99";
	public static String RES_LOG_DELETE_ERROR = "1";
	public static String RES_SEND_SYSTEM_ERROR = "98";
	
	/**
	 * LOG_ORG is the file being written and LOG_OLD holds the previous rotation. LOG_TMP is the
	 * snapshot taken by presend, and LOG_ZIP is the upload archive.
	 */
	private String LOG_ORG = "BrowserAgentLog.log";
	private String LOG_OLD = "BrowserAgent_old.log";
	private String LOG_TMP = "BrowserAgent.log";
	private String LOG_ZIP = "BrowserAgentLog.zip";
	
	/**
	 * 512000 bytes is the rotation threshold. run also treats twice this value as the free space
	 * needed for two log files.
	 */
	private int LOG_SIZE = 500 * 1024;
	
	final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private String SP_NAME = "SHAREDPREFERENCE_NAME_KAISAKUBROWSER";
	private String SP_NAME_USERINFO = "SHAREDPREFERENCE_NAME_USERINFO";
	
	private String tag = null;
	private String id = null;
	private String msg = null;
	
	/* ========== 公開関数 ========== */
	
	/**
	 * @param act
	 */
	public static void setActivity(Activity act) {
		activity = act;
	}
	
	/**
	 * コンストラクター
	 */
	public KaisakuLogger() {
	}
	
	/**
	 * コンストラクター
	 * @param tag
	 * @param id
	 * @param msg
	 */
	public KaisakuLogger(String tag, String id, String msg) {
		Log.d(TAG, "[Called] KaisakuLogger(tag=" + tag + " id= " + id + " msg=" + msg +")");
		this.tag = tag;
		this.id = id;
		this.msg = msg;
	}
	
	/**
	 * スレッド処理
	 */
	@Override
	public void run() {
		try {
			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			// A line is logged only when e_lo is exactly 1; the default of 0 or any other value
			// writes nothing.
			if (sp.getInt("e_lo", 0) == 1) {
				// Once LOG_ORG reaches 512000 bytes, it is copied over LOG_OLD, replacing the
				// earlier old file, and then deleted. The new line starts a fresh file, so about
				// two files of at most around 500 KB are kept.
				if (getSize(LOG_ORG) < LOG_SIZE) {
					write();
				} else {
					copy(LOG_ORG, LOG_OLD);
					delete(LOG_ORG);
					write();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			try {
				// On any failure, if free storage is below 1,024,000 bytes, the old log is deleted
				// first. The current log is deleted only if space is still short after that.
				if(getInternalMemoryAvailableSize() < LOG_SIZE * 2) {
					delete(LOG_OLD);
					// 解析用ログ2ファイル分の容量
					if (getInternalMemoryAvailableSize() < LOG_SIZE * 2) {
						delete(LOG_ORG);
					}
				}
			} catch (Exception e1) {
				Log.d(TAG, e1.toString());
			}
		}
	}
	
	/**
	 * 送信準備
	 */
	public long presend() {
		// Returns the zip size in bytes. The result is 0 when no zip was made because there was no
		// current log, since File.length gives 0 for a missing file, and -1 when an exception was
		// thrown.
		long size = -1;
		try {
			//解析用ログzipファイル有無確認
			if (!exists(LOG_ZIP)) {
				if(exists(LOG_ORG)) {
					// Lines that run writes after this move go into a new LOG_ORG and are not
					// included in this zip.
					copy(LOG_ORG, LOG_TMP);
					delete(LOG_ORG);
					Log.d(TAG, "KL0001", "Logfiles deleted.");
					if (exists(LOG_OLD)) {
						String[] files = { LOG_TMP, LOG_OLD };
						makeZip(files);
					} else {
						String[] files = { LOG_TMP };
						makeZip(files);
					}
				}
			}
			size = getSize(LOG_ZIP);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return size;
	}
	
	/**
	 * 送信
	 */
	public String send() {
		String result = RES_SEND_SYSTEM_ERROR;
		try {
			String ci = null;
			String ui = null;
			String vs = null;
			String domain = null;

			EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SP_NAME);
			EMSharedPreference sp_userinfo = SharedPreferencesManager.getSharedPreferences(SP_NAME_USERINFO);
			// The settings are read only when the userinfo flag "initizlize" is true; otherwise
			// ci, ui, vs and domain stay null.
			if(sp != null && sp_userinfo != null && sp_userinfo.getBoolean("initizlize", false)) {
				ci = sp_userinfo.getString("ci", null);
				ui = sp_userinfo.getString("ui", null);
				vs = sp.getString("app_ver", null);
				domain = sp.getString("manager", null);
			}

			String url = "https://" + domain + "/km/SaveLog/" + ci;
			String name = "filefd";

			// presend must run before this, so that LOG_ZIP exists to be uploaded under the form
			// field "filefd".
			String path = activity.getFileStreamPath(LOG_ZIP).getPath();
			HttpMultipartRequest request = new HttpMultipartRequest(url, name, path);

			String res = null;
			res = request.send(ui, vs);
			Log.d(TAG, "KL0003", "e_lg=" + res);
			
			if(res != null) {
				// Only the exact reply "0" counts as success, and the files are deleted only then.
				// After any other reply the zip stays for the next send.
				if(res.equals(RES_LOG_SEND_OK)) {
					try {
						delete(LOG_ZIP);
						delete(LOG_TMP);
						delete(LOG_OLD);
						
						result = RES_LOG_SEND_OK;
					} catch (Exception e) {
						Log.e(TAG, e.toString());
						result = RES_LOG_DELETE_ERROR;
					}
				} else {
					result = RES_LOG_SEND_ERROR;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}
	
	/**
	 * コピー
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	private void copy(String src, String dst) throws IOException {
		Log.d(TAG, "[Called] copy(src=" + src + " dst=" + dst + ")");
		FileInputStream is = activity.openFileInput(src);
		FileOutputStream os = activity.openFileOutput(dst,
				Context.MODE_PRIVATE);
		byte[] bs = new byte[1024];
		// Copies in 1 KB chunks until read returns -1. openFileOutput in MODE_PRIVATE truncates
		// dst, so an existing dst is replaced.
		while (true) {
			int len = 0;
			len = is.read(bs);
			if (len <= 0) {
				break;
			}
			os.write(bs, 0, len);
		}
		os.flush();
		is.close();
		os.close();
	}
	
	/**
	 * ファイル削除
	 * @param fileName
	 * @return true:成功 false:失敗
	 * @throws Exception
	 */
	private boolean delete(String fileName) throws Exception {
		Log.d(TAG, "[Called] delete(fileName=" + fileName + ")");
		// The boolean from deleteFile is ignored, so this method always returns true and a missing
		// file is not treated as an error.
		activity.deleteFile(fileName);
		return true;
	}
	
	/**
	 * ファイル全削除
	 */
	public void deleteAll() {
		try {
			delete(LOG_OLD);
			delete(LOG_TMP);
			delete(LOG_ZIP);
			delete(LOG_ORG);
			Log.d(TAG, "KL0002", "Logfiles deleted.");
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * ファイル存在
	 * @param fileName
	 * @return true:存在 false:不明
	 */
	private boolean exists(String fileName) {
		return activity.getFileStreamPath(fileName).exists();
	}

	/**
	 * 端末のストレージ情報取得
	 * @return long 残容量
	 */
	private long getInternalMemoryAvailableSize() {
    	Log.d(TAG, "[Called] getInternalMemoryAvailableSize()");
		long size = -1;
		File file = Environment.getDataDirectory();
		if (file != null) {
			StatFs fs = new StatFs(file.getPath());
			long blocksize = fs.getBlockSize();
			long availableBlocks = fs.getAvailableBlocks();
			// Free bytes are block size times available blocks; for example, 4096 × 250 gives
			// 1,024,000, which is exactly twice LOG_SIZE.
			size = blocksize * availableBlocks;
		}
		return size;
	}
	
	/**
	 * ファイルサイズ取得
	 * @param fileName
	 * @return ファイルサイズ
	 */
	private long getSize(String fileName) {
		// A missing file gives 0, so run treats a missing log as below the threshold and simply
		// writes to it.
		return activity.getFileStreamPath(fileName).length();
	}
	
	/**
	 * ZIP作製
	 * @param files
	 * @throws IOException
	 */
	private void makeZip(String[] files) throws IOException {
		Log.d(TAG, "[Called] makeZip(files=" + Arrays.toString(files) + ")");
		InputStream is = null;
		ZipOutputStream os = new ZipOutputStream(activity.openFileOutput(
				LOG_ZIP, Context.MODE_PRIVATE));
		// Each file name becomes a zip entry of the same name, copied through a 10-byte buffer.
		// putNextEntry closes the previous entry before it opens the next one.
		for (int i = 0; i < files.length; i++) {
			is = activity.openFileInput(files[i]);
			ZipEntry entry = new ZipEntry(files[i]);
			os.putNextEntry(entry);
			byte[] bs = new byte[10];
			while (true) {
				int len = 0;
				len = is.read(bs);
				if (len <= 0) {
					break;
				}
				os.write(bs, 0, len);
			}
		}
		is.close();
		os.closeEntry();
		os.close();
	}
	
	/**
	 * ログ書き込み
	 * @throws IOException
	 */
	private void write() throws IOException {
		
		StringBuilder builder = new StringBuilder();
		
		// Each line holds a millisecond timestamp, tag, id and msg, each followed by a space, and
		// ends in CRLF. A null field is written as "null".
		builder.append( new SimpleDateFormat(PATTERN, Locale.JAPAN).format(new Date()) + " ");
		builder.append(tag+ " ");
		builder.append(id + " ");
		builder.append(msg + " ");
		builder.append("\r\n");
		
		// MODE_APPEND adds to LOG_ORG and creates the file if it is absent. The bytes use the
		// platform default charset.
		FileOutputStream os = activity.openFileOutput(LOG_ORG,
				Context.MODE_APPEND);
		os.write(builder.toString().getBytes());
		builder.setLength(0);
		os.flush();
		os.close();
	}
	
}
