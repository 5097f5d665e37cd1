/*
 * A bare record of a saved login: name, password, account type and a remember flag, with no logic
 * of its own.
 */
package com.fentator.ucenter.util;

/**
 * One entry of the login screen's account history, as DBHelper.queryUCenterAllLoginInfo reads it.
 */
public class AccoutInfo {
	public String mLoginName;
	public String mPassword;
	public String mAccoutType;
	public int mIsRememberPW;
}
