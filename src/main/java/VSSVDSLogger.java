/*
 * Writes timestamped debug lines to a log file by briefly redirecting the JVM's standard output
 * and error streams to it. The class is also a PrintWriter whose writer appends to the same file,
 * so no handle is held between writes. printDebug does a complete redirect-print-restore cycle.
 * openDebug and closeDebug split that cycle so a caller can send several writes, such as stack
 * traces, to the file, and the pair shares the fos and err fields. Each method returns 0 on
 * success, 1 on an exception and 1000 when no file name is set.
 */
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VSSVDSLogger extends PrintWriter
{ 

    // Opens the file in append mode for every write and closes it again
    private static class OpenCloseFileWriter extends Writer
    {
	private String _filename;
	
	OpenCloseFileWriter (String filename_)
	{
	    _filename = filename_;
	}

	public void write (char buf[], int off, int len)
	throws IOException
	{
	    FileWriter fw = new FileWriter( _filename, true);
	    fw.write(buf, off, len);
	    fw.close();
	}

	public void close () {} // no-op

	public void flush () {} // no-op
    }

   private String logFile = null;
   private SimpleDateFormat formatter;

   FileOutputStream fos;

   PrintStream err;

   public VSSVDSLogger (String logFile)
    {
	// Autoflush is on, but the writer's flush does nothing; data reaches the file because each
	// write call itself appends and closes.
	super( new OpenCloseFileWriter( logFile), true);

        this.logFile = logFile;
        formatter = new SimpleDateFormat ("E MMM dd HH:mm:ss.S");
    }     
   
    public int printDebug (String logEntry) 
    {
       if (logFile == null)
       {
	   return(1000);
       }
       try 
       {
           fos = new FileOutputStream (logFile, true);
           err = new PrintStream (fos);
           // System.setErr and System.setOut are process-wide, so output from any thread lands in
           // the log file until the streams are reset below.
           System.setErr (err);
           System.setOut (err);
           System.out.println (TimeStamp() + " - " + logEntry);
           // The reset installs new streams over the standard descriptors, 128-byte buffered with
           // autoflush, rather than restoring whatever streams were set before the call.
           System.setOut (new PrintStream (new BufferedOutputStream (
                (new FileOutputStream (FileDescriptor.out)), 128)
                 , true));
           System.setErr (new PrintStream (new BufferedOutputStream (
                (new FileOutputStream (FileDescriptor.err)), 128)
                 , true));
           fos.close ();
        } 
        catch (Exception e) 
        {
	    // On failure the stack trace is routed into the file through the open/close pair, then 1
	    // is returned.
	    openDebug();
            e.printStackTrace();
	    closeDebug();
            return(1);
        }
        return(0);
    }
   
    public int openDebug()
    {
       if (logFile == null)
       {
	   return(1000);
       }
       try 
       {
           fos = new FileOutputStream (logFile, true);
           err = new PrintStream (fos);
       }
       catch (Exception e) 
       {
            e.printStackTrace();
            return(1);
       }
       System.setErr(err);
       System.setOut(err);
       return(0);
    }
   
   
    /**
     * Resets the standard streams before closing fos, the stream left by the most recent openDebug
     * or printDebug; a failing close prints its trace and returns 1.
     */
    public int closeDebug()
    {
       if (logFile == null)
       {
	   return(1000);
       }
       System.setOut(new PrintStream(new BufferedOutputStream((
             new FileOutputStream( FileDescriptor.out)), 128)
                 , true));
       System.setErr(new PrintStream(new BufferedOutputStream((
             new FileOutputStream( FileDescriptor.err)), 128)
                 , true));
       try 
       {
            fos.close();
       }
       catch (Exception e) 
       {
            e.printStackTrace();
            return(1);
       }
       return(0);
    }

    /**
     * The pattern gives the day name, month abbreviation, day of month and time with milliseconds,
     * and no year.
     */
    private String TimeStamp()
    {
   	return (formatter.format(new Date()));
    }

}
