/*
 * Carries one run of a clock synchronisation plan as a mutable bean: its own code, the plan's code
 * in syncCode, cycle and tolerance settings, device and outcome counts, retry settings, status,
 * reason, operator and creation date. Each setter stores the given value as it is, with no checks,
 * so nulls and out-of-range values pass straight through; only some fields have getters.
 */
package com.syviren.model;

import java.util.Date;

/**
 * A run of a clock synchronisation plan.
 */
public class AmrSyncTask {
    private String code;
    private String syncCode;
    /**
     * Counts and settings are boxed Short: each is null until set, and no value above 32767 fits,
     * so a caller narrowing an int must keep it in range.
     */
    private Short cycleTimes;
    private Short tolerance;
    private Short cycle;
    private String cycleType;
    /**
     * The setter stores the Date reference, not a copy, so a caller that later changes the same
     * Date object changes this run's time too.
     */
    private Date createTime;
    private Short deviceCount;
    private Short syncCount;
    private Short succCount;
    private Short failCount;
    private Short tryTimes;
    private Short tryCycle;
    private String status;
    private String reason;
    private String coperator;
    private Date cdate;

    public void setCode(String code) {
        this.code = code;
    }

    public String getSyncCode() {
        return syncCode;
    }

    public void setSyncCode(String syncCode) {
        this.syncCode = syncCode;
    }

    public void setCycleTimes(Short cycleTimes) {
        this.cycleTimes = cycleTimes;
    }

    public Short getTolerance() {
        return tolerance;
    }

    public void setTolerance(Short tolerance) {
        this.tolerance = tolerance;
    }

    public void setCycle(Short cycle) {
        this.cycle = cycle;
    }

    public void setCycleType(String cycleType) {
        this.cycleType = cycleType;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDeviceCount(Short deviceCount) {
        this.deviceCount = deviceCount;
    }

    public void setSyncCount(Short syncCount) {
        this.syncCount = syncCount;
    }

    public void setSuccCount(Short succCount) {
        this.succCount = succCount;
    }

    public void setFailCount(Short failCount) {
        this.failCount = failCount;
    }

    public Short getTryTimes() {
        return tryTimes;
    }

    public void setTryTimes(Short tryTimes) {
        this.tryTimes = tryTimes;
    }

    public Short getTryCycle() {
        return tryCycle;
    }

    public void setTryCycle(Short tryCycle) {
        this.tryCycle = tryCycle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCoperator(String coperator) {
        this.coperator = coperator;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }
}
