// Stand-in for the methods of the ESS storage system's CIM agent: it changes the repository as
// the storage system would change its configuration, and answers with the system's return codes.
// Volumes and synchronizations come as the text of their paths.
package com.ibm.cim;

import java.util.Iterator;
import java.util.Vector;

final class ESSAgent {
	static final int OK = 0, NOT_ASSIGNED = 32769, INVALID_OPERATION = 32787, NONE_LEFT = 32788,
		SOURCE_ALSO_TARGET = 32800, MISSING_OBJECTS = 32801;
	static final String UNIT = "IBMTSESS_ProtocolControllerForUnit", SYNCHRONIZED = "IBMTSESS_StorageSynchronized";

	private ESSAgent() {}

	static int invoke(Repository r, CIMInstance service, String method, Vector in, Vector out) throws CIMException {
		if (method.equals("AttachDeviceS") || method.equals("DetachDeviceS")) {
			CIMInstance controller = r.required(in, "ProtocolController");
			Vector volumes = instances(r, in, "Devices");
			if (volumes == null) return MISSING_OBJECTS;
			int rc = OK;
			for (Iterator i = volumes.iterator(); i.hasNext();) {
				CIMInstance volume = (CIMInstance) i.next();
				CIMInstance unit = r.unit(UNIT, controller, volume);
				if (method.equals("DetachDeviceS")) {
					if (unit == null) rc = NOT_ASSIGNED;
					else r.remove(unit);
				} else if (unit == null) {
					r.add(new CIMInstance(UNIT).put("Antecedent", new CIMObjectPath(controller), true)
						.put("Dependent", new CIMObjectPath(volume), true));
				}
			}
			return rc;
		}
		if (method.equals("AttachReplicas")) {
			Vector sources = instances(r, in, "SourceElement"), targets = instances(r, in, "TargetElement");
			if (sources == null || targets == null || sources.size() != targets.size()) return MISSING_OBJECTS;
			for (int i = 0; i != sources.size(); i++)
				if (sources.get(i) == targets.get(i) || targets.contains(sources.get(i))) return SOURCE_ALSO_TARGET;
			for (int i = 0; i != sources.size(); i++)
				r.add(new CIMInstance(SYNCHRONIZED).put("SystemElement", new CIMObjectPath((CIMInstance) sources.get(i)), true)
					.put("SyncedElement", new CIMObjectPath((CIMInstance) targets.get(i)), true)
					.put("CopyType", Repository.param(in, "CopyType")));
			return OK;
		}
		if (method.equals("ModifySynchronizations")) {
			if (!"2".equals(String.valueOf(Repository.param(in, "Operation")))) return INVALID_OPERATION;
			Vector names = (Vector) Repository.param(in, "Synchronizations");
			int removed = 0;
			for (Iterator i = names == null ? new Vector().iterator() : names.iterator(); i.hasNext();) {
				CIMInstance s = r.find(String.valueOf(i.next()));
				if (s != null && s.getClassName().equals(SYNCHRONIZED)) {
					r.remove(s);
					removed++;
				}
			}
			return removed == 0 ? NONE_LEFT : OK;
		}
		throw new CIMException(CIMException.CIM_ERR_METHOD_NOT_FOUND, method);
	}

	/** The instances that an array parameter names by the text of their paths, or null if one is missing. */
	private static Vector instances(Repository r, Vector in, String name) {
		Vector paths = (Vector) Repository.param(in, name), found = new Vector();
		if (paths == null) return null;
		for (Iterator i = paths.iterator(); i.hasNext();) {
			CIMInstance c = r.find(String.valueOf(i.next()));
			if (c == null) return null;
			found.add(c);
		}
		return found;
	}
}
