// Stand-in for the CIM client library's uint32 value.
package com.ibm.cim;

public class UnsignedInt32 {
	private final long _value;

	public UnsignedInt32(long value) {
		_value = value;
	}

	public int intValue() { return (int) _value; }
	public String toString() { return Long.toString(_value); }
}
