/*
 * Pairs a volume serial with its CIM object path; both are set once in the constructor and only
 * read afterwards.
 */
import com.ibm.cim.CIMObjectPath;

public class SVCVolume {
	private String		_serial;
	private CIMObjectPath	_cop;

	public SVCVolume(String serial_, CIMObjectPath cop_) {
		_serial = serial_;
		_cop = cop_;
	}
	public String serial() { return _serial; }
	public CIMObjectPath cop() { return _cop; }
}
