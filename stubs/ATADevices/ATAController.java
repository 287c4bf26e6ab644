// Stand-in for a SATA controller of the unit: only its friendly name.
package ATADevices;

public class ATAController
{
    private final String friendlyName;

    public ATAController(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public String FriendlyName()
    {
        return friendlyName;
    }
}
