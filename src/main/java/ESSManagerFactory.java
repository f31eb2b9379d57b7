import com.ibm.cim.CIMException;

import java.util.List;
import java.util.Vector;

/**
 * ESS implementation of the StorageManagerFactory interface
 */
public class ESSManagerFactory implements StorageManagerFactory
{
    private CIMAddress _cimAddress;
    private ESSCIMClient _cimClient;
    private VSSVDSLogger _log;
    private String _freeInitiator;
    private String _reservedInitiator;
    private int _FCver;
    private List _essVolumeTypes; // of ESSVolumeType
    private LunManager _lm;
    
    /**
     * A second copy of the 11-character rules, built on CIM.value.keyValuePair rather than an
     * inherited helper.
     */
    private class ESSMMVolume implements ESS, ESSVolumeType
    {
        ESSMMVolume() {}

        /** Recognizes 11-character serials */
        private boolean recognize(String serial)
        {
            if (serial.length() == 11)
                return true;
            return false;
        }
        
        /**
         * Obtain CIMOM serial from serial (may be null)
         */
        public String controllerID(String serial)
        {
            // Five characters starting at index 2 follow the fixed prefix; lengths other than 11
            // give null.
            return
                recognize(serial) ?
                    "2107.921."+serial.substring(2, 7) :
                    null;
        }
        
        /**
         * Obtain CIM device path from serial.
         */
        public String cimPath(String serial, String targetESS)
        {
            return recognize(serial) ?
                "IBMTSESS_Volume."
                    + CIM.value.keyValuePair("SystemName", targetESS)
                    + "," + CIM.value.keyValuePair("SystemCreationClassName", "IBMTSESS_StorageSystem")
                    + "," + CIM.value.keyValuePair("DeviceID", uncheckedDevNum(serial))
                    + "," + CIM.value.keyValuePair("CreationClassName", "IBMTSESS_Volume")
                 : null;
        }
        
        private String uncheckedDevNum(String serial)
        {
            // Characters 7 to 10, lower-cased; unchecked, so callers must first confirm the length
            // is 11.
            return serial.substring(7, 11).toLowerCase();
        }
        
        /**
         * Obtain device ID (aka LUN device number) from serial.
         */
        public String deviceID(String serial)
        {
            return
                recognize(serial) ?
                    uncheckedDevNum(serial) :
                    null;
        }

    }

    /**
     * Handles 8-character serials; added to the list ahead of the 11-character type, though the
     * two lengths never overlap.
     */
    private class ESSSharkVolume implements ESS, ESSVolumeType
    {
        ESSSharkVolume() {}
    
        /** Recognizes 8-character serials */
        private boolean recognize(String serial)
        {
            if (serial.length() == 8)
                return true;
            return false;
        }
        
        /**
         * Obtain CIMOM serial from serial (may be null)
         */
        public String controllerID(String serial)
        {
            // The last five characters, after index 3, make the controller serial under a "2105."
            // prefix.
            return recognize(serial) ?
                "2105."+serial.substring(3, 8) :
                null;
        }
        
        /**
         * Obtain CIM device path from serial.
         */
        public String cimPath(String serial, String targetESS)
        {
            return recognize(serial) ?
                "IBMTSESS_Volume."
                    + CIM.value.keyValuePair("SystemName", targetESS)
                    + "," + CIM.value.keyValuePair("SystemCreationClassName", "IBMTSESS_StorageSystem")
                    + "," + CIM.value.keyValuePair("DeviceID", uncheckedDevNum(serial))
                    + "," + CIM.value.keyValuePair("CreationClassName", "IBMTSESS_Volume")
                 : null;
        }
        
        private String uncheckedDevNum(String serial)
        {
            // A "1" is prefixed to the first three characters, lower-cased; for a serial starting
            // with ABC this gives "1abc".
            return new StringBuffer("1").append(serial.substring(0, 3).toLowerCase()).toString();
        }
        
        /**
         * Obtain device ID (aka LUN device number) from serial.
         */
        public String deviceID(String serial)
        {
            return
                recognize(serial) ?
                    uncheckedDevNum(serial) :
                    null;
        }
    }

    /**
     * Initializes ESS instance of StorageManagerFactory with the supplied CIMAddress
     * and CIM client.
     * 
     * @throws VssException.MissingParameter any parameter was null
     */
    public ESSManagerFactory(
        CIMAddress cimAddress_, ESSCIMClient cimClient_,
        VSSVDSLogger log_, String freeInitiator_, String reservedInitiator_, int FCver_)
            throws VssException.MissingParameter
    {
        // Every reference argument is checked here, so later methods use these fields without null
        // tests.
        if (cimAddress_ == null)
            throw new VssException.MissingParameter("cimAddress_");
        if (cimClient_ == null)
            throw new VssException.MissingParameter("cimClient_");
        if (log_ == null)
            throw new VssException.MissingParameter("log_");
        if (freeInitiator_ == null)
            throw new VssException.MissingParameter("freeInitiator_");
        if (reservedInitiator_ == null)
            throw new VssException.MissingParameter("reservedInitiator_");
            
        _cimAddress = cimAddress_;
        _cimClient = cimClient_;
        _log = log_;
        _freeInitiator = freeInitiator_;
        _reservedInitiator = reservedInitiator_;
        _FCver = FCver_;
        // The order here is the order getTargetESS tries the types for each serial.
        _essVolumeTypes = new Vector();
        _essVolumeTypes.add(new ESSSharkVolume());
        _essVolumeTypes.add(new ESSMMVolume());
    }

