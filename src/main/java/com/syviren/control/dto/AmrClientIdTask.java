package com.syviren.control.dto;

import java.math.BigDecimal;

/**
 * A terminal client-id task.
 */
public class AmrClientIdTask {
    private String code;
    private String coperator;
    private String ip;
    private String mac;
    private Short tCount;
    private Short sCount;
    private BigDecimal sRate;

    public String getCoperator() {
        return coperator;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public Short gettCount() {
        return tCount;
    }

    public Short getsCount() {
        return sCount;
    }

    public void setsRate(BigDecimal sRate) {
        this.sRate = sRate;
    }
}
