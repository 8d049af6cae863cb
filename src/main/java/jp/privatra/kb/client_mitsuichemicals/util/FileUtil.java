/*
 * Provides file helpers: a byte-for-byte copy, extension extraction from a slash-separated path,
 * and recursive directory deletion. It also holds one shared content-type table that maps in both
 * directions within a single HashMap. MIME types map to extensions and extensions map to MIME
 * types, so callers look up either kind of key in the same map.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * ファイル操作ユーティリティ<br>
 */
public class FileUtil {

	/* ========== プロパティ ========== */
	
	private static HashMap<String, String> contentTypeMap = new HashMap<String, String>(); 
	
	static {
		// This half maps MIME type to extension. Its keys cannot collide with the extension keys
		// below, because every MIME key contains a slash and no extension key does.
		contentTypeMap.put("text/html","html");
		contentTypeMap.put("text/xml","xml");
		contentTypeMap.put("text/css","css");
		contentTypeMap.put("text/javascript","js");
		contentTypeMap.put("application/json","json");
		contentTypeMap.put("image/jpeg","jpeg");
		contentTypeMap.put("image/png","png");
		contentTypeMap.put("image/gif","gif");
		contentTypeMap.put("image/bmp","bmp");
		contentTypeMap.put("application/zip","zip");
		contentTypeMap.put("application/pdf","pdf");
		contentTypeMap.put("video/mp4","mp4");
		contentTypeMap.put("video/quicktime","mov");
		contentTypeMap.put("audio/aac","m4a");
		contentTypeMap.put("application/msword","doc");
		contentTypeMap.put("application/msexcel","xls");
		contentTypeMap.put("text/plain","txt");
		contentTypeMap.put("application/rtf","");
		
		// This half maps extension to MIME type. Both htm and html, and both jpg and jpeg, map to
		// one type, so the two halves are not exact inverses of each other.
		contentTypeMap.put("htm","text/html");
		contentTypeMap.put("html","text/html");
		contentTypeMap.put("xml","text/xml");
		contentTypeMap.put("css","text/css");
		contentTypeMap.put("js","text/javascript");
		contentTypeMap.put("json","application/json");
		contentTypeMap.put("jpg","image/jpeg");
		contentTypeMap.put("jpeg","image/jpeg");
		contentTypeMap.put("png","image/png");
		contentTypeMap.put("gif","image/gif");
		contentTypeMap.put("bmp","image/bmp");
		contentTypeMap.put("zip","application/zip");
		contentTypeMap.put("pdf","application/pdf");
		contentTypeMap.put("mp4","video/mp4");
		contentTypeMap.put("mov","video/quicktime");
		contentTypeMap.put("m4a","audio/aac");
		contentTypeMap.put("doc","application/msword");
		contentTypeMap.put("xls","application/msexcel");
		contentTypeMap.put("txt","text/plain");
		contentTypeMap.put("exe", "text/plain");
	}
	
	/* ========== 公開関数 ========== */

	/**
	 * ファイルコピー
	 * @param srcPath
	 * @param destPath
	 * @return true:成功 false:失敗 
	 */
	public static boolean copyFile(String srcPath, String destPath) {
		boolean result = true;
		File inputFile = new File(srcPath);
		File outputFile = new File(destPath);
		
		if(outputFile.exists()) {
			result = false;
		}
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int DEFAULT_BUFFER_SIZE = 1024 * 4;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		
		try {
			fis = new FileInputStream(inputFile);
			fos = new FileOutputStream(outputFile);
		} catch (Exception e) {
			// If the source cannot be opened for reading or the destination for writing, the
			// method returns false before any bytes are copied.
			return false;
		}
		
		int length;
		
		try {
			// Copies in 4 KB chunks until read returns -1. Writing only the returned length means
			// a short final read writes just those bytes.
			while (-1 != (length = fis.read(buffer))) {
				fos.write(buffer, 0, length);
			}
				
			fis.close();
			fos.close();
			
		} catch (Exception e) {
			return false;
		}
		
		return result;
	}
	
	/**
	 * 拡張子抽出
	 * @param filePath
	 * @return 拡張子 
	 */
	public static String getFileExtension(String filePath) {
		
		// For example, "a/b/report.pdf" gives "pdf" and "a/b/x.tar.gz" gives "gz", since only the
		// last dot counts. An empty string comes back for "a/b/", "report.pdf" (no slash),
		// "a/b/name.", "a.b/c" and null.
		String extension = "";
		
		//nullの場合、スラッシュでファイル名の開始位置が特定できなかった場合は、拡張子無しで返す
    	if( filePath != null && filePath.lastIndexOf("/") != -1 && filePath.lastIndexOf("/") + 1 != filePath.length()) {

    		//取得したURLからファイル名のみ切り出す
        	String fileName = filePath.substring( filePath.lastIndexOf("/") + 1 );

        	//ファイル名にピリオドが存在するかチェック
        	if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") + 1 != fileName.length()) {

        		extension = fileName.substring( fileName.lastIndexOf(".") + 1 );
        	}
    	}

        return extension;
	}
	
	/**
	 * コンテンツタイプmap 取得
	 * @return コンテンツタイプmap
	 */
	public static HashMap<String, String> getContentTypeMap() {
		// Returns the shared static map itself, so any change a caller makes is seen by every
		// other caller.
		return contentTypeMap;
	}

	/**
	 * フォルダの中身を全て削除し、フォルダを削除する
	 * @param path 削除するディレクトリのパス
	 */
	public static void deleteFileDirectory(File path) {
		// Any exception is caught and ignored, including the one thrown when listFiles returns
		// null for a path that is not a directory. The results of delete calls are ignored as
		// well, so partial deletion goes unreported.
		try {
			//ファイルの一覧取得
			File[] list = path.listFiles();
			for (File file : list) {
				if (file.isDirectory()) {
					File[] list_tmp = file.listFiles();  //さらに深い階層
					// An empty subdirectory is removed directly. A non-empty one is handled by
					// recursion, whose final path.delete removes the subdirectory itself.
					if (list_tmp.length == 0) {
						file.delete();
					} else {
						//さらに深い階層があれば再帰的に削除処理を行う
						deleteFileDirectory(file);
					}
				} else {
					//ファイルを削除
					file.delete();
				}
			}
			//該当フォルダが空になったら削除処理
			path.delete();

			//例外処理
		} catch (Exception error) {
		}
	}

}
