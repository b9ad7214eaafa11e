package com.ralrevik.digital;

/**
 * Per-product stock entry inside CheckDPStockRespond. All numbers are boxed Integers, so any of
 * them can be null.
 */
public class DataList {

    private String ProductCode;
    private Integer Quantity;
    private String productCode;
    /**
     * requestUnits and availableUnits are set independently. Nothing here checks that available
     * covers requested, so 3 requested and 1 available is kept as is.
     */
    private Integer requestUnits;
    private Integer availableUnits;

    /**
     * Leaves every field null until a setter runs.
     */
    public DataList() {
    }

    /**
     * 
     * @param ProductCode
     * @param Quantity
     * @param requestUnits
     * @param availableUnits
     */
    public DataList(String ProductCode, Integer Quantity, Integer requestUnits, Integer availableUnits) {
        this.ProductCode = ProductCode;
        this.Quantity = Quantity;
        this.productCode = ProductCode;
        this.requestUnits = requestUnits;
        this.availableUnits = availableUnits;
    }

    /**
     * 
     * @return
     *     The ProductCode
     */
    public String getProductCode() {
        return ProductCode;
    }

    /**
     * 
     * @param ProductCode
     *     The ProductCode
     */
    public void setProductCode(String ProductCode) {
        this.ProductCode = ProductCode;
    }

    /**
     * 
     * @return
     *     The Quantity
     */
    public Integer getQuantity() {
        return Quantity;
    }

    /**
     * 
     * @param Quantity
     *     The Quantity
     */
    public void setQuantity(Integer Quantity) {
        this.Quantity = Quantity;
    }

    /**
     * 
     * @return
     *     The requestUnits
     */
    public Integer getRequestUnits() {
        return requestUnits;
    }

    /**
     * 
     * @param requestUnits
     *     The requestUnits
     */
    public void setRequestUnits(Integer requestUnits) {
        this.requestUnits = requestUnits;
    }

    /**
     * 
     * @return
     *     The availableUnits
     */
    public Integer getAvailableUnits() {
        return availableUnits;
    }

    /**
     * 
     * @param availableUnits
     *     The availableUnits
     */
    public void setAvailableUnits(Integer availableUnits) {
        this.availableUnits = availableUnits;
    }

}
