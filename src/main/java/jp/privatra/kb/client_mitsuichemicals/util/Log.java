package jp.privatra.kb.client_mitsuichemicals.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Log取得クラス
 */
public class Log {
	/**ヒストリモード*/
	private static boolean isHistoryMode = false;

	/**履歴一覧*/
	private static final List<LogHistory> logHistory = new ArrayList<>();

	/**デバグモード*/
	private static boolean isDebugMode = false;

	/**
	 * ヒストリモードを指定
	 * @param hasHistoryMode ヒストリモード
	 */
	public static void setHistoryMode(boolean hasHistoryMode){
		// Turning history mode on always starts from an empty list. Turning it off keeps the
		// existing entries readable through getHistory and search.
		synchronized (logHistory) {
			if (hasHistoryMode) {
				logHistory.clear();
			}
			isHistoryMode = hasHistoryMode;
		}
	}

	/**
	 * ログ履歴を取得します
	 * @return ログ履歴
	 */
	public static LogHistory[] getHistory() {
		synchronized (logHistory) {
			// Returns a snapshot sized and filled under the lock, so later adds don't change the
			// returned array. An empty history gives a zero-length array, not null.
			LogHistory[] res = new LogHistory[logHistory.size()];
			logHistory.toArray(res);
			return res;
		}
	}

	/**
	 * 履歴に追加します
	 * @param level ログレベル
	 * @param tag タグ
	 * @param id ID
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	private static void addHistory(LogLevel level, String tag, String id, String msg , Throwable tr){
		// Entries are recorded whenever history mode is on, whether or not debug mode is on.
		// History therefore fills even when nothing reaches logcat.
		if(isHistoryMode){
			synchronized (logHistory) {
				logHistory.add(new LogHistory(level, tag, id, msg, tr));
			}
		}
	}

	/**
	 * ログ履歴をクリアします
	 */
	public static void clearHistory() {
		// Does nothing while history mode is off.
		if(isHistoryMode){
			synchronized (logHistory) {
				logHistory.clear();
			}
		}
	}

	/**
	 * ログ履歴を検索します
	 * @param matcher 検索対象
	 * @return hit
	 */
	public static List<LogHistory> search(LogHistory matcher){
		List<LogHistory> res = new ArrayList<>();
		// Each entry is compared with the matcher through LogHistory.search, so the throwable is
		// never part of a match.
		synchronized (logHistory) {
			for (LogHistory his : logHistory) {
				if(matcher.search(his)){
					res.add(his);
				}
			}
			return res;
		}
	}

	/**
	 * デバグモードかどうかを設定します
	 * @param DebugMode デバグモード
	 */
	public static void setDebuggable(boolean DebugMode) {
		isDebugMode = DebugMode;
	}

	/**
	 * 冗長レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void v(String tag, String msg) {
		// Output reaches logcat only in debug mode; the history entry below is added either way.
		if (isDebugMode) {
			android.util.Log.v(tag, msg);
		}
		addHistory(LogLevel.Verbose , tag, null, msg, null);
	}

	/**
	 * 冗長レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	public static void v(String tag , String msg, Throwable tr) {
		if (isDebugMode) {
			android.util.Log.v(tag, msg, tr);
		}
		addHistory(LogLevel.Verbose , tag, null, msg, tr);
	}

	/**
	 * 情報レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void i(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.i(tag, msg);
		}
		addHistory(LogLevel.Info , tag, null, msg, null);
	}

	/**
	 * 情報レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	public static void i(String tag , String msg, Throwable tr) {
		if (isDebugMode) {
			android.util.Log.i(tag, msg, tr);
		}
		addHistory(LogLevel.Info , tag, null, msg, tr);
	}

	/**
	 * デバッグレベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void d(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.d(tag, msg);
		}
		addHistory(LogLevel.Debug , tag, null, msg, null);
	}

	/**
	 * デバッグレベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	public static void d(String tag , String msg, Throwable tr) {
		if (isDebugMode) {
			android.util.Log.d(tag, msg, tr);
		}
		addHistory(LogLevel.Debug , tag, null, msg, tr);
	}

	/**
	 * エラーレベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void e(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.e(tag, msg);
		}
		addHistory(LogLevel.Error, tag, null, msg, null);
	}

	/**
	 * エラーレベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	public static void e(String tag , String msg, Throwable tr) {
		if (isDebugMode) {
			android.util.Log.e(tag, msg, tr);
		}
		addHistory(LogLevel.Error , tag, null, msg, tr);
	}

	/**
	 * 警告レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void w(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.w(tag, msg);
		}
		addHistory(LogLevel.Warning, tag, null, msg, null);
	}

	/**
	 * 警告レベルでのロギングを出力します
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr エラー
	 */
	public static void w(String tag , String msg, Throwable tr) {
		if (isDebugMode) {
			android.util.Log.w(tag, msg, tr);
		}
		addHistory(LogLevel.Warning , tag, null, msg, tr);
	}

