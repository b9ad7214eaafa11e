package com.ralrevik.digital;

/**
 * Response of GetDPStockAPI. Only the four-argument constructor is declared, so every instance
 * needs all four values up front.
 */
public class GetDPStockRP {
    /**
     * The getter and setter names follow this field name exactly, so keep them in step if it is
     * renamed. It is boxed and may be null.
     */
    private Integer StocktUnits;
    private String ControlStatus;
    /**
     * Also boxed, so check it for null before comparing it as a number.
     */
    private Integer ControlCode;
    private String ControlMessage;

    /**
     * 
     * @param StocktUnits
     * @param ControlStatus
     * @param ControlCode
     * @param ControlMessage
     */
    public GetDPStockRP(Integer StocktUnits, String ControlStatus, Integer ControlCode, String ControlMessage) {
        this.StocktUnits = StocktUnits;
        this.ControlStatus = ControlStatus;
        this.ControlCode = ControlCode;
        this.ControlMessage = ControlMessage;
    }

    /**
     * 
     * @return
     *     The StocktUnits
     */
    public Integer getStocktUnits() {
        return StocktUnits;
    }

    /**
     * 
     * @param StocktUnits
     *     The StocktUnits
     */
    public void setStocktUnits(Integer StocktUnits) {
        this.StocktUnits = StocktUnits;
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
