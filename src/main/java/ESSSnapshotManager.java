/*
 * Drives a point-in-time copy workflow on a storage controller through a CIM object manager.
 * findTarget picks a free-pool target volume of matching capacity for each source volume.
 * prepareFlashCopy turns the stored pairs into CIM path arrays, and executeFlashCopy passes them
 * to AttachReplicas on a storage configuration service. withdrawFlashCopy and cleanup undo the
 * copy relationships and the volume assignments. The nested Target holds a list of target volumes
 * on one controller, resolves that controller's configuration service when built, and carries the
 * withdraw, deassign and reassign steps. Calls must run in the order findTarget, prepareFlashCopy,
 * executeFlashCopy, because each reads state the previous one stores.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

/**
 * One manager accumulates a Target per findTarget call, plus the matching source volumes, until
 * executeFlashCopy or cleanup consumes them.
 */
public class ESSSnapshotManager implements SnapshotManager {

    /**
     * Source volumes appended by findTarget in the same order as the volumes of the Targets
     * appended to _target; prepareFlashCopy walks both lists in lockstep, so they must stay
     * aligned.
     */
    private List _srcVol = new Vector();
    private CIMAddress _cimAddress;
    private ESSCIMClient _cimClient;
    /**
     * Port name of the initiator whose assigned volumes form the free pool; assignments are
     * compared against it case-insensitively.
     */
    private String _freeInitiator;
    private VSSVDSLogger _log;
    /**
     * Selects the target ranking in findTarget; only the values 1 and 2 can rate a candidate above
     * unusable, so with any other value every source fails with UnsupportedValue106.
     */
    private int _FCVer;
    /**
     * ESSVolumeType objects tried in list order; for a given serial the first type returning
     * non-null decides its device ID or CIM path.
     */
    private List _essVolumeTypes;
    private CIMTimer _timer;

    /**
     * A group of target volumes on one controller, together with that controller's storage
     * configuration service path, resolved once in the constructor and reused by withdrawFlashCopy
     * and the manager's executeFlashCopy.
     */
    public static class Target implements SnapshotManager.Target {
        private List _vol;
        private CIMAddress _cimAddress;
        ESSCIMClient _cimClient;
        String _freeInitiator;
        VSSVDSLogger _log;
        private List _essVolumeTypes;
        private ESSLunManager _lm;
        private CIMTimer _timer;
        /**
         * Path of the IBMTSESS_StorageConfigurationService instance whose SystemName contains this
         * controller's serial; getSCS fills in its keys.
         */
        CIMObjectPath _configService;
        private String _controllerSerial;

        /**
         * Validates the logger and volume list, keeps the list itself as _vol, then does CIM work
         * eagerly: the LUN manager derives the controller serial and getSCS enumerates the
         * configuration services, so construction can fail with CIM or authorization errors.
         */
        Target(List vol_, CIMAddress cimAddress_, ESSCIMClient cimClient_,
                VSSVDSLogger log_, String freeInitiator_, List essVolumeTypes_)
                throws CIMException, VssException.Broke,
                VssException.Authorization, VssException.InvalidValue,
                VssException.MismatchedState, VssException.MissingParameter,
                VssException.NullElement {
            if (log_ == null) {
                throw (new VssException.MissingParameter("log_"));
            }
            if (vol_ == null) {
                throw (new VssException.MissingParameter("vol_"));
            }
            // Every element must be non-null; the index is reported as -1 because the iterator
            // does not count positions.
            for (Iterator i = vol_.iterator(); i.hasNext();) {
                if (i.next() == null) {
                    throw (new VssException.NullElement("vol_", -1));
                }
            }
            _vol = vol_;
            _cimAddress = cimAddress_;
            _cimClient = cimClient_;
            _log = log_;
            _freeInitiator = freeInitiator_;
            _essVolumeTypes = essVolumeTypes_;
            // Eagerly calculate controller serial and configService
            _lm = new ESSLunManager(vol_, _cimClient,
                    _cimAddress.getNamespace(), _log, essVolumeTypes_);
            // This cached serial is what browseLuns slices; controllerSerial() asks the LUN
            // manager again on each call.
            _controllerSerial = _lm.controllerSerial();
            // The timer has to exist before getSCS, which runs its enumeration through it.
            _timer = new CIMTimer(_log);
            _configService = getSCS(_lm.controllerSerial());
        }

        /**
         * Converts controller volume serial strings into ESSVolume objects and delegates to the
         * list constructor.
         */
        Target(String[] serial_, CIMAddress cimAddress_,
                ESSCIMClient cimClient_, VSSVDSLogger log_,
                String freeInitiator_, List essVolumeTypes_)
                throws CIMException, VssException.Broke,
                VssException.Authorization, VssException.InvalidValue,
                VssException.MismatchedState, VssException.MissingParameter,
                VssException.NullElement, VssException.UnsupportedValue {
            this(generateValidList(serial_), cimAddress_, cimClient_, log_,
                    freeInitiator_, essVolumeTypes_);
        }

