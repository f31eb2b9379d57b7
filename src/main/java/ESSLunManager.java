import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ESS implementation of the LunManager interface
 */
public class ESSLunManager implements LunManager
{
    /**
     * Never null or empty, and holds no null element; the constructor rejects all three cases
     * before storing it.
     */
    private Collection _vol; // of ESSVolume
    private ESSCIMClient _cimClient;
    private String _namespace;
    private VSSVDSLogger _log;
    private List _essVolumeTypes; // of ESSVolumeType
    private CIMTimer _timer;
    /**
     * Derived once in the constructor from the first type that recognizes each serial; every
     * volume must map to the same controller serial.
     */
    private VolumeSpec _ess;
    
    /**
     * Pairs the controller serial with the volume type that produced it, so later device paths are
     * built by that same type.
     */
    private static class VolumeSpec
    {
        private String _serial;
        private ESSVolumeType _type;
        
        public VolumeSpec(ESSVolumeType type_, String serial_)
        {
            _type = type_;
            _serial = serial_;
        }
        
        public String serial()
        {
            return _serial;
        }
        
        public ESSVolumeType type()
        {
            return _type;
        }
    } 

    /**
     * Constructs an ESSLunManager from an array of volume serials.
     * 
     * <P>Note that the LUNs in the array must all be from the same ESS.
     * 
     * @param volSers_ the volume serials
     * @param cimClient_ the CIM client connected
     * to the CIMOM (which manages the target ESS)
     * @param namespace_ the CIMOM's namespace
     * @param log_ the diagnostic log file
     * @param essVolumeTypes_ list of ESSVolumeType for recognizing serial types
     */
    public ESSLunManager(
        String[] volSers_, ESSCIMClient cimClient_,
        String namespace_, VSSVDSLogger log_, List essVolumeTypes_)
            throws VssException.InvalidValue,
                   VssException.MismatchedState,
                   VssException.MissingParameter,
                   VssException.NullElement
    {
        // Serials are turned into ESSVolume objects first, so both constructors share one set of
        // null, empty and mismatch checks.
        this(
            ESSVolume.convertSerialtoVolume(Arrays.asList(volSers_)),
            cimClient_, namespace_, log_, essVolumeTypes_);
    }
    
    /**
     * Constructs an ESSLunManager from an Collection of ESSVolume
     * 
     * @param vol_ Collection of ESSVolume
     * @param cimClient_ the CIM client connected
     * to the CIMOM (which manages the target ESS)
     * @param namespace_ the CIMOM's namespace
     * @param log_ the diagnostic log file
     * @param essVolumeTypes_ list of ESSVolumeType for recognizing serial types
     */
    public ESSLunManager(
        Collection vol_, ESSCIMClient cimClient_,
        String namespace_, VSSVDSLogger log_, List essVolumeTypes_)
            throws VssException.InvalidValue,
                   VssException.MismatchedState,
                   VssException.MissingParameter,
                   VssException.NullElement
    {
        if (vol_ == null)
            throw new VssException.MissingParameter("vol_");
        if (vol_.size() == 0)
            throw new VssException.InvalidValue("vol_.size()", ""+vol_.size());
        // The throw carries -1 as the index because the iterator gives no position for the null
        // element.
        for (Iterator i = vol_.iterator(); i.hasNext(); )
            if (i.next() == null)
                throw new VssException.NullElement("vol_", -1);
        _vol = vol_;
        _cimClient = cimClient_;
        _namespace = namespace_;
        _log = log_;
        _essVolumeTypes = essVolumeTypes_;
        _timer = new CIMTimer(_log);
        // Runs last because it reads _vol and _essVolumeTypes, both of which must already be
        // assigned.
        _ess = getTargetESS(_essVolumeTypes, _vol.iterator());
    }

    /**
     * Returns the serial of the ESS holding the volumes managed by this
     * LunManager instance.
     * 
     * @return the controller serial
     */

    public String controllerSerial()
    {
        return _ess.serial();
    }

    /**
     * Does nothing for ESS.
     */

    public void setTargetMachine(String targetESS)
        throws VssException.NullElement
    {
        return;
    }
    
    /**
     * Does nothing for ESS.
     */

    public void setIOGroup()
            throws VssException.Authorization,
                   VssException.Broke,
                   VssException.UnsupportedValue,
                   VssException.NullElement
    {
        return;
    }
    
    /**
     * Does nothing for ESS.
     */

    public void setConfigService()
            throws VssException.Authorization,
                   VssException.Broke,
                   VssException.UnsupportedValue,
                   VssException.NullElement
    {
        return;
    }

