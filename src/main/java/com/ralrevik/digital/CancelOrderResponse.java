package com.ralrevik.digital;

/**
 * Result of CancelOrderAPI, carrying the same three fields as the other order responses.
 * ControlCode is a boxed Integer and stays null if never set.
 */
public class CancelOrderResponse {

    /**
     * Unboxing this without a null check throws NullPointerException.
     */
    private Integer ControlCode;
    private String ControlStatus;
    private String ControlMessage;

    /**
     *
     * @return
     * The ControlCode
     */
    public Integer getControlCode() {
        return ControlCode;
    }

    /**
     *
     * @param ControlCode
     * The ControlCode
     */
    public void setControlCode(Integer ControlCode) {
        this.ControlCode = ControlCode;
    }

    /**
     *
     * @return
     * The ControlStatus
     */
    public String getControlStatus() {
        return ControlStatus;
    }

    /**
     *
     * @param ControlStatus
     * The ControlStatus
     */
    public void setControlStatus(String ControlStatus) {
        this.ControlStatus = ControlStatus;
    }

    /**
     *
     * @return
     * The ControlMessage
     */
    public String getControlMessage() {
        return ControlMessage;
    }

    /**
     *
     * @param ControlMessage
     * The ControlMessage
     */
    public void setControlMessage(String ControlMessage) {
        this.ControlMessage = ControlMessage;
    }

}
