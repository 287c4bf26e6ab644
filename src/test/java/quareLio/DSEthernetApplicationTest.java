/*
 * End-to-end tests of the DS Ethernet program. Each test starts the program as a separate JVM from
 * target/classes in a fresh temporary folder, choosing stub hardware through system properties. It
 * then waits for console lines, types console commands and talks to port 7050 through
 * CommandClient. Finally it checks the exit code and the bytes written to the boot image. A few
 * tests instead build the router in-process to check its decoding. The tests share fixed /dev/shm
 * paths and the fixed port, so two runs at the same time would collide.
 */
package quareLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ATADevices.GPIO.GPIOMediator;

import Client.CommandClient;

import Common.CommonConstants;

import Communication.CommandPacket;

import DiskSenseCore.DrivesMediator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// Runs the program as a child process in a temporary folder; its boot device is a file under /dev/shm.
public class DSEthernetApplicationTest
{
    /**
     * A fixed path outside the temporary folder, which End deletes after each test.
     */
    private static final File BOOT_IMAGE = new File("/dev/shm/ds-test-boot.img");
    /**
     * HardResetWritesTheDefaultIPs creates this file and expects the program to delete it.
     */
    private static final File RESET_FILE = new File("/dev/shm/DiskSenseIPResetPossible");
    /**
     * Expect compares whole lines with equals, so this must match the printed line exactly.
     */
    private static final String STARTED = "DiskSense has started succesfully.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Caps each test at 60 seconds, because Expect and waitFor block with no limit of their own.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    private Process process;
    private BufferedReader console;

