/*
 * Bank card number and three magnetic tracks, carried across Android Parcels. writeToParcel writes
 * cardNo and then tracks one to three, and the private Parcel constructor reads them back in that
 * same order. The two sequences must stay aligned, or values shift into the wrong fields.
 */
package com.mibelor.hbnx.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 银行卡磁道信息, as READ_MAGNETISM hands it over in its Bundle.
 */
public class BankCardInfoBean implements Parcelable {
	public String cardNo;
	public String oneMagneticTrack;
	public String twoMagneticTrack;
	public String threeMagneticTrack;

	public BankCardInfoBean() {
	}

	private BankCardInfoBean(Parcel in) {
		cardNo = in.readString();
		oneMagneticTrack = in.readString();
		twoMagneticTrack = in.readString();
		threeMagneticTrack = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNo);
		dest.writeString(oneMagneticTrack);
		dest.writeString(twoMagneticTrack);
		dest.writeString(threeMagneticTrack);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild the bean from a Parcel;
	 * newArray only sizes an empty array.
	 */
	public static final Creator<BankCardInfoBean> CREATOR = new Creator<BankCardInfoBean>() {
		@Override
		public BankCardInfoBean createFromParcel(Parcel in) {
			return new BankCardInfoBean(in);
		}

		@Override
		public BankCardInfoBean[] newArray(int size) {
			return new BankCardInfoBean[size];
		}
	};
}
