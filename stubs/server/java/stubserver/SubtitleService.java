// Replacement for the online subtitle server of OpensubtitleLib and SubtitleDownloadThread
// (Global.subtitleServerAddress): XML-RPC at http://subtitles.player.example/xml-rpc in the shape of
// the OpenSubtitles API (LogIn, SearchSubtitles, UploadSubtitles) and the gzip downloads under
// /download/. It knows the videos in <data>/subtitles/, by the movie hash and byte size it
// computes for each and by name, with the subtitle files <video base name>[.<language>].<ext>
// beside them; uploaded pairs are kept under target/stub-store/subtitles/<moviehash>_<bytesize>/.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.timroes.axmlrpc.XMLUtil;
import de.timroes.axmlrpc.serializer.SerializerHandler;
import de.timroes.axmlrpc.xmlcreator.XmlElement;

public class SubtitleService implements HttpHandler {
	static final String HOST = "subtitles.player.example";
	private static final List<String> FORMATS = Arrays.asList("srt", "smi", "ssa", "ass");

	private final File dataDir;
	private final File storeDir;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();

	/** A subtitle file of a movie; path is relative to the data folder ("data/...") or the store. */
	record Entry(String movieName, String hash, long size, File file, String path, String language) {
	}

	SubtitleService(File dataDir, File storeDir) {
		this.dataDir = dataDir;
		this.storeDir = storeDir;
	}

	public static void register(StubServer server) {
		SubtitleService service = new SubtitleService(new File(server.dataDir(), "subtitles"),
				new File("target/stub-store/subtitles"));
		server.route(HOST, "/xml-rpc", service);
		server.route(HOST, "/download/", service);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestURI().getPath().startsWith("/download/")) {
				download(ex);
			} else {
				rpc(ex);
			}
		} catch (Exception e) {
			StubServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void rpc(HttpExchange ex) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(StubServer.readBody(ex)));
		String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
		SerializerHandler serializer = new SerializerHandler();
		NodeList paramNodes = doc.getElementsByTagName("param");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < paramNodes.getLength(); i++) {
			params.add(serializer.deserialize(XMLUtil.getOnlyChildElement(paramNodes.item(i).getChildNodes())));
		}
		Map<String, Object> result = new HashMap<String, Object>();
		if (method.equals("LogIn")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			result.put("token", token);
		} else if (!tokens.contains(params.get(0))) {
			result.put("status", "401 Unauthorized");
		} else if (method.equals("SearchSubtitles")) {
			result.put("data", search((Object[]) params.get(1)));
		} else if (method.equals("UploadSubtitles")) {
			result.put("alreadyindb", upload((Map<?, ?>) ((Map<?, ?>) params.get(1)).get("cd1")));
		} else {
			result.put("status", "405 Unknown method " + method);
		}
		result.putIfAbsent("status", "200 OK");
		XmlElement value = new XmlElement("value");
		value.addChildren(serializer.serialize(result));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>" + value
				+ "</param></params></methodResponse>";
		StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The subtitles matching any of the criteria (moviehash with moviebytesize, or query), or false. */
	private Object search(Object[] criteria) throws Exception {
		Map<String, Map<String, Object>> found = new LinkedHashMap<String, Map<String, Object>>();
		for (Entry entry : entries()) {
			for (Object c : criteria) {
				Map<?, ?> criterion = (Map<?, ?>) c;
				Object query = criterion.get("query");
				boolean byHash = entry.hash().equals(criterion.get("moviehash"))
						&& String.valueOf(entry.size()).equals(criterion.get("moviebytesize"));
				boolean byName = query != null && (contains(entry.movieName(), (String) query)
						|| contains(entry.file().getName(), (String) query));
				if (byHash || byName) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("SubFileName", entry.file().getName());
					item.put("LanguageName", entry.language());
					item.put("SubDownloadLink",
							new URI("http", HOST, "/download/" + entry.path() + ".gz", null).toASCIIString());
					item.put("SubDownloadsCnt", String.valueOf(downloads.getOrDefault(entry.path(), 0)));
					found.put(entry.path(), item);
				}
			}
		}
		return found.isEmpty() ? Boolean.FALSE : found.values().toArray();
	}

	/** Keeps the subtitle with its movie's hash and size; 1 when the same file is kept already. */
	private synchronized int upload(Map<?, ?> cd1) throws IOException {
		byte[] content = new GZIPInputStream(new ByteArrayInputStream((byte[]) cd1.get("subcontent"))).readAllBytes();
		File dir = new File(storeDir, cd1.get("moviehash") + "_" + cd1.get("moviebytesize"));
		File file = new File(dir, new File((String) cd1.get("subfilename")).getName());
		if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content)) {
			return 1;
		}
		dir.mkdirs();
		Files.write(file.toPath(), content);
		return 0;
	}

	private void download(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		path = path.substring("/download/".length(), path.length() - ".gz".length());
		File file = path.startsWith("data/") ? new File(dataDir, path.substring(5))
				: new File(storeDir, path.substring("store/".length()));
		if (!file.isFile()) {
			StubServer.send(ex, 404, "text/plain", ("no subtitle " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gzip);
		out.write(Files.readAllBytes(file.toPath()));
		out.close();
		downloads.merge(path, 1, Integer::sum);
		StubServer.send(ex, 200, "application/x-gzip", gzip.toByteArray());
	}

	/** Every subtitle the server has: those beside the videos of the data folder, then the uploaded ones. */
	private List<Entry> entries() throws IOException {
		List<Entry> list = new ArrayList<Entry>();
		File[] files = dataDir.listFiles();
		Arrays.sort(files);
		for (File video : files) {
			if (format(video.getName())) {
				continue;
			}
			String base = baseName(video.getName());
			String hash = null;
			for (File sub : files) {
				String name = sub.getName();
				if (format(name) && name.startsWith(base + ".")) {
					if (hash == null) {
						hash = movieHash(video);
					}
					String language = name.substring(base.length(), name.lastIndexOf('.'));
					list.add(new Entry(video.getName(), hash, video.length(), sub, "data/" + name,
							language.isEmpty() ? "Unknown" : language.substring(1)));
				}
			}
		}
		File[] dirs = storeDir.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				String[] key = dir.getName().split("_");
				for (File sub : dir.listFiles()) {
					list.add(new Entry(null, key[0], Long.parseLong(key[1]), sub,
							"store/" + dir.getName() + "/" + sub.getName(), "Unknown"));
				}
			}
		}
		return list;
	}

	private static boolean format(String name) {
		return FORMATS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	private static boolean contains(String name, String query) {
		return name != null && name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
	}

	private static String baseName(String name) {
		return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	/** OpenSubtitles' movie hash: the size plus the first and last 64 KiB as little-endian longs. */
	static String movieHash(File file) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long size = in.length();
			byte[] head = new byte[(int) Math.min(65536, size)];
			byte[] tail = new byte[head.length];
			in.readFully(head);
			in.seek(size - tail.length);
			in.readFully(tail);
			LongBuffer a = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
			LongBuffer b = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
			long hash = size;
			while (a.hasRemaining()) {
				hash += a.get() + b.get();
			}
			return String.format("%016x", hash);
		}
	}
}
