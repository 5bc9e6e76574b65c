/*
 * Exposes a networking device's address, supplier, phase, bigClass, smallClass and nwParams for
 * reading only; there are no setters, and conId and deviceId have no accessor at all.
 */
package com.syviren.control.dto;

/**
 * A stored networking device joined with its device row.
 */
public class VtAmrNwDevice {
    private String conId;
    private String deviceId;
    private String deviceAddress;
    private String supplier;
    private String phase;
    private String bigClass;
    private String smallClass;
    private String nwParams;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getPhase() {
        return phase;
    }

    public String getBigClass() {
        return bigClass;
    }

    public String getSmallClass() {
        return smallClass;
    }

    public String getNwParams() {
        return nwParams;
    }
}
