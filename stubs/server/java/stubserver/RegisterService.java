// Stand-ins for the beta sign-in server of EntranceActivity (Global.serverAddress,
// http://register.player.example/xmlrpc) and the licence server of Register
// (licence.player.example). Sign-in is not rebuilt: XML-RPC registerUser gives each new e-mail a
// user number (from 60000 on) and keeps it while the server runs; checkUserState accepts a known
// e-mail with its number. The licence server always refuses: no key is ever given.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.timroes.axmlrpc.XMLUtil;
import de.timroes.axmlrpc.serializer.SerializerHandler;
import de.timroes.axmlrpc.xmlcreator.XmlElement;

public class RegisterService implements HttpHandler {
	private final Map<String, Integer> users = new HashMap<String, Integer>();

	public static void register(StubServer server) {
		server.route("register.player.example", "/xmlrpc", new RegisterService());
		server.route("licence.player.example", "/register", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				StubServer.send(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServer.readBody(ex)));
			String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
			SerializerHandler serializer = new SerializerHandler();
			Map<?, ?> user = (Map<?, ?>) serializer.deserialize(XMLUtil.getOnlyChildElement(
					doc.getElementsByTagName("param").item(0).getChildNodes()));
			XmlElement value = new XmlElement("value");
			value.addChildren(serializer.serialize(answer(method, (String) user.get("emailAddr"),
					(Integer) user.get("userNum"))));
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>" + value
					+ "</param></params></methodResponse>";
			StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			StubServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** result_code: 0 done, -1 unknown e-mail or number, -2 e-mail registered already, -3 no e-mail. */
	private synchronized Map<String, Object> answer(String method, String email, Integer userNum) {
		Map<String, Object> result = new HashMap<String, Object>();
		Integer known = users.get(email);
		if (method.equals("registerUser")) {
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
				result.put("result_code", -3);
			} else if (known != null) {
				result.put("result_code", -2);
			} else {
				users.put(email, 60000 + users.size());
				result.put("result_code", 0);
				result.put("user_num", users.get(email));
			}
		} else if (method.equals("checkUserState")) {
			result.put("result_code", known != null && known.equals(userNum) ? 0 : -1);
		} else {
			throw new IllegalArgumentException("unknown method " + method);
		}
		return result;
	}
}
