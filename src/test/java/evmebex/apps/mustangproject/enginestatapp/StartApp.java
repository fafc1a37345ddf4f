package evmebex.apps.mustangproject.enginestatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Starts the app on Robolectric, which is the Android host here; this class does the host's part
 * and no more. Run it with mvn test -Dtest=StartApp -Drecords=HEX,HEX: each scan record stands in
 * for an advertisement of the sensor puck.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	static final String PUCK_ADDRESS = "00:11:22:33:44:55";

	@Test
	public void start() throws InterruptedException
	{
		adapter().enable();
		MainActivity screen = boot();
		for (String record : System.getProperty("records", "").split(","))
		{
			if (!record.trim().isEmpty())
			{
				advertise(hex(record.trim()));
			}
		}
		for (int id : new int[] {R.id.engineSpeed, R.id.oilPressure, R.id.temperature, R.id.oilSwitch})
		{
			TextView view = screen.findViewById(id);
			System.out.println(view.getText().length() > 0 ? view.getText() : view.getHint() + ": -");
		}
		Notification notification = awaitNotification(1000);
		runStartedServices();
		System.out.println(notification == null ? "No notification"
				: "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static BluetoothAdapter adapter()
	{
		Context context = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * Delivers BOOT_COMPLETED as the system does, then runs the screen and the services that the app
	 * asks for.
	 */
	static MainActivity boot()
	{
		Application application = RuntimeEnvironment.getApplication();
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(application).getNextStartedActivity();
		if (started == null)
		{
			throw new IllegalStateException("The app started no activity at boot");
		}
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		runStartedServices();
		return screen;
	}

	/**
	 * Robolectric only records startService: this runs what the app asked for.
	 */
	static void runStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			String service = intent.getComponent().getClassName();
			if (service.equals(EMIntentService.class.getName()))
			{
				Robolectric.buildIntentService(EMIntentService.class, intent).create().handleIntent().destroy();
			}
			else if (service.equals(EMService.class.getName()) && EMService.itsInstance == null)
			{
				Robolectric.buildService(EMService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Hands the record to every scan that the app is running, as the adapter would.
	 */
	static void advertise(byte[] record)
	{
		ScanResult result = new ScanResult(adapter().getRemoteDevice(PUCK_ADDRESS), ScanRecord.parseFromBytes(record),
				-60, SystemClock.elapsedRealtimeNanos());
		for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter().getBluetoothLeScanner()).getActiveScans())
		{
			scan.scanCallback().onScanResult(0, result);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The alarm posts its notification from a thread of its own.
	 */
	static Notification awaitNotification(long pMillis) throws InterruptedException
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.nanoTime() + pMillis * 1000000;
		while (shadowOf(manager).getNotification(1) == null && System.nanoTime() < end)
		{
			Thread.sleep(20);
		}
		return shadowOf(manager).getNotification(1);
	}

	static byte[] hex(String pHex)
	{
		byte[] bytes = new byte[pHex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
