package com.syviren.model;

import java.math.BigDecimal;

/**
 * The counters of one cycle of a data-point setting task.
 */
public class AmrSetTask {
    private String code;
    /**
     * cycleTimes names the cycle the counters belong to; it has no accessor here.
     */
    private Integer cycleTimes;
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
