/*
 * Drives SVCService, and the Chooser and SnapshotManager built on the same calls, through the SVC
 * and ESS jobs against CIM data files, then checks the results by reading instances back through a
 * CIMClient. Each test copies a data file into a JUnit temporary folder with data(), which sets
 * the JVM-wide system property cimom.repository to the copy. From then on the service and every
 * CIMClient that instances() makes work on that one copy, until the next data() call. service()
 * and essService() copy the file, apply any text edits and call init as the testers do.
 * controllers(), maps() and essHosts() turn enumerated associations into the sets and lists the
 * asserts compare, and listVols output is read from a child JVM started on this class's main.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMNameSpace;
import com.ibm.cim.CIMObjectPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The SVC jobs of SVCService, called as ClassicTester and SVCServiceTester call them, each on a
 * fresh copy of stubs/svc-cimom.txt.
 */
public class SVCServiceTest {
	/**
	 * FREE and RESERVED go to every init as the free and reserved host IDs, and the listings show
	 * volumes on them as VSS_FREE and VSS_RESERVED; CLASSIC_HOST is a host that assignVolS
	 * attaches to through the new controller 0-4.
	 */
	static final String FREE = "5000000000000000", RESERVED = "5000000000000001", CLASSIC_HOST = "8888888888888888";
	/**
	 * CLASSIC_SOURCE is the volume the data names app_193, and CLASSIC_TARGET is vss_t1E4, the
	 * free volume of the same 2.00GB that findTarget picks for it.
	 */
	static final String CLASSIC_SOURCE = "6005076801838009F000000000000193", CLASSIC_TARGET = "6005076801838009F0000000000001E4";
	/**
	 * Class names of a FlashCopy map and of the set that groups maps; one executeFlashCopy is
	 * expected to leave a single set instance naming every map it made.
	 */
	static final String MAP = "IBMTSSVC_FlashCopyStorageSynchronized", SET = "IBMTSSVC_FlashCopySynchronizedSet";
	/**
	 * Sixteen sources, used to check that findTarget hands each one a distinct target and that one
	 * prepare and execute put all sixteen maps in one set.
	 */
	static final String[] TESTER_SOURCES = { "60050768018500337000000000000627", "60050768018500337000000000000628",
		"60050768018500337000000000000629", "60050768018500337000000000000636", "60050768018500337000000000000635",
		"60050768018500337000000000000634", "60050768018500337000000000000633", "60050768018500337000000000000632",
		"60050768018500337000000000000631", "60050768018500337000000000000630", "6005076801850033700000000000062F",
		"6005076801850033700000000000062E", "6005076801850033700000000000062D", "6005076801850033700000000000062C",
		"6005076801850033700000000000062B", "60050768018500337000000000000637" };

	/**
	 * The folder, with the copies and the log in it, is removed after each test, so no test sees
	 * another's changes to the data.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Points the stand-in at a fresh copy of a data file. */
	String data(String file) throws Exception {
		// Working on a copy keeps the edits and the jobs' changes out of the shared data file.
		File copy = tmp.newFile();
		// newFile has already created an empty file, so REPLACE_EXISTING is needed; without it
		// Files.copy throws FileAlreadyExistsException.
		Files.copy(Paths.get(file), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The property holds for the whole JVM, so the latest data() call decides which copy every
		// client made afterwards works on.
		System.setProperty("cimom.repository", copy.getPath());
		return copy.getPath();
	}

	String log() {
		// Every service and child JVM of one test logs to this one file name in the test's folder.
		return new File(tmp.getRoot(), "svc.log").getPath();
	}

	/** The data's old map, from app_193 to vss_t650, prepared but not started and in no set. */
	static final String[] PREPARED_OLD_MAP = { "-v1\n\t*SyncedElement", "-v0\n\t*SyncedElement", "SyncState = 11", "SyncState = 4" };

	/** Replaces each text of the from, to pairs in a data file. */
	static void edit(String file, String[] edits) throws Exception {
		// Reads the whole file as text in the platform charset and writes it back the same way at
		// the end.
		String text = new String(Files.readAllBytes(Paths.get(file)));
		for (int i = 0; i != edits.length; i += 2) {
			// A from text that is not found fails the test at once, so an edit that no longer
			// matches the data cannot pass silently.
			assertTrue(edits[i], text.contains(edits[i]));
			// String.replace changes every occurrence, and the pairs run in order, so a later pair
			// sees the results of the earlier ones; an array of odd length throws on its last
			// from, which has no to.
			text = text.replace(edits[i], edits[i + 1]);
		}
		Files.write(Paths.get(file), text.getBytes());
	}

	/** A service on a fresh copy of the SVC data with the edits made, started as the testers start it. */
	SVCService service(int backgroundCopy, String... edits) throws Exception {
		// The edits land before init, so the service sees the edited data from its first request.
		edit(data("stubs/svc-cimom.txt"), edits);
		SVCService s = new SVCService();
		// The background copy rate is set before init; the prepare test expects it back as the
		// CopyRate of every map, 43 there.
		s.setBackgroundCopy(backgroundCopy);
		// The fifth argument is the fcVer that essService varies; init gives 0 here, and 2 once
		// the property is cleared.
		assertEquals(0, s.init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log()));
		return s;
	}

