/*
 * Streams microphone audio to a speech recognition server over a WebSocket and passes the
 * recognized text and any failure code back to the owning VoiceTranslation. The constructor
 * connects on a background thread, and onOpen sends "status". onMessage then moves rdStatus from
 * INIT to FORMAT by sending the PCM format command, and on its OK to RUN, which starts run() on a
 * new thread. run() reads microphone chunks and sends them for as long as rdStatus stays RUN,
 * while later text messages are parsed as JSON results. Every command arms a 10-second timer that
 * closes the socket if no reply comes, and onError reports only the first failure.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

import jp.privatra.kb.client_mitsuichemicals.WebViewActivity;
import jp.privatra.kb.client_mitsuichemicals.net.ConnectArWebSocket;
import jp.privatra.kb.client_mitsuichemicals.net.EMException;
import jp.privatra.kb.client_mitsuichemicals.net.IConnectWebSocket;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音声起動WebViewClientクラス。<br>
 * RubyDictationサーバーと通信し、音声認識を行う。
 *
 */
public class VoiceTranslationClient implements Runnable ,IConnectWebSocket.WebSocketEvent {

  // パラメータ定義
  public static final String TAG = "VoiceTranslationClient";


  /**
   * Codes at or above 0x20000 carry the 0x20000 bit, which onError turns into owner code 93 unless
   * an exact match comes first; codes 1 and 2 are local audio failures.
   */
  public static int ERROR_STATUS_AUDIO_DATA_IS_ZERO = 1; //オーディオデータが0。
  public static int ERROR_STATUS_AUDIO_EXCEPTION    = 2; //オーディオ例外。
  public static int ERROR_STATUS_RD_INIT_ERROR      = 0x20011; //RubyDictation初期化エラー。
  public static int ERROR_STATUS_RD_FORMAT_ERROR    = 0x20012; //RubyDictationフォーマットエラー。
  public static int ERROR_STATUS_RD_SURPRISE_CLOSE   = 0x20012; //RubyDictationサーバーが唐突にソケットを閉じた。
  public static int ERROR_STATUS_AUDIO_JSON_PARSE    = 0x20013; //RubyDictationから受信したJSONのパースエラー。

  /**
   * ボイストランスレーションクラス。<br>
   */
  private final VoiceTranslation owner;

  /**
   * ボイストランスレーション接続先WebSocket。<br>
   */
  private IConnectWebSocket server = null;

  /**
   * 音声認識タスクの状態。<br>
   */
  private RubyDictationStatus rdStatus = RubyDictationStatus.INIT;

  /**
   * Rubyに対するコマンド応答タイムアウトタイマー。<br>
   */
  private Timer timer = null;

  /**
   * エラーが発生したかフラグ。<br>
   */
  private boolean isError = false;

  /**
   * 停止メソッドが呼ばれたかフラグ。<br>
   */
  private boolean isCalledStop = false;

  /**
   * onCloseが呼ばれたかフラグ。<br>
   */
  private boolean isCalledOnClose = false;

  /**
   * コマンドタイムアウトの時間<br>
   */
  public static final long COMMAND_TIME = 10000L;

  //Ruby用パラメータ
  public static final int SAMPLING_RATE = 16000;
  /**
   * Mono, 16-bit and 16000 Hz must agree with the "format:pcm:16:16000:1" command sent in the INIT
   * step, or the server would misread the samples.
   */
  public static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
  public static final int ENCODING_PCM_BIT = AudioFormat.ENCODING_PCM_16BIT;

  /**
   * The recording buffer size is rounded up to a multiple of this value in run().
   */
  public static final int STANDARD_SIZE = 2048;

  /**
   * Each constant serves as a log identifier for one catch site.
   */
  private enum ErrLog{
    I0001,
    I0002,
    I0003,
    ;

    /**
     * Drops the first letter of the name, so I0001 logs under "VTC0001"; a null message is logged
     * as an empty string.
     */
    public void Err(String mes) {
      mes = (mes == null) ? "" : mes;
      Log.e(TAG, "VTC" + name().substring(1), mes);
    }
  }

