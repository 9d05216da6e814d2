// Replacement for the program's outside servers (subtitles, codec mirror, update check, ads,
// downloads, logs), which can't be had: one small HTTP server on this machine. Every test JVM sends its
// HTTP through the proxy 127.0.0.1:<http.proxyPort>, and this server listens there, so a request
// arrives with its absolute URL and is answered by the route registered for its host and path.
// Each route does its work on the files under the data folder (system property stub.data).
// Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static StubServer instance;

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, HttpHandler> routes = new LinkedHashMap<String, HttpHandler>();

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				dispatch(ex);
			}
		});
		server.start();
	}

	/** The one server of this JVM, started on the proxy port at the first call. */
	public static synchronized StubServer get() throws IOException {
		if (instance == null) {
			instance = new StubServer(Integer.getInteger("http.proxyPort", 18080),
					new File(System.getProperty("stub.data", "stubs/server/data")));
			if (System.getProperty("javax.net.ssl.trustStore") != null) {
				TlsProxy.start(Integer.getInteger("https.proxyPort", 18443), Integer.getInteger("http.proxyPort", 18080));
			}
			// each service registers its routes here
			SubtitleService.register(instance);
			LogService.register(instance);
			FileService.register(instance);
			RecommendService.register(instance);
			UpdateService.register(instance);
			GameCenterService.register(instance);
			RegisterService.register(instance);
			CatalogService.register(instance);
		}
		return instance;
	}

	public File dataDir() {
		return dataDir;
	}

	/** Answers requests for host (any port) whose path starts with pathPrefix; the longest prefix wins. */
	public synchronized void route(String host, String pathPrefix, HttpHandler handler) {
		routes.put(host + pathPrefix, handler);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			String key = host + uri.getRawPath();
			HttpHandler best = null;
			int bestLength = -1;
			synchronized (this) {
				for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
					if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
						best = e.getValue();
						bestLength = e.getKey().length();
					}
				}
			}
			if (best == null) {
				send(ex, 404, "text/plain", ("no route for " + key).getBytes("UTF-8"));
			} else {
				best.handle(ex);
			}
		} finally {
			ex.close();
		}
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		get();
		System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("http.proxyPort", 18080));
	}
}
