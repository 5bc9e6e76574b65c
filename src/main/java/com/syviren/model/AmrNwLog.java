/*
 * Describes one logged step of a concentrator's networking, set field by field and never read back
 * through this class: conId and times, the step number and its time, execLink, frameDetail,
 * nwDetail, important and opResult.
 */
package com.syviren.model;

import java.util.Date;

/**
 * One step of a concentrator's networking.
 */
public class AmrNwLog {
    private String conId;
    private Short times;
    /**
     * Short, so step numbers must stay within 32767.
     */
    private Short execStep;
    private Date execTime;
    private String execLink;
    private String frameDetail;
    private String nwDetail;
    /**
     * important is a String, not a boolean; its values are not checked here.
     */
    private String important;
    private String opResult;

    public void setConId(String conId) {
        this.conId = conId;
    }

    public void setTimes(Short times) {
        this.times = times;
    }

    public void setExecStep(Short execStep) {
        this.execStep = execStep;
    }

    public void setExecTime(Date execTime) {
        this.execTime = execTime;
    }

    public void setExecLink(String execLink) {
        this.execLink = execLink;
    }

    public void setFrameDetail(String frameDetail) {
        this.frameDetail = frameDetail;
    }

    public void setNwDetail(String nwDetail) {
        this.nwDetail = nwDetail;
    }

    public void setImportant(String important) {
        this.important = important;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }
}
