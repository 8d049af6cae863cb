/*
 * Builds identifiers for HTTP headers: a random UUID string, and a browser request identifier made
 * of two MD5 hex digests. One digest is of the current day's date and the other is of a
 * caller-supplied string; makeHashString produces both digests.
 */
package jp.privatra.kb.client_mitsuichemicals.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * HTTPヘッダー関連ユーティリティ<br>
 */
public class HeaderUtil {
	
	static final String TAG = "HeaderUtil";
	private static final String DATA_FORMAT = "yyyyMMdd";
	private static final String HASH_ALGORITHM = "MD5";
	
	/* ========== 公開関数 ========== */
	
	/**
	 * チケット ID 生成
	 * @return 生成したチケット ID
	 */
	public static String makeEtmp() {
		return UUID.randomUUID().toString();
	}

	/**
	 * ブラウザ リクエスト 識別 ID 生成
	 * @param strTmp
	 * @return ブラウザ リクエスト 識別 ID
	 */
	public static String makeBrowserRequestIdentifier(String strTmp) {
		Locale locale = Locale.getDefault();
		// The date is formatted as yyyyMMdd in the default time zone, so the first half of the
		// identifier stays the same for every call on one local calendar day.
		String strDate = new SimpleDateFormat(DATA_FORMAT, locale).format(new Date());
		String strDataHash = makeHashString(strDate);
		String strTmpHash = makeHashString(strTmp);
		// Each MD5 digest is 16 bytes, which gives 32 hex characters, so the result is 64
		// characters long.
		return strDataHash + strTmpHash;
	}
	
	/**
	 * HASH文字列生成
	 * @param str
	 * @return HASH文字列
	 */
	public static String makeHashString(String str) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(HASH_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "HU0001", e.toString());
			// The checked exception is rethrown as an unchecked one, so callers need no throws
			// clause.
			throw new RuntimeException(e.toString());
		}
		// Encodes the string with the platform default charset; a null str throws
		// NullPointerException here.
		md.update(str.getBytes());
		byte[] hash = md.digest();
	    StringBuffer hexString = new StringBuffer();
	    for (int i = 0; i < hash.length; i++) {
		    // The & 0xff mask turns a signed byte into 0 to 255. Values below 0x10 get a leading
		    // zero, so byte 0x0a becomes "0a" rather than "a", and every byte yields exactly two
		    // hex characters.
		    if ((hash[i] & 0xff) < 0x10) { 
		        hexString.append("0" + Integer.toHexString(hash[i] & 0xFF)); 
		    } else {  
		        hexString.append(Integer.toHexString(hash[i] & 0xFF));
		    } 
	    }
		return hexString.toString();
	}
	
}