  /**
   * コンストラクタ。<br>
   * コンポーネントの初期化やイベントの紐づけ等を行う。
   *
   * @param owner ボイストランスレーションオーナークラス。
   * @param voiceServerUrl 接続先ボイストランスレーションサーバーURL。
   */
  public VoiceTranslationClient(VoiceTranslation owner, String voiceServerUrl) {
    Log.d(TAG, "[Called] VoiceTranslationClient():" + voiceServerUrl);

    //オーナークラスをメンバ変数に保持。
    this.owner = owner;

    //RubyDictation用WebSoketサーバーを初期化。
    server = new ConnectArWebSocket(voiceServerUrl);
    //イベント処理割り込み。
    server.setWebSocketEvent(this);

    //WebSocket接続をバックグラウンドで実施。
    Thread th = new Thread(new Runnable() {
      @Override
      public void run() {
        // On a failed connect the owner is told of the close with the error flag set to true.
        if (!server.connectWebSocket()) {
          VoiceTranslationClient.this.owner.onClose(true);
        }
      }
    });
    th.start();
  }

  /**
   * Microphone 入力を取得します。<br>
   *
   * @param audioRecord 音声データ取得オブジェクト
   * @param recodeData 音声データ格納データ
   * @return 読み込んだ音声データのバイト数
   */
  protected int getAudioRecode(AudioRecord audioRecord,byte[] recodeData) {
    //スクリーンロックを抑制する。
    WebViewActivity.startScreenLock();
    // Returns the byte count that run() sends as one chunk; screen lock suppression is refreshed
    // on every chunk.
    return audioRecord.read(recodeData, 0, recodeData.length);
  }

