/*
 * Parcelable bundle of ten string fields describing a registration request, which
 * UCenterApiBase.requestRegister hands to the remote service. The Parcel constructor reads the
 * fields in the order both writeToParcel methods write them, and CREATOR lets the receiving side
 * rebuild the object.
 */
package com.fentator.ucenter.api;

import android.os.Parcel;
import android.os.Parcelable;

public class UCenterRegisterInfo implements Parcelable {
	public  String mRegisterType;
	public  String mUserName;
	public  String mNickName;
	public  String mPassWord;
	public  String mEmail;
	public  String mTelNum;
	public  String mModel;
	public  String mIMEI;
	public  String mValidCode;
	public  String mFactory;

    public UCenterRegisterInfo()
    {
    	//默认构造函数
    }
    
	/**
	 * Any field may be null; writeString and readString carry null through, so an unset field
	 * arrives as null, not as an empty string.
	 */
	public UCenterRegisterInfo(Parcel in) {		
		mRegisterType    = in.readString();
		mUserName       = in.readString();
		mNickName       = in.readString();
		mPassWord       = in.readString();
		mEmail          = in.readString();
		mTelNum         = in.readString();
		mModel          =in.readString();
		mIMEI           = in.readString();
		mValidCode     = in.readString(); 
		mFactory       =in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Same write sequence as the two-argument override below, which is the one the framework
	 * calls. Keep both in step with the constructor.
	 */
	public void writeToParcel(Parcel out)
	{
		out.writeString(mRegisterType);
		out.writeString(mUserName);
		out.writeString(mNickName);
		out.writeString(mPassWord);
		out.writeString(mEmail);
		out.writeString(mTelNum);
		out.writeString(mModel);
		out.writeString(mIMEI);
		out.writeString(mValidCode);
		out.writeString(mFactory);
	}

	 public final static Parcelable.Creator<UCenterRegisterInfo> CREATOR = new Parcelable.Creator<UCenterRegisterInfo>(){

		@Override
		public UCenterRegisterInfo createFromParcel(Parcel source) {
			return new UCenterRegisterInfo(source);
		}

		@Override
		public UCenterRegisterInfo[] newArray(int size) {
			return new UCenterRegisterInfo[size];
		}
	};

    public void writeToParcel(Parcel dest,int flags){
        //注意，此处的写值顺序应该和Parcel构造函数中的读值顺序一致，否则数据就乱了 
    	dest.writeString(mRegisterType);
    	dest.writeString(mUserName);
    	dest.writeString(mNickName);
    	dest.writeString(mPassWord);
    	dest.writeString(mEmail);
    	dest.writeString(mTelNum);
    	dest.writeString(mModel);
    	dest.writeString(mIMEI);
    	dest.writeString(mValidCode);
    	dest.writeString(mFactory);
    }
    

}
