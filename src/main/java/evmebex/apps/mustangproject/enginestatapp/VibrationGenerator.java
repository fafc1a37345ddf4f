/*
 * Vibrates the device once for one second through the system Vibrator service, using the Context
 * given at construction.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates the device once, for the engine alarm.
 */
public class VibrationGenerator
{
	static final long VIBRATION_MILLISECONDS = 1000;

	private final Context itsContext;

	public VibrationGenerator(Context pContext)
	{
		itsContext = pContext;
	}

	public void startVibrate()
	{
		Vibrator vibrator = (Vibrator) itsContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATION_MILLISECONDS);
	}
}
