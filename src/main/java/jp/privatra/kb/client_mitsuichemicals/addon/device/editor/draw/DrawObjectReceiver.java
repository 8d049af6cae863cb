/*
 * Callback through which the factory hands over each newly created drawing object.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor.draw;

/**
 * <p>
 * このインタフェースを実装したクラスは、新たに生成されたDrawObjectクラスのインスタンスを受け取ることができます。<br>
 * 受け取ったインスタンスは自身のフィールドとして保持しておくのが簡単です。
 * </p>
 *
 */
public interface DrawObjectReceiver {
    void receive(DrawObject drawObject);
}
