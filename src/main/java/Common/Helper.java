/*
 * Stateless static helpers for files, processes and the network on the unit. No method shares
 * state with another, so they can be called in any order. Most I/O failures come out as
 * exceptions, thrown or wrapped. An interrupt during a sleep is kept as the thread's flag.
 */
package Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Helper
{
    public static void EmptyDirectory(String path)
    {
        // Deletes everything inside path but leaves path itself. listFiles gives null for a
        // missing path or a non-folder, and the loop then throws NullPointerException.
        for (File file : new File(path).listFiles())
        {
            if (file.isDirectory())
            {
                EmptyDirectory(file.getPath());
            }
            // A subfolder is emptied first because File.delete fails on a folder that still has
            // contents. A failed delete is ignored.
            file.delete();
        }
    }

    public static void ThreadSleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag that the InterruptedException cleared, so callers can
            // still see it. The sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    // Extracts the firmware zip into the current folder, the program's folder on the unit.
    public static void UnzipAndCopyFirmware(File firmwareFile) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(firmwareFile));
        try
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                // Entry names are used as given, relative to the working directory, so an entry
                // such as lib/a.txt recreates lib there.
                File target = new File(entry.getName());
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                // A bare file name has no parent. mkdirs also covers entries that appear before
                // their folder entry.
                if (target.getParentFile() != null)
                {
                    target.getParentFile().mkdirs();
                }
                // Files.copy reads only to the end of the current entry, and the loop then moves
                // to the next one. Existing files are overwritten.
                Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally
        {
            zip.close();
        }
    }

    public static boolean CheckIfVersionFileExists(String path)
    {
        return new File(path).exists();
    }

    // The disk under /dev that holds the root file system; the system property ds.bootDevice replaces it.
    public static String FindBootDevice() throws IOException
    {
        String setting = System.getProperty("ds.bootDevice");
        if (setting != null)
        {
            return setting;
        }
        for (String line : Files.readAllLines(Paths.get("/proc/mounts")))
        {
            // Each /proc/mounts line is space-separated: device first, mount point second.
            String[] fields = line.split(" ");
            if (fields[1].equals("/") && fields[0].startsWith("/dev/"))
            {
                String partition = fields[0].substring("/dev/".length());
                // Turns a partition into its disk. nvme0n1p2 matches a digit, then p, then digits,
                // and loses p2, giving nvme0n1; mmcblk0p1 likewise gives mmcblk0. sda1 does not
                // match, so it loses its trailing digits and gives sda.
                return partition.matches(".*\\dp\\d+") ? partition.replaceFirst("p\\d+$", "") : partition.replaceFirst("\\d+$", "");
            }
        }
        // Reached when no /dev device is mounted at /.
        throw new IOException("The root file system's device is not found");
    }

    public static String GetEthernetCardByIP(String ip)
    {
        try
        {
            // Finds the interface that owns the address and cuts an alias such as eth0:1 down to
            // eth0. getByInetAddress gives null when no interface has the address, and that case
            // throws NullPointerException.
            return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)).getName().split(":")[0];
        }
        catch (IOException ex)
        {
            // An unresolvable host name (UnknownHostException) also ends up here, unchecked, so
            // callers need no throws clause.
            throw new UncheckedIOException(ex);
        }
    }
}
