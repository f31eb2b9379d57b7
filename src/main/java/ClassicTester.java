/**
 * Drives SVCService through one end-to-end run: init with explicit settings, findTarget for a
 * fixed source, detach the target from the free initiator, assign it to the reserved one, run the
 * flash copy, then cleanup. Each step prints its outcome, and the run stops at the first nonzero
 * return code; any exception has its stack trace printed instead.
 */
public class ClassicTester
{
	public static void main(String[] args)
	{
		String	free_initiator = "5000000000000000";
		String reserved_initiator = "8888888888888888";

		try{
			SVCService C = new SVCService();
			int val = C.init("cimom-host.example", 5989, "superuser", "<password>",2, "\\root\\ibm", 
										  "C:\\Program Files\\IBM\\svcconsole\\cimom\\truststore", "ibmstore", true, free_initiator, reserved_initiator, "C:\\SVCtest.log");
			if (val != 0)
				System.out.println("Couldnt connect " + val);
			else
				{
				System.out.println("Connection succeeded - ClassicServiceTester.");
				// test find target, assign, flashcopy, cleanup

				String[] src = new String[1];
				String[] tgt = new String[1];

				src[0] = "6005076801838009F000000000000193";
				int ret = 0;

				ret = C.findTarget(src, tgt);

				
				if (ret!=0)
					{
					System.out.println("Classic.findTarget() failed");
					return;
					}
				else
					System.out.println("Classic.findTarget() successful");


				// tgt[0] is overwritten here, so the later steps use this fixed volume whatever
				// findTarget stored.
				tgt[0] = "6005076801838009F0000000000001E4";

				// The printed messages pair 2 with detaching and 1 with assigning.
				ret = C.assignVolS(free_initiator, tgt, 2);
				if (ret != 0)
					{
					System.out.println("failed to detach the target");
					return;
					}
				else
					System.out.println("detached the target");
			

				ret = C.assignVolS(reserved_initiator, tgt, 1);
				if (ret != 0)
					{
					System.out.println("failed to assign the target to reserved");
					return;
					}
				else
					System.out.println("assigned the target to reserved");

				// Both calls get null, and the Vector returned by prepareFlashCopy is discarded.
				C.prepareFlashCopy(null, null);
				ret = C.executeFlashCopy(null);
				if (ret != 0)
					{
					System.out.println("Classic.executeFlashcopy() failed.");
					return;
					}
				else
					System.out.println("Classic.executeFlashcopy() successful.");


				ret = C.cleanup(tgt);
				if (ret!=0)
					{
					System.out.println("Classic.cleanup() failed");
					return;
					}
				else
					System.out.println("Classic.cleanup() successful");
				}
		}
		catch (Exception e)
			{
			e.printStackTrace();
			}
	}
}
