package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Stands in for the controller (relay control API), as net/ConnectRelayServerClient calls it over
 * https: /kbrelay/ac opens a session, /kbrelay/ad ends it, /kbrelay/appli compares the app
 * version, /kbrelay/alc locks the account. Every answer is a header e_result (0 = OK). With
 * client_cert=1 in corp.txt, /kbrelay/ac wants a client certificate issued by a trusted key.
 */
final class Controller implements HttpHandler {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String DUMMY_TERMINAL_ID = "TerminalID_DummyString";

	private final Data data;
	private final String managerHost;
	private final int managerPort;
	private final String relayHost;

	Controller(Data data, String managerHost, int managerPort, String relayHost) {
		this.data = data;
		this.managerHost = managerHost;
		this.managerPort = managerPort;
		this.relayHost = relayHost;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		Map<String, String> out = new LinkedHashMap<>();
		String path = ex.getRequestURI().getPath();
		if (!StandIn.hashOk(StandIn.header(ex, "e_hash"), StandIn.header(ex, "e_tmp"))) {
			out.put("e_result", "99");
		} else if (path.equals("/kbrelay/ac")) {
			connect(ex, out);
		} else if (path.equals("/kbrelay/ad")) {
			out.put("e_result", data.sessions.remove(String.valueOf(StandIn.header(ex, "e_sid"))) != null ? "0" : "1");
		} else if (path.equals("/kbrelay/appli")) {
			appli(StandIn.header(ex, "e_app"), out);
		} else if (path.equals("/kbrelay/alc")) {
			String ci = StandIn.header(ex, "e_cid");
			String ui = StandIn.header(ex, "e_uid");
			if (data.corpDir(ci) == null) {
				out.put("e_result", "1");
			} else if (data.userPassword(ci, ui) == null) {
				out.put("e_result", "3");
			} else {
				data.lock(ci, ui);
				out.put("e_result", "0");
			}
		} else {
			StandIn.reply(ex, 404, null, null);
			return;
		}
		StandIn.reply(ex, 200, out, null);
	}

	/** /kbrelay/ac: checks the account and opens a session. */
	private void connect(HttpExchange ex, Map<String, String> out) {
		String ci = StandIn.header(ex, "e_cid");
		String ui = StandIn.header(ex, "e_uid");
		String upd = StandIn.header(ex, "e_upd");
		String aes = StandIn.header(ex, "e_aesupd");
		boolean first = "1".equals(StandIn.header(ex, "e_fst"));
		if (data.corpDir(ci) == null) {
			out.put("e_result", "1");
			return;
		}
		Data.Settings corp = data.corpFile(ci, "corp.txt");
		String password = data.userPassword(ci, ui);
		if (password == null) {
			out.put("e_result", "3");
			return;
		}
		if (data.isLocked(ci, ui)) {
			out.put("e_result", "4");
			return;
		}
		// corp.txt client_cert=1: connections must carry a client certificate (e_result 11 without one)
		if ("1".equals(corp.get("client_cert", "0")) && !hasClientCertificate(ex)) {
			out.put("e_result", "11");
			return;
		}
		// The password comes on first registration, and afterwards while the re-auth dialog is on.
		if (upd != null || first || "1".equals(corp.get("e_afl", "0"))) {
			if (upd == null || !upd.equals(StandIn.md5hex(password))) {
				out.put("e_result", "5");
				return;
			}
			if (aes != null && !aes.isEmpty() && !password.equals(decrypt(aes, corp.get("e_aek", "")))) {
				out.put("e_result", "13");
				return;
			}
		}
		String sid = hex(16);
		Data.Session s = new Data.Session(ci, ui, sid, hex(4));
		data.sessions.put(sid, s);
		out.put("e_result", "0");
		out.put("e_mhost", managerHost);
		out.put("e_mport", String.valueOf(managerPort));
		out.put("e_rhost", relayHost);
		out.put("e_sid", sid);
		out.put("e_crid", s.crid);
		versions(data, ci, out);
		for (Map.Entry<String, String> e : corp.values.entrySet()) {
			if (e.getKey().startsWith("e_")) {
				out.put(e.getKey(), e.getValue());
			}
		}
		String guid = StandIn.header(ex, "e_guid");
		if (first && (guid == null || guid.isEmpty() || guid.equals(DUMMY_TERMINAL_ID))) {
			out.put("e_tid", hex(16));
		}
	}

	private static boolean hasClientCertificate(HttpExchange ex) {
		try {
			return ex instanceof HttpsExchange && ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	/** The settings versions, as /kbrelay/ac and CheckAccount give them. */
	static void versions(Data data, String ci, Map<String, String> out) {
		out.put("e_pv", Manager.entryListVersion(data, ci));
		out.put("e_av", data.corpFile(ci, "access.txt").version);
		String sv = data.corpFile(ci, "lock.txt").version;
		out.put("e_sv", sv);
		out.put("e_mv", sv);
		out.put("e_apov", data.corpFile(ci, "applist.txt").version);
		out.put("e_eav", data.corpFile(ci, "extpage.txt").version);
	}

	/**
	 * e_aesupd as crypto/EMHAESCipherUserPassword makes it: Base64(IV + AES/CBC/PKCS5 ciphertext),
	 * key SHA-256 of the AES key text the manager hands out (e_aek). Null when it can't be read.
	 */
	static String decrypt(String aes, String keyText) {
		try {
			byte[] all = Base64.getDecoder().decode(aes);
			byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** /kbrelay/appli: e_result 1 and e_url when the held version is newer than the one sent. */
	private void appli(String sent, Map<String, String> out) {
		Data.Settings app = data.app();
		String held = app.get("version", null);
		if (sent == null || held == null) {
			out.put("e_result", "99");
		} else if (compare(held, sent) > 0) {
			out.put("e_result", "1");
			out.put("e_url", app.get("url", ""));
		} else {
			out.put("e_result", "0");
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+")
					? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
