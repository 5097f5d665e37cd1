/*
 * A plain holder of the signed-in user's ids, names, tokens, photo path and permission strings,
 * filled field by field with no checks.
 */
package com.fentator.ucenter.aidl;

/**
 * The signed-in user as the cloud apps read it from the local DB (DBHelper.getECloudUserInfo).
 */
public class ECloundUserInfo {
	public String userId;
	public String userName;
	public String nickname;
	public String baiduToken;
	public String etonToken;
	public String userphotoPath;
	public String permissionList;
	public String childpermisson;
	/** 1 when the email or the phone is verified, else 0. */
	public int active;
}