	static List instances(String className) throws Exception {
		// A new client on each call reads whichever copy the property names now; Collections.list
		// turns the enumeration into a list the callers can size and index.
		CIMClient c = new CIMClient(new CIMNameSpace("localhost", "\\root\\ibm"), "superuser", "pw");
		return Collections.list(c.enumInstances(new CIMObjectPath(className), false, true, false));
	}

	/** The DeviceIDs of the controllers a volume is attached to: the data's free host has 0-1. */
	static Set controllers(String serial) throws Exception {
		Set r = new TreeSet();
		// Walks every volume-to-controller association and keeps those whose UniqueID is the
		// serial; the TreeSet sorts the IDs and lets a test compare the result with a singleton
		// set.
		for (Iterator i = instances("IBMTSSVC_ProtocolControllerForUnit").iterator(); i.hasNext();) {
			CIMInstance u = (CIMInstance) i.next();
			// The greedy .* makes the regex take the last DeviceID in the Antecedent path text, so
			// a path ending DeviceID="0-4" gives 0-4; a text without any DeviceID is added
			// unchanged.
			if (u.getProperty("UniqueID").getValue().toString().equals(serial))
				r.add(u.getProperty("Antecedent").getValue().toString().replaceAll(".*DeviceID=\"([^\"]*)\".*", "$1"));
		}
		return r;
	}

	/** The maps whose target is one of the volumes. */
	static List maps(String[] serials) throws Exception {
		// Volumes are matched by UniqueID, then maps by comparing their SyncedElement reference
		// text with each volume's path text, so both texts must list the same keys in the same
		// order with the same escaping.
		List r = new Vector();
		Set volumes = new HashSet();
		for (Iterator i = instances("IBMTSSVC_StorageVolume").iterator(); i.hasNext();) {
			CIMInstance v = (CIMInstance) i.next();
			if (Arrays.asList(serials).contains(v.getProperty("UniqueID").getValue().toString())) volumes.add(new CIMObjectPath(v).toString());
		}
		for (Iterator i = instances(MAP).iterator(); i.hasNext();) {
			CIMInstance m = (CIMInstance) i.next();
			if (volumes.contains(m.getProperty("SyncedElement").getValue().toString())) r.add(m);
		}
		return r;
	}

