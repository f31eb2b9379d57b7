// Stand-in for the CIM client library's value: an array is held as a Vector, a reference as the
// CIMObjectPath it names, and the text of either is the Vector's or the path's. The type is
// taken and not kept.
package com.ibm.cim;

import java.util.Arrays;
import java.util.Vector;

public class CIMValue {
	private final Object _value;

	public CIMValue(Object value) {
		this(value, null);
	}

	public CIMValue(Object value, CIMDataType type) {
		_value = value instanceof Object[] ? new Vector(Arrays.asList((Object[]) value)) : value;
	}

	public Object getValue() { return _value; }
	public String toString() { return String.valueOf(_value); }
}
