// Replacement for the codec plugin's update host (update.player-host.example), which can't be had,
// its mirror (mirror.player-host.example) and the splash picture's host: all serve the files under <data>/update/, the
// mirror list PluginNotifyActivity fetches (/DownloadLink.xml) and the plugin zip it links to, with
// their real byte counts; a request with "Range: bytes=N-" (a continued download) gets the rest of
// the file from byte N.
// The zip holds lib/armeabi/<NativeLibrary.getNativeFFmpegLibFileName()>, a name that differs per
// CPU, so it is made here when the server starts (update/plugin/ffmpeg_plugin.zip, not committed).
// The native stand-in only checks that the file is in place, so its bytes are filler.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.talrolio.android.nil.x86.library.NativeLibrary;

public class UpdateService implements HttpHandler {
	public static final String HOST = "update.player-host.example";
	/** The Range header of the last request (null without one), for the tests. */
	public static volatile String lastRange;

	private final File dir;

	UpdateService(File dir) {
		this.dir = dir;
	}

	static void register(StubServer server) throws IOException {
		UpdateService service = new UpdateService(new File(server.dataDir(), "update"));
		makeZip(new File(service.dir, "plugin/ffmpeg_plugin.zip"), "lib/armeabi/" + NativeLibrary.getNativeFFmpegLibFileName());
		server.route(HOST, "/", service);
		server.route("mirror.player-host.example", "/", service);
		// the splash's background picture (WelcomeActivity.ImageDownloadThread), under update/update/image/
		server.route("www.media-player-updates.example", "/update/image/", service);
	}

	/** Writes a zip with the one entry, 64 KiB of filler bytes (the same each time). */
	public static void makeZip(File zip, String entry) throws IOException {
		byte[] filler = new byte[64 * 1024];
		new Random(entry.hashCode()).nextBytes(filler);
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		ZipEntry e = new ZipEntry(entry);
		e.setTime(0);
		out.putNextEntry(e);
		out.write(filler);
		out.close();
	}

	public void handle(HttpExchange ex) throws IOException {
		File file = new File(dir, ex.getRequestURI().getPath());
		if (!file.isFile()) {
			StubServer.send(ex, 404, "text/plain", ("no file " + file.getName()).getBytes("UTF-8"));
			return;
		}
		String range = lastRange = ex.getRequestHeaders().getFirst("Range");
		long length = file.length();
		// only "bytes=N-" is answered in part; HTTP lets a server ignore any other Range
		long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < length) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		} else {
			from = 0;
		}
		ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml" : "application/zip");
		ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.seek(from);
		OutputStream out = ex.getResponseBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}
}
