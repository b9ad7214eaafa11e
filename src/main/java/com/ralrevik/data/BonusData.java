/*
 * Holds one bonus record and its campaign as plain strings, plus an expiry flag. The outer fields
 * are read and written through getters and setters.
 */
package com.ralrevik.data;

public class BonusData {
	
	private String sID;
	private String sCampaignID;
	/**
	 * All amounts and dates are kept as strings, so any arithmetic or date comparison is left to
	 * the caller.
	 */
	private String sOriginalValue;
	private String sCurrentValue;
	private String sExpiryDate;
	private String sCustomerID;
	private String sDeductedAmount;
	private String sStatus;
	
	private Campaign campaign;
	/**
	 * This is a stored flag set through setExpired. Nothing here derives it from sExpiryDate.
	 */
	private boolean isExpired;

	public String getsID() {
		return sID;
	}

	public void setsID(String sID) {
		this.sID = sID;
	}

	public String getsCampaignID() {
		return sCampaignID;
	}

	public void setsCampaignID(String sCampaignID) {
		this.sCampaignID = sCampaignID;
	}

	public String getsOriginalValue() {
		return sOriginalValue;
	}

	public void setsOriginalValue(String sOriginalValue) {
		this.sOriginalValue = sOriginalValue;
	}

	public String getsCurrentValue() {
		return sCurrentValue;
	}

	public void setsCurrentValue(String sCurrentValue) {
		this.sCurrentValue = sCurrentValue;
	}

	public String getsExpiryDate() {
		return sExpiryDate;
	}

	public void setsExpiryDate(String sExpiryDate) {
		this.sExpiryDate = sExpiryDate;
	}

	public String getsCustomerID() {
		return sCustomerID;
	}

	public void setsCustomerID(String sCustomerID) {
		this.sCustomerID = sCustomerID;
	}

	public String getsDeductedAmount() {
		return sDeductedAmount;
	}

	public void setsDeductedAmount(String sDeductedAmount) {
		this.sDeductedAmount = sDeductedAmount;
	}

	public String getsStatus() {
		return sStatus;
	}

	public void setsStatus(String sStatus) {
		this.sStatus = sStatus;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean expired) {
		isExpired = expired;
	}




	/**
	 * Campaign details attached to a bonus. Unlike the outer class, its fields are public and are
	 * set directly.
	 */
	public static class Campaign {
		public String sID;
		public String sStartDate;
		public String sEndDate;
		public String sAmount;
		public String sDescription;
		public String sExpiryDate;
		public String sCampaignType;
		public String sUnclaimedAmount;
	}
	
}
