package com.norvabex.android.iuflow.utils;

/**
 * The device's firmware variables, as last read from it.
 */
public class FirmwareProps {
    public static int signalCapturingTiming = 0;
    public static int startThreshold = 0;
    public static int stopThreshold = 0;
    public static int startDelay = 0;
    public static int stopDelay = 0;
    public static int ignoreReedSwitch = 0;
    public static int liquidThreshold = 0;
}
