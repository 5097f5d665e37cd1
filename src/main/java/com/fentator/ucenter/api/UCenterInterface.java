/*
 * Declares the user-center operations that UCenterApiBase implements by forwarding each to the
 * remote service. getLoginState is the only one that returns a value; every other call gives the
 * caller nothing back.
 */
package com.fentator.ucenter.api;

public interface UCenterInterface {
    public boolean getLoginState();
    
    public void setLoginState(String uid,boolean isOnline);
    
    public void logoutWithUser(String appAlias, String uid);
    
    /**
     * UCenterApiBase names this parameter accountType and passes it through unchanged.
     */
    public void userLoginRequest(String appType,String username, String password, int loginType, boolean isRemember);
	
	public void refreshToken(String uid);
	
	public void getValidCode(int iType, String strtel);
	
	public void requestRegister(UCenterRegisterInfo registerInfo);
	
	public void getThirdPartURL(int loginType, String bbsToken);
	
	public void findPassword(int iType, String username);
	
	public void modifyPassword(String uid, String oldpassword, String newpassword);
	
	public void getUserInfo(String uid);
	
	public void saveUserInfo(UserModifyInfo modifyInfo);
	
	public void sendHttpBaiduToken(String userUid, String baiduCooie,String clientBaiduUid);
	
	public void reActiveEmail(String uid, String email);
}