  /**
   * 音声認識タスク。<br>
   */
  @Override
  public void run() {
    Log.d(TAG, "[Called] run()");

    //finallyで解放できるようにtry外で宣言。
    AudioRecord audioRecord = null;
    //例外をcatchする。
    try {

      //最小バッファサイズの2倍にする。
      int recodeSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, CHANNEL_IN,
          ENCODING_PCM_BIT) * 2;

      //STANDARD_SIZEの倍数に切り上げる。
      recodeSize = (recodeSize + STANDARD_SIZE - 1) / STANDARD_SIZE;
      // Example: a minimum size of 1280 doubles to 2560, (2560+2047)/2048 gives 2, and 2×2048
      // gives a 4096-byte buffer.
      recodeSize = recodeSize * STANDARD_SIZE;

      byte[] recodeData = new byte[recodeSize];

      //音声入出力オブジェクトを生成。
      audioRecord = new AudioRecord(
          MediaRecorder.AudioSource.MIC,
          SAMPLING_RATE, CHANNEL_IN, ENCODING_PCM_BIT, recodeSize);

      //音声入力開始。
      audioRecord.startRecording();

      //音声認識停止フラグ確認。
      boolean isFirst = true;
      // stop(), onClose and onError each set rdStatus to STOP, which ends this loop after the
      // current read.
      while (rdStatus == RubyDictationStatus.RUN ) {
        //音声データ取得。
        int recodeLen = getAudioRecode(audioRecord, recodeData);
        // A zero-length read is treated as a dead microphone and reported as code 1, which onError
        // maps to owner code 91.
        if (recodeLen == 0) {
          onError(new EMException("音声データの読み込みサイズが0", ERROR_STATUS_AUDIO_DATA_IS_ZERO));
          break;
        }
        // The owner hears about the start only after the first non-zero read, not when
        // startRecording returns.
        if (isFirst) {
          isFirst = false;
          //起動中コールバック。
          owner.onStartRecording();
        }

        //音声データ送信。
        ByteBuffer sendable = ByteBuffer.wrap(recodeData, 0, recodeLen).order(ByteOrder.LITTLE_ENDIAN);
        // wrap does not copy, so the buffer sent here is the same array that the next read
        // overwrites.
        server.sendMessage(sendable);
      }
    } catch (Exception ex) {
      //予期せぬ例外。
      ErrLog.I0001.Err(ex.getMessage());

      // Any exception, including one from the AudioRecord constructor, goes to onError as code 2,
      // which maps to owner code 99.
      onError(new EMException(ex, ERROR_STATUS_AUDIO_EXCEPTION));
    } finally {
      //音声入力が起動していたら、停止。
      if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        // The recorder is stopped and released only if it is still recording.
        audioRecord.stop();
        audioRecord.release();
      }
    }
  }

  /**
   * WebSocket接続処理完了時に呼び出されるコールバックメソッド。<br>
   */
  @Override
  public void onOpen() {
    Log.d(TAG, "[Called] onOpen()");
    //スクリーンロックを抑制する。
    WebViewActivity.startScreenLock();
    //status：送信コマンド。
    sendCommandTimeout("status");
  }

  /**
   * WebSocketからテキストが受信されるたびに呼び出されるコールバックメソッド。<br>
   *
   * @param message 受信文字列。
   */
  @Override
  public void onMessage(String message) {
    Log.d(TAG, "[Called] onMessage("+message+")");

    //JSON解析実行フラグ。
    boolean isJsonRunAga = false;

    //スクリーンロックを抑制する。
    WebViewActivity.startScreenLock();
    //Rubyサーバーからのレスポンスをチェック。
    switch(rdStatus) {
    case INIT:
      //停止コマンドに関係なく、最初に来るレスポンス。
      if (message.equals("OK")) {
        //OKならフォーマット設定へ。
        rdStatus = RubyDictationStatus.FORMAT;
        //format：送信コマンド。
        sendCommandTimeout("format:pcm:16:16000:1");
      } else if (message.equals("INIT")) {
        //INITならしばらく待ってstatusを再送する。
        try{
          // Sleeps on the callback thread, then resends "status", which also rearms the timeout;
          // this repeats until the server answers something other than INIT.
          Thread.sleep(200);
        } catch (InterruptedException ignore) {
          ErrLog.I0002.Err(ignore.getMessage());
        }
        //statusコマンドの送信 = INIT -> OK or INIT
        sendCommandTimeout("status");
        //OKでないなら初期化エラー。
      } else {
        // Any reply other than OK or INIT ends the session as an init error, code 0x20011, which
        // maps to owner code 93.
        onError(new EMException("RubyDictationステータスエラー:status = "+message,
                ERROR_STATUS_RD_INIT_ERROR));
      }
      break;
    // rdStatus must be RUN before the thread starts, because run() exits at once if its loop
    // condition fails.
    case FORMAT:
      //OKならフォーマット設定成功。
      if (message.equals("OK")) {
        //タイムアウトタイマーをキャンセル。
        sendCommandTimeoutCancel();
        //起動状態に変更。
        rdStatus = RubyDictationStatus.RUN;
        //音声認識タスクを実行開始。
        Thread th = new Thread(this);
        th.start();

        //OKでない場合はフォーマットエラー。
      } else {
        onError(new EMException("RubyDictationフォーマットエラー:status = "+message,
                ERROR_STATUS_RD_FORMAT_ERROR));
      }
      break;
    // Replies in RUN and STOP, including the reply to "stop", are all treated as JSON recognition
    // results.
    default:
      //音声ファイル認識中のレスポンス。
      //jsonチェックフラグを有効化。
      isJsonRunAga = true;
    }

    //Json取得時、パーサーを通して、処理実行。
    if (isJsonRunAga) {
      try {
        JSONObject mainObj = new JSONObject(message);
        // A missing "contexts" or "asr_status" throws a JSONException and ends the session; a
        // contexts array whose length is not exactly one is dropped without error.
        JSONArray topicsData = mainObj.getJSONArray("contexts");
        //トピックスデータが1こじゃない場合。
        if (topicsData.length() != 1) {
          //エラーなし。
          return;
        }

        //トピックスデータオブジェクト取得。
        JSONObject topicsObj = (JSONObject) topicsData.get(0);

        //認識状態ステータス。
        String asr_status = mainObj.getString("asr_status");
        //認識テキスト。
        String text = topicsObj.getString("text");
        //認識テキスト部返信。
        owner.voiceTranslationTextCallback(asr_status,text);
        //JSONパースエラー。
      } catch (JSONException ex) {
        //例外をコンソール出力。
        ErrLog.I0003.Err(ex.getMessage());

        // Code 0x20013 has the 0x20000 bit, so the owner gets 93.
        onError(new EMException(ex, ERROR_STATUS_AUDIO_JSON_PARSE));
      }
    }
  }

  /**
   * WebSocketからバイナリ系が受信されるたびに呼び出されるコールバックメソッド。<br>
   * 何もしない。
   *
   * @param message 受信バイナリ系(未使用)。
   */
  @Override
  public void onMessage(ByteBuffer message) {
    // Binary frames are only logged.
    Log.d(TAG, "[Called] onMessage()");
  }

  /**
   * WebSocketからエラーが受信されるたびに呼び出されるコールバックメソッド。<br>
   *
   * @param ex 受信したエラー。
   */
  @Override
  public void onError(EMException ex) {
    Log.d(TAG, "[Called] onError("+ex+")");

    // The isError flag ensures that the socket is closed and the owner notified for the first
    // error only; later calls do nothing.
    if (!isError) {
      isError = true;
      //WebSoketを閉じる。
      server.closeWebSocket();
      //ステータスを停止に変更。
      rdStatus = RubyDictationStatus.STOP;
      if (ex == null) {
        owner.voiceTranslationStartCallback(99);
      } else {
        Log.e(TAG,ex.getMessage());

        int statusNum = ex.getStaus();
        // Checks run in order, so exact matches win over the masks: 0x10006 gives 95 and 0x20007
        // gives 96 instead of 92 or 93. 0x20011 falls to the 0x20000 mask and gives 93, while 2
        // matches no test and gives 99.
        if (statusNum == ERROR_STATUS_AUDIO_DATA_IS_ZERO){
          //AUDIO_DATA_IS_ZERO
          owner.voiceTranslationStartCallback(91);
        } else if (statusNum  == 0x10006) {
          owner.voiceTranslationStartCallback(95);
        } else if (statusNum == 0x20007) {
          owner.voiceTranslationStartCallback(96);
        } else if (mask(statusNum,0x10000)) {
          owner.voiceTranslationStartCallback(92);
        } else if (mask(statusNum,0x20000)) {
          owner.voiceTranslationStartCallback(93);
        } else {
          owner.voiceTranslationStartCallback(99);
        }
      }
    }
  }

  /**
   * 論理積
   */
  private boolean mask(int base, int msg) {
    // True only when every bit of msg is set in base, for example 0x20013 & 0x20000 == 0x20000.
    return (base & msg) == msg;
  }

  /**
   * WebSocket切断時に呼び出されるコールバックメソッド。<br>
   */
  @Override
  public void onClose() {
    Log.d(TAG, "[Called] onClose()");
    //コマンドのタイムアウトタイマーを停止。
    sendCommandTimeoutCancel();
    //OnClose呼び出しフラグ設定。
    isCalledOnClose = true;
    //ステータスを停止に変更。
    rdStatus = RubyDictationStatus.STOP;
    //OnClose単独で呼ばれたらエラー処理呼び出し。
    if (!isCalledStop) {
      // onError runs before owner.onClose, so after an unexpected close isError is already true
      // when it is passed on.
      onError(new EMException("RubyDictationがソケットを閉じた",ERROR_STATUS_RD_SURPRISE_CLOSE));
    }

    // After a requested stop, the flag passed here is true only if an earlier error was recorded.
    owner.onClose(isError);
  }

  /**
   * 音声起動WebViewClientを終了させる。<br>
   */
  public void stop() {
    Log.d(TAG, "[Called] stop()");
    // STOP is set first so that the recording loop ends even if the server never answers "stop".
    rdStatus = RubyDictationStatus.STOP;
    // This flag tells onClose that the close was requested and is not an error.
    isCalledStop = true;
    //stop：送信コマンド。
    sendCommandTimeout("stop");
  }

  /**
   * コマンドの送信と、タイムアウトタイマーの起動。<br>
   *  通信エラー等で、Rubyサーバーからレスポンスが得られなかった場合に備えて、
   *  クライアント側でタイムアウト処理を入れる。
   *
   * @param command 送信コマンド。
   */
  private void sendCommandTimeout(String command) {
    // Cancelling first leaves at most one timer pending; the timer for this command is cancelled
    // by the next command, by the FORMAT OK reply, or by onClose.
    Log.d(TAG, "[Called] sendCommandTimeout("+command+")");
    //まず直前のタイムアウトタイマーをキャンセルする。
    sendCommandTimeoutCancel();
    //コマンド送信。
    server.sendMessage(command);
    //タイムアウトタイマー作成、起動。
    timer = new Timer();
    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Log.e(TAG, "[msg] timer expired.");
        //レスポンスを10秒以上見逃していて、まだ接続中。
        if (!isCalledOnClose) {
          // The socket is closed only if onClose has not yet run.
          server.closeWebSocket();
        }
      }
    };
    Log.d(TAG, "[msg] timer.schedule(task=" + task + ", time=10000);");
    // Fires once after COMMAND_TIME, 10000 ms.
    timer.schedule(task, COMMAND_TIME);
  }

  /**
   * コマンド送信のタイムアウトタイマーを解除し、nullにする。<br>
   * コマンドの応答が受信された時点で呼ばれることを想定する。
   */
  private void sendCommandTimeoutCancel() {
    Log.d(TAG, "[Called] sendCommandTimeoutCancel("+timer+")");
    // The null check lets this run safely several times, for example from both onClose and a
    // command reply.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**************************************************************************/
  /* 定数定義クラス                                                          */
  /**************************************************************************/
  /**
   * 音声認識タスクステータス。<br>
   *
   */
  public enum RubyDictationStatus{
    /** 初期化状態。 */ INIT
    /** フォーマット設定状態。 */ ,FORMAT
    /** 実行状態。 */ ,RUN
    /** 停止/未実行状態。 */ ,STOP
  }

}
