/*
 * Result of a resident ID card read, on top of BaseStateBean's flag, code and message. ParseSFZ
 * fills it after a good read: sex becomes 男, 女 or 未知 from the card's code, nation becomes a name
 * looked up from its number, and the other text fields come from the card with padding trimmed.
 * photo and idpic are set together and only when the photo converts; if it does not, both stay
 * null while result is still true.
 */
package com.mibelor.bean;

/**
 * 二代身份证: the card's text fields, photo the BMP bytes and idpic their Base64 text.
 */
public class IDCardBean extends BaseStateBean {
	private String name;
	private String sex;
	private String nation;
	private String birthday;
	private String address;
	private String idNumber;
	private String issuer;
	private String validDateBegin;
	private String validDateEnd;
	/**
	 * The BMP as ParseSFZ builds it, a header followed by padded rows; getPhoto returns this same
	 * array, not a copy.
	 */
	private byte[] photo;
	/**
	 * The same bitmap as single-line Base64 text, with no line breaks.
	 */
	private String idpic;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getValidDateBegin() {
		return validDateBegin;
	}

	public void setValidDateBegin(String validDateBegin) {
		this.validDateBegin = validDateBegin;
	}

	public String getValidDateEnd() {
		return validDateEnd;
	}

	public void setValidDateEnd(String validDateEnd) {
		this.validDateEnd = validDateEnd;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public String getIdpic() {
		return idpic;
	}

	public void setIdpic(String idpic) {
		this.idpic = idpic;
	}
}
