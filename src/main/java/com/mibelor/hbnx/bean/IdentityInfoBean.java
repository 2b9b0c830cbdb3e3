/*
 * ID card holder data as ten public strings, carried across Android Parcels. writeToParcel and the
 * private Parcel constructor walk all ten fields, from fullName to icon, in one fixed order.
 * Adding or moving a field means changing both methods together, or reads shift into the wrong
 * field.
 */
package com.mibelor.hbnx.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 身份证信息, as READ_IDENTITY hands it over in its Bundle.
 */
public class IdentityInfoBean implements Parcelable {
	public String fullName;
	public String sex;
	public String nation;
	public String birthday;
	public String idAddr;
	public String idNo;
	public String idOrg;
	public String beginDate;
	public String endDate;
	/**
	 * icon is a String, so the photo travels as text rather than raw bytes.
	 */
	public String icon;

	public IdentityInfoBean() {
	}

	private IdentityInfoBean(Parcel in) {
		fullName = in.readString();
		sex = in.readString();
		nation = in.readString();
		birthday = in.readString();
		idAddr = in.readString();
		idNo = in.readString();
		idOrg = in.readString();
		beginDate = in.readString();
		endDate = in.readString();
		icon = in.readString();
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the bean carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullName);
		dest.writeString(sex);
		dest.writeString(nation);
		dest.writeString(birthday);
		dest.writeString(idAddr);
		dest.writeString(idNo);
		dest.writeString(idOrg);
		dest.writeString(beginDate);
		dest.writeString(endDate);
		dest.writeString(icon);
	}

	/**
	 * The static CREATOR is what Android uses to turn a Parcel back into an IdentityInfoBean.
	 */
	public static final Creator<IdentityInfoBean> CREATOR = new Creator<IdentityInfoBean>() {
		@Override
		public IdentityInfoBean createFromParcel(Parcel in) {
			return new IdentityInfoBean(in);
		}

		@Override
		public IdentityInfoBean[] newArray(int size) {
			return new IdentityInfoBean[size];
		}
	};
}
