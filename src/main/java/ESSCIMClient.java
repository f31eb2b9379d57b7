/*
 * Abstract CIMClient that connects with the namespace, username and password of a CIMAddress;
 * subclasses supply the data type for device numbers.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMException;

public abstract class ESSCIMClient extends CIMClient
	{
	public ESSCIMClient(CIMAddress cimAddress)
			throws
				CIMException, VssException.MissingParameter
		{
		super(cimAddress.getCIMNamespace(), cimAddress.getUsername(), cimAddress.getPassword());
		}

	public abstract CIMDataType device_number_type();

	}
