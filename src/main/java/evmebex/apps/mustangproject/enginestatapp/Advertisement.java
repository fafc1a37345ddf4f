/*
 * Holds one received Bluetooth LE advertisement: the sender's address and its raw scan-record
 * bytes.
 */
package evmebex.apps.mustangproject.enginestatapp;

public class Advertisement
{
    String Address;
    byte[] Data;
}
