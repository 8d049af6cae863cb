/*
 * Tests EMAgent as the app's local HTTP proxy. startAgent() prepares the preferences and settings,
 * starts the agent on port 0, waits until it publishes its real port, and has setProxy point the
 * proxy system properties at it. open() builds every connection through those properties, as the
 * web view would, and body() reads a response in full. One test checks that a large body passes
 * through a real local HTTP server unchanged. The other checks that listed local pages and
 * encrypted media come from files while the network is reported down.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.addon.mediamanager.MediaManagerUtil;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.common.CurrentEntryPage;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMHAESMediaData;
import jp.privatra.kb.client_mitsuichemicals.crypto.EMSharedPreference;
import jp.privatra.kb.client_mitsuichemicals.security.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class EMAgentTest {

	private Activity activity;

	@Before
	public void startAgent() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The preferences and ConnectTo get a context and a subscriber ID before the agent starts.
		SharedPreferencesManager.initialize(activity);
		SharedPreferencesManager.setSubScriberID("TID-0001");
		ConnectTo.setActivity(activity);
		// The settings are reached through static calls, so the local page list is cleared here;
		// otherwise one test's list would reach the next.
		EMAgentSettings.setEntryPage(null);
		// as the start-up activity starts it
		EMAgentSettings.setAgentSocketPort(0);
		new EMAgent().start();
		// The loop polls for at most 200 × 25 ms = 5 s. If no port appears, setProxy is given 0.
		for (int i = 0; i < 200 && EMAgentSettings.getAgentSocketPort() == 0; i++) Thread.sleep(25);
		EMAgentSettings.setProxy(activity, "localhost", EMAgentSettings.getAgentSocketPort(), null);
	}

	/** a connection through the proxy that setProxy gave the WebView */
	private static HttpURLConnection open(String url) throws Exception {
		// Reading the system properties checks what setProxy published. If a property is missing,
		// parseInt gets null and throws.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"),
				Integer.parseInt(System.getProperty("http.proxyPort"))));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
		// A 30 s read timeout makes a stalled agent fail the test instead of hanging it.
		con.setReadTimeout(30000);
		return con;
	}

	private static byte[] body(HttpURLConnection con) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		}
		// Disconnecting after the read lets the next request open a connection of its own.
		con.disconnect();
		return out.toByteArray();
	}

	@Test
	public void directRequestComesBackWhole() throws Exception {
		// 700 KiB from a fixed seed, far larger than one 8 KiB buffer, so a body lost or reordered
		// at a buffer boundary shows up as a mismatch.
		byte[] data = new byte[700 * 1024];
		new Random(4).nextBytes(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/data", ex -> {
			// Giving the known length makes the server send Content-Length instead of a chunked
			// body.
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		try {
			HttpURLConnection con = open("http://127.0.0.1:" + server.getAddress().getPort() + "/data");
			assertEquals(200, con.getResponseCode());
			assertArrayEquals(data, body(con));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localContentIsAnsweredFromLocalFileEvenOffline() throws Exception {
		File page = new File(activity.getFilesDir(), "1/index.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html>offline</html>".getBytes(StandardCharsets.UTF_8));
		ArrayList<ContentsPath> list = new ArrayList<ContentsPath>();
		// The page URL is mapped to the local file. The request below adds a query and a fragment,
		// and still expects this file.
		list.add(new ContentsPath("http://contents.example.test/index.html", page.getPath()));
		CurrentEntryPage entryPage = new CurrentEntryPage();
		entryPage.setPathList(list);
		EMAgentSettings.setEntryPage(entryPage);

		// an image kept encrypted, as the media manager stores it
		EMSharedPreference.EMEditer editor = SharedPreferencesManager.getSharedPreferences(SharedPreferencesManager.SHAREDPREFERENCE_NAME).edit();
		// The key and IV are derived from subscriber and user in the same way as for the stored
		// media, so the agent can decrypt the image.
		editor.putString("mediadata_cryptokey", EMHAESMediaData.getMediaDataCryptoKey("TID-0001", "user1"));
		editor.putString("mediadata_cryptoiv", EMHAESMediaData.getMediaDataCryptoIV("TID-0001", "user1"));
		editor.commit();
		byte[] image = new byte[5000];
		new Random(5).nextBytes(image);
		File imageFile = new File(MediaManagerUtil.getImageDirectryPath(activity), "photo.jpg");
		Files.write(imageFile.toPath(), image);
		// The image file now holds ciphertext, so the plain bytes that come back below show that
		// the agent decrypted it.
		EMHAESMediaData.getInstance().outputEncryptMediaData(imageFile.getPath());
		MediaManagerUtil.setMediaEncrypt(1);

		// With no active network, every answer below must come from files.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		try {
			HttpURLConnection con = open("http://contents.example.test/index.html?v=2#top");
			assertEquals(200, con.getResponseCode());
			assertEquals("text/html", con.getContentType());
			assertEquals("<html>offline</html>", new String(body(con), StandardCharsets.UTF_8));

			con = open("http://kaisaku.local.image/photo.jpg");
			assertEquals(200, con.getResponseCode());
			assertArrayEquals(image, body(con));

			// a page that is not local content needs the network
			con = open("http://contents.example.test/other.html");
			// A page not listed as local content gets 204 with no body while offline.
			assertEquals(204, con.getResponseCode());
			con.disconnect();
		} finally {
			// The media encryption flag is set through a static call and would otherwise outlast
			// this test.
			MediaManagerUtil.setMediaEncrypt(0);
		}
	}
}
