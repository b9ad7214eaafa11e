package com.ralrevik.digital;

import java.util.ArrayList;
import java.util.List;

/**
 * Order sent through PlaceOrderAPI. Every scalar here, including Amount and MerchantId, is a
 * String.
 */
public class PlaceOrderRequest {

    private String ID;
    private String TransactionID;
    /**
     * This is spelled MerchantId and typed String here, whereas the stock requests use an int or
     * Integer named MerchantID.
     */
    private String MerchantId;
    private String CustomerID;
    private String Email;
    private String FullName;
    private String Mobile;
    private String GatewayID;
    private String GatewayName;
    private String CurrencyCode;
    /**
     * Set independently of OrderDetails and never derived here from UnitPrice times Quantity. For
     * example, two lines at "5.00" do not make it "10.00".
     */
    private String Amount;
    /**
     * Starts empty. The full constructor and setOrderDetails replace it with the given list
     * itself, so it may become null and later edits to the caller's list show here.
     */
    private List<OrderDetail> OrderDetails = new ArrayList<OrderDetail>();
    /**
     * Free text; this class accepts any value.
     */
    private String Status;

    /**
     * The no-arg constructor leaves every field null except OrderDetails, which starts as an empty
     * list.
     */
    public PlaceOrderRequest() {
    }

    /**
     * 
     * @param ID
     * @param CurrencyCode
     * @param TransactionID
     * @param MerchantId
     * @param GatewayName
     * @param CustomerID
     * @param Mobile
     * @param OrderDetails
     * @param Status
     * @param FullName
     * @param Amount
     * @param GatewayID
     * @param Email
     */
    public PlaceOrderRequest(String ID, String TransactionID, String MerchantId, String CustomerID, String Email, String FullName, String Mobile, String GatewayID, String GatewayName, String CurrencyCode, String Amount, List<OrderDetail> OrderDetails, String Status) {
        // Twelve of the thirteen arguments are Strings, so swapping two of them, for example Email
        // and FullName, still compiles. Match the declared parameter order.
        this.ID = ID;
        this.TransactionID = TransactionID;
        this.MerchantId = MerchantId;
        this.CustomerID = CustomerID;
        this.Email = Email;
        this.FullName = FullName;
        this.Mobile = Mobile;
        this.GatewayID = GatewayID;
        this.GatewayName = GatewayName;
        this.CurrencyCode = CurrencyCode;
        this.Amount = Amount;
        this.OrderDetails = OrderDetails;
        this.Status = Status;
    }

    /**
     * 
     * @return
     *     The ID
     */
    public String getID() {
        return ID;
    }

    /**
     * 
     * @param ID
     *     The ID
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * 
     * @return
     *     The TransactionID
     */
    public String getTransactionID() {
        return TransactionID;
    }

    /**
     * 
     * @param TransactionID
     *     The TransactionID
     */
    public void setTransactionID(String TransactionID) {
        this.TransactionID = TransactionID;
    }

    /**
     * 
     * @return
     *     The MerchantId
     */
    public String getMerchantId() {
        return MerchantId;
    }

    /**
     * 
     * @param MerchantId
     *     The MerchantId
     */
    public void setMerchantId(String MerchantId) {
        this.MerchantId = MerchantId;
    }

    /**
     * 
     * @return
     *     The CustomerID
     */
    public String getCustomerID() {
        return CustomerID;
    }

    /**
     * 
     * @param CustomerID
     *     The CustomerID
     */
    public void setCustomerID(String CustomerID) {
        this.CustomerID = CustomerID;
    }

    /**
     * 
     * @return
     *     The Email
     */
    public String getEmail() {
        return Email;
    }

    /**
     * 
     * @param Email
     *     The Email
     */
    public void setEmail(String Email) {
        this.Email = Email;
    }

    /**
     * 
     * @return
     *     The FullName
     */
    public String getFullName() {
        return FullName;
    }

    /**
     * 
     * @param FullName
     *     The FullName
     */
    public void setFullName(String FullName) {
        this.FullName = FullName;
    }

    /**
     * 
     * @return
     *     The Mobile
     */
    public String getMobile() {
        return Mobile;
    }

    /**
     * 
     * @param Mobile
     *     The Mobile
     */
    public void setMobile(String Mobile) {
        this.Mobile = Mobile;
    }

    /**
     * 
     * @return
     *     The GatewayID
     */
    public String getGatewayID() {
        return GatewayID;
    }

    /**
     * 
     * @param GatewayID
     *     The GatewayID
     */
    public void setGatewayID(String GatewayID) {
        this.GatewayID = GatewayID;
    }

    /**
     * 
     * @return
     *     The GatewayName
     */
    public String getGatewayName() {
        return GatewayName;
    }

    /**
     * 
     * @param GatewayName
     *     The GatewayName
     */
    public void setGatewayName(String GatewayName) {
        this.GatewayName = GatewayName;
    }

    /**
     * 
     * @return
     *     The CurrencyCode
     */
    public String getCurrencyCode() {
        return CurrencyCode;
    }

    /**
     * 
     * @param CurrencyCode
     *     The CurrencyCode
     */
    public void setCurrencyCode(String CurrencyCode) {
        this.CurrencyCode = CurrencyCode;
    }

    /**
     * 
     * @return
     *     The Amount
     */
    public String getAmount() {
        return Amount;
    }

    /**
     * 
     * @param Amount
     *     The Amount
     */
    public void setAmount(String Amount) {
        this.Amount = Amount;
    }

    /**
     * 
     * @return
     *     The OrderDetails
     */
    public List<OrderDetail> getOrderDetails() {
        // Returns the list itself, so additions through it change this request.
        return OrderDetails;
    }

    /**
     * 
     * @param OrderDetails
     *     The OrderDetails
     */
    public void setOrderDetails(List<OrderDetail> OrderDetails) {
        this.OrderDetails = OrderDetails;
    }

    /**
     * 
     * @return
     *     The Status
     */
    public String getStatus() {
        return Status;
    }

    /**
     * 
     * @param Status
     *     The Status
     */
    public void setStatus(String Status) {
        this.Status = Status;
    }

}
