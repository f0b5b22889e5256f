/*
 * Plain holder for one status-log entry: device time, local time, battery level and the raw entry
 * as hex text, each with a getter and setter. RandomEventLog builds on it and adds its own fields.
 */
package com.norvabex.android.iuflow;

import java.util.Date;

/**
 * One entry of the device's status log.
 */
public class StatusEventLog {
    private int systemTime;
    private Date localTime;
    private int batteryLevel;
    /**
     * The text is stored exactly as set; nothing here formats or parses it.
     */
    private String hex;

    public int getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(int systemTime) {
        this.systemTime = systemTime;
    }

    public Date getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Date localTime) {
        this.localTime = localTime;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }
}
