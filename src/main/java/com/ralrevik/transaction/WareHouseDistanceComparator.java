/*
 * Orders WareHouseInfo entries by ascending distance, so sorting puts the nearest first.
 */
package com.ralrevik.transaction;

import com.ralrevik.data.WareHouseInfo;

import java.util.Comparator;

public class WareHouseDistanceComparator implements Comparator<WareHouseInfo>
{
	public int compare(WareHouseInfo lhs, WareHouseInfo rhs) 
	{
        return compareDistance(lhs, rhs);
    }

    public int compareDistance(WareHouseInfo lhs, WareHouseInfo rhs) 
    {
    	// Returns 1, -1 or 0 from two comparisons; equal distances give 0, so the sort keeps their
    	// relative order.
    	if(lhs.distance > rhs.distance)
    	{
    		return 1;
    	}
    	else if(lhs.distance < rhs.distance)
    	{
    		return -1;
    	}
    	else
    	{
    		return 0;
    	}
    }
}
