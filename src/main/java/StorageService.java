/*
 * Holds the state behind SVCService: a factory plus a cached LunManager and SnapshotManager that
 * persist between calls. findTarget creates the SnapshotManager, prepareFlashCopy and
 * executeFlashCopy use it, and executeFlashCopy or cleanup discards it, so each flash copy starts
 * again with findTarget. assignLuns, deassignLuns and setTargetSVC create or replace the
 * LunManager, which whichWWPNsAreDefined and ibmvssconfig_cleanup then require. Withdrawal,
 * cleanup and volume listing build a fresh manager from the factory on each call.
 */
import com.ibm.cim.CIMException;

public class StorageService implements IBMVSSCfgIfc, VSSHardwareSnapshotIfc, VSSProviderCreateSnapshotIfc {
	private StorageManagerFactory	_mf;
	private LunManager		_lm;
	private SnapshotManager		_snapshot;

	/**
	 * A null factory is rejected at once, so _mf is never null later; both managers start empty
	 * and are created on demand.
	 */
	public StorageService(StorageManagerFactory mf_) throws VssException.MissingParameter {
		if (mf_ == null) throw new VssException.MissingParameter("mf_");
		_mf = mf_;
		_lm = null;
		_snapshot = null;
	}

	/**
	 * SnapshotManager.findTarget()
	 * first one to be called
	 *
	 * @param srcVolsers[] (input)
	 *	source volume serials
	 * @return target volume serials
	 *
	 */
	public String[] findTarget(String[] srcVolsers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue {

		// Reuses a SnapshotManager left from an earlier findTarget not followed by a successful
		// executeFlashCopy or cleanup; otherwise a new one is created with copy mode 0.
		if (_snapshot == null) _snapshot = _mf.createSnapshotManager(0);
		return _snapshot.findTarget(srcVolsers);
	}

	/**
	 * LunManager.assignLuns()
	 *
	 * @param controllerWWPN
	 * WWPN of the controller want the volume
	 * to be assigned to
	 * @param volSers array of volsers to be assigned
	 */
	public void assignLuns(String controllerWWPN, String [] volSers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue {


		// With an existing LunManager, a new one is built only when every serial has length
		// SVC.SERIAL; if any serial differs, the old manager and its volume set are kept. An empty
		// array passes the check and builds a manager for no volumes. Without a manager, one is
		// always created from volSers.
		if (_lm != null) {
			boolean specialcase = false;
			for (int i=0; i<volSers.length; i++) {
				if (volSers[i].length() != SVC.SERIAL) {
					specialcase = true;
					break;
				}
			}

			if (!specialcase) {
				_lm = _mf.createLunManager(volSers, true);
			}
		}
		else {
			_lm = _mf.createLunManager(volSers, true);
		}

		// Acts on whichever manager was chosen above, so it may cover the earlier volume set
		// rather than volSers.
		_lm.assignLuns(controllerWWPN);
	}
	/**
	 * LunManager.deassignLuns()
	 *
	 * @param controllerWWPN
	 * WWPN of the controller want the volume
	 * to be unassigned from
	 * @param volSers array of volsers to be unassigned
	 */
	public void deassignLuns(String controllerWWPN, String [] volSers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue {
	
		// Same manager selection as assignLuns: a serial whose length differs from SVC.SERIAL
		// keeps the existing LunManager.
		if (_lm != null) {
			boolean specialcase = false;
			for (int i=0; i<volSers.length; i++) {
				if (volSers[i].length() != SVC.SERIAL) {
					specialcase = true;
					break;
				}
			}

			if (!specialcase) {
				_lm = _mf.createLunManager(volSers, true);
			}
		}
		else {
			_lm = _mf.createLunManager(volSers, true);
		}

		_lm.deassignLuns(controllerWWPN);
	}

	/**
	 * SnapshotManager.prepareFlashCopy()
	 * second one to be called
	 *
	 */
	public void prepareFlashCopy()
		throws CIMException,
			VssException.Broke,
			VssException.InferredState,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue {

		// Without a prior findTarget there is no snapshot, which is reported as InferredState.
		if (_snapshot == null) throw new VssException.InferredState("_snapshot");
		_snapshot.prepareFlashCopy();
	}

        /**
         * SnapshotManager.executeFlashCopy()
         * third one to be called
         *
         */
	public void executeFlashCopy()
		throws CIMException,
			VssException.Broke,
			VssException.InferredState {

		if (_snapshot == null) throw new VssException.InferredState("_snapshot");
		_snapshot.executeFlashCopy();
		// Clearing the snapshot forces the next cycle through findTarget; if executeFlashCopy
		// throws, this line is not reached and the manager stays in place.
		_snapshot = null;
	}
	

	public void withdrawFlashCopy(String[] tgtVolser_)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue {

		// Builds a new target manager from the serials each time, independent of _snapshot.
		_mf.createSnapshotTargetManager(tgtVolser_).withdrawFlashCopy();
	}

	public void cleanup(String[] TgtVolSers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue,
			VssException.PartialSkip {
		_mf.createSnapshotTargetManager(TgtVolSers).cleanup();
		// Drops any pending snapshot too, but only after cleanup succeeds.
		_snapshot = null;
    }

    public void ibmvssconfig_cleanup(String[] tgtVolSers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue {

		// Needs the LunManager from an earlier assign, deassign or setTargetSVC, and hands it to
		// the target manager.
		if (_lm == null) throw new VssException.NullElement("_lm", -1);
		_mf.createSnapshotTargetManager(tgtVolSers, _lm).ibmvssconfig_cleanup();
	}
	/**
	 * LunManager.whichWWPNsAreDefined()
	 * query operation checking which of the given WWPNs are defined
	 * @param WWPNs (input)
	 * 	list of WWPNs
	 * @return a boolean array, with a one-on-one mapping with input WWPNs;
	 * 	if isDefined[k] is true, then the kth WWPN is defined already
	 */
	public boolean[] whichWWPNsAreDefined(String[] WWPNs) throws CIMException, VssException.Broke, VssException.InferredState, VssException.MissingParameter, VssException.NullElement {
		// Answers from the cached LunManager, so the query depends on an earlier assign, deassign
		// or setTargetSVC.
		if (_lm == null) throw new VssException.InferredState("LunManager");
		return _lm.whichWWPNsAreDefined(WWPNs);
	}


	public void listVols(String HostInitiator)
		throws CIMException,
			VssException.Broke,
			VssException.MissingParameter,
			VssException.InvalidValue {
		_mf.createPoolManager().listVols(HostInitiator);
	}

	public void setTargetSVC(String[] volSers, String targetSVC)
		throws VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.UnsupportedValue,
			VssException.NullElement {
		if (targetSVC == null) throw new VssException.NullElement("targetSVC", -1);
		// Only configures a LunManager when none exists; with one already present the call does
		// nothing, even for a different targetSVC. The new manager is non-strict and gets its
		// target machine, config service and I/O group set in that order.
		if (_lm == null) {
			_lm = _mf.createLunManager(volSers, false);
			_lm.setTargetMachine(targetSVC);
			_lm.setConfigService();
			_lm.setIOGroup();
		}
	}
}
