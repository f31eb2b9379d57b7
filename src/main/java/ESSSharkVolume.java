/**
 * Recognises a serial only when it is 8 characters long, and derives ESS identifiers from it: a
 * controller ID, a DeviceID, and a full volume instance path on a given target system. The path is
 * built from the key and class-name constants it inherits from ESSVolumeCIMStrings. Each public
 * method returns null for a serial of any other length.
 */
public class ESSSharkVolume
  extends ESSVolumeCIMStrings
  implements ESSVolumeType
{
  /**
   * A null serial throws NullPointerException here.
   */
  private boolean recognize( String serial )
  {
    if( 8 == serial.length() )
    {
      return true;
    }
    return false;
  }



  /**
   * For example, "ABC12345" gives "2105.12345".
   */
  public String controllerID( String serial )
  {
    return
      recognize(serial) ?
        new StringBuffer("2105.").append(serial.substring(3, 8)).toString() :
        null;
  }



  /**
   * For serial "ABC12345" and target T, the result is
   * IBMTSESS_Volume.SystemName="T",SystemCreationClassName="IBMTSESS_StorageSystem",DeviceID="1abc",CreationClassName="IBMTSESS_Volume".
   */
  public String cimPath( String serial, String targetESS )
  {
    return
      recognize(serial) ?
        (new StringBuffer(volumeClass)).append(".").
          append(keyValuePair(systemNameKey, targetESS)).
            append(",").append(keyValuePair(systemCreationClassKey,
              systemCreationClass)).
                append(",").append(keyValuePair(deviceIdKey,
                  uncheckedDevNum(serial))).
                    append(",").append(keyValuePair(creationClassKey,
                      volumeClass)).toString() :
        null;
  }



  /**
   * This method does no length check of its own, so callers test the serial with recognize first;
   * "ABC12345" gives "1abc".
   */
  private String uncheckedDevNum( String serial )
  {
    return new StringBuffer("1").append(serial.substring(0, 3).toLowerCase()).
      toString();
  }



  public String deviceID( String serial )
  {
    return
      recognize(serial) ?
        uncheckedDevNum(serial) :
        null;
  }
}
