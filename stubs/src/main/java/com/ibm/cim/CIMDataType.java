// Stand-in for the CIM client library's data type: a type code, as the callers pass it on.
package com.ibm.cim;

public class CIMDataType {
	private final int _type;

	private CIMDataType(int type) {
		_type = type;
	}

	public static CIMDataType getPredefinedType(int type) {
		return new CIMDataType(type);
	}
}
