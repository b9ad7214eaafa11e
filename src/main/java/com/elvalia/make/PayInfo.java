/*
 * Plain holder for one order: id, title, amount, currency, description and item list, filled
 * through setters and handed to PayHelper.startPayment. The amount is kept as text, so no parsing
 * or rounding happens here.
 */
package com.elvalia.make;

import com.elvalia.netipay.PayItem;

import java.util.ArrayList;

public class PayInfo {
    private String orderId;
    private String title;
    private String amount;
    private String currency;
    private String description;
    /**
     * Stays null until setItems; the setter keeps the caller's list itself, so later changes to it
     * show through.
     */
    private ArrayList<PayItem> items = null;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setItems(ArrayList<PayItem> items) {
        this.items = items;
    }

    public ArrayList<PayItem> getItems() {
        return items;
    }

    public void setTitle(String title) { this.title = title;}

    public String getTitle() { return title;}

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() { return currency; }

    public void setDescription(String description) { this.description = description; }

    public String getDescription() { return description; }



}
