// The HTTPS side of the stub server, for the program's https:// addresses: every test JVM sends its
// HTTPS through the proxy 127.0.0.1:<https.proxyPort>, which answers the CONNECT, speaks TLS with the
// key that stubs/server/tls.sh made (the file javax.net.ssl.trustStore names, which the JVM trusts)
// and hands the requests on, decrypted, to the HTTP server, whose routes answer them by their Host.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TlsProxy {
	/** The host:port of the last CONNECT, for the tests. */
	public static volatile String lastConnect;

	private final SSLContext tls;
	private final int httpPort;

	private TlsProxy(SSLContext tls, int httpPort) {
		this.tls = tls;
		this.httpPort = httpPort;
	}

	static void start(int port, int httpPort) throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		SSLContext tls;
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		final TlsProxy proxy = new TlsProxy(tls, httpPort);
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					final Socket client = listener.accept();
					new Thread(() -> proxy.tunnel(client)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "stub TLS proxy");
		accept.setDaemon(true);
		accept.start();
	}

	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			// the CONNECT request's head, up to its empty line
			StringBuilder head = new StringBuilder();
			for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;) {
				head.append((char) c);
			}
			lastConnect = head.toString().split(" ")[1];
			OutputStream out = client.getOutputStream();
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
			secure.setUseClientMode(false);
			Socket plain = new Socket(InetAddress.getByName("127.0.0.1"), httpPort);
			Thread up = new Thread(() -> pump(secure, plain));
			up.start();
			pump(plain, secure);
			up.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Copies from one socket to the other until the first ends, then closes both. */
	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the other side has closed
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
