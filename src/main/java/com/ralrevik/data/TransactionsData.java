package com.ralrevik.data;

import com.google.a.a.c_2;

import java.util.List;

public class TransactionsData {
	
    @c_2(a = "transactions")
	public List<TransactionItemData> items;
    @c_2(a = "total_spent")
    public double dTotalSpent;
    @c_2(a = "monthly_spent")
    public double dThisMonth;
    
	/**
	 * These start as empty strings, whereas the same fields in TransactionItemData start null.
	 */
	public String currency_symbol = "";
	public String currency_code = "";
}
