/*
 * Comparator over the long lUpdateAt field of TransactionItemData.
 */
package com.ralrevik.data;

import java.util.Comparator;

/**
 * Orders transactions by update time, newest first.
 */
public class TransComparator implements Comparator<TransactionItemData>
{
	public TransComparator()
    {}
    
    public int compare(TransactionItemData trans0, TransactionItemData trans1)
    {
    	// Compares explicitly instead of subtracting the longs, since a difference of two longs
    	// can overflow; for 200 and 100 this returns -1, so 200 sorts first.
    	if(trans0.lUpdateAt>trans1.lUpdateAt)
        {
            return -1;
        }
    	else if(trans0.lUpdateAt<trans1.lUpdateAt)
        {
            return 1;
        }
    	return 0;
    }
}
