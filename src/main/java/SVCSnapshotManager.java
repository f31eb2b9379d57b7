/*
 * Pairs source volumes with same-sized free-pool volumes on a storage controller reached over CIM,
 * then builds, prepares, starts and finally tears down a FlashCopy consistency set over those
 * pairs. findTarget must run first: it appends one Target (the chosen volumes, their controller
 * and that controller's configuration service) to _target and the matching sources to _srcVol.
 * Later findTarget calls must name volumes on the first Target's controller. prepareFlashCopy
 * walks _srcVol in step with the Targets' volumes to attach one map per pair, waits for the set to
 * report prepared, and leaves start parameters in _executeParameters, which executeFlashCopy sends
 * once and then clears. withdrawFlashCopy and cleanup work through Target, which removes maps and
 * sets whose target is one of its volumes and hands the volumes back to the free initiator.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.cim.CIMValue;
import com.ibm.cim.UnsignedInt32;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * CIM based Snapshot manager. Uses static information, then opens a CIM connection to send command.
 *
 */
public class SVCSnapshotManager implements SnapshotManager
{
	/**
	* Creates a snapshot manager for the given CIM connection and pool manager.
	*/
	public SVCSnapshotManager( CIMAddress cimAddress_,
	                           CIMClient cimClient_,
	                           VSSVDSLogger log_,
	                           SVCPoolManager pm_,
	                           int backgroundCopy_
	                         )
	throws CIMException,
	VssException.Authorization,
	VssException.Broke,
	VssException.InvalidValue,
	VssException.MismatchedState,
	VssException.MissingParameter,
	VssException.NullElement,
	VssException.UnsupportedValue
	{
		// Only the pool manager and the logger are checked here; every later method logs through
		// _log and resolves volumes and initiators through _pm.
		if (pm_ == null) {
			throw new VssException.MissingParameter("pm_");
		}
		if (log_ == null) {
			throw new VssException.MissingParameter("log_");
		}
		// _srcVol and _target start empty; findTarget appends to both in step and cleanup clears
		// both together.
		_srcVol = new Vector();
		_cimAddress = cimAddress_;
		_cimClient = cimClient_;
		_log = log_;
		_pm = pm_;
		_timer = new CIMTimer(_log);
		_target = new Vector();
		// Stays null until prepareFlashCopy finishes, so executeFlashCopy throws InferredState if
		// it is called before a successful prepare.
		_executeParameters = null;
		// Sent unchanged as the BackgroundCopyRate of every map that prepareFlashCopy attaches.
		_backgroundCopy = backgroundCopy_;
	}
	
