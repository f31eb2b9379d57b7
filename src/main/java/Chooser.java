/*
 * Opens a CIMClient connection from a host, credentials and optional SSL and trust-store settings,
 * and reports the class name of a provider instance. Either init overload stores its settings,
 * creates the logger and calls connect, which builds the namespace and sets icatClient.
 * getProviderType uses that client, so init must return 0 first. init returns 0 on success and 2
 * when connect fails.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMNameSpace;
import com.ibm.cim.CIMObjectPath;

import java.text.SimpleDateFormat;
import java.util.Enumeration;

public class Chooser 
{ 
	  
	private String DEFAULT_NAMESPACE     = "\\root\\ibm"; 	
	private String cimomHost = null;
	private int cimomPort = 5989;
	private String username = null;
	private String password = null;
	private String truststore = null;
	private String trustpassword = "ibmstore";
	private boolean usingSSL = true;
	private String cimomVer = null;
	private int FCVer = 2;
	private String targetESS = null;
	
	private String vssFreeInitiator = "5000000000000000";
	private String vssReservedInitiator = "5000000000000001";
	private VSSVDSLogger log;

	private CIMClient icatClient = null;
	private CIMObjectPath copStorageConfigService   = null;

	static SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.S ");

	/**
	 * Only the host and credentials change here; port, namespace, SSL and trust settings keep
	 * their field defaults, and the log goes to ESSService.log.
	 */
	public int init(String cimomHost, String username, String password)
	{
		this.cimomHost = cimomHost;
		this.username = username;
		this.password = password;
		log = new VSSVDSLogger("ESSService.log");
		if(log==null)
		{
			return 1;
		}
		int rc = connect();
		if(rc != 0)
		{
			log.printDebug("Error connecting to CIMOM");
			return 2;
		}
		log.printDebug("Initialization successful.");
		return 0;
	}

	public int init(String cimomHost, 
					int cimomPort, 
					String username, 
					String password, 
					int FCVer, 
					String DEFAULT_NAMESPACE, 
					String truststore, 
					String trustpassword, 
					boolean usingSSL, 					
					String vssFreeInitiator, 
					String vssReservedInitiator, 
					String logFile)
	{
		this.cimomHost = cimomHost;
		this.username = username;
		this.password = password;
		this.cimomPort = cimomPort;
		this.FCVer = FCVer;
		// Every connection setting is taken as given, so a null trustpassword here turns off the
		// trust store step in connect.
		this.DEFAULT_NAMESPACE = DEFAULT_NAMESPACE;
		this.truststore = truststore;
		this.trustpassword = trustpassword;
		this.usingSSL = usingSSL;
		this.vssFreeInitiator = vssFreeInitiator;
		this.vssReservedInitiator = vssReservedInitiator;
		log = new VSSVDSLogger(logFile);
		if(log==null)
		{
			return 1;
		}
		int rc = connect();
		if(rc != 0)
		{
			log.printDebug("Error connecting to CIMOM");
			return 2;
		}
		log.printDebug("Initialization successful.");
		return 0;
	}

	private int connect()
	{	
		CIMNameSpace ns = new CIMNameSpace(cimomHost, DEFAULT_NAMESPACE); 	
		
		if(usingSSL)
		{
			ns.setSSL();  									
		}
		
		// The trust store is set only when both path and password are non-null; truststore starts
		// as null, so the short init skips this step.
		if( (truststore!=null) && (trustpassword!=null) )
		{
			ns.setTrustStore(truststore, trustpassword); 
		}
		
		ns.setPort(cimomPort);
		
		try																				
		{	
			// The client is built between openDebug and closeDebug, and the failure path prints
			// its stack trace inside the same pair.
			log.openDebug();
			icatClient = new CIMClient(ns, username, password);	
			log.closeDebug();
		}catch(Exception e)
		{
			log.printDebug("Failed to connect to CIMOM");
			log.openDebug();
			e.printStackTrace();
			log.closeDebug();
			return 1;
		}
		log.printDebug("Connection successful.");
		return 0;
	}

	public String getProviderType()
	{
		CIMObjectPath provCOP = new CIMObjectPath("CIM_Provider");
		try{
			// Only the first instance found is used; with no instances, or on any exception, the
			// method falls through to return null.
			Enumeration en = icatClient.enumInstances(provCOP, false, true, false);
			if(en.hasMoreElements())
			{
				CIMInstance cin = (CIMInstance)en.nextElement();
				return cin.getClassName();
			}
		}catch(Exception e)
		{
			log.printDebug("Failed to connect to CIMOM");
			log.openDebug();
			e.printStackTrace();
			log.closeDebug();			
		}

		return null;
	}
}
