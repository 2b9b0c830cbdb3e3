/*
 * One record of an IC card's transaction log, exposed only through getters; the class has no
 * setters and no constructor that takes values. Dates, times, codes and the two transaction
 * amounts are text, while the log number is an int and the before and after amounts are longs.
 */
package com.mibelor.bean;

/**
 * IC卡交易明细: one record of the card's transaction log.
 */
public class ICTradeDetail {
	private String tradeNo;
	private String authorizedAmount;
	private String otherAmount;
	private String transCurrCode;
	private String tradeDate;
	private String tradeTime;
	private String transType;
	private String countryCode;
	private String merchName;
	private int transNo;
	private long beforeAmount;
	private long afterAmount;

	public String getTradeNo() {
		return tradeNo;
	}

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public String getOtherAmount() {
		return otherAmount;
	}

	public String getTransCurrCode() {
		return transCurrCode;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public String getTransType() {
		return transType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getMerchName() {
		return merchName;
	}

	public int getTransNo() {
		return transNo;
	}

	public long getBeforeAmount() {
		return beforeAmount;
	}

	public long getAfterAmount() {
		return afterAmount;
	}
}
