/*
 * Wraps the private preferences file named config. Each getter reads one key with a fixed default,
 * and each setter writes one key and commits straight away.
 */
package com.lanviren.cloudscan.wifi;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigSetting {
	private final String mConfigName = "config";
	private SharedPreferences mSetting = null;
	/**
	 * One editor is created in the constructor and shared by every setter; commit writes
	 * synchronously, so each set call blocks until the value is stored.
	 */
	private SharedPreferences.Editor mEditor = null;
	
	
	public ConfigSetting(Context context){
		mSetting = context.getSharedPreferences(mConfigName, Context.MODE_PRIVATE);
		mEditor = mSetting.edit();
	}
	
	public boolean getBoolFromConfig(String param){
		return mSetting.getBoolean(param, false);
	}
	
	/**
	 * A missing key returns -1 here, 0 from the long getter, an empty string from the string
	 * getter and false from the boolean getter.
	 */
	public int getIntFromPrefer(String param){
		return mSetting.getInt(param, -1);
	}
	
	public long getLongFromPrefer(String param){
		return mSetting.getLong(param, 0);
	}
	
	public String getStringFromPrefer(String param){
		return mSetting.getString(param,  "");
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
