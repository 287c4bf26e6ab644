/*
 * Immutable header of every packet: the controller, channel and device it addresses, and whether
 * it reports an exception. BinaryDataFormatter decodes it from the first 13 bytes, and UnitCore
 * writes it back in the same order.
 */
package Communication;

public class DataPacket
{
    private final int controllerIndex;
    private final int channelIndex;
    private final int deviceIndex;
    private final boolean isException;

    public DataPacket(int controllerIndex, int channelIndex, int deviceIndex, boolean isException)
    {
        this.controllerIndex = controllerIndex;
        this.channelIndex = channelIndex;
        this.deviceIndex = deviceIndex;
        this.isException = isException;
    }

    public int ControllerIndex()
    {
        return controllerIndex;
    }

    public int ChannelIndex()
    {
        return channelIndex;
    }

    public int DeviceIndex()
    {
        return deviceIndex;
    }

    public boolean IsException()
    {
        return isException;
    }
}
