/*
 * Checked exception that wraps the cause of a TCP failure.
 */
package Communication.Tcp;

public class TcpCommunicationException extends Exception
{
    public TcpCommunicationException(Throwable cause)
    {
        super(cause);
    }
}
