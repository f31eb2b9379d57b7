// Stand-in for the CIM client library's exception: built from a standard CIM status code, its ID
// is that code's CIM_ERR_* name.
package com.ibm.cim;

public class CIMException extends Exception {
	static final int CIM_ERR_FAILED = 1;
	static final int CIM_ERR_NOT_FOUND = 6;
	static final int CIM_ERR_INVALID_QUERY = 15;
	static final int CIM_ERR_METHOD_NOT_FOUND = 17;

	private static final String[] IDS = { null, "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED",
		"CIM_ERR_INVALID_NAMESPACE", "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS",
		"CIM_ERR_NOT_FOUND", "CIM_ERR_NOT_SUPPORTED", "CIM_ERR_CLASS_HAS_CHILDREN",
		"CIM_ERR_CLASS_HAS_INSTANCES", "CIM_ERR_INVALID_SUPERCLASS", "CIM_ERR_ALREADY_EXISTS",
		"CIM_ERR_NO_SUCH_PROPERTY", "CIM_ERR_TYPE_MISMATCH", "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED",
		"CIM_ERR_INVALID_QUERY", "CIM_ERR_METHOD_NOT_AVAILABLE", "CIM_ERR_METHOD_NOT_FOUND" };

	private final int _code;

	public CIMException(int code) {
		this(code, null);
	}

	CIMException(int code, String detail) {
		super(detail);
		_code = code;
	}

	/** The standard name of the code; a code outside the standard table is a general failure. */
	public String getID() {
		return _code > 0 && _code < IDS.length ? IDS[_code] : IDS[CIM_ERR_FAILED];
	}

	public String toString() {
		return getID() + (getMessage() == null ? "" : ": " + getMessage());
	}
}
