/*
 * Holds a third-party login record, with a separate id and open id for each platform side by side,
 * two WeChat open id slots, a token, a nickname and the app's user id. WXEntryActivity reads it
 * through LoginData, sets the new WeChat open id and the token, and writes it back.
 */
package com.mivavex.po;

/** 第三方登录信息，type：1 QQ，2 新浪微博，3 微信 */
public class Login {
	private int type;
	private String uId;
	private String qqId;
	private String sinaId;
	private String wxId;
	private String nike;
	/**
	 * Filled from the WeChat auth response's token after a successful login.
	 */
	private String token;
	private String openIdQQ;
	private String openIdSina;
	/**
	 * The "old" WeChat open id slot is kept alongside the "new" one, which WXEntryActivity writes
	 * after each successful WeChat login.
	 */
	private String openIdWxOld;
	private String openIdWxNew;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getuId() {
		return uId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public String getQqId() {
		return qqId;
	}

	public void setQqId(String qqId) {
		this.qqId = qqId;
	}

	public String getSinaId() {
		return sinaId;
	}

	public void setSinaId(String sinaId) {
		this.sinaId = sinaId;
	}

	public String getWxId() {
		return wxId;
	}

	public void setWxId(String wxId) {
		this.wxId = wxId;
	}

	public String getNike() {
		return nike;
	}

	public void setNike(String nike) {
		this.nike = nike;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOpenIdQQ() {
		return openIdQQ;
	}

	public void setOpenIdQQ(String openIdQQ) {
		this.openIdQQ = openIdQQ;
	}

	public String getOpenIdSina() {
		return openIdSina;
	}

	public void setOpenIdSina(String openIdSina) {
		this.openIdSina = openIdSina;
	}

	public String getOpenIdWxOld() {
		return openIdWxOld;
	}

	public void setOpenIdWxOld(String openIdWxOld) {
		this.openIdWxOld = openIdWxOld;
	}

	public String getOpenIdWxNew() {
		return openIdWxNew;
	}

	public void setOpenIdWxNew(String openIdWxNew) {
		this.openIdWxNew = openIdWxNew;
	}
}
