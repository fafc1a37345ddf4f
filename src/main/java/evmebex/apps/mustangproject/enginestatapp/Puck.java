package evmebex.apps.mustangproject.enginestatapp;

/**
 * One decoded frame of the sensor puck, as EMBluetoothHelper.getPuck fills it.
 */
public class Puck
{
    int Sequence;
    int OilStatus;
    float EngineSpeed;
    float OilPressure;
    float Temperature;
}
