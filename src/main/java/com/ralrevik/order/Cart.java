package com.ralrevik.order;

import com.ralrevik.data.ProductDetailData;

import java.util.ArrayList;

/**
 * The cart as the server totals it: its amounts and currency codes as the server sends them (as
 * text), and the products in it.
 */
public class Cart {
    public String subTotal;
    public String baseSubTotal;
    public String subTotalWithDiscount;
    public String baseTotalWithDiscount;
    public String grandTotal;
    public String baseGrandTotal;
    public String total;
    public String tax;
    public String shippingAmount;
    public String shippingFee;
    public String discountAmount;
    public String discountName;
    public String appliedAmount;
    public String balance;
    public String couponCode;
    public String promoCode;
    public String promoDiscount;
    public String promoTips;
    public String referralTotal;
    public String referralUse;
    public String currency;
    public String currencyCode;
    public String currencySymbol;
    public String quoteCurrencyCode;
    public String baseCurrencyCode;
    public String storeCurrencyCode;
    public String globalCurrencyCode;
    public ArrayList<ProductDetailData> items;

    /**
     * A snapshot for the order being placed: the amounts are copied, and the product list is a
     * new list holding the same products, so later changes to the cart's list leave it alone.
     */
    public Cart copy() {
        Cart cart = new Cart();
        cart.subTotal = subTotal;
        cart.baseSubTotal = baseSubTotal;
        cart.subTotalWithDiscount = subTotalWithDiscount;
        cart.baseTotalWithDiscount = baseTotalWithDiscount;
        cart.grandTotal = grandTotal;
        cart.baseGrandTotal = baseGrandTotal;
        cart.total = total;
        cart.tax = tax;
        cart.shippingAmount = shippingAmount;
        cart.shippingFee = shippingFee;
        cart.discountAmount = discountAmount;
        cart.discountName = discountName;
        cart.appliedAmount = appliedAmount;
        cart.balance = balance;
        cart.couponCode = couponCode;
        cart.promoCode = promoCode;
        cart.promoDiscount = promoDiscount;
        cart.promoTips = promoTips;
        cart.referralTotal = referralTotal;
        cart.referralUse = referralUse;
        cart.currency = currency;
        cart.currencyCode = currencyCode;
        cart.currencySymbol = currencySymbol;
        cart.quoteCurrencyCode = quoteCurrencyCode;
        cart.baseCurrencyCode = baseCurrencyCode;
        cart.storeCurrencyCode = storeCurrencyCode;
        cart.globalCurrencyCode = globalCurrencyCode;
        if (items != null) {
            cart.items = new ArrayList<ProductDetailData>(items);
        }
        return cart;
    }
}
