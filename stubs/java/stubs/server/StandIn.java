package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the app maker's servers, which can't be had here: the controller (relay control
 * API, https), the relay (https) and the manager (http, plus its https face for SaveLog), and for
 * the company's own web site the entry pages point at. All listen on loopback ports chosen at run
 * time. Answers come from the request and from the data folder (see Data).
 *
 * Start: StandIn s = StandIn.start(new File("stubs/data")); type s.domain() in the registration
 * form's domain field; s.stop() at the end. Or: java -cp <classes> stubs.server.StandIn [dataDir].
 * The run must trust the stand-in's key (stubs/server/standin.p12): StandIn.trustStandIn(keystore),
 * which start() calls, adds it to this JVM's trusted CAs as a device trusting a CA would.
 */
public final class StandIn {

	static final String KEY_PASSWORD = "standin";
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public final Data data;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	private final HttpsServer controller;
	private final HttpsServer relayServer;
	private final HttpServer manager;
	private final HttpsServer managerTls;
	private final Site site;
	public final Relay relay;

	private StandIn(File dataDir) throws Exception {
		File keystore = new File(dataDir.getAbsoluteFile().getParentFile(), "server/standin.p12");
		trustStandIn(keystore);
		SSLContext tls = serverContext(keystore);
		controller = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
		relayServer = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
		manager = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
		managerTls = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
		site = new Site(pool);
		for (HttpsServer s : new HttpsServer[] { relayServer, managerTls }) {
			s.setHttpsConfigurator(new HttpsConfigurator(tls));
		}
		// the controller asks for a client certificate (one the trusted keys issued), needing none
		controller.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		data = new Data(dataDir, Map.of(
				"site", LOOPBACK.getHostAddress() + ":" + site.port(),
				"manager", host(manager),
				"relay", host(relayServer),
				"controller", host(controller)));
		site.data = data;
		relay = new Relay(data, manager.getAddress().getPort(), managerTls.getAddress().getPort());
		controller.createContext("/kbrelay/", new Controller(data, LOOPBACK.getHostAddress(),
				manager.getAddress().getPort(), host(relayServer)));
		relayServer.createContext("/kbrelay/ar", relay);
		Manager m = new Manager(data);
		manager.createContext("/km/", m);
		managerTls.createContext("/km/", m);
		for (HttpServer s : new HttpServer[] { controller, relayServer, manager, managerTls }) {
			s.setExecutor(pool);
			s.start();
		}
	}

	/** Starts all servers on free loopback ports, serving the given data folder. */
	public static StandIn start(File dataDir) throws IOException {
		try {
			return new StandIn(dataDir);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** What the user types in the registration form's domain field: the controller's host:port. */
	public String domain() {
		return host(controller);
	}

	/** host:port of the company web site (the data folder's site/). */
	public String siteHost() {
		return LOOPBACK.getHostAddress() + ":" + site.port();
	}

	/** "METHOD path" plus any x_kb_* headers of each request the web site got. */
	public List<String> siteRequests() {
		return site.requests;
	}

	public String managerHost() {
		return host(manager);
	}

	public String relayHost() {
		return host(relayServer);
	}

	public void stop() {
		for (HttpServer s : new HttpServer[] { controller, relayServer, manager, managerTls }) {
			s.stop(0);
		}
		try {
			site.stop();
		} catch (IOException ignore) {
			// stopping anyway
		}
		relay.closeTunnels();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StandIn s = start(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("domain to type in the registration form: " + s.domain());
		System.out.println("manager " + s.managerHost() + ", relay " + s.relayHost() + ", site " + s.siteHost());
		Thread.currentThread().join();
	}

	/**
	 * Makes this JVM trust the stand-in's certificate as a device that has the stand-in's CA
	 * installed: a trust store holding the platform CAs plus this certificate becomes the default
	 * (javax.net.ssl.trustStore, read by TrustManagerFactory.init(null)), the default SSLContext
	 * and the HttpsURLConnection default factory. Host names are still checked as usual.
	 */
	public static synchronized void trustStandIn(File keystore) throws Exception {
		if (trustFile != null) {
			return;
		}
		KeyStore own = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			own.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		platform.init((KeyStore) null);
		int n = 0;
		for (TrustManager tm : platform.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
					trust.setCertificateEntry("ca" + (n++), c);
				}
			}
		}
		trust.setCertificateEntry("standin", own.getCertificate("standin"));
		File f = File.createTempFile("standin-trust", ".p12");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			trust.store(out, KEY_PASSWORD.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		trustFile = f;
	}

	private static File trustFile;

	private static SSLContext serverContext(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- helpers shared by the servers ----

	static String host(HttpServer s) {
		return LOOPBACK.getHostAddress() + ":" + s.getAddress().getPort();
	}

	static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** Sends status, the given headers and body (none when body is null or empty), then closes. */
	static void reply(HttpExchange ex, int status, Map<String, String> headers, byte[] body) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				ex.getResponseHeaders().set(e.getKey(), e.getValue());
			}
		}
		boolean none = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, none ? -1 : body.length);
		if (!none) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** Lower-case hex MD5 of s.getBytes(), as the client's HeaderUtil.makeHashString. */
	static String md5hex(String s) {
		return md5hex(s.getBytes());
	}

	static String md5hex(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** e_hash = md5(yyyyMMdd) + md5(e_tmp); yesterday and tomorrow are allowed for a day change. */
	static boolean hashOk(String hash, String tmp) {
		if (hash == null || tmp == null) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		long now = System.currentTimeMillis();
		for (int d = -1; d <= 1; d++) {
			if (hash.equals(md5hex(f.format(new Date(now + d * 86400000L))) + md5hex(tmp))) {
				return true;
			}
		}
		return false;
	}
}
