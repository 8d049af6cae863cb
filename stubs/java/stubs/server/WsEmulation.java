/*
 * Turns each raw HTTP request the agent carried into a raw response. Connect registers a socket
 * under a new id in a shared map. SendAndRecv hands each body line whose sequence number is above
 * the last one seen to the recognizer, then returns the queued replies the client has not yet
 * acknowledged through e_ws_res_seq. Close, or a "stop" message, removes the socket. Each socket
 * is locked while its request is handled.
 */
package stubs.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the relay's pseudo-host kaisaku.websocket, the websocket emulation that
 * net/ConnectArWebSocket speaks (POST /kbrelay/arws/<cid>, e_ws_mode Connect / SendAndRecv /
 * Close, lines "seq:t:<url-encoded text>" or "seq:b:<base64>"), and, behind it, for the speech
 * service that addon/device/voice/VoiceTranslationClient talks to. No speech service can be had,
 * so the recognizer here only reports what it received: the number of 16-bit samples and seconds.
 */
final class WsEmulation {

	/** One emulated websocket with its stand-in recognizer. */
	private static final class Ws {
		final String id;
		final List<String[]> outbox = new ArrayList<>(); // {seq, line}
		int sentSeq;
		int receivedSeq;
		boolean formatted;
		boolean closing;
		int bytesPerSample = 2;
		int rate = 16000;
		long samples;

		Ws(String id) {
			this.id = id;
		}

		void say(String text) throws IOException {
			sentSeq++;
			outbox.add(new String[] { String.valueOf(sentSeq), sentSeq + ":t:" + URLEncoder.encode(text, "UTF-8") });
		}

		/** The stand-in recognizer: answers each message the dictation client sends. */
		void receive(boolean text, String data) throws IOException {
			if (!text) {
				int n = Base64.getDecoder().decode(data).length / bytesPerSample;
				samples += n;
				say(result("partial", n + " samples received"));
			} else if (data.equals("status")) {
				say("OK");
			} else if (data.startsWith("format:")) {
				String[] f = data.split(":");
				formatted = f.length == 5 && f[1].equals("pcm") && f[2].matches("8|16|24|32")
						&& f[3].matches("\\d+") && f[4].matches("\\d+") && !f[4].equals("0");
				if (formatted) {
					bytesPerSample = Integer.parseInt(f[2]) / 8 * Integer.parseInt(f[4]);
					rate = Integer.parseInt(f[3]);
				}
				say(formatted ? "OK" : "NG");
			} else if (data.equals("stop")) {
				say(result("final", String.format(Locale.ROOT, "%d samples received in all (%.2f s)",
						samples, rate == 0 ? 0.0 : samples / (double) rate)));
				closing = true;
			} else {
				say("NG");
			}
		}

		static String result(String status, String text) {
			return "{\"asr_status\":\"" + status + "\",\"contexts\":[{\"text\":\"" + text + "\"}]}";
		}
	}

	private final Map<String, Ws> open = new ConcurrentHashMap<>();

	/** Answers one inner request (the raw HTTP request the agent carried) with a raw response. */
	byte[] handle(Data.Session session, byte[] raw) throws IOException {
		String text = new String(raw, StandardCharsets.UTF_8);
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		String body = end < 0 ? "" : text.substring(end + 4);
		String[] lines = head.split("\r\n");
		if (!lines[0].matches("POST /kbrelay/arws/\\S* HTTP/1\\.\\d")) {
			return response(404, Map.of(), "");
		}
		Map<String, String> h = new java.util.HashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c > 0) {
				h.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
			}
		}
		String mode = String.valueOf(h.get("e_ws_mode"));
		if (mode.equals("Connect")) {
			if (h.get("e_ws_url") == null || h.get("e_ws_url").isEmpty()) {
				return response(200, Map.of("e_ws_result", "99"), "");
			}
			Ws ws = new Ws(session.sid + "-" + Controller.hex(8));
			open.put(ws.id, ws);
			return response(200, Map.of("e_ws_result", "0", "e_ws_sid", ws.id), "");
		}
		Ws ws = open.get(String.valueOf(h.get("e_ws_sid")));
		if (ws == null) {
			return response(200, Map.of("e_ws_result", "99"), "");
		}
		synchronized (ws) {
			if (mode.equals("Close")) {
				open.remove(ws.id);
				return response(200, Map.of("e_ws_result", "1"), "");
			}
			if (!mode.equals("SendAndRecv")) {
				return response(200, Map.of("e_ws_result", "99"), "");
			}
			for (String line : body.split("\r\n")) {
				String[] p = line.split(":", 3);
				if (p.length == 3 && p[0].matches("\\d+") && Integer.parseInt(p[0]) > ws.receivedSeq) {
					ws.receive(p[1].equals("t"), p[1].equals("t") ? URLDecoder.decode(p[2], "UTF-8") : p[2]);
					ws.receivedSeq = Integer.parseInt(p[0]);
				}
			}
			int acked = Integer.parseInt(String.valueOf(h.getOrDefault("e_ws_res_seq", "0")).trim());
			StringBuilder out = new StringBuilder();
			for (Iterator<String[]> i = ws.outbox.iterator(); i.hasNext();) {
				String[] m = i.next();
				if (Integer.parseInt(m[0]) <= acked) {
					i.remove();
				} else {
					out.append(m[1]).append("\r\n");
				}
			}
			if (ws.closing) {
				open.remove(ws.id);
				return response(200, Map.of("e_ws_result", "1"), out.toString());
			}
			if (out.length() > 0 || !body.trim().isEmpty()) {
				return response(200, Map.of("e_ws_result", "0"), out.toString());
			}
		}
		// Nothing came and nothing waits: hold the poll a little, as the client polls without pause.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return response(200, Map.of("e_ws_result", "0"), "");
	}

	private static byte[] response(int status, Map<String, String> headers, String body) {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n");
		for (Map.Entry<String, String> e : headers.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		sb.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Length: ").append(b.length)
				.append("\r\nConnection: close\r\n\r\n");
		byte[] h = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[h.length + b.length];
		System.arraycopy(h, 0, all, 0, h.length);
		System.arraycopy(b, 0, all, h.length, b.length);
		return all;
	}
}
