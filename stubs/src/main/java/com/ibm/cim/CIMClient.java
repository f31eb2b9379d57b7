// Stand-in for the CIM client library's client. It opens no connection: every client of a JVM
// works on the in-process agent stand-in (Repository) of the file that the system property
// cimom.repository names, and without one it cannot be built.
package com.ibm.cim;

import java.util.Enumeration;
import java.util.Vector;

public class CIMClient {
	private final Repository _repository;
	private final CIMNameSpace _nameSpace;

	public CIMClient(CIMNameSpace nameSpace, String user, String password) throws CIMException {
		_repository = Repository.open();
		_nameSpace = nameSpace;
	}

	/**
	 * The three flags are ignored here; a real CIM client sends them to the agent.
	 */
	public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly, boolean includeQualifiers) throws CIMException {
		return _repository.enumerate(path.getObjectName());
	}

	public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
		return _repository.enumerate(path.getObjectName());
	}

	public Enumeration execQuery(CIMObjectPath path, String query, int language) throws CIMException {
		return _repository.query(query);
	}

	/** The instance that the path names, or null. */
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers) throws CIMException {
		return _repository.get(path);
	}

	public CIMValue invokeMethod(CIMObjectPath path, String method, Vector in, Vector out) throws CIMException {
		return _repository.invoke(path, method, in, out);
	}

	public void close() throws CIMException {}

	public String toString() {
		return "CIMClient " + _nameSpace;
	}
}
