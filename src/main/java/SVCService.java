/*
 * Adapts a StorageService to the ClassicService interface, turning each of its exceptions into an
 * integer return code where 0 means success. init stores the connection settings, builds a
 * CIMAddress from them and asks a StorageServiceFactory for the service kept in _ss. Every later
 * storage call needs that step to have succeeded, or it returns E001 (prepareFlashCopy returns
 * null instead). VssExceptions go through translateException, which either returns the exception's
 * own number or rethrows it; CIM and other exceptions are logged and mapped to a code chosen per
 * operation. Because StorageService creates its snapshot manager in findTarget, findTarget must
 * come before prepareFlashCopy and executeFlashCopy.
 */
import com.ibm.cim.CIMException;

import java.util.Vector;

public class SVCService implements ClassicService {
	/**
	 * These defaults serve the three-argument init; the setters or the longer init overwrite them,
	 * and they are read only when init builds the CIMAddress, so a change after init does not
	 * affect the current _ss.
	 */
	private String		_namespace				= "\\root\\ibm";
	private String		_host					= null;
	private int		_port					= 5989;
	private String		_username				= null;
	private String		_password				= null;
	private String		_truststore				= null;
	private String		_trustpassword				= "ibmstore";
	private boolean 	_usingSSL				= true;
	private String		_logFile				= null;
	/**
	 * Created only by the twelve-argument init; calling the three-argument init alone leaves it
	 * null.
	 */
	private VSSVDSLogger	_log					= null;
	private int		_fcVer					= 2;
	private String		_freeInitiator				= "5000000000000000";
	private String		_reservedInitiator			= "5000000000000001";
	/**
	 * Has no initializer, so it is 0 unless setBackgroundCopy is called before init; neither init
	 * overload sets it.
	 */
	private int		_backgroundCopy;
	/**
	 * Null until init succeeds; while it is null the int-returning storage operations return E001.
	 */
	private StorageService	_ss;

	/**
	 * Return codes handed back to the caller alongside 0 for success; E001 is what the storage
	 * operations return when _ss is null, and cimLunOperations always returns it.
	 */
	static final int E001	= 1;
	static final int E002	= 2;
	static final int E100	= 100;
	static final int E400	= 400;
	static final int E401	= 401;
	static final int E500	= 500;
	static final int E502	= 502;
	static final int E600	= 600;
	static final int E602	= 602;
	static final int E604	= 604;
	static final int E605	= 605;
	static final int E700	= 700;
	static final int E701	= 701;
	static final int E999	= 999;

	public int init(String host_, String username_, String password_) {
		_host = host_;
		_username = username_;
		_password = password_;
		try {
			// If construction fails, _ss keeps its previous value (null on a first call), so later
			// operations keep returning E001.
			_ss = new StorageServiceFactory(
				new CIMAddress(_host, _port, _username,
					_password, _namespace, _truststore,
					_trustpassword, _usingSSL),
				_logFile, _freeInitiator,
				_reservedInitiator, _fcVer, null,
				_backgroundCopy
			).createStorageService();
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			if (_log != null) e.printStackTrace(_log);
			return E002;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return E002;
		}
		return 0;
	}

	/**
	 * Applies each setting through its setter, creates the logger from logFile_, then delegates to
	 * the three-argument init to connect; background copy is not among the arguments, so
	 * setBackgroundCopy has to be called beforehand.
	 */
	public int init(String host_, int port_, String username_, String password_, int fcVer_, String namespace_, String truststore_, String trustpassword_, boolean usingSSL_, String freeInitiator_, String reservedInitiator_, String logFile_) {

		setCimomPort(port_);
		setFCVer(fcVer_);
		setDEFAULT_NAMESPACE(namespace_);
		setTruststore(truststore_);
		setTrustpassword(trustpassword_);
		setUsingSSL(usingSSL_);
		setVssFreeInitiator(freeInitiator_);
		setVssReservedInitiator(reservedInitiator_);
		_logFile = logFile_;
		_log = new VSSVDSLogger(logFile_);
		return init(host_, username_, password_);
	}

