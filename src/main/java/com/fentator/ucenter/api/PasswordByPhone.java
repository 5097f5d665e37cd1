/*
 * Mutable holder for a phone-based password reset: a phone number, a validation code and a new
 * password, each stored by its own setter and returned unchanged by its getter, plus three int
 * constants valued 1 to 3.
 */
package com.fentator.ucenter.api;

public class PasswordByPhone {
	public static final int VERIFYPHONEISVALID_STATUS 			= 1;
	public static final int VERIFYVALIDCODEISVALID_STATUS 	= 2;
	public static final int FINDPASSWORD_STATUS   						= 3;
	
	private String mTelNum;
	private String mValidCode;
	private String mNewPw;
	
	public PasswordByPhone() {

	}
	
	public void setPasswordParam(String newpw) {
		mNewPw = newpw;
	}
	
	public void setPasswordPhone(String phone) {
		mTelNum = phone; 
	}
	public void setPasswordValidCode(String validCode) {
		mValidCode = validCode;
	}
	
	public String getNewPW() {
		return mNewPw;
	}
	
	public String getValidCode() {
		return mValidCode;
	}
	
	public String getTelNum() {
		return mTelNum;
	}
	
	

}
