// Replacement for the online portal's catalog server (ServiceImplement.PREFIX and SEARCH_ADDRESS,
// www.streamhost.example), which can't be had. Its files lie under <data>/catalog/.
// - /update/pptv/data/<file>: the JSON documents the portal reads (mainkind.json, genre.json,
//   hotgenrelist.json, genre_<id>_<page>.json, mainkindlist_<id>_<page>.json, scrolllist.json,
//   hotsearch.json, videonamelist.json, detail_<id>.json) and the posters under poster/. A page or
//   movie that isn't there gets 404.
// - /pptv/index.php?action=search&moviename=<text>: the ids of the movies whose Chinese or English
//   name (case and spaces aside) holds the text, found by reading every detail_<id>.json, in id order.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CatalogService {
	public static final String HOST = "www.streamhost.example";
	private static final String DATA = "/update/pptv/data/";
	private static final Pattern DETAIL = Pattern.compile("detail_(\\d+)\\.json");

	static void register(final StubServer server) {
		final File dir = new File(server.dataDir(), "catalog");
		server.route(HOST, DATA, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring(DATA.length());
				File file = new File(dir, name);
				if (name.contains("..") || !file.isFile()) {
					StubServer.send(ex, 404, "text/plain", ("no file " + name).getBytes("UTF-8"));
					return;
				}
				StubServer.send(ex, 200, name.endsWith(".json") ? "application/json" : "image/png",
						Files.readAllBytes(file.toPath()));
			}
		});
		server.route(HOST, "/pptv/index.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String text = "";
				String query = ex.getRequestURI().getRawQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					if (pair.startsWith("moviename=")) {
						text = URLDecoder.decode(pair.substring(10), "UTF-8");
					}
				}
				StringBuilder json = new StringBuilder("{\"ResultCode\":0,\"SearchResultList\":[");
				for (Integer id : search(dir, normalize(text))) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
							.append("{\"movie_id\":\"").append(id).append("\"}");
				}
				StubServer.send(ex, 200, "application/json", json.append("]}").toString().getBytes("UTF-8"));
			}
		});
	}

	/** The ids of the detail documents whose chs_name or en_name holds text. */
	private static TreeSet<Integer> search(File dir, String text) throws IOException {
		TreeSet<Integer> found = new TreeSet<Integer>();
		File[] files = dir.listFiles();
		for (int i = 0; text.length() > 0 && files != null && i < files.length; i++) {
			Matcher m = DETAIL.matcher(files[i].getName());
			if (!m.matches()) {
				continue;
			}
			String doc = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
			for (String key : new String[] { "chs_name", "en_name" }) {
				Matcher v = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(doc);
				if (v.find() && normalize(v.group(1)).contains(text)) {
					found.add(Integer.valueOf(m.group(1)));
				}
			}
		}
		return found;
	}

	private static String normalize(String s) {
		return s.replace(" ", "").toLowerCase();
	}
}
