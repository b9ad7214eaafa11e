package com.ralrevik.order;

/**
 * A way to pay that the server offers: its ids and channel, the names shown for it, its payment
 * pages, and whether the user has chosen it in the list.
 */
public class PaymentMethod {
    public int id;
    public int channel;
    public String name;
    public String title;
    public String currency;
    public String url;
    public String webUrl;
    public boolean selected;
}
