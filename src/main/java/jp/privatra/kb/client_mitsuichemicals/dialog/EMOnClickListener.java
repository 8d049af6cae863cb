/*
 * Callback that receives an EMDialog button press and its dialog id.
 */
package jp.privatra.kb.client_mitsuichemicals.dialog;

import android.content.DialogInterface;

public interface EMOnClickListener {

	public void onDialogButtonClicked(DialogInterface dialog, int which,
			int dialogId);
}
