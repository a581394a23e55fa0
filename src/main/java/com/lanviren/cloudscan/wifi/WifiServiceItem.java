/*
 * Carries one network's names, password and integer flags between components as a Parcelable. A
 * parcel stores no field names, only values in sequence, so adding a field means writing and
 * reading it at the same place in both methods.
 */
package com.lanviren.cloudscan.wifi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One network as WifiService sends it in its bundle ("current", "available") and as Connector
 * hands it back to connect. createFromParcel reads the fields in the order writeToParcel writes them.
 */
public class WifiServiceItem implements Parcelable {
	public String SSID = "";
	public String BSSID = "";
	public String Password = "";
	public int Shared;
	public int MyShared;
	public int Conntected;
	public int Encrypt;
	public int Level;
	public int Networkid;
	public int Operator;

	public static final Creator<WifiServiceItem> CREATOR = new Creator<WifiServiceItem>() {

		@Override
		public WifiServiceItem createFromParcel(Parcel source) {
			// Reads must follow writeToParcel exactly; swapping two readInt calls would silently
			// swap those values with no error.
			WifiServiceItem item = new WifiServiceItem();
			item.SSID = source.readString();
			item.BSSID = source.readString();
			item.Password = source.readString();
			item.Shared = source.readInt();
			item.MyShared = source.readInt();
			item.Conntected = source.readInt();
			item.Encrypt = source.readInt();
			item.Level = source.readInt();
			item.Networkid = source.readInt();
			item.Operator = source.readInt();
			return item;
		}

		@Override
		public WifiServiceItem[] newArray(int size) {
			return new WifiServiceItem[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because only strings and ints are written, no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(SSID);
		dest.writeString(BSSID);
		dest.writeString(Password);
		dest.writeInt(Shared);
		dest.writeInt(MyShared);
		dest.writeInt(Conntected);
		dest.writeInt(Encrypt);
		dest.writeInt(Level);
		dest.writeInt(Networkid);
		dest.writeInt(Operator);
	}
}
