// Replacement for the operation-log server (logs.example), which can't be had. It receives the
// POST of LogUploadThread to /get_log/receive_zip_file.jsp?userId=..&password=.. whose body is the
// zip, and keeps each upload in its own folder under the system property stub.logs (default
// target/stub-logs): the zip under the name of its FileName header, and upload.properties with
// userId, password (as sent) and FileName.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class LogService implements HttpHandler {
	private static final AtomicInteger count = new AtomicInteger();

	public static void register(StubServer server) {
		server.route("logs.example", "/get_log/receive_zip_file.jsp", new LogService());
	}

	/** The folder that holds one folder per upload. */
	public static File dir() {
		return new File(System.getProperty("stub.logs", "target/stub-logs"));
	}

	public void handle(HttpExchange ex) throws IOException {
		Properties upload = new Properties();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					upload.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String fileName = ex.getRequestHeaders().getFirst("FileName");
		upload.setProperty("FileName", fileName);
		byte[] zip = StubServer.readBody(ex);

		// written under a ".part" name and renamed when complete
		String folderName = System.currentTimeMillis() + "-" + count.incrementAndGet();
		File folder = new File(dir(), folderName + ".part");
		folder.mkdirs();
		OutputStream out = new FileOutputStream(new File(folder, new File(fileName).getName()));
		try {
			out.write(zip);
		} finally {
			out.close();
		}
		out = new FileOutputStream(new File(folder, "upload.properties"));
		try {
			upload.store(out, "log upload");
		} finally {
			out.close();
		}
		folder.renameTo(new File(dir(), folderName));
		StubServer.send(ex, 200, "text/plain", "ok".getBytes("UTF-8"));
	}
}
