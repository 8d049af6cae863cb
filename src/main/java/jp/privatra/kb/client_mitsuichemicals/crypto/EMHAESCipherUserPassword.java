/*
 * Encrypts the user password with a key text read from the preferences. The stored server key is
 * preferred, and the user-entered key is used only when the server key is empty. The work is done
 * by EMHAESDeviceID, so each call uses a fresh IV and gives different text for the same password.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

/**
 * ユーザーパスワードのAES暗号化 (ヘッダ e_aesup / e_aesupd で送る値)
 * 鍵文字列: 設定値 upAESKey (サーバから e_aek で受け取った鍵)。空ならユーザーが入力した upAESKeyUserInput。
 * 方式は端末IDファイルと同じ(EMHAESDeviceID): 鍵 SHA-256(鍵文字列のUTF-8)(AES-256)、
 * 乱数IV(16バイト)、AES/CBC/PKCS5Padding、Base64(IV + 暗号文)(標準アルファベット、改行なし)。
 * サーバは Base64 を戻し、先頭16バイトをIV、残りを同じ鍵で復号してパスワード(UTF-8)を得る。
 * 鍵文字列がどちらも空(AES鍵未取得)のときは空文字を返す。
 */
public class EMHAESCipherUserPassword {

	public String encryptData(String password) throws Exception {
		EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME);
		String keyText = sp.getString(SharedPreferencesManager.SP_KEY_UP_AES_KEY, "");
		if (keyText.length() == 0) {
			keyText = sp.getString(SharedPreferencesManager.SP_KEY_UP_AES_KEY_USER_INPUT, "");
		}
		// An empty result means neither key text is set, so callers get "" instead of an
		// exception.
		if (keyText.length() == 0) {
			return "";
		}
		return EMHAESDeviceID.getInstance(keyText).encryptData(password);
	}
}
