package com.fentator.ucenter.service;

import com.fentator.ucenter.api.UCenterRegisterInfo;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.api.UserModifyInfo;

/**
 * The calls that UCenterApiBase forwards to RemoteUCenterService. Their results come back as
 * messages on the client Messenger handed over with message 3000 on getAIDLMessager().
 */
interface IUCenterService {
    IBinder getAIDLMessager();

    void userLoginRequest(String appType, String username, String password, int accountType, boolean isRemember);

    boolean getLoginState();

    void setLoginState(String uid, boolean isLogOn);

    void logoutWithUser(String appType, String uid);

    void refreshToken(String uid);

    void getValidCode(int iType, String strtel);

    void requestRegister(in UCenterRegisterInfo registerInfo);

    void getThirdPartURL(int loginType, String bbsToken);

    void findPassword(int iType, String username);

    void modifyPassword(String uid, String oldpassword, String newpassword);

    void getUserInfo(String uid);

    void saveUserInfo(in UserModifyInfo modifyInfo);

    void sendHttpBaiduToken(String userUid, String baiduCooie, String clientBaiduUid);

    void reActiveEmail(String uid, String email);

    UserInfo getUserInfoFromDB();

    void getTelValidCodeForActive(String telNum);

    void activePhone(String uid, String telnum, String validCode);

    void refreshUserInfo();

    void verifyPhone(String telNum);

    void verifyPhoneValidateCode(String validCode);

    void findPasswordByPhone(String newPw);

    void downloadThirdUserPhoto(String imageUrl);
}
