package evmebex.apps.mustangproject.enginestatapp;

import static evmebex.apps.mustangproject.enginestatapp.EMBluetoothHelper.SendAlertIfNecessary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * The background service that holds Bluetooth: it starts the LE scan when it is created and again
 * whenever EMBroadCastReceiver sees the adapter come back on.
 */
public class EMService extends Service
{
	/** The running service, null once destroyed. */
	public static EMService itsInstance;
	public static STimer PuckTimer;

	private static EMBluetoothHelper itsBluetoothHelper;

	/**
	 * The legacy scan's callback, shared by EMBluetoothHelper.startScanning and stopScanning.
	 */
	private static final BluetoothAdapter.LeScanCallback itsLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] data)
		{
			try
			{
				Log.w("EMBug01B", "SDK< 22 BTLE data value arrived. Stage 1");
				Advertisement ad = new Advertisement();
				ad.Address = device.getAddress();
				ad.Data = data;
				Log.w("EMBug01B", "SDK< 22 BTLE data value arrived. Stage 2");
				Message msg = Message.obtain();
				msg.obj = ad;
				Log.w("EMBug01B", "SDK< 22 BTLE data value arrived. Stage 3");

				// walk through every AD structure (length, type, payload) of the record
				for (int i = 0; i < ad.Data.length && ad.Data[i] != 0; i += ad.Data[i] + 1)
				{

					// Each AD structure is a length byte, a type byte and then length-1
					// payload bytes. For example, with 02 01 06 at i=0 the type is 01, the
					// payload is [06], and the next structure starts at i=3.
					SendAlertIfNecessary(ad.Address, ad.Data[i + 1],
							Arrays.copyOfRange(ad.Data, i + 2, ad.Data[i] + i + 1));
				}
				Log.w("EMBug01B", "SDK< 22 BTLE data value arrived. Stage 4");
				// The raw advertisement is forwarded only after the alert checks, and only
				// if a handler has been registered through initialize.
				if (EMService.getBluetoothHelperInstance().SensorHandler != null)
				{

					EMService.getBluetoothHelperInstance().SensorHandler.sendMessage(msg);
				}
				Log.w("EMBug01B", "SDK< 22 BTLE data value arrived. Stage 5");

			}
			catch (Exception e)
			{
				Log.e("EMBug01B", "SDK< 22 Exception in EMLeScanCallback: " + e.getMessage());
			}
		}
	};

	public static synchronized EMBluetoothHelper getBluetoothHelperInstance()
	{
		if (itsBluetoothHelper == null)
		{
			itsBluetoothHelper = new EMBluetoothHelper();
		}
		return itsBluetoothHelper;
	}

	public static BluetoothAdapter.LeScanCallback getLeScanCallback()
	{
		return itsLeScanCallback;
	}

	/**
	 * Keeps the handler that the main screen registered, and scans only while the adapter is on.
	 */
	public void startBluetooth()
	{
		getBluetoothHelperInstance().initialize(this, EMBluetoothHelper.SensorHandler);
		if (EMBluetoothHelper.Adapter != null && EMBluetoothHelper.Adapter.isEnabled())
		{
			EMBluetoothHelper.startBluetoothLeScan(true);
		}
	}

	public void stopBluetoothScanning()
	{
		EMBluetoothHelper.startBluetoothLeScan(false);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		itsInstance = this;
		startBluetooth();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		itsInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
