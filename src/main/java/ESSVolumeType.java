public interface ESSVolumeType
{
  public String controllerID( String serial );
  // 8-digit serial usually looks like 12345678, so we strip off the
  // first 3 digits and prepend "2105.".



  public String cimPath( String serial, String targetESS );



  /**
   * In ESSSharkVolume this returns null when the serial is not 8 characters long.
   */
  public String deviceID( String serial );
}
