/*
 * Answers agent requests whose content path maps to a local file with that file's bytes, without
 * going to the network. connect() resolves the local path, reads the whole file into memory and
 * guesses a Content-Type, throwing an AgentException with status 404 on any failure. run() then
 * writes a 200 response from those fields and hands the socket back to wait for the next request,
 * so it depends on connect() having filled contents first.
 */
package jp.privatra.kb.client_mitsuichemicals.agent;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.Socket;
import java.net.URLConnection;

import jp.privatra.kb.client_mitsuichemicals.addon.EMAddonSetting;
import jp.privatra.kb.client_mitsuichemicals.addon.device.util.ImageUtil;
import jp.privatra.kb.client_mitsuichemicals.common.ContentsPath;
import jp.privatra.kb.client_mitsuichemicals.util.Log;

/**
 * 実体ページ(オフラインコンテンツ)およびローカル画像へのリクエストに
 * 端末内のファイルで応答する。
 */
class ConnectToLocal extends ConnectTo {

	private byte[] contents = null;				// 応答するファイルの内容
	private String contentType = null;			// Content-Type(不明な場合null)

	protected ConnectToLocal(RequestAnalyzer _analyzer, Socket _clientSocket) {
		super(_analyzer, _clientSocket);
		setTag("ConnectToLocal[" + Integer.toString(_clientSocket.getPort()) + "]");
	}

	/**
	 * ローカルファイルを読み込む
	 * @throws AgentException ファイルが無い、読めない場合(404)
	 */
	@Override
	protected void connect() throws AgentException {
		ContentsPath path = getAnalyzer().getContentPath();
		String localPath = (path == null) ? null : path.getLocalPath();
		if (localPath == null) {
			throw new AgentException(404, "No local path.");
		}
		try {
			// The path is lower-cased only for the prefix test; the original path is still used
			// for reading.
			if (localPath.toLowerCase().startsWith(EMAddonSetting.LOCAL_IMAGE_PATH)) {
				// ローカル画像(暗号化設定に従いImageUtilで復号して読み込む)
				contents = ImageUtil.getImageData(Uri.parse(localPath), 0, 0, 0, activity);
			} else {
				// 実体ページ
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileInputStream fis = new FileInputStream(localPath);
				try {
					byte[] b = new byte[8192];
					int ret;
					// Copies the file in 8 KB chunks until read returns -1 at end of file.
					while ((ret = fis.read(b)) >= 0) {
						out.write(b, 0, ret);
					}
				} finally {
					fis.close();
				}
				contents = out.toByteArray();
			}
		} catch (Exception e) {
			Log.e(getTag(), "CTL0001", "Cannot read local file. : " + e.toString());
			throw new AgentException(e, 404, "Cannot read local file.");
		}
		// An empty file is treated as missing, so a zero-byte page also gives 404.
		if (contents == null || contents.length == 0) {
			throw new AgentException(404, "No local file.");
		}
		String name = localPath;
		// The query is cut off before guessing, so page.html?x=1 is looked up as page.html and
		// gives text/html; an unknown extension leaves contentType null and no Content-Type header
		// is sent.
		int index = name.indexOf("?");
		if (index != -1) {
			name = name.substring(0, index);
		}
		contentType = URLConnection.guessContentTypeFromName(name);
	}

	/**
	 * ファイルの内容をレスポンスとしてクライアントへ出力する
	 */
	@Override
	public void run() {
		try {
			StringBuilder sb = new StringBuilder();
			// The headers are built as one ASCII block (status line, optional Content-Type,
			// Content-Length, blank line), and the raw bytes follow in the same buffer.
			sb.append(AgentUtils.HTTP1_1).append(AgentUtils.STATUS_CODE_200).append(AgentUtils.SPACE)
				.append(AgentUtils.codeMap.get("200")).append(AgentUtils.CRLF);
			if (contentType != null) {
				sb.append("Content-Type: ").append(contentType).append(AgentUtils.CRLF);
			}
			sb.append(AgentUtils.CONTENT_LENGTH).append(AgentUtils.SPACE)
				.append(contents.length).append(AgentUtils.CRLF);
			sb.append(AgentUtils.CRLF);
			getBaos().write(sb.toString().getBytes("US-ASCII"));
			getBaos().write(contents);
		} catch (Exception e) {
			Log.e(getTag(), "CTL0002", e.toString());
		}
		// write() runs even if building the response threw, and sends whatever had been buffered.
		write();

		// 接続維持なら次のリクエストを待ち受ける
		AgentUtils util = new AgentUtils();
		util.nextRequestWait(getClientSocket(), getAnalyzer());
	}
}
