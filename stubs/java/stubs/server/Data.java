package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in servers' data folder, and what changes while they run (sessions, locks, changed
 * passwords). Stands in for the maker's account and settings store.
 *
 * Layout (every *.txt: "key=value" lines give values, other non-empty lines are the list body,
 * '#' starts a comment line; ${site}, ${manager}, ${relay}, ${controller} become host:port):
 *   app.txt                      version= (held app version), url= (where the update is)
 *   site/...                     the company web site, served at ${site}
 *   corp/<ci>/corp.txt           password= (corporate; empty = "000000"), e_* flags sent as they
 *                                are with /kbrelay/ac, Authentication and CheckAccount (e_lo,
 *                                e_ls, e_prb, e_pra, e_prs, e_appvup, e_backkey, e_cauth, e_push,
 *                                e_ldap, e_vt, e_afl, e_of, e_aek, e_pito)
 *   corp/<ci>/users.txt          lines "userID,password"
 *   corp/<ci>/pages/<id>/page.txt  title=, url=, default=1|0, visible=1|0, rdurl= (voice)
 *   corp/<ci>/pages/<id>/files/  offline contents, paths relative to the root of url's host
 *   corp/<ci>/access.txt         relay_d,<host>,<port> / relay_u,<url prefix>
 *   corp/<ci>/lock.txt           e_sc, e_st, e_na, e_sa, e_pl, e_ms, e_kt, e_hm, e_mlt, e_pr, e_me, e_cr
 *   corp/<ci>/sendsetting.txt    e_si=<uid tid dispsize cid mask>, URL prefixes
 *   corp/<ci>/applist.txt        package names
 *   corp/<ci>/extpage.txt        e_eas=0|1, external_d,<host>,<port> / external_u,<url>
 * Versions are computed from the contents, so an edited file gives a new version.
 */
public final class Data {

	/** A *.txt file read: its values, its list lines and a version computed from both. */
	static final class Settings {
		final Map<String, String> values = new LinkedHashMap<>();
		final List<String> lines = new ArrayList<>();
		String version;

		String get(String key, String def) {
			String v = values.get(key);
			return v == null ? def : v;
		}
	}

	/** One open session of the controller and relay. */
	static final class Session {
		final String ci, ui, sid, crid;
		volatile long used = System.currentTimeMillis();

		Session(String ci, String ui, String sid, String crid) {
			this.ci = ci;
			this.ui = ui;
			this.sid = sid;
			this.crid = crid;
		}
	}

	private final File root;
	private final Map<String, String> vars;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	public final Set<String> locked = ConcurrentHashMap.newKeySet();
	private final Map<String, String> changedPasswords = new ConcurrentHashMap<>();
	public final Map<String, String> pushIds = new ConcurrentHashMap<>();
	final Map<String, Long> dataUpdateDates = new ConcurrentHashMap<>();
	final List<String> savedLogs = new java.util.concurrent.CopyOnWriteArrayList<>();

	Data(File root, Map<String, String> vars) {
		this.root = root.getAbsoluteFile();
		this.vars = vars;
	}

