/*
 * Exposes a client-id task's coperator, ip, mac, tCount and sCount for reading and sRate only for
 * writing; code has no accessor. The counts are boxed Integers, so either may be null.
 */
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
    private Integer tCount;
    private Integer sCount;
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

    public Integer gettCount() {
        return tCount;
    }

    public Integer getsCount() {
        return sCount;
    }

    public void setsRate(BigDecimal sRate) {
        this.sRate = sRate;
    }
}
