/*
 * Device row that AmDeviceMapper loads by id or address and writes back through
 * updateByPrimaryKeySelective, and that AmDeviceImpl's result handler receives. deviceNum,
 * devicePwd, description, meterModel and supplier have getters only. meserueCodeRead,
 * meserueCodeCompare and relayStatus have setters only. id, deviceAddress and meserueCode have
 * both.
 */
package com.syviren.model;

/**
 * A device row: a meter or a concentrator.
 */
public class AmDevice {
    private String id;
    private String deviceAddress;
    private String deviceNum;
    private String devicePwd;
    private String description;
    private String meterModel;
    private String supplier;
    /**
     * Boxed Integer: null when no value is stored, so unboxing getMeserueCode() into an int would
     * throw.
     */
    private Integer meserueCode;
    private Integer meserueCodeRead;
    private String meserueCodeCompare;
    private String relayStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public String getDevicePwd() {
        return devicePwd;
    }

    public String getDescription() {
        return description;
    }

    public String getMeterModel() {
        return meterModel;
    }

    public String getSupplier() {
        return supplier;
    }

    public Integer getMeserueCode() {
        return meserueCode;
    }

    public void setMeserueCode(Integer meserueCode) {
        this.meserueCode = meserueCode;
    }

    public void setMeserueCodeRead(Integer meserueCodeRead) {
        this.meserueCodeRead = meserueCodeRead;
    }

    public void setMeserueCodeCompare(String meserueCodeCompare) {
        this.meserueCodeCompare = meserueCodeCompare;
    }

    public void setRelayStatus(String relayStatus) {
        this.relayStatus = relayStatus;
    }
}
