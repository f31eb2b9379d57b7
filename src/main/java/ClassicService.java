import java.util.Vector;

public interface ClassicService
{
	/**
	 * Returns an int status; both init overloads use the same parameter order as the implementing
	 * classes.
	 */
	int init(String p1, String p2, String p3); // host, u, p

	/**
	 * Twelve parameters in fixed order; swapping the two initiator strings or the three trust and
	 * SSL values compiles silently because the types match.
	 */
	int init(String p1, int p2, String p3, String p4, int p5, String p6, String p7, String p8, boolean p9, String p10, String p11, String p12);
												  // host, port, u, p, FCVer, NM, TS, TP, usingSSL, freeInit, reservedInit, logfile
	String[] queryCIMClient(String p3, String[] p1, String[] p2);


	int cimLunOperations(String[] p1, int p2);


	String[] getPropsAndValues(String p1, String[] p2);
										// PropID,	PropVal
	int findTarget(String[] p1, String[] p2);
										// Snapshot		Target
	int assignVolS(String p2, String[] p1, int p3);

	Vector prepareFlashCopy(String[] p1, String[] p2);
										// src					tgt

	int executeFlashCopy(Vector p1);
			// flashCopies


	int withdrawFlashCopy(String[] p1);
		// target

	// XXX Note that service methods are returning RC's so 
	// use ESS constants

	int cleanup(String[] p1);
	int ibmvssconfig_cleanup(String[] p1);
	int listVols(String p1, int p2);
	/**
	 * The two arrays are paired by index, so the boolean array should be at least as long as the
	 * WWPN array.
	 */
	int whichWWPNsAreDefinedOnShark(String[] p1, boolean[] p2);

	void setCimomPort(int val);
	void setDEFAULT_NAMESPACE(String val);
	void setFCVer(int val);
	void setVssFreeInitiator(String val);
	void setVssReservedInitiator(String val);
	void setUsingSSL(boolean val);
	void setTrustpassword(String val);
	void setTruststore(String val);
}
