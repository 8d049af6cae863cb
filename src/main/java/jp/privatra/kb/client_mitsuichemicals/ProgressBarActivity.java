/*
 * Abstract Activity base; subclasses supply layout loading and click handling.
 */
package jp.privatra.kb.client_mitsuichemicals;

import android.app.Activity;

public abstract class ProgressBarActivity extends Activity{
	
	//呼び出し先アクティビティのレイアウトを取得
	abstract void getlayout();

	abstract void onClick();

}
