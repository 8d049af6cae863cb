/*
 * Tests of the JavaScript sender bridges, posting to a JDK HttpServer on loopback. serve() records
 * each request in received, with its body decoded as ISO-8859-1 so every byte is kept as one char,
 * and answers with the given function. Each test gets a page from WebSqlTest, takes a bridge
 * object by its JavaScript name, calls it through WebSqlTest.bridge, and then until() drives the
 * web view until the app shows the answer or calls the page's callback. kk() plays a server whose
 * login answer names the URL and session the data post must go to.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import jp.privatra.kb.client_mitsuichemicals.addon.device.file.FileSelectorV2;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuSenderJavascriptInterface;
import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuSenderJavascriptInterfaceV2;

/** _kaisaku_sender and _kaisaku_senderV2 post forms and photos through the agent to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SenderTest {

	static final Charset SJIS = Charset.forName("Shift_JIS");

	/** One request as the server received it: "METHOD path", headers, body (ISO-8859-1 text). */
	record Req(String line, Map<String, List<String>> headers, String body) {
		String header(String name) {
			// HttpServer's header map stores names with only the first letter upper case, so
			// "content-type" and "X-Form" are looked up as "Content-type" and "X-form".
			return headers.get(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase()).get(0);
		}
	}

	/** The answer the server gives: status, headers, body in the charset its Content-Type names, else Shift_JIS. */
	record Answer(int status, Map<String, String> headers, String body) {
	}

	/**
	 * The server thread appends while the test thread reads, hence a thread-safe list.
	 */
	final List<Req> received = new CopyOnWriteArrayList<>();
	HttpServer server;

	/** Starts the server on loopback; returns its address. */
	String serve(Function<Req, Answer> answer) throws Exception {
		// Port 0 lets the system pick a free port; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			Req req = new Req(ex.getRequestMethod() + " " + ex.getRequestURI(), ex.getRequestHeaders(),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			received.add(req);
			Answer a = answer.apply(req);
			a.headers.forEach(ex.getResponseHeaders()::add);
			// The body is encoded as UTF-8 only when the answer's Content-Type ends with
			// "charset=UTF-8"; otherwise, including no Content-Type, Shift_JIS.
			byte[] body = a.body.getBytes(a.headers.getOrDefault("Content-Type", "").endsWith("charset=UTF-8") ? StandardCharsets.UTF_8 : SJIS);
			// A length of -1 tells HttpServer there is no body, so an empty answer is sent without
			// one.
			ex.sendResponseHeaders(a.status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A photo picked in the gallery through _file_selectV2; returns its media URL. */
	static String photo(WebView page) throws Exception {
		FileSelectorV2 selector = (FileSelectorV2) StandInApp.js(page, "_file_selectV2");
		// Opens the V2 file selector; the photo picked next is reduced and stored by the app.
		WebSqlTest.bridge(() -> { selector.selectFileV2("{\"reduction\":200,\"name\":\"p1\"}"); return null; });
		return FileTest.pick(page, Activity.RESULT_OK, new Intent().setData(FileTest.picture(page.getContext())))
				.replaceAll(".*\"imgUrl\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
	}

	/** Runs the app, playing the web view (the page the sender reloads finishes loading), until the result shows. */
	static <T> T until(WebView page, Supplier<T> result) {
		WebViewActivity web = WebViewActivity.activity;
		Object[] r = new Object[1];
		StandInApp.waitUntil(() -> {
			// Reports the page as loaded whenever it is not, because the sender reloads the page
			// and waits for it to finish.
			if (!web.isLoadUrlFinished()) {
				shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
			}
			// The result is kept in an array because the lambda cannot assign a local variable; a
			// null result keeps the wait going for up to 40 seconds.
			return (r[0] = result.get()) != null;
		}, 40000);
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static LoadDataWithBaseURL shown(WebView page, LoadDataWithBaseURL before) {
		LoadDataWithBaseURL now = shadowOf(page).getLastLoadDataWithBaseURL();
		// Compared by identity: the same object as before means nothing new was shown, so null
		// keeps until() waiting.
		return now == before ? null : now;
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The parts of a multipart body, after the given boundary (the closing one with or without CRLF). */
	static String[] parts(Req req) {
		// The boundary is taken from the quoted boundary parameter of the request's Content-Type.
		String boundary = req.header("Content-Type").replaceAll("multipart/form-data; boundary=\"(.*)\"", "$1");
		// parts[0] is the empty text before the first boundary and split drops trailing empty
		// strings, so two fields and one photo give 4 entries.
		return req.body.split("--" + boundary + "(--)?(\r\n|$)");
	}

	/**
	 * A part's blank line followed by the first three bytes of JPEG data (FF D8 FF).
	 */
	static final String JPEG = "\r\n\r\n\u00ff\u00d8\u00ff";

	/** The answers of the stand-in KK server: login moves the post on to its session URL. */
	Answer kk(Req req) {
		// Login answers with x-location and x-jsessionid and an empty body; "/v2" gets a UTF-8
		// page; everything else gets x-success and x-save-delete set to 1.
		return req.line.startsWith("POST /kk/login")
				? new Answer(200, Map.of("x-location", site() + "/kk/data", "x-jsessionid", "S1"), "")
				: req.line.startsWith("POST /v2") ? new Answer(200, Map.of("Content-Type", "text/html; charset=UTF-8"), "<p>受付 " + req.line + "</p>")
				: new Answer(200, Map.of("x-success", "1", "x-save-delete", "1"), "<p>受付 " + req.line + "</p>");
	}

	String site() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void v1PostsMultipartAndKK() throws Exception {
		WebView page = WebSqlTest.page();
		String site = serve(this::kk);
		KaisakuSenderJavascriptInterface sender = (KaisakuSenderJavascriptInterface) StandInApp.js(page, "_kaisaku_sender");

		String img = "id=photo1&src=" + enc(photo(page));
		WebSqlTest.bridge(() -> { sender.send(site + "/form", "Shift_JIS", "name=" + enc("山田") + "&memo=a%20b", img, "", "", ""); return null; });
		LoadDataWithBaseURL shown = until(page, () -> shown(page, null));
		Req req = received.get(0);
		assertEquals("POST /form", req.line);
		String[] parts = parts(req);
		assertEquals(4, parts.length);
		// The name arrives re-encoded in the charset passed to send (Shift_JIS), not as the UTF-8
		// that enc produced.
		assertEquals("Content-Disposition:form-data; name=\"name\"\r\n\r\n%8E%52%93%63\r\n", parts[1]);
		// "a%20b" arrives as "a+b", so the form value is decoded and encoded again.
		assertEquals("Content-Disposition:form-data; name=\"memo\"\r\n\r\na+b\r\n", parts[2]);
		assertTrue(parts[3].contains("Content-Disposition:form-data; name=\"photo1\"; filename=\"photo1.jpg\"\r\n"));
		assertTrue(parts[3].contains("Content-Type:image/jpeg\r\n") && parts[3].contains(JPEG));
		// the server's answer shown as the page
		assertEquals(site + "/form", shown.baseUrl);
		// The answer is shown with CRLF appended.
		assertEquals("<p>受付 POST /form</p>\r\n", shown.data);

		String kkImg = "id=photo1_preview&src=" + enc(photo(page));
		WebSqlTest.bridge(() -> { sender.sendToKK(site + "/kk/login", "Shift_JIS", "name=" + enc("山田"), kkImg, "", "", "uid=user1&pw=p%40ss"); return null; });
		LoadDataWithBaseURL kk = until(page, () -> shown(page, shown));
		Req login = received.get(1);
		assertEquals("application/x-www-form-urlencoded", login.header("Content-Type"));
		// The login post carries the last argument exactly as given, as a urlencoded form.
		assertEquals("uid=user1&pw=p%40ss", login.body);
		Req data = received.get(2);
		// The data goes to the x-location URL with ";jsessionid=" and the x-jsessionid value
		// appended.
		assertEquals("POST /kk/data;jsessionid=S1", data.line);
		assertTrue(data.headers.containsKey("X_now_page"));
		parts = parts(data);
		assertEquals(4, parts.length);
		assertEquals("Content-Disposition: form-data; name=\"a3_form\"; filename=\"a3b_form.txt\"\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: 17\r\n\r\nname=%8E%52%93%63\r\n", parts[1]);
		assertTrue(parts[2], parts[2].matches("(?s)Content-Disposition: form-data; name=\"a3_img_info0\"; filename=\"a3_img_info0.txt\"\r\n.*\r\n\r\naid=1&name=p1&time=\\d+\r\n"));
		assertTrue(parts[3].startsWith("Content-Disposition: form-data; name=\"a3_jpg0\"; filename=\"a3_jpg0.jpg\"\r\nContent-Type: image/jpeg\r\n"));
		assertTrue(parts[3].contains("Content-Transfer-Encoding: binary" + JPEG));
		// The answer from the session URL is shown under a fixed local base URL rather than the
		// server's.
		assertEquals("http://kaisaku-mobile-plus/sending/index.html", kk.baseUrl);
		assertEquals("<p>受付 POST /kk/data;jsessionid=S1</p>\r\n", kk.data);
	}

	@Test
	public void v2PostsAndReturnsTheAnswer() throws Exception {
		WebView page = WebSqlTest.page();
		String site = serve(this::kk);
		KaisakuSenderJavascriptInterfaceV2 sender = (KaisakuSenderJavascriptInterfaceV2) StandInApp.js(page, "_kaisaku_senderV2");

		String img = "id=photo1&src=" + enc(photo(page));
		// The JSON asks for a Content-Type of text/plain, yet the request below still parses as
		// multipart, so the given header does not replace the form's type.
		String param = "{\"url\":\"" + site + "/v2\",\"method\":\"post\",\"header\":{\"X-Form\":\"a\",\"Content-Type\":\"text/plain\"},\"timeout\":30}";
		WebSqlTest.bridge(() -> { sender.sendV2(param, "UTF-8", "name=" + enc("山田"), img, ""); return null; });
		LoadDataWithBaseURL shown = until(page, () -> shown(page, null));
		Req req = received.get(0);
		assertEquals("a", req.header("X-Form"));
		String[] parts = parts(req);
		// With charset UTF-8 the name keeps its UTF-8 percent-encoding.
		assertEquals("Content-Disposition:form-data; name=\"name\"\r\n\r\n%E5%B1%B1%E7%94%B0\r\n", parts[1]);
		assertTrue(parts[2].contains("filename=\"photo1.jpg\"") && parts[2].contains(JPEG));
		assertEquals("<p>受付 POST /v2</p>\r\n", shown.data);

		// KK with the data in the JSON, the answer handed to the page
		String kkImg = "id=photo1_preview&src=" + enc(photo(page));
		// form_data and image_data are URL-encoded again to fit inside the JSON string.
		String kkParam = "{\"url\":\"" + site + "/kk/post\",\"form_data\":\"" + enc("name=" + enc("山田")) + "\",\"image_data\":\"" + enc(kkImg)
				+ "\",\"ignore_response\":1}";
		WebSqlTest.bridge(() -> { sender.sendToKKWithDataV2(kkParam, "Shift_JIS", ""); return null; });
		// With ignore_response set, the answer is not shown; it reaches the page through the V2
		// callback instead.
		String cb = until(page, () -> StandInApp.lastUrl(page).startsWith("javascript:HBS.Sender.V2.sendResultCallBackFnc(") ? StandInApp.lastUrl(page) : null);
		assertEquals(4, parts(received.get(1)).length);
		// The callback carries status, the x-success header and the body, with slashes and CRLF
		// JSON-escaped.
		assertTrue(cb, cb.contains("\"resultCode\":200,") && cb.contains("\"X-success\":\"1\"") && cb.contains("\"body\":\"<p>受付 POST \\/kk\\/post<\\/p>\\r\\n\""));
	}

	static String callback(WebView page, String before) {
		String now = StandInApp.lastUrl(page);
		// Returns a callback only when it differs from the one seen before, so successive calls in
		// one test are told apart.
		return now.startsWith("javascript:HBS.Sender.V2.sendResultCallBackFnc(") && !now.equals(before) ? now : null;
	}

	@Test
	public void failuresReachThePage() throws Exception {
		WebView page = WebSqlTest.page();
		// Paths under "/kk" answer 200 with x-success 0; everything else answers 500.
		String site = serve(req -> req.line.startsWith("POST /kk")
				? new Answer(200, Map.of("x-success", "0"), "<p>NG</p>")
				: new Answer(500, Map.of("X-Reason", "down"), "<p>error</p>"));
		KaisakuSenderJavascriptInterfaceV2 v2 = (KaisakuSenderJavascriptInterfaceV2) StandInApp.js(page, "_kaisaku_senderV2");
		WebSqlTest.bridge(() -> { v2.sendWithDataV2("{\"url\":\"" + site + "/err\",\"form_data\":\"a%3D1\"}", "UTF-8"); return null; });
		String cb = until(page, () -> callback(page, null));
		// A 500 answer reaches the page with its status and headers but no body.
		assertTrue(cb, cb.contains("{\"resultCode\":500,\"header\":{") && cb.contains("\"X-reason\":\"down\"") && !cb.contains("body"));

		WebSqlTest.bridge(() -> { v2.sendToKKV2("{\"url\":\"" + site + "/kk/post\"}", "Shift_JIS", "a=1", "", "", ""); return null; });
		String kk = until(page, () -> callback(page, cb));
		// A 200 answer with x-success 0 still counts as a failure; the error names both headers,
		// x-save-delete being null because it was not sent.
		assertTrue(kk, kk.contains("\"resultCode\":200,") && kk.contains("\"body\":\"<p>NG<\\/p>\\r\\n\",\"error\":\"x-success=0, x-save-delete=null\"}"));

		// a photo that is not stored: nothing is sent
		WebSqlTest.bridge(() -> { v2.sendV2("{\"url\":\"" + site + "/v2\"}", "UTF-8", "a=1", "id=p&src=" + enc("http://kaisaku.local.image/1.jpg"), ""); return null; });
		// Result code 2, and the request count stays at 2, so no request was sent for the photo
		// that is not stored.
		assertEquals("javascript:HBS.Sender.V2.sendResultCallBackFnc({\"resultCode\":2});", until(page, () -> callback(page, kk)));
		assertEquals(2, received.size());

		// V1 tells a failure in a dialog
		KaisakuSenderJavascriptInterface v1 = (KaisakuSenderJavascriptInterface) StandInApp.js(page, "_kaisaku_sender");
		WebSqlTest.bridge(() -> { v1.send(site + "/err", "UTF-8", "a=1", "", "", "", ""); return null; });
		until(page, StandInApp::dialog);
		assertEquals("送信エラー", shadowOf(StandInApp.dialog()).getTitle().toString());

		// no network
		shadowOf((ConnectivityManager) page.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WebSqlTest.bridge(() -> { v2.sendV2("{\"url\":\"" + site + "/v2\"}", "UTF-8", "a=1", "", ""); return null; });
		StandInApp.idle();
		// Result code 4, so the send is refused without a network.
		assertEquals("javascript:HBS.Sender.V2.sendResultCallBackFnc({\"resultCode\":4});", StandInApp.lastUrl(page));
	}
}
