/**
  * ESS MM volume manip strings.
  */
 
public class ESSMMVolume extends ESSVolumeCIMStrings implements ESSVolumeType
{
    /** Recognizes 11-character serials */
    private boolean recognize(String serial)
    {
        // Recognition is by length alone; any other length gives null from every public method.
        if (serial.length() == 11)
            return true;
        return false;
    }
    
    /**
     * Obtain CIMOM serial from serial (may be null)
     */
    public String controllerID(String serial)
    {
        // Characters 2 to 6 of the serial form the controller part; for an 11-character serial s
        // the result is "2107.921." + s.substring(2, 7).
        return recognize(serial) ?
            "2107.921."+serial.substring(2, 7) :
            null;
    }
    
    /**
     * Obtain CIM device path from serial.
     */
    public String cimPath(String serial, String targetESS)
    {
        return recognize(serial) ?
            "IBMTSESS_Volume."
                + keyValuePair("SystemName", targetESS)
                + "," + keyValuePair("SystemCreationClassName", "IBMTSESS_StorageSystem")
                + "," + keyValuePair("DeviceID", uncheckedDevNum(serial))
                + "," + keyValuePair("CreationClassName", "IBMTSESS_Volume")
            :
            null;
    }
    
    private String uncheckedDevNum(String serial)
    {
        // The last four characters, lower-cased, are the device number; called only after the
        // length check.
        return serial.substring(7, 11).toLowerCase();
    }
    
    /**
     * Obtain device ID (aka LUN device number) from serial.
     */
    public String deviceID(String serial)
    {
        return recognize(serial) ?
            uncheckedDevNum(serial) :
            null;
    }
}
