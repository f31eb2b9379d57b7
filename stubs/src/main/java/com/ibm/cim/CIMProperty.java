// Stand-in for the CIM client library's property: a name and a value.
package com.ibm.cim;

public class CIMProperty extends CIMElement {
	private CIMValue _value;

	public CIMProperty(String name, CIMValue value) {
		super(name);
		_value = value;
	}

	public CIMValue getValue() { return _value; }
	void setValue(CIMValue value) { _value = value; }
	public String toString() { return getName() + "=" + _value; }
}