    private void Start(String controllers, String... settings) throws IOException
    {
        // The child uses the same Java as the test and the compiled main classes, so the project
        // must be built first. ds.controllers feeds the DrivesMediator stub, and ds.bootDevice
        // makes FindBootDevice return shm/ds-test-boot.img.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
                "-Dds.controllers=" + controllers, "-Dds.bootDevice=shm/" + BOOT_IMAGE.getName()));
        // Extra -D settings go before the class name, so the JVM takes them rather than the
        // program.
        command.addAll(Arrays.asList(settings));
        command.add("quareLio.DSEthernetApplication");
        // Runs in the temporary folder, so relative paths such as Working and unpacked firmware
        // files land there.
        process = new ProcessBuilder(command).directory(folder.getRoot()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        console = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    private void Expect(String line) throws IOException
    {
        // Reads and discards lines until one equals line. When the console ends, readLine gives
        // null and the test fails instead of looping forever. Skipped lines are lost, so calls
        // must follow the order in which the program prints.
        for (String read = console.readLine(); !line.equals(read); read = console.readLine())
        {
            assertNotNull("The console ended before: " + line, read);
        }
    }

    private void Type(String command) throws IOException
    {
        process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush, the command could stay buffered and never reach the program.
        process.getOutputStream().flush();
    }

    private static String Client(String... args) throws IOException
    {
        // CommandClient prints its replies to System.out, so the stream is swapped to capture them
        // and restored in finally, even when main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            CommandClient.main(args);
        }
        finally
        {
            System.setOut(console);
        }
        // One line per reply, each ending in a newline, for example "GSV false [1.0.0,
        // DiskSenseEthernet]\n".
        return printed.toString("UTF-8");
    }

    private static boolean Listening() throws IOException
    {
        try
        {
            // A refused connection means nothing is listening, while any other I/O error fails the
            // test. A successful probe is a real connection, which the service treats as a client
            // that disconnected.
            new Socket("127.0.0.1", CommonConstants.TCP_PORT).close();
            return true;
        }
        catch (ConnectException ex)
        {
            return false;
        }
    }

    private static void AssertBootImageHolds(String... addresses) throws IOException
    {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (String address : addresses)
        {
            expected.write(InetAddress.getByName(address).getAddress());
        }
        expected.write(new byte[] { 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        byte[] image = Files.readAllBytes(BOOT_IMAGE.toPath());
        // Compares from byte 25600 (sector 50 of 512 bytes) to the end, so the image must end
        // right after the fixed 8-byte tail.
        assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(image, 50 * 512, image.length));
    }

    private static DSEthernetRouter Router() throws IOException
    {
        // Builds the router in the test's own JVM, without starting the service.
        return new DSEthernetRouter(new DSEthernetApplication(), GPIOMediator.Instance(), new DrivesMediator());
    }

    @After
    public void End() throws InterruptedException
    {
        if (process != null)
        {
            // destroy followed by waitFor makes sure the process has ended before the next test
            // starts a program that needs the port.
            process.destroy();
            process.waitFor();
        }
        // Removes the image so that the next test checks only what its own run wrote.
        BOOT_IMAGE.delete();
    }

    @Test
    public void StartPrintsTheVersionAndOpensTheService() throws IOException
    {
        Start("SATA controller");
        // Expect reads in order, so the version line must be printed before the start line.
        Expect("DS Ethernet, Version 1.0.0");
        Expect(STARTED);
        assertTrue(Listening());
    }

    @Test
    public void ConsoleStopsStartsAndExits() throws Exception
    {
        Start("SATA controller");
        Expect(STARTED);
        Type("stop");
        Expect("DiskSense has been stopped.");
        // A thread blocked in accept keeps the closed socket listening until it wakes.
        for (int tries = 0; Listening(); tries++)
        {
            // Allows 100 polls with a 10 ms sleep between them.
            assertTrue("The port stayed open after stop", tries < 100);
            Thread.sleep(10);
        }
        // start has to open the port again once stop has closed it.
        Type("start");
        Expect(STARTED);
        assertTrue(Listening());
        Type("exit");
        // exit also prints the stop line, then ends the process with code 0.
        Expect("DiskSense has been stopped.");
        assertEquals(0, process.waitFor());
    }

    @Test
    public void NoControllersEndsTheStart() throws Exception
    {
        // An empty ds.controllers gives the stub zero controllers, and the program then ends with
        // code 0.
        Start("");
        Expect("DiskSense didn't find any SATA controllers.");
        assertEquals(0, process.waitFor());
    }

    @Test
    public void ServerVersionNamesTheUnitType() throws Exception
    {
        // Each case pairs a controller name given to the stub with the unit type that the version
        // reply must name.
        String[][] cases = { { "SATA controller", "DiskSenseEthernet" }, { "Forensic controller", "DiskSenseForensic" } };
        for (String[] unit : cases)
        {
            // Each case starts its own process. The previous one must exit first so the port is
            // free, and End destroys only the last one.
            Start(unit[0]);
            Expect(STARTED);
            assertEquals("GSV false [1.0.0, " + unit[1] + "]\n", Client("127.0.0.1", "GSV"));
            Type("exit");
            assertEquals(0, process.waitFor());
        }
    }

    @Test
    public void ServerIPsListsAddressesAndMasks() throws IOException
    {
        Start("SATA controller");
        Expect(STARTED);
        String reply = Client("127.0.0.1", "GSP");
        assertTrue(reply, reply.startsWith("GSP false ["));
        // Cuts "GSP false [" and the closing "]\n" off the reply, then splits the list on ", ".
        for (String entry : reply.substring("GSP false [".length(), reply.length() - 2).split(", "))
        {
            // Each entry must be a dotted address/mask pair, and loopback must be absent. The
            // optional group lets an empty list pass, since it splits to one empty string.
            assertTrue(entry, entry.matches("([\\d.]+/[\\d.]+)?") && !entry.contains("127.0.0.1"));
        }
    }

    @Test
    public void UnknownCommandGetsAnExceptionReply() throws IOException
    {
        Start("SATA controller");
        Expect(STARTED);
        // The error text is the only parameter, and the flag is true.
        assertEquals("FOO true [Unknown command: FOO]\n", Client("127.0.0.1", "FOO"));
    }

    @Test
    public void IPUpdateWritesTheBootDeviceAndRestarts() throws Exception
    {
        Start("SATA controller");
        Expect(STARTED);
        // The malformed "bad" entry does not reach the image: only the two valid pairs are
        // written. The program exits with code 2 without replying, so the client sees the
        // connection close.
        assertEquals("The unit closed the connection.\n", Client("127.0.0.1", "SCRIPT_UPDATE_DISKSENSE_IP", "10.1.2.3/255.255.0.0", "bad", "192.168.5.6/255.255.255.0"));
        assertEquals(2, process.waitFor());
        AssertBootImageHolds("10.1.2.3", "255.255.0.0", "192.168.5.6", "255.255.255.0");
    }

    @Test
    public void HardResetWritesTheDefaultIPs() throws Exception
    {
        // The reset file must exist before start. With ds.hardReset true, the GPIO stub reports
        // the button as pressed, and the program writes five address/mask pairs, deletes the file
        // and exits with code 2.
        RESET_FILE.createNewFile();
        Start("SATA controller", "-Dds.hardReset=true");
        assertEquals(2, process.waitFor());
        AssertBootImageHolds("10.0.0.188", "255.0.0.0", "172.16.0.188", "255.240.0.0", "192.168.0.188", "255.255.0.0", "192.168.1.188", "255.255.0.0", "169.254.0.188", "255.255.0.0");
        assertFalse(RESET_FILE.exists());
    }

    @Test
    public void FirmwareIsUnpackedAndItsScriptRun() throws Exception
    {
        File firmware = folder.newFile("firmware.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(firmware));
        zip.putNextEntry(new ZipEntry("Scripts/UpdateFirmware.sh"));
        zip.write("echo ran > ran.txt\n".getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("lib/a.txt"));
        // The 100000 zero bytes compress to far less, so the final length check proves that the
        // whole entry was unpacked.
        zip.write(new byte[100000]);
        zip.close();
        Start("SATA controller");
        Expect(STARTED);
        // The client sends START with the file size, then the file in chunks, then FINISH. The
        // last reply printed is the chunk's true, because the program runs the script and exits
        // with code 1 without answering FINISH.
        String printed = Client("127.0.0.1", "firmware", firmware.getPath());
        assertTrue(printed, printed.endsWith("SCRIPT_UPDATE_FIRMWARE_CHUNK false [true]\nThe unit closed the connection.\n"));
        assertEquals(1, process.waitFor());
        // Files land relative to the program's working folder, which here is the temporary folder.
        assertEquals(100000, new File(folder.getRoot(), "lib/a.txt").length());
        assertTrue(new File(folder.getRoot(), "ran.txt").exists());
    }

    @Test
    public void FirmwareStartTakesASizeOrTheWholeFile() throws IOException
    {
        // Both arrays start with an all-zero 13-byte header. In the 21-byte array, the long 4096
        // at offset 13 decodes to a size. In the 26-byte array, the int 9 at offset 13 is followed
        // by 9 bytes ending in 7 at offset 25, and those bytes come back as the parameter.
        byte[] size = ByteBuffer.allocate(21).putLong(13, 4096L).array();
        assertEquals(4096L, Router().QuickCommandDeserialize("SCRIPT_UPDATE_FIRMWARE_START", size).Parameters()[0]);
        byte[] file = ByteBuffer.allocate(26).putInt(13, 9).put(25, (byte) 7).array();
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 7 }, (byte[]) Router().QuickCommandDeserialize("SCRIPT_UPDATE_FIRMWARE_START", file).Parameters()[0]);
        // A size of 0 is refused, so the reply carries false.
        CommandPacket empty = new CommandPacket("SCRIPT_UPDATE_FIRMWARE_START", 0, 0, 0, false, new Object[] { 0L });
        assertEquals(false, ((CommandPacket) Router().Route(empty)).Parameters()[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void AnEmptyCommandNameIsRefused() throws IOException
    {
        // An empty name must throw IllegalArgumentException rather than return false.
        Router().IsCommandOverriden("");
    }
}
