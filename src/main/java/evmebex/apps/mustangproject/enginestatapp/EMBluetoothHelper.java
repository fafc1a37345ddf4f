/*
 * Receives Bluetooth LE advertisements, decodes engine readings from them and raises debounced
 * alarms. Initialization gets the adapter, asks the user to enable it when it is off, and stores
 * the handler that receives each advertisement. startBluetoothLeScan then scans through either the
 * legacy adapter callback or the BluetoothLeScanner with itsScanCallback, chosen by SDK level.
 * Each scan result is split into AD structures, and each one goes to SendAlertIfNecessary, which
 * decodes a Puck and counts consecutive out-of-range readings per alarm kind before calling
 * soundAlarm. All state is static and shared, so every instance returned by getInstance sees the
 * same adapter, handler, counters and throttle times.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EMBluetoothHelper
{
	// ----------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------

	static final String TAG = "EMBluetoothHelper";

	// ----------------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------------
	public static Handler SensorHandler;
	/**
	 * True while the alarm thread runs its sound, vibration, notification and 10-second sleep;
	 * only that thread sets and clears it.
	 */
	public static boolean itsBisBeeping = false;
	public static BluetoothAdapter Adapter;
	public static BluetoothLeScanner bluetoothLeScanner;

	/**
	 * Both throttle times start 60 seconds in the past, so the first alarm after class load passes
	 * the delaytime check at once.
	 */
	public static long itsLastTimeEMPopupedUp = System.currentTimeMillis() - 60000;
	public static long itsLastTimeBeeped = System.currentTimeMillis() - 60000;
	/**
	 * Consecutive-match counters, one per alarm kind; each resets to 0 on a reading that doesn't
	 * meet its conditions.
	 */
	public static long alarmcounterpressure = 0; 
	public static long alarmcountertemp = 0; 
	public static long alarmcounteroilswitch = 0; 
	/**
	 * An alarm sounds only once its counter has reached this value, so with 30 the 31st
	 * consecutive matching reading is the first to sound. Further matches keep calling soundAlarm
	 * while the counter stays at 30.
	 */
	public static long numberofalarmcounts = 30;

	public static float EMHelperalarmtempsetting = 189.0F;
	public static float EMHelperalarmcheckboxsetting = 99.0F;
	public static float EMHelperlampcheckboxsetting = 99.0F;
	public static float EMHelperanalogsensorboxsetting = 11.0F;
	public static int EMHelperpressurelowlevelalarm = 10;
	public static int EMHelperpressurehighlevelalarm = 89;

	
	// ----------------------------------------------------------------------
	// Private Properties
	// ----------------------------------------------------------------------

	private static final ParcelUuid UID_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

	// ----------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------

	public static EMBluetoothHelper getInstance()
	{
		// Delegates to EMService; because every field is static, the returned instance shares all
		// state with any other instance.
		return EMService.getBluetoothHelperInstance();
	}

	/**
	 * The Activity variant also sets up the puck timer, which the service variant does not. If
	 * anything throws before the handler is stored, SensorHandler keeps its previous value and the
	 * exception is only logged.
	 */
	public void initialize(Activity pActivity, Handler pSensorHandler)
	{
		try
		{
			Log.d(TAG, "begin Bluetooth initialization from Activity: ");
			Log.d(DebugTAGs.STARTUP_INTEGRITY, "begin Bluetooth initialization from Activity: ");
			Log.d(DebugTAGs.BLUETOOTH, "begin Bluetooth initialization from Activity: ");
			startTimer();
			final BluetoothManager bluetoothManager = (BluetoothManager) pActivity
					.getSystemService(Context.BLUETOOTH_SERVICE);

			Adapter = bluetoothManager.getAdapter();

			// The enable request only prompts the user, and this method doesn't wait for the
			// answer, so the adapter can still be off when it returns.
			if (Adapter == null || !Adapter.isEnabled())
			{
				Log.d(DebugTAGs.STARTUP_INTEGRITY, "Bluetooth Adapter is not ready so we'll start it up");
				Log.d(DebugTAGs.BLUETOOTH, "Bluetooth Adapter is not ready so we'll start it up");

				pActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			}

			SensorHandler = pSensorHandler;
			Log.d(TAG, "Bluetooth initialization from Activity successful ");
			Log.d(DebugTAGs.STARTUP_INTEGRITY, "Bluetooth initialization from Activity successful.");
			Log.d(DebugTAGs.BLUETOOTH, "Bluetooth initialization from Activity successful.");
		}
		catch (Exception error)
		{
			Log.e("EMException", "Exception in Bluetooth initialization: " + error.getMessage());
			Log.e(TAG, "Exception in Bluetooth initialization: " + error.getMessage());
			Log.e(DebugTAGs.STARTUP_INTEGRITY, "Exception in Bluetooth initialization: " + error.getMessage());
			Log.e(DebugTAGs.BLUETOOTH, "Exception in Bluetooth initialization: " + error.getMessage());
		}
	}

	public void initialize(EMService sender, Handler pSensorHandler)
	{
		try
		{
			Log.w(DebugTAGs.STARTUP_INTEGRITY, "begin Bluetooth initialization from Service: ");
			Log.w(DebugTAGs.BLUETOOTH, "begin Bluetooth initialization from Service: ");
			Log.w(TAG, "begin Bluetooth initialization from Service: ");

			final BluetoothManager bluetoothManager = (BluetoothManager) sender
					.getSystemService(Context.BLUETOOTH_SERVICE);
			Adapter = bluetoothManager.getAdapter();

			if (Adapter == null || !Adapter.isEnabled())
			{
				Log.w(TAG, "Adapter is not ready so we'll start it up.");
				Log.w(DebugTAGs.STARTUP_INTEGRITY, "Adapter is not ready so we'll start it up.");
				Log.w(DebugTAGs.BLUETOOTH, "Adapter is not ready so we'll start it up.");
				// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, which
				// the Activity variant does without.
				Intent enableBTIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sender.startActivity(enableBTIntent);
				Log.w(TAG, "sent a new intent.");
				Log.w(DebugTAGs.STARTUP_INTEGRITY, "sent a new intent.");
				Log.w(DebugTAGs.BLUETOOTH, "sent a new intent.");
			}
			
			SensorHandler = pSensorHandler;
			Log.w(TAG, "initialized Bluetooth from Service successfully: ");
			Log.w(DebugTAGs.STARTUP_INTEGRITY, "initialized Bluetooth from Service successfully: ");
			Log.w(DebugTAGs.BLUETOOTH, "initialized Bluetooth from Service successfully: ");
		}
		catch (Exception error)
		{
			Log.e("EMException", "Exception while initializing Bluetooth  from Service: " + error.getMessage());
			Log.e(TAG, "Exception while initializing Bluetooth  from Service: " + error.getMessage());
			Log.e(DebugTAGs.STARTUP_INTEGRITY,
					"Exception while initializing Bluetooth  from Service: " + error.getMessage());
			Log.e(DebugTAGs.BLUETOOTH, "Exception while initializing Bluetooth  from Service: " + error.getMessage());

		}
	}

	/**
	 * The one callback of the scanner scan, so that disabling stops the scan that enabling started.
	 */
	private static final ScanCallback itsScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			Log.w(TAG, "EMBTHelper onScanResult");
			try
			{
				Log.w("EMBug01B", "SDK> 22 BTLE data value arrived. Stage 1");
				// The record is wrapped together with its sender address, so the handler gets both
				// in one message.
				Advertisement ad = new Advertisement();
				ad.Address = result.getDevice().getAddress();
				ad.Data = result.getScanRecord().getBytes();
				Log.w("EMBug01B", "SDK> 22 BTLE data value arrived. Stage 2");
				Message msg = Message.obtain();
				msg.obj = ad;
				Log.w("EMBug01B", "SDK> 22 BTLE data value arrived. Stage 3");

				// walk through every AD structure (length, type, payload) of the record
				for (int i = 0; i < ad.Data.length && ad.Data[i] != 0; i += ad.Data[i] + 1)
				{
					// Each structure is [length, type, payload...], where length counts the type
					// byte plus the payload. For example, with bytes 02 01 06 03 ... the first
					// pass has i=0, type Data[1] and payload Data[2..2], and the next pass starts
					// at i=3. A zero length byte or the end of the array stops the walk.
					SendAlertIfNecessary(ad.Address, ad.Data[i + 1],
							Arrays.copyOfRange(ad.Data, i + 2, ad.Data[i] + i + 1));
				}
				Log.w("EMBug01B", "SDK> 22 BTLE data value arrived. Stage 4");
				// The message is sent only after every AD structure has been checked; if a check
				// throws, the catch logs the error and the message is never sent.
				if (EMService.getBluetoothHelperInstance().SensorHandler != null)
				{

					EMService.getBluetoothHelperInstance().SensorHandler.sendMessage(msg);
				}
				Log.w("EMBug01B", "SDK> 22  BTLE data value arrived. Stage 5");

			}
			catch (Exception e)
			{
				Log.e("EMBug01B", "SDK> 22 Exception in EMLeScanCallback: " + e.getMessage());

			}

		}

		public void onBatchScanResults(List<ScanResult> results)
		{
			Log.w(TAG, "EMBTHelper onBatchScanResult");
		}

		public void onScanFailed(int errorCode)
		{
			Log.w(TAG, "EMBTHelper onScanFailed");
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * Chooses the scan API by SDK level: up to 22 the legacy adapter scan with EMService's
	 * callback, above 22 the BluetoothLeScanner filtered to UID_SERVICE in low-latency mode.
	 * Disabling stops only the BluetoothLeScanner scan, and only above level 21; on level 21 or
	 * lower a disable call does nothing here.
	 */
	@TargetApi(22)
	static public void startBluetoothLeScan(boolean enable)
	{

		if (Build.VERSION.SDK_INT <= 22 && enable)
		{
			Adapter.startLeScan(EMService.getLeScanCallback());
		}
		else if (Build.VERSION.SDK_INT > 22 && enable)
		{
			Log.w(TAG, "EMBTHelper initialized Bluetooth from Service successfully: >= 21 ");
			Adapter.getBluetoothLeScanner().startScan(
					Collections.singletonList(new ScanFilter.Builder().setServiceUuid(UID_SERVICE).build()),
					new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
					itsScanCallback);
		}
		else if (Build.VERSION.SDK_INT > 21 && !enable)
		{
			Log.w(TAG, "EMBTHelper initialized Bluetooth from Service successfully: >= 21 ");
			Adapter.getBluetoothLeScanner().stopScan(itsScanCallback);
		}
	}

	/**
	 * Both methods return silently when there is no adapter or it is off. The legacy stopLeScan
	 * stops only a scan started with the same callback object, so stopping works only if
	 * getLeScanCallback returns the object that started it.
	 */
	public void startScanning()
	{
		if (Adapter == null || !Adapter.isEnabled())
			return;
		Adapter.startLeScan(EMService.getLeScanCallback());
	}

	public void stopScanning()
	{
		if (Adapter == null || !Adapter.isEnabled())
			return;
		Adapter.stopLeScan(EMService.getLeScanCallback());
	}

	/**
	 * Minimum gap between two beeps, and separately between two MainActivity popups.
	 */
	public static long delaytime = 10000; // milliseconds
	
	/**
	 * Applies two independent throttles. A beep thread starts only if more than delaytime has
	 * passed since the last beep, and MainActivity is brought forward only if more than delaytime
	 * has passed since the last popup. Callers invoke this on every qualifying reading once a
	 * counter is full, so these throttles are what limit repeats.
	 */
	static public void soundAlarm()
	{
		// The option is read once here and captured by the thread, so a change after this call
		// doesn't affect an alarm already running.
		float EmHelpersoundoptiononoff = MainActivity.alarmcheckboxsetting; // set
																			// by
																			// user
																			// on
																			// Main
																			// Screen

		try
		{

			if (System.currentTimeMillis() > itsLastTimeBeeped + delaytime)
			{
				// The timestamp is updated before the thread starts, so calls within the next 10
				// seconds skip the beep even while the thread is still running.
				itsLastTimeBeeped = System.currentTimeMillis();
				try
				{
					Thread soundthread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							itsBisBeeping = true;
							try
							{
								// Sound and vibration both require the option to be 99; the
								// notification below is posted whatever the option is.
								if (EmHelpersoundoptiononoff == 99)
								{
									EMIntentService.startActionPlaySound(EMService.itsInstance.getApplicationContext());
								}

								if (EmHelpersoundoptiononoff == 99)
								{
									VibrationGenerator vibGenerator = new VibrationGenerator(
											EMService.itsInstance.getApplicationContext());
									vibGenerator.startVibrate();
								}
								NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(
										EMService.itsInstance.getApplicationContext()).setSmallIcon(
										R.drawable.ic_service_high_small).setContentTitle("EVMEBEX ALERT")
										.setContentText("Check Engine.");

								NotificationManager notificationManager = (NotificationManager) EMService.itsInstance
										.getSystemService(Context.NOTIFICATION_SERVICE);
								// A fixed id of 1 makes each alarm replace the previous
								// notification instead of adding another.
								notificationManager.notify(1, builder.build());
							}
							catch (Exception error2)
							{
								Log.w(DebugTAGs.ALERT_USECASE,
										"Exception encountered while sounding the alarm:" + error2.getMessage());
							}
							try
							{
								// Keeps itsBisBeeping true for 10 seconds after the alert, the
								// same length as delaytime.
								Thread.sleep(10000);
							}
							catch (Exception error3)
							{
								Log.w(DebugTAGs.ALERT_USECASE,
										"Exception encountered while SoundInit Sleeping:" + error3.getMessage());
							}
							itsBisBeeping = false;
						}
					});
					soundthread.start();
				}
				catch (Exception e)
				{
				}
			}

			// The popup uses SINGLE_TOP to reuse an instance already on top instead of stacking a
			// new one. NEW_TASK is needed because the context is the service.
			if (System.currentTimeMillis() > itsLastTimeEMPopupedUp + delaytime)
			{
				Context context = EMService.itsInstance;
				Intent dialogIntent = new Intent(context, MainActivity.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(dialogIntent);
				itsLastTimeEMPopupedUp = System.currentTimeMillis();
			}
		}
		catch (Exception error)
		{
			Log.e("EMBT", error.getMessage());
			Log.w("EMBug01", "Exception encountered:" + error.getMessage());
		}
	}

	/**
	 * Counts every call to SendAlertIfNecessary, whatever the data.
	 */
	static int itsAlertCount = 0;

	/**
	 * Receives the payload of one AD structure, meaning the bytes after its type byte. Only a
	 * payload whose first byte is 0x35 is decoded, and its third byte selects the checks. A 1 runs
	 * the oil-pressure checks, but only when analogsensorboxsetting is 99. A 0 runs the
	 * temperature check and, when analogsensorboxsetting is 11, the oil-switch check.
	 */
	public static void SendAlertIfNecessary(String pAddress, byte pAdType, byte[] pADData)
	{
		itsAlertCount++;

		// An empty payload makes this index throw, and the exception reaches the scan callback's
		// catch.
		Log.w("SendAlertIf_ADData[0]", String.format("%02X", pADData[0]));

		if (pADData[0] == 0x35 && MainActivity.analogsensorboxsetting == 99 && pADData[2] == 1)
		{

			{

				// Payload bytes 3 to 17, 15 bytes in all, form the puck record; if the payload is
				// shorter than 18 bytes, copyOfRange pads it with zeros.
				Puck ADPuck = getPuck(Arrays.copyOfRange(pADData, 3, 18)); 
				
				// Low pressure counts only at engine speed 200 or more, so readings below 200
				// never reach this alarm.
				if (ADPuck.OilPressure < MainActivity.pressurelowlevelalarm && ADPuck.EngineSpeed >= 200)
				{
					
						if (alarmcounterpressure >= numberofalarmcounts)
						{
						soundAlarm();
						Log.w("soundAlarm", "low oil alarm high RPM");
						}
						else
						{
							alarmcounterpressure += 1;
						}
					}
				else if (ADPuck.OilPressure > 89 && ADPuck.OilPressure > MainActivity.pressurehighlevelalarm && ADPuck.EngineSpeed <= 200)
				{
					// At engine speed 200 or less, pressure must exceed both 89 and
					// pressurehighlevelalarm, and at exactly 200 this branch takes precedence over
					// the next one. For example, pressure 95 with setting 80 at speed 0 counts
					// here, but pressure 85 does not.
					if (alarmcounterpressure >=numberofalarmcounts)
					{
						soundAlarm();
						Log.w("soundAlarm", "high oil alarm zero RPM");
						Log.w("EMBTHelper", "high oil alarm zero RPM");
						Log.w("pressurehighlevelalarm", String.format("%d", MainActivity.pressurehighlevelalarm));
					}
					else {
						alarmcounterpressure+= 1;
					}
				}
					else if (ADPuck.OilPressure > MainActivity.pressurehighlevelalarm && ADPuck.EngineSpeed >= 200)
					{
						
						// All three pressure branches share alarmcounterpressure, so consecutive
						// readings that move between branches keep counting toward one alarm.
						if(alarmcounterpressure >= numberofalarmcounts)
						{
							soundAlarm();
							Log.w("soundAlarm", "high oil alarm high RPM");
							
						}
						else
						{
							alarmcounterpressure +=1;	
						}
					}
					else
					{
						// Any reading outside all three branches resets the count, so the 30
						// matches must be consecutive.
						alarmcounterpressure = 0;
					}
			}
			}
		if (pADData[0] == 0x35 && pADData[2] == 0)
		{


			// Uses the same record offsets as the pressure path.
			Puck ADPuck = getPuck(Arrays.copyOfRange(pADData, 3, 18)); 
			
			// temp conversion for further alarm operation
			float ADPuckdegreesF=(9*ADPuck.Temperature/5)+32; //celsius to F

			// For high temperature
			if (ADPuckdegreesF >= MainActivity.alarmtempsetting)
			{

				// The temperature is treated as Celsius. For example, raw 250 gives 25.0, then
				// 9*25/5+32 = 77 °F, which is compared with alarmtempsetting.
				if (alarmcountertemp >= numberofalarmcounts)
				{

					soundAlarm();
					Log.w("soundAlarm", "high temp");
					Log.w("soundAlarm high temp", String.format("%d", MainActivity.alarmtempsetting));

				}
				else {
					alarmcountertemp += 1;
				}
			}
			else
			{
				alarmcountertemp = 0;
			}
			
			// For low oil alarm for classic oil switch
			if (MainActivity.analogsensorboxsetting == 11)
			{
				// 'M' compares OilStatus with 77. A high temperature also counts here, so a hot
				// reading advances both the temperature counter and the oil-switch counter.
				if (ADPuck.OilStatus == 'M' || ADPuckdegreesF >= MainActivity.alarmtempsetting)
				{
					if (alarmcounteroilswitch >= numberofalarmcounts)
					{
					soundAlarm();
					Log.w("soundAlarm", "oil classic mode");
					Log.w("soundAlarm anasensbox", String.format("%d", MainActivity.analogsensorboxsetting));
					}
					else {
						alarmcounteroilswitch +=1;
					}
				}
				else
				{
					alarmcounteroilswitch = 0;
				}

			}
    		}
    	
		}


	static public int Int16(byte b1, byte b2)
	{
		// Little-endian, with b1 as the low byte: b1=0x10 and b2=0x01 give 16 + 1*256 = 272. The
		// result always lies between 0 and 65535.
		return Int8(b1) + (Int8(b2) * 256);
	}

	static public int Int8(byte b1)
	{

		// Masking removes sign extension, so byte -1 (0xFF) gives 255 rather than -1.
		return b1 & 0x00ff;
	}

	/**
	 * Offsets are into the 15-byte record: sequence at 0, engine speed at 3-4 divided by
	 * MainActivity.rpmscalar, temperature at 5-6 in tenths (raw 250 gives 25.0), oil status at 9,
	 * and oil pressure at 12-13 in hundredths (raw 10000 gives 100.0).
	 */
	static Puck getPuck(byte[] pData)
	{
		Puck ret = new Puck();
		ret.Sequence = Int8(pData[0]);
		ret.EngineSpeed = (float) Int16(pData[3], pData[4]) / MainActivity.rpmscalar;
		ret.OilPressure = (float) Int16(pData[12], pData[13]) / 100;
		ret.OilStatus = Int8(pData[9]);
		ret.Temperature = (float) Int16(pData[5], pData[6]) / 10;
		return ret;
	}

	/**
	 * Creates a new STimer on every call, replacing whatever EMService.PuckTimer held, with
	 * OnPuckTick as its listener and a period of 3000.
	 */
	public static void startTimer()
	{
		EMService.PuckTimer = new STimer();
		EMService.PuckTimer.setOnAlarmListener(OnPuckTick);
		EMService.PuckTimer.setPeriod(3000);
		Log.w(TAG, "BTHelp start timer");
	}

	/**
	 * The tick listener only logs; it reads and changes no state.
	 */
	public static STimer.OnAlarmListener OnPuckTick = new STimer.OnAlarmListener()
	{
		@Override
		public void OnAlarm(STimer pTimer)
		{
			try
			{
				Log.w(TAG, "BTHelp 3 Second Tick");
			}
			catch (Exception error)
			{
				Log.w(TAG, "BTHelp Exception in method:OnPuckTick");
			}
		}
	};

}
