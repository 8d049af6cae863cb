package jp.privatra.kb.client_mitsuichemicals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzE2eScratchTest {
	@Test
	public void run() {
		WebViewActivity w = StandInApp.register();
		System.out.println("URL " + StandInApp.lastUrl(WebViewActivity.webView));
	}
}