	/**
	 * Logs e when a logger exists; if e.isESS() is true its number() becomes the return code,
	 * otherwise e is wrapped in VssException.Classic and thrown, so the caller of the public
	 * method gets an exception instead of a code.
	 */
	private int translateException(VssException e) throws VssException.Classic {
		if (_log != null) e.printStackTrace(_log);
		if (e.isESS()) return e.number();
		throw new VssException.Classic(e);
	}

	public String[] queryCIMClient(String className,				String[] pKeys_and_Values, String[] propNames) {
		// do nothing
		return null;
	}

	public int cimLunOperations(String[] actionParms, int actionNum) {
		// do nothing
		return E001;
	}

	public String[] getPropsAndValues(String className, String[] props) {
		// do nothing
		return null;
	}

	/**
	 * Fills the caller's tgtVolsers in place with the targets found for srcVolsers, index for
	 * index; unequal lengths return E100 before any storage call. With 16 sources, the 16 targets
	 * returned are copied into tgtVolsers[0] through tgtVolsers[15]; a shorter result array raises
	 * an index exception, which the last handler maps to E106.
	 */
	public int findTarget(String[] srcVolsers, String[] tgtVolsers) {
		if (_ss == null) return E001;
		if (srcVolsers.length != tgtVolsers.length) return E100;
		try {
			String[] targets = _ss.findTarget(srcVolsers);
			for (int i=0; i != tgtVolsers.length; i++) {
				tgtVolsers[i] = targets[i];
			}
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return VssException.E106;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return VssException.E106;
		}

		_log.printDebug("> SVCService.findTarget() completed successfully.");
		return 0;
	}

	/**
	 * attachOrDetach picks the direction: 1 assigns volsers to controllerWWPN, 2 removes them, and
	 * any other value returns E202 without touching storage.
	 */
	public int assignVolS(String controllerWWPN, String[] volsers, int attachOrDetach) {
		if (_ss == null) return E001;
		try {
			switch (attachOrDetach) {
				case 1:
					_ss.assignLuns(controllerWWPN, volsers);
					break;
				case 2:
					_ss.deassignLuns(controllerWWPN, volsers);
					break;
				default:
					return VssException.E202;
			}
		} catch (VssException.InvalidValue iv) {
			return E605;
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return VssException.E203;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return VssException.E203;
		}
		_log.printDebug("> SVCService.assignVols() completed successfully.");
		return 0;
	}

	/**
	 * The volumes come from the snapshot manager that findTarget set up, so findTarget must run
	 * first. Every failure, a VssException included, is logged and reported as null rather than as
	 * a code.
	 */
	public Vector	prepareFlashCopy(String[] srcVolsers, String[] tgtVolsers) {
		if (_ss == null) return null;
		try {
			_ss.prepareFlashCopy();
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return null;
		} catch (VssException e) {
			e.printStackTrace(_log);
			return null;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return null;
		}

		// success is signalled by a non-null Vector
		_log.printDebug("> SVCService.prepareFlashCopy() completed successfully.");
		return new Vector();
	}

	/**
	 * Runs the flash copy on the snapshot prepared earlier; StorageService discards that snapshot
	 * afterwards, so the next copy needs a new findTarget.
	 */
	public int	executeFlashCopy(Vector inParam) {
		if (_ss == null) return E001;
		try {
			_ss.executeFlashCopy();
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return E401;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return E401;
		}
		return 0;
	}

	/**
	 * A null array returns E500 before any storage call; CIM and other failures map to E502.
	 */
	public int withdrawFlashCopy(String[] tgtVolser) {
		if (_ss == null) return E001;
		if (tgtVolser == null) return E500;

		try {
			_ss.withdrawFlashCopy(tgtVolser);
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return E502;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return E502;
		}
		_log.printDebug("> SVCService.withdrawFlashCopy() completed successfully.");
		return 0;
	}

