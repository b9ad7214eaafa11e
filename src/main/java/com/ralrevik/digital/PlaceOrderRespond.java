package com.ralrevik.digital;

/**
 * Outcome of placing an order, holding only a control code, status and message with plain
 * accessors.
 */
public class PlaceOrderRespond {

    /**
     * ControlCode is boxed and stays null when not supplied, so a caller should check it before
     * comparing it with an int.
     */
    private Integer ControlCode;
    private String ControlStatus;
    private String ControlMessage;

    /**
     * The empty constructor lets a converter build the object first and set the fields afterwards.
     */
    public PlaceOrderRespond() {
    }

    /**
     * 
     * @param ControlCode
     * @param ControlStatus
     * @param ControlMessage
     */
    public PlaceOrderRespond(Integer ControlCode, String ControlStatus, String ControlMessage) {
        this.ControlCode = ControlCode;
        this.ControlStatus = ControlStatus;
        this.ControlMessage = ControlMessage;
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
