// Stand-in for the CIM client library's data type: a type code, as the callers pass it on.
package com.ibm.cim;

import java.util.HashMap;
import java.util.Map;

public class CIMDataType {
	private static final Map TYPES = new HashMap();
	private final int _type;

	private CIMDataType(int type) {
		_type = type;
	}

	public static synchronized CIMDataType getPredefinedType(int type) {
		CIMDataType t = (CIMDataType) TYPES.get(Integer.valueOf(type));
		if (t == null) {
			t = new CIMDataType(type);
			TYPES.put(Integer.valueOf(type), t);
		}
		return t;
	}

	public String toString() { return "type " + _type; }
}
