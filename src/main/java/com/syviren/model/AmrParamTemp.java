/*
 * Gives read access to a template's taskParams only; id has no accessor.
 */
package com.syviren.model;

/**
 * A concentrator parameter template.
 */
public class AmrParamTemp {
    private String id;
    private String taskParams;

    public String getTaskParams() {
        return taskParams;
    }
}
