/*
 * Binds to RemoteUCenterService and relays its asynchronous results to a UI Handler. The expected
 * order is getUCenterCalledInstance on a Looper thread, then setCurrentUIContent, setHandler and
 * bindService. On connection, the proxy goes into the inherited mIUCenterService, a Messenger to
 * the service is built, a what-3000 message with mClientMessenger as replyTo is sent, and what 5
 * is posted to the UI Handler. Afterwards, mClientMessenger unparcels each reply's "response"
 * entry and re-posts it to the UI Handler, mostly with what set to the response status.
 */
package com.fentator.ucenter.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fentator.ucenter.aidl.HttpStatusResponse;
import com.fentator.ucenter.service.IUCenterService;
import com.fentator.ucenter.service.RemoteUCenterService;

public class UCenterCalled extends UCenterApiBase {
	private static final String TAG = "UCenterCalled";
	
	/**
	 * Context used to bind and unbind. bindService does nothing while it is null, and
	 * unBindService dereferences it directly.
	 */
	private Context mContext = null;
	/**
	 * Receives every forwarded result and the connect notice. It must be set before the service
	 * connects, because each path calls obtainMessage on it without a null check.
	 */
	private Handler mHandler;
	/**
	 * Built from the binder returned by getAIDLMessager; cleared by unBindService.
	 */
	public Messenger mService;
	public static UCenterCalled mUCenterCalled = null;
	
	/**
	 * Returns one shared instance, created on the first call. mClientMessenger's Handler is built
	 * during construction with the no-argument constructor, so this first call fixes which
	 * thread's Looper handles replies, and that thread must have a Looper.
	 */
	public static UCenterCalled getUCenterCalledInstance() {
		if (mUCenterCalled == null) {
				mUCenterCalled = new UCenterCalled();
		}
		return mUCenterCalled;
	}
	
