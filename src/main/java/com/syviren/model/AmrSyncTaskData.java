/*
 * Carries one device's row in a clock synchronisation run as a mutable bean: the device, its data
 * level, the read and write command codes, the system and meter times with their difference,
 * priority and execution counters, status, remarks and params. Setters store what they are given
 * without checks; the data level, both command codes, the execution count and params can be read
 * back.
 */
package com.syviren.model;

import java.util.Date;

/**
 * One device's row of a clock synchronisation run.
 */
public class AmrSyncTaskData {
    private String code;
    private String deviceId;
    private String dataLevel;
    private String cmdRead;
    private String cmdWrite;
    /**
     * The Date setters keep the caller's object rather than a copy, so changes made to it
     * afterwards show up here.
     */
    private Date valueRsystem;
    private Date valueRmeter;
    /**
     * The difference is a boxed Long, so unlike the Short counters it is not limited to 32767, and
     * it stays null until set.
     */
    private Long valueTolerance;
    private Date valueWsystem;
    private Integer opPriority;
    private Short execTimes;
    private Date execTime;
    /**
     * isExecing is text rather than a boolean, so whatever flag value the caller uses is kept
     * exactly as given.
     */
    private String isExecing;
    private Date lastSync;
    private String status;
    private String remarks;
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

    public String getCmdRead() {
        return cmdRead;
    }

    public void setCmdRead(String cmdRead) {
        this.cmdRead = cmdRead;
    }

    public String getCmdWrite() {
        return cmdWrite;
    }

    public void setCmdWrite(String cmdWrite) {
        this.cmdWrite = cmdWrite;
    }

    public void setValueRsystem(Date valueRsystem) {
        this.valueRsystem = valueRsystem;
    }

    public void setValueRmeter(Date valueRmeter) {
        this.valueRmeter = valueRmeter;
    }

    public void setValueTolerance(Long valueTolerance) {
        this.valueTolerance = valueTolerance;
    }

    public void setValueWsystem(Date valueWsystem) {
        this.valueWsystem = valueWsystem;
    }

    public void setOpPriority(Integer opPriority) {
        this.opPriority = opPriority;
    }

    public Short getExecTimes() {
        return execTimes;
    }

    public void setExecTimes(Short execTimes) {
        this.execTimes = execTimes;
    }

    public void setExecTime(Date execTime) {
        this.execTime = execTime;
    }

    public void setIsExecing(String isExecing) {
        this.isExecing = isExecing;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public void setStatus(String status) {
        this.status = status;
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
