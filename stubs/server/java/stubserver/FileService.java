// Stands in for the media hosts whose streams the players download (lib/DownloadLib): answers GET
// for the host stream.example with the file of that path under <data>/files/, its real bytes.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FileService {
	public static final String HOST = "stream.example";

	static void register(final StubServer server) {
		server.route(HOST, "/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(new File(server.dataDir(), "files"), ex.getRequestURI().getPath());
				if (!file.isFile()) {
					StubServer.send(ex, 404, "text/plain", ("no file " + file.getName()).getBytes("UTF-8"));
					return;
				}
				StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		});
	}
}
