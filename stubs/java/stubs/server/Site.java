package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Stands in for the company's own web site that the entry pages and access settings point at:
 * plain HTTP/1.1 with keep-alive, files from the data folder's site/. Written on a socket (not
 * HttpServer) so header names go out as web servers write them ("Content-Type",
 * "Content-Length"), which the app's getHeaderFields() lookups need under the JDK.
 */
final class Site {

	/** Set once the data folder is read (its ${site} needs this server's port first). */
	Data data;
	private final ServerSocket server;
	/** "METHOD path" plus any x_kb_* headers of each request, for whoever watches the run. */
	final List<String> requests = new CopyOnWriteArrayList<>();

	Site(ExecutorService pool) throws IOException {
		server = new ServerSocket(0, 50, StandIn.LOOPBACK);
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException closed) {
					return;
				}
			}
		});
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(300000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				ByteArrayOutputStream h = new ByteArrayOutputStream();
				int c;
				while (!h.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
					h.write(c);
				}
				String[] lines = h.toString(StandardCharsets.ISO_8859_1).split("\r\n");
				String[] first = lines[0].split(" ");
				if (first.length < 3) {
					return;
				}
				StringBuilder seen = new StringBuilder(first[0] + " " + URI.create(first[1]).getPath());
				boolean close = first[2].equals("HTTP/1.0");
				int length = 0;
				for (int i = 1; i < lines.length; i++) {
					String l = lines[i].toLowerCase(Locale.ROOT);
					if (l.startsWith("content-length:")) {
						length = Integer.parseInt(l.substring(15).trim());
					} else if (l.startsWith("connection:")) {
						close = l.contains("close");
					} else if (l.startsWith("x_kb_")) {
						seen.append(' ').append(l.substring(0, l.indexOf(':'))).append('=')
								.append(lines[i].substring(lines[i].indexOf(':') + 1).trim());
					}
				}
				in.readNBytes(length);
				requests.add(seen.toString());
				File f = data.siteFile(URI.create(first[1]).getPath());
				byte[] body = f != null ? Files.readAllBytes(f.toPath())
						: ("not found: " + first[1]).getBytes(StandardCharsets.UTF_8);
				String type = f == null ? "text/plain; charset=UTF-8" : Files.probeContentType(f.toPath());
				String head = "HTTP/1.1 " + (f != null ? "200 OK" : "404 Not Found") + "\r\n"
						+ "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n"
						+ "Content-Length: " + body.length + "\r\n"
						+ (close ? "Connection: close\r\n" : "") + "\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				if (!first[0].equals("HEAD")) {
					out.write(body);
				}
				out.flush();
				if (close) {
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away
		}
	}
}
