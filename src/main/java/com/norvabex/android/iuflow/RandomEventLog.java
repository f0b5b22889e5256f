package com.norvabex.android.iuflow;

/**
 * One entry of the device's random event log: a status entry with an event code and two values.
 */
public class RandomEventLog extends StatusEventLog {
    private int eventCode;
    private int value1;
    private int value2;

    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getValue1() {
        return value1;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }

    public int getValue2() {
        return value2;
    }

    public void setValue2(int value2) {
        this.value2 = value2;
    }
}
