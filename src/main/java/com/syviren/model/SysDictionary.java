package com.syviren.model;

/**
 * A dictionary row, keyed by table and code.
 */
public class SysDictionary {
    private String tableName;
    private String code;
    /**
     * For WS_RFN_PARAM the tests put the PSK in v1 and the task texts in v2 and v4.
     */
    private String v1;
    private String v2;
    private String v4;

    public String getV1() {
        return v1;
    }

    public String getV2() {
        return v2;
    }

    public String getV4() {
        return v4;
    }
}
