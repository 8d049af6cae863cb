/*
 * Drives the web screen's menus through AccountSteps to check three flows against the StandIn
 * servers: a password change after which only the new password renews the route, route renewal
 * followed by disconnection and a switch to a second server set, and the update check that opens a
 * browser on the update page. Each test edits server data through the shared AccountSteps
 * instance. After each test, restore() calls steps.restore(), dismisses any pending connect dialog
 * on the relay controller singleton, and stops the second server set if one was started.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import stubs.server.StandIn;

/** Password change, connection route, app update check: from the web screen's "Other" menus. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMenuTest {

	/**
	 * One instance per test, because edit() and user() are called on it and restore() runs on that
	 * same instance afterwards.
	 */
	private final AccountSteps steps = new AccountSteps();
	/**
	 * Set only by the controller-switch test and null otherwise, so restore() stops it only when
	 * it was started.
	 */
	private StandIn other;

	@After
	public void restore() throws Exception {
		steps.restore();
		// a route update left waiting would hold the agent for the next test
		RelayServerControler.getRelayServerControler().dismissConnectDiarog();
		if (other != null) {
			other.stop();
		}
	}

	/** Renews the route from the menu, typing the password the re-auth dialog asks for (ID and password on). */
	static AlertDialog renew(WebViewActivity web, String ui, String up, String expectTitle) {
		// The same helper serves both outcomes: the caller names the dialog title it expects after
		// the re-auth prompt is answered, which is either the error dialog or the completion
		// dialog.
		AccountSteps.choose(web, "その他", "接続先の操作", "接続更新");
		AlertDialog d = AccountSteps.await("接続の更新");
		AccountSteps.fill(d, ui, up);
		AccountSteps.ok(d);
		return AccountSteps.await(expectTitle);
	}

	@Test
	public void passwordChangedThroughTheMenuOldOneRefused() throws Exception {
		// ID and password asked on each route update: the menu offers the password change
		steps.edit("corp/C001/corp.txt", "e_afl=0", "e_afl=1");
		steps.user("pwch10", "pass10");
		WebViewActivity web = AccountSteps.register("pwch10", "pass10");
		AccountSteps.choose(web, "その他", "パスワード変更");
		AlertDialog d = AccountSteps.await("パスワード変更");
		AccountSteps.fill(d, "pwch10", "pass10", "newpw10", "newpw10");
		AccountSteps.ok(d);
		assertEquals("パスワード変更が完了しました。", AccountSteps.close("完了"));
		// The old password must now fail, and renew() returns the error dialog instead of the
		// completion one; it is dismissed so the next await meets a fresh dialog.
		AlertDialog refused = renew(web, "pwch10", "pass10", "エラー");
		assertEquals("接続更新に失敗しました。", AccountSteps.message(refused));
		refused.dismiss();
		AccountSteps.ok(renew(web, "pwch10", "newpw10", "更新完了"));
	}

	@Test
	public void routeRenewedDisconnectedAndMovedToAnotherController() throws Exception {
		steps.edit("corp/C001/lock.txt", "e_cr=0", "e_cr=1");
		WebViewActivity web = AccountSteps.register("user1", "pass1");
		String session = EMAgentSettings.getSessionId();
		// This renewal goes straight to the completion dialog with no re-auth prompt, because
		// e_afl keeps the 0 that the first test's edit starts from.
		AccountSteps.choose(web, "その他", "接続先の操作", "接続更新");
		AccountSteps.ok(AccountSteps.await("更新完了"));
		// A successful renewal issues a new session id, so comparing it with the one captured at
		// registration shows that the renewal reached the server.
		assertNotEquals(session, EMAgentSettings.getSessionId());

		AccountSteps.choose(web, "その他", "接続先の操作", "接続切断");
		assertEquals("接続切断に成功しました。", AccountSteps.close("切断完了"));
		assertNull(EMAgentSettings.getSessionId());

		// a second set of servers with the same accounts
		other = StandInApp.start(d -> { });
		AccountSteps.choose(web, "その他", "接続先の操作", "接続先切替");
		AlertDialog d = AccountSteps.await("接続先切替");
		AccountSteps.fill(d, other.domain());
		AccountSteps.ok(d);
		AccountSteps.await("接続先切替完了");
		// The switch is judged by the relay domain now stored in the agent settings, which must be
		// the second set's relay host rather than the domain typed into the dialog.
		assertEquals(other.relayHost(), EMAgentSettings.getRelayDomain());
	}

	@Test
	public void newerVersionOfferedNoneWhenCurrent() throws Exception {
		WebViewActivity web = AccountSteps.register("user1", "pass1");
		AccountSteps.choose(web, "その他", "バージョンアップ");
		AccountSteps.await("更新なし").dismiss();
		// Raising the advertised version from 1.0 to 1.1 turns the same menu item from the
		// no-update dialog into the update prompt.
		steps.edit("app.txt", "version=1.0", "version=1.1");
		AccountSteps.choose(web, "その他", "バージョンアップ");
		AccountSteps.ok(AccountSteps.await("アプリ更新確認"));
		// The VIEW intent is read from KaisakuBrowserActivity's static activity, not from the web
		// screen.
		Intent view = shadowOf(KaisakuBrowserActivity.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://" + StandInApp.server().siteHost() + "/app/update.html", view.getDataString());
	}
}
