/*
 * Declares one operation that takes an array of drive-letter strings and returns a string array,
 * listing every VssException kind a caller must handle.
 */
import com.ibm.cim.CIMException;

public interface VSSHardwareSnapshotIfc
{

    public String[] findTarget(String[] driveLetter)
        throws CIMException, VssException.Authorization, VssException.Broke,
               VssException.InferredState, VssException.InvalidValue,
               VssException.MismatchedState, VssException.MissingParameter,
               VssException.NullElement, VssException.UnsupportedValue;


}
