package com.syviren.model;

import java.math.BigDecimal;

/**
 * The counters of one cycle of a data-point setting task.
 */
public class AmrSetTask {
    private String code;
    private Integer cycleTimes;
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
