package jp.privatra.kb.client_mitsuichemicals.addon;

/**
 * EMAddonManager reads getJavaScritCount() before each step and asks for the object and the
 * interface name with the same index, from 0 to count - 1. Entries at the same index must
 * therefore belong together.
 */
public interface IEMAddonJavaScript {
	/**
	 * JavaScriptに登録するオブジェクトを取得する
	 * 
	 * @param index
	 *            JavaScriptに登録するオブジェクトのインデックス(0起算)
	 * @return JavaScriptに登録するオブジェクト
	 */
	public abstract Object getJavaScritObject(int index);

	/**
	 * JavaScriptのインターフェース名を取得する
	 * 
	 * @param index
	 *            JavaScriptに登録するオブジェクトのインデックス(0起算)
	 * @return JavaScriptのインターフェース名
	 */
	public abstract String getJavaScritInterfaceName(int index);

	/**
	 * アドオン内で実装しているJavaScriptのオブジェクト個数を取得する
	 * 
	 * @return JavaScriptのオブジェクト個数
	 */
	public abstract int getJavaScritCount();
}
