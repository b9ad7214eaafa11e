package com.ralrevik.transaction;

/**
 * An amount converted into another currency, as the rate service answers it.
 */
public class ExchangeRate
{
	public String amount;
	public String currency;
}
