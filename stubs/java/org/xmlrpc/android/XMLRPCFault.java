// Stand-in for the android-xmlrpc client (org.xmlrpc.android), which no registry serves:
// a fault the server answered with; see README.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	public XMLRPCFault(String faultString, Throwable cause) {
		super(faultString, cause);
	}
}
