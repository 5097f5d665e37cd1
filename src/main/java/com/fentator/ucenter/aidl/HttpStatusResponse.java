/*
 * Carries one server status across processes. RemoteUCenterService fills it from the reply's JSON
 * and puts it under "response" in the message data sent to the client.
 */
package com.fentator.ucenter.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server reply that carries a status code, a text (an uid, a URL, a file) and an extra value
 * (a cookie). The Parcel constructor and writeToParcel keep one field order.
 */
public class HttpStatusResponse implements Parcelable {
	public int status;
	public String describe;
	public String extravalue;

	public HttpStatusResponse() {
	}

	public HttpStatusResponse(Parcel in) {
		status = in.readInt();
		describe = in.readString();
		extravalue = in.readString();
	}

	@Override
	public int describeContents() {
		// Nothing but an int and strings is written, so no content flags are needed.
		return 0;
	}

	public final static Parcelable.Creator<HttpStatusResponse> CREATOR = new Parcelable.Creator<HttpStatusResponse>() {

		@Override
		public HttpStatusResponse createFromParcel(Parcel source) {
			return new HttpStatusResponse(source);
		}

		@Override
		public HttpStatusResponse[] newArray(int size) {
			return new HttpStatusResponse[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeString(describe);
		dest.writeString(extravalue);
	}
}
