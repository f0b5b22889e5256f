/*
 * Holds one session's fields as plain properties, set and read back through accessors with no
 * checks or derived values.
 */
package com.norvabex.android.iuflow;

import java.util.Date;

/**
 * One session recorded by the device, as its session description tells it.
 */
public class PeeEvent {
    private int id;
    /**
     * A long, so an unsigned 32-bit time such as getSessionTime returns fits without turning
     * negative.
     */
    private long time;
    private int type;
    private Date localTime;
    private int recordCount;
    /**
     * The array reference is kept and returned as given, so a caller's later changes show through.
     */
    private byte[] address;
    private boolean status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Date localTime) {
        this.localTime = localTime;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
