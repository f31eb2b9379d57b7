/*
 * Holds the settings for reaching a CIM server and turns them into a CIMNameSpace. The constructor
 * checks required values and fills in defaults; getCIMNamespace then applies SSL, trust store and
 * port to a new namespace on each call.
 */
import com.ibm.cim.CIMNameSpace;

public class CIMAddress
	{

	private static final String _DEFAULT_NAMESPACE = "\\root\\ibm";
	private static final String _DEFAULT_TRUSTPASSWORD = "ibmstore";
	private static final int _DEFAULT_PORT = 5989;

	private String _host;
	private int _port;
	private String _namespace;
	private String _username;
	private String _password;
	private String _truststore;
	private String _trustpassword;
	private boolean _usingSSL;

	public CIMAddress(
		String host_,
		int port_,
		String username_,
		String password_,
		String namespace_,
		String truststore_,
		String trustpassword_,
		boolean usingSSL_
		)
			throws VssException.MissingParameter
		{
		// Host, username and password must be non-null; the other settings may be omitted.
		if (host_ == null) throw new VssException.MissingParameter("host_");
		if (username_ == null) throw new VssException.MissingParameter("username_");
		if (password_ == null) throw new VssException.MissingParameter("password_");
		_host = host_;
		// A port of 0 means unset, so 0 becomes 5989 while any other value, negative included, is
		// kept.
		_port = port_!= 0 ? port_ : _DEFAULT_PORT;
		_username = username_;
		_password = password_; 
		_namespace = namespace_ != null ? namespace_ : _DEFAULT_NAMESPACE;
		_truststore = truststore_;
		_trustpassword = trustpassword_ != null ? trustpassword_ : _DEFAULT_TRUSTPASSWORD;
		_usingSSL = usingSSL_;
		}

	public String getHost()
		{
		return _host;
		}

	private int getPort()
		{
		return _port;
		}

	public String getUsername()
		{
		return _username;
		}

	public String getPassword()
		{
		return _password;
		}

	public String getNamespace()
		{
		return _namespace;
		}

	public CIMNameSpace getCIMNamespace()
		{
		CIMNameSpace n = new CIMNameSpace(_host, _namespace);
		if (_usingSSL) n.setSSL();
		// The constructor replaces a null trust password with the default, so in practice this
		// step is skipped only when the trust store is null.
		if ((_truststore != null) && (_trustpassword != null)) n.setTrustStore(_truststore, _trustpassword);
		n.setPort(_port);
		return n;
		}

	private boolean usingSSL()
		{
		return _usingSSL;
		}
	}
