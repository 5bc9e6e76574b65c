/*
 * Holds a tariff task's code, its tCount and sCount Integers read through getters, and an sRate
 * BigDecimal that only setsRate writes.
 */
package com.syviren.model;

import java.math.BigDecimal;

/**
 * The counters of a tariff task.
 */
public class AmrTariffTask {
    private String code;
    private Integer tCount;
    private Integer sCount;
    private BigDecimal sRate;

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