	@Test
	public void initConnectsToTheAgentAndAnswers2WithoutARepository() throws Exception {
		// Starting a service on the data first shows that init works on it, so the 2 below comes
		// from the cleared property and not from bad data.
		service(0);
		System.clearProperty("cimom.repository");
		assertEquals(2, new SVCService().init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log()));
	}

	@Test
	public void chooserNamesTheProviderTheAgentReports() throws Exception {
		// Only the copy is needed here: Chooser reads the provider type through its own init,
		// which takes the same arguments as a service.
		data("stubs/svc-cimom.txt");
		Chooser c = new Chooser();
		assertEquals(0, c.init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log()));
		assertEquals("IBMTSSVC_Provider", c.getProviderType());
	}

	@Test
	public void findTargetPicksAFreeVolumeOfTheSourcesGeometry() throws Exception {
		SVCService s = service(0);
		String[] tgt = new String[1];
		assertEquals(0, s.findTarget(new String[] { CLASSIC_SOURCE }, tgt));
		assertEquals(CLASSIC_TARGET, tgt[0]);
		// A result array whose length differs from the sources, two slots for one source, gives
		// 100.
		assertEquals(100, s.findTarget(new String[] { CLASSIC_SOURCE }, new String[2]));
		// no free volume has the 16777216 blocks of this source
		assertEquals(106, s.findTarget(new String[] { "6005076801838009F000000000000194" }, new String[1]));
		// a target whose cluster serves no storage configuration service is refused, not returned as null
		s = service(0, "IBMTSSVC_StorageConfigurationService 0000020060C0E3C8", "IBMTSSVC_Unserved 0000020060C0E3C8");
		try {
			s.findTarget(new String[] { CLASSIC_SOURCE }, tgt);
			fail("target without a service: " + tgt[0]);
		} catch (VssException.Classic e) {
		}
	}

	@Test
	public void assignVolSDetachesAndAttachesThroughANewController() throws Exception {
		SVCService s = service(0);
		String[] tgt = { CLASSIC_TARGET };
		// Mode 2 detaches the target from the free host and leaves it on no controller; mode 1
		// then attaches it to CLASSIC_HOST.
		assertEquals(0, s.assignVolS(FREE, tgt, 2));
		assertEquals(Collections.emptySet(), controllers(CLASSIC_TARGET));
		assertEquals(0, s.assignVolS(CLASSIC_HOST, tgt, 1));
		assertEquals(Collections.singleton("0-4"), controllers(CLASSIC_TARGET));
		// A host ID one digit short of the sixteen the others have gives 605, and mode 3 gives
		// 202.
		assertEquals(605, s.assignVolS("888888888888888", tgt, 1));
		assertEquals(202, s.assignVolS(FREE, tgt, 3));
	}

	@Test
	public void prepareAndExecuteStartOneMapAPairInOneSet() throws Exception {
		SVCService s = service(43);
		String[] tgt = new String[TESTER_SOURCES.length];
		assertEquals(0, s.findTarget(TESTER_SOURCES, tgt));
		// The set of targets must be as large as the sources array, so no target is handed out
		// twice.
		assertEquals(TESTER_SOURCES.length, new HashSet(Arrays.asList(tgt)).size());
		try {
			s.executeFlashCopy(null);
			fail("execute before prepare");
		} catch (VssException.Classic e) {
		}
		assertNotNull(s.prepareFlashCopy(null, null));
		assertEquals(0, s.executeFlashCopy(null));
		// Executing the prepared pairs makes one set, and each of the sixteen maps on the targets
		// must name it, be in state 11 and carry copy rate 43.
		assertEquals(1, instances(SET).size());
		String set = ((CIMInstance) instances(SET).get(0)).getProperty("ElementName").getValue().toString();
		List maps = maps(tgt);
		assertEquals(TESTER_SOURCES.length, maps.size());
		for (Iterator i = maps.iterator(); i.hasNext();) {
			CIMInstance m = (CIMInstance) i.next();
			assertEquals(set, m.getProperty("SynchronizedSet").getValue().toString());
			assertEquals("11", m.getProperty("SyncState").getValue().toString());
			assertEquals("43", m.getProperty("CopyRate").getValue().toString());
		}
		// a prepared map on the source stops the prepare before a set is made
		s = service(43, PREPARED_OLD_MAP);
		// The old map does not stop findTarget; only the prepare refuses, returning null.
		assertEquals(0, s.findTarget(new String[] { CLASSIC_SOURCE }, new String[1]));
		assertNull(s.prepareFlashCopy(null, null));
		assertEquals(0, instances(SET).size());
	}

	@Test
	public void withdrawFlashCopyRemovesTheTargetsMapsAndTheirSet() throws Exception {
		SVCService s = service(43);
		String[] tgt = new String[1];
		assertEquals(0, s.findTarget(new String[] { CLASSIC_SOURCE }, tgt));
		s.prepareFlashCopy(null, null);
		assertEquals(0, s.executeFlashCopy(null));
		assertEquals(1, maps(tgt).size());
		// Withdrawing by target removes its one map and, with it, the set the execute made; a null
		// target list gives 500.
		assertEquals(0, s.withdrawFlashCopy(tgt));
		assertEquals(0, maps(tgt).size());
		assertEquals(0, instances(SET).size());
		assertEquals(500, s.withdrawFlashCopy(null));
	}

	@Test
	public void cleanupGivesTheTargetsBackToTheFreeHost() throws Exception {
		SVCService s = service(43);
		String[] tgt = new String[1];
		assertEquals(0, s.findTarget(new String[] { CLASSIC_SOURCE }, tgt));
		// The target moves from the free host to CLASSIC_HOST before the snapshot, so the cleanup
		// has to move it back: afterwards only the free host's controller 0-1 holds it, and a null
		// list gives 600.
		assertEquals(0, s.assignVolS(FREE, tgt, 2));
		assertEquals(0, s.assignVolS(CLASSIC_HOST, tgt, 1));
		s.prepareFlashCopy(null, null);
		assertEquals(0, s.executeFlashCopy(null));
		assertEquals(0, s.cleanup(tgt));
		assertEquals(Collections.singleton("0-1"), controllers(CLASSIC_TARGET));
		assertEquals(0, maps(tgt).size());
		assertEquals(600, s.cleanup(null));
		// a map that the withdraw cannot take away fails the cleanup and keeps the target where it is
		String[] old = { "60050768018500337000000000000650" };
		// The old map targets serial ...650 and cannot be withdrawn, so cleanup gives 602 and
		// leaves both the map and the attachment through controller 0-2.
		s = service(43, PREPARED_OLD_MAP);
		assertEquals(602, s.cleanup(old));
		assertEquals(1, maps(old).size());
		assertEquals(Collections.singleton("0-2"), controllers(old[0]));
	}

	@Test
	public void snapshotManagerCleanupLeavesNoSourceForTheNextSnapshot() throws Exception {
		data("stubs/svc-cimom.txt");
		CIMClient c = new CIMClient(new CIMNameSpace("localhost", "\\root\\ibm"), "superuser", "pw");
		SnapshotManager m = new SVCManagerFactory(new CIMAddress("localhost", 5989, "superuser", "pw", "\\root\\ibm", null, "ibmstore", true),
			c, new VSSVDSLogger(log()), FREE, RESERVED, null, 43).createSnapshotManager(0);
		// The first round takes a whole snapshot of CLASSIC_SOURCE and cleans it up; the second
		// must map only TESTER_SOURCES[0], so the one map on its target has to come from the
		// volume whose path ends DeviceID="2".
		m.findTarget(new String[] { CLASSIC_SOURCE });
		m.prepareFlashCopy();
		m.executeFlashCopy();
		m.cleanup();
		String[] tgt = m.findTarget(new String[] { TESTER_SOURCES[0] });
		m.prepareFlashCopy();
		m.executeFlashCopy();
		String source = ((CIMInstance) maps(tgt).get(0)).getProperty("SystemElement").getValue().toString();
		assertTrue(source, source.endsWith("DeviceID=\"2\""));
	}

	/** The child JVM of listVolsPrintsTheTablesSortedByClusterThenID: data file, log, hosts. */
	public static void main(String[] args) {
		// The child takes the data copy and the log from the parent and points the CIM client at
		// the copy before any service is made.
		System.setProperty("cimom.repository", args[0]);
		SVCService s = new SVCService();
		s.init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, args[1]);
		// Each further argument is a host selection; a Classic exception prints refused, so the
		// parent sees, in order, which selections failed.
		for (int i = 2; i != args.length; i++) {
			try {
				System.out.println("rc " + s.listVols(args[i], 2));
			} catch (VssException.Classic e) {
				System.out.println("refused");
			}
		}
	}

	/** What listVols prints for each host, as main prints it in a child JVM. */
	String listVols(String file, String[] hosts) throws Exception {
		// listVols and the log point System.out at the process's own stdout, so a child prints it
		List command = new Vector(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "SVCServiceTest", data(file), log()));
		command.addAll(Arrays.asList(hosts));
		// Merging stderr into stdout means anything the child writes there lands in out as well.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading to the end of the stream before waitFor keeps the child from blocking on a full
		// pipe; out is the message of the exit check, so a failure shows it.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void listVolsPrintsTheTablesSortedByClusterThenID() throws Exception {
		String out = listVols("stubs/svc-cimom.txt", new String[] { "all", "APPHOST", "free" });
		// Splitting on the header and its dash line leaves whatever precedes the first header in
		// tables[0], so three selections give four pieces, each ending with the rc line printed
		// after its listVols returned.
		String[] tables = out.split("Cluster\t\tID\tName\t\tSize\t\tAssigned to\n-+\n");
		assertEquals(out, 4, tables.length);
		String[] all = tables[1].split("\n");
		// The all table has 40 volume rows and then rc 0 at index 40; rows sort by cluster text,
		// then ID, so C7's ID 50 comes first and C8's ID 0 sits at all[2]; names and sizes are
		// space-padded, hence " +".
		assertEquals(41, all.length);
		assertTrue(all[0], all[0].matches("0000020060C0E3C7\\t50 +\\tedge_50 +1\\.00GB +\\tunassigned"));
		assertTrue(all[2], all[2].matches("0000020060C0E3C8\\t0 +\\tapp_193 +2\\.00GB +\\tAPPHOST"));
		assertTrue(all[38], all[38].matches("0000020060C0E3C8\\t36 +\\tvss_t650 +8\\.00GB +\\tVSS_RESERVED"));
		assertEquals("rc 0", all[40]);
		// APPHOST's table has 18 rows plus rc, and none of them ends in VSS_FREE or unassigned;
		// the free table also has 18 rows plus rc.
		assertEquals(19, tables[2].split("\n").length);
		assertFalse(tables[2].matches("(?s).*\\t(VSS_FREE|unassigned)\n.*"));
		String[] free = tables[3].split("\n");
		assertEquals(19, free.length);
		assertTrue(free[16], free[16].matches("0000020060C0E3C8\\t34 +\\tvss_t1E4 +2\\.00GB +\\tVSS_FREE"));
		// a volume mapped through the admin privilege names no host
		String file = data("stubs/svc-cimom.txt");
		// Appends a controller admin on cluster C8 with DeviceID 1-9, a privilege tied to it
		// through AuthorizedTarget, and a unit attaching volume v37, UniqueID ...651, through that
		// controller.
		Files.write(Paths.get(file), ("\nIBMTSSVC_Controller admin\n\t*SystemCreationClassName = IBMTSSVC\n\t*SystemName = 0000020060C0E3C8"
			+ "\n\t*CreationClassName = IBMTSSVC_Controller\n\t*DeviceID = 1-9\nIBMTSSVC_Privilege admin-p\n\t*InstanceID = IBMTSSVC_Privilege"
			+ "\nIBMTSSVC_AuthorizedTarget\n\t*Privilege = @admin-p\n\t*TargetElement = @admin\nIBMTSSVC_ProtocolControllerForUnit"
			+ "\n\t*Antecedent = @admin\n\t*Dependent = @0000020060C0E3C8-v37\n\tUniqueID = 60050768018500337000000000000651\n").getBytes(),
			java.nio.file.StandardOpenOption.APPEND);
		// The text after the first dash line is the all table; ID 37 now shows an empty Assigned
		// column, and rc 0 stays at index 40, so the new unit adds no row.
		all = listVols(file, new String[] { "all" }).split("-\n")[1].split("\n");
		assertTrue(all[39], all[39].matches("0000020060C0E3C8\\t37 +\\tspare_37 +1\\.00GB +\\t"));
		assertEquals("rc 0", all[40]);
	}

	@Test
	public void whichWWPNsAreDefinedOnSharkTellsTheTargetClustersPorts() throws Exception {
		SVCService s = service(0);
		assertEquals(0, s.assignVolS(FREE, new String[] { CLASSIC_TARGET }, 2));
		boolean[] defined = new boolean[3];
		// The flags follow the WWPN order: RESERVED and 210000E08B094667 are defined and
		// 1111111111111111 is not; a flags array longer than the WWPNs, three for one, gives 701.
		assertEquals(0, s.whichWWPNsAreDefinedOnShark(new String[] { RESERVED, "210000E08B094667", "1111111111111111" }, defined));
		assertTrue(Arrays.equals(new boolean[] { true, true, false }, defined));
		assertEquals(701, s.whichWWPNsAreDefinedOnShark(new String[] { RESERVED }, defined));
	}

	@Test
	public void ibmvssconfigCleanupFreesReservedTargetsAndLeavesOthersAlone() throws Exception {
		String reserved = "60050768018500337000000000000650", application = "6005076801838009F000000000000194";
		SVCService s = service(0);
		// setTargetSVC names the targets and their cluster for the cleanup that follows, which
		// returns ...650 to the free host's controller 0-1 and removes its map.
		assertEquals(0, s.setTargetSVC(new String[] { reserved }, "0000020060C0E3C8"));
		assertEquals(0, s.ibmvssconfig_cleanup(new String[] { reserved }));
		assertEquals(Collections.singleton("0-1"), controllers(reserved));
		assertEquals(0, maps(new String[] { reserved }).size());
		s = service(0);
		assertEquals(0, s.setTargetSVC(new String[] { reserved, application }, "0000020060C0E3C8"));
		// Adding the application volume ...194, attached through 0-3, makes the cleanup give 604,
		// yet ...650 is still freed and the application volume keeps its controller.
		assertEquals(604, s.ibmvssconfig_cleanup(new String[] { reserved, application }));
		assertEquals(Collections.singleton("0-1"), controllers(reserved));
		assertEquals(Collections.singleton("0-3"), controllers(application));
	}

	@Test
	public void vdiskNamesStandForSerialsWithinOneCluster() throws Exception {
		SVCService s = service(0);
		String[] tgt = new String[1];
		// A vdisk name stands for its serial, so app_193 gets the same target as CLASSIC_SOURCE.
		assertEquals(0, s.findTarget(new String[] { "app_193" }, tgt));
		assertEquals(CLASSIC_TARGET, tgt[0]);
		try {
			// The listing puts spare_37 on cluster C8 and edge_50 on C7, and names from two
			// clusters in one call throw.
			s.assignVolS(FREE, new String[] { "spare_37", "edge_50" }, 1);
			fail("volumes of two clusters");
		} catch (VssException.Classic e) {
		}
		// vss_t1E4 is CLASSIC_TARGET, so detaching it by name empties that serial's controllers.
		assertEquals(0, s.assignVolS(FREE, new String[] { "vss_t1E4" }, 2));
		assertEquals(Collections.emptySet(), controllers(CLASSIC_TARGET));
	}
	/** A service on a fresh copy of the ESS data, started as the testers start it. */
	SVCService essService(int fcVer) throws Exception {
		data("stubs/ess-cimom.txt");
		SVCService s = new SVCService();
		assertEquals(0, s.init("localhost", 5989, "superuser", "pw", fcVer, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log()));
		return s;
	}

	/** The WWPNs of the SCSI protocol controllers an ESS volume is attached to. */
	static Set essHosts(String serial) throws Exception {
		Set r = new TreeSet();
		// The Dependent path is matched on DeviceID "1" plus the serial's first three characters,
		// so 20020870 gives DeviceID="1200"; the closing quote keeps 1200 from matching a longer
		// ID.
		String device = "DeviceID=\"1" + serial.substring(0, 3) + "\"";
		for (Iterator i = instances("IBMTSESS_ProtocolControllerForUnit").iterator(); i.hasNext();) {
			CIMInstance u = (CIMInstance) i.next();
			// The Antecedent's DeviceID is the controller's, which the asserts compare with host
			// WWPNs such as FREE.
			if (u.getProperty("Dependent").getValue().toString().contains(device))
				r.add(u.getProperty("Antecedent").getValue().toString().replaceAll(".*DeviceID=\"([^\"]*)\".*", "$1"));
		}
		return r;
	}

	/** Finds targets for the ESS sources and takes a FlashCopy of them. */
	static String[] essSnapshot(SVCService s) {
		String[] tgt = new String[2];
		// The sources 10020870 and 10120870 get one target each; by the DeviceID rule of essHosts,
		// the syncs then run from 1100 and 1101 to 1200 and 1201.
		assertEquals(0, s.findTarget(new String[] { "10020870", "10120870" }, tgt));
		assertNotNull(s.prepareFlashCopy(null, null));
		assertEquals(0, s.executeFlashCopy(null));
		return tgt;
	}

	@Test
	public void essInitPicksTheESSClientByVersionAndRefusesOthers() throws Exception {
		// Init on the unedited ESS data succeeds; the edited copy made next reports version 6.0,
		// which init refuses with a Classic exception caused by UnsupportedValue.
		essService(2);
		edit(data("stubs/ess-cimom.txt"), new String[] { "version = 5.1.0", "version = 6.0" });
		try {
			new SVCService().init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log());
			fail("version 6.0");
		} catch (VssException.Classic e) {
			assertTrue(e.getCause() instanceof VssException.UnsupportedValue);
			assertTrue(e.getMessage(), e.getMessage().endsWith("cimomVersion has unsupported value 6.0"));
		}
	}

	@Test
	public void essFindTargetPrefersAnotherLSSWithFCVer2AndKeepsTheLSSWithFCVer1() throws Exception {
		String[] tgt = new String[1];
		// The listing shows LSS 11 for 10020870 and 13 for 30120870, so the first digit picks the
		// LSS: with fcVer 2 the target lies outside LSS 11, while with fcVer 1 it is 10320870 in
		// the source's LSS 11.
		assertEquals(0, essService(2).findTarget(new String[] { "10020870" }, tgt));
		assertEquals('2', tgt[0].charAt(0));
		assertEquals(0, essService(1).findTarget(new String[] { "10020870" }, tgt));
		assertEquals("10320870", tgt[0]);
	}

	@Test
	public void essAssignVolSAttachesAndDetaches() throws Exception {
		SVCService s = essService(2);
		String[] tgt = { "20020870" };
		// Detaching from the free host leaves no controllers, and attaching to RESERVED leaves
		// exactly that one.
		assertEquals(0, s.assignVolS(FREE, tgt, 2));
		assertEquals(Collections.emptySet(), essHosts("20020870"));
		assertEquals(0, s.assignVolS(RESERVED, tgt, 1));
		assertEquals(Collections.singleton(RESERVED), essHosts("20020870"));
		// a volume that the ESS does not hold is refused, not reported as attached
		try {
			// Serial 29920870 is not in the ESS data, so the attach throws.
			essService(2).assignVolS(RESERVED, new String[] { "29920870" }, 1);
			fail("volume 299");
		} catch (VssException.Classic e) {
		}
	}

	@Test
	public void essPrepareAndExecuteCreateOneSynchronizationAPair() throws Exception {
		essSnapshot(essService(2));
		List syncs = instances("IBMTSESS_StorageSynchronized");
		assertEquals(2, syncs.size());
		for (Iterator i = syncs.iterator(); i.hasNext();) {
			CIMInstance c = (CIMInstance) i.next();
			assertTrue(c.getProperty("SystemElement").getValue().toString().matches(".*DeviceID=\"110[01]\".*"));
			assertTrue(c.getProperty("SyncedElement").getValue().toString().matches(".*DeviceID=\"120[01]\".*"));
		}
	}

	@Test
	public void essWithdrawFlashCopyRemovesTheSynchronizations() throws Exception {
		SVCService s = essService(2);
		// Withdrawing both targets removes both syncs.
		assertEquals(0, s.withdrawFlashCopy(essSnapshot(s)));
		assertEquals(0, instances("IBMTSESS_StorageSynchronized").size());
	}

	@Test
	public void essCleanupGivesTheTargetsBackToTheFreeHost() throws Exception {
		SVCService s = essService(2);
		String[] tgt = essSnapshot(s);
		// The targets move from the free host to RESERVED before cleanup, which returns both to
		// the free host alone and removes their syncs.
		assertEquals(0, s.assignVolS(FREE, tgt, 2));
		assertEquals(0, s.assignVolS(RESERVED, tgt, 1));
		assertEquals(0, s.cleanup(tgt));
		assertEquals(Collections.singleton(FREE), essHosts(tgt[0]));
		assertEquals(Collections.singleton(FREE), essHosts(tgt[1]));
		assertEquals(0, instances("IBMTSESS_StorageSynchronized").size());
	}

	@Test
	public void essIbmvssconfigCleanupFreesTheFreeHostsTargetAndLeavesTheOther() throws Exception {
		String application = "10000000C9A1B2C3";
		SVCService s = essService(2);
		String[] tgt = essSnapshot(s);
		// tgt[1] moves to the application host's WWPN, so it no longer sits on the free host.
		assertEquals(0, s.assignVolS(FREE, new String[] { tgt[1] }, 2));
		assertEquals(0, s.assignVolS(application, new String[] { tgt[1] }, 1));
		// A new service on the same copy keeps none of the first service's in-memory state and
		// learns the targets only from setTargetSVC, here with the ESS name 2105.20870.
		s = new SVCService();
		assertEquals(0, s.init("localhost", 5989, "superuser", "pw", 2, "\\root\\ibm", null, "ibmstore", true, FREE, RESERVED, log()));
		assertEquals(0, s.setTargetSVC(tgt, "2105.20870"));
		// 604 comes from the moved target: tgt[0] returns to the free host, while tgt[1] keeps its
		// attachment and sync, so the one remaining sync is on it.
		assertEquals(604, s.ibmvssconfig_cleanup(tgt));
		assertEquals(Collections.singleton(FREE), essHosts(tgt[0]));
		assertEquals(Collections.singleton(application), essHosts(tgt[1]));
		List syncs = instances("IBMTSESS_StorageSynchronized");
		assertEquals(1, syncs.size());
		String synced = ((CIMInstance) syncs.get(0)).getProperty("SyncedElement").getValue().toString();
		assertTrue(synced, synced.contains("DeviceID=\"1" + tgt[1].substring(0, 3) + "\""));
	}

	@Test
	public void essListVolsPrintsEachSelection() throws Exception {
		String[] tables = listVols("stubs/ess-cimom.txt", new String[] { "all", "unassigned", "free", "10000000C9A1B2C3", "5000" })
			.split("LSS\tVolume\t\tSize\t\tAssigned to\n-+\n");
		assertEquals(5, tables.length);
		assertTrue(tables[1], tables[1].startsWith("11\t10020870\t10.0 GB         10000000C9A1B2C3\n"));
		// all has 9 rows and rc; unassigned has 2 rows starting with 30120870 in LSS 13; free has
		// 7 rows, none on the application host; the host's table has 2 rows, rc and refused.
		assertEquals(10, tables[1].split("\n").length);
		assertEquals("13\t30120870\t20.0 GB         Unassigned", tables[2].split("\n")[0]);
		assertEquals(3, tables[2].split("\n").length);
		assertEquals(8, tables[3].split("\n").length);
		assertFalse(tables[3].contains("10000000C9A1B2C3"));
		assertEquals(4, tables[4].split("\n").length);
		assertTrue(tables[4], tables[4].endsWith("rc 0\nrefused\n"));
	}

	@Test
	public void essWhichWWPNsAreDefinedOnSharkTellsItsControllers() throws Exception {
		SVCService s = essService(2);
		assertEquals(0, s.assignVolS(FREE, new String[] { "20020870" }, 2));
		boolean[] defined = new boolean[2];
		// The flags follow the WWPN order: RESERVED is defined on the ESS and 1111111111111111 is
		// not.
		assertEquals(0, s.whichWWPNsAreDefinedOnShark(new String[] { RESERVED, "1111111111111111" }, defined));
		assertTrue(Arrays.equals(new boolean[] { true, false }, defined));
	}
}
