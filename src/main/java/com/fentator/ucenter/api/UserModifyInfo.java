/*
 * Holds the profile edits that cross from the client to the service as a Parcelable.
 * RemoteUCenterService's saveUserInfo posts them as form fields. On status 4003 it also writes
 * them into the local row of mUID.
 */
package com.fentator.ucenter.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile changes that the profile screen sends to the service. The Parcel constructor and
 * writeToParcel keep one field order.
 */
public class UserModifyInfo implements Parcelable {
	public String mUID;
	public String mNickName;
	public String mGender;
	public String mProvince;
	public String mBirthday;
	public String mAddress;
	public String mConstellation;
	/**
	 * A local file path. The service reads the file and sends its bytes Base64-encoded as "photo",
	 * or leaves "photo" out when the path is null or unreadable.
	 */
	public String mUserPhotoAdd;
	/**
	 * Posted as "email" and "phone". A null value leaves its key out of the form.
	 */
	public String mModifyEmail;
	public String mModifyPhone;
	public String mPhoneValidateCode;

	public UserModifyInfo() {
	}

	public UserModifyInfo(Parcel in) {
		mUID = in.readString();
		mNickName = in.readString();
		mGender = in.readString();
		mProvince = in.readString();
		mBirthday = in.readString();
		mAddress = in.readString();
		mConstellation = in.readString();
		mUserPhotoAdd = in.readString();
		mModifyEmail = in.readString();
		mModifyPhone = in.readString();
		mPhoneValidateCode = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public final static Parcelable.Creator<UserModifyInfo> CREATOR = new Parcelable.Creator<UserModifyInfo>() {

		@Override
		public UserModifyInfo createFromParcel(Parcel source) {
			return new UserModifyInfo(source);
		}

		@Override
		public UserModifyInfo[] newArray(int size) {
			return new UserModifyInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUID);
		dest.writeString(mNickName);
		dest.writeString(mGender);
		dest.writeString(mProvince);
		dest.writeString(mBirthday);
		dest.writeString(mAddress);
		dest.writeString(mConstellation);
		dest.writeString(mUserPhotoAdd);
		dest.writeString(mModifyEmail);
		dest.writeString(mModifyPhone);
		dest.writeString(mPhoneValidateCode);
	}
}
