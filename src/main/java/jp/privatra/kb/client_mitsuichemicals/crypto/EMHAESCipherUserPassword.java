package jp.privatra.kb.client_mitsuichemicals.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

/**
 * ユーザーパスワードのAES暗号化 (ヘッダ e_aesup / e_aesupd で送る値)
 * 鍵文字列: 設定値 upAESKey (サーバから e_aek で受け取った鍵)。空ならユーザーが入力した upAESKeyUserInput。
 * 鍵: SHA-256(鍵文字列のUTF-8)(AES-256)。
 * 暗号文: 乱数IV(16バイト)、AES/CBC/PKCS5Padding、Base64(IV + 暗号文)(標準アルファベット、改行なし)。
 * サーバは Base64 を戻し、先頭16バイトをIV、残りを同じ鍵で復号してパスワード(UTF-8)を得る。
 * 鍵文字列がどちらも空(AES鍵未取得)のときは空文字を返す。
 */
public class EMHAESCipherUserPassword {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public String encryptData(String password) throws Exception {
		EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME);
		String keyText = sp.getString(SharedPreferencesManager.SP_KEY_UP_AES_KEY, "");
		if (keyText.length() == 0) {
			keyText = sp.getString(SharedPreferencesManager.SP_KEY_UP_AES_KEY_USER_INPUT, "");
		}
		if (keyText.length() == 0) {
			return "";
		}
		byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
