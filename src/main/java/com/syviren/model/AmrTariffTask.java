package com.syviren.model;

import java.math.BigDecimal;

/**
 * The counters of a tariff task.
 */
public class AmrTariffTask {
    private String code;
    private Short tCount;
    private Short sCount;
    private BigDecimal sRate;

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
