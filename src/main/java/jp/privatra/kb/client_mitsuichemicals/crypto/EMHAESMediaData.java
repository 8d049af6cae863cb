/*
 * Encrypts media files on disk and decrypts them as streams, using one AES key and IV read from
 * the preferences. getInstance decodes the stored Base64 values, and getCipher builds a fresh
 * Cipher for each stream, because a Cipher holds the state of one stream. The static generators
 * make the key and IV text that is stored before getInstance is used.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 媒体データ(画像ファイル)の暗号化・復号
 * 鍵とIVは初回登録時に getMediaDataCryptoKey / getMediaDataCryptoIV で作られ、
 * 設定値 mediadata_cryptokey / mediadata_cryptoiv (Base64) に保存されたものを使う。
 * 方式: AES-256、AES/CBC/PKCS5Padding。
 */
public class EMHAESMediaData {

	private static final String TAG = "EMHAESMediaData";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private SecretKeySpec aesKey = null;
	private IvParameterSpec iv = null;

	private EMHAESMediaData(byte[] key, byte[] iv) {
		this.aesKey = new SecretKeySpec(key, "AES");
		this.iv = new IvParameterSpec(iv);
	}

	/**
	 * 設定値に保存された鍵・IVで暗号器を返す
	 */
	public static EMHAESMediaData getInstance() throws Exception {
		EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME);
		// Because a 32-byte key is stored, this is AES-256; a stored value of another length makes
		// cipher.init fail later in getCipher.
		byte[] key = Base64.decode(sp.getString(SharedPreferencesManager.SP_KEY_MEDIADATA_CRYPTOKEY, ""), Base64.NO_WRAP);
		byte[] iv = Base64.decode(sp.getString(SharedPreferencesManager.SP_KEY_MEDIADATA_CRYPTOIV, ""), Base64.NO_WRAP);
		return new EMHAESMediaData(key, iv);
	}

	/**
	 * 暗号化された媒体データを復号しながら読むストリームを返す
	 */
	public CipherInputStream getDecryptInputStream(InputStream in) throws GeneralSecurityException {
		// Every file shares the stored key and IV, so the caller only needs to wrap the encrypted
		// stream.
		return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE));
	}

	/**
	 * ファイルを暗号化して同じパスに置き換える
	 * @param path 平文のファイルパス
	 * @return 成功:true / 失敗:false (元のファイルはそのまま)
	 */
	public boolean outputEncryptMediaData(String path) {
		File src = new File(path);
		// The output goes to a side file first, so the plaintext file stays intact if reading,
		// encrypting or writing fails partway.
		File tmp = new File(path + ".enc");
		try {
			InputStream in = new FileInputStream(src);
			try {
				// Closing the CipherOutputStream in finally writes the last padded block; without
				// the close, the file would lack its final block.
				OutputStream out = new CipherOutputStream(new FileOutputStream(tmp), getCipher(Cipher.ENCRYPT_MODE));
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// A successful rename replaces the plaintext file with its encrypted copy. If the
			// rename fails, control falls through to the delete below and returns false.
			if (tmp.renameTo(src)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "EMHM0001", e.toString());
		}
		// Only the side file is removed on failure; after a successful rename it no longer exists
		// under this name.
		tmp.delete();
		return false;
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, aesKey, iv);
		return cipher;
	}

	/**
	 * 媒体データの暗号鍵(32バイト、Base64)を作る: SHA-256(端末ID, ユーザID, 乱数32バイト)
	 */
	public static String getMediaDataCryptoKey(String ti, String ui) throws NoSuchAlgorithmException {
		// Each call draws new random bytes, so the key and the IV come from two separate digests,
		// not from one shared digest.
		return Base64.encodeToString(makeRandomDigest(ti, ui), Base64.NO_WRAP);
	}

	/**
	 * 媒体データのIV(16バイト、Base64)を作る: SHA-256(端末ID, ユーザID, 乱数32バイト)の先頭16バイト
	 */
	public static String getMediaDataCryptoIV(String ti, String ui) throws NoSuchAlgorithmException {
		// Only the first 16 of the 32 digest bytes are encoded, which matches the AES block size
		// needed for the IV.
		return Base64.encodeToString(makeRandomDigest(ti, ui), 0, 16, Base64.NO_WRAP);
	}

	private static byte[] makeRandomDigest(String ti, String ui) throws NoSuchAlgorithmException {
		byte[] random = new byte[32];
		new SecureRandom().nextBytes(random);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// A null ti or ui becomes the text "null" here. digest(random) adds the 32 random bytes
		// after the two lines before finishing the hash.
		md.update((ti + "\n" + ui + "\n").getBytes(StandardCharsets.UTF_8));
		return md.digest(random);
	}
}
