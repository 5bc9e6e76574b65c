package com.syviren.model;

/**
 * A meter model: its control type says how a meter of it is cut off.
 */
public class SysModel {
    private String code;
    /**
     * controlType alone can be read; code has no accessor.
     */
    private String controlType;

    public String getControlType() {
        return controlType;
    }
}
