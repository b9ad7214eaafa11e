/*
 * Carries a reservation request to the Reserve endpoint: a merchant ID, a ReservedBy ID and the
 * list of Product entries, set through the three-argument constructor or the setters.
 */
package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

public class ReserveRequest {

    /**
     * Defaults to an empty list so a request built with the no-arg constructor has a non-null
     * Products list.
     */
    private List<Product> Products = new ArrayList<Product>();
    private Integer MerchantID;

    private Integer ReservedBy;

    public ReserveRequest() {
    }

    /**
     * Arguments come in a different order from the field declarations; the list is stored as
     * given, not copied, and may be null.
     */
    public ReserveRequest(Integer MerchantID, List<Product> Products, Integer ReservedBy) {
        this.MerchantID = MerchantID;
        this.Products = Products;
        this.ReservedBy = ReservedBy;
    }
    /**
     *
     * @return
     * The ReservedBy
     */
    public Integer getReservedBy() {
        return ReservedBy;
    }

    /**
     *
     * @param ReservedBy
     * The ReservedBy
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
