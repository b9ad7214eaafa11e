/*
 * Request body listing product codes and quantities to check, sent through CheckDPStockAPI.
 */
package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

public class CheckDPStockRequest {

    /**
     * Starts as an empty list, so a request built with the no-argument constructor has no null
     * products; the constructors and setter store the caller's list itself, so later changes to
     * that list show up here.
     */
    private List<Product> Products = new ArrayList<Product>();
    /**
     * A primitive int, so a request built without a merchant carries 0.
     */
    private int MerchantID;

    public CheckDPStockRequest() {
    }

    /**
     * 
     * @param Products
     */
    public CheckDPStockRequest(List<Product> Products) {
        this.Products = Products;
    }
    
    public CheckDPStockRequest(List<Product> Products, int MerchantID) {
        this.Products = Products;
        this.MerchantID = MerchantID;
    }        

    /**
     * 
     * @return
     *     The MerchantID
     */
    public int getMerchantID() {
        return MerchantID;
    }

    /**
     * 
     * @param merchantID
     *     The MerchantID
     */
    public void setMerchantID(int merchantID) {
        this.MerchantID = merchantID;
    } 
    
    /**
     * 
     * @return
     *     The Products
     */
    public List<Product> getProducts() {
        return Products;
    }

    /**
     * 
     * @param Products
     *     The Products
     */
    public void setProducts(List<Product> Products) {
        this.Products = Products;
    } 
}
