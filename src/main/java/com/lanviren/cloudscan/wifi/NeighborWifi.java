/*
 * Value holder for one nearby network's bssid, ssid, capabilities text and signal level, which can
 * be passed in Intents or Bundles as a Parcelable.
 */
package com.lanviren.cloudscan.wifi;

import android.os.Parcel;
import android.os.Parcelable;

public class NeighborWifi implements Parcelable{
	public String bssid = "";
	public String ssid = ""; 
	public String capabilities = "";
	public int level = 0;
    public static final Creator<NeighborWifi> CREATOR = new Creator<NeighborWifi>() {
    	
		@Override
		public NeighborWifi createFromParcel(Parcel source) {
			NeighborWifi info = new NeighborWifi();
			info.bssid = source.readString();
			info.ssid = source.readString();
			info.capabilities = source.readString();
			info.level = source.readInt();
			return info;
		}

		@Override
		public NeighborWifi[] newArray(int size) {
			return new NeighborWifi[size];
		}
    	
    };
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings and then the int must stay in the same order in which createFromParcel
		// reads them back.
		dest.writeString(this.bssid);
		dest.writeString(this.ssid);
		dest.writeString(this.capabilities);
		dest.writeInt(this.level);
	}	
    
}
