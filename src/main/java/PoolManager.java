import com.ibm.cim.CIMException;

public interface PoolManager
{
  /**
   * ESSPoolManager matches these keywords ignoring case, and treats FREE as UNASSIGNED plus the
   * free initiator.
   */
  String ALL = "all";
  String UNASSIGNED = "unassigned";
  String FREE = "free";



  /** List the LUNs assigned to a given host.
    */
  public void listVols( String hostInitiator )
    throws CIMException,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MissingParameter;
}
// PoolManager interface
