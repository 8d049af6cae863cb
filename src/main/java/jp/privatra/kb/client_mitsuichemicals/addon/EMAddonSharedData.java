package jp.privatra.kb.client_mitsuichemicals.addon;

import java.util.Hashtable;

import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * アドオン間でデータを共有するためのクラス。
 */
public class EMAddonSharedData {
	/**
	 * Instances are created only inside the package, and EMAddonSharedDataManager gives out one
	 * per name.
	 */
	static final String TAG = "EMAddonSharedData";

	/** データ名 */
	private String dataname = null;

	/** 共有データの格納テーブル */
	private Hashtable<String,Object> datatable = new Hashtable<String, Object>();

	/**
	 * コンストラクタ(パッケージ内のみ公開)
	 */
	EMAddonSharedData(String sharedDataName) {
		dataname = sharedDataName;
	}

	/**
	 * 共有データ名を取得する。
	 * <p>
	 * 共有データ名とは、共有データを登録する際の識別名である。
	 * @return 共有データ名
	 */
	public String getDataName() {
		return dataname;
	}

	/**
	 * booleanデータを共有データに設定する。
	 * @param name 変数名
	 * @param value boolean値
	 */
	public void putBoolean(String name, boolean value) {
		if (datatable != null) {
			// A null name is silently ignored; the same holds for every put method.
			if (name != null) datatable.put(name, value);
		}
	}

	/**
	 * int値を共有データに設定する。
	 * @param name 変数名
	 * @param value int値
	 */
	public void putInt(String name, int value) {
		if (datatable != null) {
			if (name != null) datatable.put(name, value);
		}
	}

	/**
	 * 文字列値を共有データに設定する。
	 * @param name 変数名
	 * @param value 文字列値
	 */
	public void putString(String name, String value) {
		if (datatable != null) {
			// Hashtable rejects null values, so a null value throws NullPointerException here and
			// in putObject.
			if (name != null) datatable.put(name, value);
		}
	}

	/**
	 * オブジェクトを共有データに設定する。
	 * @param name 変数名
	 * @param value オブジェクト
	 */
	public void putObject(String name, Object value) {
		if (datatable != null) {
			if (name != null) datatable.put(name, value);
		}
	}

	/**
	 * 変数に対応した共有データを取得する。<br>
	 * nameに対して間違った型で呼び出した場合はエラーになる。
	 * @param name 変数名
	 * @param defaultValue データの取得に失敗したときにセットされる値
	 * @return 共有データ
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		boolean data = defaultValue;
		if (datatable != null) {
			if (name != null) {
				try {
					// If the name is missing, null is unboxed and throws NullPointerException. If
					// the stored value has another type, the cast throws ClassCastException. In
					// both cases the error is logged and defaultValue is returned.
					data = (Boolean) datatable.get(name);
				} catch (Exception e) {
					Log.e(TAG, "EMASD0001", e.toString());
				}
			}
		}
		return data;
	}

	/**
	 * 変数に対応した共有データを取得する。<br>
	 * nameに対して間違った型で呼び出した場合はエラーになる。
	 * @param name 変数名
	 * @param defaultValue データの取得に失敗したときにセットされる値
	 * @return 共有データ
	 */
	public int getInt(String name, int defaultValue) {
		int data = defaultValue;
		if (datatable != null) {
			if (name != null) {
				try {
					// The same as getBoolean: a missing name or a non-Integer value is logged and
					// returns defaultValue. For example, getInt("x", 5) on an empty table returns
					// 5.
					data = (Integer) datatable.get(name);
				} catch (Exception e) {
					Log.e(TAG, "EMASD0002", e.toString());
				}
			}
		}
		return data;
	}

	/**
	 * 変数に対応した共有データを取得する。<br>
	 * nameに対して間違った型で呼び出した場合はエラーになる。
	 * @param name 変数名
	 * @param defaultValue データの取得に失敗したときにセットされる値
	 * @return 共有データ
	 */
	public String getString(String name, String defaultValue) {
		String data = defaultValue;
		if (datatable != null) {
			if (name != null) {
				try {
					// A missing name keeps defaultValue, as does a null name or a non-String value.
					if (datatable.containsKey(name)) data = (String) datatable.get(name);
				} catch (Exception e) {
					Log.e(TAG, "EMASD0003", e.toString());
				}
			}
		}
		return data;
	}

	/**
	 * nameにマッチした、共有データを返す。<br>
	 * nameがnullの場合はdefaultValueを返す。<br>
	 * @param name 変数名
	 * @param defaultValue nameがnullのときに返される値
	 * @return 共有データ
	 */
	public Object getObject(String name, Object defaultValue) {
		Object obj = defaultValue;
		if (datatable != null) {
			// A missing name returns null; defaultValue is returned only for a null name.
			if (name != null) obj = datatable.get(name);
		}
		return obj;
	}

}
