// Stand-in for the CIM agent that commands a storage cluster or an ESS: the instances of a storage system,
// loaded from the plain text file named by the system property cimom.repository, kept in memory
// once per file and JVM, and shared by every CIMClient. The file holds, a line each:
//   # a comment
//   class Sub : Super                   a class and its superclass
//   ClassName label                     an instance, named by label within the file
//   <tab>[*]Property = value            its properties in order; * marks a key
// A value is text, [a, b] a string array, uint32 N a number of that type, @label a reference (the
// path of the instance so named), or nothing for a null value.
package com.ibm.cim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Repository {
	private static final Map OPEN = new HashMap();
	private static final Pattern QUERY = Pattern.compile(
		"\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONDITION = Pattern.compile(
		"(\\w+)\\s*=\\s*('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[^\\s'\"]+)\\s*(AND\\s+|$)", Pattern.CASE_INSENSITIVE);

	private final Map _superclass = new HashMap();
	private final List _instances = new ArrayList();
	private int _created;

	/** The repository of the file that the system property cimom.repository names. */
	static synchronized Repository open() throws CIMException {
		String name = System.getProperty("cimom.repository");
		if (name == null) throw new CIMException(CIMException.CIM_ERR_FAILED, "no cimom.repository set");
		try {
			String file = new File(name).getCanonicalPath();
			Repository r = (Repository) OPEN.get(file);
			if (r == null) {
				r = new Repository(file);
				OPEN.put(file, r);
			}
			return r;
		} catch (IOException e) {
			throw new CIMException(CIMException.CIM_ERR_FAILED, name + ": " + e.getMessage());
		}
	}

	private Repository(String file) throws IOException, CIMException {
		Map labels = new HashMap();
		List refs = new ArrayList(); // instance, property, label, key
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			CIMInstance current = null;
			int n = 0;
			for (String line; (line = in.readLine()) != null;) {
				n++;
				String text = line.trim();
				if (text.length() == 0 || text.startsWith("#")) continue;
				if (text.startsWith("class ")) {
					String[] c = text.substring(6).split(":");
					_superclass.put(c[0].trim().toLowerCase(), c[1].trim());
				} else if (!Character.isWhitespace(line.charAt(0))) {
					String[] head = text.split("\\s+");
					current = new CIMInstance(head[0]);
					_instances.add(current);
					if (head.length > 1) labels.put(head[1], current);
				} else {
					int eq = text.indexOf('=');
					if (current == null || eq < 0) throw new CIMException(CIMException.CIM_ERR_FAILED, file + ":" + n + ": " + line);
					boolean key = text.startsWith("*");
					String name = text.substring(key ? 1 : 0, eq).trim();
					String value = text.substring(eq + 1).trim();
					if (value.startsWith("@")) refs.add(new Object[] { current, name, value.substring(1), Boolean.valueOf(key) });
					current.put(name, parse(value), key);
				}
			}
		} finally {
			in.close();
		}
		// a reference that is a key must be set before its instance's path is taken
		for (int pass = 0; pass != 2; pass++) {
			for (Iterator i = refs.iterator(); i.hasNext();) {
				Object[] r = (Object[]) i.next();
				CIMInstance target = (CIMInstance) labels.get(r[2]);
				if (target == null) throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, file + ": no instance @" + r[2]);
				((CIMInstance) r[0]).put((String) r[1], new CIMObjectPath(target), ((Boolean) r[3]).booleanValue());
			}
		}
	}

	private static Object parse(String value) {
		if (value.length() == 0) return null;
		if (value.startsWith("[") && value.endsWith("]")) {
			String items = value.substring(1, value.length() - 1).trim();
			return items.length() == 0 ? new String[0] : items.split("\\s*,\\s*");
		}
		if (value.startsWith("uint32 ")) return new UnsignedInt32(Long.parseLong(value.substring(7).trim()));
		return value;
	}

	boolean isA(String className, String ancestor) {
		for (String c = className; c != null; c = (String) _superclass.get(c.toLowerCase()))
			if (c.equalsIgnoreCase(ancestor)) return true;
		return false;
	}

	/** The live instances of a class and its subclasses. */
	List instances(String className) {
		List r = new ArrayList();
		for (Iterator i = _instances.iterator(); i.hasNext();) {
			CIMInstance c = (CIMInstance) i.next();
			if (isA(c.getClassName(), className)) r.add(c);
		}
		return r;
	}

	synchronized Enumeration enumerate(String className) {
		return copies(instances(className), null);
	}

	private static Enumeration copies(List instances, Set names) {
		Vector r = new Vector();
		for (Iterator i = instances.iterator(); i.hasNext();)
			r.add(((CIMInstance) i.next()).copy(names));
		return r.elements();
	}

	synchronized CIMInstance get(CIMObjectPath path) {
		CIMInstance c = find(path);
		return c == null ? null : c.copy(null);
	}

	/** The live instance whose class and keys the path names, or null. */
	CIMInstance find(CIMObjectPath path) {
		Vector keys = path.getKeys();
		if (keys.isEmpty()) return null;
		for (Iterator i = instances(path.getObjectName()).iterator(); i.hasNext();) {
			CIMInstance c = (CIMInstance) i.next();
			boolean match = c.getKeyValuePairs().size() == keys.size();
			for (Iterator k = keys.iterator(); match && k.hasNext();) {
				CIMProperty key = (CIMProperty) k.next();
				CIMProperty p = c.getProperty(key.getName());
				match = p != null && c.isKey(key.getName()) && String.valueOf(p.getValue()).equals(String.valueOf(key.getValue()));
			}
			if (match) return c;
		}
		return null;
	}

	/** The live instance whose path prints as the given text, or null. */
	CIMInstance find(String path) {
		for (Iterator i = _instances.iterator(); i.hasNext();) {
			CIMInstance c = (CIMInstance) i.next();
			if (new CIMObjectPath(c).toString().equals(path)) return c;
		}
		return null;
	}

	/** SELECT props|* FROM Class [WHERE p=literal [AND p=literal]]; a result keeps its keys. */
	synchronized Enumeration query(String wql) throws CIMException {
		Matcher m = QUERY.matcher(wql);
		if (!m.matches()) throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY, wql);
		Set names = null;
		if (!m.group(1).trim().equals("*")) names = new HashSet(Arrays.asList(m.group(1).toLowerCase().split("\\s*,\\s*")));
		Map conditions = new HashMap();
		if (m.group(3) != null) {
			// Only p=literal tests joined by AND are accepted here. WQL itself also allows OR, NOT
			// and the comparison operators, which this stub answers with CIM_ERR_INVALID_QUERY.
			Matcher c = CONDITION.matcher(m.group(3));
			int at = 0;
			for (; at != m.group(3).length() && c.find(at) && c.start() == at; at = c.end()) {
				String literal = c.group(2);
				if (literal.startsWith("'") || literal.startsWith("\"")) {
					char q = literal.charAt(0);
					literal = literal.substring(1, literal.length() - 1).replace("''", "'");
					if (q == '"') literal = literal.replace("\"\"", "\"");
				}
				conditions.put(c.group(1), literal);
			}
			if (at != m.group(3).length()) throw new CIMException(CIMException.CIM_ERR_INVALID_QUERY, wql);
		}
		List r = new ArrayList();
		for (Iterator i = instances(m.group(2)).iterator(); i.hasNext();) {
			CIMInstance inst = (CIMInstance) i.next();
			boolean match = true;
			for (Iterator k = conditions.entrySet().iterator(); match && k.hasNext();) {
				Map.Entry e = (Map.Entry) k.next();
				CIMProperty p = inst.getProperty((String) e.getKey());
				match = p != null && String.valueOf(p.getValue()).equals(e.getValue());
			}
			if (match) r.add(inst);
		}
		return copies(r, names);
	}

	synchronized CIMValue invoke(CIMObjectPath path, String method, Vector in, Vector out) throws CIMException {
		CIMInstance target = find(path);
		if (target == null) throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, path.toString());
		int rc;
		if (target.getClassName().startsWith("IBMTSSVC_")) rc = SVCAgent.invoke(this, target, method, in, out);
		else if (target.getClassName().startsWith("IBMTSESS_")) rc = ESSAgent.invoke(this, target, method, in, out);
		else throw new CIMException(CIMException.CIM_ERR_METHOD_NOT_FOUND, method);
		return new CIMValue(new UnsignedInt32(rc));
	}

	/** The live unit of that class that ties the volume to the controller, or null. */
	CIMInstance unit(String className, CIMInstance controller, CIMInstance volume) {
		String a = new CIMObjectPath(controller).toString(), d = new CIMObjectPath(volume).toString();
		for (Iterator i = instances(className).iterator(); i.hasNext();) {
			CIMInstance u = (CIMInstance) i.next();
			if (String.valueOf(u.getProperty("Antecedent").getValue()).equals(a) && String.valueOf(u.getProperty("Dependent").getValue()).equals(d)) return u;
		}
		return null;
	}

	void add(CIMInstance c) { _instances.add(c); }
	void remove(CIMInstance c) { _instances.remove(c); }

	/** A number for a new instance's name, unique within this repository. */
	int next() { return ++_created; }

	/** The value of an in parameter, or null. */
	static Object param(Vector in, String name) {
		for (Iterator i = in.iterator(); i.hasNext();) {
			CIMProperty p = (CIMProperty) i.next();
			if (p.getName().equalsIgnoreCase(name)) return p.getValue() == null ? null : p.getValue().getValue();
		}
		return null;
	}

	/** The live instance that a reference parameter names, or null. */
	CIMInstance ref(Vector in, String name) {
		Object path = param(in, name);
		return path instanceof CIMObjectPath ? find((CIMObjectPath) path) : null;
	}

	/** The live instance that a reference parameter names; CIM_ERR_NOT_FOUND when there is none. */
	CIMInstance required(Vector in, String name) throws CIMException {
		CIMInstance c = ref(in, name);
		if (c == null) throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, name + " " + param(in, name));
		return c;
	}
}