    /**
     * Returns target ESS's serial and volume type for list of volumes.
     */
    private static VolumeSpec getTargetESS(List essVolumeTypes, Iterator iv)
        throws VssException.InvalidValue, VssException.MismatchedState, VssException.NullElement
    {
        // Both stay null until a volume is seen, and the checks in the constructor ensure at least
        // one volume reaches this loop.
        String ESSSerial = null;
        ESSVolumeType type = null;
        while (iv.hasNext())
        {
            ESSVolume vol = (ESSVolume)iv.next();
            String serial = null;
            // The first type whose controllerID returns non-null wins, so the order of the list
            // decides which format a serial is read as.
            for (Iterator it = essVolumeTypes.iterator(); it.hasNext() && serial == null; )
            {
                // type is reassigned on every loop, so the returned VolumeSpec holds the type that
                // matched the last volume.
                type = (ESSVolumeType)it.next();
                serial = type.controllerID(vol.serial());
            }
            if (serial == null)
                throw new VssException.InvalidValue("vol", vol.serial());
            if (ESSSerial == null)
                ESSSerial = serial;
            else if (ESSSerial.compareToIgnoreCase(serial) != 0)
                throw new VssException.MismatchedState(ESSSerial, vol.serial());
        }
        return new VolumeSpec(type, ESSSerial);
    }
    
    /**
     * Creates and returns a new Thread that fetches all FB volumes of 
     * this manager's ESS. 
     *
     * @param inClient_ CIMClient that will be connected
     * to the CIMOM and used to query that CIMOM.
     * @param inVolsHM_ return arg: Map containing "IBMTSESS_Volume"
     *                  CIMInstances as values and their associated paths as keys
     */
    public Thread getVolListThread(
        final CIMClient inClient_,
        Map inVolsHM_)
    {
        // The caller starts the thread, and results reach the caller only through the map it
        // passed in.
        return new GetVolListThread(this, inClient_, _log, inVolsHM_, _ess.serial());
    }
    
    static class GetVolListThread extends Thread
    {
        CIMClient _myCIMClient;
        Map _allVolsHM;
        String _ess;
        VSSVDSLogger _log;
        private final ESSLunManager _lunManager;
        
        public GetVolListThread(
            ESSLunManager manager, CIMClient inClient_, VSSVDSLogger log_, Map inVolsHM_, String ess_)
        {
            _lunManager = manager;
            _myCIMClient = inClient_;
            _log = log_;
            _allVolsHM = inVolsHM_;
            _ess = ess_;
        }
        
        /**
         * Wraps the text in single quotes for the query; the tokenizer splits on single quotes and
         * rejoins the pieces with doubled quotes, so FB becomes 'FB'.
         */
        final String sqlQuote(String text)
        {
            // StringTokenizer drops empty tokens, so quotes at either end and runs of quotes are
            // not reproduced one for one.
            StringTokenizer t = new StringTokenizer(text, "'");
            StringBuffer result = new StringBuffer("'");
            String separator = "";
            while (t.hasMoreElements())
            {
                String token = (String)t.nextElement();
                result.append(separator).append(token);
                separator = "''";
            }
            return result.append("'").toString();
        }
        
        public void run()
        {
            // With no log nothing is queried, and the map is left as it was.
            if (_log != null)
            {
                _log.printDebug("GetVolListThread starting");
                try
                {
                    // The query text is built inside the timed call so the timer measures the
                    // whole round trip to the CIMOM.
                    final CIMObjectPath volCOP = new CIMObjectPath("IBMTSESS_Volume");
                    Enumeration en = (Enumeration)_lunManager._timer.timeCIM(
                        new CIMTimer.Returner() {
                            public Object run() throws CIMException
                            {
                                return _myCIMClient.execQuery(
                                    volCOP,
                                    new StringBuffer(
                                        "SELECT * FROM IBMTSESS_Volume WHERE FORMAT=").
                                        append(sqlQuote("FB")).append(" AND ").
                                        append("SystemName").
                                        append("=").append(sqlQuote(_ess)).toString(),
                                    0);
                                }
                            }, "Enum IBMTSESS_Volume");
                    while (en.hasMoreElements())
                    {
                        CIMInstance cin = (CIMInstance)en.nextElement();
                        CIMObjectPath cop = new CIMObjectPath(cin);
                        // Keyed by the string form of each instance's object path, so a repeated
                        // path overwrites the earlier entry.
                        _allVolsHM.put(cop.toString(), cin);
                    }
                }
                catch (Exception e)
                { e.printStackTrace(); }
                _log.printDebug("GetVolListThread finishing");
            }
        }
    }

