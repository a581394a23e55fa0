/*
 * Process-wide singleton that carries scan results between screens: quick-cache groups with their
 * total, and ad scan results. Only getInstance is synchronized, so the accessors do no locking of
 * their own. Lists are kept by reference.
 */
package com.lanviren.cloudscan;

import com.lanviren.cloudscan.adblock.ADScanResult;
import com.lanviren.cloudscan.quick_cc.CacheInfo;

import java.util.ArrayList;
import java.util.List;

public class Globals {
	private static Globals instance;

	// Global variable
	private ArrayList<List<CacheInfo>> mAllQuickCaches;
	/**
	 * Stays zero until setQuickCC is called.
	 */
	private long mQuickCC = 0;
	
	
	/**
	 * Stays empty until setAllscanreslt is called.
	 */
	private List<ADScanResult> allscanreslt = new ArrayList<ADScanResult>();

	// Restrict the constructor from being instantiated
	private Globals(){}

	/**
	 * Stores the caller's list itself, so later changes by the caller show through getQuickCaches.
	 * It stays null until this is called.
	 */
	public void setQuickCaches(ArrayList<List<CacheInfo>> caches){
		this.mAllQuickCaches = caches;
	}
	
	public void setQuickCC(long cc){
		this.mQuickCC = cc;
	}
	
	public ArrayList<List<CacheInfo>> getQuickCaches(){
		return this.mAllQuickCaches;
	}
	
	public long getQuickCC(){
		return this.mQuickCC;
	}

	public static synchronized Globals getInstance(){
		if(instance==null){
			instance=new Globals();
		}
		return instance;
	}
	
	public List<ADScanResult> getAllscanreslt() {
		return allscanreslt;
	}

	public void setAllscanreslt(List<ADScanResult> allscanreslt) {
		this.allscanreslt = allscanreslt;
	}
	

}
