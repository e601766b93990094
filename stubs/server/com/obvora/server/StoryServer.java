// Stand-in for the app's server (ObvoRa_Data.sSystemURL), a PHP site over MySQL: serves the endpoints the app
// posts to (querysql.php, board.php, execsql.php, background.php, upload.php) over this machine's MariaDB, and
// plain files (pictures) from a local file root. Databases: New and BindStory, made by schema.sql.
package com.obvora.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StoryServer {
	private static final List<String> DATABASES = List.of("New", "BindStory");
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String jdbcUrl;
	private final File fileRoot;

	private StoryServer(int port, String jdbcUrl, File fileRoot) throws IOException {
		this.jdbcUrl = jdbcUrl;
		this.fileRoot = fileRoot.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static StoryServer start(int port, String jdbcUrl, File fileRoot) throws IOException {
		StoryServer s = new StoryServer(port, jdbcUrl, fileRoot);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Drops and recreates both databases from schema.sql (statements end with ';' at a line end). */
	public void reset() throws IOException, SQLException {
		String sql = new String(Files.readAllBytes(Paths.get(System.getProperty("obvora.server.schema", "stubs/server/schema.sql"))), UTF_8);
		try (Connection c = connect(null); Statement st = c.createStatement()) {
			for (String q : sql.split("(?m);\\s*$")) {
				q = q.replaceAll("(?m)^\\s*--.*$", "").trim();
				if (!q.isEmpty()) st.execute(q);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StoryServer s = new StoryServer(Integer.getInteger("obvora.server.port", 8080),
				System.getProperty("obvora.server.jdbc", "jdbc:mariadb://127.0.0.1:3306/?user=root"),
				new File(System.getProperty("obvora.server.files", "stubs/server/files")));
		s.reset();
		s.server.start();
		System.out.println("StoryServer at " + s.url());
	}

	private Connection connect(String db) throws SQLException {
		if (db != null && !DATABASES.contains(db)) throw new SQLException("Unknown database " + db);
		Connection c = new org.mariadb.jdbc.Driver().connect(jdbcUrl, new Properties());
		if (db != null) c.setCatalog(db);
		return c;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out = new byte[0];
		try {
			String path = ex.getRequestURI().getPath();
			if (!ex.getRequestMethod().equals("POST")) {
				File f = file(path);
				if (f != null && f.isFile()) {
					out = Files.readAllBytes(f.toPath());
					type = URLConnection.guessContentTypeFromName(f.getName());
				} else code = 404;
			} else if (path.equals("/android/upload.php")) {
				upload(ex);
			} else {
				Map<String, String> form = form(ex.getRequestBody().readAllBytes());
				switch (path) {
					case "/android/querysql.php": out = query(form.get("Database"), form.get("QuerySQL")); break;
					case "/android/board.php": out = query(form.get("DB"), form.get("SQL")); break;
					case "/android/execsql.php":
						try (Connection c = connect(form.get("Database")); Statement st = c.createStatement()) {
							st.execute(form.get("ExecSQL"));
						}
						break;
					case "/android/background.php": out = list(form.get("Folder")); break;
					default: code = 404;
				}
			}
		} catch (Exception e) {
			code = 500;
			type = "text/plain; charset=utf-8";
			out = String.valueOf(e.getMessage()).getBytes(UTF_8);
		}
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Form values: decoded once as the form does, once more because the app encodes each value itself. */
	private static Map<String, String> form(byte[] body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : new String(body, UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(URLDecoder.decode(pair.substring(i + 1), UTF_8), UTF_8));
		}
		return m;
	}

	/** A JSON array of row objects (label to text, NULL as null); no rows answer an empty body. */
	private byte[] query(String db, String sql) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (Connection c = connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "[{" : ",{");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String v = rs.getString(i);
					sb.append(i > 1 ? "," : "").append(json(md.getColumnLabel(i))).append(':').append(v == null ? "null" : json(v));
				}
				sb.append('}');
			}
		}
		if (sb.length() > 0) sb.append(']');
		return sb.toString().getBytes(UTF_8);
	}

	/** The names in a folder under the file root, Thumbs left out. */
	private byte[] list(String folder) throws IOException {
		File dir = file(folder);
		String[] names = dir == null ? null : dir.list();
		StringBuilder sb = new StringBuilder("[");
		if (names != null) {
			Arrays.sort(names);
			for (String n : names)
				if (!n.equals("Thumbs")) sb.append(sb.length() > 1 ? "," : "").append(json(n));
		}
		return sb.append(']').toString().getBytes(UTF_8);
	}

	/** multipart/form-data: the uploadFile part is stored at the uploadName path under the file root. */
	private void upload(HttpExchange ex) throws IOException {
		String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		String name = null;
		byte[] data = null;
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0 || part.length() < h + 6) continue;
			String head = part.substring(0, h), content = part.substring(h + 4, part.length() - 2);
			if (head.contains("name=\"uploadName\"")) name = new String(content.getBytes(ISO_8859_1), UTF_8);
			else if (head.contains("name=\"uploadFile\"")) data = content.getBytes(ISO_8859_1);
		}
		File f = file(name);
		if (f == null || data == null) throw new IOException("Bad upload");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private File file(String path) throws IOException {
		if (path == null) return null;
		File f = new File(fileRoot, path).getCanonicalFile();
		return f.toPath().startsWith(fileRoot.toPath()) ? f : null;
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.append('"').toString();
	}
}
