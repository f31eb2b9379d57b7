/*
 * Declares the operations a LUN manager offers: assigning and deassigning LUNs for an initiator,
 * reporting which WWPNs are defined, and setting the target machine, I/O group and configuration
 * service. SVCManagerFactory.createLunManager returns an SVCLunManager through this type.
 */
import com.ibm.cim.CIMException;

public interface LunManager {
  public void assignLuns( String initiator )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InferredState,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.UnsupportedValue;



  public void deassignLuns( String initiatior )
    throws CIMException,
           VssException.Authorization,
           VssException.Broke,
           VssException.InferredState,
           VssException.InvalidValue,
           VssException.MismatchedState,
           VssException.MissingParameter,
           VssException.UnsupportedValue;



  /**
   * Declared to take an array of WWN strings and return a boolean array. Unlike assignLuns and
   * deassignLuns, it lists NullElement among its checked exceptions.
   */
  public boolean[] whichWWPNsAreDefined( String[] wwns )
    throws CIMException,
           VssException.Broke,
           VssException.MissingParameter,
           VssException.NullElement;



  /**
   * The only declared failure is NullElement.
   */
  public void setTargetMachine( String targetMachine )
    throws VssException.NullElement;



  /**
   * setIOGroup and setConfigService take no arguments and list no CIMException in their throws
   * clauses.
   */
  public void setIOGroup()
    throws VssException.Authorization,
           VssException.Broke,
           VssException.UnsupportedValue,
           VssException.NullElement;
                 


  public void setConfigService()
    throws VssException.Authorization,
           VssException.Broke,
           VssException.UnsupportedValue,
           VssException.NullElement;



} // end LunManager interface
