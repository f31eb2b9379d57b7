/*
 * Declares the storage-configuration contract. It inherits listVols from PoolManager and adds
 * removing the assignment of given volumes from a host, plus a cleanup operation that takes driver
 * names. CIMException is imported only for the throws clauses; every other declared failure is a
 * nested VssException type.
 */
import com.ibm.cim.CIMException;

//*************************************************************************
//*************************************************************************
// Interface for managing the disks (LUNs) for the IBM
// Enterprise Storage Server or the SAN Volume Controller.
//*************************************************************************
//*************************************************************************
public interface IBMVSSCfgIfc
   extends PoolManager
{

  //*************************************************************************
  // Remove the assignment of the specified volumes/LUNs from the specified
  // host.
  //*************************************************************************
  void deassignLuns( String hostInitiator, String uniqueIDs[] )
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
   * Declares the same exceptions as deassignLuns plus PartialSkip, so callers must handle that
   * extra case as well.
   */
  public void ibmvssconfig_cleanup( String driverName[] )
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
