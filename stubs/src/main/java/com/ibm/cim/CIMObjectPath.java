// Stand-in for the CIM client library's object path: a class name and its keys. A path prints
// as Class.Key="value",... in key order, without namespace, with quotes and backslashes escaped.
package com.ibm.cim;

import java.util.Iterator;
import java.util.Vector;

public class CIMObjectPath {
	private String _objectName;
	private String _nameSpace;
	private Vector _keys = new Vector();

	public CIMObjectPath(String objectName) {
		_objectName = objectName;
	}

	public CIMObjectPath(String objectName, String nameSpace) {
		_objectName = objectName;
		_nameSpace = nameSpace;
	}

	/** The path of an instance: its class and its keys. */
	public CIMObjectPath(CIMInstance instance) {
		this(instance.getClassName());
		setKeys(instance.getKeyValuePairs());
	}

	public String getObjectName() { return _objectName; }
	public void setNameSpace(String nameSpace) { _nameSpace = nameSpace; }
	public Vector getKeys() { return _keys; }

	public void setKeys(Vector keys) {
		_keys = new Vector(keys);
	}

	public String toString() {
		StringBuffer b = new StringBuffer(_objectName);
		String separator = ".";
		for (Iterator i = _keys.iterator(); i.hasNext();) {
			CIMProperty key = (CIMProperty) i.next();
			b.append(separator).append(key.getName()).append("=\"");
			String value = String.valueOf(key.getValue());
			for (int c = 0; c != value.length(); c++) {
				if (value.charAt(c) == '"' || value.charAt(c) == '\\') b.append('\\');
				b.append(value.charAt(c));
			}
			b.append('"');
			separator = ",";
		}
		return b.toString();
	}
}
