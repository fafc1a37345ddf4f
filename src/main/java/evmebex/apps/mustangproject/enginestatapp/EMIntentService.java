/*
 * Plays a two-second alarm tone on the IntentService's worker thread and records whether the
 * service is running. startActionPlaySound sends an intent with ACTION_PLAY_SOUND, and
 * onHandleIntent plays the tone only for that action, so the bare intent from
 * startServiceIfNotStarted just starts the service. onCreate and onDestroy set and clear the
 * static itsInstance that startServiceIfNotStarted checks.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

/**
 * Plays the engine alarm's tone off the main thread.
 */
public class EMIntentService extends IntentService
{
	static final String ACTION_PLAY_SOUND = "evmebex.apps.mustangproject.enginestatapp.action.PLAY_SOUND";
	/**
	 * Serves as both the tone's length and the sleep before release, so the two stay equal.
	 */
	static final int TONE_MILLISECONDS = 2000;

	/** The running service, null when it is not running. */
	static EMIntentService itsInstance;

	public EMIntentService()
	{
		super("EMIntentService");
	}

	public static void startActionPlaySound(Context context)
	{
		Intent intent = new Intent(context, EMIntentService.class);
		intent.setAction(ACTION_PLAY_SOUND);
		context.startService(intent);
	}

	public static void startServiceIfNotStarted(Context context)
	{
		if (itsInstance == null)
		{
			context.startService(new Intent(context, EMIntentService.class));
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		itsInstance = this;
	}

	@Override
	public void onDestroy()
	{
		itsInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null && ACTION_PLAY_SOUND.equals(intent.getAction()))
		{
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, TONE_MILLISECONDS);
			// startTone returns at once, so this sleep keeps the generator alive until the tone
			// ends; releasing it sooner would stop the tone early.
			SystemClock.sleep(TONE_MILLISECONDS);
			tone.release();
		}
	}
}