        private static List generateValidList(String[] serial)
                throws VssException.Broke, VssException.InvalidValue,
                VssException.MismatchedState, VssException.MissingParameter,
                VssException.NullElement, VssException.UnsupportedValue {
            // Static because it is called inside the this(...) argument list, before any instance
            // state exists.
            return (ESSVolume.convertSerialtoVolume(Arrays.asList(serial)));
        }

        /**
         * Reads from the LUN manager each time instead of the cached _controllerSerial field.
         */
        public String controllerSerial() {
            return (_lm.controllerSerial());
        }

        public Iterator volIterator() {
            return (_vol.iterator());
        }

        public CIMObjectPath configService() {
            return (_configService);
        }

        /**
         * Enumerates every storage configuration service on the CIMOM and copies onto a path in
         * this namespace the keys of the first one whose SystemName contains controllerSerial();
         * the parameter itself is not read. An access-denied CIM error becomes Authorization, and
         * keys still null after the scan raise Broke.
         */
        private CIMObjectPath getSCS(String controllSerial)
                throws CIMException, VssException.Authorization, VssException.Broke {
            final String service = "IBMTSESS_StorageConfigurationService";
            final CIMObjectPath configService = new CIMObjectPath(service);
            configService.setNameSpace(_cimAddress.getNamespace());

            // Enumerate SCS on the CIMOM and find the right one...
            try {
                Enumeration en = (Enumeration) _timer.timeCIM(
                        new CIMTimer.Returner() {
                            public Object run() throws CIMException {
                                return (_cimClient
                                        .enumInstances(configService, true,
                                                false));
                            }
                        }, "Enum " + service);
                while (en.hasMoreElements()) {
                    CIMInstance cin = (CIMInstance) en.nextElement();
                    // Substring match, so any SystemName that contains the serial is accepted and
                    // the first such instance in enumeration order wins.
                    if ((cin.getProperty("SystemName").getValue().toString())
                            .indexOf(controllerSerial()) != -1) {
                        configService.setKeys(cin.getKeyValuePairs());
                        break;
                    }
                }
            } catch (CIMException e) {
                // The CIM error ID is searched for the access-denied status name; every other CIM
                // error propagates unchanged.
                if ((e.getID()).indexOf("CIM_ERR_ACCESS_DENIED") != -1)
                    throw (new VssException.Authorization(service));
                else
                    throw (e);
            }
            if (configService.getKeys() == null) {
                throw (new VssException.Broke("CIMOM", service, "(null)"));
            }
            return (configService);
        }

