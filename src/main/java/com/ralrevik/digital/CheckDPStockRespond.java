/*
 * Response from the stock check: per-product DataList entries plus a control code, status and
 * message giving the outcome of the call. The fields carry no annotations, so a converter that
 * maps by field name needs JSON keys with exactly this capitalisation.
 */
package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

public class CheckDPStockRespond {

    /**
     * Starts as an empty list, but the setter and the four-argument constructor store whatever
     * list they receive, null included.
     */
    private List<DataList> DataList = new ArrayList<DataList>();
    /**
     * A boxed Integer that stays null when not supplied, so comparing it with an int unboxes it
     * and throws NullPointerException in that case.
     */
    private Integer ControlCode;
    private String ControlStatus;
    private String ControlMessage;

    public CheckDPStockRespond() {
    }

    /**
     * 
     * @param DataList
     * @param ControlCode
     * @param ControlStatus
     * @param ControlMessage
     */
    public CheckDPStockRespond(List<DataList> DataList, Integer ControlCode, String ControlStatus, String ControlMessage) {
        // Keeps the given list object, not a copy.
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
    public List<DataList> getDataList() {
        // Returns the stored list itself, so changes made by the caller alter this response.
        return DataList;
    }

    /**
     * 
     * @param DataList
     *     The DataList
     */
    public void setDataList(List<DataList> DataList) {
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
