package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import jp.privatra.kb.client_mitsuichemicals.addon.device.BrotherPrint;
import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;

import stubs.server.StandIn;

/** A PDF link opens the viewer, which fetches the file through the agent; printing. */
@RunWith(RobolectricTestRunner.class)
public class PdfPrintTest {

	/** A one-page PDF. */
	static final byte[] PDF = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
			+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
			+ "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);

	/** The stand-in servers, the company site holding relay/doc.pdf. */
	static StandIn siteWithPdf() throws IOException {
		return StandInApp.start(d -> {
			try {
				Files.write(d.resolve("site/relay/doc.pdf"), PDF);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	@Config(shadows = NoRenderer.class)
	public void pdfLinkOpensTheViewerWithTheFileFetchedThroughTheAgent() throws Exception {
		StandIn site = siteWithPdf();
		WebViewActivity web = StandInApp.register(site);
		WebView page = WebViewActivity.webView;
		String url = "http://" + site.siteHost() + "/relay/doc.pdf";
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		PdfRendererActivity viewer = (PdfRendererActivity) StandInApp.waitFor(web);
		assertEquals(url, viewer.getIntent().getStringExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL));
		// the viewer's page fragment gets the file fetched through the agent and the relay (PdfRenderer
		// itself has no Robolectric implementation: opening it fails and the viewer closes)
		StandInApp.waitUntil(() -> viewer.getFragmentManager().findFragmentByTag(PdfRendererActivity.FRAGMENT_PDF_RENDERER) != null, 30000);
		String file = viewer.getFragmentManager().findFragmentByTag(PdfRendererActivity.FRAGMENT_PDF_RENDERER).getArguments().getString("bundle_pdf_url");
		assertEquals(new File(viewer.getFilesDir(), "kaisakuPdfDir").getPath(), new File(file).getParent());
		assertArrayEquals(PDF, Files.readAllBytes(new File(file).toPath()));
		assertTrue(site.siteRequests().stream().anyMatch(r -> r.startsWith("GET /relay/doc.pdf x_kb_browser=a x_kb_uid=user1 ")));
		// a PDF the page downloads opens in the viewer too
		shadowOf(page).getDownloadListener().onDownloadStart(url + "?v=2", "", "attachment", "application/pdf", PDF.length);
		assertEquals(url + "?v=2", shadowOf(web).getNextStartedActivity().getStringExtra(PdfRendererActivity.INTENT_EXTRA_DATA_PDF_RENDERER_URL));
	}

	@Test
	@Config(shadows = AnyFile.class)
	public void aViewerRecreatedDuringAndAfterTheDownloadShowsTheFile() throws Exception {
		StandIn site = siteWithPdf();
		WebViewActivity web = StandInApp.register(site);
		WebView page = WebViewActivity.webView;
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://" + site.siteHost() + "/relay/doc.pdf"));
		Intent[] started = new Intent[1];
		StandInApp.waitUntil(() -> (started[0] = shadowOf(web).getNextStartedActivity()) != null, 30000);
		// the agent answers the first fetch only when the test lets it
		int agent = EMAgentSettings.getAgentSocketPort();
		try (ServerSocket slowAgent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			slowAgent.setSoTimeout(30000);
			EMAgentSettings.setAgentSocketPort(slowAgent.getLocalPort());
			ActivityController<PdfRendererActivity> viewer = Robolectric.buildActivity(PdfRendererActivity.class, started[0]).setup();
			try (Socket firstFetch = slowAgent.accept()) {
				EMAgentSettings.setAgentSocketPort(agent);
				// rotated while the file is fetched: the new screen fetches it too
				viewer.recreate();
				StandInApp.waitUntil(() -> viewer.get().getFragmentManager().findFragmentByTag(PdfRendererActivity.FRAGMENT_PDF_RENDERER) != null, 30000);
				// rotated while it is shown: the restored page keeps its file
				viewer.recreate();
				StandInApp.idle();
				assertFalse(viewer.get().isFinishing());
				File file = new File(viewer.get().getFragmentManager().findFragmentByTag(PdfRendererActivity.FRAGMENT_PDF_RENDERER).getArguments().getString("bundle_pdf_url"));
				assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
				// closed: the file goes
				viewer.get().finish();
				viewer.pause().stop().destroy();
				assertFalse(file.exists());
			}
		}
	}

	/** PdfRenderer: takes the file without reading it (its document code is native); it shows no page. */
	@Implements(PdfRenderer.class)
	public static class AnyFile {
		@Implementation
		protected void __constructor__(ParcelFileDescriptor input) {
		}
	}

	/** PdfRenderer: on the JVM it needs Android's own FileDescriptor members, so it can't open the file. */
	@Implements(PdfRenderer.class)
	public static class NoRenderer {
		@Implementation
		protected void __constructor__(ParcelFileDescriptor input) throws IOException {
			throw new IOException("no PDF renderer on the JVM");
		}
	}

	/** The web view's engine: draws the page for the Brother print (Robolectric's draws nothing). */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture page = new Picture();
			page.beginRecording(320, 400).drawColor(Color.WHITE);
			page.endRecording();
			return page;
		}
	}

	/** Android's print service: takes the job. */
	@Implements(PrintManager.class)
	public static class PrintService {
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			job = name;
			return null;
		}
	}

