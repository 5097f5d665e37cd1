/*
 * Forwards each user-center request method to a remote IUCenterService proxy held in
 * mIUCenterService. The proxy must be supplied first, through setUCenterService or, in the
 * subclass UCenterCalled, by its service connection. Every call catches RemoteException and only
 * prints it, so remote failures never reach the caller. Except for getLoginState and
 * getUserInfoFromDB the methods return nothing; in the shown code, service results arrive only as
 * messages to UCenterCalled's client Messenger.
 */
package com.fentator.ucenter.api;

import android.os.RemoteException;
import android.util.Log;

import com.fentator.ucenter.service.IUCenterService;

public class UCenterApiBase implements UCenterInterface{
	
	private  static final String TAG = "UCenterApiBase";
	
	/**
	 * This is the proxy every forwarding method calls. It is null until setUCenterService or a
	 * service connection assigns it.
	 */
	public IUCenterService mIUCenterService = null;
	private static UCenterApiBase mUCenterApiBase = null;
	
	/**
	 * Returns one shared UCenterApiBase, created on the first call. It is a different object from
	 * UCenterCalled's singleton, and mIUCenterService is an instance field, so a proxy set through
	 * one isn't visible through the other.
	 */
	public static UCenterApiBase getUCenterApiBaseInstance() {
		if (mUCenterApiBase == null) {
			mUCenterApiBase = new UCenterApiBase();
		}
		return mUCenterApiBase;
	}
	
	/**
	 * Only stores the reference. Passing null puts the object back in the unbound state.
	 */
	public void setUCenterService(IUCenterService ucenterservice) {
		mIUCenterService = ucenterservice;
	}
	
	public UCenterApiBase() {
	}

	/**
	 * 描述:用户登录请求
	 * 参数1:应用标示
	 * 参数3:用户名
	 * 参数4:用户密码
	 * 参数5:登录类型
	 * 参数6:isRemember
	 * 返回值:无
	 */
	@Override
	public void userLoginRequest(String appType,String username, String password, int accountType, boolean isRemember) {
		// Only RemoteException is caught. With no proxy set, the NullPointerException propagates
		// to the caller; getLoginState and getValidCode check for null first instead.
		try {
			mIUCenterService.userLoginRequest(appType, username, password, accountType, isRemember);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 描述:获取登录状态
	 * 返回值:boolean(true已登录)
	 */
	@Override
	public boolean getLoginState() {
		// Defaults to false, so both an unset proxy and a failed remote call report "not logged
		// in".
		boolean islogin = false;
		try {
			if (mIUCenterService != null)
				islogin = mIUCenterService.getLoginState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return islogin;
		
	}

	/**
	 * 描述:设置登录状态
	 * 参数1:uid
	 * 参数2:isLogOn(true登陆，false注销)
	 * 返回值:无
	 */
	@Override
	public void setLoginState(String uid,boolean isLogOn) {
		try {
			mIUCenterService.setLoginState(uid, isLogOn);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述:用户注销
	 * 参数:uid
	 * 返回值:无
	 */
	@Override
	public void logoutWithUser(String appType,String Uid) {
		try {
			mIUCenterService.logoutWithUser(appType, Uid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}



	/**
	 * 描述:刷新token
	 * 参数:uid
	 * 返回值:无
	 */
	@Override
	public void refreshToken(String uid) {
		try {
			mIUCenterService.refreshToken(uid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    /**
     * 描述:注册验证码获取
     * 参数:1:方式
     * 参数:注册电话号码
     * 返回值:无
     */
    @Override
    public void getValidCode(int iType,String strtel) {
        // Without a proxy the request is dropped with no message or error to the caller.
        if (mIUCenterService != null) {
            try {
                Log.d("fly","mIUCenterService="+mIUCenterService);
                mIUCenterService.getValidCode(iType,strtel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * 描述:请求注册
	 * 参数:注册信息
	 * 返回值:无
	 */
	@Override
	public void requestRegister(UCenterRegisterInfo registerInfo) {
		try {
			mIUCenterService.requestRegister(registerInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * 描述:获取第三方登录的URL
	 * 参数1:loginType  登录类型
	 * 返回值:无
	 */
	@Override
	public void getThirdPartURL(int loginType, String bbsToken) {
		try {
			mIUCenterService.getThirdPartURL(loginType,bbsToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 描述:找回密码
	 * 参数1:找回方式
	 * 参数2:找回密码的email或者电话号区分（用自身识别内容）
	 * 返回值：无
	 */
	@Override
	public void findPassword(int iType,String username) {
		try {
			mIUCenterService.findPassword(iType,username);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述:修改密码请求
	 * 参数1:找回的uid
	 * 参数2:老密码
	 * 参数2:新密码
	 * 返回值：无
	 */
	@Override
	public void modifyPassword(String uid,String oldpassword,String newpassword) {
		try {
			mIUCenterService.modifyPassword(uid,oldpassword,newpassword);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	 /**
     * 描述:用户信息获取
     * 参数1:uid
     * 返回值：无
     */
    @Override
    public void getUserInfo(String uid) {
        try {
        	mIUCenterService.getUserInfo(uid);
        } catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 描述:保存用户信息
     * 参数:昵称
     * 参数1:手机号
     * 参数1:email
     * 参数1:userphoto
     * 返回值：无
     */
	@Override
	public void saveUserInfo(UserModifyInfo modifyInfo) {
		try {
			mIUCenterService.saveUserInfo(modifyInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
     * 描述:获取BaiduToken
     * 返回值：无
     */
	@Override
	public void sendHttpBaiduToken(String userUid, String baiduCooie,String clientBaiduUid) {
		try {
			mIUCenterService.sendHttpBaiduToken(userUid, baiduCooie,clientBaiduUid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
     * 描述:Email激活邮件重发
     * 参数:uid
     * 参数:email
     */
	@Override
	public void reActiveEmail(String uid, String email) {
		try {
			mIUCenterService.reActiveEmail(uid, email);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public UserInfo getUserInfoFromDB() {

		// Stays null if the remote call throws, so callers must handle a null UserInfo.
		UserInfo getedUserinfo = null;

		try {
			getedUserinfo = mIUCenterService.getUserInfoFromDB();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return getedUserinfo;

	}
	
	/**
	 * This and the methods below are public but not declared in UCenterInterface, so code holding
	 * only the interface type can't reach them. They forward in the same way as the methods above.
	 */
	public void getTelValidCodeForActive(String telNum) {
		try {
			mIUCenterService.getTelValidCodeForActive(telNum);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void activePhone(String uid, String telnum, String validCode) {
		try {
			mIUCenterService.activePhone(uid, telnum, validCode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void refreshUserInfo() {
		try {
			mIUCenterService.refreshUserInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void verifyPhone(String telNum) {
		try {
			mIUCenterService.verifyPhone(telNum);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void verifyPhoneValidateCode(String validCode) {
		try {
			mIUCenterService.verifyPhoneValidateCode(validCode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void findPasswordByPhone(String newPw) {
		try {
			mIUCenterService.findPasswordByPhone(newPw);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void downloadThirdUserPhoto(String imageUrl) {
		try {
			mIUCenterService.downloadThirdUserPhoto(imageUrl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
