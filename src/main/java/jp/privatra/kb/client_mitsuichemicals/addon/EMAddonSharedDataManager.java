/*
 * Keeps one shared-data object per name, creating it on first request so that every caller asking
 * for the same name gets the same instance.
 */
package jp.privatra.kb.client_mitsuichemicals.addon;

import java.util.Hashtable;

/**
 * 共有データを名前ごとに保持する。
 */
class EMAddonSharedDataManager {

	/** 共有データ格納テーブル */
	private Hashtable<String, EMAddonSharedData> shareddatas = new Hashtable<String, EMAddonSharedData>();

	/**
	 * 共有データのインスタンスを取得する<br>
	 * まだインスタンスが存在しない場合は新しく共有データを作成する。
	 * @param sharedDataName 共有データ名
	 * @return 共有データのインスタンス
	 */
	EMAddonSharedData getSharedData(String sharedDataName) {
		EMAddonSharedData sharedData = null;
		if (shareddatas != null) {
			if (sharedDataName != null) {
				// A null or empty name gives null and creates nothing.
				if (sharedDataName.length() > 0) {
					sharedData = shareddatas.get(sharedDataName);
					if (sharedData == null) {
						sharedData = new EMAddonSharedData(sharedDataName);
						if (sharedData != null) shareddatas.put(sharedDataName, sharedData);
					} 
				}
			}
		}
		return sharedData;
	}
}
