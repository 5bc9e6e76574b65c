package com.syviren.model;

/**
 * A profile item: its exec value lists the fields and values to write.
 */
public class AmrProfileItem {
    private String code;
    private Integer version;
    /**
     * execValue is only read; code and version are only set.
     */
    private String execValue;

    public void setCode(String code) {
        this.code = code;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getExecValue() {
        return execValue;
    }
}
