/*
 * Console entry point that loads a three-part dotted version from a Version file beside the class
 * or jar, prints a banner and starts the core unit. It then reads stdin lines in a loop: "start"
 * restarts the unit when it is stopped, "stop" stops it when it is running, and "exit" ends the
 * loop. Start empties the temp folder, builds a drives mediator and a router over GPIO, and passes
 * both to UnitCore; Stop shuts UnitCore down. The isStarted flag and mainWriter are shared by
 * these methods, so RunServer must create mainWriter before Start or Stop writes to it.
 * RunServer's finally block stops a running unit, closes the streams and exits the process.
 */
package quareLio;

import ATADevices.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;

import Communication.Tcp.TcpCommunicationException;

import DiskSenseCore.DrivesMediator;
import DiskSenseCore.UnitCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class DSEthernetApplication 
{
	private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";
    private static String version = null;
    private boolean isStarted;
    private BufferedWriter mainWriter;
    
    /**
     * Runs once at class load and reads the Version file from the application folder. When the
     * file is missing, the message text becomes the version. When the read fails, version stays
     * null.
     */
    static
    {
    	String applicationPath = GetApplicationPath();
    	String versionFilePath = applicationPath + "/Version";
    	File file = new File(versionFilePath);
    	if (!file.exists())
    	{
    		String message = "Version file is not found!";
        	AtolaLogger.WriteCritical(message);
        	version = message;
    	}
    	else
    	{
    		try (FileReader reader = new FileReader(file))
    		{
    			char[] buffer = new char[(int) file.length()];
    			reader.read(buffer, 0, buffer.length);
    			version = new String(buffer);
    		}
    		catch (IOException ex)
    		{
    			AtolaLogger.WriteCritical(ex);
    		}
    	}
    	
    	// "1.4.2" splits on literal dots into three parts and passes, while "1.4" gives two parts.
    	// The missing-file message and a null version are also rejected, so the class fails to
    	// initialise and the program cannot start.
    	if (version == null || version.split("[.]").length != 3)
    	{
    		throw new UnsupportedOperationException("Version must contain 3 numbers!");
        }
    }
    
    /**
     * Appends the newline and flushes at once, so the line shows on the console before any later
     * exit.
     */
    private void WriteToConsole(BufferedWriter writer, String message) throws IOException
    {
        writer.write(message + "\n");
        writer.flush();
    }
    
    /**
     * Called on every Start. It creates the working and temp folders if they are absent, and
     * otherwise empties the temp folder, which also clears firmware temp files left by the router.
     */
    private void ClearTempFolder()
    {
        File folder = new File(CommonConstants.WORKING_FOLDER);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        
        folder = new File(CommonConstants.TEMP_FOLDER);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        else
        {
            Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
        }
    }

    private void RunServer() throws IOException 
    {
        String command = "";
        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader bufferedReader = new BufferedReader(inputReader);
        OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
        mainWriter = new BufferedWriter(outputWriter);
        mainWriter.write("DS Ethernet, Version " + version + "\n");
        mainWriter.write("Initializing DiskSense...\n");
        mainWriter.flush();

        try
        {
            // The first Start is inside the try. A failure here, such as finding no controllers,
            // reaches the Throwable catch, prints its message and then falls to the finally block,
            // which exits.
            Start();
            while (!command.equals(EXIT_COMMAND))
            {
                command = bufferedReader.readLine();
                // A null line means stdin has ended. The loop then polls every 5 seconds instead
                // of exiting, so the server keeps running without a console.
                if (command == null) {
                    command = "";
                    Helper.ThreadSleep(5000);
                    continue;
                }
                // Lines are matched exactly and case-sensitively. "start" while running, "stop"
                // while stopped, and unknown lines are all ignored.
                if (command.equals(START_COMMAND) && (!isStarted))
                {
                    try
                    {
                        Start();
                    }
                    catch (TcpCommunicationException ex)
                    {
                        AtolaLogger.WriteCritical(ex);
                        mainWriter.write(ex.getMessage());
                    }
                }
                else if ((command.equals(STOP_COMMAND)) && (isStarted))
                {
                    Stop();
                }
            }
        }
        catch (Throwable e)
        {
            mainWriter.write(e.getMessage());
            AtolaLogger.WriteError(e);
        }
        finally
        {
            // The unit is stopped before the streams close because Stop writes its message to
            // mainWriter.
            if (isStarted)
            {
                Stop();
            }
            mainWriter.flush();
            bufferedReader.close();
            mainWriter.close();
            System.exit(0);
        }
    }

    public void Start() throws TcpCommunicationException, IOException
    {
        ClearTempFolder();
        DrivesMediator drivesMediator = new DrivesMediator();
        DSEthernetRouter dseRouter = new DSEthernetRouter(this, GPIOMediator.Instance(), drivesMediator);
        UnitCore.Instance().Initialize(drivesMediator, dseRouter);
        
        // Initialisation failure ends the process with status 0 before isStarted is set.
        if (!UnitCore.Instance().IsInitialized()) {
            String message = "DiskSense has encountered an initialization error";
            AtolaLogger.WriteCritical(message);
            WriteToConsole(mainWriter, message);
            System.exit(0);
            return;
        }

        // The flag is set before the controller check, so in the zero-controller case Stop still
        // runs in RunServer's finally block.
        isStarted = true;
        if (UnitCore.Instance().ControllerCount() > 0)
        {
            String message = "DiskSense has started succesfully.";
            AtolaLogger.WriteInfo(message);
            WriteToConsole(mainWriter, message);
        }
        else
        {
            String message = "DiskSense didn't find any SATA controllers.";
            AtolaLogger.WriteCritical(message);
            WriteToConsole(mainWriter, message);
            throw new UnsupportedOperationException(message);
        }
    }

    /**
     * UnitCore is stopped only if it was initialised, but the flag is always cleared and the
     * message always printed. The router also calls Stop before it exits the process.
     */
    public void Stop() throws IOException
    {
        if (UnitCore.Instance().IsInitialized()) 
        {
            UnitCore.Instance().Stop();
        }
        isStarted = false;
        String message = "DiskSense has been stopped.";
        AtolaLogger.WriteInfo(message);
        mainWriter.write(message + "\n");
        mainWriter.flush();
    }

    public static String GetVersion()
    {
        return version;
    }
    
    /**
     * For a jar, the resource path looks like
     * "file:/opt/app/app.jar!/quareLio/DSEthernetApplication.class". Removing "file:" and
     * everything after ".jar" gives "/opt/app/app.jar", and cutting after the last separator gives
     * "/opt/app/". Loose classes give their own package folder. On a decoding error the method
     * returns "", so the Version path becomes "/Version".
     */
    public static String GetApplicationPath()
    {
    	URL loc = DSEthernetApplication.class.getResource(DSEthernetApplication.class.getSimpleName() + ".class");
    	try
    	{
        	String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
        	if (pathString.startsWith("file:"))
        	{
        		pathString = pathString.substring("file:".length());
        	}
        	int jarIndex = pathString.indexOf(".jar!");
        	if (jarIndex > -1)
        	{
        		pathString = pathString.substring(0, jarIndex + ".jar".length());
        	}
        	
        	String sep = System.getProperty("file.separator");
        	int pathSepIndex = pathString.lastIndexOf(sep);
        	if (pathSepIndex > -1)
        	{
        		pathString = pathString.substring(0, pathSepIndex + sep.length());
        	}
        	return pathString;
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		AtolaLogger.WriteError(e);
    		return "";
    	}
    }
    
    
    public static void main(String[] args) throws IOException 
    {
        DSEthernetApplication application = new DSEthernetApplication();
        application.RunServer();
    }
}
