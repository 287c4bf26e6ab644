// Stand-in for the unit's GPIO board: the hard reset button reads the system property ds.hardReset.
package ATADevices.GPIO;

public class GPIOMediator
{
    private static final GPIOMediator instance = new GPIOMediator();

    public static GPIOMediator Instance()
    {
        return instance;
    }

    public boolean HardResetButtonPressed()
    {
        return Boolean.getBoolean("ds.hardReset");
    }
}