    /**
     * Creates a LunManager
     * <P>
     * The LUNs in the array must all be from the same ESS.
     * 
     * @param lun the volume serials
     * @param setAllVarsNow not used by this implementation
     * @throws VssException.MismatchedState volumes are from different ESSs
     * @throws VssException.InvalidValue volume serial format is unrecognized 
     * @throws VssException.MissingParameter 
     */
    public LunManager createLunManager(String[] lun, boolean setAllVarsNow)
    throws VssException.InvalidValue, VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement
    {
        // setAllVarsNow is ignored; the same list of volume types is shared with every manager
        // created.
        return new ESSLunManager(
            lun,
            _cimClient,
            _cimAddress.getNamespace(),
            _log,
            _essVolumeTypes);
    }

    /**
     * Creates a snapshot manager
     * @param id not used by this implementation
     * @return SnapshotManager
     * @throws CIMException
     */
    public SnapshotManager createSnapshotManager(int id)
    throws CIMException,
           VssException.Authorization, VssException.Broke, VssException.InvalidValue, VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement
    {
        // The id argument is not passed on.
        return new ESSSnapshotManager(_cimAddress, _cimClient, _log, _freeInitiator, _FCver, _essVolumeTypes);
    }

    /**
     * Creates a snapshot target manager whose target is the given volumes.
     * 
     * @param vol the volumes to modify
     * @return the Target
     * @throws CIMException
     * @throws VssException.Authorization
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MismatchedState
     * @throws VssException.MissingParameter
     * @throws VssException.NullElement
     * @throws VssException.PartialSkip
     * @throws VssException.UnsupportedValue
     */
    public SnapshotManager.Target createSnapshotTargetManager(List vol)
    throws CIMException,
           VssException.Authorization, VssException.Broke, VssException.InvalidValue,
           VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
           VssException.PartialSkip, VssException.UnsupportedValue
    {
        return new ESSSnapshotManager.Target(vol, _cimAddress, _cimClient, _log, _freeInitiator, _essVolumeTypes);
    }

    /**
     * Creates a snapshot target manager whose target is the given volumes; the ESS Target
     * builds its own LunManager, so lm is not used.
     * 
     * @param vol the target volumes
     * @param lm a LunManager
     * @throws CIMException
     * @throws VssException.Authorization
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MismatchedState
     * @throws VssException.MissingParameter
     * @throws VssException.NullElement
     * @throws VssException.PartialSkip
     * @throws VssException.UnsupportedValue
     */
    public SnapshotManager.Target createSnapshotTargetManager(
        List vol,
        LunManager lm)
    throws CIMException,
           VssException.Authorization, VssException.Broke, VssException.InvalidValue,
           VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
           VssException.PartialSkip, VssException.UnsupportedValue
    {
        return createSnapshotTargetManager(vol);
    }

    /**
     * Creates a snapshot target manager whose target is the volumes with the given serials;
     * the ESS Target builds its own LunManager, so lm is not used.
     * 
     * @param serial the target volume serials
     * @param lm a LunManager
     * @throws CIMException
     * @throws VssException.Authorization
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MismatchedState
     * @throws VssException.MissingParameter
     * @throws VssException.NullElement
     * @throws VssException.PartialSkip
     * @throws VssException.UnsupportedValue
     */
    public SnapshotManager.Target createSnapshotTargetManager(
        String[] serial,
        LunManager lm)
    throws CIMException,
           VssException.Authorization, VssException.Broke, VssException.InvalidValue,
           VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
           VssException.PartialSkip, VssException.UnsupportedValue
    {
        return createSnapshotTargetManager(serial);
    }

    /**
     * Creates a snapshot target manager whose target is the volumes with
     * the given serials.
     * 
     * @param serial the serials of the volumes which will become snapshot targets.
     * @return the Target manager to modify
     * @throws CIMException
     * @throws VssException.Authorization
     * @throws VssException.Broke
     * @throws VssException.InvalidValue
     * @throws VssException.MismatchedState
     * @throws VssException.MissingParameter
     * @throws VssException.NullElement
     * @throws VssException.PartialSkip
     * @throws VssException.UnsupportedValue
     */
    public SnapshotManager.Target createSnapshotTargetManager(
        String[] serial)
        throws CIMException,
               VssException.Authorization, VssException.Broke, VssException.InvalidValue,
               VssException.MismatchedState, VssException.MissingParameter, VssException.NullElement,
               VssException.PartialSkip, VssException.UnsupportedValue
    {
        return new ESSSnapshotManager.Target(serial, _cimAddress, _cimClient, _log, _freeInitiator, _essVolumeTypes);
    }

    /**
     * Creates a PoolManager
     */

    public PoolManager createPoolManager()
    throws CIMException
    {
        // Uses the free initiator only; the reserved initiator is not passed to this manager.
        return new ESSPoolManager(_cimClient, _cimAddress.getNamespace(), _log, _freeInitiator);
    }
}
