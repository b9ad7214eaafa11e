package com.ralrevik.order;

/**
 * A placed order as the server answers it, and how its payment went.
 */
public class OrderResult {
    public String orderId;
    public String entityId;
    public String incrementId;
    public String paymentTransactionId;
    public String confirmId;
    public String reference;
    public String redirectUrl;
    public String payUrl;
    public String cancelUrl;
    public PaymentMethod paymentMethod;
    public int orderType;
    public int status;
    public int resultState;
    public int unlockWalletCode;
}