	/**
	 * A null array returns E600 before any storage call; CIM and other failures map to E602.
	 */
	public int cleanup(String[] tgtVolSers) {
		if (_ss == null) return E001;
		if (tgtVolSers == null) return E600;
	
		try {
			_ss.cleanup(tgtVolSers);
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return E602;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return E602;
		}
		_log.printDebug("> SVCService.cleanup() completed successfully.");
		return 0;
	}

	/**
	 * Three VssException kinds are mapped before the general one: Broke603 to E602, PartialSkip to
	 * E604 and InvalidValue to E605. StorageService needs an existing LunManager here, which only
	 * an earlier assignVolS or setTargetSVC creates; without one it raises NullElement.
	 */
	public int ibmvssconfig_cleanup(String[] tgtVolSers) {
		if (_ss == null) return E001;

		try {
			_ss.ibmvssconfig_cleanup(tgtVolSers);
		} catch (VssException.Broke603 b) {
			return E602;
		} catch (VssException.PartialSkip ps) {
			return E604;
		} catch (VssException.InvalidValue iv) {
			return E605;
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return E602;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return E602;
		}
		_log.printDebug("ibmvssconfig_cleanup() completed successfully.");
		return 0;
	}

	/**
	 * Setters only change the stored fields; they take effect at the next init.
	 */
	public void setCimomPort(int port_) { _port = port_; }
	public void setDEFAULT_NAMESPACE(String namespace_) { _namespace = namespace_; }
	public void setFCVer(int fcVer_) { _fcVer = fcVer_; }
	public void setVssFreeInitiator(String freeInitiator_) { _freeInitiator = freeInitiator_; }
	public void setVssReservedInitiator(String reservedInitiator_) { _reservedInitiator = reservedInitiator_; }
	public void setUsingSSL(boolean usingSSL_) {_usingSSL= usingSSL_; }
	public void setTrustpassword(String trustpassword_) {_trustpassword = trustpassword_; }
	public void setTruststore(String truststore_) {_truststore = truststore_; }
	public void setBackgroundCopy(int backgroundCopy_) { _backgroundCopy = backgroundCopy_; }

	/**
	 * Writes one flag per WWPN into the caller's isDefinedOnShark array; null arrays return E700
	 * and unequal lengths E701. It relies on the LunManager created by an earlier assignVolS or
	 * setTargetSVC, otherwise StorageService raises InferredState.
	 */
	public int whichWWPNsAreDefinedOnShark(String[] WWPNs, boolean[] isDefinedOnShark) {
		if (_ss == null) return E001;
		if (WWPNs == null || isDefinedOnShark == null) return E700;
		if (WWPNs.length != isDefinedOnShark.length) return E701;

		try {
			boolean[] isDefined = _ss.whichWWPNsAreDefined(WWPNs);
			for (int i=0; i!= isDefinedOnShark.length; i++) isDefinedOnShark[i] = isDefined[i];
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return VssException.E703;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return VssException.E703;
		}
		return 0;
	}


	/**
	 * Asks a fresh pool manager to list the volumes for HostInitiator; the listing stays in the
	 * storage layer and only a code comes back.
	 */
	public int listVols(String HostInitiator, int FCVer) {
		if (_ss == null) return E001;


		try {
			_ss.listVols(HostInitiator);
		} catch (VssException e) {
			return translateException(e);
		} catch (CIMException e) {
			e.printStackTrace(_log);
			return VssException.E_001;
		} catch (Exception e) {
			e.printStackTrace(_log);
			return VssException.E_001;
		}
		return 0;
	}

	/**
	 * Only VssExceptions are handled here. StorageService configures a LunManager for targetSVC
	 * only when none exists yet, so a second call naming another target keeps the first
	 * configuration.
	 */
	public int setTargetSVC(String [] volSers, String targetSVC) {
		if (_ss == null) return E001;

		try {
			_ss.setTargetSVC(volSers, targetSVC);
		} catch (VssException e) {
			return translateException(e);
		}
		return 0;
	}
}
