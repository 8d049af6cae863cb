package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the manager (accounts, entry pages, settings), as net/ConnectManagerServerClient
 * calls it: POST /km/<Op>/<ci> with e_* request headers, answers in e_* headers and a plain body.
 * Reached over http through the relay; SaveLog (util/KaisakuLogger, net/HttpMultipartRequest)
 * comes over https through the relay's tunnel to the manager's https face.
 */
final class Manager implements HttpHandler {

	private final Data data;

	Manager(Data data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String[] p = ex.getRequestURI().getPath().split("/");
		String op = p.length > 2 ? p[2] : "";
		String ci = p.length > 3 ? p[3] : null;
		if (data.corpDir(ci) == null) {
			if (op.equals("Authentication") || op.equals("CheckAccount")) {
				StandIn.reply(ex, 200, Map.of("e_au", "1"), null);
			} else {
				StandIn.reply(ex, 404, null, null);
			}
			return;
		}
		Map<String, String> out = new LinkedHashMap<>();
		String ui = StandIn.header(ex, "e_ui");
		byte[] answer = null;
		switch (op) {
		case "Authentication":
			authentication(ex, ci, ui, out);
			break;
		case "CheckAccount":
			out.put("e_au", accountState(ci, ui));
			if (out.get("e_au").equals("0")) {
				Controller.versions(data, ci, out);
				flags(ci, out);
			}
			break;
		case "GetEntryUrlList":
			out.put("e_pv", entryListVersion(data, ci));
			String pito = data.corpFile(ci, "corp.txt").get("e_pito", null);
			if (pito != null) {
				out.put("e_pito", pito);
			}
			answer = lines(entryList(data, ci));
			break;
		case "GetPageInfo":
			answer = pageInfo(ci, StandIn.header(ex, "e_pi"), out);
			if (answer == null) {
				StandIn.reply(ex, 404, null, null);
				return;
			}
			break;
		case "GetAccessInfo":
			answer = settings(ci, "access.txt", "e_av", out);
			break;
		case "GetLockInfo":
			answer = settings(ci, "lock.txt", "e_sv", out);
			out.putIfAbsent("e_vs", out.get("e_sv"));
			break;
		case "GetSendSetting":
			answer = settings(ci, "sendsetting.txt", null, out);
			out.putIfAbsent("e_si", "9999");
			break;
		case "GetApplicallWhitelist":
			answer = settings(ci, "applist.txt", "e_apov", out);
			break;
		case "GetExternalPageInfo":
			answer = settings(ci, "extpage.txt", "e_eav", out);
			out.putIfAbsent("e_eas", "0");
			break;
		case "SendPushInfo":
			ui = StandIn.header(ex, "e_uid");
			String push = StandIn.header(ex, "e_pushid");
			String state = accountState(ci, ui);
			if (state.equals("0") && (push == null || push.isEmpty())) {
				state = "99";
			} else if (state.equals("0")) {
				data.pushIds.put(ci + "/" + ui, push);
			}
			out.put("e_result", state);
			break;
		case "SetDataupdateDate":
			ui = StandIn.header(ex, "e_uid");
			out.put("e_result", accountState(ci, ui));
			if (out.get("e_result").equals("0")) {
				data.dataUpdateDates.put(ci + "/" + ui, System.currentTimeMillis());
			}
			break;
		case "ChangePassword":
			changePassword(ex, ci, ui, out);
			break;
		case "SaveLog":
			out.put("e_lg", saveLog(ex, ci, ui, body));
			break;
		default:
			StandIn.reply(ex, 404, null, null);
			return;
		}
		StandIn.reply(ex, 200, out, answer);
	}

	/** "0" for a usable account, "3" for an unknown user ID, "4" for a locked one. */
	private String accountState(String ci, String ui) {
		if (data.userPassword(ci, ui) == null) {
			return "3";
		}
		return data.isLocked(ci, ui) ? "4" : "0";
	}

	private void flags(String ci, Map<String, String> out) {
		for (Map.Entry<String, String> e : data.corpFile(ci, "corp.txt").values.entrySet()) {
			if (e.getKey().startsWith("e_")) {
				out.put(e.getKey(), e.getValue());
			}
		}
	}

