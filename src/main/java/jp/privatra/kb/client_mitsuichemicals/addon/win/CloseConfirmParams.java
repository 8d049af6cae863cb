/*
 * Reads the close-confirmation JSON and reports whether confirmation is on; enabled stays false
 * until setParams succeeds.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.win;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ウィンドウを閉じる際の確認設定のパラメータ
 * JSON例: {"enabled":true}
 */
public class CloseConfirmParams {

	private static final String JSON_KEY_ENABLED = "enabled";

	/** 確認の有効フラグ */
	private boolean enabled = false;

	/**
	 * JSON文字列からパラメータを設定する
	 * @param json パラメータデータ
	 * @throws JSONException JSONでない、またはenabledが無い・booleanでない場合
	 */
	public void setParams(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		// If parsing or getBoolean throws, enabled keeps its previous value; org.json also accepts
		// the strings "true" and "false" here.
		enabled = jsonObject.getBoolean(JSON_KEY_ENABLED);
	}

	public boolean isEnabled() {
		return enabled;
	}
}
