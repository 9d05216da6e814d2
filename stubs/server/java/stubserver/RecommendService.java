// Replacement for the player's own server (RecommendLib.serverAddress, recommend.player.example) and
// for the weiqian ad server (WeiqianUtil.requestAddress, weiqian.example), which can't be had. Its
// files lie under <data>/recommend/.
// - /update/<file>: the update check's version.xml (a newer version than this build's),
//   version_273.xml (this build's own), pptv.xml naming the PPTV client's installer, and the
//   placeholder installers they name.
// - /ad_setting/<file>: the ad settings that RecommendLib.downloadAdSetting saves for the splash
//   and the players (welcome_, recommend_ and duomeng_banner_ad_setting.xml), which show ads here.
// - /ad/<feed> (RecommendLib.mobo_*) and /wqs2s_test/getad?..&as=..: one ad of the kind asked, in
//   the weiqian JSON format; a feed name with "chaping" gives an interstitial, with "banner" a
//   banner, and an "as" ending in 1, 2 or 3 (WeiqianUtil.as1-3) a video, an interstitial or a
//   banner. Anything else gets status "error".
// - /statistics, /beacon, /click: the ad statistics, the beacons and the click-through page,
//   answered with an empty JSON object.
// The ads' image and video URLs name 127.0.0.1:<proxy port>/recommend/ directly: WeiqianUtil.getBlob
// fetches them with Apache HttpClient, which ignores the JVM proxy.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RecommendService {
	public static final String HOST = "recommend.player.example";
	public static final String WEIQIAN_HOST = "weiqian.example";

	static void register(final StubServer server) {
		final File dir = new File(server.dataDir(), "recommend");
		HttpHandler files = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					StubServer.send(ex, 404, "text/plain", ("no file " + file.getName()).getBytes("UTF-8"));
					return;
				}
				StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		};
		server.route(HOST, "/update/", files);
		server.route(HOST, "/ad_setting/", files);
		server.route("127.0.0.1", "/recommend/", files);

		server.route(HOST, "/ad/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String feed = ex.getRequestURI().getPath();
				feed(ex, feed.contains("chaping") ? "chaping" : feed.contains("banner") ? "banner" : null);
			}
		});
		server.route(WEIQIAN_HOST, "/wqs2s_test/getad", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String as = "";
				String query = ex.getRequestURI().getQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					if (pair.startsWith("as=")) {
						as = pair.substring(3);
					}
				}
				String kind = as.endsWith("1") ? "video" : as.endsWith("2") ? "chaping" : as.endsWith("3") ? "banner" : null;
				feed(ex, kind);
			}
		});

		HttpHandler empty = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				StubServer.send(ex, 200, "application/json", "{}".getBytes("UTF-8"));
			}
		};
		server.route(HOST, "/statistics", empty);
		server.route(HOST, "/beacon", empty);
		server.route(HOST, "/click", empty);
	}

	/** One ad of the kind (video, chaping or banner), or status "error" for none. */
	private static void feed(HttpExchange ex, String kind) throws IOException {
		String json = "{\"status\":\"error\",\"ads\":[]}";
		if (kind != null) {
			boolean video = kind.equals("video");
			String media = "http://127.0.0.1:" + Integer.getInteger("http.proxyPort", 18080) + "/recommend/"
					+ (video ? "video.mp4" : kind + ".png");
			int width = video ? 160 : kind.equals("chaping") ? 300 : 320;
			int height = video ? 120 : kind.equals("chaping") ? 250 : 50;
			String beacon = "http://" + HOST + "/beacon?ad=" + kind + "&type=";
			json = "{\"status\":\"ok\",\"ads\":[{\"type\":\"" + (video ? "video" : "image") + "\""
					+ ",\"width\":" + width + ",\"height\":" + height
					+ ",\"duration\":\"" + (video ? "1" : "") + "\""
					+ ",\"clickUrl\":\"http://" + HOST + "/click?ad=" + kind + "\""
					+ ",\"url\":\"" + media + "\""
					+ ",\"beacons\":[{\"type\":\"view\",\"url\":\"" + beacon + "view\",\"notifyTime\":0}"
					+ ",{\"type\":\"click\",\"url\":\"" + beacon + "click\",\"notifyTime\":0}]}]}";
		}
		StubServer.send(ex, 200, "application/json", json.getBytes("UTF-8"));
	}
}
