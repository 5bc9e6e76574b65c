/*
 * Holds one device's line of a client-id task, set field by field through setters. Only dataLevel,
 * cmd and params can be read back. deviceNum, result, remarks, both times, coperator and cdate are
 * written but cannot be read through this class.
 */
package com.syviren.control.dto;

import java.util.Date;

/**
 * One device's row of a terminal client-id task.
 */
public class AmrClientIdTaskDevices {
    private String code;
    private String deviceId;
    private String dataLevel;
    private String deviceNum;
    private String cmd;
    /**
     * time and realTime are separate Date fields; the setters keep the caller's Date object, so
     * changing it later also changes the row.
     */
    private Date time;
    private String result;
    private Date realTime;
    private String remarks;
    private String params;
    private String coperator;
    private Date cdate;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDataLevel() {
        return dataLevel;
    }

    public void setDataLevel(String dataLevel) {
        this.dataLevel = dataLevel;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setRealTime(Date realTime) {
        this.realTime = realTime;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setCoperator(String coperator) {
        this.coperator = coperator;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }
}
