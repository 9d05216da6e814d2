// Stand-in for the android-xmlrpc client (org.xmlrpc.android), which no registry serves:
// the calls the project makes, handed on to the served aXMLRPC client; see README.
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URI;

import de.timroes.axmlrpc.XMLRPCServerException;

public class XMLRPCClient {
	private final URI uri;

	public XMLRPCClient(URI uri) {
		this.uri = uri;
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			de.timroes.axmlrpc.XMLRPCClient client = new de.timroes.axmlrpc.XMLRPCClient(uri.toURL());
			return client.call(method, params == null ? new Object[0] : params);
		} catch (XMLRPCServerException e) {
			throw new XMLRPCFault(e.getMessage(), e);
		} catch (de.timroes.axmlrpc.XMLRPCException e) {
			throw new XMLRPCException(e.getMessage(), e);
		} catch (MalformedURLException | IllegalArgumentException e) {
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
