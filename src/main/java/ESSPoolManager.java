/*
 * Prints a sorted table of the storage volumes on an ESS CIM server, filtered by host initiator.
 * The constructor stores the CIM client, namespace, logger and free-initiator name, and listVols
 * uses them. listVols checks the filter, then enumerates the IBMTSESS_ProtocolControllerForUnit
 * association instances and all IBMTSESS_Volume instances, and matches the two by device ID. A
 * flag array parallel to the volume list records which volumes no association names, so the
 * unassigned, free and all filters can list them too. Rows are built as tab-separated strings,
 * sorted as plain text and written to a standard output stream that listVols itself replaces.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

//**********************************************************************
// List the Logical Volumes assigned to a given host.
//**********************************************************************
public class ESSPoolManager implements PoolManager
{ 

  /**
   * Stores the arguments as given, with no null checks; listVols dereferences _log and _cimClient,
   * and reads _freeInitiator for the free and all filters.
   */
  public ESSPoolManager ( CIMClient cimClient_,
                          String namespace_,
                          VSSVDSLogger log_,
                          String freeInitiator_ )
  {
    _cimClient = cimClient_;
    _namespace = namespace_;
    _log = log_;
    _freeInitiator = freeInitiator_;
  }

  /** See base class.
    */
  public void listVols( String hostInitiator )
    throws CIMException,
           VssException.InvalidValue,
           VssException.MissingParameter
  {

    _log.printDebug("Entered List Volumes");

    if( null == hostInitiator )
    {
      throw new VssException.MissingParameter("hostInitiator");
    }
    // Accepts a 16-character initiator of any content, or one of the three filter words in any
    // case; for example "FREE" passes, while a 15-character value throws InvalidValue.
    if ( (hostInitiator.length() != 16) &&
	 (hostInitiator.compareToIgnoreCase ("all" ) != 0) &&
	 (hostInitiator.compareToIgnoreCase ("unassigned" ) != 0) &&
	 (hostInitiator.compareToIgnoreCase ("free" ) != 0) )
    {
      _log.printDebug(("The HostInitiator to list needs to be of length "
                       + 16 +
                       " or the string \"all\"\n"));
      throw new VssException.InvalidValue("hostInitiator", hostInitiator);
    }

    // Both classes are read from the configured namespace; in the association, the Antecedent
    // carries the initiator and the Dependent carries the volume.
    CIMObjectPath assigned_volumes = new CIMObjectPath("IBMTSESS_ProtocolControllerForUnit");
    assigned_volumes.setNameSpace(_namespace);
    CIMObjectPath volumes =  new CIMObjectPath("IBMTSESS_Volume");
    volumes.setNameSpace(_namespace);

    boolean all = false;
    boolean unassigned= false;

    // Both unassigned and free set this flag. They differ only in hostInitiator: "unassigned"
    // keeps its own 10-character value, which can never equal a 16-character initiator.
    if ((hostInitiator.compareToIgnoreCase ("unassigned" ) == 0) || (hostInitiator.compareToIgnoreCase ("free" ) == 0) )
            unassigned=true;

  // replace 'free' and 'all' with the free initiator
    if(hostInitiator.compareToIgnoreCase ("free" ) == 0)
        hostInitiator=_freeInitiator;
    // For all, hostInitiator also becomes the free initiator, but the all flag lets every
    // association pass both filters below, so that value is never compared.
    if((hostInitiator.compareToIgnoreCase ("all") == 0)) 
    {
      all = true;
      hostInitiator=_freeInitiator;
    }
    
    // The volumes are copied into a Vector because each association needs a fresh indexed scan of
    // them.
    Enumeration av_en = _cimClient.enumInstances (assigned_volumes, true, false);
    Enumeration v_en = _cimClient.enumInstances (volumes, true, false);
      //move volumes down into a Vector
      Vector vector_volumes = new Vector();
      while (v_en.hasMoreElements())
        vector_volumes.add(v_en.nextElement());
      // Replaces the process-wide System.out with an autoflushing stream over the standard output
      // descriptor with a 128-byte buffer; the replacement stays in effect after this method
      // returns.
      System.setOut(new PrintStream(new BufferedOutputStream(new
        FileOutputStream(FileDescriptor.out), 128), true));
      System.out.println("Listing Volumes... \n");
    // unassignedVols[i] tracks vector_volumes.get(i). It starts true and is cleared once any
    // association names that volume.
    boolean [] unassignedVols = new boolean[vector_volumes.size()];
      for(int i=0;i<vector_volumes.size();i++)
      {
        unassignedVols[i]=true;
      }
    CIMInstance assigned_cin, cin;
    assigned_cin=null;
    cin=null;
    Vector sortVolumes= new Vector();
    while (av_en.hasMoreElements())
      {
	assigned_cin = (CIMInstance) av_en.nextElement();
	// The reference value is parsed as text, on the basis that the key appears as DeviceID="
	// directly followed by its value.
	String Antecedent = assigned_cin.getProperty("Antecedent").getValue().toString();
	int Index = Antecedent.indexOf ("DeviceID");
	// Index + 10 skips the ten characters of DeviceID=" (eight letters plus = and the quote), so
	// the next 16 characters are taken as the initiator; a shorter string makes substring throw
	// StringIndexOutOfBoundsException.
	String Initiator = Antecedent.substring (Index + 10, Index + 26);
	String Dependent = assigned_cin.getProperty("Dependent").getValue().toString();
	Index = Dependent.indexOf ("DeviceID");
	// The same offset takes four characters as the volume ID, for example "1abc", which is
	// compared below with each volume's DeviceID.
	String AssignedVolumeID = Dependent.substring (Index + 10, Index + 14);
		// For a specific initiator, only that initiator's associations go on. Under unassigned,
		// free or all, every association goes on, so that each assigned volume gets its flag
		// cleared.
		if(unassigned || all ||  Initiator.compareToIgnoreCase (hostInitiator) == 0)
		{
		for(int i=0;i<vector_volumes.size();i++)
		{
		    cin= (CIMInstance) vector_volumes.get(i);
		    // The match is case-insensitive, and the first matching volume ends the scan.
		    if(AssignedVolumeID.compareToIgnoreCase (cin.getProperty("DeviceID").getValue().toString()) == 0)
		    {
			// Under unassigned or free without all, a row is written only when the association's
			// initiator equals hostInitiator. So free lists the volumes assigned to the free
			// initiator, while unassigned lists none here.
			if(unassigned==false || all || Initiator.compareToIgnoreCase (hostInitiator) == 0 )
			{
			  String size=TotalSpace(cin.getProperty("cap").getValue().toString()+" "+cin.getProperty("unit").getValue().toString(),16);
			  // The row starts with "1" plus the second DeviceID character as the LSS column. It
			  // continues with the DeviceID after its first character and the SystemName after its
			  // first five, both upper-cased, then the padded size and the initiator; for example,
			  // DeviceID "1abc" gives "1a" and "ABC". Under all, a volume linked to several
			  // initiators yields one row per association.
			  sortVolumes.add("1"+cin.getProperty("DeviceID").getValue().toString().charAt(1)+ "\t" + cin.getProperty("DeviceID").getValue().toString().substring(1).toUpperCase() + cin.getProperty("SystemName").getValue().toString().substring(5).toUpperCase() + "\t" + size + Initiator   );
			}
			  // The flag is cleared even when no row was written, so a volume with any association
			  // never shows as Unassigned.
			  unassignedVols[i]=false;
			  break;
		    }
		}
	    }
      }
      // This second pass adds the volumes that no association named, labelled Unassigned, for the
      // unassigned, free and all filters.
      if(unassigned || all)
      {
        for(int i=0;i<vector_volumes.size();i++)
        {
          cin= (CIMInstance) vector_volumes.get(i);
          if(unassignedVols[i])
          {
		String size=TotalSpace(cin.getProperty("cap").getValue().toString()+" "+cin.getProperty("unit").getValue().toString(),16);
		sortVolumes.add("1"+cin.getProperty("DeviceID").getValue().toString().charAt(1)+ "\t" + cin.getProperty("DeviceID").getValue().toString().substring(1).toUpperCase() + cin.getProperty("SystemName").getValue().toString().substring(5).toUpperCase() + "\t" + size + "Unassigned"   );
          }
        }
      }
    // The whole row strings are sorted lexicographically, so rows order by the LSS column first,
    // with assigned and Unassigned rows interleaved.
    Collections.sort(sortVolumes);
    System.out.println("LSS\tVolume\t\tSize\t\tAssigned to");
    System.out.println("---------------------------------------------------");
    for(int i=0;i<sortVolumes.size();i++)//display sorted results
    {
        System.out.println(sortVolumes.get(i));
    }
    return;
  }
// pad the entry with trailing spaces up to the given length
private String TotalSpace( String entry,int withSpaceLength )
    { 
    // An entry already at or beyond the length is returned unchanged, which shifts the following
    // column. For example, "10 GB" (5 characters) gains 11 spaces to reach 16.
    while ( entry.length() < withSpaceLength )
    {
        entry = entry + " ";
    }   
    return entry;
   }

  /**
   * These fields are set by the constructor and read by every listVols call.
   */
  CIMClient _cimClient;
  VSSVDSLogger _log;
  String _namespace;
  String _freeInitiator;
} // end ESSPoolManager class
