/*
 * Success flag plus error code and message, which the card beans extend; result starts false and
 * code and resultMsg start null, so a bean nobody fills reads as a failure with no reason.
 */
package com.mibelor.bean;

/**
 * Outcome of a device command: result true on success, otherwise code and resultMsg say why.
 */
public class BaseStateBean {
	private boolean result;
	private String code;
	private String resultMsg;

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
