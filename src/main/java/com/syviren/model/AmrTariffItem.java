package com.syviren.model;

/**
 * A tariff item: its exec value is the tariff to write.
 */
public class AmrTariffItem {
    private String code;
    private Integer version;
    /**
     * execValue is the only readable field; code and version can only be set.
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
