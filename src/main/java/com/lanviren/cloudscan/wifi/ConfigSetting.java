package com.lanviren.cloudscan.wifi;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigSetting {
	private final String mConfigName = "config";
	private SharedPreferences mSetting = null;
	private SharedPreferences.Editor mEditor = null;
	
	
	public ConfigSetting(Context context){
		mSetting = context.getSharedPreferences(mConfigName, 0);
		mEditor = mSetting.edit();
	}
	
	public boolean getBoolFromConfig(String param){
		boolean ret = mSetting.getBoolean(param, false);
		return ret;
	}
	
	public int getIntFromPrefer(String param){
		int ret = mSetting.getInt(param, -1);
		return ret;
	}
	
	public long getLongFromPrefer(String param){
		long ret = mSetting.getLong(param, 0);
		return ret;
	}
	
	public String getStringFromPrefer(String param){
		String ret = mSetting.getString(param,  "");
		return ret;
	}
	
	public void setBoolToConfig(String param, boolean value) {
		mEditor.putBoolean(param, value);
		mEditor.commit();
	}

	public void setIntToConfig(String param, int value) {
		mEditor.putInt(param, value);
		mEditor.commit();
	}

	public void setStringToConfig(String param, String value) {
		mEditor.putString(param, value);
		mEditor.commit();
	}
	
	public void setLongToConfig(String param, long value) {
		mEditor.putLong(param, value);
		mEditor.commit();
	}
	
}
