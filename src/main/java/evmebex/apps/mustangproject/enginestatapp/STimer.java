package evmebex.apps.mustangproject.enginestatapp;

import android.os.Handler;
import android.os.Looper;

/**
 * A periodic timer on the main looper: once it has a period it calls its listener every period.
 */
public class STimer
{
	public interface OnAlarmListener
	{
		void OnAlarm(STimer pTimer);
	}

	private final Handler itsHandler = new Handler(Looper.getMainLooper());
	private OnAlarmListener itsListener;
	private long itsPeriod;

	private final Runnable itsTick = new Runnable()
	{
		@Override
		public void run()
		{
			if (itsListener != null)
			{
				itsListener.OnAlarm(STimer.this);
			}
			itsHandler.postDelayed(this, itsPeriod);
		}
	};

	public void setOnAlarmListener(OnAlarmListener pListener)
	{
		itsListener = pListener;
	}

	public void setPeriod(long pPeriod)
	{
		itsPeriod = pPeriod;
		itsHandler.removeCallbacks(itsTick);
		itsHandler.postDelayed(itsTick, itsPeriod);
	}
}
