/*
 * Holds one device's line of a power cut and restore task as two parallel halves, off and on, each
 * with an exec time, a command, a result and a time. The exec times, commands and results of both
 * halves are readable, along with dataLevel and params. offTime, onTime and remarks are set only.
 */
package com.syviren.model;

import java.util.Date;

/**
 * One device's row of a power cut and restore task.
 */
public class AmrPowerOffTaskData {
    private String code;
    private String deviceId;
    private String dataLevel;
    /**
     * offExecTime and onExecTime are kept by reference, so changing the passed Date afterwards
     * changes the row.
     */
    private Date offExecTime;
    private Date onExecTime;
    /**
     * Each half has its own command and result, so the off and on steps of one device can hold
     * different outcomes.
     */
    private String offCmd;
    private String offResult;
    private Date offTime;
    private String onCmd;
    private String onResult;
    private Date onTime;
    private String remarks;
    /**
     * params is shared by both halves: there is one per row, not one per step.
     */
    private String params;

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

    public Date getOffExecTime() {
        return offExecTime;
    }

    public void setOffExecTime(Date offExecTime) {
        this.offExecTime = offExecTime;
    }

    public Date getOnExecTime() {
        return onExecTime;
    }

    public void setOnExecTime(Date onExecTime) {
        this.onExecTime = onExecTime;
    }

    public String getOffCmd() {
        return offCmd;
    }

    public void setOffCmd(String offCmd) {
        this.offCmd = offCmd;
    }

    public String getOffResult() {
        return offResult;
    }

    public void setOffResult(String offResult) {
        this.offResult = offResult;
    }

    public void setOffTime(Date offTime) {
        this.offTime = offTime;
    }

    public String getOnCmd() {
        return onCmd;
    }

    public void setOnCmd(String onCmd) {
        this.onCmd = onCmd;
    }

    public String getOnResult() {
        return onResult;
    }

    public void setOnResult(String onResult) {
        this.onResult = onResult;
    }

    public void setOnTime(Date onTime) {
        this.onTime = onTime;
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
}
