/*
 * Models one order parsed from JSON, with a nested product type for its line items; fields with
 * SerializedName bind to renamed keys, while the rest match by field name or are filled by other
 * code, and isDiscounted reads the discount amount.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionItemData {
	
	public static class TransactionItemProduct
	{
		public String sPlatform;
        public int iProductId;
        public String sType;
        public int ShippingQuantity;
        public String sCDKey;
        public int iCount;
		public double dPrice;
		public String sTax;
		public String sName;
		public String SKU;
		public String sPriceIncTax;
		public String sDigitalCode;
	}
    
    @SerializedName("entity_id")
    public String sEntitysId;
    @SerializedName("increment_id")
    public String sTransationsId;
    @SerializedName("updated_at")
    public String sUpdateAt;
    public String sDelivery;
    public String sPayment;
    /**
     * Numeric form of the update time, taken from the dateupdate key; TransComparator sorts on
     * this, not on sUpdateAt.
     */
    @SerializedName("dateupdate")
    public long lUpdateAt;
    public double dDiscountAmount;
    @SerializedName("grand_total")
    public double dTotal;
    public double dTax;
    public double dShipping;
    public double dSubtotal;
    public String sAddress;
    @SerializedName("is_virtual")
    public int isVirtual;
    
    @SerializedName("status")
    public String sStatus;
    @SerializedName("state")
    public String sState;
    
    public String sStore;
    public String sBarcode;
    public String sBarcodeImage;
    public String sCustomerEmail;
    public int hasDigitalCodeProduct;
    public List<TransactionItemProduct> products;
    
    public boolean bFullData;
    public boolean bPickup;
    
	@SerializedName("order_items")
	public List<Order_items> order_items;
	
	
	@SerializedName("currency_symbol")
	public String currency_symbol;
	@SerializedName("currency_code")
	public String currency_code;

	/**
	 * True only when dDiscountAmount is below -0.01, so a discount is expected as a negative
	 * number: -5.00 gives true, while 0, -0.005 or any positive value gives false.
	 */
	public boolean isDiscounted() {
		if (dDiscountAmount < -0.01)
			return true;
		return false;
	}
}