	Settings read(File f) {
		Settings s = new Settings();
		StringBuilder all = new StringBuilder();
		if (f.isFile()) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					line = substitute(line.trim());
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					all.append(line).append('\n');
					if (line.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
						int eq = line.indexOf('=');
						s.values.put(line.substring(0, eq), line.substring(eq + 1));
					} else {
						s.lines.add(line);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		s.version = StandIn.md5hex(all.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 8);
		return s;
	}

	private String substitute(String line) {
		for (Map.Entry<String, String> e : vars.entrySet()) {
			line = line.replace("${" + e.getKey() + "}", e.getValue());
		}
		return line;
	}

	Settings app() {
		return read(new File(root, "app.txt"));
	}

	/** The corporate ID's folder, or null for an unknown one. */
	File corpDir(String ci) {
		if (ci == null || ci.isEmpty() || ci.contains("/") || ci.contains("\\") || ci.startsWith(".")) {
			return null;
		}
		File d = new File(root, "corp/" + ci);
		return d.isDirectory() ? d : null;
	}

	/** A settings file of the corporate ID; empty for an unknown ID. */
	Settings corpFile(String ci, String name) {
		File d = corpDir(ci);
		return read(d == null ? new File("") : new File(d, name));
	}

	/** MD5 of the corporate password as the client sends it (an empty one counts as "000000"). */
	String corpPasswordHash(String ci) {
		String p = corpFile(ci, "corp.txt").get("password", "");
		return StandIn.md5hex(p.isEmpty() ? "000000" : p);
	}

	/** The user's current password, or null when the user ID is unknown. */
	String userPassword(String ci, String ui) {
		if (ui == null) {
			return null;
		}
		String changed = changedPasswords.get(ci + "/" + ui);
		if (changed != null) {
			return changed;
		}
		for (String line : corpFile(ci, "users.txt").lines) {
			int c = line.indexOf(',');
			if (c > 0 && line.substring(0, c).equals(ui)) {
				return line.substring(c + 1);
			}
		}
		return null;
	}

	void changePassword(String ci, String ui, String password) {
		changedPasswords.put(ci + "/" + ui, password);
	}

	boolean isLocked(String ci, String ui) {
		return locked.contains(ci + "/" + ui);
	}

	/** Locks the account and ends its sessions. */
	void lock(String ci, String ui) {
		locked.add(ci + "/" + ui);
		sessions.values().removeIf(s -> s.ci.equals(ci) && s.ui.equals(ui));
	}

	/** Entry page IDs of a corporate ID, in name order. */
	List<String> pageIds(String ci) {
		String[] ids = new File(corpDir(ci), "pages").list();
		if (ids == null) {
			return new ArrayList<>();
		}
		Arrays.sort(ids);
		List<String> out = new ArrayList<>();
		for (String id : ids) {
			if (new File(corpDir(ci), "pages/" + id + "/page.txt").isFile()) {
				out.add(id);
			}
		}
		return out;
	}

	Settings page(String ci, String id) {
		if (id == null || !pageIds(ci).contains(id)) {
			return null;
		}
		Settings s = read(new File(corpDir(ci), "pages/" + id + "/page.txt"));
		StringBuilder all = new StringBuilder(s.version);
		for (String f : pageFiles(ci, id)) {
			try {
				all.append(f).append(StandIn.md5hex(Files.readAllBytes(new File(pageFilesDir(ci, id), f).toPath())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		s.version = StandIn.md5hex(all.toString()).substring(0, 8);
		return s;
	}

	private File pageFilesDir(String ci, String id) {
		return new File(corpDir(ci), "pages/" + id + "/files");
	}

	/** The page's offline files, as '/'-separated paths relative to its files folder. */
	List<String> pageFiles(String ci, String id) {
		List<String> out = new ArrayList<>();
		collect(pageFilesDir(ci, id), "", out);
		return out;
	}

	private static void collect(File dir, String prefix, List<String> out) {
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		Arrays.sort(names);
		for (String n : names) {
			File f = new File(dir, n);
			if (f.isDirectory()) {
				collect(f, prefix + n + "/", out);
			} else {
				out.add(prefix + n);
			}
		}
	}

	/** The page's offline files zipped, entries named as pageFiles gives them. */
	byte[] zipPage(String ci, String id) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String f : pageFiles(ci, id)) {
				zip.putNextEntry(new ZipEntry(f));
				zip.write(Files.readAllBytes(new File(pageFilesDir(ci, id), f).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** A file of the company web site for a request path; a folder gives its index.html. */
	File siteFile(String path) throws IOException {
		File base = new File(root, "site").getCanonicalFile();
		File f = new File(base, path).getCanonicalFile();
		if (f.isDirectory()) {
			f = new File(f, "index.html");
		}
		return f.getPath().startsWith(base.getPath() + File.separator) && f.isFile() ? f : null;
	}
}
