/*
 * Tests the rules behind registration and account handling: the registration failure limit,
 * password change checks, session expiry, and the limit on failed network renewals. Each test may
 * edit the data files through AccountSteps. restore() puts the files back, closes any connect
 * dialog, and resets and stops the session controller so nothing carries over into the next test.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.privatra.kb.client_mitsuichemicals.agent.EMAgentSettings;
import jp.privatra.kb.client_mitsuichemicals.net.RelayServerControler;
import jp.privatra.kb.client_mitsuichemicals.net.SessionControler;

/** The rules that registration, the screen lock and the account menus rest on: registration failure limit, password rules, session time-over, network failure limit. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private final AccountSteps steps = new AccountSteps();

	@After
	public void restore() throws Exception {
		steps.restore();
		RelayServerControler.getRelayServerControler().dismissConnectDiarog();
		// The session controller is reset with -1 and stopped after each test, so a timer left by
		// one test cannot end a session in another.
		SessionControler.getSessionControler().initiraize(-1);
		SessionControler.getSessionControler().stop();
	}

	@Test
	public void tenFailedRegistrationsStopTheApp() {
		// The first submit is failure 1. Each loop pass answers a failure and submits again, so
		// failures 2 to 10 follow, and the tenth shows the limit message checked below.
		EMInitialization form = StandInApp.submit("C001", "cpass1", "user1", "wrong");
		for (int i = 1; i < 10; i++) {
			AccountSteps.ok(AccountSteps.await("登録失敗"));
			form.findViewById(R.id.initialize_button_submit).performClick();
		}
		String limit = "初回登録の失敗上限回数を超えました。\n以後、アプリ起動が制限されます。";
		assertEquals(limit, AccountSteps.close("登録失敗"));
		// started again: the same message, no registration form
		Activity kaisaku = StandInApp.launch();
		assertEquals(limit, AccountSteps.message(AccountSteps.await("登録失敗")));
		// A null next activity means that after the limit, start-up stops at the dialog and no
		// form opens.
		assertNull(StandInApp.next(kaisaku));
	}

	@Test
	public void newPasswordRules() throws Exception {
		steps.edit("corp/C001/corp.txt", "e_afl=0", "e_afl=1");
		steps.user("rule11", "pass11");
		WebViewActivity web = AccountSteps.register("rule11", "pass11");
		AccountSteps.choose(web, "その他", "パスワード変更");
		// Each row holds the new password, its confirmation, and the expected error title and
		// message. The rows cover an empty input, a 3-character password (the minimum is 4), a
		// confirmation that does not match, and a password equal to the current one.
		String[][] cases = {
				{ "", "", "入力エラー", "未入力の項目があります。" },
				{ "abc", "abc", "入力エラー", "パスワードは4文字以上で入力してください。" },
				{ "abcd", "abce", "入力エラー", "新しいユーザパスワードと新しいユーザパスワード（確認）が一致しません。" },
				// the manager's policy: not the current password
				{ "pass11", "pass11", "ポリシー違反", "新しいパスワードは空でなく、今のパスワードと違うものにしてください。" } };
		for (String[] c : cases) {
			AlertDialog d = AccountSteps.await("パスワード変更");
			// The fields are filled in view order: user ID, current password, new password,
			// confirmation.
			AccountSteps.fill(d, "rule11", "pass11", c[0], c[1]);
			AccountSteps.ok(d);
			AlertDialog error = AccountSteps.await(c[2]);
			assertEquals(c[3], AccountSteps.message(error));
			// its button opens the password change again
			AccountSteps.ok(error);
		}
		AccountSteps.await("パスワード変更").dismiss();
	}

	@Test
	public void sessionTimeOverClearsTheSessionAndTheNextRequestOpensANewOne() throws Exception {
		// (the agent waits 2 s after opening a session before it relays: the session lasts longer)
		steps.edit("corp/C001/lock.txt", "e_sa=1800", "e_sa=4");
		AccountSteps.register("user1", "pass1");
		String first = EMAgentSettings.getSessionId();
		// With e_sa lowered to 4, the session should expire within the 10 s wait, which clears the
		// stored session ID.
		StandInApp.waitUntil(() -> EMAgentSettings.getSessionId() == null, 10000);
		// a page reached through the relay (fetched as the web view would, the screen running): the agent opens a new session first
		String[] page = { null };
		// The fetch runs on its own thread while waitUntil polls up to 30 s for the result, which
		// starts with the status code.
		new Thread(() -> page[0] = StandInApp.fetch("http://" + StandInApp.server().siteHost() + "/relay/index.html")).start();
		StandInApp.waitUntil(() -> page[0] != null, 30000);
		assertTrue(page[0].startsWith("200 "));
		assertNotNull(EMAgentSettings.getSessionId());
		// A different ID shows that a new session was opened, not the expired one reused.
		assertTrue(!EMAgentSettings.getSessionId().equals(first));
	}

	@Test
	public void networkFailureLimitLocksTheAccount() throws Exception {
		steps.edit("corp/C001/corp.txt", "e_afl=0", "e_afl=1");
		// With e_na set to 2, the first wrong renewal shows only an error, and the second one
		// locks the account.
		steps.edit("corp/C001/lock.txt", "e_na=10", "e_na=2");
		steps.user("netl12", "pass12");
		WebViewActivity web = AccountSteps.register("netl12", "pass12");
		ConnectionMenuTest.renew(web, "netl12", "wrong", "エラー").dismiss();
		// the second failure reaches e_na: the account is locked at the controller (/kbrelay/alc)
		assertEquals("サーバにて、当該アカウントの利用が制限されています。管理者に連絡して下さい。",
				AccountSteps.message(ConnectionMenuTest.renew(web, "netl12", "wrong", "認証エラー")));
	}
}
