package jp.privatra.kb.client_mitsuichemicals.addon.sender;

/** 送信結果204の場合に投げる例外 */
public class NoContentException extends Exception {}
