/*
 * Declares the storage-service operations a client drives: two init overloads, CIM queries, LUN
 * operations, target lookup, volume assignment, the flash copy steps and cleanup, most of them
 * returning an int code, plus setters for connection settings.
 */
import java.util.Vector;

public interface ClassicService
{
	int init(String host, String username, String password);

	/**
	 * The parameters follow the same order as Chooser's long init, from host through log file.
	 */
	int init(String host, int port, String username, String password, int fcVer, String namespace, String truststore, String trustpassword, boolean usingSSL, String freeInitiator, String reservedInitiator, String logFile);
	String[] queryCIMClient(String className, String[] keysAndValues, String[] propNames);


	int cimLunOperations(String[] actionParms, int actionNum);


	String[] getPropsAndValues(String className, String[] props);
	int findTarget(String[] srcVolsers, String[] tgtVolsers);
	int assignVolS(String controllerWWPN, String[] volsers, int attachOrDetach);

	Vector prepareFlashCopy(String[] srcVolsers, String[] tgtVolsers);

	int executeFlashCopy(Vector flashCopies);


	int withdrawFlashCopy(String[] tgtVolsers);

	// XXX Note that service methods are returning RC's so 
	// use ESS constants

	int cleanup(String[] tgtVolSers);
	int ibmvssconfig_cleanup(String[] tgtVolSers);
	int listVols(String hostInitiator, int fcVer);
	int whichWWPNsAreDefinedOnShark(String[] WWPNs, boolean[] isDefinedOnShark);

	/**
	 * These setters cover the long init's settings other than host, credentials and log file.
	 */
	void setCimomPort(int val);
	void setDEFAULT_NAMESPACE(String val);
	void setFCVer(int val);
	void setVssFreeInitiator(String val);
	void setVssReservedInitiator(String val);
	void setUsingSSL(boolean val);
	void setTrustpassword(String val);
	void setTruststore(String val);
}
