/*
 * Request body for ReleaseStockAPI naming a merchant, the products and quantities to release, and
 * a ReservedBy value; its product list has the same shape as the one in CheckDPStockRequest.
 */
package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

public class ReleaseStockRequest {

    /**
     * MerchantID and ReservedBy are boxed Integers, so either stays null unless set, unlike the
     * int MerchantID in CheckDPStockRequest.
     */
    private Integer MerchantID;
    /**
     * Empty by default; the three-argument constructor and setProducts keep the caller's list
     * itself, so later edits to it change this request.
     */
    private List<Product> Products = new ArrayList<Product>();
    private Integer ReservedBy;

    public ReleaseStockRequest() {
    }

    /**
     * 
     * @param MerchantID
     * @param Products
     * @param ReservedBy
     */
    public ReleaseStockRequest(Integer MerchantID, List<Product> Products, Integer ReservedBy) {
        this.MerchantID = MerchantID;
        this.Products = Products;
        this.ReservedBy = ReservedBy;
    }

    /**
     * 
     * @return
     *     The ReservedBy
     */
    public Integer getReservedBy() {
        return ReservedBy;
    }

    /**
     * 
     * @param ReservedBy
     *     The ReservedBy
     */
    public void setReservedBy(Integer ReservedBy) {
        this.ReservedBy = ReservedBy;
    }

    /**
     * 
     * @return
     *     The MerchantID
     */
    public Integer getMerchantID() {
        return MerchantID;
    }

    /**
     * 
     * @param MerchantID
     *     The MerchantID
     */
    public void setMerchantID(Integer MerchantID) {
        this.MerchantID = MerchantID;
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