	/**
	 * Bound state is inferred from mIUCenterService, which is set on connect and cleared in
	 * unBindService and onServiceDisconnected.
	 */
	public boolean isBinded() {

		if (mIUCenterService != null)
			return true;
		else
			return false;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Each case reads the Parcelable stored under "response" in the message Bundle. It sets the
	 * class loader first so the Bundle can rebuild the custom type. Any what value not listed in
	 * the switch is ignored.
	 */
	public Messenger mClientMessenger = new Messenger(new Handler() {

		public void handleMessage(Message msg)
		{
			Log.d(TAG, "handleMessage msg.what=" + msg.what);
			Bundle bd;
			bd = msg.getData();
			switch (msg.what) {
			    case 1000: {
			    	// Stays -1 unless the status is 1001 to 1006. For example, status 1003 is
			    	// posted as what 1003, while status 1500 is posted as what -1; the response is
			    	// attached as obj either way.
			    	int msgType = -1;
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse result=bd.getParcelable("response");
			        Log.d(TAG,"result.status="+result.status+"   ====="+result.describe);
			        if (result.status==1001) {
			            msgType=1001;
			        }
			        else if (result.status==1002) {
			            msgType=1002;
			        }
			        else if (result.status==1003) {
			            msgType=1003;
			        }
			        else if (result.status==1004) {
			            msgType=1004;
			        }
			        else if (result.status==1005) {
			            msgType=1005;
			        }
			        else if (result.status==1006) {
			            msgType=1006;
			        }

// Register
			        Message regisetMsg=mHandler.obtainMessage(msgType);
			        regisetMsg.obj=result;
					regisetMsg.sendToTarget();
					break;
			    	}
			    case 1001:{
			    	Log.d(TAG, "handleMessage msg.what 1001   ======");
			    	// Posts the Bitmap as obj with what fixed at 1, not the status value the other
			    	// cases use.
			    	Bitmap bitmap=bd.getParcelable("response");
			        Message getValidcodeMsg=mHandler.obtainMessage(1);
			        getValidcodeMsg.obj=bitmap;
					getValidcodeMsg.sendToTarget();
					break;
			    }
			    
			    case 1002:{
			    	Log.d(TAG,"handleMessage:1002");
					bd.setClassLoader(UserInfo.class.getClassLoader());
					UserInfo userInfo=bd.getParcelable("response");
			        
			        Log.d(TAG,"oginResponseInfo.mStatus:"+userInfo.status);
			        
			        Message loginMsg=mHandler.obtainMessage(userInfo.status);
			        loginMsg.obj=userInfo;
					loginMsg.sendToTarget();
					break;
			    }
			    // Only sets the class loader; nothing is read or forwarded, so the Handler never
			    // sees this type. Case 1009 behaves the same.
			    case 1003:
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        break;
			        
			    case 1004:{
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse urlResult=bd.getParcelable("response");
			        Log.d(TAG,"Return Url:"+urlResult.describe);
			        
			        Log.d(TAG,"urlResult.mStatus:urlResult.status:"+urlResult.status);
			        Message urlResultMsg=mHandler.obtainMessage(urlResult.status);
			        urlResultMsg.obj=urlResult;
					urlResultMsg.sendToTarget();
					break;
			    }
			    
			    case 1005:{
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			    	HttpStatusResponse findPwdResult=bd.getParcelable("response");
			    	// Forwards only the status, with no obj. Cases 1006, 1008, 1011 and 1014 to
			    	// 1017 do the same.
			    	Message findPwdMsg=mHandler.obtainMessage(findPwdResult.status);
			    	findPwdMsg.sendToTarget();
			    	break;
			    }
			    
			    case 1006:{
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			    	HttpStatusResponse pwdModifyResult=bd.getParcelable("response");

			        Message modifyResultMsg=mHandler.obtainMessage(pwdModifyResult.status);
			        modifyResultMsg.sendToTarget();
			        break;
			    }
			    
			    case 1007:{
			    	bd.setClassLoader(UserInfo.class.getClassLoader());
			    	UserInfo getedUserinfo=bd.getParcelable("response");
			        
			        Log.d(TAG,"result.mStatus:"+getedUserinfo.status);
			        Message getUserInfoMsg=mHandler.obtainMessage(getedUserinfo.status);
			        getUserInfoMsg.obj=getedUserinfo;
					getUserInfoMsg.sendToTarget();
					break;
			    }
			    
			    case 1008:{
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			    	HttpStatusResponse modifyReult=bd.getParcelable("response");
			        Log.d(TAG,"result.status="+modifyReult.status+"   ====="+modifyReult.describe);
			        
			        Message modifyMsg=mHandler.obtainMessage(modifyReult.status);
			        modifyMsg.sendToTarget();
			        break;
			    }
			    
			    case 1009:
			    	bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			
			    break;
			    
			    case 1011:{
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse activeResult=bd.getParcelable("response");
			        Log.d(TAG,"activeResult.describe:"+activeResult.describe);
			        Log.d(TAG,"activeResult.status:"+activeResult.status);
			        
			        Message activeResultMsg=mHandler.obtainMessage(activeResult.status);
			        activeResultMsg.sendToTarget();
			        break;
			    }
			
			    case 1012:{
			    	bd.setClassLoader(UserInfo.class.getClassLoader());
			    	UserInfo refrshResult=bd.getParcelable("response");
			        Log.i("hand","=========refresh finish========refrshResult.status:"+refrshResult.status+"   mHandler:"+mHandler+"");

			        Message refreshMsg=mHandler.obtainMessage(refrshResult.status);
			        refreshMsg.obj=refrshResult;
					refreshMsg.sendToTarget();
					break;
			    }
			    case 1013:{
			    	Log.d("1234", "**********************");
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse photoResult=bd.getParcelable("response");
			        Log.d(TAG,"photoResult.status="+photoResult.status);
			        Message headImgMsg = mHandler.obtainMessage(photoResult.status);
			        // Here obj is the response's describe string, not the response object.
			        headImgMsg.obj = photoResult.describe;
			        headImgMsg.sendToTarget();
			        break;
			    }
			    
			    case 1014: {
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse activaPhoneResult=bd.getParcelable("response");
			        Message msgactivaPhoneResult=mHandler.obtainMessage(activaPhoneResult.status);
			        msgactivaPhoneResult.sendToTarget();
			        break;
			    }
			    
			    case 1015: {
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse verifyPhoneResult=bd.getParcelable("response");
			        Message msgVerifyPhone=mHandler.obtainMessage(verifyPhoneResult.status);
			        msgVerifyPhone.sendToTarget();
			        break;
			    }
			    
			    case 1016: {
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse verifyPhoneValidcode=bd.getParcelable("response");
			        Message msgVerifyPhoneVldCode=mHandler.obtainMessage(verifyPhoneValidcode.status);
			        msgVerifyPhoneVldCode.sendToTarget();
			        break;
			    }
			    
			    case 1017: {
			        bd.setClassLoader(HttpStatusResponse.class.getClassLoader());
			        HttpStatusResponse findPwdByPhoneResult=bd.getParcelable("response");
			        Message msgFindPwdByPhoneResult=mHandler.obtainMessage(findPwdByPhoneResult.status);
			        msgFindPwdByPhoneResult.sendToTarget();
			        break;
			    }
			    
			}
		}
	});

	 public void setCurrentUIContent(Context context) {
			mContext = context;
	 }
	 
	// 绑定服务
	public void bindService() {
		Log.d(TAG, "bindService   is   called  mContext=" + mContext);
		if (mContext != null) {
			// Explicit intent naming the service class. BIND_AUTO_CREATE creates the service if
			// needed, and the result arrives later in mConn.
			Intent intent = new Intent(mContext, RemoteUCenterService.class);
			mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
		}
	}

	// 解绑服务
	public void unBindService() {
		// Requires setCurrentUIContent and a bindService with that same context first. Clearing
		// the proxy makes isBinded false, and the inherited methods that skip the null check then
		// throw NullPointerException.
		mContext.unbindService(mConn);
		mIUCenterService = null;
		mService = null;
	}

	
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected    is     called");

			// asInterface returns the local object when the binder is in the same process and a
			// proxy otherwise; for a null binder it returns null.
			mIUCenterService = IUCenterService.Stub.asInterface(service);

			if (mIUCenterService != null) {
				try {
					mService = new Messenger(mIUCenterService.getAIDLMessager());
					// replyTo hands the service mClientMessenger, the only channel in this class
					// through which results arrive.
					Message message = Message.obtain(null, 3000);
						message.replyTo = mClientMessenger;
						
						mService.send(message);  // 该消息会回调Remote 进程服务IBinder中handleMessage,
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				// The connect notice is posted even if sending the 3000 message failed, because
				// the catch only prints the error.
				Message msg = mHandler.obtainMessage(5);
				msg.sendToTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected    is     called");
			// Android calls this only on unexpected loss, such as the service process dying, not
			// after unbindService. So unBindService clears mIUCenterService and mService itself.
			mIUCenterService = null;
		}
	};

}
