/*
 * Walks a client certificate through its life in the app: it is imported as a .kmpcc file opened
 * from the launcher, meets the server's demand for one on reconnect, has its details shown and is
 * deleted from the menu. AccountSteps edits the server's corporation settings and drives the
 * dialogs and menus, and restore undoes those edits after the test. The order matters: the wrong
 * password has to fail first, the demand is switched on only after the import and a fresh start,
 * and once the certificate is deleted the same reconnect has to fail.
 */
package jp.privatra.kb.client_mitsuichemicals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import jp.privatra.kb.client_mitsuichemicals.security.ClientCertificateActivity;

/**
 * A .kmpcc (test resource client.p12, password "certpass", issued by the stand-in's key) imported
 * from the launcher, the controller's demand for it met, its info shown, deleted through the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCertificateTest {

	/**
	 * Holds the settings edits made during the test so that restore can undo them.
	 */
	private final AccountSteps steps = new AccountSteps();

	@After
	public void restore() throws Exception {
		steps.restore();
	}

	/** Opens the certificate file from the launcher (as a file manager would) and types the password. */
	static void importCertificate(String password) throws Exception {
		// The file goes into public Downloads as user.kmpcc; the test later checks that a good
		// import removed it from there.
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		download.mkdirs();
		File file = new File(download, "user.kmpcc");
		try (InputStream in = ClientCertificateTest.class.getResourceAsStream("/client.p12")) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		// Opening the file with ACTION_VIEW on the launcher activity leads to the import screen,
		// which is taken from the activities it started.
		Activity base = Robolectric.buildActivity(KaisakuBrowserBaseActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		ClientCertificateActivity screen = (ClientCertificateActivity) StandInApp.next(base);
		((TextView) screen.findViewById(R.id.initialize_label_client_cer_password)).setText(password);
		// The password is typed into the screen's field and OK is pressed; the caller reads the
		// resulting dialog.
		screen.findViewById(R.id.client_cer_ok_button).performClick();
	}

	@Test
	public void importedCertificateMeetsTheDemandShowsItsInfoAndIsDeleted() throws Exception {
		// the corporation has client authentication on
		steps.edit("corp/C001/corp.txt", "e_cauth=0", "e_cauth=1");
		WebViewActivity web = AccountSteps.register("user1", "pass1");
		importCertificate("wrong");
		// After the wrong password fails, the right one succeeds, and the app keeps the file as
		// clientCer/mobileplus.kmpcc in its files directory and removes the downloaded copy.
		assertTrue(AccountSteps.close("証明書インポート").startsWith("証明書の復号に失敗しました。"));
		importCertificate("certpass");
		assertEquals("クライアント証明書の変更を反映するには、アプリの再起動が必要です。", AccountSteps.close("証明書インポート"));
		assertTrue(new File(web.getFilesDir(), "clientCer/mobileplus.kmpcc").isFile());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "user.kmpcc").exists());

		// started again, the app connects with it where the controller demands one (e_result 11 without)
		steps.edit("corp/C001/corp.txt", "e_cauth=1", "e_cauth=1\nclient_cert=1");
		// start launches the app again so that the imported certificate is used on connection.
		web = AccountSteps.start();
		AccountSteps.choose(web, "その他", "接続先の操作", "接続更新");
		AccountSteps.ok(AccountSteps.await("更新完了"));
		AccountSteps.choose(web, "その他", "証明書管理", "証明書情報");
		// The info dialog begins with the certificate's serial number and the start of its
		// validity.
		assertTrue(AccountSteps.close("証明書情報").startsWith("シリアル番号 : 25db5b8442978d2a\n有効期限の開始 : 2020年01月01日"));

		AccountSteps.choose(web, "その他", "証明書管理", "証明書削除");
		AccountSteps.ok(AccountSteps.await("確認"));
		// Deleting after confirmation removes the kept file.
		assertFalse(new File(web.getFilesDir(), "clientCer/mobileplus.kmpcc").exists());
		AccountSteps.choose(web, "その他", "証明書管理", "証明書情報");
		assertEquals("クライアント証明書が存在しません。", AccountSteps.close("証明書情報"));
		// without it the demand can't be met
		AccountSteps.choose(web, "その他", "接続先の操作", "接続更新");
		assertTrue(AccountSteps.message(AccountSteps.await("エラー")).contains("クライアント証明書をアプリに取り込み"));
	}
}
