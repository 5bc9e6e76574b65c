package com.syviren.model;

/**
 * A concentrator's settings: its parameter template and whether its measure points and tasks are set.
 */
public class AmrConSet {
    /**
     * Only paramTemp and taskSet can be read; conId, measureSet and taskStatus are set only.
     */
    private String conId;
    private String paramTemp;
    private String measureSet;
    private String taskSet;
    private String taskStatus;

    public void setConId(String conId) {
        this.conId = conId;
    }

    public String getParamTemp() {
        return paramTemp;
    }

    public void setMeasureSet(String measureSet) {
        this.measureSet = measureSet;
    }

    public String getTaskSet() {
        return taskSet;
    }

    public void setTaskSet(String taskSet) {
        this.taskSet = taskSet;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
}
