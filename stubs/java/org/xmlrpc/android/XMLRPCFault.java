// Stand-in for the android-xmlrpc client (org.xmlrpc.android), which no registry serves:
// a fault the server answered with; see README.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;
	private final int faultCode;

	public XMLRPCFault(String faultString, int faultCode, Throwable cause) {
		super(faultString, cause);
		this.faultCode = faultCode;
	}

	public int getFaultCode() {
		return faultCode;
	}
}
