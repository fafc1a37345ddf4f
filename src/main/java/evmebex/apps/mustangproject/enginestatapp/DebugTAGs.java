/*
 * Log tag strings that group debug messages for startup, Bluetooth and alert tracing.
 */
package evmebex.apps.mustangproject.enginestatapp;

public class DebugTAGs
{

    public static String STARTUP_INTEGRITY = "EM_STARTUP_INTEGRITY";

    public static String BLUETOOTH = "EM_BLUETOOTH";

    public static String ALERT_USECASE = "EM_ALERT";

}
