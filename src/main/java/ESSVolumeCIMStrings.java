// Create instance path for a logical volume.
public class ESSVolumeCIMStrings
{

  /**
   * These are the class and key names that ESSSharkVolume.cimPath joins into a volume instance
   * path.
   */
  final static String volumeClass = "IBMTSESS_Volume";
  final static String systemNameKey = "SystemName";
  final static String systemCreationClassKey = "SystemCreationClassName";
  final static String systemCreationClass = "IBMTSESS_StorageSystem";
  final static String deviceIdKey = "DeviceID";
  final static String creationClassKey = "CreationClassName";

  /**
   * Wraps the text in double quotes as it is; a null phrase becomes "null" in quotes, since
   * StringBuffer appends null as that text.
   */
  public static String quote( String phrase )
  {
    return
      (new StringBuffer("\"")).append(phrase).append("\"").toString();
  }



  /**
   * For example, keyValuePair("DeviceID", "1abc") gives DeviceID="1abc", and a null key becomes
   * the text null.
   */
  public static String keyValuePair( String key, String value )
  {
    return
      (new StringBuffer(String.valueOf(key))).append("=").append(quote(value)).toString();
  }
} // end ESSVolumeCIMStrings class
