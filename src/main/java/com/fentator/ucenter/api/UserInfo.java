/*
 * Holds a user in two roles: as the service parses a server reply, and as the login step completes
 * it with form values before storing it. As a Parcelable it crosses to the client inside a reply
 * message. Fields the reply's JSON lacks stay null or 0 unless the service sets them.
 */
package com.fentator.ucenter.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the service answers it (status is the reply's status code) and as the local DB keeps
 * it. Parcel values carry no names, so the Parcel constructor and writeToParcel keep one order.
 */
public class UserInfo implements Parcelable {
	/**
	 * 3001 marks a successful login and 4001 a successful fetch of the user in
	 * RemoteUCenterService. A failed request carries the fail status passed to post, such as 3002
	 * or 4002.
	 */
	public int status;
	public String mUID;
	public String mUserName;
	public String mNickName;
	/**
	 * Set from the login form only after a successful login, since the reply carries no password.
	 * When remember is off, the service then calls queryUserInfoAndClearPW.
	 */
	public String mPassword;
	public String mUserLoginName;
	/**
	 * One of "username", "phone" or "email", derived from the login account type: 5000, 5002,
	 * anything else.
	 */
	public String mAccoutType;
	/**
	 * 1 when the password is to be remembered, else 0.
	 */
	public int mIsRememberPW;
	public String mCredits;
	/**
	 * Filled from the reply's "grade" key.
	 */
	public String mGrouptitle;
	public String mUserPhotoAdd;
	public String mPermission;
	public String mChildPermission;
	public String mEtonToken;
	public String mBaiduToken;
	public String mEmail;
	public String mPhone;
	/**
	 * Filled from isactiveOfemail and isactiveOfphone; optInt makes a missing key 0.
	 */
	public int mIsActiveEmail;
	public int mIsActiveTel;
	public int mIsThird;
	public String mRegdate;
	public String mGender;
	public String mProvince;
	public String mAddress;
	public String mConstellation;
	public String mBirthday;

	public UserInfo() {
	}

	public UserInfo(Parcel in) {
		status = in.readInt();
		mUID = in.readString();
		mUserName = in.readString();
		mNickName = in.readString();
		mPassword = in.readString();
		mUserLoginName = in.readString();
		mAccoutType = in.readString();
		mIsRememberPW = in.readInt();
		mCredits = in.readString();
		mGrouptitle = in.readString();
		mUserPhotoAdd = in.readString();
		mPermission = in.readString();
		mChildPermission = in.readString();
		mEtonToken = in.readString();
		mBaiduToken = in.readString();
		mEmail = in.readString();
		mPhone = in.readString();
		mIsActiveEmail = in.readInt();
		mIsActiveTel = in.readInt();
		mIsThird = in.readInt();
		mRegdate = in.readString();
		mGender = in.readString();
		mProvince = in.readString();
		mAddress = in.readString();
		mConstellation = in.readString();
		mBirthday = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public final static Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must go at the same position here and in the Parcel constructor. A mismatch
		// raises no error but shifts every later value on the reading side.
		dest.writeInt(status);
		dest.writeString(mUID);
		dest.writeString(mUserName);
		dest.writeString(mNickName);
		dest.writeString(mPassword);
		dest.writeString(mUserLoginName);
		dest.writeString(mAccoutType);
		dest.writeInt(mIsRememberPW);
		dest.writeString(mCredits);
		dest.writeString(mGrouptitle);
		dest.writeString(mUserPhotoAdd);
		dest.writeString(mPermission);
		dest.writeString(mChildPermission);
		dest.writeString(mEtonToken);
		dest.writeString(mBaiduToken);
		dest.writeString(mEmail);
		dest.writeString(mPhone);
		dest.writeInt(mIsActiveEmail);
		dest.writeInt(mIsActiveTel);
		dest.writeInt(mIsThird);
		dest.writeString(mRegdate);
		dest.writeString(mGender);
		dest.writeString(mProvince);
		dest.writeString(mAddress);
		dest.writeString(mConstellation);
		dest.writeString(mBirthday);
	}
}
