/*
 * Holds a clock synchronisation plan's code, operator, IP and MAC as strings, with getters for the
 * operator, IP and MAC.
 */
package com.syviren.model;

/**
 * A clock synchronisation plan.
 */
public class AmrSync {
    private String code;
    private String coperator;
    private String ip;
    private String mac;

    public String getCoperator() {
        return coperator;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
