/*
 * Measures how long CIM calls and other work take and writes each duration in milliseconds to the
 * debug log. The timeVoid and timeCIM wrappers read the clock before and after a callback, and
 * enumInstances and invokeMethod wrap the matching CIMClient calls in timeCIM. Separately, start
 * and finish share two fields so that one span can be timed across two calls.
 */
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMValue;

import java.util.Enumeration;
import java.util.Vector;

// usage: svc{CIMTimer _timer = new CIMTimer(_log);
// usage: svc_timer.start();{
// usage: svc_timer.finish(s);
// XXX not a fan of classes with one method and nonvirtual state
public class CIMTimer
	{
	private long starttime;
	private long finishtime;
	VSSVDSLogger _log;

	public CIMTimer(VSSVDSLogger log_)
			throws VssException.MissingParameter
		{ 
		if (log_ == null) throw new VssException.MissingParameter("log_");
		_log = log_; 
		}

	// callbacks timed by timeVoid and timeCIM
	public interface Breakable { void run() throws VssException.Broke, VssException.MissingParameter; };
	/**
	 * Returner lets timeCIM hand back the callback's result, which callers cast to the type they
	 * expect.
	 */
	public interface Returner { Object run() throws CIMException; };
	public void timeVoid(Runnable r, String description)
		{
		long begintime = System.currentTimeMillis();
		// Logging sits in finally, so the time is written even when run throws, and the exception
		// still reaches the caller.
		try {r.run();}
		finally
			{
			long endtime = System.currentTimeMillis();
			_log.printDebug(new StringBuffer(String.valueOf(description)).append(" time: ").append(endtime - begintime).toString());
			}
		}
	public void timeVoid(Breakable r, String description) throws VssException.Broke, VssException.MissingParameter
		{
		long begintime = System.currentTimeMillis();
		try {r.run();}
		finally
			{
			long endtime = System.currentTimeMillis();
			_log.printDebug(new StringBuffer(String.valueOf(description)).append(" time: ").append(endtime - begintime).toString());
			}
		}
	public Object timeCIM(Returner r, String description) throws CIMException
		{
		long begintime = System.currentTimeMillis();
		try {return r.run();}
		finally
			{
			long endtime = System.currentTimeMillis();
			_log.printDebug(new StringBuffer(" Enum ").append(description).append(" time: ").append(endtime - begintime).toString());
			}
		}

	public Enumeration enumInstances(final CIMClient cimClient, String clazz, final boolean deepInheritance, final boolean localOnly, final boolean includeQualifiers)
			throws CIMException
		{
		final CIMObjectPath cop = new CIMObjectPath(clazz);
		return (Enumeration) timeCIM(new Returner(){public Object run() throws CIMException{return cimClient.enumInstances(cop, deepInheritance, localOnly, false);}}, new StringBuffer("Enum ").append(clazz).toString());
		}

	public CIMValue invokeMethod(final CIMClient cimClient, final CIMObjectPath cop, final String command, final Vector inParam, final Vector outParam) 
			throws CIMException
		{
		// The CIM method name doubles as the log description.
		return (CIMValue) timeCIM(new Returner(){public Object run() throws CIMException{return cimClient.invokeMethod(cop, command, inParam, outParam);}}, command);
		}

	// wouldnt mind making this thread safe
	void start()
		{
		// start and finish share starttime without locking, so overlapping spans on one timer
		// overwrite each other's start; until start runs, starttime is 0.
		starttime = System.currentTimeMillis();
		}

	void finish(String input)
		{
		finishtime = System.currentTimeMillis();
		// With a start at 1000 and a finish at 1250 the line reads "input: 250ms"; finish can be
		// called again and measures from the same start.
		_log.printDebug(new StringBuffer(String.valueOf(input)).append(": ").append(finishtime - starttime).append("ms").toString());
		}
	}
