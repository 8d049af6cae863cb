/*
 * Encrypts and decrypts device-ID text with a key hashed from a string. getInstance fixes the key,
 * while each encryption draws its own random IV and stores it in the first 16 bytes of the decoded
 * output, where decryptData reads it back.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 端末IDファイルの暗号化
 * 鍵: SHA-256(key)(AES-256)。暗号文: 乱数IV、AES/CBC/PKCS5Padding、Base64(IV + 暗号文)(改行なし、1行)。
 */
public class EMHAESDeviceID {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SecretKeySpec aesKey = null;

	private EMHAESDeviceID(SecretKeySpec aesKey) {
		this.aesKey = aesKey;
	}

	/**
	 * 指定した鍵文字列で暗号器を返す
	 * @param key 鍵文字列
	 */
	public static EMHAESDeviceID getInstance(String key) throws NoSuchAlgorithmException {
		// SHA-256 always gives 32 bytes, so any key text, of whatever length, becomes an AES-256
		// key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new EMHAESDeviceID(new SecretKeySpec(digest, "AES"));
	}

	public String encryptData(String data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV on every call means the same data encrypts to different text each time,
		// unlike EMHAESCipher.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		// copyOf both copies the IV to the front and makes room for the ciphertext after it.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decryptData(String data) throws GeneralSecurityException {
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is read from bytes 0–15 and the ciphertext from byte 16 onward, which is the
		// layout encryptData writes.
		cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
