/*
 * Transaction list with spending totals; the currency fields start empty and keep that value
 * unless JSON keys with the same names fill them.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionsData {
	
    @SerializedName("transactions")
	public List<TransactionItemData> items;
    @SerializedName("total_spent")
    public double dTotalSpent;
    @SerializedName("monthly_spent")
    public double dThisMonth;
    
	public String currency_symbol = "";
	public String currency_code = "";
}
