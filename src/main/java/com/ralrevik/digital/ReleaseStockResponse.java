/*
 * Holds the reply to a stock release: a list of DataList entries plus a numeric control code, a
 * status string and a message, each read and replaced through plain getters and setters.
 */
package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

public class ReleaseStockResponse {

    /**
     * Starts as an empty list so a default-built object never returns null here; the full
     * constructor or the setter may still store null.
     */
    private java.util.List<DataList> DataList = new ArrayList<DataList>();
    /**
     * Boxed, so it stays null until set.
     */
    private Integer ControlCode;
    private String ControlStatus;
    private String ControlMessage;

    public ReleaseStockResponse() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getDataList.
     */
    public ReleaseStockResponse(java.util.List<DataList> DataList, Integer ControlCode, String ControlStatus, String ControlMessage) {
        this.DataList = DataList;
        this.ControlCode = ControlCode;
        this.ControlStatus = ControlStatus;
        this.ControlMessage = ControlMessage;
    }

    /**
     * 
     * @return
     *     The DataList
     */
    public java.util.List<DataList> getDataList() {
        // Returns the live list, so adding to it changes this object.
        return DataList;
    }

    /**
     * 
     * @param DataList
     *     The DataList
     */
    public void setDataList(java.util.List<DataList> DataList) {
        this.DataList = DataList;
    }

    /**
     * 
     * @return
     *     The ControlCode
     */
    public Integer getControlCode() {
        return ControlCode;
    }

    /**
     * 
     * @param ControlCode
     *     The ControlCode
     */
    public void setControlCode(Integer ControlCode) {
        this.ControlCode = ControlCode;
    }

    /**
     * 
     * @return
     *     The ControlStatus
     */
    public String getControlStatus() {
        return ControlStatus;
    }

    /**
     * 
     * @param ControlStatus
     *     The ControlStatus
     */
    public void setControlStatus(String ControlStatus) {
        this.ControlStatus = ControlStatus;
    }

    /**
     * 
     * @return
     *     The ControlMessage
     */
    public String getControlMessage() {
        return ControlMessage;
    }

    /**
     * 
     * @param ControlMessage
     *     The ControlMessage
     */
    public void setControlMessage(String ControlMessage) {
        this.ControlMessage = ControlMessage;
    }

}