    /**
     * Assigns all instances of the LunManager's LUNs to the given instance 
     * of the 
     * Controller object.
     * 
     * @param controllerWWPN InterchangeController.wwpn() of a fibre-channel 
     * adapter. This parameter must be provided, or an error will occur.
     * @throws CIMException
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MissingParameter
     */

    public void assignLuns(String controllerWWPN)
            throws CIMException, VssException.Broke,
                     VssException.InvalidValue, VssException.MissingParameter
    {
        // The method name is passed to the CIMOM as given, so its case must match the service's
        // method.
        assignVolS(controllerWWPN, "AttachDeviceS"); // call the named function
    }
    
    /**
     * Unassigns all instances of the LunManager's LUNs from the given instance 
     * of the 
     * Controller object.
     * 
     * @param controllerWWPN InterchangeController.wwpn() of a fibre-channel 
     * adapter. This parameter must be provided, or an error will occur.
     * @throws CIMException
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MissingParameter
     */

    public void deassignLuns(String controllerWWPN)
            throws CIMException, VssException.Broke,
                     VssException.InvalidValue, VssException.MissingParameter
    {
        assignVolS(controllerWWPN, "DetachDeviceS"); // call the named function
    }
    
    /** Validates 16-char length, yes/no only */
    private boolean validateWWPN(String WWPN)
        throws VssException.MissingParameter
    {
        if (WWPN == null)
            throw new VssException.MissingParameter("WWPN");
            
        // Only the length is checked; sixteen characters of any kind are accepted.
        if (WWPN.length() == 16)
            return true;
            
        return false;
    }
    
    /**
     * Attaches the LunManager's volumes to, or detaches them from, the
     * protocol controller with the given WWPN.
     *
     * @param controllerWWPN the WWPN of a controller.
     * @param command "AttachDeviceS" or "DetachDeviceS"
     * @throws CIMException
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MissingParameter
     */

    private void assignVolS(String controllerWWPN, String command)
        throws CIMException, VssException.Broke,
               VssException.InvalidValue, VssException.MissingParameter
    {
        // A null WWPN raises MissingParameter inside validateWWPN; a wrong length raises
        // InvalidValue here.
        if (!validateWWPN(controllerWWPN))
            throw new VssException.InvalidValue("controllerWWPN", controllerWWPN);
        
        _log.printDebug("TargetESS is "+ _ess);
        CIMObjectPath vcop = new CIMObjectPath("IBMTSESS_Volume");
        vcop.setNameSpace(_namespace);
        CIMObjectPath spccop = new CIMObjectPath("IBMTSESS_SCSIProtocolController");
        spccop.setNameSpace(_namespace);
        CIMObjectPath ccscop = new CIMObjectPath("IBMTSESS_ControllerConfigurationService");       
        ccscop.setNameSpace(_namespace);
        
        // These four keys name the protocol controller whose DeviceID equals the WWPN on the
        // target ESS.
        spccop.setKeys(CIM.value.propVector(new CIMProperty[] {
            new CIMProperty("SystemName", new CIMValue(_ess.serial())),
            new CIMProperty("SystemCreationClassName", new CIMValue("IBMTSESS_StorageSystem")),
            new CIMProperty("DeviceID", new CIMValue(controllerWWPN)),
            new CIMProperty("CreationClassName", new CIMValue("IBMTSESS_SCSIProtocolController")),
            }));
        ccscop.setKeys(CIM.value.propVector(new CIMProperty[] {
            new CIMProperty("SystemName", new CIMValue(_ess.serial())),
            new CIMProperty("SystemCreationClassName", new CIMValue("IBMTSESS_StorageSystem")),
            new CIMProperty("Name", new CIMValue("Controller Configuration Service")),
            new CIMProperty("CreationClassName", new CIMValue("IBMTSESS_ControllerConfigurationService")),
            }));
                
        // Collect device param:
        List devices = new Vector();
        // One type builds every device path, the one stored when the target ESS was worked out.
        ESSVolumeType t = _ess.type();
        for (Iterator i = _vol.iterator(); i.hasNext(); )
            devices.add(t.cimPath(((ESSVolume)i.next()).serial(), _ess.serial()));

        // Create input params:
        final Vector inParam = CIM.value.propVector(new CIMProperty[] {
            new CIMProperty("ProtocolController", new CIMValue(spccop, CIM.REFERENCE)),
            new CIMProperty("Devices", new CIMValue(devices.toArray(), CIM.STRING_ARRAY)),
            new CIMProperty("DeviceNumber", new CIMValue(null, _cimClient.device_number_type())),
            });
        // Set through an anonymous object's run method so that the checked exceptions from the
        // timed call surface here.
        final CIMValue returnValue;
        returnValue = new Object()
        {
            public CIMValue run() throws CIMException, VssException.Broke
            {
                try
                {
                    return (CIMValue)_timer.timeCIM(
                        new CIMTimer.Returner() {
                            public Object run() throws CIMException
                            {
                                // Logs every volume before one invokeMethod call; all volumes
                                // travel together in the single Devices parameter.
                                for (Iterator i = _vol.iterator(); i.hasNext(); )
                                    _log.printDebug("Exectuing " + command +" "+
                                        ((ESSVolume)i.next()).serial()
                                        + " to " + controllerWWPN);
                                return _cimClient.invokeMethod(
                                    ccscop, command, inParam, new Vector());
                            }
                        }, "LUN Mask");
                }
                catch (CIMException e)
                {
                    // Failed and not-found errors from the CIMOM are raised as Broke; every other
                    // CIMException passes up unchanged.
                    if ((e.getID().indexOf("CIM_ERR_FAILED") != -1)
                        || (e.getID().indexOf("CIM_ERR_NOT_FOUND") != -1))
                        throw new VssException.Broke(
                            "CIMOM", command,
                            e.getID());
                    throw e;
                }
            }
        }.run();
                
        // examine the return value
        String returnString = returnValue.toString();
        // The return value's string form must parse as an integer, or NumberFormatException leaves
        // this method.
        int returnInt = Integer.parseInt(returnString);
        if (returnInt != 0)
            _log.printDebug(command+" returned: " + returnValue);
        switch (returnInt)
        {
        case 0:
            _log.printDebug(command+" successful");
            return;
            
        // This code throws Broke and names the WWPN, so the caller sees the failure.
        case ESS.CREATING_INDICATION_FAILURE:
            throw new VssException.Broke(
                controllerWWPN, command, returnString);
            
        // Treated as success, so detaching a volume that was never assigned does not fail.
        case ESS.INVALID_SUBJECT: // volume was not assigned
            _log.printDebug("(assignVolS) The unassignment operation is not applicable: volume was not assigned to specified host.");
            return;

        // Any other nonzero code is logged and thrown as Broke, so the caller sees the failure.
        default:
            // Log the failures.
            _log.printDebug(command+" failure " +
                            new CIMException(returnInt).getID());
            throw new VssException.Broke(
                controllerWWPN, command, returnString);
        }
    }

