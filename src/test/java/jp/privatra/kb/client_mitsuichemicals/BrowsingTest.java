/*
 * Checks how the app's local agent routes the web screen's requests. The entry page is answered
 * from files kept on the device. URLs in the access settings pass through the relay with
 * identifying headers added, other URLs go straight to the site, and a CONNECT tunnel keeps its
 * target however the bytes inside it look. Each test registers the account first and then reads
 * what was recorded: relay.carried for what the relay passed, and siteRequests for what the site
 * received.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import stubs.server.StandIn;

/** Pages of the web screen through the agent: the entry page's offline contents, through the relay, direct. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	@Test
	public void agentAnswersOfflineRelaysAndGoesDirect() throws Exception {
		StandInApp.register();
		StandIn s = StandInApp.server();
		List<String> relayed = s.relay.carried;
		List<String> siteGot = s.siteRequests();
		// The count taken before any fetch lets each check look only at requests made afterwards.
		int sent = siteGot.size();

		// the default entry page, opened at start, is answered from the contents kept on the device
		String kept = new String(Files.readAllBytes(StandInApp.data.toPath().resolve("corp/C001/pages/1/files/portal/index.html")), StandardCharsets.UTF_8);
		assertEquals("200 " + kept, StandInApp.fetch(StandInApp.lastUrl(WebViewActivity.webView)));
		// An unchanged count shows that the entry page never reached the site.
		assertEquals(sent, siteGot.size());

		// a URL of the access settings goes through the relay, with the send-setting headers
		assertTrue(StandInApp.fetch("http://" + s.siteHost() + "/relay/index.html").contains("reached through the relay"));
		assertTrue(relayed.get(relayed.size() - 1).endsWith(" GET /relay/index.html HTTP/1.1"));
		// The request arrives at the site with x_kb_browser, x_kb_uid and x_kb_cid among its
		// headers; the middle is matched loosely.
		assertTrue(siteGot.get(sent), siteGot.get(sent).matches("GET /relay/index.html x_kb_browser=a x_kb_uid=user1 .* x_kb_cid=C001"));

		// any other URL goes direct
		int carried = relayed.size();
		assertTrue(StandInApp.fetch("http://" + s.siteHost() + "/index.html").contains("reached directly"));
		// An unchanged relay count shows that the direct request bypassed the relay.
		assertEquals(carried, relayed.size());
		assertEquals("GET /index.html", siteGot.get(sent + 1));
	}

	/** Each burst of an https tunnel goes to the tunnel's target, whatever its bytes look like. */
	@Test
	public void tunnelKeepsItsTargetWhateverTheBytes() throws Exception {
		StandInApp.register();
		StandIn s = StandInApp.server();
		// Connects straight to the agent's socket port, as the browser would, and asks for a
		// tunnel to the manager host.
		try (Socket browser = new Socket("localhost", EMAgentSettings.getAgentSocketPort())) {
			browser.getOutputStream().write(("CONNECT " + s.managerHost() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			// The agent's reply is read before any tunnel bytes are sent.
			browser.getInputStream().read(new byte[100]);
			// TLS bytes holding a line end before any colon
			browser.getOutputStream().write(new byte[] { 22, 3, 1, 'a', 'b', 'c', '\r', '\n', 0, 1 });
			// The last relay entry must still name the manager host, even though these bytes hold
			// a line end before any colon.
			StandInApp.waitUntil(() -> s.relay.carried.get(s.relay.carried.size() - 1).endsWith("(tls)"), 10000);
		}
		assertEquals(s.managerHost() + " (tls)", s.relay.carried.get(s.relay.carried.size() - 1));
	}
}
