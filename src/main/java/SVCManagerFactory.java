/*
 * Builds the SVC implementations of the storage managers from one CIM client, CIM address and
 * logger. The constructor rejects null arguments, then creates a single SVCPoolManager from the
 * address's namespace and the free and reserved initiator names. That one pool manager is handed
 * to every LUN and snapshot manager the factory makes, and createPoolManager returns it itself.
 * Each other create method builds a new object per call and reads the namespace from the address
 * each time.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;

import java.util.List;

public class SVCManagerFactory
  implements StorageManagerFactory
{
  public SVCManagerFactory( CIMAddress cimAddress_,
                            CIMClient cimClient_,
                            VSSVDSLogger log_,
                            String freeInitiator_,
                            String reservedInitiator_,
                            String mdiskFreePool_,
                            int backgroundCopy_ )
    throws VssException.MissingParameter
  {
    // The arguments are checked in order, so the first null among these five decides which
    // MissingParameter is thrown; mdiskFreePool_ and backgroundCopy_ are not checked.
    if( null == cimAddress_ )
    {
      throw new VssException.MissingParameter("cimAddress_");
    }
    if( null == cimClient_ )
    {
      throw new VssException.MissingParameter("cimClient");
    }
    if( null == log_ )
    {
      throw new VssException.MissingParameter("log_");
    }
    if( null == freeInitiator_ )
    {
      throw new VssException.MissingParameter("freeInitiator_");
    }
    if( null == reservedInitiator_ )
    {
      throw new VssException.MissingParameter("reservedInitiator_");
    }
    _cimAddress = cimAddress_;
    _cimClient = cimClient_;
    _log = log_;
    // The pool manager is built only after the checks pass, so its client, log and initiator names
    // are non-null.
    _pm
      = new SVCPoolManager(_cimClient,
                           _cimAddress.getNamespace(),
                           _log,
                           freeInitiator_,
                           reservedInitiator_);
    // The background copy value is passed on only to the managers made by createSnapshotManager.
    _backgroundCopy = backgroundCopy_;
  }



  /**
   * Returns a new SVCLunManager on each call, sharing the factory's pool manager; _setAllVarsNow
   * is passed straight through.
   */
  public LunManager createLunManager( String[] lun, boolean _setAllVarsNow )
    throws VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.UnsupportedValue
  {
    return
      new SVCLunManager(lun,
        _cimClient, _cimAddress.getNamespace(), _log, _pm, _setAllVarsNow);
  }



  /**
   * Returns a new SVCSnapshotManager on each call, built from the factory fields and configured
   * with the background copy value.
   */
  public SnapshotManager createSnapshotManager( int id )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.UnsupportedValue
  {
    return
      new SVCSnapshotManager(_cimAddress, _cimClient,
        _log, _pm, _backgroundCopy);
  }



  /**
   * Returns the same SVCPoolManager on every call, typed as PoolManager; this body throws none of
   * the declared exceptions.
   */
  public PoolManager createPoolManager()
    throws CIMException,
           VssException.InvalidValue,
           VssException.MissingParameter
  {
    return _pm;
  }



  /**
   * The four target-manager overloads differ in taking volumes as a List or serials as an array,
   * and in whether they pass on a LunManager; all of them share _pm.
   */
  public SnapshotManager.Target
  createSnapshotTargetManager( List vol )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.PartialSkip,
           VssException.UnsupportedValue
  {
    return
      new SVCSnapshotManager.Target(vol, _cimAddress, _cimClient,
        _log, _pm);
  }



  public SnapshotManager.Target
  createSnapshotTargetManager( String[] serial )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.PartialSkip,
           VssException.UnsupportedValue
  {
    return
      new SVCSnapshotManager.Target(serial, _cimAddress, _cimClient,
        _log, _pm);
  }



  /**
   * This overload and the next also pass the caller's LunManager to the target manager, for
   * example one obtained from createLunManager.
   */
  public SnapshotManager.Target
  createSnapshotTargetManager( List vol, LunManager lm )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.PartialSkip,
           VssException.UnsupportedValue
  {
    return
      new SVCSnapshotManager.Target(vol, _cimAddress, _cimClient,
        _log, _pm, lm);
  }



  public SnapshotManager.Target
  createSnapshotTargetManager( String[] serial, LunManager lm )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.NullElement,
           VssException.PartialSkip,
           VssException.UnsupportedValue
  {
    return
      new SVCSnapshotManager.Target(serial, _cimAddress, _cimClient,
        _log, _pm, lm);
  }



  // FIELDS ****************************************************

  CIMAddress _cimAddress;
  /**
   * These fields are set in the constructor and are package-private, so other classes in the same
   * package can read or replace them.
   */
  CIMClient _cimClient;
  VSSVDSLogger _log;
  SVCPoolManager _pm;
  int _backgroundCopy;
} // end SVCManagerFactory class
