/*
 * Encrypts and decrypts preference keys and values so that the same input always gives the same
 * output. init must run once before any other call, because it fills the shared key, cipher and
 * mac fields; otherwise those fields are null. Each call re-initialises the one Cipher with an IV
 * taken from the HMAC of the plaintext, so the IV is stored in front of the ciphertext.
 * decryptData recomputes that HMAC and checks it against the stored IV before it returns the
 * plaintext.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 設定値(SharedPreferences)のキー・値の暗号化
 * ＜概要＞ 同じ鍵・同じ平文からは常に同じ暗号文を返す(キーを暗号化して検索するため)。
 * 鍵: SHA-512(keyinfo) の前半32バイトをAES-256鍵、後半32バイトをHMAC-SHA256鍵とする(keyinfoがnullなら空文字)。
 * 暗号文: IV = HMAC-SHA256(平文)の先頭16バイト、AES/CBC/PKCS5Padding、Base64(IV + 暗号文)(改行なし)。
 */
public class EMHAESCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	// 加入者ID(端末ID)。nullのこともある
	private String keyinfo = null;
	private SecretKeySpec aesKey = null;
	private Cipher cipher = null;
	private Mac mac = null;

	public EMHAESCipher(String keyinfo) {
		this.keyinfo = keyinfo;
	}

	/**
	 * 鍵の生成と暗号器の初期化
	 */
	public void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// With a null keyinfo, every instance derives the same keys from the empty text.
		String info = (keyinfo != null) ? keyinfo : "";
		// SHA-512 gives 64 bytes: bytes 0–31 become the AES key and bytes 32–63 become the HMAC
		// key, so the two keys never overlap.
		byte[] digest = MessageDigest.getInstance("SHA-512").digest(info.getBytes(StandardCharsets.UTF_8));
		aesKey = new SecretKeySpec(digest, 0, 32, "AES");
		cipher = Cipher.getInstance(TRANSFORMATION);
		mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(digest, 32, 32, "HmacSHA256"));
	}

	/**
	 * 暗号化 (nullはnullのまま返す)
	 */
	public synchronized String encryptData(String data) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		if (data == null) {
			return null;
		}
		byte[] plain = data.getBytes(StandardCharsets.UTF_8);
		// doFinal resets the Mac, so it can be reused at once. Because the IV depends only on the
		// plaintext, equal plaintexts give equal output. For example, "abc" pads to one 16-byte
		// block, giving 16 + 16 = 32 bytes, or 44 Base64 characters.
		byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
		initCipher(Cipher.ENCRYPT_MODE, iv);
		byte[] encrypted = cipher.doFinal(plain);
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * 復号 (nullはnullのまま返す)。IVが平文と合わなければ(鍵違い・改ざん) BadPaddingException
	 */
	public synchronized String decryptData(String data) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		if (data == null) {
			return null;
		}
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		// Valid output is always at least 32 bytes (the IV plus one padded block), so anything of
		// 16 bytes or fewer is rejected before the cipher is used.
		if (in.length <= IV_LENGTH) {
			throw new IllegalBlockSizeException("data too short");
		}
		byte[] iv = Arrays.copyOf(in, IV_LENGTH);
		initCipher(Cipher.DECRYPT_MODE, iv);
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		// A wrong key usually fails on the padding check already; if the padding happens to pass,
		// this HMAC check still rejects the result.
		if (!MessageDigest.isEqual(iv, Arrays.copyOf(mac.doFinal(plain), IV_LENGTH))) {
			throw new BadPaddingException("data does not match the key");
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private void initCipher(int mode, byte[] iv) throws InvalidKeyException {
		try {
			cipher.init(mode, aesKey, new IvParameterSpec(iv));
		} catch (InvalidAlgorithmParameterException e) {
			// 16バイトのIVでは起きない
			throw new InvalidKeyException(e);
		}
	}
}
