package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the relay server's data channel, POST /kbrelay/ar, as agent/ConnectToRelay and
 * agent/FromClientThreadRelaySsl + FromServerThreadRelaySsl call it. Headers e_sid, e_hash,
 * e_tmp, e_thost, e_tport; the body is the raw request for e_thost:e_tport.
 * - With e_hash2 (plain http): the raw request goes to the target, the raw response comes back
 *   as the body with e_result 0. Target KAISAKU.WEBSOCKET is the emulated websocket (WsEmulation).
 * - Without e_hash2 (CONNECT tunnel): the body is TLS bytes; one upstream connection is kept per
 *   e_tmp and whatever it sends back in a short window is the answer.
 * HTTP 502 = target unreachable; e_result 90 = no live session (none, ended, or idle longer than lock.txt's e_sa), 98 = wrong km_array_trans, 99 = bad e_hash or request.
 */
public final class Relay implements HttpHandler {

	private final Data data;
	private final int managerPort;
	private final int managerTlsPort;
	private final Map<String, Socket> tunnels = new ConcurrentHashMap<>();
	private final WsEmulation websocket = new WsEmulation();
	/** "HOST:port request-line" of every request carried, for whoever watches the run. */
	public final List<String> carried = new CopyOnWriteArrayList<>();

	Relay(Data data, int managerPort, int managerTlsPort) {
		this.data = data;
		this.managerPort = managerPort;
		this.managerTlsPort = managerTlsPort;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Data.Session s = data.sessions.get(String.valueOf(StandIn.header(ex, "e_sid")));
		String query = ex.getRequestURI().getQuery();
		String host = String.valueOf(StandIn.header(ex, "e_thost")).toLowerCase(Locale.ROOT);
		String result = "0";
		int status = 200;
		byte[] answer = null;
		if (s != null) {
			long idle = Long.parseLong(data.corpFile(s.ci, "lock.txt").get("e_sa", "0").trim()) * 1000;
			if (idle > 0 && System.currentTimeMillis() - s.used > idle) {
				data.sessions.remove(s.sid);
				s = null;
			}
		}
		if (s == null) {
			result = "90";
		} else if (!StandIn.hashOk(StandIn.header(ex, "e_hash"), StandIn.header(ex, "e_tmp"))) {
			result = "99";
		} else if (query != null && query.startsWith("km_array_trans=") && !query.substring(15).equals(s.crid)) {
			result = "98";
		} else {
			s.used = System.currentTimeMillis();
			try {
				int port = Integer.parseInt(String.valueOf(StandIn.header(ex, "e_tport")));
				if (StandIn.header(ex, "e_hash2") == null) {
					carried.add(host + ":" + port + " (tls)");
					answer = tunnel(StandIn.header(ex, "e_tmp"), host, port, body);
				} else {
					carried.add(host + ":" + port + " " + firstLine(body));
					answer = host.equals("kaisaku.websocket") ? websocket.handle(s, body) : forward(host, port, body);
				}
			} catch (IOException e) {
				status = 502;
				answer = null;
			} catch (RuntimeException e) {
				result = "99";
				answer = null;
			}
		}
		StandIn.reply(ex, status, status == 200 ? Map.of("e_result", result) : null, answer);
	}

	private static String firstLine(byte[] body) {
		String t = new String(body, 0, Math.min(body.length, 300), StandardCharsets.ISO_8859_1);
		int e = t.indexOf("\r\n");
		return e < 0 ? t : t.substring(0, e);
	}

	/** Sends one raw request to host:port and returns its raw response. */
	private byte[] forward(String host, int port, byte[] request) throws IOException {
		try (Socket up = new Socket()) {
			up.connect(new InetSocketAddress(host, port), 5000);
			up.setSoTimeout(55000);
			up.getOutputStream().write(request);
			up.getOutputStream().flush();
			return readResponse(new BufferedInputStream(up.getInputStream()), firstLine(request).startsWith("HEAD "));
		}
	}

	/** Reads one HTTP response as it is: headers, then a body by Content-Length, chunks or close. */
	static byte[] readResponse(InputStream in, boolean head) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String headers;
		int status;
		do {
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			while (!h.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					throw new IOException("response ended in its headers");
				}
				h.write(c);
			}
			headers = h.toString(StandardCharsets.ISO_8859_1);
			h.writeTo(out);
			status = Integer.parseInt(headers.split(" ")[1]);
		} while (status >= 100 && status < 200);
		String lower = headers.toLowerCase(Locale.ROOT);
		if (head || status == 204 || status == 304) {
			return out.toByteArray();
		}
		if (lower.matches("(?s).*\r\ntransfer-encoding:[^\r]*chunked.*")) {
			while (true) {
				String size = readLine(in, out);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					while (!readLine(in, out).isEmpty()) {
						// trailers
					}
					return out.toByteArray();
				}
				out.write(in.readNBytes(n));
				readLine(in, out);
			}
		}
		int cl = lower.indexOf("\r\ncontent-length:");
		if (cl >= 0) {
			int n = Integer.parseInt(lower.substring(cl + 17, lower.indexOf("\r\n", cl + 2)).trim());
			out.write(in.readNBytes(n));
		} else {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	private static String readLine(InputStream in, ByteArrayOutputStream copy) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			copy.write(c);
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * One step of a CONNECT tunnel: writes the TLS bytes to the tunnel's upstream connection and
	 * returns what comes back (waits up to 1.5 s for the first byte, then until 200 ms of quiet).
	 * The manager's address takes https too (SaveLog); here that is a second port, its TLS face.
	 */
	private byte[] tunnel(String key, String host, int port, byte[] bytes) throws IOException {
		int to = port == managerPort && host.equals(StandIn.LOOPBACK.getHostAddress()) ? managerTlsPort : port;
		Socket up = tunnels.get(key);
		if (up != null && up.isClosed()) {
			tunnels.remove(key);
			up = null;
		}
		if (up == null) {
			up = new Socket();
			up.connect(new InetSocketAddress(host, to), 5000);
			tunnels.put(key, up);
		}
		synchronized (up) {
			try {
				return exchange(up, bytes);
			} catch (IOException e) {
				up.close();
				tunnels.remove(key);
				throw e;
			}
		}
	}

	private static byte[] exchange(Socket up, byte[] bytes) throws IOException {
		up.getOutputStream().write(bytes);
		up.getOutputStream().flush();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		up.setSoTimeout(1500);
		try {
			int n;
			while ((n = up.getInputStream().read(buf)) >= 0) {
				out.write(buf, 0, n);
				up.setSoTimeout(200);
			}
			up.close();
		} catch (SocketTimeoutException quiet) {
			// the upstream has said what it has to say for now
		}
		return out.toByteArray();
	}

	void closeTunnels() {
		for (Socket s : tunnels.values()) {
			try {
				s.close();
			} catch (IOException ignore) {
				// closing anyway
			}
		}
		tunnels.clear();
	}
}
