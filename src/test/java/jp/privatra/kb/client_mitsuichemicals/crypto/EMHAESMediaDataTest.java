/*
 * Checks that EMHAESMediaData encrypts a file in place and that its decrypting stream gives back
 * the original bytes. The key and IV are stored under the subscriber ID beforehand, and the
 * encryption needs them. A path to a missing file must give false.
 */
package jp.privatra.kb.client_mitsuichemicals.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class EMHAESMediaDataTest {

	@Test
	public void fileEncryptedInPlaceReadsBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferencesManager.initialize(context);
		SharedPreferencesManager.setSubScriberID("TID-0001");
		// as EMInitialization stores them at registration
		EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME).edit();
		editor.putString("mediadata_cryptokey", EMHAESMediaData.getMediaDataCryptoKey("TID-0001", "user1"));
		editor.putString("mediadata_cryptoiv", EMHAESMediaData.getMediaDataCryptoIV("TID-0001", "user1"));
		editor.commit();

		byte[] plain = new byte[20000];
		// A deterministic byte pattern: for example, byte 37 is 37·7 = 259, which is 3 modulo 256.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
		File file = new File(context.getFilesDir(), "photo.jpg");
		Files.write(file.toPath(), plain);

		assertTrue(EMHAESMediaData.getInstance().outputEncryptMediaData(file.getPath()));
		// Only the first plain.length bytes are compared, since the encrypted file can be longer
		// than the original.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(Files.readAllBytes(file.toPath()), plain.length)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = EMHAESMediaData.getInstance().getDecryptInputStream(new FileInputStream(file))) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		}
		assertArrayEquals(plain, out.toByteArray());

		// A missing file is reported as false rather than as an exception.
		assertFalse(EMHAESMediaData.getInstance().outputEncryptMediaData(new File(context.getFilesDir(), "missing.jpg").getPath()));
	}
}
