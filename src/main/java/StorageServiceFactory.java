/*
 * Picks a storage back end by probing a CIM server for known provider instances, then wraps the
 * first match in a StorageService. The constructor checks its inputs, opens one logger and one
 * CIMClient, and registers two descriptors in a fixed order: SVC first, then ESS.
 * createStorageService asks each descriptor in turn to instantiate a StorageManagerFactory with
 * the shared address, client and logger. A descriptor returns null when its provider instance is
 * absent, and the loop stops at the first non-null result. The ESS descriptor also selects a
 * client subclass from the CIMOM version string the server reports.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
public class StorageServiceFactory
{
    /**
     * @label package
     * @supplierCardinality 0..*
     * @directed
     */
    private interface Descriptor
    {
        /**
         * Returns a factory when the server holds this descriptor's provider instance, or null so
         * the caller moves on to the next descriptor; CIM and parameter errors propagate and end
         * the whole search.
         */
        StorageManagerFactory instantiate (/*@param _cimAddress*/CIMAddress cimAddress
                            ,/*@ param _cimClient*/CIMClient cimClient
                            ,/*@param log*/VSSVDSLogger log)
        throws CIMException, VssException.MissingParameter, VssException.UnsupportedValue;
    }
    
    ///////////////////////////////////////////////////////////////////////////////

    private static class ESSDescriptor implements Descriptor
    {

	/**
	 * Settings kept only to be forwarded unchanged to ESSManagerFactory after a successful probe.
	 */
	String _freeInitiator;
	String _reservedInitiator;
	int _fcVer;

        public ESSDescriptor( String freeInitiator_, String reservedInitiator_, int fcVer_)
        {
		_freeInitiator = freeInitiator_;
		_reservedInitiator = reservedInitiator_;
		_fcVer = fcVer_;
        }
    
	/**
	 * The two client variants differ only in the CIM data type reported for device numbers: a
	 * single string for 1.2 servers, a string array for 5.x servers.
	 */
	private static class ESSCIM_1_2 extends ESSCIMClient
	{
		public CIMDataType device_number_type()
		{
			return CIM.STRING;
		}

		public ESSCIM_1_2(CIMAddress cimAddress_) throws CIMException, VssException.MissingParameter
		{
			super(cimAddress_);
		}
	}

	private static class ESSCIM_5_x extends ESSCIMClient
	{
		public CIMDataType device_number_type()
		{
			return CIM.STRING_ARRAY;
		}

		public ESSCIM_5_x(CIMAddress cimAddress_) throws CIMException, VssException.MissingParameter
		{
			super(cimAddress_);
		}
	}

	/**
	 * Matches by prefix, so "1.2" or "1.2.0" gives ESSCIM_1_2 and "5.1" gives ESSCIM_5_x; "5" or
	 * "50" lack the dot after the 5 and, like "4.0", fall through to UnsupportedValue naming the
	 * version.
	 */
	private ESSCIMClient chooseESSCIM(CIMAddress cimAddress ,String cimomVersion) throws CIMException, VssException.UnsupportedValue, VssException.MissingParameter 
	{
		if( cimomVersion.startsWith("1.2"))
		{
			return new ESSCIM_1_2(cimAddress);
		}

		if( cimomVersion.startsWith("5."))
		{
			return new ESSCIM_5_x(cimAddress);
		}
		
		throw new VssException.UnsupportedValue( "cimomVersion", cimomVersion);
	}


        public StorageManagerFactory instantiate (
                     /*@param _cimAddress*/CIMAddress cimAddress_
                    ,/*@param _cimClient*/CIMClient cimClient_
                    ,/*@param log*/VSSVDSLogger log_)
        throws CIMException, VssException.MissingParameter, VssException.UnsupportedValue
        {
            
	    // The object path names the ESS provider instance by all four key properties; a null from
	    // getInstance means this server has no such provider.
	    CIMObjectPath provCOP = new CIMObjectPath("IBMTSESS_Provider");
	    provCOP.setKeys(CIM.value.propVector( new CIMProperty[]
	    {
		new CIMProperty ( "SystemName"            , new CIMValue("IBM Provider"))
	       ,new CIMProperty ( "SystemCreationClassName", new CIMValue("IBMTS"))
	       ,new CIMProperty ( "Name"                  , new CIMValue("IBM ESS Provider"))
	       ,new CIMProperty ( "CreationClassName"     , new CIMValue("IBMTSESS_Provider"))
	    }));

	    CIMInstance cin = cimClient_.getInstance( provCOP, true, false);

	    StorageManagerFactory s = null;

	    if( cin != null)
	    {

		// The ESS provider reports its version in the "version" property, which also drives the
		// client choice below.
		String cimomVersion = cin.getProperty( "version").getValue().toString();

	    
		log_.printDebug("Connecting, CIMOM Version is " + cimomVersion);


		// Unlike the SVC path, the manager factory gets a new version-specific ESSCIMClient built
		// from the address rather than the shared cimClient_; an unsupported version throws here
		// and aborts createStorageService.
		s = new ESSManagerFactory( cimAddress_, chooseESSCIM( cimAddress_, cimomVersion), log_, _freeInitiator, _reservedInitiator, _fcVer);
	    }
	    return s;
        }

    } // private static class ESSDescriptor implements Descriptor

    ///////////////////////////////////////////////////////////////////////////////

    private class SVCDescriptor implements Descriptor
    {
        /**
         * Inner (non-static) class, so each instance is tied to the enclosing factory; these
         * settings are passed straight to SVCManagerFactory.
         */
        String _freeInitiator;
        String _reservedInitiator;
        String _mdiskPool;
        int _backgroundCopy;

        public SVCDescriptor( String freeInitiator_, String reservedInitiator_, String mdiskPool_
    	                        ,int    backgroundCopy_)
        {
            _freeInitiator     = freeInitiator_;
            _reservedInitiator = reservedInitiator_;
            _mdiskPool         = mdiskPool_;
            _backgroundCopy    = backgroundCopy_;
        }

        public StorageManagerFactory instantiate (final CIMAddress    cimAddress_
                                                 ,final CIMClient     cimClient_
                                                 ,final VSSVDSLogger  log_)
        throws CIMException, VssException.MissingParameter 
        {
	    CIMObjectPath provCOP = new CIMObjectPath("IBMTSSVC_Provider");
	    provCOP.setKeys(CIM.value.propVector( new CIMProperty[]
	    {
		     new CIMProperty ( "SystemName"            , new CIMValue("IBM SSG CIMOM"))
		    ,new CIMProperty ( "SystemCreationClassName", new CIMValue("IBMTSSVC_Provider"))
		    ,new CIMProperty ( "Name"                  , new CIMValue("IBM TotalStorage SAN Volume Controller Provider"))
		    ,new CIMProperty ( "CreationClassName"     , new CIMValue("IBMTSSVC_Provider"))
	    }));
	    
	    CIMInstance cin = cimClient_.getInstance( provCOP, true, false);

	    StorageManagerFactory s = null;

	    if( cin != null)
	    {
	    
		// For SVC the version text comes from ElementName and is used only in the debug line,
		// which is written after the factory is built.
		String cimomVersion = cin.getProperty("ElementName").getValue().toString();

		// The shared cimClient_ is reused, so the SVC manager works through the same CIMClient
		// object used for the probe.
		s = new SVCManagerFactory( cimAddress_, cimClient_, log_, _freeInitiator, _reservedInitiator, _mdiskPool, _backgroundCopy);
		log_.printDebug("Connection successful, CIMOM Version is " + cimomVersion);
	    }

            return s;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    
    private CIMAddress _cimAddress;

    private VSSVDSLogger _log;
    
    private CIMClient _cimClient;
    
    /**
     * Raw list of Descriptor objects; its insertion order is the probe order.
     */
    private List _descriptors;

    ///////////////////////////////////////////////////////////////////////////////

    public StorageServiceFactory( final CIMAddress cimAddress_ ,final String    logFile_
			 ,final String freeInitiator_
                         ,final String reservedInitiator_ ,final int fcver_, final String mdiskPool_
    			 ,final int    backgroundCopy_ )
    throws CIMException, VssException.InvalidValue
    {
        super();
        // Null checks throw InvalidValue with a null value, so a missing address gives the message
        // "Parameter _cimAddress has unsupported value null".
        if( cimAddress_ == null)
            throw new VssException.InvalidValue( "_cimAddress", null);
        if( logFile_ == null)
            throw new VssException.InvalidValue( "_log", null);
        _cimAddress = cimAddress_;
        _log = new VSSVDSLogger( logFile_);
        // One CIMClient is built from the address's namespace and credentials and shared by every
        // probe.
        _cimClient = new CIMClient( _cimAddress.getCIMNamespace(), _cimAddress.getUsername(), _cimAddress.getPassword());
        _descriptors = new Vector();
        // SVC is added first, so on a server exposing both providers the SVC factory wins; fcver_
        // reaches only ESS, while mdiskPool_ and backgroundCopy_ reach only SVC.
        _descriptors.add (new SVCDescriptor ( freeInitiator_, reservedInitiator_, mdiskPool_, backgroundCopy_));
        _descriptors.add (new ESSDescriptor ( freeInitiator_, reservedInitiator_, fcver_));
        
    }
    
    public StorageService createStorageService()
    throws CIMException,  VssException.MissingParameter, VssException.UnsupportedValue
    {
        StorageManagerFactory chosen = null;
        // The loop condition ends the search as soon as a descriptor returns non-null.
        for (Iterator it = _descriptors.iterator(); it.hasNext() && chosen == null;)
        {
            Descriptor d = (Descriptor)it.next();
            chosen = d.instantiate( _cimAddress, _cimClient, _log);
        }
        // No descriptor matched: the error carries number 2, with "CIMOM" and the address text as
        // its parameters.
        if (chosen== null)
        {
            throw new VssException.UnsupportedValue002 (
                "CIMOM", _cimAddress.toString());
        }
        return new StorageService(chosen);
    }
}
