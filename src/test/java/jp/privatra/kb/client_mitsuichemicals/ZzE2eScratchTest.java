package jp.privatra.kb.client_mitsuichemicals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.net.*;
import javax.net.ssl.*;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;

@RunWith(RobolectricTestRunner.class)
public class ZzE2eScratchTest {
	@Test
	public void run() throws Exception {
		StandInApp.register();
		java.util.Random r = new java.util.Random(1);
		int ok = 0, bad = 0;
		for (int k = 0; k < Integer.getInteger("n", 100); k++) {
			try {
				HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + StandInApp.server().managerHost() + "/km/SaveLog/C001").openConnection(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort())));
				c.setReadTimeout(5000);
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
				byte[] b = new byte[300 + r.nextInt(1500)];
				r.nextBytes(b);
				c.getOutputStream().write(b);
				int code = c.getResponseCode();
				System.out.println("TRY " + k + " -> " + code + " at " + System.currentTimeMillis() % 1000000);
				ok++;
			} catch (Exception e) {
				System.out.println("TRY " + k + " FAIL " + e);
				bad++;
			}
		}
		System.out.println("OK " + ok + " BAD " + bad + " carried " + StandInApp.server().relay.carried.size());
	}
}
