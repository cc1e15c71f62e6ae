package com.talnora.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the show's own server. The app's server settings (string resources server_m_url,
 * server_sync_url...) point at http://localhost:18080, where this small in-process HTTP server
 * (JDK com.sun.net.httpserver) answers from the data files in stubs/server/data and from what the
 * app has posted (Store). Tests and the start command call start(); stop() takes the server down.
 *
 * Each area adds its endpoints in a Module of its own file and lists it in MODULES (one line).
 */
public final class ShowServer {
	public static final int PORT = 18080;
	public static final String BASE_URL = "http://localhost:" + PORT;

	/** Answers one request that matched a route; the route's regex groups are in the request. */
	public interface Endpoint {
		Response handle(Request request) throws Exception;
	}

	/** A group of endpoints; register() adds its routes. */
	public interface Module {
		void register(ShowServer server);
	}

	private static final Module[] MODULES = {
		new ShellData(),
		new ShowData(),
		new UserData(),
		new MapsData(),
		new AccountData(),
		new Files(),
		new ScheduleData(),
		new Engagement(),
		new Messaging(),
		new Meetings(),
		new Media(),
		new Directory(),
		new PdfPages(),
	};

	private static HttpServer http;
	private final List<Object[]> routes = new ArrayList<Object[]>();

	private ShowServer() {
	}

	/** Adds a route: method ("GET", "POST" or "*") and a regex the whole path must match. */
	public void route(String method, String pathRegex, Endpoint endpoint) {
		routes.add(new Object[] { method, Pattern.compile(pathRegex), endpoint });
	}

	/**
	 * Starts the server unless it already runs here. One running in another class loader of this
	 * JVM (another Robolectric sandbox, with a Store of its own) is stopped first, so that the
	 * Store of the caller is the one the app's requests reach.
	 */
	public static synchronized void start() {
		if (http != null) {
			return;
		}
		stop();
		final ShowServer server = new ShowServer();
		server.route("GET", "/_stub/ping", new Endpoint() {
			public Response handle(Request request) {
				return Response.text("pong");
			}
		});
		server.route("POST", "/_stub/stop", new Endpoint() {
			public Response handle(Request request) {
				new Thread(new Runnable() {
					public void run() {
						stop();
					}
				}).start();
				return Response.text("stopping");
			}
		});
		for (Module module : MODULES) {
			module.register(server);
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("localhost", PORT), 50);
			s.createContext("/", new com.sun.net.httpserver.HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					server.dispatch(exchange);
				}
			});
			s.setExecutor(Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "show-server");
					t.setDaemon(true);
					return t;
				}
			}));
			s.start();
			http = s;
		} catch (BindException e) {
			throw new IllegalStateException("port " + PORT + " is taken by another program", e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets what the app has posted: an empty Store with the seed data (each test's fresh server). */
	public static synchronized void reset() {
		Store.clear();
		Messaging.seed();
	}

	/** Takes the server down (connections are then refused) until start() is called again. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		} else if (ping()) {
			call("POST", "/_stub/stop");
			for (int i = 0; i < 50 && ping(); i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** The data directory: system property stub.server.data, else stubs/server/data of the working directory. */
	public static File dataDir() {
		String dir = System.getProperty("stub.server.data");
		if (dir != null) {
			return new File(dir);
		}
		return new File("stubs/server/data").getAbsoluteFile();
	}

	private static boolean ping() {
		return call("GET", "/_stub/ping");
	}

	private static boolean call(String method, String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
			c.setConnectTimeout(500);
			c.setReadTimeout(2000);
			c.setRequestMethod(method);
			return c.getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Response response;
		try {
			String path = exchange.getRequestURI().getRawPath();
			response = Response.status(404, "no such endpoint: " + path);
			for (Object[] route : routes) {
				Matcher m = ((Pattern) route[1]).matcher(path);
				String method = (String) route[0];
				if (m.matches() && ("*".equals(method) || method.equals(exchange.getRequestMethod()))) {
					response = ((Endpoint) route[2]).handle(new Request(exchange, m));
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			response = Response.status(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	/** One request: path groups, query and form parameters, body. */
	/** All the bytes of the stream. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	public static final class Request {
		public final String method;
		public final String path;
		private final Matcher match;
		private final Map<String, String> params = new HashMap<String, String>();
		private final byte[] body;
		private final String host;
		private final com.sun.net.httpserver.Headers headers;

		Request(HttpExchange exchange, Matcher match) throws IOException {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getRawPath();
			this.match = match;
			this.headers = exchange.getRequestHeaders();
			this.host = headers.getFirst("Host");
			body = readAll(exchange.getRequestBody());
			parseParams(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseParams(text());
			}
		}

		private void parseParams(String query) throws IOException {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		/** Group i of the route's path regex (URL-decoded). */
		public String group(int i) {
			try {
				return URLDecoder.decode(match.group(i), "UTF-8");
			} catch (IOException e) {
				return match.group(i);
			}
		}

		/** A request header, or null. */
		public String header(String name) {
			return headers.getFirst(name);
		}

		/** A query or form parameter, or null. */
		public String param(String name) {
			return params.get(name);
		}

		public byte[] body() {
			return body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public JSONObject json() throws Exception {
			return new JSONObject(text());
		}

		/** http://host:port as the client addressed this server. */
		public String baseUrl() {
			return "http://" + (host != null ? host : "localhost:" + PORT);
		}
	}

	public static final class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new HashMap<String, String>();

		private Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response json(Object json) {
			return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(String text) {
			return new Response(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Response bytes(byte[] data, String contentType) {
			return new Response(200, contentType, data);
		}

		/** The same data with another status (e.g. 206 for a range). */
		public static Response bytes(int status, byte[] data, String contentType) {
			return new Response(status, contentType, data);
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public static Response status(int status, String message) {
			return new Response(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}
	}
}