	/**
	 * 事前に定義済みのロギングライブラリに出力します
	 * @param priority プライオリティ
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void println(int priority, String tag, String msg) {
		// Unlike the other overloads, this one never adds a history entry.
		if (isDebugMode) {
			android.util.Log.println(priority, tag, msg);
		}
	}

	/**
	 * Debugレベルでログを出力し、KaisakuLoggerで記録します
	 * @param tag タグ
	 * @param id ID
	 * @param msg メッセージ
	 */
	public static void d(String tag, String id, String msg) {
		if (isDebugMode) {
			android.util.Log.d(tag, msg);
		}
		// The id overloads also start a KaisakuLogger on every call, regardless of debug mode. The
		// id goes to KaisakuLogger and history but not to logcat.
		new KaisakuLogger(tag, id, msg).start();
		addHistory(LogLevel.Debug, tag, id, msg, null);
	}

	/**
	 * Errorレベルでログを出力し、KaisakuLoggerで記録します
	 * @param tag タグ
	 * @param id ID
	 * @param msg メッセージ
	 */
	public static void e(String tag, String id, String msg) {
		if (isDebugMode) {
			android.util.Log.e(tag, msg);
		}
		new KaisakuLogger(tag, id, msg).start();
		addHistory(LogLevel.Error, tag, id, msg, null);
	}

	/**
	 * ログ履歴です
	 */
	public static class LogHistory{
		/**ログレベル*/
		public final LogLevel level;
		/**ログタグ*/
		public final String tag;
		/**ID*/
		public final String id;
		/**ログメッセージ*/
		public final String msg;
		/**エラー*/
		public final Throwable tr;

		/**
		 * コンストラクタ
		 * @param level ログレベル
		 * @param tag ログタグ
		 * @param id ID
		 * @param msg メッセージ
		 * @param tr エラー
		 */
		public LogHistory(LogLevel level, String tag , String id, String msg , Throwable tr) {
			this.level = level;
			this.tag = tag;
			this.id = id;
			this.msg = msg;
			this.tr = tr;
		}

		/**
		 * ログ履歴を検索します
		 * @param his 検索対象
		 * @return hit true
		 */
		protected boolean search(LogHistory his){
			// Level is compared by identity. Tag, id and msg must be equal, and a null field
			// matches only a null field. The throwable is ignored.
			return his.level == this.level &&
					((his.tag == null && this.tag == null) || (his.tag != null && his.tag.equals(this.tag)))
					&&
					((his.id == null && this.id == null) || (his.id != null && his.id.equals(this.id)))
					&&
					((his.msg == null && this.msg == null) || (his.msg != null && his.msg.equals(this.msg)))
					;
		}

		@Override
		public boolean equals(Object obj) {
			// Uses the same rule as search, so two entries differing only in their throwable are
			// equal.
			return obj != null && obj instanceof LogHistory ? search((LogHistory)obj) : false;
		}

		@Override
		public String toString() {
			return "[" + level.name() + "]tag=" + tag + ", id=" + id + ", msg=" + msg;
		}
	}

	/**
	 * ログレベルを表す列挙型です
	 */
	public static enum LogLevel{
		Error,
		Warning,
		Info,
		Verbose,
		Debug
	}
}
