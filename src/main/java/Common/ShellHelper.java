/*
 * Runs shell commands as child processes and waits for each one to finish. The child's error
 * output goes straight to this program's standard error.
 */
package Common;

import java.io.IOException;
import java.util.Scanner;

public final class ShellHelper
{
    public static void RunShScript(String path) throws IOException, InterruptedException
    {
        new ProcessBuilder("sh", path).inheritIO().start().waitFor();
    }

    public static String RunShellCommandStdOut(String command)
    {
        try
        {
            Process process = new ProcessBuilder("bash", "-c", command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The \A delimiter makes next() return all of the output as one token. Empty output
            // has no token, hence the hasNext check.
            Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
            String output = scanner.hasNext() ? scanner.next() : "";
            // Output is read before waiting, so a child that fills the pipe cannot block forever.
            process.waitFor();
            return output;
        }
        catch (IOException | InterruptedException ex)
        {
            // A failure is logged and gives an empty string, the same result as a command that
            // printed nothing.
            AtolaLogger.WriteError(ex);
            return "";
        }
    }
}
