/*
 * Runs a single TCP command service as a process-wide singleton. Initialize stores the drive and
 * router collaborators, opens the listening socket and starts one background thread that accepts
 * clients. For each request, that thread reads the name and data. Answer decodes them, either
 * through the router's own deserializer or as a bare header, and runs them through the router. It
 * turns the result, or any runtime exception, into a reply packet that Serialize writes back. Stop
 * closes the socket, and that ends the thread's loop.
 */
package DiskSenseCore;

import Common.AtolaLogger;
import Common.CommonConstants;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// The command service: each packet, both ways, is an int byte count + the UTF-8 command name, then an int byte count + the data.
public final class UnitCore
{
    private static final UnitCore instance = new UnitCore();
    /**
     * Only the serving thread uses this, and Answer resets its cursor for each request.
     */
    private final BinaryDataFormatter formatter = new BinaryDataFormatter();
    private DrivesMediator drivesMediator;
    private IOtherCommandPacketRouter router;
    /**
     * volatile so that writes made by the serving thread are seen by the threads that call Stop,
     * IsInitialized or GetLocalIP.
     */
    private volatile ServerSocket listener;
    private volatile Socket connection;

    public static UnitCore Instance()
    {
        return instance;
    }

    public void Initialize(DrivesMediator drivesMediator, IOtherCommandPacketRouter router) throws TcpCommunicationException
    {
        this.drivesMediator = drivesMediator;
        this.router = router;
        try
        {
            // Fails if the port is already bound, for example by an earlier socket that is still
            // open. The error is wrapped as TcpCommunicationException.
            listener = new ServerSocket(CommonConstants.TCP_PORT);
        }
        catch (IOException ex)
        {
            throw new TcpCommunicationException(ex);
        }
        // The thread is handed the socket as it is now, so a later Initialize that replaces
        // listener does not change which socket this thread serves. Stop closes only the latest
        // socket.
        final ServerSocket server = listener;
        new Thread(new Runnable()
        {
            public void run()
            {
                Serve(server);
            }
        }).start();
    }

    public boolean IsInitialized()
    {
        // False before Initialize and after Stop.
        return listener != null && !listener.isClosed();
    }

    public int ControllerCount()
    {
        // Throws NullPointerException before Initialize, because drivesMediator is still null
        // then.
        return drivesMediator.GetControllers().length;
    }

    public String GetLocalIP()
    {
        // This is the local interface address the latest client reached. Before the first accept,
        // connection is null and this throws.
        return connection.getLocalAddress().getHostAddress();
    }

    public void Stop()
    {
        // Closing the listener makes a blocked accept throw, and the loop in Serve then sees the
        // socket closed and ends. Closing the connection ends a client read that is in progress.
        Close(listener);
        Close(connection);
    }

    /**
     * Accepts null, and logs close errors rather than throwing them, so Stop always tries to close
     * both.
     */
    private static void Close(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    // Serves one connection at a time, its requests in order, until the client closes or the service stops.
    private void Serve(ServerSocket server)
    {
        while (!server.isClosed())
        {
            try
            {
                // connection holds only the latest client. The next accept happens only after this
                // client's loop has ended.
                connection = server.accept();
                DataInputStream input = new DataInputStream(connection.getInputStream());
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                // Runs until a read or write fails. A client that closes makes readInt throw
                // EOFException, which is an IOException.
                while (true)
                {
                    String commandName = new String(ReadBytes(input), StandardCharsets.UTF_8);
                    CommandPacket reply = Answer(commandName, ReadBytes(input));
                    WriteBytes(output, reply.CommandName().getBytes(StandardCharsets.UTF_8));
                    WriteBytes(output, Serialize(reply));
                }
            }
            catch (IOException ex)
            {
                // Any I/O failure, including a client closing normally, drops only this client.
                // The outer loop then accepts the next one, unless the server socket has been
                // closed.
                Close(connection);
            }
        }
    }

    private CommandPacket Answer(String commandName, byte[] data)
    {
        try
        {
            CommandPacket request;
            // For overridden commands, the router decodes all of the data, parameters included.
            // Every other command keeps only the 13-byte header and gets an empty parameter list.
            if (router.IsCommandOverriden(commandName))
            {
                request = router.QuickCommandDeserialize(commandName, data);
            }
            else
            {
                DataPacket baseData = formatter.DeserializeBaseData(data);
                request = new CommandPacket(commandName, baseData.ControllerIndex(), baseData.ChannelIndex(), baseData.DeviceIndex(), baseData.IsException(), new Object[0]);
            }
            Object result = router.Route(request);
            // A null result marks a command the router does not handle, and throwing here reuses
            // the error reply below. For example, FOO comes back named FOO, with the flag true and
            // "Unknown command: FOO" as its parameter.
            if (result == null)
            {
                throw new UnsupportedOperationException("Unknown command: " + commandName);
            }
            // A router that builds its own reply packet has it sent as it is. Any other value
            // becomes the single parameter of a reply that copies the request's name and indices.
            return result instanceof CommandPacket ? (CommandPacket) result : new CommandPacket(request, result);
        }
        catch (RuntimeException ex)
        {
            // A runtime failure in decoding or routing gives an error reply with indices 0 and the
            // exception message as its only parameter. A null message is sent as the text "null".
            AtolaLogger.WriteError(ex);
            return new CommandPacket(commandName, 0, 0, 0, true, new Object[] { ex.getMessage() });
        }
    }

    // The base data, an int count, then each parameter as a string.
    private static byte[] Serialize(CommandPacket packet) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(packet.ControllerIndex());
        data.writeInt(packet.ChannelIndex());
        data.writeInt(packet.DeviceIndex());
        // writeBoolean writes one byte, 1 or 0, which matches the flag byte that
        // DeserializeBaseData reads at offset 12.
        data.writeBoolean(packet.IsException());
        data.writeInt(packet.Parameters().length);
        for (Object parameter : packet.Parameters())
        {
            // Each parameter goes out as text, whatever its type, with its own length prefix. For
            // example, Boolean true becomes the length 4 followed by the bytes of "true", 8 bytes
            // in all.
            WriteBytes(data, String.valueOf(parameter).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static byte[] ReadBytes(DataInputStream input) throws IOException
    {
        // A negative count throws NegativeArraySizeException. readFully blocks until every byte
        // arrives and throws EOFException if the stream ends first.
        byte[] bytes = new byte[input.readInt()];
        input.readFully(bytes);
        return bytes;
    }

    public static void WriteBytes(DataOutputStream output, byte[] bytes) throws IOException
    {
        // The length is a 4-byte big-endian int, and ReadBytes is the exact inverse. For example,
        // "GSV" goes out as 00 00 00 03 followed by its three bytes.
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
