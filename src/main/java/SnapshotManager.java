/*
 * Declares the flash-copy operations on a set of source volumes, called in the order findTarget,
 * prepareFlashCopy, executeFlashCopy, plus withdrawal and cleanup. The nested Target interface
 * covers operations on target volumes that already exist. Each method lists the CIM and
 * VssException kinds it may throw, which callers map to return codes.
 */
import com.ibm.cim.CIMException;

public interface SnapshotManager {
	//first one to be called
	String[] findTarget(String [] srcVolsers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue;

	//second one to be called
	void prepareFlashCopy()
		throws CIMException,
			VssException.Broke,
			VssException.InferredState,
			VssException.NullElement,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.UnsupportedValue;

	//third one to be called
	void executeFlashCopy()
                throws CIMException,
                        VssException.Broke,
                        VssException.InferredState;


	/**
	 * Takes the target serials explicitly, unlike prepareFlashCopy, executeFlashCopy and cleanup,
	 * which work on the volumes the manager already holds.
	 */
	void withdrawFlashCopy(String[] tgtVolsers)
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue;

	void cleanup()
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue;

	/**
	 * Operations on an already chosen set of targets;
	 * StorageManagerFactory.createSnapshotTargetManager builds it from a volume list or a serial
	 * array.
	 */
	interface Target {
		void withdrawFlashCopy()
			throws CIMException,
				VssException.Broke,
				VssException.MissingParameter,
				VssException.UnsupportedValue;

		void cleanup()
			throws CIMException,
				VssException.Authorization,
				VssException.Broke,
				VssException.InferredState,
				VssException.InvalidValue,
				VssException.MismatchedState,
				VssException.MissingParameter,
				VssException.NullElement,
				VssException.UnsupportedValue;

	    /**
	     * The only Target operation declaring PartialSkip, which SVCService turns into E604.
	     */
	    void ibmvssconfig_cleanup()
		throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.PartialSkip,
			VssException.UnsupportedValue;

	}
}
