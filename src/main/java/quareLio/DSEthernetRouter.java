/*
 * Handles the commands that IsCommandOverriden names. QuickCommandDeserialize turns their raw
 * bytes into a CommandPacket, and Route dispatches a packet to the matching handler, which also
 * answers version and IP queries. Firmware upload is a three-step exchange: START opens a temp
 * file held in static fields, each CHUNK appends bytes to it, and FINISH stops the application,
 * installs the file through helper calls and a shell script, and exits. IP changes are written as
 * raw bytes to a fixed sector of the boot device, and the process exits with status 2. The
 * constructor does the same with a default list when a hard reset is detected.
 */
package quareLio;

import ATADevices.ATAController;
import ATADevices.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Enums.UnitType;
import Common.Helper;
import Common.ShellHelper;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;

import DiskSenseCore.DrivesMediator;
import DiskSenseCore.UnitCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DSEthernetRouter implements IOtherCommandPacketRouter
{
    private static final String FILE_UPDATE_FIRMWARE = "UpdateFirmware.sh";

    /**
     * Command names are compared with exact equals in Route, QuickCommandDeserialize and
     * IsCommandOverriden.
     */
    private static final String SCRIPT_UPDATE_DISKSENSE_IP = "SCRIPT_UPDATE_DISKSENSE_IP";
    
    private static final String SCRIPT_UPDATE_FIRMWARE_START = "SCRIPT_UPDATE_FIRMWARE_START";

    private static final String SCRIPT_UPDATE_FIRMWARE_FINISH = "SCRIPT_UPDATE_FIRMWARE_FINISH";

    private static final String SCRIPT_UPDATE_FIRMWARE_CHUNK = "SCRIPT_UPDATE_FIRMWARE_CHUNK";

    private static final String GET_SERVER_IPS = "GSP";

    private static final String GET_SERVER_VERSION = "GSV";

    private static final String VERSION_FILENAME = "/root/ds/Version";

    /**
     * These fields are static, so an upload in progress is shared by every router instance,
     * including the one built on each restart. START replaces them, CHUNK appends through the
     * stream, and FINISH closes it.
     */
    private static File firmwareFile = null;
    private static FileOutputStream firmwareFileStream;

    private final BinaryDataFormatter formatter;
    private final DSEthernetApplication application;
    private final GPIOMediator gpioMediator;
    private final DrivesMediator drivesMediator;

    /**
     * With 512-byte sectors, the IP list starts at byte offset 50 * 512 = 25600 on the boot
     * device.
     */
    private static final int IP_ADDRESS_SECTOR_NUMBER = 50;
    
    /**
     * Each "address/mask" entry becomes 8 bytes in UpdateIPs.
     */
    private static final String[] DEFAULT_IPS = new String[]{"10.0.0.188/255.0.0.0", "172.16.0.188/255.240.0.0", "192.168.0.188/255.255.0.0", "192.168.1.188/255.255.0.0", "169.254.0.188/255.255.0.0"};
    
    /**
     * A hard reset is honoured only while this file exists. The constructor deletes it on both
     * paths, so later constructions ignore the button until the file is created again.
     */
    private static final String IP_RESET_POSSIBLE_FILE = "/dev/shm/DiskSenseIPResetPossible";

    public DSEthernetRouter(DSEthernetApplication application, GPIOMediator mediator, DrivesMediator drivesMediator) throws FileNotFoundException, IOException
    {
        if (mediator == null)
        {
            throw new IllegalArgumentException("mediator");
        }
        if (application == null)
        {
            throw new IllegalArgumentException("application");
        }
        if (drivesMediator == null)
        {
            throw new IllegalArgumentException("drivesMediator");
        }
        this.application = application;
        formatter = new BinaryDataFormatter();
        gpioMediator = mediator;
        this.drivesMediator = drivesMediator;
        // Hard reset button restores the default IP list and restarts the application
        if (gpioMediator.HardResetButtonPressed() && IPResetPossibleFileExists())
        {
        	DeleteIPResetPossibleFile();
            UpdateIPs(DEFAULT_IPS, 0);
            AtolaLogger.WriteInfo("Unit hard reset completed.");
            // Stop writes to the application's console writer, so it relies on RunServer having
            // created it. Exit status 2 ends the process here, so the constructor never returns to
            // Start.
            this.application.Stop();
            System.exit(2);
        }
        
        DeleteIPResetPossibleFile();
    }
    
    private void DeleteIPResetPossibleFile()
    {
    	if (IPResetPossibleFileExists())
    	{
    		new File(IP_RESET_POSSIBLE_FILE).delete();
    	}
    }
    
    private boolean IPResetPossibleFileExists()
    {
    	File file = new File(IP_RESET_POSSIBLE_FILE);
    	return file.exists();
    }

    /**
     * The single parameter is either a Long size, in which case chunks follow, or a byte[] holding
     * the whole image, which is written at once. Any earlier upload file is deleted first, and
     * failing to delete it gives a false response.
     */
    private CommandPacket UpdateFirmwareStart(CommandPacket commandPacket) throws IOException
    {
        final Object[] parameters = commandPacket.Parameters();
        if (parameters.length != 1)
        {
            throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
        }
        
        if ((firmwareFile != null) && firmwareFile.exists())
        {
        	if (!firmwareFile.delete())
        	{
        		return new CommandPacket(commandPacket, false);
        	}
        }
        
        if (firmwareFileStream != null)
        {
        	firmwareFileStream.close();
        }
        
        long fileSize = 0;
        byte[] fileBytes = null;
        if (parameters[0] instanceof Long)
        {
            fileSize = (Long)parameters[0];
            if (fileSize == 0)
            {
                throw new IllegalArgumentException("UpdateFirmware: fileSize == 0");
            }
        }
        else if (parameters[0] instanceof byte[])
        {
        	fileBytes = (byte[])parameters[0];
        	fileSize = fileBytes.length;
        }
        else
        {
        	return new CommandPacket(commandPacket, false);
        }
        
        firmwareFile = File.createTempFile("firmware", "", new File(CommonConstants.TEMP_FOLDER));
        firmwareFileStream = new FileOutputStream(firmwareFile);
        // Compares the size with the free space of the temp file's partition. For example, 50 MB
        // needed with 40 MB free returns false, leaving the new empty file and its stream
        // assigned.
        if (fileSize <= (firmwareFile.getUsableSpace()))
        {
        	if (fileBytes != null)
        	{
        		firmwareFileStream.write(fileBytes);
        	}

            return new CommandPacket(commandPacket, true);
        }
        else
        {
        	return new CommandPacket(commandPacket, false);
        }        
    }

    /**
     * Parameters are [Integer count, byte[] data]. Only the first count bytes are written, so a
     * partly filled buffer can be sent whole. Without a prior START, or on a write error, the
     * response is false. Wrong parameter types throw a ClassCastException, which Route turns into
     * a false response.
     */
    private CommandPacket UpdateFirmwareChunk(CommandPacket command)
    {
        if (command.Parameters().length != 2)
        {
            throw new IllegalArgumentException("command.Parameters().length != 2");
        }
        if ((firmwareFile == null) || (firmwareFileStream == null))
        {
        	return new CommandPacket(command, false);
        }
        
        int bytesRead = (Integer)command.Parameters()[0];
        byte[] bytes = (byte[])command.Parameters()[1];
        try
        {
        	firmwareFileStream.write(bytes, 0, bytesRead);
        }
        catch (IOException ex)
        {
        	return new CommandPacket(command, false);
        }

        CommandPacket response = new CommandPacket(command, true);
        return response;
    }

    private void UpdateFirmwareFinish(CommandPacket commandPacket) throws IOException
    {
    	// The stream is closed first so all chunk bytes are on disk before the file is unzipped.
    	if (firmwareFileStream != null)
    	{
    		firmwareFileStream.close();
    	}
    	
        if (firmwareFile == null)
        {
        	// Without a START there is nothing to install, and Route answers true.
        	return;
        }
        
        // Stop DiskSense before shell script run.
        try
		{
        	application.Stop();
		}
        finally
        {
            // The install runs even if Stop throws. Any failure in unzipping, the version check or
            // the script is only logged.
            try 
            {
            	Helper.UnzipAndCopyFirmware(firmwareFile);
            	boolean result = Helper.CheckIfVersionFileExists(VERSION_FILENAME);
            	if (!result)
            	{
            		AtolaLogger.WriteWarning("Version file is not found");
            	}
            	
            	ShellHelper.RunShScript("Scripts/" + FILE_UPDATE_FIRMWARE);
            }
            catch (Throwable e)
            {
            	AtolaLogger.Write(e);
            }
            finally
            { 
                // This always ends the process with status 1 after a one-second pause, so no
                // response is sent once a firmware file exists.
                Helper.ThreadSleep(1000);
                System.exit(1);
            }
		}
    }

    /**
     * Takes 1 to 10 parameters and converts each with toString, expecting "address/mask". The list
     * is written from the start of the IP sector, then the unit stops and the process exits with
     * status 2, so Route never returns for this command.
     */
    private void UpdateIP(CommandPacket commandPacket) throws IOException
    {
        Object[] parameters = commandPacket.Parameters();
        if (parameters.length < 1)
        {
            throw new IllegalArgumentException("UpdateIP: parameters.length < 1");
        }
        if (parameters.length > 10)
        {
            throw new IllegalArgumentException("UpdateIP: parameters.length > 10");
        }

        String[] ipAddresses = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            ipAddresses[i] = parameters[i].toString();
        }
        
        UpdateIPs(ipAddresses, 0);

        application.Stop();

        System.exit(2);
    }
    
    /**
     * The boot device is opened in "rws" mode, so each write goes synchronously to the device. An
     * entry without exactly one "/" is skipped silently, and an entry that fails to resolve is
     * logged and skipped, so later entries move up. IPv4 addresses take 4 bytes each and IPv6
     * addresses 16.
     */
    private void UpdateIPs(String[] ipAddresses, int sectorOffset) throws FileNotFoundException, IOException, UnknownHostException
    {
    	try
    	{
    		String bootDevice =  Helper.FindBootDevice();   	
    		File f = new File("/dev/"+bootDevice);
    		final RandomAccessFile file = new RandomAccessFile(f, "rws");
    		try 
    		{
                file.seek((IP_ADDRESS_SECTOR_NUMBER * 512) + sectorOffset);
                for (String ipmask : ipAddresses) {
                    String[] parms = ipmask.split("/");
                    if (parms.length == 2) {
                            try {
                                InetAddress addr = InetAddress.getByName(parms[0]);
                                InetAddress mask = InetAddress.getByName(parms[1]);
                                file.write(addr.getAddress());
                                file.write(mask.getAddress());
                                AtolaLogger.WriteInfo("IP stored: " + addr.getHostAddress() + " | " + mask.getHostAddress());
                            }
                            catch (Exception e) {
                                AtolaLogger.WriteError(e);
                            }
                    }
                }
                file.write(new byte[]{0,0,0,0,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
            }
    		finally
    		{
    			file.close();
    		}
    	}
    	catch (Exception ex)
    	{
    		throw ex;
    	}
    }

    /**
     * The unit type comes from whether the first controller's name contains "Forensic". With no
     * controllers, the index throws and Route returns a false packet.
     */
    private CommandPacket GetServerVersion(CommandPacket command)
    {
        String version = DSEthernetApplication.GetVersion();
        ATAController[] controllers = drivesMediator.GetControllers();
        UnitType unitType = controllers[0].FriendlyName().contains("Forensic") ? UnitType.DiskSenseForensic : UnitType.DiskSenseEthernet;
		CommandPacket response = new CommandPacket(command, version, unitType);
        return response;
    }

    private CommandPacket GetServerIPs(CommandPacket command)
    {
        String eth = Helper.GetEthernetCardByIP(UnitCore.Instance().GetLocalIP());
        String ifcfg = ShellHelper.RunShellCommandStdOut(
        		  "a=($(ifconfig | grep -Po \"^" + eth + "(:\\d+)?\"))\n"
        		+ "for e in \"${a[@]}\"\n"
        		+ "do\n"
        		+ "    /sbin/ifconfig $e | grep 'inet addr:' | grep -v '127.0.0.1' | awk '{ print $2 $4 }'\n"
        		+ "done");
        ifcfg = ifcfg.replace("addr:", "").replace("Mask:", "/");
        String[] ips = ifcfg.split("\n");

        CommandPacket response = new CommandPacket(command, (Object[])ips);
        return response;
    }

    /**
     * Returns null for names it does not handle, true for handled commands that produce no packet,
     * and a packet otherwise. Any Exception becomes a false packet, but Errors are not caught.
     */
    public Object Route(CommandPacket commandPacket)
    {
        if (commandPacket == null)
        {
            throw new IllegalArgumentException("commandPacket");
        }
        
        CommandPacket response = null;
        try
        {
        	if (commandPacket.CommandName().equals(SCRIPT_UPDATE_DISKSENSE_IP))
            {
                UpdateIP(commandPacket);
            }
        	else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_START))
            {
                response = UpdateFirmwareStart(commandPacket);
            }
            else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_CHUNK))
            {
                response = UpdateFirmwareChunk(commandPacket);
            }
            else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
            {
                UpdateFirmwareFinish(commandPacket);
            }
        	else if (commandPacket.CommandName().equals(GET_SERVER_VERSION))
            {
        		response = GetServerVersion(commandPacket);
            }
            else if (commandPacket.CommandName().equals(GET_SERVER_IPS))
            {
            	response = GetServerIPs(commandPacket);
            }
            else
            {
            	return null;
            }
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteError(ex);
            response = new CommandPacket(commandPacket, false);
        }
        
        if (response == null)
        {
        	return true;
        }
        return response;
    }

    /**
     * The base data is read first. For an IP update, an integer count is followed by that many
     * strings.
     */
    public CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData)
    {
        DataPacket baseDataPacket = formatter.DeserializeBaseData(byteData);

        Object[] parameters;
        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            int ipCount = formatter.TakeIntegerBytes(byteData);
            parameters = new Object[ipCount];
            for (int i = 0; i < ipCount; i++)
            {
                parameters[i] = formatter.TakeString(byteData);
            }
        }
        else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
        {
        	// More than 8 bytes left after the formatter's cursor means an inline byte array.
        	// Anything else is read as the 8-byte long file size. Names outside the four script
        	// commands throw.
        	if (byteData.length - formatter.DeserializationCursor() > 8)
        	{
        		byte[] fileBytes = formatter.TakeByteArray(byteData);
        		parameters = new Object[]{fileBytes};
        	}
        	else
        	{
        		long fileSize = formatter.TakeLongBytes(byteData);
        		parameters = new Object[]{fileSize};
        	}
        }
        else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_CHUNK))
        {
            int bytesRead = formatter.TakeIntegerBytes(byteData);
            byte[] bytes = formatter.TakeByteArray(byteData);
            parameters = new Object[] { bytesRead, bytes };
        }
        else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
        {
            parameters = new Object[0];
        }
        else
        {
            throw new UnsupportedOperationException(commandName);
        }

        CommandPacket result = new CommandPacket(commandName,
                baseDataPacket.ControllerIndex(),
                baseDataPacket.ChannelIndex(),
                baseDataPacket.DeviceIndex(),
                baseDataPacket.IsException(),
                parameters);

        return result;
    }

    /**
     * Returns true only for the four script commands and rejects a null or empty name. GSV and GSP
     * return false even though Route handles them.
     */
    public final boolean IsCommandOverriden(String commandName)
    {
        if ((commandName == null) || (commandName.length() == 0))
        {
            throw new IllegalArgumentException("commandName");
        }

        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            return true;
        }
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
        {
        	return true;
        }
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
        {
        	return true;
        }
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_CHUNK))
        {
        	return true;
        }

        return false;
    }
}