	private void authentication(HttpExchange ex, String ci, String ui, Map<String, String> out) {
		String state = accountState(ci, ui);
		String up = StandIn.header(ex, "e_up");
		if (!data.corpPasswordHash(ci).equals(StandIn.header(ex, "e_cp"))) {
			state = "2";
		} else if (state.equals("0") && !StandIn.md5hex(data.userPassword(ci, ui)).equals(up)) {
			state = "5";
		}
		out.put("e_au", state);
		if (state.equals("0")) {
			flags(ci, out);
			out.putIfAbsent("e_afl", "0");
		}
	}

	static List<String> entryList(Data data, String ci) {
		List<String> out = new java.util.ArrayList<>();
		for (String id : data.pageIds(ci)) {
			Data.Settings page = data.page(ci, id);
			out.add(id + "," + page.version + "," + page.get("default", "0") + "," + page.get("visible", "1"));
		}
		return out;
	}

	static String entryListVersion(Data data, String ci) {
		return StandIn.md5hex(String.join("\n", entryList(data, ci))).substring(0, 8);
	}

	/** GetPageInfo: headers e_pv, e_pt (MS932 URL-encoded), e_pu, e_pru; body "files\r\n\r\n" + zip. */
	private byte[] pageInfo(String ci, String id, Map<String, String> out) throws IOException {
		Data.Settings page = data.page(ci, id);
		if (page == null) {
			return null;
		}
		out.put("e_pv", page.version);
		out.put("e_pt", URLEncoder.encode(page.get("title", id), "MS932"));
		out.put("e_pu", page.get("url", ""));
		if (page.values.containsKey("rdurl")) {
			out.put("e_pru", page.get("rdurl", ""));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write((String.join(",", data.pageFiles(ci, id)) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		b.write(data.zipPage(ci, id));
		return b.toByteArray();
	}

	/** A settings file: its e_* values as headers, its version under versionHeader, its lines as body. */
	private byte[] settings(String ci, String file, String versionHeader, Map<String, String> out) {
		Data.Settings s = data.corpFile(ci, file);
		if (versionHeader != null) {
			out.put(versionHeader, s.version);
		}
		for (Map.Entry<String, String> e : s.values.entrySet()) {
			if (e.getKey().startsWith("e_")) {
				out.put(e.getKey(), e.getValue());
			}
		}
		return lines(s.lines);
	}

	private static byte[] lines(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append("\r\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** ChangePassword: e_bp = MD5 of the old password, e_ap = the new one, MS932 URL-encoded. */
	private void changePassword(HttpExchange ex, String ci, String ui, Map<String, String> out) throws IOException {
		String state = accountState(ci, ui);
		String ap = StandIn.header(ex, "e_ap");
		if (state.equals("0") && !StandIn.md5hex(data.userPassword(ci, ui)).equals(StandIn.header(ex, "e_bp"))) {
			state = "5";
		}
		if (state.equals("0")) {
			String np = ap == null ? "" : URLDecoder.decode(ap, "MS932");
			if (np.isEmpty() || np.equals(data.userPassword(ci, ui))) {
				state = "9";
				out.put("e_em", URLEncoder.encode("新しいパスワードは空でなく、今のパスワードと違うものにしてください。", "MS932"));
			} else {
				data.changePassword(ci, ui, np);
			}
		}
		out.put("e_cp", state);
	}

	/** SaveLog: multipart upload, part "filefd"; keeps its name and size. e_lg "0" = accepted. */
	private String saveLog(HttpExchange ex, String ci, String ui, byte[] body) {
		String type = String.valueOf(StandIn.header(ex, "Content-Type"));
		int b = type.indexOf("boundary=");
		if (b < 0 || accountState(ci, ui).equals("3")) {
			return "1";
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(b + 9);
		int part = text.indexOf("name=\"filefd\"");
		int start = text.indexOf("\r\n\r\n", Math.max(part, 0));
		int end = text.indexOf("\r\n" + boundary, Math.max(start, 0));
		if (part < 0 || start < 0 || end < 0) {
			return "1";
		}
		int fn = text.indexOf("filename=\"", part);
		String name = fn < 0 ? "" : text.substring(fn + 10, text.indexOf('"', fn + 10));
		data.savedLogs.add(ci + "/" + ui + "/" + name + ":" + (end - start - 4));
		return "0";
	}
}
