package com.ralrevik.digital;

/**
 * One line of PlaceOrderRequest.OrderDetails.
 */
public class OrderDetail {

    /**
     * Price is a String while Quantity is a boxed Integer. This class does no conversion or
     * rounding between them.
     */
    private String UnitPrice;
    private String ProductCode;
    private Integer Quantity;

    /**
     * The no-arg constructor leaves all three fields null.
     */
    public OrderDetail() {
    }

    /**
     * 
     * @param UnitPrice
     * @param ProductCode
     * @param Quantity
     */
    public OrderDetail(String UnitPrice, String ProductCode, Integer Quantity) {
        this.UnitPrice = UnitPrice;
        this.ProductCode = ProductCode;
        this.Quantity = Quantity;
    }

    /**
     * 
     * @return
     *     The UnitPrice
     */
    public String getUnitPrice() {
        return UnitPrice;
    }

    /**
     * 
     * @param UnitPrice
     *     The UnitPrice
     */
    public void setUnitPrice(String UnitPrice) {
        this.UnitPrice = UnitPrice;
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
