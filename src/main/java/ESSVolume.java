/*
 * Wraps a volume serial string in a holder that never changes after construction, with a helper
 * that turns a list of serials into a list of holders in the same order.
 */
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ESSVolume {
  private String _serial;

  public ESSVolume( String serial_ ) {
    _serial = serial_;
  }

  public String serial() {
    return _serial;
  }

  /**
   * Each element must be a String, or a ClassCastException is thrown; an empty list gives an empty
   * Vector.
   */
  public static List convertSerialtoVolume( List serial ) {
    List r = new Vector();
    for( Iterator i = serial.iterator(); i.hasNext(); ) {
      r.add(new ESSVolume((String)i.next()));
    }
    return r;
  }
} // end ESSVolume class
