/*
 * Checks that the preferences encrypted under the subscriber ID read back what was written through
 * the editor and through SharedPreferencesManager. It also checks that the XML file shows neither
 * keys nor values in plain text, and that another subscriber ID finds nothing. A second test
 * checks that a user password encrypted with the shared key can be decrypted with plain JCE AES,
 * as a server would do it.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

	@Test
	public void preferencesReadBackAndFileHoldsNoPlainText() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferencesManager.initialize(context);
		SharedPreferencesManager.setSubScriberID("TID-0001");
		EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME).edit();
		editor.putString("relay", "relay.example.test");
		// A number with distinctive digits, so that its plain form would be easy to find in the
		// file.
		editor.putInt("app_code", 31415926);
		editor.commit();
		SharedPreferencesManager.putBoolean("voice_translation", true);

		EMSharedPreference sp = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME);
		assertEquals("relay.example.test", sp.getString("relay", null));
		assertEquals(31415926, sp.getInt("app_code", 0));
		assertTrue(SharedPreferencesManager.getBoolean("voice_translation", false));

		// The file is read directly from shared_prefs under the data folder, bypassing the
		// preferences API.
		String xml = new String(Files.readAllBytes(new File(context.getDataDir(),
				"shared_prefs/" + SharedPreferencesManager.SHAREDPREFERENCE_NAME + ".xml").toPath()), StandardCharsets.UTF_8);
		// Both names and values are searched for, and the failure message names whichever word was
		// found.
		for (String plain : new String[] {"relay", "example", "app_code", "31415926", "voice_translation", "true"}) {
			assertFalse(plain, xml.contains(plain));
		}

		// another subscriber ID (another key) finds nothing
		SharedPreferencesManager.setSubScriberID("TID-0002");
		assertEquals("none", SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME).getString("relay", "none"));
	}

	@Test
	public void userPasswordIsRecoverableWithTheSharedKey() throws Exception {
		SharedPreferencesManager.initialize(RuntimeEnvironment.getApplication());
		SharedPreferencesManager.setSubScriberID("TID-0001");
		// no AES key yet: nothing is sent
		assertEquals("", new EMHAESCipherUserPassword().encryptData("pass"));

		EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME).edit();
		editor.putString("upAESKeyUserInput", "shared-key");
		editor.commit();
		// The answer is Base64 text. Once decoded, the first 16 bytes are the IV and the rest is
		// the ciphertext.
		byte[] sent = java.util.Base64.getDecoder().decode(new EMHAESCipherUserPassword().encryptData("pass"));
		// what a server does: AES-256-CBC, key SHA-256(key text), IV = first 16 bytes
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(javax.crypto.Cipher.DECRYPT_MODE,
				new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest("shared-key".getBytes(StandardCharsets.UTF_8)), "AES"),
				new javax.crypto.spec.IvParameterSpec(sent, 0, 16));
		// Decryption starts at offset 16, so the IV is not part of the ciphertext.
		assertEquals("pass", new String(c.doFinal(sent, 16, sent.length - 16), StandardCharsets.UTF_8));
	}
}
