/*
 * Checks whether a password uses only the characters allowed for it.
 */
package jp.privatra.kb.client_mitsuichemicals.common;

import java.util.regex.Pattern;

/**
 * 入力文字種のチェック
 */
public class PatternMatch {

	/** パスワードに使える文字: 半角英数字と記号 (空白を除く印字可能なASCII) */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("[\\x21-\\x7e]+");

	/**
	 * パスワードが入力可能な文字だけでできているかを返す
	 * @param password パスワード
	 * @return 入力可能な文字のみ:true / 入力不可の文字を含む:false
	 */
	public static boolean checkPasswordPattern(String password) {
		// A null password and an empty one both give false, because + needs at least one character
		// and matches() must cover the whole string; "ab c" also fails because of the space, as
		// does any non-ASCII character.
		return password != null && PASSWORD_PATTERN.matcher(password).matches();
	}
}
