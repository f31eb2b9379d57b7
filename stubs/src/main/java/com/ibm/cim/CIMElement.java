// Stand-in for the CIM client library's named element, the base of CIMProperty.
package com.ibm.cim;

public class CIMElement {
	private final String _name;

	public CIMElement(String name) {
		_name = name;
	}

	public String getName() { return _name; }
}
