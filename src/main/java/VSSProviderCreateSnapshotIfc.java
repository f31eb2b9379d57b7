/*
 * Declares the three flash-copy steps a snapshot provider exposes (prepare, execute and withdraw),
 * each with the VssException kinds it may raise alongside CIMException.
 */
import com.ibm.cim.CIMException;

public interface VSSProviderCreateSnapshotIfc
{
    public void prepareFlashCopy()
    throws CIMException, VssException.Broke,
           VssException.InferredState, VssException.MismatchedState,
           VssException.MissingParameter, VssException.NullElement,
           VssException.UnsupportedValue;

    public void executeFlashCopy()
    throws CIMException, VssException.Broke, VssException.InferredState;

    /**
     * Only withdrawal takes input, a string array of disk-to-drive mappings, and only it may raise
     * PartialSkip.
     */
    public void withdrawFlashCopy( String [] disksToDrivesMap)
    throws CIMException, VssException.Authorization, VssException.Broke,
           VssException.InferredState, VssException.InvalidValue,
           VssException.MismatchedState, VssException.MissingParameter,
           VssException.NullElement, VssException.PartialSkip, 
           VssException.UnsupportedValue;


}
