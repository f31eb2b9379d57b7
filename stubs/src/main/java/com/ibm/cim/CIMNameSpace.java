// Stand-in for the CIM client library's namespace: it only records the connection settings, as the
// in-process agent stand-in behind CIMClient opens no connection.
package com.ibm.cim;

public class CIMNameSpace {
	private String _host;
	private String _nameSpace;
	private int _port;
	private boolean _ssl;
	private String _trustStore;

	public CIMNameSpace(String host, String nameSpace) {
		_host = host;
		_nameSpace = nameSpace;
	}

	public void setSSL() { _ssl = true; }
	public void setTrustStore(String trustStore, String trustPassword) { _trustStore = trustStore; }
	public void setPort(int port) { _port = port; }

	public String toString() {
		return (_ssl ? "https://" : "http://") + _host + ":" + _port + _nameSpace;
	}
}
