/*
 * Carries a user's login result across processes as a Parcelable: status, identity, profile,
 * permission, token and activation fields. The Parcel constructor, used by CREATOR, rebuilds an
 * instance by reading the fields in the exact order both writeToParcel methods write them. Any
 * added, removed or reordered field has to change all three places together.
 */
package com.fentator.ucenter.api;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResponseInfo implements Parcelable {
    public int mStatus;
    public String mUid;
    public String mNickName;
    public String mUserName;

    public int mCredits;
    public int mGrage;
    public String mUserPhotoPath;
    public String mPermission;
    public String mChildPermission;
    public String mEtonToken;
    public String mBaiduToken;

    public int mIsActiveEmail;
    public int mIsActiveTel;

    public LoginResponseInfo()


    {

    }

    /**
     * Reads 13 values in a fixed type sequence: int, three strings, two ints, five strings, two
     * ints. If the types don't line up with the writes, every later field is misread.
     */
    public LoginResponseInfo(Parcel in) {
        mStatus = in.readInt();
        mUid = in.readString();
        mNickName = in.readString();
        mUserName = in.readString();

        mCredits = in.readInt();
        mGrage = in.readInt();
        mUserPhotoPath = in.readString();
        mPermission = in.readString();
        mChildPermission = in.readString();
        mEtonToken = in.readString();
        mBaiduToken = in.readString();
        mIsActiveEmail = in.readInt();
        mIsActiveTel = in.readInt();
    }

    @Override
    public int describeContents()
    {
        // 0 means the flattened form holds no file descriptors.
        return 0;
    }

    /**
     * Writes the same sequence as the two-argument override, so a Parcel filled here can be read
     * back by the Parcel constructor.
     */
    public void writeToParcel(Parcel out)
    {
        out.writeInt(mStatus);
        out.writeString(mUid);
        out.writeString(mNickName);
        out.writeString(mUserName);

        out.writeInt(mCredits);
        out.writeInt(mGrage);
        out.writeString(mUserPhotoPath);
        out.writeString(mPermission);
        out.writeString(mChildPermission);
        out.writeString(mEtonToken);
        out.writeString(mBaiduToken);
        out.writeInt(mIsActiveEmail);
        out.writeInt(mIsActiveTel);
    }

    public final static Parcelable.Creator<LoginResponseInfo> CREATOR = new Parcelable.Creator<LoginResponseInfo>() {

        @Override
        public LoginResponseInfo createFromParcel(Parcel source) {
            return new LoginResponseInfo(source);
        }

        @Override
        public LoginResponseInfo[] newArray(int size) {
            return new LoginResponseInfo[size];
        }
    };

    /**
     * This is the Parcelable override the framework calls when marshalling. flags is never
     * consulted, so every write produces the same layout.
     */
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(mStatus);
        dest.writeString(mUid);
        dest.writeString(mNickName);
        dest.writeString(mUserName);

        dest.writeInt(mCredits);
        dest.writeInt(mGrage);
        dest.writeString(mUserPhotoPath);
        dest.writeString(mPermission);
        dest.writeString(mChildPermission);
        dest.writeString(mEtonToken);
        dest.writeString(mBaiduToken);
        dest.writeInt(mIsActiveEmail);
        dest.writeInt(mIsActiveTel);
    }
}