    /**
     * Checks the existence of an array of WWPNs on the ESS. Always returns
     * array of same length. WWPNs are compared case-insensitively.
     *
     * @param WWPNs the array of WWPNs to test
     * @return array whose indices correspond to entries of WWPNs. Values are true
     * if the WWPN is defined on the ESS; false otherwise.
     */
    
	public boolean[] whichWWPNsAreDefined(String[] WWPNs)
	throws CIMException, VssException.MissingParameter, VssException.NullElement
	{
	    
		_log.printDebug("Entered whichWWPNsAreDefined.");
		
        if (WWPNs == null)
            throw new VssException.MissingParameter("WWPNs");
            
        // Lower-cased copies let the later substring test ignore case; a null entry stops it with
        // its index.
        String[] lcWWPNs = new String[WWPNs.length];
        for (int i = 0; i != lcWWPNs.length; i++)
        {
            if (WWPNs[i] == null)
                throw new VssException.NullElement("WWPNs", i);
            lcWWPNs[i] = WWPNs[i].toLowerCase();
        }
        boolean[] isDefined = new boolean[WWPNs.length]; 
        
        // Initialize to false:
        for (int i = 0 ; i != isDefined.length; isDefined[i++] = false);
        
		CIMObjectPath ccop = new CIMObjectPath("IBMTSESS_SCSIProtocolController");
        ccop.setNameSpace(_namespace);
        // Enumerates every protocol controller in the namespace, then filters on the client side
        // by ESS serial.
        Enumeration en = _cimClient.enumInstances(ccop, true, false);
        while (en.hasMoreElements())
        {
            CIMInstance cin = (CIMInstance)en.nextElement();
            // Matching is by substring, not equality, for both the system name and the device ID.
            if (cin.getProperty("SystemName").getValue().toString().indexOf(_ess.serial()) != -1)
                for (int i = 0; i != lcWWPNs.length; i++)
                    if (cin.getProperty("DeviceID").getValue().toString().toLowerCase().
                            indexOf(lcWWPNs[i]) != -1)
                    {
                        // Several controllers may match one WWPN; the flag only ever goes from
                        // false to true.
                        isDefined[i] = true;
            	        _log.printDebug("WWPN:"+WWPNs[i]+" is defined on the shark.");
                    }
        }
        return isDefined;
	}
}
