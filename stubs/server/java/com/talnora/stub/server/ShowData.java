package com.talnora.stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show data the app syncs, read from stubs/server/data:
 * - show.json: the show record (its "abbreviation" names the show served, "version" the data
 *   version; "{SERVER}" stands for this server's address);
 * - theme/theme.json (variables, metrics, defaults, header, footer, resources as name -> colour of
 *   a plain placeholder image), theme/theme.css and theme/templates/NAME.html;
 * - strings/*.json: {language: {key: text}}, merged;
 * - show/*.sql: executed in file-name order into a fresh SQLite file, the show database (then
 *   EncryptedRows encrypts the rows the server sends encrypted).
 * Endpoints (A = abbreviation): GET /api/A/data/currentVersion, show.json, theme.json,
 * strings.json, database, alerts.json, theme/NAME.png; GET /A/unlock/CODE (every code is refused).
 */
final class ShowData implements ShowServer.Module {
	private static JSONObject show;
	private static JSONObject theme;
	private static JSONObject strings;
	private static File database;

	public void register(ShowServer server) {
		server.route("GET", "/api/([^/]+)/data/currentVersion", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!known(r.group(1))) return notFound();
				return ShowServer.Response.json(new JSONObject().put("version", show.optInt("version", 1))
						.put("database_size", database.length()));
			}
		});
		server.route("GET", "/api/([^/]+)/data/show\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				// "{SERVER}" in the record stands for this server's address (image URLs)
				return known(r.group(1)) ? ShowServer.Response.json(show.toString().replace("{SERVER}", r.baseUrl())) : notFound();
			}
		});
		server.route("GET", "/api/([^/]+)/data/theme\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!known(r.group(1))) return notFound();
				JSONObject served = new JSONObject(theme.toString());
				JSONObject resources = new JSONObject();
				for (Iterator<String> it = theme.getJSONObject("resources").keys(); it.hasNext();) {
					String name = it.next();
					resources.put(name, r.baseUrl() + "/api/" + r.group(1) + "/data/theme/" + name + ".png");
				}
				return ShowServer.Response.json(served.put("resources", resources));
			}
		});
		server.route("GET", "/api/([^/]+)/data/theme/([^/]+)\\.png", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				String colour = known(r.group(1)) ? theme.getJSONObject("resources").optString(r.group(2), null) : null;
				return colour == null ? notFound() : ShowServer.Response.bytes(placeholderPng(colour), "image/png");
			}
		});
		server.route("GET", "/api/([^/]+)/data/strings\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return known(r.group(1)) ? ShowServer.Response.json(strings) : notFound();
			}
		});
		server.route("GET", "/api/([^/]+)/data/database", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return known(r.group(1)) ? ShowServer.Response.bytes(Files.readAllBytes(database.toPath()), "application/x-sqlite3") : notFound();
			}
		});
		server.route("GET", "/api/([^/]+)/data/alerts\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!known(r.group(1))) return notFound();
				JSONArray alerts = new JSONArray();
				Connection c = open();
				try {
					ResultSet rs = c.createStatement().executeQuery(
							"SELECT serverId, status, description, date FROM conferenceAlerts WHERE android <> 0 AND filter = 0 ORDER BY date");
					while (rs.next()) {
						alerts.put(new JSONObject().put("serverId", rs.getString(1)).put("title", rs.getString(2))
								.put("description", rs.getString(3)).put("date", rs.getLong(4)));
					}
				} finally {
					c.close();
				}
				return ShowServer.Response.json(alerts);
			}
		});
		server.route("GET", "/([^/]+)/unlock/([^/]+)", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(new JSONObject().put("result", "error").put("message", "Invalid code"));
			}
		});
	}

	private static ShowServer.Response notFound() {
		return ShowServer.Response.status(404, "unknown show");
	}

	/** Loads the data files once; true when abbr names the show served, or a name sharing its data (ShellData). */
	static synchronized boolean known(String abbr) throws Exception {
		if (show == null) {
			File dir = ShowServer.dataDir();
			JSONObject record = new JSONObject(read(new File(dir, "show.json")));
			JSONObject t = new JSONObject(read(new File(dir, "theme/theme.json")));
			t.put("css", read(new File(dir, "theme/theme.css")));
			JSONObject templates = new JSONObject();
			for (File f : sorted(new File(dir, "theme/templates"), ".html")) {
				templates.put(f.getName().substring(0, f.getName().length() - 5), read(f));
			}
			t.put("templates", templates);
			JSONObject s = new JSONObject();
			for (File f : sorted(new File(dir, "strings"), ".json")) {
				JSONObject part = new JSONObject(read(f));
				for (Iterator<String> it = part.keys(); it.hasNext();) {
					String language = it.next();
					JSONObject merged = s.optJSONObject(language);
					if (merged == null) {
						s.put(language, merged = new JSONObject());
					}
					JSONObject texts = part.getJSONObject(language);
					for (Iterator<String> keys = texts.keys(); keys.hasNext();) {
						String key = keys.next();
						merged.put(key, texts.get(key));
					}
				}
			}
			database = buildDatabase(sorted(new File(dir, "show"), ".sql"));
			theme = t;
			strings = s;
			show = record;
		}
		return show.optString("abbreviation").equals(abbr) || ShellData.sharesShowData(abbr);
	}

	static Connection open() throws Exception {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + database.getAbsolutePath(), new Properties());
	}

	private static File buildDatabase(List<File> scripts) throws Exception {
		File file = File.createTempFile("show-db", ".sqlite3");
		file.deleteOnExit();
		file.delete();
		Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
		try {
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			for (File script : scripts) {
				for (String sql : statements(read(script))) {
					try {
						st.executeUpdate(sql);
					} catch (Exception e) {
						throw new IllegalStateException(script.getName() + ": " + e.getMessage() + " in: " + sql, e);
					}
				}
			}
			EncryptedRows.encrypt(c);
			c.commit();
		} finally {
			c.close();
		}
		return file;
	}

	/** Splits SQL text into statements at ';' outside quotes and comments. */
	static List<String> statements(String sql) {
		List<String> out = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '-' && sql.startsWith("--", i)) {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end;
				current.append('\n');
			} else if (ch == '/' && sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? sql.length() : end + 1;
			} else if (ch == '\'' || ch == '"') {
				int end = i + 1;
				while (end < sql.length()) {
					if (sql.charAt(end) == ch) {
						if (end + 1 < sql.length() && sql.charAt(end + 1) == ch) {
							end += 2; // doubled quote inside the literal
							continue;
						}
						break;
					}
					end++;
				}
				current.append(sql, i, Math.min(end + 1, sql.length()));
				i = end;
			} else if (ch == ';') {
				if (current.toString().trim().length() > 0) out.add(current.toString().trim());
				current.setLength(0);
			} else {
				current.append(ch);
			}
		}
		if (current.toString().trim().length() > 0) out.add(current.toString().trim());
		return out;
	}

	private static byte[] placeholderPng(String colour) throws Exception {
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		int rgb = Color.decode(colour).getRGB();
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static List<File> sorted(File dir, final String suffix) {
		File[] files = dir.listFiles();
		List<File> list = new ArrayList<File>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().endsWith(suffix)) list.add(f);
			}
		}
		return list;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
