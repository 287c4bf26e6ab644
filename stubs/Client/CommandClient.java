// Stand-in for the desktop program that commands the unit: sends one network command and prints each reply.
// Usage: CommandClient HOST GSV | GSP | SCRIPT_UPDATE_DISKSENSE_IP ip/mask... | firmware FILE | any other command name
package Client;

import Common.CommonConstants;

import Communication.BinaryDataFormatter;
import Communication.DataPacket;

import DiskSenseCore.UnitCore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommandClient
{
    // The base data of a request: controller, channel and device index 0, exception flag false.
    private static ByteArrayOutputStream BaseData()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[13], 0, 13);
        return bytes;
    }

    private static void Send(DataInputStream input, DataOutputStream output, String commandName, ByteArrayOutputStream data) throws IOException
    {
        UnitCore.WriteBytes(output, commandName.getBytes(StandardCharsets.UTF_8));
        UnitCore.WriteBytes(output, data.toByteArray());
        try
        {
            String replyName = new String(UnitCore.ReadBytes(input), StandardCharsets.UTF_8);
            byte[] reply = UnitCore.ReadBytes(input);
            BinaryDataFormatter formatter = new BinaryDataFormatter();
            DataPacket baseData = formatter.DeserializeBaseData(reply);
            List<String> parameters = new ArrayList<String>();
            for (int count = formatter.TakeIntegerBytes(reply); count > 0; count--)
            {
                parameters.add(formatter.TakeString(reply));
            }
            System.out.println(replyName + " " + baseData.IsException() + " " + parameters);
        }
        catch (EOFException ex)
        {
            System.out.println("The unit closed the connection.");
        }
    }

    public static void main(String[] args) throws IOException
    {
        Socket socket = new Socket(args[0], CommonConstants.TCP_PORT);
        try
        {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            ByteArrayOutputStream bytes = BaseData();
            DataOutputStream data = new DataOutputStream(bytes);
            if (!args[1].equals("firmware"))
            {
                if (args[1].equals("SCRIPT_UPDATE_DISKSENSE_IP"))
                {
                    data.writeInt(args.length - 2);
                    for (int i = 2; i < args.length; i++)
                    {
                        UnitCore.WriteBytes(data, args[i].getBytes(StandardCharsets.UTF_8));
                    }
                }
                Send(input, output, args[1], bytes);
                return;
            }
            File file = new File(args[2]);
            data.writeLong(file.length());
            Send(input, output, "SCRIPT_UPDATE_FIRMWARE_START", bytes);
            FileInputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[65536];
            for (int count = stream.read(buffer); count > 0; count = stream.read(buffer))
            {
                bytes = BaseData();
                data = new DataOutputStream(bytes);
                data.writeInt(count);
                data.writeInt(count);
                data.write(buffer, 0, count);
                Send(input, output, "SCRIPT_UPDATE_FIRMWARE_CHUNK", bytes);
            }
            stream.close();
            Send(input, output, "SCRIPT_UPDATE_FIRMWARE_FINISH", BaseData());
        }
        finally
        {
            socket.close();
        }
    }
}
