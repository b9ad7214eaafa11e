package com.ralrevik.digital;

/**
 * Request for GetDPStockAPI with one product code and one merchant. Only the two-argument
 * constructor exists, and MerchantID is boxed, so null may be passed.
 */
public class GetDPStockRQ {

    private String ProductCode;
    private Integer MerchantID;

    /**
     * 
     * @param ProductCode
     * @param MerchantID
     */
    public GetDPStockRQ(String ProductCode, Integer MerchantID) {
        this.ProductCode = ProductCode;
        this.MerchantID = MerchantID;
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

}
