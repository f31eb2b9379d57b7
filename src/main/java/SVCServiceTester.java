/**
 * Drives SVCService through one full flash-copy cycle against a single storage host, printing the
 * outcome of each step. It sets background copy before the twelve-argument init, since init does
 * not take that value, and stops if init returns nonzero. It then finds targets for sixteen source
 * serials into tgt, detaches them from the free initiator, assigns them to the reserved one,
 * prepares and executes the flash copy, detaches them from reserved, queries one host WWPN,
 * assigns the targets to that host and cleans them up. After init, each step runs whatever the
 * previous step returned.
 */
public class SVCServiceTester {
	public static void main(String args[]) {

		int num_vols = 16;
		String [] src = new String[num_vols];
		String [] tgt = new String[num_vols];

		src[0] = "60050768018500337000000000000627";
		src[1] = "60050768018500337000000000000628";
		src[2] = "60050768018500337000000000000629";
		src[3] = "60050768018500337000000000000636";
		src[4] = "60050768018500337000000000000635";
		src[5] = "60050768018500337000000000000634";
		src[6] = "60050768018500337000000000000633";
		src[7] = "60050768018500337000000000000632";
		src[8] = "60050768018500337000000000000631";
		src[9] = "60050768018500337000000000000630";
		src[10] = "6005076801850033700000000000062F";
		src[11] = "6005076801850033700000000000062E";
		src[12] = "6005076801850033700000000000062D";
		src[13] = "6005076801850033700000000000062C";
		src[14] = "6005076801850033700000000000062B";
		src[15] = "60050768018500337000000000000637";

		String free_initiator = "5000000000000000";
		String reserved_initiator = "5000000000000001";
		String fakehost_init = "210000E08B094667";
		SVCService C;
		try {
			C = new SVCService();
			C.setBackgroundCopy(43);
			int ret;
			int val = C.init("203.0.113.10",
				     5999,
				     "superuser",
				     "<PASSWORD>",
				     2,
				     "\\root\\ibm",
				     "\\\\203.0.113.10\\c$\\Program Files\\IBM\\svcconsole\\cimom\\truststore",
				     "ibmstore",
				     true,
				     free_initiator,
				     reserved_initiator,
				     "C:\\SVCtest.log");

			 if (val != 0) {
				 System.out.println(("Couldnt connect " + val));
			 }
			 else {
				 System.out.println("Connection succeeded - ClassicServiceTester.");

				 ret = C.findTarget(src, tgt);
				 if (ret == 0)
				 	System.out.println("Classic.findTarget() successful");
				 else
				 	System.out.println("Classic.findTarget() failed");

				 ret = C.assignVolS(free_initiator, tgt, 2); // detach
				 if (ret == 0)
				 	System.out.println("detached the target from free initiator");
				 else
				 	System.out.println("failed to detach the target");

				 ret = C.assignVolS(reserved_initiator, tgt, 1);
				 if (ret == 0)
				 	System.out.println("assigned the target to reserved initiator");
				 else
				 	System.out.println("failed to assign the target to reserved");

				 C.prepareFlashCopy(null, null);
				 ret = C.executeFlashCopy(null);
				 if (ret == 0)
				 	System.out.println("Classic.executeFlashcopy() successful.");
				 else
				 	System.out.println("Classic.executeFlashcopy() failed.");

				 ret = C.assignVolS(reserved_initiator, tgt, 2); // detach
				 if (ret == 0)
				 	System.out.println("detach target from reserved.");
				 else
				 	System.out.println("Classic.assignVols() detach failed.");

				 String [] WWPNs = {fakehost_init};
				 boolean [] isDefined = new boolean[1];
				 ret = C.whichWWPNsAreDefinedOnShark(WWPNs, isDefined);
				 if (ret == 0)
				 	System.out.println("Classic.whichWWPNs() successful.");
				 else
				 	System.out.println("Classic.whichWWPNs() failed.");

				 ret = C.assignVolS(fakehost_init, tgt, 1);
				 if (ret == 0)
				 	System.out.println("assigned target to the fake host.");
				 else
				 	System.out.println("Classic.assignVols() assign failed.");

				 ret = C.cleanup(tgt);
				 if (ret == 0)
				 	System.out.println("Classic.cleanup() successful");
				 else
				 	System.out.println("Classic.cleanup() failed");

			 }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
