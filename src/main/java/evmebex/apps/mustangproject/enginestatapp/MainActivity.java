/*
 * Shows the main screen, copies the alarm settings between its widgets and public static fields,
 * and displays decoded puck readings. onCreate fills the widgets from the statics and wires each
 * check box to update its field at once. It wires the Apply button to parse the text fields,
 * registers itsSensorHandler with EMBluetoothHelper, and asks EMBroadCastReceiver to start the
 * service. Scan results arrive as Advertisement messages on the main looper, and showReadings
 * writes them into the text views. Because the settings are static, they outlive the activity and
 * can be read without a reference to the screen.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The main screen: the user's alarm settings, which EMBluetoothHelper reads from the static fields
 * below, and the live readings of the sensor puck.
 */
public class MainActivity extends Activity
{
	static final String TAG = "MainActivity";

	// Set by the user on the main screen. 99 turns the alarm sound on; 99 selects the analog
	// oil-pressure sensor and 11 the classic oil switch.
	public static int alarmcheckboxsetting = (int) EMBluetoothHelper.EMHelperalarmcheckboxsetting;
	/**
	 * The first three defaults are cast to int, so any fraction in the helper's value is dropped.
	 */
	public static int analogsensorboxsetting = (int) EMBluetoothHelper.EMHelperanalogsensorboxsetting;
	public static int alarmtempsetting = (int) EMBluetoothHelper.EMHelperalarmtempsetting;
	public static int pressurelowlevelalarm = EMBluetoothHelper.EMHelperpressurelowlevelalarm;
	public static int pressurehighlevelalarm = EMBluetoothHelper.EMHelperpressurehighlevelalarm;
	public static int rpmscalar = 1;

	private TextView itsEngineSpeed;
	private TextView itsOilPressure;
	private TextView itsTemperature;
	private TextView itsOilSwitch;
	private EditText itsTemperatureAlarm;
	private EditText itsPressureLowAlarm;
	private EditText itsPressureHighAlarm;
	private EditText itsRpmScalar;

	/**
	 * Gets each Advertisement that the scan forwards.
	 */
	private final Handler itsSensorHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The handler runs on the main looper, so showReadings may update the views whatever
			// thread sent the message.
			showReadings((Advertisement) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		itsEngineSpeed = findViewById(R.id.engineSpeed);
		itsOilPressure = findViewById(R.id.oilPressure);
		itsTemperature = findViewById(R.id.temperature);
		itsOilSwitch = findViewById(R.id.oilSwitch);
		itsTemperatureAlarm = findViewById(R.id.temperatureAlarm);
		itsPressureLowAlarm = findViewById(R.id.pressureLowAlarm);
		itsPressureHighAlarm = findViewById(R.id.pressureHighAlarm);
		itsRpmScalar = findViewById(R.id.rpmScalar);

		CheckBox alarmSound = findViewById(R.id.alarmSound);
		alarmSound.setChecked(alarmcheckboxsetting == 99);
		// Checked stores 99 and unchecked stores 0, and the field changes immediately rather than
		// on Apply.
		alarmSound.setOnCheckedChangeListener((button, checked) -> alarmcheckboxsetting = checked ? 99 : 0);
		CheckBox analogSensor = findViewById(R.id.analogSensor);
		analogSensor.setChecked(analogsensorboxsetting == 99);
		// Unchecking stores 11, not 0, so after a toggle the field always holds one of the two
		// sensor codes.
		analogSensor.setOnCheckedChangeListener((button, checked) -> analogsensorboxsetting = checked ? 99 : 11);

		itsTemperatureAlarm.setText(String.valueOf(alarmtempsetting));
		itsPressureLowAlarm.setText(String.valueOf(pressurelowlevelalarm));
		itsPressureHighAlarm.setText(String.valueOf(pressurehighlevelalarm));
		itsRpmScalar.setText(String.valueOf(rpmscalar));
		// The text fields reach the static settings only when Apply is pressed.
		findViewById(R.id.apply).setOnClickListener(view -> applySettings());

		// Registers the handler before the service starts. EMService.startBluetooth later passes
		// EMBluetoothHelper.SensorHandler back into initialize, which keeps the screen's handler.
		EMBluetoothHelper.getInstance().initialize(this, itsSensorHandler);
		EMBroadCastReceiver.startService(this);
	}

	void applySettings()
	{
		// Each field is parsed on its own, so a bad entry keeps only its own old value. For
		// example, an empty low alarm keeps 10 while a temperature of 195 is still applied.
		alarmtempsetting = readSetting(itsTemperatureAlarm, alarmtempsetting);
		pressurelowlevelalarm = readSetting(itsPressureLowAlarm, pressurelowlevelalarm);
		pressurehighlevelalarm = readSetting(itsPressureHighAlarm, pressurehighlevelalarm);
		rpmscalar = readSetting(itsRpmScalar, rpmscalar);
	}

	/**
	 * An empty or non-numeric field keeps the old value, and says so.
	 */
	private int readSetting(EditText pField, int pOldValue)
	{
		try
		{
			// trim allows surrounding spaces. parseInt throws NumberFormatException for empty
			// text, letters, or a value outside int range, and the catch below handles all three.
			return Integer.parseInt(pField.getText().toString().trim());
		}
		catch (NumberFormatException error)
		{
			// Marks the field with an error that shows the kept value, formatted through the
			// kept_value string.
			pField.setError(getString(R.string.kept_value, pOldValue));
			return pOldValue;
		}
	}

	/**
	 * Decodes the record's puck frames as SendAlertIfNecessary does: a third payload byte of 1 is an
	 * engine-speed and oil-pressure frame, 0 a temperature and oil-switch frame.
	 */
	void showReadings(Advertisement pAd)
	{
		try
		{
			// Stops at the end of the record or at a zero length byte, and moves i by length plus
			// one to reach the next AD structure.
			for (int i = 0; i < pAd.Data.length && pAd.Data[i] != 0; i += pAd.Data[i] + 1)
			{
				// For a length byte L at i, the payload runs from i+2 up to i+L inclusive, after
				// the type byte.
				byte[] payload = Arrays.copyOfRange(pAd.Data, i + 2, pAd.Data[i] + i + 1);
				// Only payloads starting with 0x35 are read as puck frames. An empty payload
				// throws here, and the catch below then ends the whole record.
				if (payload[0] != 0x35)
				{
					continue;
				}
				// Passes payload bytes 3 to 17 (15 bytes) to getPuck; copyOfRange pads with zeros
				// when the payload is shorter.
				Puck puck = EMBluetoothHelper.getPuck(Arrays.copyOfRange(payload, 3, 18));
				if (payload[2] == 1)
				{
					itsEngineSpeed.setText(getString(R.string.engine_speed, puck.EngineSpeed));
					itsOilPressure.setText(getString(R.string.oil_pressure, puck.OilPressure));
				}
				else if (payload[2] == 0)
				{
					// Converts Celsius to Fahrenheit in float, so 100 gives 9*100/5+32 = 212.0,
					// the value the test expects.
					itsTemperature.setText(getString(R.string.temperature, (9 * puck.Temperature / 5) + 32));
					itsOilSwitch.setText(getString(
							puck.OilStatus == 'M' ? R.string.oil_switch_low : R.string.oil_switch_ok));
				}
			}
		}
		catch (Exception error)
		{
			// A failure only logs; views already set keep their text, and any later structures in
			// the record are skipped.
			Log.w(TAG, "Exception while showing readings: " + error.getMessage());
		}
	}
}
