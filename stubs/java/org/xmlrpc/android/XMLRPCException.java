// Stand-in for the android-xmlrpc client (org.xmlrpc.android), which no registry serves:
// the calls the project makes, handed on to the served aXMLRPC client; see README.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
