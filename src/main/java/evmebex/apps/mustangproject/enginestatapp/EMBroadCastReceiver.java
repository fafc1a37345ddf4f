/*
 * Reacts to two broadcasts: boot completed, which opens MainActivity, and Bluetooth state changes.
 * When Bluetooth turns off or on, it stops or restarts scanning through the running EMService, if
 * one exists. The static helpers start and stop EMService and EMIntentService as a pair. Every
 * failure is caught and logged, so a broadcast never makes the receiver throw.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EMBroadCastReceiver extends BroadcastReceiver
{

	// ------------------------------------------------------------

	// Constants
	// ------------------------------------------------------------
	final static String ACTION_BOOT_COMPLETED_NOTIFICATION = "android.intent.action.BOOT_COMPLETED";

	static final String TAG ="EMBroadCastReceiver";

	public static void startMainActivity(Context context)
	{
		try
		{

			Intent activityIntent = new Intent(context, MainActivity.class);

			// A receiver's context is not an activity, so the activity needs a task of its own.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);

			Log.d(TAG,"EMBC Started MainActivity Successfully");
		}
		catch (Exception e)
		{
			Log.e(TAG,"EMBC Exception While Starting MainActivity:" + e.getMessage() + "---" + e.toString());
		}
	}


	/**
	 * Starts EMService first, then EMIntentService only if it is not already started; an exception
	 * from the first start skips the second.
	 */
	public static void startService(Context context)
	{
		try
		{

			Intent serviceIntent = new Intent(context, EMService.class);

			context.startService(serviceIntent);

			Log.d(TAG,"EMBC Started EMService Successfully");

			EMIntentService.startServiceIfNotStarted(context);

			Log.d(TAG,"EMBC Started EMIntentService Successfully");

		}
		catch (Exception e)
		{
			Log.e(TAG,"EMBC Exception While Starting EMService:" + e.getMessage() + "---" + e.toString());
		}

	}

	/**
	 * Stops both services in the order they are started; calling stopService on one that isn't
	 * running just returns false.
	 */
	public static void stopService(Context context)
	{
		try
		{

			Intent serviceIntent = new Intent(context, EMService.class);

			context.stopService(serviceIntent);

			Log.d(TAG,"EMBC Stopped EM Service Successfully");

			context.stopService(new Intent(context, EMIntentService.class));

			Log.d(TAG,"EMBC Stopped EMIntentService Successfully");

		}
		catch (Exception e)
		{
			Log.e(TAG,"EMBC Exception While Stopping EMService:" + e.getMessage() + "---" + e.toString());
		}

	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG,"EMBC Received Broadcast:" + intent.getAction());
		try
		{
			// The two checks are separate ifs, not else-if. An intent with no action makes equals
			// throw, and the catch below logs it.
			if (intent.getAction().equals(ACTION_BOOT_COMPLETED_NOTIFICATION))
			{
				Log.d(TAG,"EMBC Received Action Boot Broadcast:" + intent.getAction());

				Log.d(TAG,"EMBC Starting Service..");

				// On boot only MainActivity is opened; neither service is started here.
				startMainActivity(context);

				Log.d(TAG,"EMBC Service started");
			}
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{

				// A missing state extra yields ERROR, which falls through to default and does
				// nothing.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state)
				{
					case BluetoothAdapter.STATE_OFF :
						Log.d(TAG,"EMBC Bluetooth is off:");

						Log.d(TAG,"EMBC Stopping BluetoothScanning.");

						// The null check covers broadcasts that arrive while EMService has no
						// running instance.
						if (EMService.itsInstance != null)
						{
							EMService.itsInstance.stopBluetoothScanning();
						}
						Log.d(TAG,"EMBC Stopped BluetoothScanning.");

						break;

					// Only OFF and ON take action; the two TURNING states just log.
					case BluetoothAdapter.STATE_TURNING_OFF :
						Log.d(TAG,"EMBC Turning Bluetooth off..."); 
						break;

					case BluetoothAdapter.STATE_ON :
						Log.d(TAG,"EMBC Bluetooth on:");

						Log.d(TAG,"EMBCStarting BluetoothScanning.");

						if (EMService.itsInstance != null)
						{
							EMService.itsInstance.startBluetooth();
						}

						Log.d(TAG,"EMBC Started BluetoothScanning.");

						break;

					case BluetoothAdapter.STATE_TURNING_ON :
						Log.d(TAG,"EMBC Turning Bluetooth on...");
						break;
						
					default :
						break;
				}
			}
		}
		catch (Exception error)
		{
			Log.d(TAG,"EMBC Exception in Broadcast Receiver...");
			Log.d("EMException", "EMBC Exception in Broadcast Receiver...");

		}

	}

}