        /**
         * For each target volume, finds an IBMTSESS_StorageSynchronized association whose
         * SyncedElement text contains that volume's device ID and collects the association paths
         * keyed by volume serial. All of them are then sent to ModifySynchronizations with
         * operation code 2 in a single call. A volume without an association throws
         * UnsupportedValue before anything is modified; Target.cleanup catches that case and goes
         * on.
         */
        public void withdrawFlashCopy() throws CIMException, VssException.Broke,
                VssException.MissingParameter, VssException.UnsupportedValue {
            final CIMObjectPath sscop = new CIMObjectPath(
                    "IBMTSESS_StorageSynchronized");
            Map storageSynchronizations = new HashMap();
            try {
                Enumeration en = (Enumeration) _timer.timeCIM(
                        new CIMTimer.Returner() {
                            public Object run() throws CIMException {
                                return (_cimClient
                                        .enumInstances(sscop, true, false));
                            }
                        }, "Enum IBMTSESS_StorageSynchronized");
                // Once an association matches a volume, continue synchronizations moves on to the
                // next association, so each association is recorded for at most one volume; a
                // later association matching the same volume replaces the earlier map entry.
                synchronizations: while (en.hasMoreElements()) {
                    CIMInstance cin = (CIMInstance) en.nextElement();
                    CIMValue cv = cin.getProperty("SyncedElement")
                            .getValue();
                    for (Iterator i = _vol.iterator(); i.hasNext();) {
                        ESSVolume vol = (ESSVolume) i.next();
                        String devnum = null;
                        // Stops at the first volume type that yields a device ID; a volume that no
                        // type recognises aborts the whole withdrawal.
                        for (Iterator it = _essVolumeTypes.iterator(); it
                                .hasNext() && devnum == null;) {
                            ESSVolumeType t = (ESSVolumeType) it.next();
                            devnum = t.deviceID(vol.serial());
                        }
                        if (devnum == null)
                            throw (new VssException.UnsupportedValue("vol", vol
                                    .serial()));
                        // Only the association text is lowercased before the search; devnum is
                        // used as deviceID returned it.
                        if (cv.toString().toLowerCase().indexOf(devnum) != -1) {
                            sscop.setKeys(cin.getKeyValuePairs());
                            // The string form is taken at once because the same sscop object
                            // receives the keys of the next match.
                            String synch = sscop.toString();
                            storageSynchronizations.put(vol.serial(), synch);
                            _log.printDebug(new StringBuffer(
                                    "Storage synchronized found: ").append(
                                    synch).toString());
                            continue synchronizations;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure during the scan, including the UnsupportedValue above, has its stack
                // trace written inside a debug section and is then rethrown as is.
                _log.openDebug();
                e.printStackTrace();
                _log.closeDebug();
                throw e;
            }
            // Every target volume must have a synchronization path; one missing volume fails the
            // call before the controller is touched.
            for (Iterator i = _vol.iterator(); i.hasNext();) {
                ESSVolume vol = (ESSVolume) i.next();
                if (storageSynchronizations.containsKey(vol.serial()) == false)
                    throw (new VssException.UnsupportedValue("vol", vol.serial()));
            }
            sscop.setNameSpace(_cimAddress.getNamespace());
            // Synchronizations lists the path strings in HashMap value order, which is not tied to
            // the order of _vol.
            final Vector inParam = CIM.value
                    .propVector(new CIMProperty[] {
                            new CIMProperty("Operation", new CIMValue("2",
                                    CIM.UINT16)),
                            new CIMProperty("Synchronizations", new CIMValue(
                                    storageSynchronizations.values().toArray(),
                                    CIM.STRING_ARRAY))});
            final Vector outParam = new Vector();
            String returnString;
            int returnInt;
            CIMValue returnValue = (CIMValue) _timer.timeCIM(
                    new CIMTimer.Returner() {
                        public Object run() throws CIMException {
                            return (_cimClient.invokeMethod(
                                    _configService, "ModifySynchronizations",
                                    inParam, outParam));
                        }
                    }, "ModifySynchronizations");
            returnString = returnValue.toString();
            // The method's return value is read through its string form; a non-numeric value would
            // throw NumberFormatException here.
            returnInt = Integer.parseInt(returnString);
            if (returnInt == 0) {
                _log.printDebug("ModifySynchronizations successful!");
            } else if (returnInt == ESS.MISSING_PREREQUISITE) {
                _log
                        .printDebug("No need to execute ModifySynchronizations - FlashCopy completed.");
            } else {
                _log.printDebug(new StringBuffer("ModifySynchronizations ")
                        .append("returned: ").append(returnValue).toString());

                // UNSUPPORTED is thrown with only the raw code, without the CIMException ID that
                // other codes get.
                if (returnInt == ESS.UNSUPPORTED) {
                    throw (new VssException.Broke(_configService.toString(),
                            "ModifySynchronizations", returnString));
                }
                // Codes above ESS.BASE are rebased by subtracting it before building a
                // CIMException whose ID is appended to the message; with a base of B, a return of
                // B+4 builds the exception from 4, and a return of 4 is used as is.
                CIMException ce = new CIMException(
                        ((ESS.BASE < returnInt) ? (returnInt - ESS.BASE) : returnInt));
                throw (new VssException.Broke(_configService.toString(),
                        "ModifySynchronizations", new StringBuffer(
                                returnString).append(" ").append(ce.getID())
                                .toString()));
            }
        }

        /**
         * Callback that browseLuns calls once for each port and volume pair it finds assigned.
         */
        interface Processor {
            public void process(final String WWPN, final ESSVolume vol);
        }

        /**
         * Enumerates every IBMTSESS_ProtocolControllerForUnit association and, for each whose
         * Dependent volume matches one in vol, slices the port name out of the Antecedent and
         * hands both to the processor. Both values are cut from the text form of the key strings
         * at fixed offsets, so the method depends on that exact layout.
         */
        private void browseLuns(Collection vol, final Processor p)
                throws CIMException {
            final CIMObjectPath vcop = new CIMObjectPath(
                    "IBMTSESS_ProtocolControllerForUnit");
            vcop.setNameSpace(_cimAddress.getNamespace());

            // Collect all volumes to be cleaned and where they are assigned
            // from the IBMTSESS_ProtocolControllerForUnit instances.
            try {
                Enumeration enumeration = (Enumeration) _timer.timeCIM(
                        new CIMTimer.Returner() {
                            public Object run() throws CIMException {
                                return (_cimClient.enumInstances(
                                        vcop, true, false));
                            }
                        }, "Enum pcu");
                while (enumeration.hasMoreElements()) {
                    CIMInstance cin = (CIMInstance) enumeration.nextElement();
                    String dependentKeyPairs = cin.getProperty("Dependent")
                            .getValue().toString();
                    // The volume serial is rebuilt from the three characters that start 11 past
                    // "DeviceID" in the Dependent text, followed by the controller serial from its
                    // sixth character on; with a ten-character controller serial that is a
                    // three-plus-five-character result.
                    int dependentIndex = dependentKeyPairs.indexOf("DeviceID") + 11;
                    String currentVol = (dependentKeyPairs.substring(
                            dependentIndex, dependentIndex + 3))
                            + _controllerSerial.substring(5);
                    for (Iterator i = vol.iterator(); i.hasNext();) {
                        ESSVolume v = (ESSVolume) i.next();
                        // Case-insensitive match; a volume listed twice in vol triggers the
                        // processor twice for the same association.
                        if (currentVol.equalsIgnoreCase(v.serial())) {
                            _log.printDebug(new StringBuffer("Cleaning up: ")
                                    .append(v).toString());
                            String antecedentKeyPairs = cin.getProperty(
                                    "Antecedent").getValue().toString();
                            // The port name is the 16 characters that start 10 past "DeviceID" in
                            // the Antecedent text.
                            int antecedentIndex = antecedentKeyPairs
                                    .indexOf("DeviceID") + 10;
                            String WWPN = antecedentKeyPairs.substring(
                                    antecedentIndex, antecedentIndex + 16);
                            p.process(WWPN, v);
                        }
                    }
                }
            } catch (CIMException e) {
                _log.openDebug();
                e.printStackTrace();
                _log.closeDebug();
                throw (e);
            }
        }

        /**
         * Withdraws the copy relationships, carrying on if some volume has none, then groups the
         * target volumes by each port they are assigned to. Each group on a port other than the
         * free-pool initiator is deassigned, and finally every volume is assigned to the free-pool
         * initiator.
         */
        public void cleanup() throws CIMException, VssException.Broke,
                VssException.InvalidValue, VssException.MismatchedState,
                VssException.MissingParameter, VssException.NullElement,
                VssException.UnsupportedValue {
            try {
                withdrawFlashCopy();
            } catch (VssException.UnsupportedValue e) {
                // Nothing to withdraw for some volumes; go on cleaning up.
            }
            // Maps each port name to the set of target volumes that browseLuns found assigned to
            // it.
            final Map detachDevice = new HashMap();
            browseLuns(_vol, new Processor() {
                public void process(final String WWPN, final ESSVolume vol) {
                    if (!detachDevice.containsKey(WWPN))
                        detachDevice.put(WWPN, new HashSet());
                    ((Set) detachDevice.get(WWPN)).add(vol);
                }
            });
            for (Iterator i = detachDevice.entrySet().iterator(); i.hasNext();) {
                final Map.Entry e = (Map.Entry) i.next();
                final String WWPN = (String) e.getKey();
                // Groups on the free-pool port are left alone; every other port gets its own
                // ESSLunManager built from just that group before deassigning.
                if (WWPN.compareToIgnoreCase(_freeInitiator) != 0)
                    new ESSLunManager((Set) e.getValue(), _cimClient,
                            _cimAddress.getNamespace(), _log, _essVolumeTypes)
                            .deassignLuns((String) e.getKey());
            }
            // assignLuns covers every target volume, including volumes that were not assigned to
            // any port.
            ESSLunManager lm = new ESSLunManager(_vol, _cimClient,
                    _cimAddress.getNamespace(), _log, _essVolumeTypes);

            // Assign all the volumes just in case
            lm.assignLuns(_freeInitiator);
        }

        /**
         * Unlike cleanup, volumes assigned to any port other than the free-pool initiator are left
         * untouched, copy relationships included. Only the remaining volumes are withdrawn and
         * assigned back to the free pool, and if any volume was kept the method still ends by
         * throwing PartialSkip with the kept and total counts.
         */
        public void ibmvssconfig_cleanup() throws CIMException,
                VssException.Authorization, VssException.Broke,
                VssException.InvalidValue, VssException.MismatchedState,
                VssException.MissingParameter, VssException.NullElement,
                VssException.PartialSkip, VssException.UnsupportedValue {
            final Set preserve = new HashSet();
            browseLuns(_vol, new Processor() {
                public void process(final String WWPN, final ESSVolume vol) {
                    if (WWPN.compareToIgnoreCase(_freeInitiator) != 0) {
                        _log.printDebug(new StringBuffer("Volume ").append(
                                vol.serial()).append(" is assigned to ").append(
                                WWPN).append(".").append(
                                " Ibmvssconfig will not modify this "
                                        + "volume's configuration ").append(
                                " or flashcopy relationships.").toString());
                        // A volume assigned both to the free-pool port and to another port ends up
                        // here, since any other assignment adds it.
                        preserve.add(vol);
                    } else {
                        _log
                        .printDebug("We are going to add to free pool later, "
                                + "no need to unassign from free pool.");
                    }
                }
            });
            List modifiedTgtVolSers = new Vector();
            for (Iterator i = _vol.iterator(); i.hasNext();) {
                ESSVolume vol = (ESSVolume) i.next();
                if (preserve.contains(vol) == false) {
                    _log.printDebug(new StringBuffer("Cleaning up: ").append(
                            vol.serial()).toString());
                    modifiedTgtVolSers.add(vol);
                }
            }
            if (modifiedTgtVolSers.size() != 0) {
                // A Target built for the subset makes withdrawFlashCopy look only for these
                // volumes, and resolves the configuration service again; an UnsupportedValue from
                // a volume with no synchronization propagates here instead of being ignored.
                Target subsetTarget = new Target(modifiedTgtVolSers,
                        _cimAddress, _cimClient, _log,
                        _freeInitiator, _essVolumeTypes);
                // Withdraw FlashCopy for all volumes that are not preserved
                subsetTarget.withdrawFlashCopy();
                try {
                    // assignLuns() adds back to the free pool.
                    new ESSLunManager(subsetTarget._vol, _cimClient,
                            _cimAddress.getNamespace(), _log,
                            _essVolumeTypes).assignLuns(_freeInitiator);
                } catch (Exception e) {
                    // Any failure while assigning is wrapped in Broke603 naming the free-pool
                    // initiator.
                    throw (new VssException.Broke603(_freeInitiator,
                            "assignLuns", e));
                }
            }
            if (preserve.size() != 0)
                throw (new VssException.PartialSkip("VSS config", "cleanup",
                        preserve.size(), _vol.size()));

            _log.printDebug("ibmvssconfig_cleanup successful.");
        }
    };

    /**
     * One Target per findTarget call; prepareFlashCopy and cleanup require it non-empty, and
     * executeFlashCopy sends everything to the first Target's configuration service.
     */
    private List _target;
    /**
     * AttachReplicas input built by prepareFlashCopy; executeFlashCopy refuses to run while it is
     * null and clears it once the call returns, so each prepared set is sent at most once.
     */
    private Vector _executeParamters;

    /**
     * Only stores its arguments and creates the timer and an empty target list; no CIM call is
     * made here.
     */
    public ESSSnapshotManager(CIMAddress cimAddress_, ESSCIMClient cimClient_,
            VSSVDSLogger log_, String freeInitiator_, int FCVer_, List essVolumeTypes_)
            throws CIMException, VssException.Authorization, VssException.Broke,
            VssException.InvalidValue, VssException.MismatchedState,
            VssException.MissingParameter, VssException.NullElement {
        _cimAddress = cimAddress_;
        _cimClient = cimClient_;
        _log = log_;
        _freeInitiator = freeInitiator_;
        _FCVer = FCVer_;
        _essVolumeTypes = essVolumeTypes_;
        _timer = new CIMTimer(_log);
        _target = new Vector();
        _executeParamters = null;
    }

    // Finds a free pool target volume for each source volume and returns
    // the target serials.
    public String[] findTarget(String[] srcVolSers)
            throws CIMException, VssException.Authorization, VssException.Broke,
            VssException.InvalidValue, VssException.MismatchedState,
            VssException.MissingParameter, VssException.NullElement,
            VssException.UnsupportedValue {
        _log.printDebug("Enter findTarget");
        if (srcVolSers == null) {
            throw (new VssException.MissingParameter("srcVolSers"));
        }

        for (int i = 0; i != srcVolSers.length; i++) {
            if (srcVolSers[i] == null) {
                throw (new VssException.NullElement("srcVolSers", i));
            }
        }

        // tgtVols gets one chosen volume instance per source, in source order; availVolsHM maps
        // path strings to free-pool volume instances; allVolsHM is filled by the background thread
        // with volume instances keyed by path string.
        List tgtVols = new Vector();
        Map availVolsHM = new HashMap();
        Map allVolsHM = new HashMap();

        // Make a new connection as the old one will be used to construct a
        // second ESSLunManager
        _log.printDebug("Making new CIMClient for parallel connection");
        // Runs the construction inline so that any failure to open the second client surfaces as
        // Broke107 naming the address.
        CIMClient gvltClient = (CIMClient) new Object() {
            public Object run() throws VssException.Broke107 {
                try {
                    return new CIMClient(_cimAddress.getCIMNamespace(),
                            _cimAddress.getUsername(), _cimAddress.getPassword());
                } catch (Exception e) {
                    throw new VssException.Broke107("CIMClient",
                            _cimAddress.toString());
                }
            }
        }.run();

        // getVolListThread takes a CIMClient as a parameter.
        final ESSLunManager lm = new ESSLunManager(srcVolSers, _cimClient,
                _cimAddress.getNamespace(), _log, _essVolumeTypes);
        _log.printDebug("After parallel connection");
        // The thread fills allVolsHM over the second client while this thread enumerates unit
        // associations over the first; allVolsHM is read only after join.
        Thread vlThread = lm.getVolListThread(gvltClient, allVolsHM);

        vlThread.start();
        _log.printDebug("new thread started");

        final CIMObjectPath pcfucop = new CIMObjectPath(
                "IBMTSESS_ProtocolControllerForUnit");
        pcfucop.setNameSpace(_cimAddress.getNamespace());

        // Antecedent Type: *.IBMTSESS_FCPort
        // Dependent Type: *.IBMTSESS_Volume
        final Enumeration en = new Object() {
            public Enumeration run() throws VssException.Broke102 {
                try {
                    return (Enumeration) _timer.timeCIM(new CIMTimer.Returner() {
                        public Object run() throws CIMException {
                            return (_cimClient.enumInstances(
                                    pcfucop, true, false));
                        }
                    }, "Enum IBMTSESS_ProtocolControllerForUnit");
                } catch (Exception e) {
                    throw new VssException.Broke102(pcfucop.toString(),
                            "enumInstances");
                }
            }
        }.run();

        // Id the Free Pool volumes
        try {
            // A failure while waiting is only logged and the method goes on with whatever
            // allVolsHM holds.
            vlThread.join();
        } catch (Exception e) {
            _log.openDebug();
            e.printStackTrace();
            _log.closeDebug();
        }

        // Closed only after join because the worker thread uses this client.
        gvltClient.close();// We're done with it now...
        gvltClient = null;

        _log.printDebug("GetVolListThread is done");
        // availVolsHM will hold the free pool volumes on this ESS
        _timer.timeVoid(new Runnable() {
            public void run() {
                while (en.hasMoreElements()) {
                    CIMInstance cin = (CIMInstance) en.nextElement();
                    String onShark = cin.getProperty("Antecedent").getValue()
                            .toString();
                    if (onShark.indexOf(lm.controllerSerial()) != -1) {
                        if (onShark.indexOf(_freeInitiator) == -1) continue;
                        CIMObjectPath myCOP = (CIMObjectPath) (cin
                                .getProperty("Dependent").getValue().getValue());
                        if (myCOP == null) {
                            _log
                            .printDebug("IBMTSESS_ProtocolControllerForUnit.Dependent is null.");
                            break;
                        }
                        CIMInstance theVolCin = ((CIMInstance) allVolsHM
                                .get(myCOP.toString()));
                        if (theVolCin == null) {
                            _log.printDebug("Volume is not in allVolsHM.");
                            break;
                        }
                        availVolsHM.put(myCOP.toString(), theVolCin);
                    }
                }
            }
        }, "Get Free Pool volumes");

        // The key set is iterated while each chosen volume is removed from both it and
        // availVolsHM, so one free volume is handed to at most one source.
        Set availVolsSet = new HashSet(availVolsHM.keySet());

        // Match up Sources and Targets
        for (int k = 0; k != srcVolSers.length; k++) {
            CIMInstance theSourceVol = null;
            String sourceVolSer = null;
            // The source's CIM path comes from the first volume type whose cimPath resolves the
            // serial on this controller.
            for (Iterator types = _essVolumeTypes.iterator(); types.hasNext()
                    && sourceVolSer == null;) {
                ESSVolumeType t = (ESSVolumeType) types.next();
                sourceVolSer = t.cimPath(srcVolSers[k], lm.controllerSerial());
            }
            _log.printDebug(new StringBuffer("Finding a target for: ").append(
                    sourceVolSer).toString());

            theSourceVol = ((CIMInstance) allVolsHM.get(sourceVolSer));
            // Capacity
            String capStr = theSourceVol.getProperty("cap").getValue()
                    .toString();

            // Candidate capacities are compared with exact float equality against this value.
            float cap = Float.parseFloat(capStr);
            // LSS Unique ID
            String lss = theSourceVol.getProperty("lss").getValue().toString();
            // Volume Serial Number
            String vs = theSourceVol.getProperty("vs").getValue().toString();

            // Quality levels are compared numerically, and the candidate loop stops as soon as
            // quality reaches best.
            int unusable = 0;
            int good = 1;
            int better = 2;
            int best = 3;
            int quality = unusable;

            String foundVol = null;

            for (Iterator it1 = availVolsSet.iterator(); it1.hasNext()
                    && quality < best;) {
                String key = it1.next().toString();
                CIMInstance vol = ((CIMInstance) availVolsHM.get(key));

                float currcap = Float.parseFloat(vol.getProperty("cap")
                        .getValue().toString());

                if (!(cap == currcap)) continue;

                String currunit = vol.getProperty("unit").getValue().toString();

                // Only volumes sized in GB units are considered.
                if (!(currunit.compareToIgnoreCase("GB") == 0)) continue;

                String currlss = vol.getProperty("lss").getValue().toString();

                int current_quality = unusable;
                // Only candidates in the same LSS qualify: a different volume serial rates best
                // and the same serial rates good. For a source in LSS L1 with serial V1, a
                // candidate L1/V2 rates best and ends the search, L1/V1 rates good, and any L2
                // candidate stays unusable.
                if (_FCVer == 1) {
                    // If same LSS, then use Volume Serial Number
                    // (note this may have contention issues)
                    if (lss.compareToIgnoreCase(currlss) == 0) {
                        foundVol = key;
                        String currvs = vol.getProperty("vs").getValue()
                                .toString();
                        current_quality = (vs.compareToIgnoreCase(currvs) == 0) ? good
                                : best;
                    }
                } else if (_FCVer == 2) {
                    if (!(lss.compareToIgnoreCase(currlss) == 0)) {
                        // A different LSS is the best choice
                        current_quality = best;
                    } else if (quality < better) {
                        String currvs = vol.getProperty("vs").getValue()
                                .toString();
                        current_quality = (vs.compareToIgnoreCase(currvs) == 0) ? good
                                : better;
                    }
                }

                // quality rises only on a strictly higher score.
                if (quality < current_quality) {
                    quality = current_quality;
                    foundVol = key;
                }
            }

            // No candidate qualified; the error names the source by index, such as srcVolSers[2].
            if (foundVol == null) {
                throw (new VssException.UnsupportedValue106(
                        new StringBuffer("srcVolSers[").append(k).append("]")
                                .toString(), srcVolSers[k]));
            }

            // Removing the pick here keeps later sources from choosing the same volume.
            CIMInstance tmpcin = (CIMInstance) availVolsHM.remove(foundVol);

            if (tmpcin == null) {
                throw (new VssException.UnsupportedValue106(
                        new StringBuffer("srcVolSers[").append(k).append("]")
                                .toString(), srcVolSers[k]));
            }

            availVolsSet.remove(foundVol);

            tgtVols.add(tmpcin);
        }
        // tgtVol is indexed like srcVolSers, so position k pairs source k with its target.
        ESSVolume[] tgtVol = new ESSVolume[srcVolSers.length];
        _log.printDebug("Source\t- \tTarget");
        for (int k = 0; k != srcVolSers.length; k++) {
            String sourceSerial, targetSerial;
            try {
                sourceSerial = srcVolSers[k];
                // The target serial is the first element of OtherIdentifyingInfo; any failure
                // reading it, such as a missing property or an empty vector, becomes Broke
                // carrying the exception message.
                targetSerial = ((Vector) ((CIMInstance) tgtVols.get(k))
                        .getProperty("OtherIdentifyingInfo").getValue()
                        .getValue()).get(0).toString();
            } catch (Exception e) {
                throw new VssException.Broke("CIMOM", "OtherIdentifyingInfo",
                        e.getMessage());
            }

            boolean srcRecognized = false;
            boolean tgtRecognized = false;
            boolean matched = false;

            // Tries each volume type until one recognises both serials; the flags record which
            // side any type recognised, so the error names the unrecognised source first, then the
            // target, then the mismatch.
            for (Iterator it = _essVolumeTypes.iterator(); it.hasNext()
                    && !matched;) {
                ESSVolumeType t = (ESSVolumeType) it.next();

                boolean srcThis = (t.controllerID(sourceSerial) != null);
                boolean tgtThis = (t.controllerID(targetSerial) != null);

                matched = (srcThis && tgtThis);
                srcRecognized = (srcThis | srcRecognized);
                tgtRecognized = (tgtThis | tgtRecognized);
            }

            if (!srcRecognized)
                throw (new VssException.UnsupportedValue("sourceSerial",
                        sourceSerial));
            if (!tgtRecognized)
                throw (new VssException.UnsupportedValue("targetSerial",
                        targetSerial));
            if (!matched)
                throw (new VssException.MismatchedState(sourceSerial,
                        targetSerial));

            _log.printDebug(new StringBuffer(String
                    .valueOf(srcVolSers[k])).append("\t- \t").append(
                    sourceSerial).toString());
            tgtVol[k] = new ESSVolume(targetSerial);
        }

        // Second pass over the pairs, logging each source with its target serial.
        for (int k = 0; k != srcVolSers.length; k++) {
            if (tgtVol[k] == null) {
                throw (new VssException.UnsupportedValue106(
                        new StringBuffer("srcVolSers[").append(k).append("]")
                                .toString(), srcVolSers[k]));
            }
            _log.printDebug(new StringBuffer("").append(srcVolSers[k])
                    .append("\t- \t").append(tgtVol[k].serial()).toString());
        }
        _log.printDebug("Source\t- \tTarget");
        // Building the Target resolves the controller serial and configuration service for the
        // chosen volumes; a controller different from the first stored Target's is rejected, since
        // AttachReplicas is sent only to the first Target's service.
        Target t = new Target(Arrays.asList(tgtVol), _cimAddress, _cimClient,
                _log, _freeInitiator, _essVolumeTypes);
        if (_target.size() != 0) {
            Target t0 = (Target) _target.iterator().next();
            if (!Objects.equals(t.controllerSerial(), t0.controllerSerial())) {
                throw (new VssException.UnsupportedValue106("srcVolSers[0]",
                        srcVolSers[0]));
            }
        }
        // The Target and its sources are appended together, only after every check has passed, so
        // _target and _srcVol keep the same pairing order.
        _target.add(t);
        _srcVol.addAll(ESSVolume.convertSerialtoVolume(Arrays.asList(srcVolSers)));
        String[] serials = new String[tgtVol.length];
        for (int k = 0; k != tgtVol.length; k++) {
            serials[k] = tgtVol[k].serial();
        }
        return (serials);

    }

    /**
     * Pairs each stored source with the target at the same position, turns both into CIM paths
     * with the first volume type that resolves both against the first Target's controller, and
     * stores SourceElement, TargetElement and CopyType 5 as the AttachReplicas input. Throws
     * InferredState when no Target has been added.
     */
    public void prepareFlashCopy() throws CIMException,
            VssException.InferredState, VssException.NullElement,
            VssException.MismatchedState, VssException.MissingParameter {

        _log.printDebug("Beginning prepareFlashCopy");
        if (_target.size() == 0) throw (new VssException.InferredState(
                "_target"));
        Target t0 = (Target) _target.iterator().next();

        List srcVols = new Vector();
        List tgtVols = new Vector();
        // Volumes previously stored in _target and _srcVol, match up the
        // iterators
        for (Iterator svi = _srcVol.iterator(), ti = _target.iterator(); ti
                .hasNext();) {
            Target t = (Target) ti.next();
            for (Iterator tvi = t.volIterator(); tvi.hasNext();) {
                ESSVolume source = (ESSVolume) svi.next();
                ESSVolume target = (ESSVolume) tvi.next();
                boolean valid = false;
                String src = null;
                String tgt = null;
                // src and tgt are overwritten for each type; if no single type resolves both,
                // MismatchedState is thrown, even when one type resolved just the source.
                for (Iterator it = _essVolumeTypes.iterator(); it.hasNext()
                        && !valid;) {
                    ESSVolumeType vt = (ESSVolumeType) it.next();
                    src = vt.cimPath(source.serial(), t0.controllerSerial());
                    tgt = vt.cimPath(target.serial(), t0.controllerSerial());
                    valid = (src != null) && (tgt != null);
                }
                if (!valid) {
                    throw (new VssException.MismatchedState(source.serial(),
                            target.serial()));
                }
                srcVols.add(src);
                tgtVols.add(tgt);
            }
        }
        _log.printDebug("Volume arrays created.");
        _executeParamters = CIM.value
                .propVector(new CIMProperty[] {
                        new CIMProperty("SourceElement", new CIMValue(srcVols
                                .toArray(), CIM.STRING_ARRAY)),
                        new CIMProperty("TargetElement", new CIMValue(tgtVols
                                .toArray(), CIM.STRING_ARRAY)),
                        new CIMProperty("CopyType", new CIMValue("5",
                                CIM.UINT16))});
        _log.printDebug("Exiting prepareFlashCopy");
    }

    /**
     * Invokes AttachReplicas once on the first Target's configuration service with the prepared
     * parameters; every nonzero return code ends in Broke carrying the raw code.
     */
    public void executeFlashCopy() throws VssException.Broke,
            VssException.InferredState, CIMException {
        if (_executeParamters == null) throw (new VssException.InferredState(
                "_executeParamters"));
        final CIMObjectPath configService = ((Target) _target.iterator().next())
                .configService();
        final Vector outParam = new Vector();
        String returnString;
        int returnInt;
        _log.printDebug("Calling AttachReplicas");
        CIMValue returnValue = (CIMValue) _timer.timeCIM(
                new CIMTimer.Returner() {
                    public Object run() throws CIMException {
                        return (_cimClient.invokeMethod(
                                configService, "AttachReplicas",
                                _executeParamters, outParam));
                    }
                }, "FlashCopy");
        // Cleared as soon as the call returns, so a repeated execute needs a new prepareFlashCopy.
        _executeParamters = null;
        returnString = returnValue.toString();
        returnInt = Integer.parseInt(returnString);
        if (returnInt != 0) {
            _log
            .printDebug(new StringBuffer("returnValue: ")
                    .append(returnValue).toString());
            // CREATING_INDICATION_FAILURE is logged with a pointer to the ICAT log and thrown at
            // once, without the generic logging below.
            if (returnInt == ESS.CREATING_INDICATION_FAILURE) {
                _log
                        .printDebug("FlashCopy failed.  Please check the ICAT log.");
                throw new VssException.Broke(configService.toString(),
                        "AttachReplicas", returnString);
            }

            // fall through

            _log.printDebug(new StringBuffer("AttachReplicas ").append(
                    "returned: ").append(returnValue).toString());
            if (returnInt == ESS.SOURCE_ALSO_TARGET) {
                throw (new VssException.Broke(configService.toString(),
                        "AttachReplicas", returnString));
            }
            // The rebased CIMException is built only so its ID can be logged.
            CIMException ce = new CIMException(
                    ((ESS.BASE < returnInt) ? (returnInt - ESS.BASE) : returnInt));
            _log.printDebug(ce.getID());
        }

        // For nonzero codes the block above has already logged, and for SOURCE_ALSO_TARGET
        // thrown; every remaining nonzero code is thrown here.
        if (returnInt == ESS.RETRIEVE_INTERNAL_SERVICE) {
            throw new VssException.Broke(configService.toString(),
                    "AttachReplicas", returnString);
        }

        // Any other nonzero return code is a failure
        if (returnInt != 0) {
            throw new VssException.Broke(configService.toString(),
                    "AttachReplicas", returnString);
        }
    }

    /**
     * Builds a new Target from the given serials, which resolves their controller and
     * configuration service, then withdraws all their copy relationships; _target is set to null
     * only when the withdrawal returns normally.
     */
    public void withdrawFlashCopy(String[] tgtVolSer) throws CIMException,
            VssException.Authorization, VssException.Broke,
            VssException.InvalidValue, VssException.MismatchedState,
            VssException.MissingParameter, VssException.NullElement,
            VssException.UnsupportedValue {
        if (tgtVolSer == null) {
            throw (new VssException.MissingParameter("tgtVolser"));
        }
        new Target(tgtVolSer, _cimAddress, _cimClient, _log, _freeInitiator,
                _essVolumeTypes).withdrawFlashCopy();
        _target = null;
    }

    /**
     * Runs Target.cleanup for each stored Target in the order added; an exception stops the loop
     * with later Targets untouched, and _target is set to null only after all of them finish.
     */
    public void cleanup() throws CIMException, VssException.Broke,
            VssException.InferredState, VssException.InvalidValue,
            VssException.MismatchedState, VssException.MissingParameter,
            VssException.NullElement, VssException.UnsupportedValue {
        if (_target.size() == 0) {
            throw (new VssException.InferredState("_target"));
        }
        for (Iterator i = _target.iterator(); i.hasNext();) {
            ((Target) i.next()).cleanup();
        }
        _target = null;
    }
};
