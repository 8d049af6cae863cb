/*
 * Tests the voice bridge end to end. A page reached after registration calls VoiceTranslation on a
 * background thread, and the test watches the javascript: callbacks that the app loads back into
 * the page. The RecordingWebView shadow appends every URL it is given to the shared loaded list,
 * which each test clears before acting and then polls through waitFor. MIC replaces the microphone
 * with a generated tone, and the After hook removes it again. Callback URLs are compared as exact
 * strings, so any change in their formatting breaks these tests.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.privatra.kb.client_mitsuichemicals.addon.device.voice.VoiceTranslation;

/** _voice_translation streams the microphone over the emulated websocket to the recognizer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.RecordingWebView.class)
public class VoiceTest {

	/**
	 * A CopyOnWriteArrayList, because URLs are added from whichever thread loads them while the
	 * test thread reads the list. It is static because Robolectric, not the test, creates the
	 * shadow.
	 */
	static final List<String> loaded = new CopyOnWriteArrayList<>();

	/** The web view, keeping every URL it is given (the page's callbacks come one after another). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			// Keeping every URL, rather than only the last one, preserves callbacks that arrive in
			// quick succession between two polls.
			loaded.add(url);
			super.loadUrl(url, headers);
		}
	}

	/** The microphone: a 440 Hz tone, delivered as fast as 16 kHz 16-bit mono comes. */
	static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			try {
				// Sleeping size/32 ms paces the tone near real time: 16 kHz of 16-bit mono is 32
				// bytes per millisecond, so a 4096-byte read takes 128 ms. An interrupt ends the
				// read with 0 bytes.
				Thread.sleep(size / 32);
			} catch (InterruptedException e) {
				return 0;
			}
			// i counts bytes, so the sample number is i/2, and an odd last byte is left untouched.
			// Each sample is written little-endian, low byte first.
			for (int i = 0; i + 1 < size; i += 2) {
				// i / 2 is integer division, and the amplitude of 8000 stays within the short
				// range. For example, at i = 2 the sample is 8000·sin(2π·440/16000) ≈ 1375.
				short s = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 16000));
				data[offset + i] = (byte) s;
				data[offset + i + 1] = (byte) (s >> 8);
			}
			return size;
		}
	};

	@After
	public void unplugMicrophone() {
		// The source is held statically by ShadowAudioRecord and would otherwise carry over into
		// later tests.
		ShadowAudioRecord.clearSource();
	}

	static void waitFor(String url) {
		StandInApp.waitUntil(() -> loaded.contains(url), 30000);
	}

	/** The user opens the voice input page of the page list. */
	static void openVoicePage(WebView page, String entry) {
		page.loadUrl(entry.replaceAll("^(http://[^/]+)/.*", "$1") + "/relay/voice.html");
	}

	@Test
	public void startStateStop() throws Exception {
		WebView page = WebSqlTest.page();
		openVoicePage(page, page.getUrl());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(MIC);
		VoiceTranslation voice = (VoiceTranslation) StandInApp.js(page, "_voice_translation");
		// Cleared after the page is opened and set up, so that only this run's callbacks are
		// matched.
		loaded.clear();
		WebSqlTest.bridge(() -> { voice.start(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(0);");
		// the recognizer's answer to the first audio frame
		waitFor("javascript:HBS.VoiceTrans.textCallback(10, \"8192 samples received\");");
		WebSqlTest.bridge(() -> { voice.state(); return null; });
		waitFor("javascript:HBS.VoiceTrans.stateCallback(0);");
		WebSqlTest.bridge(() -> { voice.stop(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(1);");
		// The closing summary depends on timing, so it is matched by pattern: a sample count, then
		// seconds with two decimals.
		assertTrue(loaded.stream().anyMatch(u -> u.matches("javascript:HBS\\.VoiceTrans\\.textCallback\\(11, \"\\d+ samples received in all \\(\\d+\\.\\d\\d s\\)\"\\);")));
		WebSqlTest.bridge(() -> { voice.state(); return null; });
		waitFor("javascript:HBS.VoiceTrans.stateCallback(1);");
	}

	@Test
	public void refusedMicrophoneNoRecognizerAndBusy() throws Exception {
		WebView page = WebSqlTest.page();
		String entry = page.getUrl();
		ShadowAudioRecord.setSource(MIC);
		VoiceTranslation voice = (VoiceTranslation) StandInApp.js(page, "_voice_translation");
		loaded.clear();
		// the user refuses the microphone
		WebSqlTest.bridge(() -> { voice.start(); return null; });
		// The permission was not granted, so start() requested it through the activity. The denial
		// is then delivered by hand with request code 5.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(WebViewActivity.activity).getLastRequestedPermission().requestedPermissions[0]);
		WebViewActivity.activity.onRequestPermissionsResult(5, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		waitFor("javascript:HBS.VoiceTrans.startCallback(91);");
		// the entry page has no recognizer
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		WebSqlTest.bridge(() -> { voice.start(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(92);");
		// a second start while one runs
		openVoicePage(page, entry);
		WebSqlTest.bridge(() -> { voice.start(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(0);");
		WebSqlTest.bridge(() -> { voice.start(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(94);");
		// Waiting for code 1 ensures the session has ended before the After hook removes the
		// microphone source.
		WebSqlTest.bridge(() -> { voice.stop(); return null; });
		waitFor("javascript:HBS.VoiceTrans.startCallback(1);");
	}
}
