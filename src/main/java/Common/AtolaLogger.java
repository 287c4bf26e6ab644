/*
 * Writes timestamped, level-tagged log lines to standard error. Every public method passes a level
 * name and a message or throwable to one synchronized writer, so two log calls never mix their
 * output.
 */
package Common;

import java.util.Date;

public final class AtolaLogger
{
    private static synchronized void WriteLine(String level, Object message)
    {
        System.err.print(new Date() + " " + level + " ");
        // A throwable prints its whole stack trace after the date and level prefix, instead of a
        // single line.
        if (message instanceof Throwable)
        {
            ((Throwable) message).printStackTrace();
        }
        else
        {
            System.err.println(message);
        }
    }

    public static void WriteCritical(String message)
    {
        WriteLine("CRITICAL", message);
    }

    public static void WriteCritical(Throwable error)
    {
        WriteLine("CRITICAL", error);
    }

    public static void WriteError(Throwable error)
    {
        WriteLine("ERROR", error);
    }

    public static void WriteWarning(String message)
    {
        WriteLine("WARNING", message);
    }

    public static void WriteInfo(String message)
    {
        WriteLine("INFO", message);
    }

    /**
     * Logs at the ERROR level, exactly as WriteError does.
     */
    public static void Write(Throwable error)
    {
        WriteLine("ERROR", error);
    }
}
