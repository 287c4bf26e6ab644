// Stand-in for the unit's drive hardware: one SATA controller per comma-separated name in the system property ds.controllers.
package DiskSenseCore;

import ATADevices.ATAController;

public class DrivesMediator
{
    public ATAController[] GetControllers()
    {
        String names = System.getProperty("ds.controllers", "");
        if (names.isEmpty())
        {
            return new ATAController[0];
        }
        String[] parts = names.split(",");
        ATAController[] controllers = new ATAController[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            controllers[i] = new ATAController(parts[i]);
        }
        return controllers;
    }
}
