// Stand-in for the CIM client library's instance: a class name and its properties in order, some
// of them keys. The agent stand-in hands out copies, so a caller's instance is a snapshot.
package com.ibm.cim;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CIMInstance {
	private final String _className;
	private final Vector _properties = new Vector();
	private final Set _keyNames = new HashSet();

	CIMInstance(String className) {
		_className = className;
	}

	public String getClassName() { return _className; }

	/** The property of that name, case ignored, or null. */
	public CIMProperty getProperty(String name) {
		for (Iterator i = _properties.iterator(); i.hasNext();) {
			CIMProperty p = (CIMProperty) i.next();
			if (p.getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	/** The key properties, in the instance's order. */
	public Vector getKeyValuePairs() {
		Vector keys = new Vector();
		for (Iterator i = _properties.iterator(); i.hasNext();) {
			CIMProperty p = (CIMProperty) i.next();
			if (isKey(p.getName())) keys.add(p);
		}
		return keys;
	}

	boolean isKey(String name) {
		return _keyNames.contains(name.toLowerCase());
	}

	/** Sets a property, adding it at the end when new; a path becomes a reference value. */
	CIMInstance put(String name, Object value, boolean key) {
		CIMValue v = value == null || value instanceof CIMValue ? (CIMValue) value : new CIMValue(value);
		CIMProperty p = getProperty(name);
		if (p == null) _properties.add(new CIMProperty(name, v));
		else p.setValue(v);
		if (key) _keyNames.add(name.toLowerCase());
		return this;
	}

	CIMInstance put(String name, Object value) {
		return put(name, value, false);
	}

	/** A copy holding the keys and the named properties; null names keep every property. */
	CIMInstance copy(Set names) {
		CIMInstance c = new CIMInstance(_className);
		for (Iterator i = _properties.iterator(); i.hasNext();) {
			CIMProperty p = (CIMProperty) i.next();
			if (names == null || isKey(p.getName()) || names.contains(p.getName().toLowerCase()))
				c.put(p.getName(), p.getValue(), isKey(p.getName()));
		}
		return c;
	}

	public String toString() {
		return "instance of " + _className + " " + _properties;
	}
}