	/**
	 * Returns, in the order of srcVolSers, the serial of a free-pool volume whose NumberOfBlocks
	 * and BlockSize both equal those of each source. On success the chosen volumes become a new
	 * Target in _target and the sources are appended to _srcVol. Any failure before that point
	 * leaves the manager's state as it was.
	 */
	public String[]
	findTarget(String[] srcVolSers)
	throws CIMException,
	VssException.Authorization,
	VssException.Broke,
	VssException.InferredState,
	VssException.InvalidValue,
	VssException.MismatchedState,
	VssException.MissingParameter,
	VssException.NullElement,
	VssException.UnsupportedValue
	{
		_log.printDebug("Enter findTarget");
		// A null array is rejected outright, and a null element is reported with its index, so the
		// loops below can dereference every serial.
		if (srcVolSers == null) {
			throw new VssException.MissingParameter("srcVolSers");
		}
		for (int idx = 0; idx != srcVolSers.length; ++idx) {
			if (srcVolSers[idx] == null) {
				throw new VssException.NullElement("srcVolSers", idx);
			}
		}
		// tgtVols receives one target instance per source in source order. availVolsHM collects
		// free-pool volumes and allVolsHM collects every volume, both keyed by the string form of
		// the volume's object path.
		List tgtVols = new Vector();
		Map availVolsHM = new HashMap();
		Map allVolsHM = new HashMap();
		List pcu_en = new Vector();
		// A second client is opened from the address's namespace and credentials for the
		// volume-list thread, while this thread queries through _cimClient at the same time. Any
		// failure while opening it is reported as Broke107. The client is closed once the thread
		// has been joined.
		CIMClient gvltClient = (CIMClient) new Object() {
			public Object
			run()
			throws VssException.Broke107
			{
				try {
					return
					new CIMClient(_cimAddress.getCIMNamespace(),
					              _cimAddress.getUsername(), _cimAddress.getPassword()
					             );
				} catch (Exception e) {
					throw new VssException.Broke107("CIMClient", _cimAddress.toString());
				}
			}
		}
		.run();
		// This lun manager over the source serials is used only to start the volume-list thread
		// and, if needed, to refresh the WWPN map below.
		SVCLunManager lm =
		      new SVCLunManager(srcVolSers, _cimClient, _cimAddress.getNamespace(),
		                        _log, _pm, true
		                       );
		// The thread fills allVolsHM in the background, so allVolsHM must not be read until the
		// join further down.
		Thread vlThread = lm.getVolListThread(gvltClient, allVolsHM);
		vlThread.start();
		{
			CIMTimer ct = new CIMTimer(_log);
			ct.start();
			// Each association row links a volume (Dependent) to a controller (Antecedent). Its
			// UniqueID is later used as the serial of the chosen target volume.
			CIMObjectPath pcfucop = new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
			Enumeration en =
			      _cimClient.execQuery(pcfucop,
                      "SELECT Dependent,Antecedent,UniqueID FROM " + pcfucop.toString(), 
                       0
			                          );
			ct.finish(pcfucop.toString());
			// The rows are copied into a list so they can be walked twice: once by pcu_i to find
			// free-pool volumes and once by pcu_cp_i to find the serials of the chosen targets.
			pcu_en = Collections.list(en);
		}
		final Iterator pcu_i = pcu_en.iterator();
		final Iterator pcu_cp_i = pcu_en.iterator();
		
		// A failed or interrupted join is only printed, and the method then goes on with whatever
		// allVolsHM holds.
		try {
			vlThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_log.printDebug("GetVolListThread is done");
		gvltClient.close();
		Vector ctrlrCOPs = null;
		// The free initiator's controller paths come from the pool manager's WWPN map. If the
		// entry is missing or empty, the map is refreshed once and read again. Any failure here,
		// including the Broke thrown inside, surfaces as Broke109.
		try {
			ctrlrCOPs = (Vector) _pm._hmWWPNs.get(_pm._freeInitiator);
			if ((ctrlrCOPs == null) || (ctrlrCOPs.size() == 0)) {
				_pm.updateWWPNMap(_pm._freeInitiator, lm, false);
				ctrlrCOPs = (Vector) _pm._hmWWPNs.get(_pm._freeInitiator);
				if ((ctrlrCOPs == null) || (ctrlrCOPs.size() == 0)) {
					throw
					new VssException.Broke(_pm._freeInitiator, "updateWWPNMap",
					                       "Could not determine controller CIMObjectPath"
					                      );
				}
			}
		} catch (Exception e) {
			e.printStackTrace(_log);
			throw
			new VssException.Broke109(_pm._freeInitiator, "convertWWPNtoControllerCIMObjectPath");
		}
		final Vector ctrlrs = ctrlrCOPs;
		// A row counts as free when its Antecedent string equals one of the free initiator's
		// controller paths. Its Dependent is then kept only if allVolsHM knows that volume. Each
		// break leaves only the controller loop, so the scan moves on to the next row. A volume
		// reached through several controllers is simply stored again under the same key.
		_timer.timeVoid(new Runnable() {
            public void
            run()
            {
                while (pcu_i.hasNext()) {
                    CIMInstance cin = (CIMInstance) pcu_i.next();
                    String onCtrlr = cin.getProperty("Antecedent").getValue().toString();
                    for (int z = 0; z < ctrlrs.size(); z++) {
                        String freeControllerCOP = ctrlrs.elementAt(z).toString();
                        if (onCtrlr.equals(freeControllerCOP)) {
                            String freeVol = cin.getProperty("Dependent").getValue().getValue().toString();
                            if (freeVol == null) {
                                _log.printDebug("IBMTSSVC_ProtocolControllerForUnit.Dependent is null.");
                                break;
                            }
                            CIMInstance theVolCin = (CIMInstance) allVolsHM.get(freeVol);
                            if (theVolCin == null) {
                                _log.printDebug("Volume is not in allVolsHM.");
                                break;
                            }
                            availVolsHM.put(freeVol, theVolCin);
                        }
                    }
                }
            }
        }, "Get Free Pool volumes"
    );
		// Candidates are walked from this copy of the keys, and each chosen key is removed, so no
		// free volume is given to two sources. The first match in hash-set order wins, not the
		// best fit.
		Set availVolsSet = new HashSet(availVolsHM.keySet());
		// Setting tgtVol[s] against srcVolSers[s] below relies on this list following the order of
		// srcVolSers.
		List srcVol = _pm.convertSerialtoVolume(Arrays.asList(srcVolSers), false);
		for (Iterator srcIt = srcVol.iterator(); srcIt.hasNext();) {
			SVCVolume sourceVol = (SVCVolume) srcIt.next();
			String foundVol = null;
			_log.printDebug("Finding a target for: " + sourceVol.serial());
			// Sizes are compared exactly as integers. A source of 2097152 blocks of 512 bytes
			// matches only another 2097152 by 512 volume, not 1048576 blocks of 1024 bytes, even
			// though both have the same capacity.
			CIMInstance theSourceVol = (CIMInstance) allVolsHM.get(sourceVol.cop().toString());
			BigInteger numberOfBlocks =
			      new BigInteger(theSourceVol.getProperty("NumberOfBlocks").getValue().toString());
			BigInteger blockSize =
			      new BigInteger(theSourceVol.getProperty("BlockSize").getValue().toString());
			for (Iterator it = availVolsSet.iterator(); it.hasNext();) {
				String key = it.next().toString();
				CIMInstance vol = (CIMInstance) availVolsHM.get(key);
				System.out.println(key);
				BigInteger currNumberOfBlocks =
				      new BigInteger(vol.getProperty("NumberOfBlocks").getValue().toString());
				BigInteger currBlockSize =
				      new BigInteger(vol.getProperty("BlockSize").getValue().toString());
				if (numberOfBlocks.equals(currNumberOfBlocks)
				        && blockSize.equals(currBlockSize)) {
					foundVol = key;
					break;
				}
			}
			// No same-sized free volume is left for this source. Nothing has been added to _target
			// or _srcVol yet.
			if (foundVol == null) {
				throw new VssException.UnsupportedValue106("sourceVol", sourceVol.serial());
			}
			CIMInstance tmpcin = (CIMInstance) availVolsHM.remove(foundVol);
			availVolsSet.remove(foundVol);
			if (tmpcin == null) {
				throw new VssException.UnsupportedValue106("sourceVol", sourceVol.serial());
			} else {
				availVolsSet.remove(foundVol);
				tgtVols.add(tmpcin);
			}
		}
		_log.printDebug("Source\t- \tTarget");
		// tgtVol is indexed by source position. This second pass over the association rows fills
		// in the serial of each chosen target.
		SVCVolume[] tgtVol = new SVCVolume[srcVolSers.length];
		CIMObjectPath volCOP = new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
		while (pcu_cp_i.hasNext()) {
			CIMInstance cin = (CIMInstance) pcu_cp_i.next();
			String curCOP = cin.getProperty("Dependent").getValue().toString();
			for (int idx2 = 0; idx2 != tgtVol.length; ++idx2) {
				// The target's path is rebuilt from its instance keys so its string form can be
				// compared, ignoring case, with the Dependent of each row.
				volCOP = new CIMObjectPath("IBMTSSVC_StorageVolume");
				volCOP.setKeys(((CIMInstance) tgtVols.get(idx2)).getKeyValuePairs());
				if (volCOP.toString().compareToIgnoreCase(curCOP) == 0) {
					tgtVol[idx2] =
					      new SVCVolume(cin.getProperty("UniqueID").getValue().toString(),
					                    volCOP
					                   );
				}
			}
		}
		// A chosen target with no association row has no serial, so that source position is
		// rejected.
		for (int s = 0; s != srcVolSers.length; ++s) {
			if (tgtVol[s] == null) {
				throw
				new VssException.UnsupportedValue106("srcVolSers[" + s + "]", srcVolSers[s]);
			}
			_log.printDebug("" + srcVolSers[s] + "\t- \t" + tgtVol[s].serial());
		}
		_log.printDebug("Source\t- \tTarget");
		
		String[] serials = new String[tgtVol.length];
		// Failures from here on are logged and passed on; the sources are recorded only with their
		// Target.
		try {
			// Building the Target resolves its controller serial and the configuration service on
			// that controller, and may throw before anything is recorded.
			SVCSnapshotManager.Target t = new SVCSnapshotManager.Target(Arrays.asList(tgtVol),
			            _cimAddress, _cimClient, _log, _pm
			                                                    );
			// Every Target must be on the first Target's controller, because prepareFlashCopy and
			// executeFlashCopy send all commands to the first Target's configuration service. A
			// mismatch throws before _target or _srcVol change.
			if (_target.size() != 0) {
				Iterator it = _target.iterator();
				Target t0 = (Target) it.next();
				if (t.controllerSerial().compareToIgnoreCase(t0.controllerSerial()) != 0) {
					_log.printDebug("First volume controller: " + t.controllerSerial()
					                + " 2nd controller : " + t0.controllerSerial()
					               );
					throw
					new VssException.UnsupportedValue106("t0.controllerSerial()",
					                                     t0.controllerSerial()
					                                    );
				}
			}
			// Sources are appended in the same order as this Target's volumes, so prepareFlashCopy
			// can walk _srcVol in step with the concatenated target lists.
			_target.add(t);
			Iterator srcCopy = srcVol.iterator();
			while (srcCopy.hasNext()) {
				_srcVol.add(srcCopy.next());
			}
			for (int r = 0; r != tgtVol.length; ++r) {
				serials[r] = tgtVol[r].serial();
			}
		} catch (Exception e) {
			e.printStackTrace(_log);
			throw e;
		}
		
		return serials;
	}
	
	/**
	 * Checks for old FlashCopy mappings on the source volumes, then creates and prepares
	 * a consistency set with one map per source and target pair.
	 */
	public void
	prepareFlashCopy()
	throws CIMException,
	VssException.Broke,
	VssException.InferredState,
	VssException.MissingParameter,
	VssException.UnsupportedValue
	{
		// findTarget must have recorded at least one Target first.
		if (_target.size() == 0) {
			throw new VssException.InferredState("_target");
		}
		_log.printDebug("Beginning prepareFlashCopy");
		// This path object is reused: its keys are set to the map being waited on or checked, and
		// its string form names the failure in the final Broke.
		CIMObjectPath mapCOP = new CIMObjectPath("IBMTSSVC_FlashCopyStorageSynchronized");
		try {
			
			// We enumerate all maps, because we want to be sure there isn't an old map.
			Enumeration mapEn = _cimClient.enumInstances(mapCOP, false, true, false);
			
			// For each map, check whether a source volume is its source or its target.
			while (mapEn.hasMoreElements()) {
				CIMInstance cin = (CIMInstance) mapEn.nextElement();
				// A map is relevant when its SystemElement or its SyncedElement equals, ignoring
				// case, the path of any recorded source.
				for (Iterator svi = _srcVol.iterator(); svi.hasNext();) {
					String volToFind = ((SVCVolume) svi.next()).cop().toString();
					if (cin.getProperty("SystemElement").getValue()
					        .toString()
					        .compareToIgnoreCase(volToFind)
					        == 0
					        || cin.getProperty("SyncedElement").getValue()
					        .toString()
					        .compareToIgnoreCase(volToFind)
					        == 0
					   ) {
						// Only relationships starting with VSS or TSM may be replaced; an active one
						// has to finish copying first.
						String relName =
						      cin.getProperty("ElementName").getValue()
						      .toString();
						if (relName.startsWith("VSS")
						        || relName.startsWith("TSM")
						   ) {
					        int copyState =
								          Integer.parseInt(
								                           cin.getProperty("SyncState").getValue().toString()
								                          );
							
							// States 2, 3, 4 and 12 throw at once. State 5 throws only when the
							// copy rate is 0, and otherwise waits. State 11 checks Progress, 32769
							// is accepted as is, and any other state throws.
							switch (copyState) {
								case 2:
								case 3:
								case 4:
								case 12:
									_log.printDebug("A previous FlashCopy was already in progress");
									throw new VssException.Broke(relName, "prepareFlashCopy");
								case 5:
									int copyRate =
									    Integer.parseInt(
									                     cin.getProperty("CopyRate").getValue().toString()
									                    );
									if (copyRate == 0) {
										_log.printDebug("A previous FlashCopy was already in progress");
										throw
										new VssException.Broke(relName, "prepareFlashCopy");
									}
									mapCOP.setKeys(cin.getKeyValuePairs());
									// Polls the map every 60 seconds. State 5 keeps waiting and 11
									// ends the wait; the listed states and unknown values throw.
									// For example, polls returning 5, 5 and 11 wait about three
									// minutes. Any exception in a poll, including these Broke
									// throws, is caught below, logged and ends the loop, and
									// control then falls into the Progress check.
									for (boolean done = false; !done; ) {
										_log.printDebug("Waiting for previous FlashCopy to complete...");
										Thread.sleep(60000); //60 seconds
										try {
											CIMInstance cinCurrProgress =
											_cimClient.getInstance(mapCOP, false, true);
											copyState =
											      Integer.parseInt(cinCurrProgress.getProperty("SyncState").getValue().toString()
											                      );
											
											switch (copyState) {
												case 2:
												case 3:
												case 4:
												case 12:
												case 32769:
												_log.printDebug("A previous FlashCopy was already in progress, with copystate: "
												                + copyState
												               );
												throw
												new VssException.Broke(
													cinCurrProgress.toString(), "prepareFlashCopy");
											case 5:
												break;
											case 11:
												done = true;
												break;
											default:
												_log.printDebug("Invalid state returned from CIM");
												throw
												new VssException.Broke(Integer.toString(copyState),
												                       "prepareFlashCopy");
											}
										} catch (Exception e) {
											e.printStackTrace(_log);
											break;
										}
									}
									// the copy has finished, so check its progress
								case 11:
									// The map is read again, and its Progress string must equal
									// "100". Any other value, such as "99", throws Broke carrying
									// that value.
									mapCOP.setKeys(cin.getKeyValuePairs());
									CIMInstance cinCurrProgress =
									      _cimClient.getInstance(mapCOP, true, false);
									String progress =
									      cinCurrProgress.getProperty("Progress").getValue().toString();
									
									if (progress.compareToIgnoreCase("100") == 0) {
										break;
									} else {
										_log.printDebug("A previous FlashCopy was already in progress: "
										                + progress
										               );
										throw
										new VssException.Broke(progress, "prepareFlashCopy");
									}
								// At this level 32769 passes without a progress check, although
								// the same state seen while waiting throws.
								case 32769:
									break;
								default:
									_log.printDebug("Invalid state returned from CIM");
									throw
									new VssException.Broke(Integer.toString(copyState), "prepareFlashCopy");
							}
						} else {
							_log.printDebug("A previous FlashCopy was already in progress: "
							                + relName
							               );
							throw new VssException.Broke(relName, "prepareFlashCopy");
						}
						
						// Withdraw the old relationship from its target and source volumes.
						String daSource =
						      cin.getProperty("SystemElement").getValue().toString();
						String volCurTarget =
						      cin.getProperty("SyncedElement").getValue().toString();
						
						// Each association row whose Dependent equals the old map's target or
						// source supplies a serial to withdrawFlashCopy, which removes the maps
						// whose target is that volume. Failures here are only logged, so the
						// prepare goes on to build the new set.
						try {
							CIMObjectPath pcuCOP =
							new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
							Enumeration en = _cimClient.enumInstances(pcuCOP, false, true, false);
							while (en.hasMoreElements()) {
								CIMInstance cinPCU = (CIMInstance) en.nextElement();
								String curVol =
								      cinPCU.getProperty("Dependent").getValue().toString();
								if (curVol.compareToIgnoreCase(volCurTarget) == 0) {
									String[] curSerial = new String[1];
									curSerial[0] =
									      cinPCU.getProperty("UniqueID").getValue().toString();
									withdrawFlashCopy(curSerial);
								}
								if (curVol.compareToIgnoreCase(daSource) == 0) {
									String[] sourceSerial = new String[1];
									sourceSerial[0] =
									      cinPCU.getProperty("UniqueID").getValue().toString();
									withdrawFlashCopy(sourceSerial);
								}
							}
						} catch (Exception e) {
							e.printStackTrace(_log);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure anywhere in the old map scan, including the Broke exceptions above, stops
			// the prepare before a new set is built over volumes that may still be in use.
			e.printStackTrace(_log);
			throw new VssException.Broke(mapCOP.toString(), "prepareFlashCopy").chain(e);
		}
		// Set name example: host "backupsrv" gives "backu", and clock hex "1a2b3c4d5e6" minus its
		// first four digits gives "3c4d5e6". "VSS_backu_3c4d5e6" is 17 characters, so it is cut to
		// 15 and uppercased as "VSS_BACKU_3C4D5".
		String setName;
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			if (hostname.length() > 5) {
				hostname = hostname.substring(0, 5);
			}
			setName =
			        "VSS_" + hostname + "_"
			        + Long.toHexString(System.currentTimeMillis())
			        .substring(4
			                  );
			setName = setName.substring(0, Math.min(15, setName.length()))
			        .toUpperCase();
		} catch (UnknownHostException e) {
			// Without a host name the prefix "VSSSET_" leaves room for eight hex digits within the
			// 15-character limit.
			setName =
			        "VSSSET_" + Long.toHexString(System.currentTimeMillis())
			        .substring(4
			                  );
			setName = setName.substring(0, Math.min(15, setName.length()))
			        .toUpperCase();
		}
		
		// Create the flash copy consistency set to use.
		final CIMObjectPath configService =
		      ((SVCSnapshotManager.Target) _target.iterator().next())
		      .configService();
		// Creates the set with CopyType 4 and the name built above; a nonzero return throws Broke
		// carrying the code.
		Vector inParam =
		      CIM.value.propVector(new CIMProperty[] { new CIMProperty("CopyType",
                                                                       new CIMValue("4", CIM.UINT16)
                                                                      ),
		        new CIMProperty("ElementName",
                                        new CIMValue(setName, CIM.STRING)
                                       )
		        }
		                          );
		Vector outParam = new Vector();
		CIMValue returnValue =
		_cimClient.invokeMethod(configService, "CreateSynchronizedSet", inParam,
		                        outParam
		                       );
		int returnInt = Integer.parseInt(returnValue.toString());
		if (returnInt != 0) {
			throw
			new VssException.Broke(configService.toString(), "CreateSynchronizedSet",
			                       returnValue.toString()
			                      );
		}
		_log.printDebug("SynchronizedSet " + setName
		                + " created successfully"
		               );
		// The new set's path is read from the first output property; if that path is null, Broke
		// is thrown with "(null)" as its detail.
		CIMProperty CIMProp = (CIMProperty) outParam.firstElement();
		final CIMObjectPath setCOP = (CIMObjectPath) CIMProp.getValue().getValue();
		if (setCOP == null) {
			_log.printDebug("Unable to locate FlashCopy consistency set.");
			throw
			new VssException.Broke(configService.toString(), "CreateSynchronizedSet",
			                       "(null)"
			                      );
		}
		_log.printDebug("SynchronizedSet is: " + setCOP.toString());
		// Now create the maps between each source and target.
		String hname;
		try {
			hname = InetAddress.getLocalHost().getHostName();
			if (hname.length() > 5) {
				hname = hname.substring(0, 5);
			}
		} catch (UnknownHostException e) {
			hname = "MAP";
		}
		final String hostname = hname;
		_timer.timeVoid(new CIMTimer.Breakable() {
            public void
            run()
            throws VssException.Broke,
            VssException.MissingParameter
            {
                // svi runs once across the sources of all findTarget calls, while tvi restarts for
                // each Target. The n-th source is therefore paired with the n-th volume of the
                // concatenated target lists, and _srcVol must hold at least as many entries as
                // those lists.
                Iterator svi = _srcVol.iterator();
                Object[] targetArray = _target.toArray();
                long stamp = 0;
                for (int n = 0; n < targetArray.length; n++) {
                    SVCSnapshotManager.Target t = (SVCSnapshotManager.Target) targetArray[n];
                    List tlist = t._vol;
                    for (Iterator tvi = tlist.iterator(); tvi.hasNext();) {
                        SVCVolume source = (SVCVolume) svi.next();
                        SVCVolume target = (SVCVolume) tvi.next();
                        
                        // Map name is built from the host name and a clock stamp that grows by at
                        // least one for each map; its last hex digits are kept, so no two maps of
                        // this loop share a name.
                        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
                        String prefix = "VSS_" + hostname + "_";
                        String time = Long.toHexString(stamp);
                        // Example: prefix "VSS_backu_" is 10 characters, leaving 5. With an
                        // 11-digit hex stamp, the start is max(4, 11 - 5) = 6, so the last 5
                        // digits are kept. With prefix "VSS_MAP_" (8 characters) the start is
                        // max(4, 4) = 4, keeping 7 digits and exactly filling 15.
                        String mapName =
                     prefix + time.substring(Math.max(4, time.length() - (15 - prefix.length())));
                        
                        // The command name is used only in log lines and in the Broke raised on
                        // failure.
                        String command = "AttachReplica";
                        mapName = mapName.substring(0, Math.min(15, mapName.length()))
                     .toUpperCase();
                        _log.printDebug("Mapname is " + mapName);
                        // Each map names its source and target by reference, joins the set created
                        // above, and uses CopyType 4 and the constructor's background copy rate.
                        Vector inParam =
                          CIM.value.propVector(new CIMProperty[] { new CIMProperty(
                                                                           "ElementName",
                                                                           new CIMValue(mapName, CIM.STRING)
                                                                          ), new CIMProperty(
                                                                           "SourceElement",
                                                                           new CIMValue(source.cop(), CIM.REFERENCE)
                                                                          ), new CIMProperty(
                                                                           "TargetElement",
                                                                           new CIMValue(target.cop(), CIM.REFERENCE)
                                                                          ), new CIMProperty(
                                                                           "CopyType",
                                                                           new CIMValue("4", CIM.UINT16)
                                                                          ), new CIMProperty(
                                                                           "Set",
                                                                           new CIMValue(setCOP, CIM.REFERENCE)
                                                                          ), new CIMProperty(
                     "BackgroundCopyRate",
                     new CIMValue(Integer.toString(_backgroundCopy), CIM.UINT16)
                                                                         )
                        }
                                              );
                        
                        Vector outParam = new Vector();
                        // A nonzero return is thrown inside the try, so it also reaches the catch.
                        // Every failure, with the original chained, stops the loop with the maps
                        // attached so far left in the set.
                        try {
                     CIMValue returnValue =
                       _cimClient.invokeMethod(configService,
                                               "AttachReplica", inParam,
                                               outParam
                                              );
                     int returnInt = Integer.parseInt(returnValue.toString());
                     if (returnInt != 0) {
                         throw
                           new VssException.Broke(configService.toString(),
                                                  "AttachReplica",
                                                  returnValue.toString()
                                                 );
                     }
                     _log.printDebug("FC MAP " + mapName + ": "
                                     + command + " successful"
                                    );
                        } catch (Exception e) {
                     e.printStackTrace(_log);
                     throw
                       new VssException.Broke(configService.toString(),
                                              command
                                             ).chain(e);
                        }
                    }
                }
            }
        }, "Create FlashCopy maps"
      );
		// Start the consistency group
		_timer.timeVoid(new CIMTimer.Breakable() {
            public void
            run()
            throws VssException.Broke,
            VssException.MissingParameter
            {
                // Operation 6 is sent on the new set. Any failure, including a nonzero return, is
                // logged and rethrown as Broke with "(null)" as its detail.
                Vector inParam =
                  CIM.value.propVector(new CIMProperty[] { new CIMProperty("Operation",
                                                                           new CIMValue("6", CIM.UINT16)
                                                                          ), new CIMProperty("SynchronizedSet",
                                                                                             new CIMValue(setCOP,
                                                                                                          CIM.REFERENCE
                                                                                                         )
                                                                                            )
                }
                                      );
                Vector outParam = new Vector();
                try {
                    CIMValue returnValue =
                      _cimClient.invokeMethod(configService,
                                              "ModifySynchronizedSet", inParam,
                                              outParam
                                             );
					int returnInt = Integer.parseInt(returnValue.toString());
					if (returnInt != 0) {
						throw
						new VssException.Broke(configService.toString(), "ModifySynchronizedSet",
						                       returnValue.toString()
						                      );
					}
					_log.printDebug("Prepare FC consistency group successful");
				} catch (Exception e) {
					e.printStackTrace(_log);
					throw
					new VssException.Broke(configService.toString(), "ModifySynchronizedSet",
					                       "(null)"
					                      );
				}
				// Status is read again at once, with no pause between reads: 4 returns, 3 reads
				// again, and anything else throws. The catch below turns every failure, including
				// that throw, into Broke with an empty detail.
				try {
					while (true) {
						CIMInstance cin = _cimClient.getInstance(setCOP, true, false);
						UnsignedInt32 status =(UnsignedInt32)(cin.getProperty("Status").getValue().getValue());
						switch (status.intValue()) {
							case 4: //Prepared
								return;
							case 3: //Preparing
								_log.printDebug("Still preparing.");
								break;
							default:
								throw
								new VssException.Broke(_cimClient.toString(), "Status", "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace(_log);
					throw new VssException.Broke(_cimClient.toString(), "Status", "");
				}
			}
		}
		,
		        "FC prepare"
		       );
		// Stored only after the set reports prepared. executeFlashCopy later sends Operation 4 on
		// this same set.
		_executeParameters =
		        CIM.value.propVector(new CIMProperty[] { new CIMProperty(
                                                                         "Operation",
                                                                         new CIMValue("4", CIM.UINT16)),
                                      new CIMProperty("SynchronizedSet",
                                                      new CIMValue(setCOP, CIM.REFERENCE)
                                                     )
		}
		                    );
		_log.printDebug("Exiting prepareFlashCopy");
	}
	
	/**
	    * Start FlashCopy (only) on volumes.
	    */
	public void
	executeFlashCopy()
	throws CIMException,
	VssException.Broke,
	VssException.InferredState
	{
		// prepareFlashCopy must have completed since the last executeFlashCopy.
		if (_executeParameters == null) {
			throw new VssException.InferredState("_executeParameters");
		}
		CIMObjectPath configService =
		        ((SVCSnapshotManager.Target) _target.iterator().next())
		        .configService();
		Vector outParam = new Vector();
		CIMValue returnValue =
		_cimClient.invokeMethod(configService, "ModifySynchronizedSet", _executeParameters,
		                        outParam
		                       );
		// Cleared as soon as the call returns, before its result is checked, so any second call
		// throws InferredState until prepareFlashCopy runs again. If invokeMethod itself throws,
		// this line is not reached and the parameters are kept.
		_executeParameters = null;
		if (returnValue == null) {
			throw new VssException.Broke401(configService.toString(), "ModifySynchronizedSet", "null");
		}
		String returnString = returnValue.toString();
		int returnInt = Integer.parseInt(returnString);
		if (returnInt != 0) {
			_log.printDebug("ModifySynchronizedSet(4) returnValue: "
			                + returnValue
			               );
		}
		switch (returnInt) {
			case 0:
				return;
			// OUT_OF_SCOPE, BAD_PARAMETER_TYPE and any other nonzero code all throw the same Broke;
			// they are split only by the return string.
			case SVC.OUT_OF_SCOPE:
			throw
			new VssException.Broke(configService.toString(), "ModifySynchronizedSet",
			                       returnString
			                      );
			case SVC.BAD_PARAMETER_TYPE:
				throw
				new VssException.Broke(configService.toString(), "ModifySynchronizedSet",
				                       returnString
				                      );
			default:
				throw
				new VssException.Broke(configService.toString(), "ModifySynchronizedSet",
				                       returnString
				                      );
		}
	}
	
	/**
	* Withdraw FlashCopy for a list of targets.
	* @param tgtVolSer serial numbers on the target volumes
	*/
	public void
	withdrawFlashCopy(String[] tgtVolSer)
	throws CIMException,
	VssException.Authorization,
	VssException.Broke,
	VssException.InvalidValue,
	VssException.MismatchedState,
	VssException.MissingParameter,
	VssException.NullElement,
	VssException.UnsupportedValue
	{
		// The serials become a temporary Target. Serials whose volume has no object path are
		// dropped, and every map whose target is one of the remaining volumes is withdrawn.
		// prepareFlashCopy calls this with one serial at a time.
		if (tgtVolSer == null) {
			throw new VssException.MissingParameter("tgtVolser");
		}
		SVCSnapshotManager.Target t =
		            new SVCSnapshotManager.Target(tgtVolSer, _cimAddress, _cimClient, _log, _pm);
		t.withdrawFlashCopy();
	}
	
	public void
	cleanup()
	throws CIMException,
	VssException.Authorization,
	VssException.Broke,
	VssException.InferredState,
	VssException.InvalidValue,
	VssException.MissingParameter,
	VssException.MismatchedState,
	VssException.NullElement,
	VssException.UnsupportedValue
	{
		if (_target.size() == 0) {
			throw new VssException.InferredState("_target");
		}
		for (Iterator i = _target.iterator(); i.hasNext();) {
			((SVCSnapshotManager.Target) i.next()).cleanup();
		}
		// Cleared, with the sources paired with them, only when every Target's cleanup succeeds;
		// an exception leaves both lists as they were.
		_target.clear();
		_srcVol.clear();
	}
	
	/**
	 * Represents a seperable component of a snapshot target.
	 */
	public static class Target
	                    implements SnapshotManager.Target
	{
		/**
		* _vol The volumes targetted by this instance. 
		*/
		private List _vol;
		
		/**
		 * Address, client, logger and pool manager are held as given, so every CIM call made by
		 * this Target goes through the same client.
		 */
		CIMAddress _cimAddress;
		CIMClient _cimClient;
		VSSVDSLogger _log;
		SVCPoolManager _pm;
		
		/**
		 * Built over this Target's volumes or supplied by the caller. controllerSerial() asks it
		 * again on each call, while _controller keeps the value read at construction.
		 */
		SVCLunManager _lm;
		
		/**
		 * Resolved once in the constructor from _controller. Every withdraw command is sent here.
		 */
		private CIMObjectPath _configService;
		private String _controller;
		private CIMTimer _timer;
		
		/**
		 * Builds its own lun manager over the volumes, takes the controller serial from it, then
		 * looks up that controller's configuration service. A failed lookup throws, so no Target
		 * exists without a service path.
		 */
		public
		Target(List vol_, CIMAddress cimAddress_,
		CIMClient cimClient_, VSSVDSLogger log_,
		SVCPoolManager pm_
		      )
		throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InvalidValue,
		VssException.MismatchedState,
		VssException.MissingParameter,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			if (log_ == null) {
				throw new VssException.MissingParameter001("log_");
			}
			_vol = vol_;
			_cimAddress = cimAddress_;
			_cimClient = cimClient_;
			_log = log_;
			_pm = pm_;
			_lm = new SVCLunManager(vol_, _cimClient, _cimAddress.getNamespace(), _log, _pm, true);
			_controller = _lm.controllerSerial();
			_configService = getSCS(_controller);
			_timer = new CIMTimer(_log);
		}
		
		/**
		 * Reuses the caller's lun manager instead of building one; it must be an SVCLunManager, or
		 * the cast throws ClassCastException.
		 */
		public
		Target(List vol_, CIMAddress cimAddress_,
		CIMClient cimClient_, VSSVDSLogger log_,
		SVCPoolManager pm_, LunManager lm_
		      )
		throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InvalidValue,
		VssException.MismatchedState,
		VssException.MissingParameter,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			if (log_ == null) {
				throw new VssException.MissingParameter001("log_");
			}
			_vol = vol_;
			_cimAddress = cimAddress_;
			_cimClient = cimClient_;
			_log = log_;
			_pm = pm_;
			_lm = (SVCLunManager) lm_;
			_controller = _lm.controllerSerial();
			_configService = getSCS(_controller);
			_timer = new CIMTimer(_log);
		}
		
		/**
		 * Constructs a target from an array of serial numbers associated
		 * to one SVC controller. 
		 */
		public Target(String[] serial_, CIMAddress cimAddress_,
		CIMClient cimClient_, VSSVDSLogger log_, SVCPoolManager pm_
		) throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InvalidValue,
		VssException.MismatchedState,
		VssException.MissingParameter,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			// The serials are first resolved to volumes, and those without a path are dropped.
			this(generateValidList(serial_, pm_), cimAddress_, cimClient_, log_, pm_);
		}
		
		public Target(String[] serial_, CIMAddress cimAddress_,
		CIMClient cimClient_, VSSVDSLogger log_, SVCPoolManager pm_, LunManager lm_
		) throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InvalidValue,
		VssException.MismatchedState,
		VssException.MissingParameter,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			this(generateValidList(serial_, pm_), cimAddress_, cimClient_, log_, pm_, lm_);
		}		
		
		/**
		 * Drops volumes without an object path, so bad passed-in data does not break the constructor.
		 */
		private static List generateValidList(String[] serial_, SVCPoolManager pm_)
		throws VssException.Broke,
		VssException.InvalidValue,
		VssException.MismatchedState,
		VssException.MissingParameter,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			// Input order is kept. A serial whose volume has no path is left out, so the Target
			// can hold fewer volumes than serials were given.
			List vol = pm_.convertSerialtoVolume(Arrays.asList(serial_), true);
			List nonNullVol = new Vector();
			for (Iterator i = vol.iterator(); i.hasNext();) {
				SVCVolume v = (SVCVolume) i.next();
				if (v.cop() != null) {
					nonNullVol.add(v);
				}
			}
			return nonNullVol;
		}
		
		/**
		 * Returns the service path fixed at construction; findTarget, prepareFlashCopy and
		 * executeFlashCopy read it from the first Target.
		 */
		private CIMObjectPath
		configService()
		{
			return _configService;
		}
		
		private String
		controllerSerial()
		{
			return _lm.controllerSerial();
		}
		
		/**
		 * Enumerates the configuration services and copies into the path the keys of the first one
		 * whose SystemName equals targetSVC, ignoring case. A CIM error whose ID contains
		 * CIM_ERR_ACCESS_DENIED becomes Authorization, and other CIM errors pass through. If
		 * nothing matched, the key list stays empty and Broke is thrown.
		 */
		private CIMObjectPath
		getSCS(String targetSVC)
		throws CIMException,
		VssException.Broke,
		VssException.Authorization
		{
			// This name appears only in the Broke raised when no service matches.
			String service = "IBMTSSVC_StorageConfigurationService";
			
			CIMObjectPath configService =
			      new CIMObjectPath("IBMTSSVC_StorageConfigurationService");
			configService.setNameSpace(_cimAddress.getNamespace());
				try {
					Enumeration en =
					      _cimClient.enumInstances(configService, false, true, false);
					while (en.hasMoreElements()) {
						CIMInstance cin = (CIMInstance) en.nextElement();
						if (cin.getProperty("SystemName").getValue().toString().compareToIgnoreCase(targetSVC)
						        == 0) {
							configService.setKeys(cin.getKeyValuePairs());
							break;
						}
					}
				} catch (CIMException e) {
					if (e.getID()
					        .indexOf("CIM_ERR_ACCESS_DENIED") != -1) {
						throw new VssException.Authorization("CIMOM");
					}
					throw e;
				}
			if (configService.getKeys().size() <= 0) {
				throw new VssException.Broke("CIMOM", service, "(null)");
			}
			return configService;
		}
		
		public void
		withdrawFlashCopy()
		throws CIMException,
		VssException.Broke,
		VssException.UnsupportedValue
		{
			CIMObjectPath fsscop =
			      new CIMObjectPath("IBMTSSVC_FlashCopyStorageSynchronized");
			// Every map whose target (SyncedElement) is one of this Target's volumes is withdrawn.
			// Any failure is logged and thrown as Broke502, so the caller can tell a partial withdraw;
			// a map whose background copy never completes is left in place.
			try {
				Enumeration en = _cimClient.enumInstances(fsscop, false, true, false);
				scanLoop:
				while (en.hasMoreElements()) {
					CIMInstance cin = (CIMInstance) en.nextElement();
					// The map's target path is matched with case-sensitive equals, unlike the
					// case-insensitive compares used elsewhere in this file.
					String cv =
					      cin.getProperty("SyncedElement").getValue().getValue().toString();
					for (Iterator i = _vol.iterator(); i.hasNext();) {
						SVCVolume vol = (SVCVolume) i.next();
						String devnum = vol.cop().toString();
						if (cv.equals(devnum)) {
							int copyState;
							// The same path object is rekeyed for each matched map, so later calls
							// in this pass address that map.
							fsscop.setKeys(cin.getKeyValuePairs());
							_log.printDebug("Storage synchronized found: " +fsscop.toString());
							
							// fssetcop stays without keys unless the map's SynchronizedSet names a
							// set found on this controller. Later steps touch the set only while
							// it has keys.
							CIMObjectPath fssetcop =
							new CIMObjectPath("IBMTSSVC_FlashCopySynchronizedSet");
							CIMValue cvSet =
							      cin.getProperty("SynchronizedSet").getValue();
							if (cvSet != null) {
								String szSetName =
								      cvSet.getValue().toString();
								_log.printDebug("In set: " + szSetName);
								Enumeration enSet =
								      _cimClient.enumInstances(fssetcop, false, true,
								      false
								                              );
								while (enSet.hasMoreElements()) {
									CIMInstance cinSet = (CIMInstance) enSet.nextElement();
									// The InstanceID part before the first colon is compared with
									// this Target's controller. For example, "ABC:7" gives "ABC".
									String[] onSVC =
									      cinSet.getProperty("InstanceID").getValue()
									      .toString()
									      .split(":"
									            );
									
									// The set must be on this controller and have the set's name.
									if (onSVC[0].compareToIgnoreCase(_controller)
									        == 0
									        && cinSet.getProperty("ElementName").getValue()
									        .toString()
									        .compareToIgnoreCase(szSetName)
									        ==
									0
									        ) {
										fssetcop.setKeys(cinSet.getKeyValuePairs());
										break;
									}
								}
							}
							copyState =
									          Integer.parseInt(
									                           cin.getProperty("SyncState").getValue().toString()
									                          );

							// States 2, 3 and 4 force-delete the whole set when it was found,
							// accepting return 0 and return 5, and otherwise throw. The keys are
							// then cleared so the steps below skip set handling. Control then
							// reaches the ModifySynchronization call after the switch.
							switch (copyState) {
								case 2:
								case 3:
								case 4:
									if (fssetcop.getKeys().size() > 0) {
										Vector inParam =
										        CIM.value.propVector(new CIMProperty[] {
										            new CIMProperty("Set",
										                            new CIMValue(fssetcop, CIM.REFERENCE)),
										            new CIMProperty("force",
										                            new CIMValue("true", CIM.BOOLEAN))
										        });
										Vector outParam = new Vector();
										CIMValue returnValue =
										        _timer.invokeMethod(_cimClient, _configService,
										                            "DeleteSynchronizedSet",
										                            inParam, outParam
										                           );
										String returnString =
										        returnValue.toString();
										int returnInt =
										        Integer.parseInt(returnString);
										switch (returnInt) {
											case 0:
												_log.printDebug("DeleteSynchronizedSet successful");
												break;
											case 5:
												_log.printDebug("FC set already deleted");
												break;
											default:
												throw
												new VssException.Broke(_configService.toString(),
												                       "DeleteSynchronizedSet",
												                       returnString
												                      );
										}
										fssetcop.setKeys(new Vector());
									} else {
										_log.printDebug("Invalid state returned from CIM");
										throw
										new VssException.Broke(Integer.toString(copyState), "prepareFlashCopy");
									}
									break;
								case 5:
									int copyRate =
									        Integer.parseInt(cin.getProperty("CopyRate")
									                         .getValue()
									                         .toString());
									if (copyRate == 0) {
										_log.printDebug("Cannot withdraw FlashCopy because the background copy will never complete");
										continue scanLoop;
									}
									// Polls every 60 seconds: 5 keeps waiting, while 11, 12 and
									// 32769 end the wait; 2, 3, 4 and unknown states throw. Any
									// exception in a poll, including those throws, is caught,
									// logged and ends the loop, and control falls into the
									// set-removal case below.
									for (boolean done = false; !done; ) {
										_log.printDebug("Waiting for previous FlashCopy to complete...");
										Thread.sleep(60000);
										try {
											CIMInstance cinCurrProgress =
											        _cimClient.getInstance(fsscop, false, true);
											copyState =
											        Integer.parseInt(cinCurrProgress.getProperty("SyncState").getValue()
											                         .toString());
											switch (copyState) {
												case 2:
												case 3:
												case 4:
													_log.printDebug("A previous FlashCopy was already in progress, with copystate: "
													                + copyState);
													throw
													new VssException.Broke(cinCurrProgress.toString(),
													                       "prepareFlashCopy");
												case 5:
													break;
												case 11:
												case 12:
												case 32769:
													done = true;
													break;
												default:
													_log.printDebug("Invalid state returned from CIM");
													throw
													new VssException.Broke(Integer.toString(copyState),
													                       "prepareFlashCopy");
											}
										} catch (Exception e) {
											e.printStackTrace(_log);
											break;
										}
									}
									// the copy has finished, so take it out of its set
								case 11:
								case 12:
								case 32769:
									// When the set is known, Operation 1 names the set and this
									// map. Any nonzero return throws Broke carrying the code.
									// Without set keys this case does nothing.
									if (fssetcop.getKeys().size() > 0) {
										Vector _executeParameters =
										        CIM.value.propVector(new CIMProperty[] {
										            new CIMProperty("Operation",
										                            new CIMValue("1", CIM.UINT16)),
										            new CIMProperty("SynchronizedSet",
										                            new CIMValue(fssetcop, CIM.REFERENCE)),
										            new CIMProperty("Synchronization",
										                            new CIMValue(fsscop, CIM.REFERENCE))
										        });
										CIMObjectPath configService = configService();
										_log.printDebug("Calling ModifySynchronizedSet");
										Vector outParam = new Vector();
										CIMValue returnValue =
										        _timer.invokeMethod(_cimClient, configService,
										                            "ModifySynchronizedSet",
										                            _executeParameters,
										                            outParam
										                           );
										if (returnValue == null) {
											throw
											new VssException.Broke401(configService.toString(),
											                          "ModifySynchronizedSet",
											                          "null"
											                         );
										}
										String returnString =
										        returnValue.toString();
										int returnInt =
										        Integer.parseInt(returnString);
										if (returnInt != 0) {
											_log.printDebug("ModifySynchronizedSet(4) returnValue: "
											                + returnValue
											               );
										} else {
											_log.printDebug("ModifySynchronizedSet(4) successful");
										}
										switch (returnInt) {
											case 0:
												break;
											case SVC.BAD_PARAMETER_TYPE:
												throw
												new VssException.Broke(configService.toString(),
												                       "ModifySynchronizedSet",
												                       returnString
												                      );
											case SVC.OUT_OF_SCOPE:
												throw
												new VssException.Broke(configService.toString(),
												                       "ModifySynchronizedSet",
												                       returnString
												                      );
											default:
												throw
												new VssException.Broke(configService.toString(),
												                       "ModifySynchronizedSet",
												                       returnString
												                      );
										}
									}
									break;
								// Any state not listed throws, and the outer catch reports it as
								// Broke502.
								default:
									_log.printDebug("Invalid state returned from CIM");
									throw
									new VssException.Broke(Integer.toString(copyState), "prepareFlashCopy");
							}
							
							// Operation 2 with force true is sent for the matched map itself. A
							// null return throws Broke502 here, and any nonzero return throws
							// Broke.
							Vector inParam =
							        CIM.value.propVector(new CIMProperty[] {
							            new CIMProperty("Operation",
							                            new CIMValue("2", CIM.UINT16)),
							            new CIMProperty("Synchronization",
							                            new CIMValue(fsscop, CIM.REFERENCE)),
							            new CIMProperty("force",
							                            new CIMValue("true", CIM.BOOLEAN))
							        });
							CIMValue returnValue =
							        _timer.invokeMethod(_cimClient, _configService,
							                            "ModifySynchronization",
							                            inParam,
							                            new Vector()
							                           );
							if (returnValue == null) {
								throw
								new VssException.Broke502(_configService.toString(),
								                          "ModifySynchronization",
								                          "null"
								                         );
							}
							String returnString =
							        returnValue.toString();
							int returnInt =
							        Integer.parseInt(returnString);
							switch (returnInt) {
								case 0:
									_log.printDebug("ModifySynchronization successful");
									// After the map is gone, a set still holding keys is deleted
									// without force. Return 6 (set not empty) is accepted and
									// leaves the set in place, and 5 is accepted too.
									if (fssetcop.getKeys().size() > 0) {
										Vector delSetParam =
										        CIM.value.propVector(new CIMProperty[] {
										            new CIMProperty("Set",
										                            new CIMValue(fssetcop, CIM.REFERENCE)),
										            new CIMProperty("force",
										                            new CIMValue("false", CIM.BOOLEAN))
										        });
										Vector outParam =
										        new Vector();
										CIMValue delSetReturnValue =
										        _timer.invokeMethod(_cimClient,
										                            _configService,
										                            "DeleteSynchronizedSet",
										                            delSetParam,
										                            outParam
										                           );
										String delSetReturnString =
										        delSetReturnValue.toString();
										int delSetReturnInt =
										        Integer.parseInt(delSetReturnString);
										switch (delSetReturnInt) {
											case 0:
												_log.printDebug("DeleteSynchronizedSet successful");
												break;
											case 5:
												_log.printDebug("FC set already deleted");
												break;
											case 6:
												_log.printDebug("FC set not deleted because it is not empty.");
												break;
											default:
												throw
												new VssException.Broke(_configService.toString(),
												                       "ModifySynchronization",
												                       delSetReturnString);
										}
									}
									break;
								default:
									throw
									new VssException.Broke(_configService.toString(),
									                       "ModifySynchronization",
									                       returnString
									                      );
							}
							// One map is handled at most once, so the scan moves straight to the
							// next map without checking the remaining volumes.
							continue scanLoop;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(_log);
				// Every failure in the scan, whatever its type, is reported as Broke502 with the
				// original chained. Maps handled before the failure stay withdrawn.
				throw new VssException.Broke502(_configService.toString(), "withdrawFlashCopy", e.toString()).chain(e);
			}
		}

		/**
		 * For every association row whose Dependent is one of the given volumes, the controller in
		 * Antecedent is fetched. When its SystemName equals this Target's controller, the
		 * controller's WWPN and the volume are passed to the processor. A volume reached through
		 * several controllers is reported once per matching row.
		 */
		private void
		browseLuns(Collection vol, Processor p)
		throws CIMException,
		VssException.MissingParameter,
		VssException.MismatchedState
		{
			try {
				CIMTimer ct = new CIMTimer(_log);
				ct.start();
				CIMObjectPath pcfucop =
				      new CIMObjectPath("IBMTSSVC_ProtocolControllerForUnit");
				Enumeration enumeration = _cimClient.execQuery(pcfucop,
				                                               "SELECT Dependent,Antecedent,UniqueID FROM " + pcfucop.toString(),
				                                               0
				                                               );
				ct.finish(pcfucop.toString());
				while (enumeration.hasMoreElements()) {
					CIMInstance cin =
					      (CIMInstance) enumeration.nextElement();
					String currentVol =
							        cin.getProperty("Dependent").getValue().toString();
					for (Iterator i = vol.iterator(); i.hasNext();) {
						SVCVolume v = (SVCVolume) i.next();
						if (currentVol.equalsIgnoreCase(v.cop().toString())) { // Matched a volume of this Target to a controller on this SVC
							CIMObjectPath ctrlrCOP =(CIMObjectPath) cin.getProperty("Antecedent").getValue().getValue();
							CIMInstance ctlrInst = _cimClient.getInstance(ctrlrCOP, true, false);
							String onSVC = ctlrInst.getProperty("SystemName").getValue().toString();
							if (onSVC.compareToIgnoreCase(_controller) == 0) {
								String WWPN =_pm.convertControllerInstanceToWWPN(ctlrInst);
								p.process(WWPN, v);
							}
						}
					}
				}
			} catch (CIMException e) {
				// CIM errors are logged and passed on, so no caller goes on with only some volumes.
				e.printStackTrace(_log);
				throw e;
			}
		}
		
		/**
		 * Callback that browseLuns gives each WWPN and volume pair found on this Target's
		 * controller.
		 */
		interface Processor
		{
			void
			process(String WWPN, SVCVolume v);
		}

		/**
		 * Groups volumes by WWPN so each host is deassigned with a single lun manager call. A
		 * per-WWPN HashSet keeps one entry for volumes that compare equal.
		 */
		class DetachSet
		{
			private final Map _detaches = new HashMap();

			final void
			add(String WWPN, SVCVolume vol)
			{
				if (!_detaches.containsKey(WWPN)) {
					_detaches.put(WWPN, new HashSet());
				}
				((Set) _detaches.get(WWPN)).add(vol);
			}
			
			/**
			 * Each WWPN other than the free initiator gets its own lun manager over its collected
			 * volumes and has them deassigned. A failure stops the remaining WWPNs.
			 */
			private void
			run()
			throws CIMException,
			VssException.Authorization,
			VssException.Broke,
			VssException.InferredState,
			VssException.InvalidValue,
			VssException.MismatchedState,
			VssException.MissingParameter,
			VssException.NullElement,
			VssException.UnsupportedValue
			{
				_log.printDebug("Unassigning volumes if necessary");
				Collection detachSet = _detaches.entrySet();
				for (Iterator it = detachSet.iterator(); it.hasNext(); ) {
					Map.Entry e = (Map.Entry) it.next();
					String WWPN = (String) e.getKey();
					if (WWPN.compareToIgnoreCase(_pm._freeInitiator) != 0) { // Assignments to the free pool are left in place
						SVCLunManager lm =
						      new SVCLunManager((Set) e.getValue(), _cimClient,
						                        _cimAddress.getNamespace(), _log, _pm, true
						                       );
						lm.deassignLuns(WWPN);
					}
				}
			}
		}
		
		/**
		 * Order matters: maps are withdrawn first, then every host assignment on this controller
		 * except the free initiator is removed, and finally all volumes are assigned to the free
		 * initiator. Any failure becomes Broke602, and steps already done stay done.
		 */
		public void
		cleanup()
		throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InferredState,
		VssException.InvalidValue,
		VssException.MissingParameter,
		VssException.MismatchedState,
		VssException.NullElement,
		VssException.UnsupportedValue
		{
			_log.printDebug("> Entering cleanup()");
			try { 
				_log.printDebug("cleanup - Calling withdrawFlashCopy");
				withdrawFlashCopy();
				_log.printDebug("cleanup - withdrawFlashCopy successful.");
				final DetachSet detaches = new DetachSet();
				browseLuns(_vol, new Processor() {
				    public void
				    process(String WWPN, SVCVolume vol)
					{
						detaches.add(WWPN, vol);
					}
				}
				);
				detaches.run();
				_log.printDebug("Assigning volumes to the free initiator");
				SVCLunManager lm = new SVCLunManager(_vol, _cimClient, _cimAddress.getNamespace(), _log, _pm, true);
				lm.assignLuns(_pm._freeInitiator);
				_log.printDebug("> Exiting cleanup()");
			} catch (Exception e) {
				e.printStackTrace(_log);
				throw new VssException.Broke602("CIMOM", "withdrawFlashCopy", e);
			}
		}
		
		public void
		ibmvssconfig_cleanup()
		throws CIMException,
		VssException.Authorization,
		VssException.Broke,
		VssException.InferredState,
		VssException.InvalidValue,
		VssException.MissingParameter,
		VssException.MismatchedState,
		VssException.NullElement,
		VssException.PartialSkip,
		VssException.UnsupportedValue
		{
			// Unassign volumes from the reserved initiator; volumes assigned elsewhere are preserved.
			final Set preserve = new HashSet();
			// Only assignments to the reserved initiator are collected for removal.
			final DetachSet detaches = new DetachSet();
			browseLuns(_vol, new Processor() {
		            public void
		            process(String WWPN, SVCVolume vol)
		            {
						if (WWPN.compareToIgnoreCase(_pm._freeInitiator) == 0) {
							// The volumes are assigned to the free pool again further down.
							_log.printDebug("We are going to add to free pool later, no need to unassign from free pool.");
						} else if (WWPN.compareToIgnoreCase(_pm._reservedInitiator)
						        == 0) {
							detaches.add(WWPN, vol);
						} else {
							_log.printDebug("Volume " + vol.serial()
							                + " is assigned to " + WWPN + "."
							                + " Ibmvssconfig will not modify this volume's configuration "
							                + " or flashcopy relationships."
							               );
							preserve.add(vol);
						}
					}
				}
			);
			detaches.run();
			// Volumes not assigned to another host are cleaned, including those with no assignment
			// on this controller at all.
			List modifiedTgtVolSers = new Vector();
			for (Iterator i = _vol.iterator(); i.hasNext(); ) {
				SVCVolume vol = (SVCVolume) i.next();
				if (!preserve.contains(vol)) {
					_log.printDebug("Cleaning up: " + vol.serial());
					modifiedTgtVolSers.add(vol);
				}
			}
			if (modifiedTgtVolSers.size() != 0) {
				// The subset Target reuses this Target's lun manager, so its controller comes from
				// the full volume list. A construction failure is reported as Broke503.
				final SVCSnapshotManager.Target subsetTarget = new Object() { 
				    public SVCSnapshotManager.Target
				    run()
				    throws VssException.Broke503
				    {
						try {
							return
							new SVCSnapshotManager.Target(modifiedTgtVolSers, _cimAddress, _cimClient, _log, _pm, _lm);
						} catch (Exception e) {
							throw new VssException.Broke503("Target", "modifiedTgtVolSers", e);
						}
					}
				}
				.run();
				// Only the subset's maps are withdrawn. The subset is then assigned to the free
				// initiator, and a failure there is reported as Broke603.
				subsetTarget.withdrawFlashCopy();
				try {
					new SVCLunManager(modifiedTgtVolSers, _cimClient, _cimAddress.getNamespace(), _log, _pm, true).assignLuns(_pm._freeInitiator);
				} catch (Exception e) {
					throw new VssException.Broke603(_pm._freeInitiator, "assignLuns", e);
				}
			}
			// Thrown after the other volumes are cleaned. For example, 5 volumes with 2 assigned
			// elsewhere leaves 3 cleaned and reports 2 of 5 skipped.
			if (preserve.size() != 0) {
				throw
				new VssException.PartialSkip("VSS config", "cleanup", preserve.size(), _vol.size());
			}
			_log.printDebug("ibmvssconfig_cleanup successful.");
		}
	}
	
	private CIMAddress _cimAddress;
	private CIMClient _cimClient;
	private VSSVDSLogger _log;
	private SVCPoolManager _pm;
	private CIMTimer _timer;
	/**
	 * Sources from every findTarget call in order. This list runs parallel to the concatenated
	 * volume lists of the Targets in _target.
	 */
	private List _srcVol;
	/**
	 * Targets in the order findTarget added them; all share the first Target's controller.
	 */
	private List _target;
	/**
	 * Start parameters for one executeFlashCopy call, or null when none are pending.
	 */
	private Vector _executeParameters;
	private int _backgroundCopy;
}
