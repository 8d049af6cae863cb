/*
 * Provides an onDataSendCancel callback that does nothing unless overridden.
 */
package jp.privatra.kb.client_mitsuichemicals;

/**
 * データ送信キャンセルパターン時の各処理を記載するリスナー <br>
 * 
 */
public class DataSendCancelListener {

    public void onDataSendCancel() {}
}
