// Stand-in for the CIM client library's namespace: it records where the real client would connect,
// for the text of a client; the in-process agent stand-in behind CIMClient opens no connection.
package com.ibm.cim;

public class CIMNameSpace {
	private String _host;
	private String _nameSpace;
	private int _port;
	private boolean _ssl;

	public CIMNameSpace(String host, String nameSpace) {
		_host = host;
		_nameSpace = nameSpace;
	}

	public void setSSL() { _ssl = true; }
	public void setTrustStore(String trustStore, String trustPassword) {}
	public void setPort(int port) { _port = port; }

	public String toString() {
		return (_ssl ? "https://" : "http://") + _host + ":" + _port + _nameSpace;
	}
}
