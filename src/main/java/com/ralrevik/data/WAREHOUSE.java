/*
 * Serializable bean for a warehouse location, with private uppercase string fields reached only
 * through a getter and setter for each, plus a separate distance value. Every location value,
 * quantity and coordinates included, is a String, so numeric use needs parsing by the caller.
 */
package com.ralrevik.data;

import java.io.Serializable;

public class WAREHOUSE implements Serializable
{
	private String QTY;
	private String CITY;
	private String REGION;
	private String TYPE;
	private String CONTACT_NAME;
	private String COUNTRY;
	private String STREET;
	private String CONTACT_PHONE;
	private String LOC_NAME;
	private String IS_CENTRAL;
	private String CONTACT_EMAIL;
	private String LOCATION_X;
	private String LOCATION_Y;
	private String ID;
	/**
	 * The only numeric field; nothing in this class computes it, it is set from outside through
	 * setDistance and stays 0.0 until then.
	 */
	private double distance;

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public double getDistance()
	{
		return this.distance;
	}


	public String getCONTACT_NAME()
	{
		return this.CONTACT_NAME;
	}

	public void setCONTACT_NAME(String CONTACT_NAME)
	{
		this.CONTACT_NAME = CONTACT_NAME;
	}

	public String getCOUNTRY()
	{
		return this.COUNTRY;
	}

	public void setCOUNTRY(String COUNTRY)
	{
		this.COUNTRY = COUNTRY;
	}

	public String getSTREET()
	{
		return this.STREET;
	}

	public void setSTREET(String STREET)
	{
		this.STREET = STREET;
	}

	public String getCONTACT_PHONE()
	{
		return this.CONTACT_PHONE;
	}

	public void setCONTACT_PHONE(String CONTACT_PHONE)
	{
		this.CONTACT_PHONE = CONTACT_PHONE;
	}


	public String getLOC_NAME()
	{
		return this.LOC_NAME;
	}

	public void setLOC_NAME(String LOC_NAME)
	{
		this.LOC_NAME = LOC_NAME;
	}


	/**
	 * IS_CENTRAL is a string, not a boolean, so tests on it compare text.
	 */
	public String getIS_CENTRAL()
	{
		return this.IS_CENTRAL;
	}

	public void setIS_CENTRAL(String IS_CENTRAL)
	{
		this.IS_CENTRAL = IS_CENTRAL;
	}

	public String getCONTACT_EMAIL()
	{
		return this.CONTACT_EMAIL;
	}

	public void setCONTACT_EMAIL(String CONTACT_EMAIL)
	{
		this.CONTACT_EMAIL = CONTACT_EMAIL;
	}

	/**
	 * Coordinates are strings, so measuring with them needs a parse first, which throws
	 * NumberFormatException on non-numeric text.
	 */
	public String getLOCATION_X()
	{
		return this.LOCATION_X;
	}

	public void setLOCATION_X(String LOCATION_X)
	{
		this.LOCATION_X = LOCATION_X;
	}

	public String getLOCATION_Y()
	{
		return this.LOCATION_Y;
	}

	public void setLOCATION_Y(String LOCATION_Y)
	{
		this.LOCATION_Y = LOCATION_Y;
	}
	public String getID()
	{
		return this.ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}


	/**
	 * QTY is also a string; a caller summing stock must parse it.
	 */
	public String getQTY()
	{
		return this.QTY;
	}

	public void setQTY(String QTY)
	{
		this.QTY = QTY;
	}

	public String getCITY()
	{
		return this.CITY;
	}

	public void setCITY(String CITY)
	{
		this.CITY = CITY;
	}

	public String getREGION()
	{
		return this.REGION;
	}

	public void setREGION(String REGION)
	{
		this.REGION = REGION;
	}

	public String getTYPE()
	{
		return this.TYPE;
	}

	public void setTYPE(String TYPE)
	{
		this.TYPE = TYPE;
	}

}