	/** Printing allowed by the manager for marked pages only (secure print). */
	static StandIn printing(String flag) throws IOException {
		return StandInApp.start(d -> {
			MultiWindowTest.set(d.resolve("corp/C001/corp.txt"), flag, "1");
			MultiWindowTest.set(d.resolve("corp/C001/corp.txt"), "e_prs", "1");
			MultiWindowTest.set(d.resolve("corp/C001/lock.txt"), "e_pr", "0");
		});
	}

	/** The page's part: its script counted n elements named mobileplus-printable. */
	static void marks(WebView page, String n) {
		((BrotherPrint) StandInApp.js(page, "_brother_print")).callback2(n, Integer.toString(page.hashCode()));
	}

	@Test
	@Config(shadows = PrintService.class)
	public void printMenuSendsAMarkedPageToThePrintService() throws Exception {
		WebViewActivity web = StandInApp.register(printing("e_pra"));
		WebView page = WebViewActivity.webView;
		marks(page, "0");
		assertEquals("印刷出来る権限の無いファイルです。印刷出来ません。", PageListMenuTest.expect(web, "エラー", "印刷"));
		marks(page, "2");
		PageListMenuTest.choose(web, "印刷");
		assertEquals("\"" + page.getTitle() + "\"", PrintService.job);
	}

	@Test
	@Config(shadows = Engine.class)
	public void brotherPrintOfAMarkedPage() throws Exception {
		WebViewActivity web = StandInApp.register(printing("e_prb"));
		WebView page = WebViewActivity.webView;
		// a paired PJ-763, Bluetooth on and allowed
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		bluetooth.enable();
		BluetoothDevice printer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("PJ-763 0001");
		shadowOf(bluetooth).setBondedDevices(Set.of(printer));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// the page prints itself: portrait, one copy, fit to page; the printer is picked from the list
		((BrotherPrint) StandInApp.js(page, "_brother_print")).printHTML(1, 1, 2, 1, 5);
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && "プリンタ一覧".equals(shadowOf(StandInApp.dialog()).getTitle().toString()), 10000);
		StandInApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// asked again whether it may be printed, the page answers that it may
		StandInApp.waitUntil(() -> StandInApp.lastUrl(page).contains("_brother_print.callback2"), 10000);
		marks(page, "1");
		StandInApp.waitUntil(() -> "javascript:HBS.BrotherPrint.printCallback('10');".equals(StandInApp.lastUrl(page)), 20000);
		// the print settings screen, once Bluetooth is allowed for a marked page, prints with the printer chosen there
		web.onRequestPermissionsResult(4, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, new int[] { PackageManager.PERMISSION_GRANTED });
		PrintSettings settings = (PrintSettings) StandInApp.next(web);
		settings.getSharedPreferences("SHAREDPREFERENCE_NAME_PRINTSETTINGS", 0).edit().putString("printer", "PJ-763 0001").commit();
		PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		Preference print = screen.getPreference(screen.getPreferenceCount() - 1);
		print.getOnPreferenceClickListener().onPreferenceClick(print);
		StandInApp.waitUntil(() -> StandInApp.dialog() != null && "印刷完了".equals(String.valueOf(shadowOf(StandInApp.dialog()).getTitle())), 20000);
	}
}
