/*
 * Collects a concentrator's networking record: the device's ids, address, service type,
 * description, parameters, model and supplier, progress and userCount, ip and port, heartbeat and
 * operation times, opResult, rfVer, wsCode, operator and creation date. Every field has a setter,
 * but times is the only one that can be read back.
 */
package com.syviren.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The networking record of a concentrator.
 */
public class AmrNw {
    private String conId;
    /**
     * Short and boxed: it is null until set, so unboxing getTimes() needs a null check, and only
     * values up to 32767 fit.
     */
    private Short times;
    private String deviceId;
    private String deviceCode;
    private String deviceAddress;
    private String serviceTypeCode;
    private String description;
    private String nwParams;
    private String meterModel;
    private String tmId;
    private String supplier;
    /**
     * BigDecimal keeps progress exact; its scale is whatever the caller passes in.
     */
    private BigDecimal progress;
    /**
     * Short, so a userCount above 32767 cannot be stored.
     */
    private Short userCount;
    /**
     * ip and port are both strings; port is not checked as a number here.
     */
    private String ip;
    private String port;
    /**
     * The Date setters keep the caller's object rather than a copy, so mutating it afterwards
     * changes this record too.
     */
    private Date lastHeartTime;
    private Date opStartTime;
    private Date opEndTime;
    private String opResult;
    private String rfVer;
    private String wsCode;
    private String coperator;
    private Date cdate;

    public void setConId(String conId) {
        this.conId = conId;
    }

    public Short getTimes() {
        return times;
    }

    public void setTimes(Short times) {
        this.times = times;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setServiceTypeCode(String serviceTypeCode) {
        this.serviceTypeCode = serviceTypeCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNwParams(String nwParams) {
        this.nwParams = nwParams;
    }

    public void setMeterModel(String meterModel) {
        this.meterModel = meterModel;
    }

    public void setTmId(String tmId) {
        this.tmId = tmId;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setProgress(BigDecimal progress) {
        this.progress = progress;
    }

    public void setUserCount(Short userCount) {
        this.userCount = userCount;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setLastHeartTime(Date lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public void setOpStartTime(Date opStartTime) {
        this.opStartTime = opStartTime;
    }

    public void setOpEndTime(Date opEndTime) {
        this.opEndTime = opEndTime;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }

    public void setRfVer(String rfVer) {
        this.rfVer = rfVer;
    }

    public void setWsCode(String wsCode) {
        this.wsCode = wsCode;
    }

    public void setCoperator(String coperator) {
        this.coperator = coperator;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }
}
