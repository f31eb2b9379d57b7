/*
 * Assigns and unassigns a set of storage volumes to a host port (WWPN) on one target system
 * through a CIM client. The constructors reject a null, empty or null-holding volume list; with
 * setAllVarsNow they then resolve the shared target serial, the configuration service path and a
 * default IO group path in that order, since the last two filter by the serial. Otherwise the
 * caller must call setTargetMachine, then setConfigService and setIOGroup before assignLuns or
 * deassignLuns. Both of those run one loop that finds or creates a controller for each volume and
 * invokes AttachDevice or DetachDevice on the configuration service.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMElement;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class SVCLunManager implements LunManager
{
	/**
	 * Elements are cast to SVCVolume wherever they are read; the collection constructor guarantees
	 * it is non-null, non-empty and holds no nulls.
	 */
	private Collection _vol;	//	a collection of SVCVolumes
	private CIMClient _cimClient;
	private String _namespace;
	private SVCPoolManager _pm;
	private VSSVDSLogger _log;
	private CIMTimer _timer;
	
	/**
	 * Target system serial; every query and match in this class compares against it ignoring case,
	 * so most methods fail with a NullPointerException until it is set.
	 */
	private VolumeSpec _svc;
	/**
	 * The configuration service path is the target of every method invocation, and it has keys
	 * only after getConfigService finds a match; _iogrp is the fallback IO group for
	 * createProtocolControllerWithPorts.
	 */
	private CIMObjectPath _ccscop, _iogrp;
	private boolean _setAllVarsNow;
	
	/**
	 * Wraps one serial string; getIOGroup, whichWWPNsAreDefined and
	 * createProtocolControllerWithPorts read _serial directly, and serial() returns the same
	 * value.
	 */
	public static class VolumeSpec
	{
		private String _serial;
		
		public VolumeSpec(String serial_)
		{
			_serial = serial_;
		}
		
		public String serial()
		{
			return _serial;
		}
	}
	
	public SVCLunManager(String[] volSers_, CIMClient cimClient_, String namespace_, VSSVDSLogger log_, 
			SVCPoolManager pm_, boolean setAllVarsNow_)
				throws VssException.Authorization, VssException.Broke, VssException.InvalidValue,
					VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
					VssException.UnsupportedValue
	{
		// Serials are turned into volumes by the pool manager before the checks in the collection
		// constructor run on the result.
		this(pm_.convertSerialtoVolume(Arrays.asList(volSers_), false), cimClient_, namespace_, log_, pm_, setAllVarsNow_);
	}

	public SVCLunManager(Collection vol_, CIMClient cimClient_, String namespace_, VSSVDSLogger log_, 
			SVCPoolManager pm_, boolean setAllVarsNow_)
				throws VssException.Authorization, VssException.Broke, VssException.InvalidValue,
					VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
					VssException.UnsupportedValue
	{
		// Each check throws a distinct exception: a null collection gives MissingParameter, an
		// empty one gives InvalidValue with the size "0", and a null element gives NullElement
		// with index -1 because the iterator gives no position.
		if (vol_ == null)
			throw new VssException.MissingParameter("vol_");
		if (vol_.size() == 0)
			throw new VssException.InvalidValue("vol_.size()", "" + vol_.size());
		for (Iterator i = vol_.iterator(); i.hasNext();)
			if (i.next() == null)
				throw new VssException.NullElement("vol_", -1);
		_vol = vol_;
		_cimClient = cimClient_;
		_namespace = namespace_;
		_log = log_;
		_pm = pm_;
		_timer = new CIMTimer(_log);
		_setAllVarsNow = setAllVarsNow_;
		// getTargetSVC must run first, because getConfigService and getIOGroup both compare
		// against _svc; each call gets a fresh iterator, as the previous one is used up.
		if (_setAllVarsNow)
		{
			_svc = getTargetSVC(_vol.iterator());	// necessary for lun assignment
			_ccscop = getConfigService();	//	necessary for lun assignment
			_iogrp = getIOGroup(_vol.iterator());	//	necessary for createProtocolControllerWithPort
		}
	}
	
	//	returns the iogroup of the first volume, or a keyless path if none matches
	private CIMObjectPath getIOGroup(Iterator volIt)
			throws VssException.Authorization, VssException.Broke, VssException.UnsupportedValue
	{
		// Only the first volume from the iterator is inspected; an empty iterator or no match
		// returns this keyless path rather than null.
		CIMObjectPath iogroupCOP = new CIMObjectPath("IBMTSSVC_IOGroup");
		iogroupCOP.setNameSpace(_namespace);
		if (volIt.hasNext())
		{
			//	get the iogroup name from the vdisk instance
			SVCVolume vol = (SVCVolume)volIt.next();
			try
			{
				CIMInstance volInstance = _cimClient.getInstance(vol.cop(), true, true);
				String ioGroupName = volInstance.getProperty("GroupName").getValue().toString();
				CIMTimer ct = new CIMTimer(_log);
				ct.start();
				// Every IO group is fetched and filtered here; a match needs the Name prefix equal
				// to the target serial and an ElementName equal to the volume's GroupName, both
				// ignoring case.
				Enumeration en = _cimClient.execQuery(iogroupCOP,
						"SELECT CreationClassName,Name,ElementName FROM " + iogroupCOP.toString(), 0);
				ct.finish(iogroupCOP.toString());
				while (en.hasMoreElements())
				{
					CIMInstance cin = (CIMInstance) en.nextElement();
					//	SVC _Name comes in the form of "216020befe40:1" and I only want to grab the b4 part.
					String onSVC = cin.getProperty("Name").getValue().toString();
					String[] svcName = onSVC.split(":");
					//	I will compare iogroup name with element name
					if (svcName[0].compareToIgnoreCase(_svc._serial) == 0)
						if (cin.getProperty("ElementName").getValue().toString().compareToIgnoreCase(ioGroupName) == 0)
						{
							// Copying the matching instance's keys makes the path address that IO
							// group.
							iogroupCOP.setKeys(cin.getKeyValuePairs());
							return iogroupCOP;
						}
				}
			}
			catch(Exception e)
			{
				// Any failure, including a missing property, is logged and reported as Broke, so
				// the caller never gets a partially keyed path.
				e.printStackTrace(_log);
				throw new VssException.Broke(iogroupCOP.toString(), "getInstance");
			}
		}
		return iogroupCOP;
	}

	/**
	 * Requires setTargetMachine first, because getIOGroup matches IO groups against the target
	 * serial.
	 */
	public void setIOGroup()
			throws VssException.Authorization, VssException.Broke, VssException.UnsupportedValue, VssException.NullElement
	{
		if (_svc == null)
			throw new VssException.NullElement("_svc", -1);
		if (_vol == null)
			throw new VssException.NullElement("_vol", -1);
		_iogrp = getIOGroup(_vol.iterator());
	}
	
	/**
	 * Requires setTargetMachine first; call it again after a target change, because _ccscop is not
	 * refreshed automatically.
	 */
	public void setConfigService()
			throws VssException.Authorization, VssException.Broke, VssException.UnsupportedValue, VssException.NullElement
	{
		if (_svc == null)
			throw new VssException.NullElement("_svc", -1);
		_ccscop = getConfigService();
	}
	
	/**
	 * Enumerates all configuration services and keeps the first whose SystemName equals the target
	 * serial ignoring case. Access-denied errors become Authorization211, other CIM errors
	 * Broke212, and no match leaves the path keyless, which gives UnsupportedValue213.
	 */
	private CIMObjectPath getConfigService() throws VssException.Authorization, VssException.Broke, VssException.UnsupportedValue
	{
		String service = "IBMTSSVC_ControllerConfigurationService";
		CIMObjectPath ccscop = new CIMObjectPath(service);
		ccscop.setNameSpace(_namespace);
		try
		{
			Enumeration en = _timer.enumInstances(_cimClient, service, false, true, false);
			while (en.hasMoreElements())
			{
				CIMInstance cin = (CIMInstance) en.nextElement();
				if (cin.getProperty("SystemName").getValue().toString().compareToIgnoreCase(_svc.serial()) == 0)
				{
					ccscop.setKeys(cin.getKeyValuePairs()); //	for swc, use getObjectPath()
					break;
				}
			}
		}
		catch (CIMException e)
		{
			if (e.getID().indexOf("CIM_ERR_ACCESS_DENIED") != -1)
			{
				_log.printDebug("The CIMOM password or username is incorrect.");
				throw new VssException.Authorization211(ccscop.toString());
			}
			else
				throw new VssException.Broke212(ccscop.toString(), "SystemName").chain(e);
		}
		if (ccscop.getKeys().size() <= 0)
			throw new VssException.UnsupportedValue213("_svc.serial()", _svc.serial());
		return ccscop;
	}
	
	/**
	 * Needs _svc set, either by the constructor with setAllVarsNow or by setTargetMachine.
	 */
	public String controllerSerial()
	{
		return _svc.serial();
	}
	
	/**
	 * Replaces only the serial; _ccscop and _iogrp keep matching the old target until
	 * setConfigService and setIOGroup are called again.
	 */
	public void setTargetMachine(String targetSVC) throws VssException.NullElement
	{
		if (targetSVC == null)
			throw new VssException.NullElement("targetSVC", -1);
		_svc = new VolumeSpec(targetSVC);
	}
	
	public String getTargetMachine() throws VssException.NullElement
	{
		return _svc.serial();
	}
	
	/**
	 * Reads the SystemName key of every volume path and requires all of them to agree ignoring
	 * case, keeping the first spelling. For example "SVC1" then "svc1" passes, while "SVC1" then
	 * "SVC2" throws MismatchedState. If no path has that key, the result wraps a null serial.
	 */
	private VolumeSpec getTargetSVC(Iterator volIt)
				throws VssException.Broke, VssException.MismatchedState, VssException.UnsupportedValue
	{
		String SVCName = null;
		for (; volIt.hasNext();)
		{
			SVCVolume vol = (SVCVolume)volIt.next();
			Collection vKeys = vol.cop().getKeys();
			for (Iterator it = vKeys.iterator(); it.hasNext();)
			{
				CIMProperty cp = (CIMProperty) it.next();
				String className = cp.getName();
				if (className.compareToIgnoreCase("SystemName") == 0)
				{
					CIMValue candidateValue = cp.getValue();
					if (candidateValue == null)
						throw new VssException.Broke("CIMOM", "SystemName");
					String candidate = candidateValue.toString();
					if (candidate == null)
						throw new VssException.Broke("CIMOM", "SystemName");
					if (SVCName == null)
						SVCName = candidate;
					else if (SVCName.compareToIgnoreCase(candidate) != 0)
						throw new VssException.MismatchedState(SVCName, candidate);
					continue;
				}
			}
		}
		return new VolumeSpec(SVCName);
	}
	
	/**
	 * The thread gets the serial at creation and fills the caller's map, which it shares with the
	 * caller, only when it runs.
	 */
	public GetVolListThread getVolListThread(CIMClient inClient_, Map inVolsHM_)
	{
		return new GetVolListThread(inClient_, inVolsHM_, controllerSerial(), _log);
	}
	
	/**
	 * Collects volume instances into a shared map, keyed by each instance's object path string.
	 */
	class GetVolListThread extends Thread
	{
		private CIMClient _myCIMClient;
		private Map _allVolsHM; // to be filled by this thread
		private String _svc;
		private VSSVDSLogger _log;
		
		
		public GetVolListThread(CIMClient inClient_, Map inVolsHM_, String svc_, VSSVDSLogger log_)
		{
			_myCIMClient = inClient_;
			_allVolsHM = inVolsHM_;
			_svc = svc_;
			_log = log_;
		}
		
		/**
		 * Wraps text in double quotes and joins the single-quote-separated pieces with two single
		 * quotes. Because StringTokenizer drops empty tokens, a run of quotes collapses: "a'b" and
		 * "a''b" both give "a''b" inside the quotes, a leading or trailing quote is dropped, and
		 * empty text gives a pair of double quotes.
		 */
		private String sqlQuote(String text)
		{
			StringTokenizer t = new StringTokenizer(text, "'");
			StringBuffer result = new StringBuffer("\"");
			String separator = "";
			while (t.hasMoreElements())
			{
				result.append(separator).append((String) t.nextElement());
				separator = "''";
			}
			return result.append("\"").toString();
		}
		
		
		/**
		 * With a null serial all volumes are enumerated unfiltered; otherwise the query keeps only
		 * those whose SystemName is the serial. Any exception is logged and ends the loop, so the
		 * map may hold only part of the volumes.
		 */
		public void run()
		{
			_log.printDebug("GetVolListThread starting");
			try
			{
				CIMObjectPath volCOP = new CIMObjectPath("IBMTSSVC_StorageVolume");
				Enumeration en;
				//volSer,volWWN,volSize & blockSize
				if (_svc == null)
					en = _myCIMClient.enumInstances(volCOP, false, true, false);
				else
					en = _myCIMClient.execQuery(volCOP,
							"SELECT DeviceID,SystemName,CreationClassName,SystemCreationClassName,"
							+ "NumberOfBlocks,BlockSize FROM IBMTSSVC_StorageVolume WHERE SystemName="
							+ sqlQuote(_svc), 0);
				while (en.hasMoreElements())
				{
					CIMInstance cin = (CIMInstance) en.nextElement();
					// Keys are path strings, so an instance with a path already in the map
					// replaces the earlier entry.
					CIMObjectPath cop = new CIMObjectPath(cin);
					_allVolsHM.put(cop.toString(), cin);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(_log);
			}
			_log.printDebug("GetVolListThread finishing");
		}
	}
	

	/**
	 * Attach fails on an inapplicable result, because continueOnInapplicableObject is false.
	 */
	public void assignLuns(String controllerWWPN)
			throws CIMException, VssException.Broke, VssException.InferredState, VssException.InvalidValue,
					VssException.MismatchedState, VssException.MissingParameter, VssException.UnsupportedValue
	{
		assignVolS(controllerWWPN, "AttachDevice", false);
	}
	
	/**
	 * Detach passes true, so an inapplicable result is logged and the loop goes on to the next
	 * volume.
	 */
	public void deassignLuns(String controllerWWPN)
			throws CIMException, VssException.Broke, VssException.InferredState, VssException.InvalidValue,
					VssException.MismatchedState, VssException.MissingParameter, VssException.UnsupportedValue
	{
		assignVolS(controllerWWPN, "DetachDevice", true);
	}
	
	/**
	 * Checks the WWPN, finds its controllers, then for each volume on the target picks or creates
	 * the controller for the volume's IO group and invokes the command on _ccscop. Requires _svc
	 * and _ccscop to be set.
	 */
	private void assignVolS(String controllerWWPN, String command, boolean continueOnInapplicableObject)
				throws CIMException, VssException.Broke, VssException.InvalidValue, VssException.InferredState,
						VssException.MismatchedState, VssException.MissingParameter, VssException.UnsupportedValue
	{
		_log.printDebug("> Entering assignVols ");
		for (Iterator it = _vol.iterator(); it.hasNext();)
		{
			SVCVolume vol = (SVCVolume) it.next();
			_log.printDebug(vol.serial());
		}
		//  ensure valid input
		if (controllerWWPN == null)
			throw new VssException.MissingParameter200("controllerWWPN");
		// Only the length is checked, so any 16 characters pass; null and wrong lengths give
		// distinct exceptions.
		if (controllerWWPN.length() != 16)
			throw new VssException.InvalidValue200("controllerWWPN", controllerWWPN);
		_log.printDebug("TargetSVC is " + _svc.serial());
		_log.printDebug("assignVols " + command + " - Obtained the volume CIMObjectPaths");
		// Looks up the controller paths cached for this WWPN in the pool manager's map and, if
		// there are none, asks the pool manager to refresh that entry once before failing. Domain
		// and Range errors from the refresh become UnsupportedValue201.
		Vector ctrlrCOPs = new Object()
		{
			public Vector run(SVCLunManager lm) throws CIMException, VssException.UnsupportedValue201
			{
				try
				{
					Vector cops = (Vector) _pm._hmWWPNs.get(controllerWWPN);
					if (cops == null || cops.size() == 0)
					{
						_pm.updateWWPNMap(controllerWWPN, lm, false);
						cops = (Vector) _pm._hmWWPNs.get(controllerWWPN);
						if (cops == null || cops.size() == 0)
							throw new VssException.Broke(controllerWWPN, "updateWWPNMap",
									"Could not determine controller CIMObjectPath");
					}
					return cops;
				}
				catch (VssException.Domain e)
				{
					throw new VssException.UnsupportedValue201("controllerWWPN", controllerWWPN);
				}
				catch (VssException.Range e)
				{
					throw new VssException.UnsupportedValue201("controllerWWPN", controllerWWPN);
				}
			}
		}.run(this); // closure hack
		_log.printDebug("assignVols - Obtained the WWPN CIMObjectPath");
		for (Iterator it = _vol.iterator(); it.hasNext();)
		{
			SVCVolume vol = (SVCVolume) it.next();
			CIMObjectPath ctrlrOP = null;
			CIMObjectPath volumeOP = vol.cop();
			CIMInstance volInstance = _cimClient.getInstance(volumeOP, true, true);
			String currSystemName = volInstance.getProperty("SystemName").getValue().toString();
			// Volumes on a system other than the target are skipped without error.
			if (currSystemName.compareToIgnoreCase(_svc.serial()) != 0)
				continue; // next volume
			String iogrpID = volInstance.getProperty("GroupID").getValue().toString();
			//	loop on all the controllers corresponding to all hba wwpns for _svc.serial()
			for (int z = 0; z < ctrlrCOPs.size(); z++)
			{
				//	get the relevant controller and exit loop
				CIMInstance currCtrlrInstance = _cimClient.getInstance((CIMObjectPath) ctrlrCOPs.elementAt(z), true, true);
				String sysName = currCtrlrInstance.getProperty("SystemName").getValue().toString();
				String devID = currCtrlrInstance.getProperty("DeviceID").getValue().toString();
				String sysCreateClass = currCtrlrInstance.getProperty("SystemCreationClassName").getValue().toString();
				String createClass = currCtrlrInstance.getProperty("CreationClassName").getValue().toString();
				// A controller qualifies only when it is on the target with the expected system
				// and class names, and when its DeviceID before the first "-" equals the volume's
				// GroupID. For example DeviceID "1-x" matches GroupID "1".
				if (!(sysName.equals(_svc.serial()) && sysCreateClass.equals("IBMTSSVC") && createClass
						.equals("IBMTSSVC_Controller")))
					continue;
				String[] idSplit = devID.split("-");
				if (!idSplit[0].equals(iogrpID))
					continue;
				ctrlrOP = (CIMObjectPath) ctrlrCOPs.elementAt(z);
				break;
			}
			// With no qualifying controller, one is created in this volume's own IO group, found
			// by passing a one-element iterator to getIOGroup. An Authorization failure is only
			// logged, which leaves ctrlrOP null for the invocation below.
			if (ctrlrOP == null)
			{
				try
				{
					Vector temp = new Vector();
					temp.add(vol);
					CIMObjectPath iogroupCOP = getIOGroup(temp.iterator());
					_log.printDebug("No controller corresponding to the vdisk iogroup was found. " +
							"Creating controller with WWPN: " + controllerWWPN + " and iogroup " + iogrpID);
					ctrlrOP = createProtocolControllerWithPorts(controllerWWPN, iogroupCOP);
					// attachVdisk to newly created controller
					if (ctrlrOP == null)
						throw new VssException.Broke(controllerWWPN, command, "Could not obtain controller COP");
					//	update WWPN to controller CIMobjectPath mapping
					Vector cops = (Vector) _pm._hmWWPNs.get(controllerWWPN);
					// Adds to the same cached vector read earlier, so later volumes in this loop
					// and later calls reuse the new controller.
					cops.add(ctrlrOP);
					_pm._hmWWPNs.put(controllerWWPN, cops);
					System.out.println(ctrlrOP.toString());
				}
				catch (VssException.Authorization va)
				{
					_log.openDebug();
					va.printStackTrace(_log);
					_log.closeDebug();
				}
			}
			// Both inputs are passed as references, to the chosen controller and to the volume.
			Vector inParam = CIM.value.propVector(new CIMProperty[] {
					new CIMProperty("ProtocolController", new CIMValue(ctrlrOP, CIM.REFERENCE)),
					new CIMProperty("Device", new CIMValue(volumeOP, CIM.REFERENCE)) });
			Vector outParam = new Vector();
			CIMValue returnValue = null;
			int returnInt = 0;
			_log.printDebug("controller " + controllerWWPN + " " + command + " " + vol.serial());
			try
			{
				// The result is expected to print as an integer; a non-numeric value makes
				// parseInt throw, and that reaches the generic handler below.
				returnValue = _timer.invokeMethod(_cimClient, _ccscop, command, inParam, outParam);
				{
					String returnString = returnValue.toString();
					returnInt = Integer.parseInt(returnString);
				}
				if (returnInt != 0)
				{
					_log.printDebug(command + " returned: " + returnValue);
					// The two controller codes only log a warning. INAPPLICABLE is fatal unless
					// continueOnInapplicableObject is set, which only deassignLuns does.
					// BAD_PARAMETER_TYPE, NOT_IN_GROUP and OUT_OF_SCOPE always throw, and any other
					// nonzero code throws with its CIM error ID appended when one can be found.
					switch (returnInt)
					{
						case SVC.NOT_ASSIGNED_TO_CONTROLLER:
						{
							_log.printDebug("WARNING: assignVols - The " + command + " operation is not applicable: " + " the volume is not attached to controller WWPN " + controllerWWPN);
						}
							break;
						case SVC.ALREADY_ASSIGNED_TO_CONTROLLER:
						{
							_log.printDebug("WARNING: assignVols - The " + command + " operation is not applicable: " + " the volume is already attached to controller WWPN " + controllerWWPN);
						}
							break;
						case SVC.OUT_OF_SCOPE:
							throw new VssException.BrokeAny(controllerWWPN, command, returnInt);
						case SVC.INAPPLICABLE:
						{
							_log.printDebug("assignVols - The " + command + " operation is not applicable: " + " the volume is already attached to/detached from controller WWPN " + controllerWWPN);
							if (!continueOnInapplicableObject)
								throw new VssException.BrokeAny(controllerWWPN, command, returnInt);
							_log.printDebug(command + " inapplicable, continuing");
						}
							break;
						case SVC.BAD_PARAMETER_TYPE:
							throw new VssException.BrokeAny(controllerWWPN, command, returnInt);// "Invalid parameter"
						case SVC.NOT_IN_GROUP:
						{
							_log.printDebug("assignVols - The " + command + " operation is not possible: "
									+ " the volume volume is not in the redundancy group of controller WWPN "
									+ controllerWWPN);
								throw new VssException.BrokeAny(controllerWWPN, command, returnInt);
						}
						default:
						{
							String explanation = "Code " + returnInt;
							// The CIM error ID is appended only if a CIMException can be built
							// from the code; otherwise the message stays "Code " plus the number.
							try { explanation += " " + new CIMException(returnInt).getID(); }
							catch (Exception e) { }
							throw new VssException.Broke(controllerWWPN, command, explanation);	// unexpected code
						}
					}
				}
				_log.printDebug(command + " successful");
			}
			catch (CIMException e)
			{
				//	exception not necessarily related to invokeMethod
				if (e.getID().indexOf("CIM_ERR_FAILED") != -1 || e.getID().indexOf("CIM_ERR_NOT_FOUND") != -1)
					throw new VssException.Broke204(_ccscop.toString(), command, e.getID());
				// unexpected CIM error
				throw new VssException.Broke205(_ccscop.toString(), command, e);
			}
			catch (Exception e)
			{
				// Other failures are wrapped together with the WWPN and the command name.
				throw new VssException.Broke203(controllerWWPN, command, e);
			}
		}
	}
	
	/**
	 * Returns flags in the same order as the input. Each flag is true when a hardware ID on the
	 * target, judged by the InstanceID prefix before ":", has a StorageID equal to that WWPN
	 * ignoring case. A null array or element is rejected before any query, and an empty array
	 * gives an empty result.
	 */
	public boolean[] whichWWPNsAreDefined(String[] WWPNs)
			throws CIMException, VssException.Broke703, VssException.MissingParameter, VssException.NullElement
	{
		_log.printDebug("Entered whichWWPNsAreDefined.");
		if (WWPNs == null)
			throw new VssException.MissingParameter700("WWPNs");
		for (int i = 0; i != WWPNs.length; i++)
			if (WWPNs[i] == null)
				throw new VssException.NullElement("WWPNs", i);
		boolean[] isDefined = new boolean[WWPNs.length];
		for (int i = 0; i != isDefined.length; i++)
			isDefined[i] = false;
		CIMObjectPath shid = new CIMObjectPath("IBMTSSVC_StorageHardwareID");
		shid.setNameSpace(_namespace);
		try
		{
			Enumeration en = _cimClient.enumInstances(shid, false, true, false);
			while (en.hasMoreElements())
			{
				CIMInstance cin = (CIMInstance) en.nextElement();
				String storageID = cin.getProperty("StorageID").getValue().toString();
				String[] onSVC = cin.getProperty("InstanceID").getValue().toString().split(":");
				if (onSVC[0].compareToIgnoreCase(_svc._serial) != 0)
					continue;
				// The inner loop runs for every input, so duplicate WWPNs are all marked.
				for (int i = 0; i != WWPNs.length; i++)
					if (storageID.compareToIgnoreCase(WWPNs[i]) == 0)
					{
						isDefined[i] = true;
						_log.printDebug("whichWWPNsAreDefined - WWPN:" + WWPNs[i] + " is defined.");
					}
			}
			return isDefined;
		}
		catch(Exception e)
		{
			throw new VssException.Broke703("", "whichWWPNsAreDefined", e);
		}
	}
	
	//	may assume that the hba is alive when we create the protocol Controller
	public CIMObjectPath createProtocolControllerWithPorts(String controllerWWPN, CIMObjectPath iogroupCOP) throws CIMException, VssException.Authorization, VssException.Broke, VssException.InferredState, VssException.InvalidValue, VssException.MismatchedState, VssException.MissingParameter
	{
		// Requires a keyed _ccscop, which getConfigService provides, and a 16-character WWPN; with
		// a null iogroupCOP, _iogrp must also be set.
		if (controllerWWPN == null)
			throw new VssException.MissingParameter("controllerWWPN");
		if (controllerWWPN.length() != 16)
			throw new VssException.InvalidValue("controllerWWPN", controllerWWPN);
		if (_ccscop.getKeys().size() <= 0)
			throw new VssException.MismatchedState(_ccscop.toString(), _svc.serial());
		String[] ports;
		// Ports holds one entry, the string form of the IO group path.
		if (iogroupCOP == null)
			ports = new String[] { _iogrp.toString() };		//default to iogroup of first given vdisk
		else
			ports = new String[] { iogroupCOP.toString() };	//iogroup given by the caller
		//	get the hardwareID corresponding to the WWPN
		CIMObjectPath hwIdOp = new CIMObjectPath("IBMTSSVC_HardwareIdCollection", _namespace);
		CIMTimer ct = new CIMTimer(_log);
		ct.start();
		// Every hardware ID collection is queried and then filtered by the target serial prefix.
		Enumeration en = _cimClient.execQuery(hwIdOp,
				"SELECT InstanceID,PortWWN FROM " + hwIdOp.toString(), 0);
		ct.finish(hwIdOp.toString());
		while (en.hasMoreElements())
		{
			CIMInstance cin = (CIMInstance) en.nextElement();
			//	SVC _Name comes in the form of "216020befe40:1" and I only want to grab the b4 part.
			String[] onSVC = cin.getProperty("InstanceID").getValue().toString().split(":");
			if (onSVC[0].compareToIgnoreCase(_svc._serial) != 0)
				continue;
			// indexOf uses equals, so this WWPN match is case-sensitive, unlike the other serial
			// and WWPN comparisons here.
			Vector PortWWN = (Vector) cin.getProperty("PortWWN").getValue().getValue();
			if (PortWWN.indexOf(controllerWWPN) != -1)
			{
				// The first hardware ID whose InstanceID prefix matches the target serial and
				// whose PortWWN list holds the WWPN replaces hwIdOp. With no match hwIdOp keeps
				// no keys, and the host is reported as not defined.
				hwIdOp = new CIMObjectPath(cin);
				break;
			}
		}
		// No match means the WWPN has no host definition on the target, so the method logs a hint
		// and throws.
		if (hwIdOp.getKeys().size() <= 0)
		{
			_log.printDebug("Please create host iniatior " + controllerWWPN + " in the SVC console WUI.");
			throw new VssException.Broke("Enumeration", "execQuery");
		}
		Vector createCtlrIn = CIM.value.propVector(new CIMProperty[] {
				new CIMProperty("Ports", new CIMValue(ports, CIM.STRING_ARRAY)),
				new CIMProperty("Protocol", new CIMValue("2", CIM.UINT16)),
				new CIMProperty("Identity", new CIMValue(hwIdOp, CIM.REFERENCE)) });
		Vector createCtlrOut = new Vector();
		_log.printDebug("Creating controller corresponding to the WWPN " + controllerWWPN);
		ct.start();
		CIMValue createCtlrValue = _cimClient.invokeMethod(_ccscop, "CreateProtocolControllerWithPorts", createCtlrIn, createCtlrOut);
		ct.finish("CreateProtocolControllerWithPorts");
		// Zero means success; every other code, known or not, is logged and thrown as Broke with
		// the code.
		int createCtlrInt = Integer.parseInt(createCtlrValue.toString());
		switch (createCtlrInt)
		{
			case 0: // success
			{
				// The first output parameter is taken as the new controller reference, and a null
				// value gives Broke.
				CIMProperty ctlrProp = (CIMProperty) createCtlrOut.firstElement();// only paramenter
				CIMObjectPath retOP = (CIMObjectPath) ctlrProp.getValue().getValue();
				if (retOP == null)
					throw new VssException.Broke(ctlrProp.toString(), "getValue");
				else
					return retOP;
			}
			case SVC.BAD_PARAMETER_TYPE:
			{
				_log.printDebug("Controller creation failed: Invalid parameter supplied to the CreateProtocolControllerWithPorts method");
				throw new VssException.Broke(_ccscop.toString(), "CreateProtocolControllerWithPorts", ""
						+ createCtlrInt);
			}
			case SVC.INAPPLICABLE:
			{
				_log.printDebug("Controller creation failed: The port does not belong to its own IO Group");
				throw new VssException.Broke(_ccscop.toString(), "CreateProtocolControllerWithPorts", ""
						+ createCtlrInt);
			}
			case SVC.OUT_OF_SCOPE:
			{
				_log.printDebug("Controller creation failed: Cluster scope violation ");
				throw new VssException.Broke(_ccscop.toString(), "CreateProtocolControllerWithPorts", ""
						+ createCtlrInt);
			}
			default: // unexpected error
			{
				_log.printDebug("Controller creation failed: An unexpected error has occured ");
				throw new VssException.Broke(_ccscop.toString(), "CreateProtocolControllerWithPorts", ""
						+ createCtlrInt);
			}
		}
	}
}
