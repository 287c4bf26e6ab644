/*
 * A DataPacket that also carries a command name and its parameters. UnitCore builds one for each
 * request and sends one back as the reply.
 */
package Communication;

public class CommandPacket extends DataPacket
{
    private final String commandName;
    private final Object[] parameters;

    public CommandPacket(String commandName, int controllerIndex, int channelIndex, int deviceIndex, boolean isException, Object[] parameters)
    {
        super(controllerIndex, channelIndex, deviceIndex, isException);
        this.commandName = commandName;
        // The array is kept as given, not copied, so later changes the caller makes to it show
        // through.
        this.parameters = parameters;
    }

    // A reply to the request: its name and indices, the results as parameters.
    public CommandPacket(CommandPacket request, Object... results)
    {
        // This constructor always sets the exception flag to false. UnitCore builds error replies
        // with the full constructor instead.
        this(request.CommandName(), request.ControllerIndex(), request.ChannelIndex(), request.DeviceIndex(), false, results);
    }

    public String CommandName()
    {
        return commandName;
    }

    public Object[] Parameters()
    {
        return parameters;
    }
}
