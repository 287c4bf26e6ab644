/*
 * Shared relative folder paths and the command service's TCP port.
 */
package Common;

public final class CommonConstants
{
    public static final String WORKING_FOLDER = "Working";
    public static final String TEMP_FOLDER = WORKING_FOLDER + "/Temp";
    public static final int TCP_PORT = 7050;
}
