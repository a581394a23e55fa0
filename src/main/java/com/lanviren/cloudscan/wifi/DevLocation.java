/*
 * Holds a device longitude and latitude as doubles and carries them through Parcels, writing and
 * reading longitude first, then latitude. equals and hashCode compare both values exactly.
 */
package com.lanviren.cloudscan.wifi;

import android.os.Parcel;
import android.os.Parcelable;

//设备经纬度
public class DevLocation implements Parcelable{
	public double longitude;
	public double latitude;
	
	public static final Parcelable.Creator<DevLocation> CREATOR=new Parcelable.Creator<DevLocation>() {
		@Override
		public DevLocation createFromParcel(Parcel source) {
			// The read order must match writeToParcel's write order: longitude, then latitude.
			DevLocation info=new DevLocation();
			info.longitude=source.readDouble();
			info.latitude=source.readDouble();
			return info;
		}

		@Override
		public DevLocation[] newArray(int size) {
			return new  DevLocation[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof DevLocation)){
			return false;
		}
		DevLocation loc = (DevLocation) o;
		// Compares doubles exactly, so coordinates that differ in any digit are unequal.
		if(loc.longitude==longitude&&loc.latitude==latitude){
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the two Double hash codes as longitude hash times 31 plus latitude hash, using
		// the same fields as equals.
		return Double.valueOf(longitude).hashCode() * 31 + Double.valueOf(latitude).hashCode();
	}
	
	/**
	 * Overwrites this object in place, so every existing reference sees the new coordinates.
	 */
	public void copyValues(DevLocation loc) {
		longitude = loc.longitude;
		latitude = loc.latitude;
	}
}
