/*
 * Creates the managers StorageService delegates to: a LunManager for volume assignment, a
 * SnapshotManager for a new flash copy, a SnapshotManager.Target for existing targets and a
 * PoolManager for listing volumes. Each method declares the failures its creation can raise.
 */
import com.ibm.cim.CIMException;

import java.util.List;

public interface StorageManagerFactory {
	/**
	 * StorageService passes strict as true from assignLuns and deassignLuns and false from
	 * setTargetSVC; this is the only creator that does not declare CIMException.
	 */
	LunManager createLunManager(String[] volSers ,boolean strict)
		throws VssException.Broke,
			VssException.Authorization,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue;
	
	/**
	 * StorageService.findTarget passes copyMode 0.
	 */
	SnapshotManager createSnapshotManager(int copyMode)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue;

    /**
     * Four overloads accept the targets as a List or a serial array, with or without a LunManager;
     * StorageService uses the array forms and passes its LunManager only for ibmvssconfig_cleanup.
     */
    SnapshotManager.Target createSnapshotTargetManager(List volumes)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue;
	
	SnapshotManager.Target createSnapshotTargetManager(List volumes, LunManager rwModeSetterLM)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue;

    SnapshotManager.Target createSnapshotTargetManager(String [] tgtARR , LunManager rwModeSetterLM)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue;

	 SnapshotManager.Target createSnapshotTargetManager(String [] tgtARR)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue;

	/**
	 * Used by StorageService.listVols, which creates a new PoolManager for every call.
	 */
	PoolManager createPoolManager()
		throws CIMException,
			VssException.InvalidValue,
			VssException.MissingParameter;
}
