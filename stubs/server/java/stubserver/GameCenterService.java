// Stand-in for the game center's listing service (center91.GameDownloadBase.apiUrl,
// uniongamecenter.sj.91.com/service/action2/<Act>), an app store's listing, which is not rebuilt. It
// lists the games under <data>/games/, one <AppSoftId>.properties file each, and answers the client's
// POST with the header ResultCode (0, or 1 for an unknown Act or game) and a JSON body:
// - Act 1, the list: the games whose LastModified is newer than the request's AppLastModified (all of
//   them for an empty one), as AppList, the newest LastModified as AppLastModified, and an empty AdsList.
// - Act 102, one game's detail, by the request's AppSoftId; SoftImages is a JSON array of the
//   screenshot URLs, which the file lists comma-separated.
// The body is gzipped, with the header Encrypt: 1, only when answer.properties says Encrypt=1. The
// request's Checksum is the client's own and is not checked. /images/<name> serves the icons and
// screenshots under <data>/games/images/.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class GameCenterService {
	public static final String HOST = "uniongamecenter.sj.91.com";

	static final String[] LIST_KEYS = { "AppName", "AppSummay", "AppIconUrl", "StarLevel", "FileSize",
			"VersionName", "VersionCode", "Identifier", "PackageUri", "DownloadUrl", "LastModified" };
	static final String[] DETAIL_KEYS = { "AppName", "AppDescription", "AppIconUrl", "VersionName",
			"VersionCode", "Identifier", "PackageUri", "DownloadUrl", "Author", "UpdateTime",
			"SupportFirmwareVersions", "LastModified" };

	static void register(final StubServer server) {
		final File dir = new File(server.dataDir(), "games");
		server.route(HOST, "/service/action2/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String act = path.substring(path.lastIndexOf('/') + 1);
				String request = new String(StubServer.readBody(ex), "UTF-8");
				String json = null;
				if (act.equals("1")) {
					json = list(dir, field(request, "AppLastModified"));
				} else if (act.equals("102")) {
					json = detail(dir, field(request, "AppSoftId"));
				}
				if (json == null) {
					ex.getResponseHeaders().set("ResultCode", "1");
					StubServer.send(ex, 200, "application/json", new byte[0]);
					return;
				}
				byte[] body = json.getBytes("UTF-8");
				if ("1".equals(load(new File(dir, "answer.properties")).getProperty("Encrypt"))) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream out = new GZIPOutputStream(zipped);
					out.write(body);
					out.close();
					body = zipped.toByteArray();
					ex.getResponseHeaders().set("Encrypt", "1");
				}
				ex.getResponseHeaders().set("ResultCode", "0");
				StubServer.send(ex, 200, "application/json", body);
			}
		});
		server.route(HOST, "/images/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(new File(dir, "images"), new File(ex.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					StubServer.send(ex, 404, "text/plain", ("no file " + file.getName()).getBytes("UTF-8"));
					return;
				}
				StubServer.send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
			}
		});
	}

	/** A value of the client's request, written as 'Name': 'value' or "Name": 'value'; "" if absent. */
	static String field(String request, String name) {
		Matcher m = Pattern.compile(name + "[\"']?\\s*:\\s*'([^']*)'").matcher(request);
		return m.find() ? m.group(1) : "";
	}

	static String list(File dir, String since) throws IOException {
		StringBuilder apps = new StringBuilder();
		String newest = since;
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".properties") || name.equals("answer.properties")) {
				continue;
			}
			Properties game = load(files[i]);
			String modified = game.getProperty("LastModified", "");
			if (modified.compareTo(since) <= 0) {
				continue;
			}
			if (modified.compareTo(newest) > 0) {
				newest = modified;
			}
			apps.append(apps.length() == 0 ? "" : ",").append("{\"AppSoftId\":")
					.append(quote(name.substring(0, name.indexOf('.'))));
			for (String key : LIST_KEYS) {
				apps.append(',').append(quote(key)).append(':').append(quote(game.getProperty(key, "")));
			}
			apps.append('}');
		}
		return "{\"AppLastModified\":" + quote(newest) + ",\"AdsLastModified\":\"\",\"AppList\":[" + apps
				+ "],\"AdsList\":[]}";
	}

	static String detail(File dir, String id) throws IOException {
		File file = new File(dir, id + ".properties");
		if (!id.matches("\\d+") || !file.isFile()) {
			return null;
		}
		Properties game = load(file);
		StringBuilder json = new StringBuilder("{\"AppSoftId\":").append(quote(id));
		json.append(",\"AppFileSize\":").append(quote(game.getProperty("FileSize", "0")));
		for (String key : DETAIL_KEYS) {
			json.append(',').append(quote(key)).append(':').append(quote(game.getProperty(key, "")));
		}
		json.append(",\"SoftImages\":[");
		String images = game.getProperty("SoftImages", "");
		String[] urls = images.length() == 0 ? new String[0] : images.split(",");
		for (int i = 0; i < urls.length; i++) {
			json.append(i == 0 ? "" : ",").append(quote(urls[i].trim()));
		}
		return json.append("]}").toString();
	}

	static Properties load(File file) throws IOException {
		Properties p = new Properties();
		if (file.isFile()) {
			Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}
}
