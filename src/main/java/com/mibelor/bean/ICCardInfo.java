/*
 * Holds the text an IC-card read produces, alongside BaseStateBean's flag, code and message. Every
 * field is a string that starts null and is filled one at a time through its setter; only id can
 * be read back through a getter here.
 */
package com.mibelor.bean;

/**
 * IC卡: the fields that DrvICCard reads from tags A to J, and the read type (the ack).
 */
public class ICCardInfo extends BaseStateBean {
	private String id;
	private String cardholderName;
	private String credentialType;
	private String idNumber;
	private String track2;
	private String track1;
	/**
	 * Balance and cap are kept as strings, so this bean does no numeric parsing or rounding of
	 * them.
	 */
	private String accountBalance;
	private String balanceCap;
	private String validity;
	private String serial;
	/**
	 * The read type is kept as text rather than a flag, so the acknowledgement is stored exactly
	 * as given.
	 */
	private String readType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public void setCredentialType(String credentialType) {
		this.credentialType = credentialType;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}

	public void setBalanceCap(String balanceCap) {
		this.balanceCap = balanceCap;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setReadType(String readType) {
		this.readType = readType;
	}
}
