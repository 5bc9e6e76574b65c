/*
 * Describes a power cut and restore task with its branchCode, branchDesc, coperator, ip and mac,
 * all readable, plus offCount and offSCount. offSPer can only be set and code has no accessor.
 */
package com.syviren.model;

import java.math.BigDecimal;

/**
 * A power cut and restore task.
 */
public class AmrPowerOffTask {
    private String code;
    private String branchCode;
    private String branchDesc;
    private String coperator;
    private String ip;
    private String mac;
    /**
     * Short counts: boxed, so null until loaded, and limited to 32767.
     */
    private Short offCount;
    private Short offSCount;
    private BigDecimal offSPer;

    public String getBranchCode() {
        return branchCode;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public String getCoperator() {
        return coperator;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public Short getOffCount() {
        return offCount;
    }

    public Short getOffSCount() {
        return offSCount;
    }

    public void setOffSPer(BigDecimal offSPer) {
        this.offSPer = offSPer;
    }
}
