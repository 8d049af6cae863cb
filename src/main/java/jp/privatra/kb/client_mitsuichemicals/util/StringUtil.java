package jp.privatra.kb.client_mitsuichemicals.util;

import java.util.regex.Pattern;

/**
 * 文字列ユーティリティです
 */
public class StringUtil {
	/**
	 * replaceAllのsrc(正規表現)のエスケープを行います
	 * @param src src regex string
	 * @param target target string
	 * @return replace string
	 */
	public static String replaceAllEscapeSequence(String src , String target) {
		Pattern p = Pattern.compile(src);
		// Puts a backslash before each whole match. For example, src "[.]" turns "a.b" into
		// "a\.b".
		return p.matcher(target).replaceAll("\\\\$0");
	}
}
