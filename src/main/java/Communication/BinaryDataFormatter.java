/*
 * Decodes packet bytes by advancing one cursor. DeserializeBaseData resets the cursor to 0 and
 * reads the 13-byte header, and each Take method then continues where the last read stopped. Calls
 * must therefore follow the byte order of the fields, and one instance decodes one array at a
 * time.
 */
package Communication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// Reads a packet's data bytes, big-endian, from a cursor.
public class BinaryDataFormatter
{
    private int cursor;

    private ByteBuffer Take(byte[] data, int length)
    {
        // wrap limits the view to length bytes, so reading past the data throws
        // IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(data, cursor, length);
        cursor += length;
        return buffer;
    }

    public DataPacket DeserializeBaseData(byte[] data)
    {
        cursor = 0;
        // Arguments are evaluated left to right: ints at offsets 0, 4 and 8, then a flag byte at
        // 12 where any nonzero value means true. The cursor ends at 13.
        return new DataPacket(TakeIntegerBytes(data), TakeIntegerBytes(data), TakeIntegerBytes(data), Take(data, 1).get() != 0);
    }

    public int TakeIntegerBytes(byte[] data)
    {
        return Take(data, 4).getInt();
    }

    public long TakeLongBytes(byte[] data)
    {
        return Take(data, 8).getLong();
    }

    public byte[] TakeByteArray(byte[] data)
    {
        // A 4-byte length precedes the bytes. A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[TakeIntegerBytes(data)];
        Take(data, bytes.length).get(bytes);
        return bytes;
    }

    public String TakeString(byte[] data)
    {
        return new String(TakeByteArray(data), StandardCharsets.UTF_8);
    }

    public int DeserializationCursor()
    {
        return cursor;
    }
}
