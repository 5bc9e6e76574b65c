/*
 * Result type of AmrDeviceComMapper, returned once for a device address by loadDeviceComEx and
 * once per meter of a concentrator by loadPoints. It has getters only, so MyBatis sets the private
 * fields directly from the result columns.
 */
package com.syviren.dto;

/**
 * What a device needs to be reached: its address, ids, password, networking parameters and classes.
 */
public class AmrDeviceCom {
    private String id;
    private String deviceAddress;
    /**
     * Separate from id; its getter is getDeviceID, with a capital ID.
     */
    private String deviceID;
    private String devicePwd;
    private String supplier;
    private String phase;
    private String bigClass;
    private String smallClass;
    private String nwParams;
    private String serviceTypeCode;
    private String ip;
    private String port;

    public String getId() {
        return id;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDevicePwd() {
        return devicePwd;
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

    public String getServiceTypeCode() {
        return serviceTypeCode;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
