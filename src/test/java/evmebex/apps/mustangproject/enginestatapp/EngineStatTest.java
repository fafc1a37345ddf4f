/*
 * Runs the app under Robolectric and checks its main paths. Boot starts the screen and then the
 * service, screen settings feed the alarm rules, and scan records become readings. Repeated alarm
 * frames raise the notification, vibration and tone, and Bluetooth state broadcasts stop and
 * restart the scan. StartApp supplies the host steps: booting, running recorded service starts,
 * delivering scan records and waiting for the notification. Before each test, resetAppState
 * restores every static the tests rely on, because static state carries over from one test to the
 * next.
 */
package evmebex.apps.mustangproject.enginestatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class EngineStatTest
{
	// The sample records of shared/NOTES.md, and a cool temperature frame (50.0 °C, no oil-switch mark)
	static final String RPM_3000_OIL_5 = "0201060303001813FF350001010000B80B00000000000000F40100";
	static final String RPM_800_OIL_45 = "0201060303001813FF350001020000200300000000000000941100";
	static final String TEMP_90_5_SWITCH_M = "0201060303001813FF3500000300000000890300004D0000000000";
	static final String TEMP_100 = "0201060303001813FF3500000400000000E8030000000000000000";
	static final String TEMP_50 = "0201060303001813FF3500000500000000F4010000000000000000";

	Application app;

	@Before
	public void resetAppState()
	{
		// The app keeps its state in static fields, which outlive one test's application.
		app = RuntimeEnvironment.getApplication();
		EMService.itsInstance = null;
		EMIntentService.itsInstance = null;
		EMBluetoothHelper.SensorHandler = null;
		EMBluetoothHelper.Adapter = null;
		EMBluetoothHelper.alarmcounterpressure = 0;
		EMBluetoothHelper.alarmcountertemp = 0;
		EMBluetoothHelper.alarmcounteroilswitch = 0;
		// Restores the count of 30 frames; tests that need an alarm to fire lower it themselves.
		EMBluetoothHelper.numberofalarmcounts = 30;
		// Half of Long.MIN_VALUE lies far in the past, yet a current time minus it still fits in a
		// long without overflowing.
		EMBluetoothHelper.itsLastTimeBeeped = Long.MIN_VALUE / 2;
		EMBluetoothHelper.itsLastTimeEMPopupedUp = Long.MIN_VALUE / 2;
		MainActivity.alarmcheckboxsetting = 99;
		MainActivity.analogsensorboxsetting = 11;
		MainActivity.alarmtempsetting = 189;
		// The settings test expects 10 and 89 to survive when those fields fail to parse, so these
		// reset values matter there.
		MainActivity.pressurelowlevelalarm = 10;
		MainActivity.pressurehighlevelalarm = 89;
		MainActivity.rpmscalar = 1;
	}

	static void alert(String pRecord)
	{
		byte[] record = StartApp.hex(pRecord);
		// Bypasses the scan and calls the alarm rules directly, passing 0xFF as the type and the
		// 18 bytes at offsets 9 to 26 of the record as the payload.
		EMBluetoothHelper.SendAlertIfNecessary(StartApp.PUCK_ADDRESS, (byte) 0xFF, Arrays.copyOfRange(record, 9, 27));
	}

	static String text(MainActivity pScreen, int pId)
	{
		return ((TextView) pScreen.findViewById(pId)).getText().toString();
	}

	@Test
	public void bootCompletedStartsTheMainScreenWhichAsksForTheService()
	{
		// idle delivers the broadcast. The receiver must add FLAG_ACTIVITY_NEW_TASK because it
		// starts an activity from outside any activity.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The service is requested only once the screen is built, because MainActivity.onCreate
		// calls EMBroadCastReceiver.startService.
		Robolectric.buildActivity(MainActivity.class, started).setup();
		assertEquals(EMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsAppliedOnTheScreenReachTheAlarmRules()
	{
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each click toggles a box from its reset state: sound goes from 99 to 0 and the sensor
		// from 11 to 99.
		screen.findViewById(R.id.alarmSound).performClick();
		screen.findViewById(R.id.analogSensor).performClick();
		((EditText) screen.findViewById(R.id.temperatureAlarm)).setText("195");
		EditText low = screen.findViewById(R.id.pressureLowAlarm);
		// The empty low alarm and the non-numeric high alarm must both be rejected, keeping 10 and
		// 89 and setting an error on each field.
		low.setText("");
		EditText high = screen.findViewById(R.id.pressureHighAlarm);
		high.setText("lots");
		((EditText) screen.findViewById(R.id.rpmScalar)).setText("2");
		screen.findViewById(R.id.apply).performClick();

		assertEquals(0, MainActivity.alarmcheckboxsetting);
		assertEquals(99, MainActivity.analogsensorboxsetting);
		assertEquals(195, MainActivity.alarmtempsetting);
		assertEquals(10, MainActivity.pressurelowlevelalarm);
		assertNotNull(low.getError());
		assertEquals(89, MainActivity.pressurehighlevelalarm);
		assertNotNull(high.getError());
		assertEquals(2, MainActivity.rpmscalar);

		// 194.9 °F stays under 195; the analog sensor turns the classic oil-switch rule off
		alert(TEMP_90_5_SWITCH_M);
		assertEquals(0, EMBluetoothHelper.alarmcountertemp);
		assertEquals(0, EMBluetoothHelper.alarmcounteroilswitch);
		// 1500 rpm after the scalar, oil 5.00 under the kept low alarm of 10
		alert(RPM_3000_OIL_5);
		assertEquals(1, EMBluetoothHelper.alarmcounterpressure);
		// Unchecking the sensor box stores 11 again, not 0.
		screen.findViewById(R.id.analogSensor).performClick();
		assertEquals(11, MainActivity.analogsensorboxsetting);
	}

	@Test
	public void scanRecordsShowAsReadingsOnTheScreen()
	{
		// The adapter must be on before boot. Otherwise EMService.startBluetooth starts no scan,
		// and advertise finds no active scan to call.
		StartApp.adapter().enable();
		MainActivity screen = StartApp.boot();
		StartApp.advertise(StartApp.hex(RPM_3000_OIL_5));
		StartApp.advertise(StartApp.hex(TEMP_90_5_SWITCH_M));

		assertEquals("Engine speed: 3000 rpm", text(screen, R.id.engineSpeed));
		assertEquals("Oil pressure: 5.00", text(screen, R.id.oilPressure));
		assertEquals("Temperature: 194.9 °F", text(screen, R.id.temperature));
		assertEquals("Oil switch: LOW", text(screen, R.id.oilSwitch));

		StartApp.advertise(StartApp.hex(RPM_800_OIL_45));
		// The second pair overwrites all four views, so each frame kind refreshes its own two
		// views.
		StartApp.advertise(StartApp.hex(TEMP_100));
		assertEquals("Engine speed: 800 rpm", text(screen, R.id.engineSpeed));
		assertEquals("Oil pressure: 45.00", text(screen, R.id.oilPressure));
		assertEquals("Temperature: 212.0 °F", text(screen, R.id.temperature));
		assertEquals("Oil switch: OK", text(screen, R.id.oilSwitch));
	}

	@Test
	public void debouncedFramesSoundTheAlarm() throws InterruptedException
	{
		// With a count of 2, two matching frames start nothing and the third raises the alarm, as
		// the assertions below trace.
		EMBluetoothHelper.numberofalarmcounts = 2;
		StartApp.adapter().enable();
		StartApp.boot();
		StartApp.advertise(StartApp.hex(TEMP_100));
		StartApp.advertise(StartApp.hex(TEMP_100));
		assertNull(shadowOf(app).getNextStartedActivity());

		StartApp.advertise(StartApp.hex(TEMP_100));
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
		assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		// The notification is posted from another thread, so the test polls for up to ten seconds.
		Notification notification = StartApp.awaitNotification(10000);
		assertEquals("EVMEBEX ALERT", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Check Engine.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The tone plays only when the recorded EMIntentService start is actually run, because
		// Robolectric only records startService.
		StartApp.runStartedServices();
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void alarmWithoutSoundOnlyNotifies() throws InterruptedException
	{
		MainActivity.alarmcheckboxsetting = 0;
		// A count of 0 makes the first matching frame alarm at once. With sound off, there must be
		// no vibration and no service start for the tone.
		EMBluetoothHelper.numberofalarmcounts = 0;
		StartApp.adapter().enable();
		StartApp.boot();
		StartApp.advertise(StartApp.hex(TEMP_100));

		assertNotNull(StartApp.awaitNotification(10000));
		assertTrue(!shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alarmRulesCountMatchingFramesAndRestartOnOthers()
	{
		// classic oil switch: 'M' on a cool engine counts for it alone, a hot frame for both rules
		alert("0201060303001813FF3500000600000000F40100004D0000000000");
		assertEquals(1, EMBluetoothHelper.alarmcounteroilswitch);
		assertEquals(0, EMBluetoothHelper.alarmcountertemp);
		alert(TEMP_100);
		assertEquals(2, EMBluetoothHelper.alarmcounteroilswitch);
		assertEquals(1, EMBluetoothHelper.alarmcountertemp);
		alert(RPM_3000_OIL_5);
		// While the classic oil switch is selected, a frame with low oil at speed leaves the
		// pressure counter at 0.
		assertEquals(0, EMBluetoothHelper.alarmcounterpressure);
		// A frame that matches neither rule resets both counters, so only consecutive matching
		// frames build toward the alarm count.
		alert(TEMP_50);
		assertEquals(0, EMBluetoothHelper.alarmcounteroilswitch);
		assertEquals(0, EMBluetoothHelper.alarmcountertemp);

		// analog sensor: low oil at speed, high oil at rest and at speed share one counter
		MainActivity.analogsensorboxsetting = 99;
		alert(RPM_3000_OIL_5);
		alert("0201060303001813FF35000106000000000000000000000000A42600");
		alert("0201060303001813FF350001070000B80B000000000000000A2800");
		assertEquals(3, EMBluetoothHelper.alarmcounterpressure);
		alert(RPM_800_OIL_45);
		assertEquals(0, EMBluetoothHelper.alarmcounterpressure);
		alert(TEMP_90_5_SWITCH_M);
		// With the analog sensor selected, an 'M' mark no longer counts for the oil-switch rule.
		assertEquals(0, EMBluetoothHelper.alarmcounteroilswitch);
	}

	@Test
	public void bluetoothOffStopsTheScanAndOnStartsOne()
	{
		StartApp.adapter().enable();
		Robolectric.buildService(EMService.class).create();
		// Because the adapter is already on, the service's onCreate starts exactly one LE scan.
		assertEquals(1, shadowOf(StartApp.adapter().getBluetoothLeScanner()).getActiveScans().size());

		// EMBroadCastReceiver reacts to the adapter's state broadcast, and idle delivers it on the
		// main looper before the scan count is checked.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(StartApp.adapter().getBluetoothLeScanner()).getActiveScans().size());

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(StartApp.adapter().getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void serviceControlStartsAndStopsTheServices()
	{
		EMBroadCastReceiver.startService(app);
		// startService asks for EMService and then EMIntentService, while stopService stops only
		// EMService.
		assertEquals(EMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(EMIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		EMBroadCastReceiver.stopService(app);
		assertEquals(EMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void initializationAsksForBluetoothAndStartsThePuckTimer()
	{
		ShadowLog.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		// With the adapter still off, initializing from the screen asks the user to enable
		// Bluetooth.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
		assertNotNull(EMBluetoothHelper.SensorHandler);

		// The puck timer logs one tick every three seconds: one after 3 s and two after 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, ShadowLog.getLogsForTag("EMBluetoothHelper").stream()
				.filter(log -> log.msg.equals("BTHelp 3 Second Tick")).count());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, ShadowLog.getLogsForTag("EMBluetoothHelper").stream()
				.filter(log -> log.msg.equals("BTHelp 3 Second Tick")).count());

		// From the service, the enable request needs FLAG_ACTIVITY_NEW_TASK, and no scan starts
		// while the adapter is off.
		Robolectric.buildService(EMService.class).create();
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(0, shadowOf(StartApp.adapter().getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void legacyScanCallsUseTheServiceCallback()
	{
		StartApp.adapter().enable();
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// startScanning registers the same callback object that EMService.getLeScanCallback
		// returns, which lets stopScanning remove it again.
		EMBluetoothHelper.getInstance().startScanning();
		assertTrue(shadowOf(StartApp.adapter()).getLeScanCallbacks().contains(EMService.getLeScanCallback()));

		// Calling the callback directly runs its AD-structure walk. The oil-switch counter rises
		// at once, and the forwarded message updates the screen after idle.
		EMService.getLeScanCallback().onLeScan(StartApp.adapter().getRemoteDevice(StartApp.PUCK_ADDRESS), -60,
				StartApp.hex(TEMP_90_5_SWITCH_M));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, EMBluetoothHelper.alarmcounteroilswitch);
		assertEquals("Oil switch: LOW", text(screen, R.id.oilSwitch));

		EMBluetoothHelper.getInstance().stopScanning();
		assertTrue(shadowOf(StartApp.adapter()).getLeScanCallbacks().isEmpty());
	}
}
