/*
 * Records a meter that a concentrator's networking registered: conId, times, deviceId, deviceNum,
 * conPoint, nodeLevel and refreshTime, all of them set-only.
 */
package com.syviren.model;

import java.util.Date;

/**
 * A meter that a concentrator's networking registered, with its point.
 */
public class AmrNwDevice {
    private String conId;
    private String deviceId;
    private Short times;
    private String deviceNum;
    /**
     * conPoint is a Short while AmDeviceMapper.selectMaxPoint returns an Integer; narrowing one to
     * the other wraps values above 32767.
     */
    private Short conPoint;
    private Short nodeLevel;
    private Date refreshTime;

    public void setConId(String conId) {
        this.conId = conId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimes(Short times) {
        this.times = times;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public void setConPoint(Short conPoint) {
        this.conPoint = conPoint;
    }

    public void setNodeLevel(Short nodeLevel) {
        this.nodeLevel = nodeLevel;
    }

    public void setRefreshTime(Date refreshTime) {
        this.refreshTime = refreshTime;
    }
}
