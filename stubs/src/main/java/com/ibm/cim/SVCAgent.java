// Stand-in for the methods of the storage cluster's CIM agent: it changes the repository as the
// cluster would change its configuration, and answers with the cluster's return codes.
package com.ibm.cim;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class SVCAgent {
	static final int OK = 0, INVALID_PARAMETER = 5, NOT_EMPTY = 6, NOT_IN_GROUP = 32832, OUT_OF_SCOPE = 33024,
		NOT_ASSIGNED = 4096, ALREADY_ASSIGNED = 4097;
	static final String CONTROLLER = "IBMTSSVC_Controller",
		UNIT = "IBMTSSVC_ProtocolControllerForUnit", MAP = "IBMTSSVC_FlashCopyStorageSynchronized",
		SET = "IBMTSSVC_FlashCopySynchronizedSet";

	private SVCAgent() {}

	static int invoke(Repository r, CIMInstance service, String method, Vector in, Vector out) throws CIMException {
		if (method.equals("AttachDevice") || method.equals("DetachDevice")) {
			CIMInstance controller = r.required(in, "ProtocolController");
			CIMInstance volume = r.required(in, "Device");
			if (!text(controller, "SystemName").equals(text(volume, "SystemName"))) return OUT_OF_SCOPE;
			CIMInstance unit = r.unit(UNIT, controller, volume);
			if (method.equals("DetachDevice")) {
				if (unit == null) return NOT_ASSIGNED;
				r.remove(unit);
				return OK;
			}
			if (unit != null) return ALREADY_ASSIGNED;
			if (!text(controller, "DeviceID").split("-")[0].equals(text(volume, "GroupID"))) return NOT_IN_GROUP;
			r.add(new CIMInstance(UNIT).put("Antecedent", new CIMObjectPath(controller), true)
				.put("Dependent", new CIMObjectPath(volume), true).put("UniqueID", text(volume, "UniqueID")));
			return OK;
		}
		if (method.equals("CreateProtocolControllerWithPorts")) {
			CIMInstance collection = r.ref(in, "Identity");
			Vector ports = (Vector) Repository.param(in, "Ports");
			CIMInstance group = ports == null || ports.isEmpty() ? null : r.find(String.valueOf(ports.get(0)));
			if (collection == null || group == null) return INVALID_PARAMETER;
			String[] name = text(group, "Name").split(":");
			if (!text(collection, "InstanceID").split(":")[0].equals(name[0])) return OUT_OF_SCOPE;
			CIMInstance controller = new CIMInstance(CONTROLLER).put("SystemCreationClassName", "IBMTSSVC", true)
				.put("SystemName", name[0], true).put("CreationClassName", CONTROLLER, true)
				.put("DeviceID", name[1] + "-" + nextController(r, name[0]), true);
			CIMInstance privilege = new CIMInstance("IBMTSSVC_Privilege")
				.put("InstanceID", name[0] + ":" + text(controller, "DeviceID"), true);
			r.add(controller);
			r.add(privilege);
			r.add(new CIMInstance("IBMTSSVC_AuthorizedTarget").put("Privilege", new CIMObjectPath(privilege), true)
				.put("TargetElement", new CIMObjectPath(controller), true));
			r.add(new CIMInstance("IBMTSSVC_AuthorizedCollection").put("Privilege", new CIMObjectPath(privilege), true)
				.put("PrivilegedElement", new CIMObjectPath(collection), true));
			out.add(new CIMProperty("ProtocolController", new CIMValue(new CIMObjectPath(controller))));
			return OK;
		}
		if (method.equals("CreateSynchronizedSet")) {
			CIMInstance set = new CIMInstance(SET).put("InstanceID", text(service, "SystemName") + ":" + r.next(), true)
				.put("ElementName", Repository.param(in, "ElementName")).put("Status", new UnsignedInt32(0));
			r.add(set);
			out.add(new CIMProperty("SynchronizedSet", new CIMValue(new CIMObjectPath(set))));
			return OK;
		}
		if (method.equals("AttachReplica")) {
			CIMInstance source = r.required(in, "SourceElement");
			CIMInstance target = r.required(in, "TargetElement");
			CIMInstance set = r.required(in, "Set");
			if (source == target || map(r, target) != null || named(r, source, Repository.param(in, "ElementName"))) return INVALID_PARAMETER;
			if (!text(source, "SystemName").equals(text(target, "SystemName"))) return OUT_OF_SCOPE;
			r.add(new CIMInstance(MAP).put("SystemElement", new CIMObjectPath(source), true)
				.put("SyncedElement", new CIMObjectPath(target), true)
				.put("ElementName", Repository.param(in, "ElementName")).put("SyncState", "2")
				.put("CopyRate", String.valueOf(Repository.param(in, "BackgroundCopyRate")))
				.put("Progress", "0").put("SynchronizedSet", text(set, "ElementName")));
			return OK;
		}
		if (method.equals("ModifySynchronizedSet")) {
			CIMInstance set = r.required(in, "SynchronizedSet");
			List maps = members(r, set);
			String operation = String.valueOf(Repository.param(in, "Operation"));
			if (operation.equals("6")) { // prepare
				set.put("Status", new UnsignedInt32(4));
				for (Iterator i = maps.iterator(); i.hasNext();) ((CIMInstance) i.next()).put("SyncState", "4");
			} else if (operation.equals("4")) { // start: with no data behind the volumes a copy ends at once
				if (((UnsignedInt32) set.getProperty("Status").getValue().getValue()).intValue() != 4) return INVALID_PARAMETER;
				set.put("Status", new UnsignedInt32(0));
				for (Iterator i = maps.iterator(); i.hasNext();) {
					CIMInstance m = (CIMInstance) i.next();
					boolean copied = Integer.parseInt(text(m, "CopyRate")) > 0;
					m.put("SyncState", copied ? "11" : "5").put("Progress", copied ? "100" : "0");
				}
			} else if (operation.equals("1")) { // remove one map from the set
				CIMInstance m = r.required(in, "Synchronization");
				if (!maps.contains(m)) return INVALID_PARAMETER;
				m.put("SynchronizedSet", null);
			} else return INVALID_PARAMETER;
			return OK;
		}
		if (method.equals("DeleteSynchronizedSet")) {
			CIMInstance set = r.ref(in, "Set");
			if (set == null) return INVALID_PARAMETER;
			List maps = members(r, set);
			if (!maps.isEmpty() && !"true".equals(String.valueOf(Repository.param(in, "force")))) return NOT_EMPTY;
			for (Iterator i = maps.iterator(); i.hasNext();) ((CIMInstance) i.next()).put("SynchronizedSet", null);
			r.remove(set);
			return OK;
		}
		if (method.equals("ModifySynchronization")) {
			CIMInstance m = r.required(in, "Synchronization");
			if (!"2".equals(String.valueOf(Repository.param(in, "Operation")))) return INVALID_PARAMETER;
			r.remove(m);
			return OK;
		}
		throw new CIMException(CIMException.CIM_ERR_METHOD_NOT_FOUND, method);
	}

	private static String text(CIMInstance c, String name) {
		CIMProperty p = c.getProperty(name);
		return p == null ? "" : String.valueOf(p.getValue());
	}

	/** One more than the highest controller number of the cluster, as in DeviceID group-number. */
	private static int nextController(Repository r, String cluster) {
		int n = 0;
		for (Iterator i = r.instances(CONTROLLER).iterator(); i.hasNext();) {
			CIMInstance c = (CIMInstance) i.next();
			if (text(c, "SystemName").equals(cluster)) n = Math.max(n, Integer.parseInt(text(c, "DeviceID").split("-")[1]));
		}
		return n + 1;
	}

	private static CIMInstance map(Repository r, CIMInstance target) {
		String t = new CIMObjectPath(target).toString();
		for (Iterator i = r.instances(MAP).iterator(); i.hasNext();) {
			CIMInstance m = (CIMInstance) i.next();
			if (text(m, "SyncedElement").equals(t)) return m;
		}
		return null;
	}

	/** Whether a map of the source's cluster already has that name: a cluster's names are unique. */
	private static boolean named(Repository r, CIMInstance source, Object name) {
		for (Iterator i = r.instances(MAP).iterator(); i.hasNext();) {
			CIMInstance m = (CIMInstance) i.next();
			CIMInstance s = r.find((CIMObjectPath) m.getProperty("SystemElement").getValue().getValue());
			if (text(m, "ElementName").equals(String.valueOf(name)) && s != null && text(s, "SystemName").equals(text(source, "SystemName")))
				return true;
		}
		return false;
	}

	/** The maps in a set: those whose SynchronizedSet holds the set's name, on the set's cluster. */
	private static List members(Repository r, CIMInstance set) {
		List maps = new Vector();
		String cluster = text(set, "InstanceID").split(":")[0];
		for (Iterator i = r.instances(MAP).iterator(); i.hasNext();) {
			CIMInstance m = (CIMInstance) i.next();
			CIMInstance source = r.find((CIMObjectPath) m.getProperty("SystemElement").getValue().getValue());
			if (text(m, "SynchronizedSet").equals(text(set, "ElementName")) && source != null && text(source, "SystemName").equals(cluster))
				maps.add(m);
		}
		return maps;
	}
}
