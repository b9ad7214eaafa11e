package com.ralrevik.digital;

/**
 * Product code and quantity pair shared by CheckDPStockRequest and ReleaseStockRequest. Quantity
 * is boxed, so it may be null, and nothing here limits it to positive values.
 */
public class Product {

    private String ProductCode;
    private Integer Quantity;

    public Product() {
    }

    /**
     * 
     * @param ProductCode
     * @param Quantity
     */
    public Product(String ProductCode, Integer Quantity) {
        this.ProductCode = ProductCode;
        this.Quantity = Quantity;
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

}
