/*
 * Lists storage volumes with the host each one is assigned to, converts vdisk names or volume
 * serials into volume object paths, and maps host port WWPNs to protocol controllers and back, all
 * by querying one CIM server through a shared client and namespace. listVols reads whole classes
 * and joins them in memory by comparing object path strings without regard to case, going from
 * volume to controller, privilege, hardware ID collection and host name. Two HashMap caches are
 * kept between calls: serial to volume path, refreshed from ProtocolControllerForUnit on a miss,
 * and initiator name to a Vector of controller paths, filled by updateWWPNMap. The WWPN lookup
 * walks StorageHardwareID, MemberOfCollection, AuthorizedCollection and AuthorizedTarget, and can
 * ask an SVCLunManager to create a controller when the host has none.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SVCPoolManager implements PoolManager {
	CIMClient  _cimClient;
	VSSVDSLogger      _log;
	String            _namespace;
	String            _freeInitiator;
	String            _reservedInitiator;    
	/**
	 * Serial cache: keys are ProtocolControllerForUnit UniqueID strings and values are the
	 * Dependent (volume) object paths. The shown code only adds or overwrites entries, so a stale
	 * entry stays until a refresh reports that serial again.
	 */
	HashMap           _hmSerials;
	/**
	 * Controller cache: keys are initiator names or WWPNs and values are the Vectors returned by
	 * convertWWPNtoControllerCIMObjectPath; listVols reads the entry for _freeInitiator.
	 */
	HashMap           _hmWWPNs;
    CIMTimer          _timer;
	
	/* Construct a SVCPoolManager object. The serial and WWPN caches start out empty.
	 * @param cimClient_ - CIM client
	 * @param namespace_ - WBEM CIM Server namespace
     * @param log_ - Logger to log with
     * @param freeInitiator_ - Initiator name for controllers with no LUNs
     * @param reservedInitiator_ - Initiator name for all controllers not eligible to receive LUNs
	 * @exception VssException.MissingParameter
	 */
	public SVCPoolManager(CIMClient cimClient_, String namespace_, VSSVDSLogger log_, String freeInitiator_, String reservedInitiator_) throws VssException.MissingParameter {
		_cimClient = cimClient_;
		_log = log_;
		_namespace = namespace_;
		_freeInitiator = freeInitiator_;
		_reservedInitiator = reservedInitiator_;
		_hmSerials = new HashMap();
		_hmWWPNs = new HashMap();
        _timer = new CIMTimer(log_);
	}

    /**
     * Prepends one space at a time until entry is at least width long and leaves longer strings
     * untouched, e.g. "7" with width 3 becomes "  7".
     */
    private String padLeft(String entry, int width) {
        while (entry.length() < width) {
            entry = new StringBuffer(" ").append(entry).toString();
        }
        return entry;
    }

	/**
	 * One output row of listVols. The constructor fills identity and size from StorageVolume, and
	 * the later passes fill controllerPath, privilegePath, hardwareIdCollectionPath and
	 * hardwareIdCollectionName in that order, each keyed on the field set before it.
	 */
	class LunInfo implements Cloneable {
		public BigInteger deviceID;
		public String lunName;
		public BigInteger numberOfBlocks;
		public BigInteger blockSize;
		public CIMObjectPath lunPath;
		public CIMObjectPath controllerPath;
        public CIMObjectPath privilegePath;
        public CIMObjectPath hardwareIdCollectionPath;
        public String hardwareIdCollectionName;
		public String systemName;

		LunInfo(BigInteger deviceID_, String lunName_, BigInteger numberOfBlocks_, BigInteger blockSize_, CIMObjectPath lunPath_, String systemName_) {
			deviceID = deviceID_;
			lunName = lunName_;
			numberOfBlocks = numberOfBlocks_;
			blockSize = blockSize_;
			lunPath = lunPath_;
			systemName = systemName_;
		}

		/**
		 * Copies every field by reference; listVols uses it to give a volume mapped to more than
		 * one controller a separate row per controller.
		 */
		LunInfo(LunInfo i) {
			deviceID = i.deviceID;
			lunName = i.lunName;
			numberOfBlocks = i.numberOfBlocks;
			blockSize = i.blockSize;
			lunPath = i.lunPath;
			controllerPath = i.controllerPath;
            privilegePath = i.privilegePath;
            hardwareIdCollectionPath = i.hardwareIdCollectionPath;
            hardwareIdCollectionName = i.hardwareIdCollectionName;
			systemName = i.systemName;
		}

		/**
		 * Bytes are blocks times block size; below 10^9 bytes the value is shown in MB (divided by
		 * 1048576), otherwise in GB (divided by 1073741824), with two decimals rounded half-down.
		 * For example 1,000,000 blocks of 512 give 512,000,000 bytes, 488.28125 MB, shown as
		 * "488.28MB"; 2,097,152 blocks of 512 give 1,073,741,824 bytes, shown as "1.00GB".
		 */
		public String size() {
			BigInteger size = numberOfBlocks.multiply(blockSize);

			String volSize;
			if (size.compareTo(new BigInteger("1000000000")) < 0) {
				BigDecimal bd = new BigDecimal(size);
				bd = bd.divide(new BigDecimal(Long.toString(1024*1024)), 2, BigDecimal.ROUND_HALF_DOWN);
				volSize = new StringBuffer(String.valueOf(bd.toString())).append("MB").toString();
			} else {
				BigDecimal bd = new BigDecimal(size);
				bd = bd.divide(new BigDecimal(Long.toString(1024*1024*1024)), 2, BigDecimal.ROUND_HALF_DOWN);
				volSize = new StringBuffer(String.valueOf(bd.toString())).append("GB").toString();
			}
			return volSize;
		}
	};

    /* List volumes. HostInitiator selects what is listed:
     * "all" lists every volume, "free" lists the volumes mapped to the VSS_FREE controllers,
     * any other value lists the volumes assigned to the host collection of that name.
     */
	public void listVols(String HostInitiator) 
		throws CIMException, VssException.Broke_001
	{
        _log.printDebug("Entered List Volumes");
		List volsToPrint = new Vector();
        //Timing stuff
        CIMTimer ct = null;
		try {
            // A failure to create the timer is logged and rethrown as Broke_001, so no query runs
            // without timing.
            ct=new CIMTimer(_log);
        } catch (Exception e) {e.printStackTrace(_log); throw new VssException.Broke_001(_log.toString(), "log", e);}

		CIMObjectPath       copVol = new CIMObjectPath("IBMTSSVC_StorageVolume", _namespace);
        ct.start();
		// Every volume becomes a row with no controller yet; rows that no later pass matches stay
		// "unassigned".
		Enumeration enVol = _cimClient.execQuery(copVol,
						   "SELECT ElementName,DeviceID,SystemName,CreationClassName,SystemCreationClassName,NumberOfBlocks,BlockSize FROM IBMTSSVC_StorageVolume",
						   0);
        ct.finish(copVol.toString());
		while (enVol.hasMoreElements()) {
			CIMInstance cin = (CIMInstance)enVol.nextElement();
			LunInfo volInfo = new LunInfo(
				new BigInteger(cin.getProperty("DeviceID").getValue().toString()),
				cin.getProperty("ElementName").getValue().toString(),
				new BigInteger(cin.getProperty("NumberOfBlocks").getValue().toString()),
				new BigInteger(cin.getProperty("BlockSize").getValue().toString()),
				new CIMObjectPath(cin),
				cin.getProperty("SystemName").getValue().toString());

				volsToPrint.add(volInfo);
		}
        System.gc();
		//Now, get the controllers mapped to those volumes, if any.
		Vector newVecVolsToPrint = new Vector();
  		CIMObjectPath pcfucop = new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit", _namespace);
        ct.start();
		Enumeration enPCFU = _cimClient.execQuery(pcfucop,
							    new StringBuffer("SELECT Dependent,Antecedent,UniqueID FROM ").append(pcfucop.toString()).toString(),
							    0);
        ct.finish(pcfucop.toString());
		// For each volume-to-controller mapping, the matching row takes the first controller it
		// sees. A further controller for the same volume produces a copy kept in
		// newVecVolsToPrint, because adding to volsToPrint while its iterator is open would make
		// the Vector iterator throw ConcurrentModificationException. Each copy is made from the
		// original row.
		while (enPCFU.hasMoreElements()) {
			CIMInstance cin = (CIMInstance)enPCFU.nextElement();
			String volToFind = cin.getProperty("Dependent").getValue().getValue().toString();
			Iterator i = volsToPrint.iterator();
			while (i.hasNext()) {
				LunInfo al = (LunInfo)i.next();
				if (al.lunPath != null) {
					if (al.lunPath.toString().compareToIgnoreCase(volToFind) == 0) {
						CIMObjectPath copController = (CIMObjectPath)(cin.getProperty("Antecedent").getValue().getValue());
						if (al.controllerPath == null || al.controllerPath == copController) {
							al.controllerPath = copController;
						} else {
							LunInfo alNew = new LunInfo(al);
							alNew.controllerPath = copController;
							newVecVolsToPrint.add(alNew);
						}
					}
				}
			}
		}
		// Copies join the list only after the mapping pass, so the privilege and collection passes
		// below also resolve them.
		for (int j = 0; j < newVecVolsToPrint.size(); j++) {
			volsToPrint.add(newVecVolsToPrint.elementAt(j));
		}
        System.gc();
        CIMObjectPath atop = new CIMObjectPath("IBMTSSVC_AuthorizedTarget", _namespace);
        ct.start();
        Enumeration enAuthTarget = _cimClient.execQuery(atop,
                                       new StringBuffer("SELECT TargetElement,Privilege FROM ").append(atop.toString()).toString(),
                                       0);
        ct.finish(atop.toString());
        // Links each row's controller to its privilege by matching TargetElement; when several
        // targets match one controller, the last one read is kept.
        while (enAuthTarget.hasMoreElements()) {
            CIMInstance cin = (CIMInstance)enAuthTarget.nextElement();
            String controllerToFind = cin.getProperty("TargetElement").getValue().getValue().toString();
            Iterator i = volsToPrint.iterator();
            while (i.hasNext()) {
                LunInfo al = (LunInfo)i.next();
                if (al.controllerPath != null) {
                    if (al.controllerPath.toString().compareToIgnoreCase(controllerToFind) == 0) {
                        al.privilegePath = (CIMObjectPath)(cin.getProperty("Privilege").getValue().getValue());
                    }
                }
            }
        }
        System.gc();
        CIMObjectPath ac = new CIMObjectPath("IBMTSSVC_AuthorizedCollection", _namespace);
        ct.start();
        Enumeration enAuthCollection = _cimClient.execQuery(ac,
                                          new StringBuffer("SELECT PrivilegedElement,Privilege FROM ").append(ac.toString()).toString(),
                                          0);
        ct.finish(ac.toString());
        // Links privilege to host collection by matching the Privilege reference string; rows with
        // no privilegePath are skipped and keep a null collection.
        while (enAuthCollection.hasMoreElements()) {
            CIMInstance cin=(CIMInstance)enAuthCollection.nextElement();
            String collectionToFind = cin.getProperty("Privilege").getValue().getValue().toString();
            Iterator i = volsToPrint.iterator();
            while (i.hasNext()) {
                LunInfo al = (LunInfo)i.next();
                if (al.privilegePath != null) {
                    if (al.privilegePath.toString().compareToIgnoreCase(collectionToFind) == 0) {
                        al.hardwareIdCollectionPath = (CIMObjectPath)(cin.getProperty("PrivilegedElement").getValue().getValue());
                    }
                }
            }
        }
        System.gc();
        CIMObjectPath hw = new CIMObjectPath("IBMTSSVC_HardwareIdCollection", _namespace);
        ct.start();
        Enumeration enHWIDColl = _cimClient.execQuery(hw,
                                      new StringBuffer("SELECT InstanceID,PortWWN,ElementName FROM ").append(hw.toString()).toString(),
                                       0);
        ct.finish(hw.toString());
        // The collection's own instance path is rebuilt with new CIMObjectPath(cin) so it can be
        // compared with the PrivilegedElement reference saved in the previous pass; its
        // ElementName becomes the host name printed in the last column.
        while (enHWIDColl.hasMoreElements()) {
            CIMInstance cin = (CIMInstance)enHWIDColl.nextElement();
            String collectionToFind = (new CIMObjectPath(cin)).toString();
            Iterator i = volsToPrint.iterator();
            while (i.hasNext()) {
                LunInfo al = (LunInfo)i.next();
                if (al.hardwareIdCollectionPath != null) {
                    if (al.hardwareIdCollectionPath.toString().compareToIgnoreCase(collectionToFind) == 0) {
                        al.hardwareIdCollectionName = cin.getProperty("ElementName").getValue().getValue().toString();
                    }
                }
            }
        }
        System.gc();
		// Sorting after all passes keeps copies made for extra controllers next to their original
		// rows.
		Collections.sort(volsToPrint, new VolSorter());

        // Replaces System.out for the whole JVM with a 128-byte buffered stream on standard
        // output; the true flag flushes on each println, so lines still appear at once.
        System.setOut(new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out),128),true));

        System.out.println("Cluster\t\tID\tName\t\tSize\t\tAssigned to");
        System.out.println("---------------------------------------------------------------------");
        Vector freeCOPs = new Vector();

        // The free controllers come from the WWPN cache and are looked up once if absent. Any
        // failure is only logged, so freeCOPs may be null afterwards; the "free" branch below then
        // reports that no VSS_FREE controller was found.
        try {
			freeCOPs = (Vector)_hmWWPNs.get(_freeInitiator);
			if (freeCOPs == null || freeCOPs.size() == 0) {
				updateWWPNMap(_freeInitiator, null, true);
				freeCOPs = (Vector)_hmWWPNs.get(_freeInitiator);
				if (freeCOPs == null || freeCOPs.size() == 0) {
					throw new VssException.Broke(_freeInitiator, "updateWWPNMap", "Could not determine controller CIMObjectPath");
				}
			} 
        } catch (Exception e) {e.printStackTrace(_log);}
				
		boolean foundVols = false;
		Iterator i = volsToPrint.iterator();
		while (i.hasNext()) {
			LunInfo al = (LunInfo)i.next();
            String assignedTo;
            if (al.controllerPath == null) {
                assignedTo = "unassigned";
            } else {
                // A mapped row missing any identity field stops the entire listing, not just that
                // row, since break leaves the print loop.
                if (al.deviceID == null || al.lunName == null || al.numberOfBlocks == null || al.blockSize == null || al.systemName == null) {
                    System.out.println("ERROR: Internal error while populating the volume structure");
                    assignedTo = "";
                    break;
                }
                // hardwareIdCollectionName is null when the privilege or collection chain did not
                // resolve, such as for an admin mapping; the volume is then listed as assigned to "".
                assignedTo = al.hardwareIdCollectionName == null ? "" : al.hardwareIdCollectionName;
            }
			// Branches are tried in order: "all" prints every row; otherwise a value equal to the
			// row's host name, including "unassigned", selects that row; only then is "free"
			// treated as a request for rows on a free controller. A host collection literally
			// named "all" can therefore not be listed on its own.
			if (HostInitiator.compareToIgnoreCase("all") == 0) {
				System.out.println(
                new StringBuffer(String.valueOf(TotalSpace(al.systemName.toString(),15))).append("\t").
                append(TotalSpace(al.deviceID.toString(),4)).append("\t").
                append(TotalSpace(al.lunName,16)).
                append(TotalSpace(al.size(),8)).append("\t").
                append(assignedTo).toString());
                foundVols = true;
            } else if (HostInitiator.compareToIgnoreCase(assignedTo) == 0) {
                System.out.println(
                new StringBuffer(String.valueOf(TotalSpace(al.systemName.toString(),15))).append("\t").
                append(TotalSpace(al.deviceID.toString(),4)).append("\t").
                append(TotalSpace(al.lunName,16)).
                append(TotalSpace(al.size(),8)).append("\t").
                append(assignedTo).toString());
                foundVols = true;
            } else if (HostInitiator.compareToIgnoreCase("free") == 0) {
                if (freeCOPs == null || freeCOPs.size() == 0) {
                    System.out.println("ERROR: No VSS_FREE controller found.");
                    break;
                } 
                if (al.controllerPath != null) {
                    CIMObjectPath copCurController = al.controllerPath;
                    // A row is printed once for each free controller path that matches its
                    // controller, compared as strings without regard to case.
                    for (int z=0; z<freeCOPs.size(); z++) {
                        CIMObjectPath copFreeController = (CIMObjectPath)freeCOPs.elementAt(z);
                        if (copFreeController.toString().compareToIgnoreCase(copCurController.toString())==0) {
                            System.out.println(
                            new StringBuffer(String.valueOf(TotalSpace(al.systemName.toString(),15))).append("\t").
                            append(TotalSpace(al.deviceID.toString(),4)).append("\t").
                            append(TotalSpace(al.lunName,16)).append(" ").
                            append(TotalSpace(al.size(),8)).append("\t").
                            append(assignedTo).toString());
                            foundVols = true;
                        }
                    }
                }
            }
        }

        // foundVols is set only when a row is printed, so an empty selection or an early break
        // both lead to this message.
        if (foundVols == false) {
            System.out.println("No vdisks found matching those criteria.");
        }
	}

    /* Formatting function specifically for listVols
    */
    private String TotalSpace(String entry, int withSpaceLength) {
        while (entry.length() < withSpaceLength) {
            entry = new StringBuffer(String.valueOf(entry)).append(" ").toString();
        }
        return entry;
    }

	private class VolSorter implements Comparator {
        VolSorter() {}

        /**
         * Orders by systemName, then by deviceID.
         */
        public int compare(Object o1, Object o2) {
            // systemName uses case-sensitive String order, while deviceID is compared as a
            // BigInteger, so ID 10 follows 9 instead of preceding it as text would.
            int bySystem = ((LunInfo)o1).systemName.compareTo((((LunInfo)o2).systemName));
            return bySystem != 0 ? bySystem :
                    (((LunInfo)o1).deviceID.compareTo((((LunInfo)o2).deviceID)));
        }
    }

    /* Perform a vdisk to volume conversion. Input is a string of vdisk names to search for, and the output
     * is a corresponding Vector of SVCVolume objects.
     * String[] String array of vdisk names
     * Vector List of SVCVolume matching string array of vdisks
     */
    public Vector convertVDiskNametoVolume(String[] vdiskNames) throws VssException.UnsupportedValue, VssException.InvalidValue {
        // All names are checked before any query, so one overlong name rejects the whole call with
        // InvalidValue.
        for (int i=0; i<vdiskNames.length; i++) {
            if (vdiskNames[i].length()>SVC.VDISKNAME) { //Max length of vDisk name is 15 characters
                throw new VssException.InvalidValue("vdiskNames",vdiskNames[i]);
            }
        }
		Vector r = new Vector();
		// Any failure during the query is logged and swallowed, returning whatever was collected
		// so far, possibly an empty Vector.
		try {
			CIMObjectPath volCOP = new CIMObjectPath("IBMTSSVC_StorageVolume", _namespace);
            CIMTimer ct=new CIMTimer(_log);
            ct.start();
            Enumeration enVol = _cimClient.execQuery(volCOP, 
				"SELECT ElementName,DeviceID,SystemName,CreationClassName,SystemCreationClassName,NumberOfBlocks,BlockSize FROM IBMTSSVC_StorageVolume",
				0);
            ct.finish(volCOP.toString());
			while (enVol.hasMoreElements()) {
				CIMInstance cin = (CIMInstance)enVol.nextElement();
				String curName = cin.getProperty("ElementName").getValue().toString();
				// Each volume is tested against every requested name ignoring case; a name
				// matching several volumes adds several entries and an unknown name adds none, so
				// the result size can differ from the input length.
				for (int i=0; i<vdiskNames.length; i++) {
                    if ((vdiskNames[i]).compareToIgnoreCase(curName)==0) {
                        CIMObjectPath vdiskCOP = new CIMObjectPath(cin);
						r.add(new SVCVolume(curName,vdiskCOP));
					}
				}
			}
		} catch (Exception e) {e.printStackTrace(_log);} 
		return r;
    }

	/**
	 * Returns one path per serial in input order. When every serial is already cached no query is
	 * made; on the first miss the scan stops, the serial cache is refreshed from all
	 * ProtocolControllerForUnit instances, and every serial is looked up again.
	 */
	private CIMObjectPath[] convertSerialtoVolumeCIMObjectPath(String[] volSers, boolean tolerateNulls) throws VssException.UnsupportedValue {

		CIMObjectPath[] returnCOPs = new CIMObjectPath[volSers.length];
		boolean bNeedUpdate = false;
		for (int i=0; i != volSers.length && bNeedUpdate == false; i++) {
			returnCOPs[i] = (CIMObjectPath)_hmSerials.get(volSers[i]);
			if (returnCOPs[i] == null) {
				bNeedUpdate = true;
			}
		}

		if (bNeedUpdate) {
			_log.printDebug("Updating PCU cache");
			try {
				CIMObjectPath pcuCOP = new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
				Enumeration en = _cimClient.enumInstances(pcuCOP, false, true, false);
				while (en.hasMoreElements()) {
					CIMInstance cin = (CIMInstance)en.nextElement();
					String curSerial = cin.getProperty("UniqueID").getValue().toString();
					_hmSerials.put(curSerial, (CIMObjectPath)cin.getProperty("Dependent").getValue().getValue());
				}
			} catch (Exception e) {e.printStackTrace(_log);}

			for (int i=0; i != volSers.length; i++) {
				CIMObjectPath p = (CIMObjectPath)_hmSerials.get(volSers[i]);
				// A serial still missing after the refresh stays null when tolerateNulls is set;
				// otherwise the first such serial throws UnsupportedValue naming its index, e.g.
				// "volSers[2]".
				if (p == null) {
					if (tolerateNulls) {
						returnCOPs[i] = p;
					} else {
						throw new VssException.UnsupportedValue(new StringBuffer("volSers[").append(i).append("]").toString(), volSers[i]);
					}
				} else {
						returnCOPs[i] = p;
				}
			}
			return returnCOPs;
		} else {
			return returnCOPs;
		}
	}

	/* convertSerialtoVolume is called with either vdisk names (15 or fewer characters) or 32-character
	 * volume serials; all entries must be of the same kind. Volume serials are looked up in the serial
	 * cache, which is refreshed once if a serial is missing. Vdisk names are looked up with
	 * convertVDiskNametoVolume.
	 * @param volSers - String Collection of volume serials or vdisk names
	 * @param tolerateNulls - ignore lookup errors for nonexistent volume serials
	 * @return A List of SVCVolume objects
	 * @throws VssException.InvalidValue, VssException.UnsupportedValue
	 */
	public List convertSerialtoVolume(Collection volSers, boolean tolerateNulls)
		throws VssException.UnsupportedValue, VssException.InvalidValue
	{
		// Determine the kind of entries and check that all entries are of that kind
		int type = -1;
		// The first entry fixes the kind: exactly SVC.SERIAL characters means a volume serial, at
		// most SVC.VDISKNAME characters means a vdisk name, anything else is rejected. Every later
		// entry must fit that kind. An empty collection leaves type at -1 and reaches the final
		// else, throwing InvalidValue with "-1".
		for (Iterator i = volSers.iterator(); i.hasNext(); ) {
			String serial = (String)i.next();
			if (type == -1) {
    			if (serial.length() == SVC.SERIAL) {
    				type = SVC.SERIAL; // LUN
    			} else if (serial.length() <= SVC.VDISKNAME) {
    				type = SVC.VDISKNAME; // vdisk
    			} else {
                        throw new VssException.InvalidValue("volSers_", serial);        
    			} 
            } else if (type == SVC.SERIAL) {
    			if (serial.length() != type) {
    				throw new VssException.InvalidValue("volSers_", serial);
    			}
            } else if (type == SVC.VDISKNAME) {
    			if (serial.length() > type) {
    				throw new VssException.InvalidValue("volSers_", serial);
    			}
            }
		}
		Vector r = new Vector();

		if (type == SVC.SERIAL) { /* 32-character volume serials */
			// The cache is refreshed at most once per call, on the first miss; later misses are
			// judged against the refreshed map without another query.
			boolean updated = false;
			for (Iterator i = volSers.iterator(); i.hasNext(); ) {
				String serial = (String)i.next();
				CIMObjectPath cop = (CIMObjectPath)_hmSerials.get(serial);
				if (cop == null && updated == false) {
					updateSerialMap();
                    updated = true;
					cop = (CIMObjectPath)_hmSerials.get(serial);
				}
				if (cop == null) {
					if (tolerateNulls == false) {
						throw new VssException.UnsupportedValue("serial", serial);
					}
				}
                // With tolerateNulls an unknown serial still produces an SVCVolume, but with a
                // null path.
                r.add(new SVCVolume(serial,cop));
			}
        } else if (type == SVC.VDISKNAME) {
            //Vector of Volumes with vdisk name and CIMObjectPath
            Vector volumes = convertVDiskNametoVolume((String[])(volSers.toArray(new String[0])));
            // The vdisk lookup returns zero or more volumes per name, so a count different from
            // the input count is rejected as InvalidValue.
            if (volSers.size() != volumes.size()) {
                throw new VssException.InvalidValue("volSer_", "vdisk_name");
            }
            if (volumes != null) {
                for (int i=0; i<volumes.size(); i++) {
                    r.add(volumes.elementAt(i));
                }
            }
		} else {
			throw new VssException.InvalidValue("type", Integer.toString(type));
		}

		for (Iterator it = r.iterator(); it.hasNext();) {
			SVCVolume vol = (SVCVolume) it.next();
			_log.printDebug(new StringBuffer("New LUN Manager contains: ").append(vol.serial()).toString());
		}

		return r;
	}

    /**
     * Adds or overwrites a serial-to-volume entry for every ProtocolControllerForUnit instance; an
     * error is only logged, leaving whatever entries were stored before it.
     */
    private void updateSerialMap() {
        _log.printDebug("Updating PCU cache");
        try {
            CIMObjectPath pcuCOP = new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
            Enumeration en = _cimClient.enumInstances(pcuCOP, false, true, false);
            while (en.hasMoreElements()) {
                CIMInstance cin=(CIMInstance)en.nextElement();
                String curSerial = cin.getProperty("UniqueID").getValue().toString();
                _hmSerials.put(curSerial, (CIMObjectPath)cin.getProperty("Dependent").getValue().getValue());
            }
        } catch (Exception e) {e.printStackTrace(_log);}
    }

    /**
     * Replaces the cache entry for controllerWWPN with a fresh lookup. With
     * lunManagerObjectNotRequired the lookup runs without a LUN manager, so any failure arrives as
     * NullPointerException; otherwise lm may create a missing controller and the checked
     * exceptions pass through.
     */
    protected void updateWWPNMap(String controllerWWPN, SVCLunManager lm, boolean lunManagerObjectNotRequired) throws CIMException,
        VssException.Authorization, VssException.Broke, VssException.InvalidValue, VssException.InferredState, VssException.InvalidValue,
        VssException.MismatchedState, VssException.MissingParameter 
    {
        _log.printDebug("Updating WWPN cache");
		if (lunManagerObjectNotRequired) {
			_hmWWPNs.put(controllerWWPN, convertWWPNtoControllerCIMObjectPath(controllerWWPN));
		} else {
			_hmWWPNs.put(controllerWWPN, convertWWPNtoControllerCIMObjectPath(controllerWWPN, lm));
		}
    }

    /**
     * Strict form: an unknown serial throws UnsupportedValue.
     */
    public CIMObjectPath[] convertSerialtoVolumeCIMObjectPath(String[] volSers) throws VssException.UnsupportedValue {
		return convertSerialtoVolumeCIMObjectPath(volSers, false);
	}

	/**
	 * Tolerant form: unknown serials yield null slots. The inner method throws UnsupportedValue
	 * only when nulls are not tolerated, so the catch turns a checked exception this path does not
	 * raise into an unchecked one.
	 */
	public CIMObjectPath[] convertSerialtoVolumeCIMObjectPathWithNulls(String[] volSers) {
		try {
			return convertSerialtoVolumeCIMObjectPath(volSers, true);
		} catch (VssException.UnsupportedValue e) {
			throw new NullPointerException(); //Can't really throw this
		}
	}

	/**
	 * Runs the lookup with no LUN manager, so there is no controller-serial filter and no
	 * controller creation; any exception, including CIMException, is logged and replaced by
	 * NullPointerException.
	 */
	private Vector convertWWPNtoControllerCIMObjectPath(String controllerWWPN) throws CIMException {
		try {
			return convertWWPNtoControllerCIMObjectPath(controllerWWPN, null);
        } catch (Exception e) {e.printStackTrace(_log);}
		throw new NullPointerException();
	}

	/* Looks up the controllers mapped to the host port with the given WWPN. The SVC is queried
	 * each time instead of using cached values.
	 * If no controller is mapped and a LUN manager is given, one is created through
	 * createProtocolControllerWithPorts() and returned.
	 */
	public Vector convertWWPNtoControllerCIMObjectPath(String controllerWWPN, SVCLunManager lm) 
		throws CIMException, VssException.Authorization, VssException.Broke, VssException.InferredState, VssException.InvalidValue,
		VssException.MismatchedState, VssException.MissingParameter 
	{
		_log.printDebug("> Entering convertWWPNtoControllerCIMObjectPath");
		if (controllerWWPN == null)
			throw new VssException.MissingParameter("controllerWWPN");
		
		// A WWPN must be exactly 16 characters; any other length is rejected before querying.
		if (controllerWWPN.length() != 16)
			throw new VssException.InvalidValue("controllerWWPN", controllerWWPN);

		/* IBMTSSVC_StorageHardwareID lists the configured initiator ports.
		 */
		CIMObjectPath shid = new CIMObjectPath("IBMTSSVC_StorageHardwareID", _namespace);
		String shiop = null;
        CIMTimer ct = new CIMTimer(_log);
        ct.start();
		Enumeration en = _cimClient.execQuery(shid,
								new StringBuffer("SELECT InstanceID FROM ").append(shid.toString()).toString(),
								0);
        ct.finish(shid.toString());
		// The port matches when the text after the first "-" of its InstanceID equals the WWPN
		// ignoring case; with a LUN manager, the text before the first ":" must also equal that
		// manager's controller serial. Only the first match is used.
		while (en.hasMoreElements() && shiop == null) {
			CIMInstance cin = (CIMInstance)en.nextElement();
			String instanceID = cin.getProperty("InstanceID").getValue().toString();
			String[] actualWWPN = instanceID.split("-");
			if (actualWWPN[1].compareToIgnoreCase(controllerWWPN) != 0) continue;

			if (lm != null) {
				String[] onSVC = instanceID.split(":");
				if (onSVC[0].compareToIgnoreCase(lm.controllerSerial()) != 0) continue;
			}

			// The reference string is built with the same form as the Member property so the next
			// step can compare them with exact, case-sensitive equals.
			shiop = CIM.value.keyValuePair("IBMTSSVC_StorageHardwareID.InstanceID", cin.getProperty("InstanceID").getValue().toString());
			break;
		}

		if (shiop == null)  { // host wasn't defined.
			_log.printDebug(new StringBuffer("The host is not defined: ").append(controllerWWPN).toString());
			throw new VssException.Broke(shid.toString(), "InstanceID", controllerWWPN); 
		}

		CIMObjectPath moc = new CIMObjectPath("IBMTSSVC_MemberOfCollection", _namespace);
		String hid = null;
        ct.start();
		en = _cimClient.execQuery(moc, 
			new StringBuffer("SELECT Member,Collection FROM ").append(moc.toString()).toString(),
			0);
        ct.finish(moc.toString());
		// The first MemberOfCollection whose Member equals the port reference gives the host's
		// collection reference.
		while (en.hasMoreElements() && hid == null) {
			CIMInstance cin = (CIMInstance)en.nextElement();
			if (cin.getProperty("Member").getValue().toString().equals(shiop)) {
				hid = cin.getProperty("Collection").getValue().toString();
				break;
			}
		}

		if (hid == null) { //collection not found
			throw new VssException.Broke(moc.toString(), "Member", shiop);
		}

        CIMObjectPath ac = new CIMObjectPath("IBMTSSVC_AuthorizedCollection", _namespace);
        String pid = null;
        Vector pids = new Vector();
        ct.start();
		en = _cimClient.execQuery(ac, 
			new StringBuffer("SELECT PrivilegedElement,Privilege FROM ").append(ac.toString()).toString(),
			0);
        ct.finish(ac.toString());
        // Gathers every privilege granted to the host collection except the one whose InstanceID
        // is "IBMTSSVC_Privilege"; pid keeps the last one gathered and is used only in the error
        // below.
        while (en.hasMoreElements()) {
            CIMInstance cin=(CIMInstance)en.nextElement();

			if (cin.getProperty("PrivilegedElement").getValue().toString().equals(hid)) {
				String currPid = cin.getProperty("Privilege").getValue().toString();
				if (currPid.equals("IBMTSSVC_Privilege.InstanceID=\"IBMTSSVC_Privilege\"") == false) { // admin mapping - don't include it
					pid = cin.getProperty("Privilege").getValue().toString();
					pids.add(cin.getProperty("Privilege").getValue().toString());
				}
			}
        }

		// With a LUN manager and no privileges, a new controller is created and returned alone,
		// skipping the AuthorizedTarget query. Without a manager the code falls through, finds no
		// targets and throws Broke with a null pid.
		if (pids.size() == 0) {
			if (lm != null) {
				//No controller found = call createProtocolControllerWithPorts to generate one
				_log.printDebug("convertWWPN - Controller not found. Calling createProtocolControllerWithPorts");
				CIMObjectPath cCOP = lm.createProtocolControllerWithPorts(controllerWWPN, null);
				if (cCOP == null) {
					throw new VssException.Broke(ac.toString(), "PrivilegedElement", hid);
				} else {
					Vector vec_cCOP = new Vector();
					vec_cCOP.add(cCOP);
					return vec_cCOP;
				}
			}
		}
        
		CIMObjectPath atop = new CIMObjectPath("IBMTSSVC_AuthorizedTarget", _namespace);
		Vector ctrlrCOPs = new Vector();
        ct.start();
		en = _cimClient.execQuery(atop, 
			new StringBuffer("SELECT TargetElement,Privilege FROM ").append(atop.toString()).toString(),
			0);
        ct.finish(atop.toString());
		// Every target whose privilege is in the gathered list is returned, so a host mapped
		// through several privileges gets several controller paths.
		while (en.hasMoreElements()) {
			CIMInstance cin = (CIMInstance)en.nextElement();
			for (int z = 0; z < pids.size(); z++) {
				if (cin.getProperty("Privilege").getValue().toString().equals(pids.elementAt(z))) {
					CIMObjectPath cop = (CIMObjectPath)cin.getProperty("TargetElement").getValue().getValue();
					ctrlrCOPs.add(cop);
				}
			}
		}
		if (ctrlrCOPs.size() == 0) {
			throw new VssException.Broke(atop.toString(), "Privilege", pid);
		}

        ct = null;
		return ctrlrCOPs;
	}

	public String convertControllerInstanceToWWPN(CIMInstance ctrlr) throws CIMException, VssException.MismatchedState, 
		VssException.MissingParameter 
	{
		_log.printDebug("> Entering convertControllerInstanceToWWPN");
		if (ctrlr == null) {
			throw new VssException.MissingParameter("ctrlr");
		}

		// The controller is identified as "SystemName:DeviceID", e.g. system "cl1" and device "5"
		// give "cl1:5"; it is searched for in double quotes so that "cl1:5" does not match
		// "cl1:50".
		String ctrlrID = new StringBuffer(
					String.valueOf(ctrlr.getProperty("SystemName").getValue().toString())).append(":").
					append(ctrlr.getProperty("DeviceID").getValue().toString()).toString();
		String hwId = null;
		CIMObjectPath ac = new CIMObjectPath("IBMTSSVC_AuthorizedCollection", _namespace);
        CIMTimer ct = new CIMTimer(_log);
        ct.start();
		Enumeration en = _cimClient.execQuery(ac,
                			new StringBuffer("SELECT PrivilegedElement,Privilege FROM ").append(ac.toString()).toString(),
							0);
        ct.finish(ac.toString());
		// The first AuthorizedCollection whose Privilege reference contains the quoted ID supplies
		// the host collection reference; none found throws MismatchedState.
		while (en.hasMoreElements()) {
			CIMInstance cin = (CIMInstance)en.nextElement();
	
			if ((cin.getProperty("Privilege").getValue().toString().indexOf(new StringBuffer("\"").append(ctrlrID).append("\"").toString()) != -1)) {
				hwId = cin.getProperty("PrivilegedElement").getValue().toString();
				break;
			}
		}

		if (hwId == null) {
			throw new VssException.MismatchedState(ac.toString(), ctrlrID);
		}

		String WWPN = null;
		CIMObjectPath hw = new CIMObjectPath("IBMTSSVC_HardwareIdCollection", _namespace);
        ct.start();
		en = _cimClient.execQuery(hw,
				new StringBuffer("SELECT InstanceID,PortWWN FROM ").append(hw.toString()).toString(),
				0);
        ct.finish(hw.toString());
		// The collection is found by looking for its quoted InstanceID inside that reference. The
		// returned WWPN is characters 1 to 16 of PortWWN, dropping the first character, so it has
		// the same 16-character length that convertWWPNtoControllerCIMObjectPath requires.
		while (en.hasMoreElements()) {
			CIMInstance cin = (CIMInstance)en.nextElement();
			if (hwId.indexOf(new StringBuffer("\"").append(cin.getProperty("InstanceID").getValue().toString()).append("\"").toString()) != -1) {
				WWPN = cin.getProperty("PortWWN").getValue().toString().substring(1,17);
				break;
			}
		}
	
		if (WWPN == null) {
			throw new VssException.MismatchedState(hw.toString(), hwId);
		}
        ct = null;
        return WWPN;
	}
}
