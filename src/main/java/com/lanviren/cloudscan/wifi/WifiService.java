/*
 * Runs as a started Android service that carries out Wi-Fi connect, disconnect and query commands
 * sent to it by broadcast, and reports progress and scan lists back by broadcast. ServiceReceiver
 * takes OPERATION and INFORMATION intents carrying a "cmd" extra and routes them to handleConnect,
 * disconnectWifi, getCurrentWifi or a new scan. ConnectReceiver listens to system Wi-Fi
 * broadcasts: scan results go through refreshScan, which filters and groups them and sends
 * WIFILISTREADY, and state changes become result broadcasts. mCurrentRequest holds the pending
 * connect request; its SSID tags each result broadcast, an authentication error removes its saved
 * network, and a successful connection stores its password and adds its SSID to the white list.
 */
package com.lanviren.cloudscan.wifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiService extends Service  {	
	
	private final String TAG = "WifiService";
	
	private WifiManager mWifiManager;
	private ConnectivityManager mConManager;
	private Connector mConnector;
	private WifiBufferManager mBufferManager;

	/**
	 * Maps operator WLAN SSIDs to operator names; only the keys are read, to set Operator = 1 on
	 * open networks whose SSID is listed.
	 */
	private Map<String,String> mOperator = new HashMap<String,String>();	
	/**
	 * Rebuilt by each refreshScan and broadcast as "available"; the connected network is kept out
	 * of it and goes into mCurrentConnection instead.
	 */
	private List<WifiServiceItem> mWifiItems = new ArrayList<WifiServiceItem>();
    /**
     * Set by refreshScan only when the connected SSID is in the scan and the Wi-Fi network reports
     * CONNECTED; otherwise null, and pushData then sends a null "current".
     */
    private WifiServiceItem mCurrentConnection;
    /**
     * Stays null until creatWifiLock runs, so that call must come before acquireWifiLock or
     * releaseWifiLock.
     */
    private WifiManager.WifiLock mWifiLock;
    private WifiServiceItem mCurrentRequest = null;
    /**
     * SSIDs known to have working credentials, loaded from the LoggedWifi provider and added after
     * a successful password connect; only membership is checked, and the value is always true.
     */
    private Map<String,Boolean> mWhiteList  = new HashMap<String, Boolean>();

    private ServiceReceiver mServiceReceiver = new ServiceReceiver();
    private ConnectReceiver mConnectReceiver = new ConnectReceiver();

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients reach the service only through broadcasts.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mConManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mBufferManager = WifiBufferManager.getInstance(WifiService.this);
		loadOperator();
		loadWhiteList();
		registerServiceReceiver();
		registerConnectReceiver();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service asks to be restarted if the system kills it; the start intent itself carries
        // no command.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        unregisterConnectReceiver();
    	unRegisterServiceReceiver();
    }

    private void loadOperator(){
		// The two arrays are read in parallel by index, so operator_name needs at least as many
		// entries as operator_wlan.
		String[] operator_wlan = getResources().getStringArray(R.array.operator_wlan);
		String[] operator_name = getResources().getStringArray(R.array.operator_name);
		for(int index = 0;index< operator_wlan.length;++index){
			String key = operator_wlan[index];
			String value = operator_name[index];
			mOperator.put(key, value);
		}		
	}
    
    private void loadWhiteList(){
    	ContentResolver resolver = getContentResolver();
    	// Reads every row of LoggedWifi and uses only its "ssid" column; a null cursor leaves the
    	// white list empty.
    	Cursor cursor = resolver.query(Provider.LoggedWifi.CONTENT_URI,
    					null,
                        null,
                        null,
                        null);
    	if(cursor == null)
    		return;
    	while(cursor.moveToNext()){
    		String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
    		if(!mWhiteList.containsKey(ssid))
    			mWhiteList.put(ssid, true);
    	}
    	cursor.close();
    }
    
    private void registerServiceReceiver(){   	
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(WifiServiceConstant.OPERATION);
    	intentFilter.addAction(WifiServiceConstant.INFORMATION);
    	// From API 33 the command receiver is registered as not exported, so other apps cannot
    	// send it OPERATION or INFORMATION commands.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(mServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(mServiceReceiver, intentFilter);
    }
    
    private void unRegisterServiceReceiver(){
    	unregisterReceiver(mServiceReceiver);
    }
    
    private void registerConnectReceiver(){
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    	intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    	intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    	intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mConnectReceiver, intentFilter);    	
    }
    
    private void unregisterConnectReceiver(){
    	unregisterReceiver(mConnectReceiver);        		
    }
	
    /**
     * Maps the state to retCode 1 for DISCONNECTED, 2 for CONNECTED and UNKOWN (-1) for any other
     * state. It attaches the pending request's SSID, or "" when there is none.
     */
    public void notifyNetworkChange(Intent intent){
        NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		int retcode= WifiServiceConstant.UNKOWN;
		NetworkInfo.State state = info.getState();
		if(state == NetworkInfo.State.DISCONNECTED) {
			retcode = 1;			
		}
		else if(state == NetworkInfo.State.CONNECTED){
			retcode = 2;
		}
		Intent intentret = new Intent(WifiServiceConstant.NETWORKSTATECHANGE);
		intentret.putExtra("retCode",retcode);
		String ssid = "";
		if(mCurrentRequest != null)
			ssid = mCurrentRequest.SSID ;
		intentret.putExtra("ssid",ssid);
    	sendBroadcast(intentret);
    }
    
	public void notifyRSSIChange(int rssi){
		Intent intent = new Intent(WifiServiceConstant.RSSICHANGE);
		intent.putExtra("rssi",rssi);
    	sendBroadcast(intent);
	}
	
	public void notifyWifiStateChange(){
		Intent intent = new Intent(WifiServiceConstant.WIFISTATECHANGE);
    	sendBroadcast(intent);
	}
	
	/**
	 * retCode is one of the WifiServiceConstant result codes; ssid is the pending request's SSID,
	 * or "" when there is no request.
	 */
	public void notifyResult(int retcode){
		Intent intent = new Intent(WifiServiceConstant.WIFICONNECTRET);
		intent.putExtra("retCode",retcode);
		String ssid = "";
		if(mCurrentRequest != null)
			ssid = mCurrentRequest.SSID ;
		intent.putExtra("ssid",ssid);
		sendBroadcast(intent);
	}
	
    public void openWifi(){
    	if(!mWifiManager.isWifiEnabled()){
    		mWifiManager.setWifiEnabled(true);
    	}
    }
   
    public void closeWifi(){
    	if(mWifiManager.isWifiEnabled()){
    		mWifiManager.setWifiEnabled(false);
    	}
    }
    
    /**
     * Returns the new network id, or -1 if the platform rejects the configuration.
     */
    public int addNetwork(WifiConfiguration wcg) {
        return mWifiManager.addNetwork(wcg);
    }

    /**
     * Passing true disables the other saved networks, so the system tries only this one.
     */
    public boolean enableConfig(int index){
        return mWifiManager.enableNetwork(index, true);
    }
    
    /**
     * Saved SSIDs are stored in double quotes, so a plain name such as Home is compared with the
     * quoted form. The first match is returned, and null is returned when nothing matches or the
     * list is null.
     */
    private WifiConfiguration IsExsits(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if(existingConfigs != null) {
    		for (WifiConfiguration existingConfig : existingConfigs) {
                String ssid = existingConfig.SSID;
    			if (ssid!=null && ssid.equals("\"" + SSID + "\"")) {
    				return existingConfig;
    			}
    		}
        }
		return null;

    }
	
    /**
     * Builds a new configuration for the given security type. Any saved network with the same SSID
     * is removed first, so the new credentials replace the old ones. For a type that none of the
     * branches handles, such as TYPE_EAP, only the SSID is set.
     */
    public WifiConfiguration createWifiInfo(String SSID, String password,
            int type) {

        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        
        // Quoting marks the SSID as a plain text name.
        config.SSID = "\"" + SSID + "\"";

        WifiConfiguration tempConfig = IsExsits(SSID);
        if (tempConfig != null) {
        	mWifiManager.removeNetwork(tempConfig.networkId);
        }       
        
        if (type == WifiServiceConstant.TYPE_NO_PASSWD) {
            // An open network uses no key management.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == WifiServiceConstant.TYPE_WEP) {
            config.hiddenSSID = true;
            // The WEP key goes into slot 0 as a quoted text key, and wepTxKeyIndex points at that
            // slot.
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == WifiServiceConstant.TYPE_WPA) {
            // The WPA passphrase is quoted as text; TKIP and CCMP are both allowed as group and
            // pairwise ciphers.
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    public int addNetwork(String ssid,String passwd,int type){
    	int networkId = -1;
    	// An empty password is allowed because open networks are connected with "", but a null
    	// value or an empty SSID returns -1.
    	if(ssid != null && passwd != null && !ssid.equals("")){
         	WifiConfiguration wifiInfo = createWifiInfo(ssid,passwd,type);
         	networkId = addNetwork(wifiInfo);
    	}
    	else
    		Log.e(TAG,"addNetwork() ## nullpointer error!");
    	return networkId;
    }
    
    /**
     * Works like IsExsits but returns the networkId, or -1 when no saved SSID matches.
     */
    public int getConfigNetworkID(String SSID){
    	int ret= -1;
    	List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
    	if (existingConfigs != null) {
    		for(int i=0;i<existingConfigs.size();++i) {
    			WifiConfiguration existingConfig = existingConfigs.get(i);
    			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
    				ret = existingConfig.networkId;
    				break;
    			}
    		}
    	}
		return ret;
    }
    
    /**
     * Also forgets the cached current connection until the next refreshScan sets it again.
     */
    public void disconnectWifi(){
    	mWifiManager.disconnect();
    	mCurrentConnection = null;
    }
    
    public void acquireWifiLock() {
        mWifiLock.acquire();
    }

    public void releaseWifiLock() {
        // The isHeld check keeps release from being called on a lock that is not held.
        if (mWifiLock.isHeld()) {
        	mWifiLock.release();
        }
    }

    public void creatWifiLock() {
    	mWifiLock = mWifiManager.createWifiLock("WifiService");
    }

    /**
     * Quotes are stripped from both sides before comparing, so "\"Cafe\"" matches Cafe; the first
     * match is returned, or null if none matches.
     */
    public WifiConfiguration getConfigurationByScanResult(ScanResult scanResult){
    	List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
    	for(WifiConfiguration wifiConfiguration : configs){
    		if(wifiConfiguration.SSID.replace("\"", "").equals(scanResult.SSID.replace("\"","")))
    			return wifiConfiguration;
    	}
    	return null;
    }
    
    
    /**
     * Compares the raw scan SSID against the white-list keys.
     */
    private boolean isWhiteWifi(ScanResult scanResult){
    	return mWhiteList.containsKey(scanResult.SSID);
    }
    
    private void updateWhiteList(String ssid){
    	if(!mWhiteList.containsKey(ssid))
    		mWhiteList.put(ssid,true);
    }
    
    public List<ScanResult> filterWifiList(List<ScanResult> scanResults){
    	/*drop networks with the lowest signal level unless they are the current connection*/
    	WifiInfo current= mWifiManager.getConnectionInfo();
    	if(current == null)
    		Log.i(TAG,"null connect");
    	List<ScanResult> result = new ArrayList<ScanResult>();
		for(ScanResult scanResult: scanResults){
			// calculateSignalLevel with 4 buckets returns 0 to 3; a result in bucket 0 is kept
			// only when its SSID equals the connected SSID with quotes removed.
			if(WifiManager.calculateSignalLevel(scanResult.level, 4) != 0){
				result.add(scanResult);
			}
			else{
			 if(current!= null && current.getSSID()!=null && 
					(scanResult.SSID.equals(current.getSSID().replace("\"","")))){
					result.add(scanResult);
			 }
			}
		}
		return result;
	}

    /**
     * The checks run in order, and the order matters: a capabilities string such as
     * "[WPA2-EAP-CCMP]" contains both EAP and WPA and is classed as TYPE_EAP. "[WPA2-PSK-CCMP]" is
     * classed as TYPE_WPA, and a string with none of the three words counts as open.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("EAP")) {
            return WifiServiceConstant.TYPE_EAP;
        } else if (result.capabilities.contains("WEP")) {
            return WifiServiceConstant.TYPE_WEP;
        } else if (result.capabilities.contains("WPA")) {
            return WifiServiceConstant.TYPE_WPA;
        } else {
            return WifiServiceConstant.TYPE_NO_PASSWD;
        }
     }

	public void refreshScan(){
		// When the platform returns null, nothing is cached and no list is broadcast.
		List<ScanResult> wifiList = mWifiManager.getScanResults();
		if(wifiList != null){
			wifiList = filterWifiList(wifiList);
			// The filtered scan is handed to the buffer manager before the item list is built.
			mBufferManager.putWifiScans(wifiList);
			WifiInfo current = mWifiManager.getConnectionInfo();
			
			// Both outputs are reset so that nothing from the previous scan remains.
			mCurrentConnection = null;
			mWifiItems.clear();
			if(wifiList != null){
				Map<String, ScanResult> buffer = new HashMap<String, ScanResult>();
				for ( ScanResult scanResult : wifiList){
					String ssid = scanResult.SSID;
					// Results with an empty SSID and EAP networks are skipped completely.
					if("".equals(ssid) 
						|| getSecurity(scanResult) == WifiServiceConstant.TYPE_EAP)
						continue;
					// The connected SSID becomes mCurrentConnection only when connectivity also
					// reports Wi-Fi as CONNECTED; otherwise it falls through and is treated like
					// any other result.
					if(current!= null && current.getSSID()!=null && 
						(ssid.equals(current.getSSID().replace("\"","")))){
						NetworkInfo mNetworkInfo = 
							mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if(mNetworkInfo!=null	
							&& mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
							mCurrentConnection = new WifiServiceItem();
							mCurrentConnection.SSID = scanResult.SSID;
							mCurrentConnection.BSSID = scanResult.BSSID;
							mCurrentConnection.Shared = mBufferManager.isSharedWifi(scanResult.BSSID)?1:0 ;
							mCurrentConnection.MyShared = mBufferManager.isMyshare(scanResult.BSSID)?1:0;
							mCurrentConnection.Conntected = WifiServiceConstant.CURRENT;
							mCurrentConnection.Encrypt = getSecurity(scanResult);
							mCurrentConnection.Level = scanResult.level;
							mCurrentConnection.Networkid = current.getNetworkId();
							if(mOperator.containsKey(ssid) && getSecurity(scanResult) == WifiServiceConstant.TYPE_NO_PASSWD)
								mCurrentConnection.Operator = 1;
							// Only this one result is skipped here; its SSID is not put into
							// buffer, so another result with the same SSID can still enter the
							// available list.
							continue;
						}
				   }
					
				   // Keeps only the first result for each SSID. For example, two access points
				   // named Cafe give one item with the first one's BSSID and level.
				   if(!buffer.containsKey(ssid)){
					   buffer.put(ssid, scanResult);
					   // Only white-listed networks can show Conntected = 1, and only when a saved
					   // configuration exists; Networkid is -1 when no configuration is saved.
					   if(isWhiteWifi(scanResult)){
						   WifiServiceItem item = new WifiServiceItem();
						   WifiConfiguration config = IsExsits(scanResult.SSID);
						   item.SSID = scanResult.SSID;
						   item.BSSID = scanResult.BSSID;
						   item.Shared = mBufferManager.isSharedWifi(scanResult.BSSID)?1:0 ;
						   item.MyShared = mBufferManager.isMyshare(scanResult.BSSID)?1:0;
						   item.Conntected = config==null ? 0 : 1  ;
						   item.Encrypt = getSecurity(scanResult);
						   item.Level = scanResult.level;
						   item.Networkid = config==null ? -1 : config.networkId; 
						   // The operator flag is set only for open networks whose SSID is in the
						   // operator map.
						   if(mOperator.containsKey(ssid) && getSecurity(scanResult) == WifiServiceConstant.TYPE_NO_PASSWD)
							   item.Operator = 1;
						   mWifiItems.add(item);
					   }else{
						   WifiServiceItem item = new WifiServiceItem();
						   WifiConfiguration config = IsExsits(scanResult.SSID);
						   item.SSID = scanResult.SSID;
						   item.BSSID = scanResult.BSSID;
						   item.Shared = mBufferManager.isSharedWifi(scanResult.BSSID)?1:0 ;
						   item.MyShared = mBufferManager.isMyshare(scanResult.BSSID)?1:0;
						   item.Conntected =  0;
						   item.Encrypt = getSecurity(scanResult);
						   item.Level = scanResult.level;
						   item.Networkid = config==null ? -1 : config.networkId;
						   
						   if(mOperator.containsKey(ssid) && getSecurity(scanResult) == WifiServiceConstant.TYPE_NO_PASSWD)
							   item.Operator = 1;
						   mWifiItems.add(item);
					   }
				   }
			   }
				
			   // The list is broadcast even when it is empty, so receivers still get an update.
			   pushData(mWifiItems);
			} 
		}
	}
	
	/**
	 * Returns an empty item when Wi-Fi is not CONNECTED; when it is, only SSID (without quotes),
	 * Conntected and the two share flags are filled in.
	 */
	public WifiServiceItem getCurrentWifi(){
		WifiServiceItem item =  new WifiServiceItem();
		NetworkInfo mNetworkInfo = mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 if(mNetworkInfo!=null && 
				 mNetworkInfo.getDetailedState()==NetworkInfo.DetailedState.CONNECTED){
			 WifiInfo current = mWifiManager.getConnectionInfo();
			 item.SSID = current.getSSID().replace("\"","");
			 item.Conntected = 1;
			 item.Shared = mBufferManager.isSharedWifi(current.getBSSID())? 1 :0;
			 item.MyShared = mBufferManager.isMyshare(current.getBSSID())? 1 :0;
		 }
		 return item;
	}
	
	/**
	 * Drops any current connection and pending request first, then reads the WifiServiceItem
	 * stored under "wifi" in the "bundle" extra.
	 */
	public void handleConnect(Intent intent){
		disconnectWifi();
		mCurrentRequest = null;
		WifiServiceItem item = (WifiServiceItem)
				(intent.getBundleExtra("bundle")).getParcelable("wifi");
		WifiService.this.handleConnect(item);
	}
	
	public void handleDisconnect(Intent intent){
		disconnectWifi();
	}
	
	/**
	 * The choice follows this order: a non-empty password always creates a new configuration;
	 * otherwise a saved configuration is re-enabled; otherwise an open network is added with "";
	 * otherwise a shared network uses the stored password. If none of these applies, nothing is
	 * attempted and no result is sent. Password must not be null.
	 */
	public void handleConnect(WifiServiceItem wifi){
		String ssid  = wifi.SSID;																																			
		mCurrentRequest = wifi;
		if(!wifi.Password.equals("")){
			 connectWifi(wifi.SSID, wifi.Password, wifi.Encrypt);
		}
		else{
			WifiConfiguration config = IsExsits(ssid);
			if(config != null){
				enableConfig(config.networkId);
			}else{
				if(wifi.Encrypt == WifiServiceConstant.TYPE_NO_PASSWD){
					connectWifi(ssid, "", wifi.Encrypt);
				}
				else if(wifi.Shared == 1){
					connectViaShare(wifi.BSSID, wifi.SSID, wifi.Encrypt);
				}
			}
		}
	}
	
	/**
	 * Only an add failure is reported here; the connected, failed or disconnected result arrives
	 * later through ConnectReceiver.
	 */
	public void connectWifi(String ssid,String password,int type) {
		int network_id = addNetwork(ssid,password,type);
		if(network_id == -1){
			notifyResult(WifiServiceConstant.ADD_NETWORK_ERROR);
		}
		else{
			enableConfig(network_id);
		}
	}
	
	/**
	 * index is a position in the saved-network list, not a network id; a position past the end
	 * sends UNKOWN.
	 */
	public void connectConfiguration(int index) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (index >= configs.size()) {
			notifyResult(WifiServiceConstant.UNKOWN);
		} else {
			boolean ret = mWifiManager.enableNetwork(
					configs.get(index).networkId, true);
			if (!ret) {
				notifyResult(WifiServiceConstant.ADD_NETWORK_ERROR);
			}
		}
	}
	
	public void connectViaShare(String bssid,String ssid,int type){
		// Does nothing unless the buffer manager has a stored entry for this BSSID and the type is
		// not -1.
		if(mBufferManager.isAvailable(bssid)&& type != -1){
			
			String password = mBufferManager.getWifiPassword(bssid);
			int network_id = addNetwork(ssid,password,type);
			if(network_id != -1){
				enableConfig(network_id);
			}
			else{
				notifyResult(WifiServiceConstant.AUTHORITY_FAILD);
			}
		}
	}
	
	/**
	 * Saves credentials only when the network now connected has the same SSID as the pending
	 * request and that request carried a typed password. The BSSID, the password and the request's
	 * Shared flag are stored, and the SSID is added to the white list so the next refresh marks it
	 * as saved.
	 */
	public void savePassword(){
		WifiInfo info = mWifiManager.getConnectionInfo();
		if(info!=null){
			String ssid = info.getSSID();
			if(ssid != null){
			 ssid = ssid.replace("\"", "");
		 	 if(mCurrentRequest!=null
		 			 && !mCurrentRequest.Password.equals("") 
				 	 && ssid.equals(mCurrentRequest.SSID)){
					String bssid = info.getBSSID();
					String password = mCurrentRequest.Password;
					int type = mCurrentRequest.Shared;
					mBufferManager.updateUserInput(bssid,password ,type);
					updateWhiteList(ssid);
			 	}
			}
		}
	}
	
	
	public void pushData(List<WifiServiceItem> items){
		Intent retIntent = new Intent(WifiServiceConstant.WIFILISTREADY);
		Bundle bundle = new Bundle();
		bundle.putParcelable("current", mCurrentConnection);
		// The cast needs an ArrayList; mWifiItems is one.
		bundle.putParcelableArrayList("available", (ArrayList<? extends Parcelable>) items);
		retIntent.putExtra("value", bundle);
		sendBroadcast(retIntent);
	}
	
	/**
	 * Commands are told apart by action first, because CONNECT and CURRENT share the value 1, as
	 * do DISCONNECT and AVAILABLE. Unknown commands are ignored.
	 */
	private class ServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int command = intent.getIntExtra("cmd", WifiServiceConstant.UNKOWN);
			if(action.equals(WifiServiceConstant.OPERATION)){
				switch(command){
					case WifiServiceConstant.CONNECT:
						WifiService.this.handleConnect(intent);
						break;
					case WifiServiceConstant.DISCONNECT:
						WifiService.this.handleDisconnect(intent);
						break;						
				}
			}else if(action.equals(WifiServiceConstant.INFORMATION)){
				switch(command){
					case WifiServiceConstant.CURRENT:
					Intent curIntent = new Intent(WifiServiceConstant.WIFICURRENT);
					WifiServiceItem curItem = WifiService.this.getCurrentWifi();
					Bundle bundle = new Bundle(); 
					bundle.putParcelable("current", curItem);
					curIntent.putExtra("value", bundle);
					WifiService.this.sendBroadcast(curIntent);
					break;
					case WifiServiceConstant.AVAILABLE:
						// No list is sent here; it arrives later as SCAN_RESULTS_AVAILABLE_ACTION,
						// then refreshScan, then WIFILISTREADY.
						WifiService.this.mWifiManager.startScan();
					break;
				}
			}
		}
	}
	
	private class ConnectReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){
				int wifiSignal = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				notifyRSSIChange(wifiSignal);
			}
			else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){  
                notifyWifiStateChange();   
            }
			else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				notifyNetworkChange(intent);
			}
			else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				WifiService.this.refreshScan();
			}
			else if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
				 int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				 // On an authentication error for the pending request, its saved network is
				 // removed so the wrong password is not tried again, and AUTHORITY_FAILD is sent.
				 // This happens only if that network is found.
				 if(errorCode == WifiManager.ERROR_AUTHENTICATING && mCurrentRequest!=null){
					 int index = WifiService.this.getConfigNetworkID(mCurrentRequest.SSID);
					 if(index != -1){				 
						 WifiService.this.mWifiManager.removeNetwork(index);
						 notifyResult(WifiServiceConstant.AUTHORITY_FAILD);
					 }
				 }
				 SupplicantState state = 
						 (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				 // A completed handshake starts a new scan, so the list soon shows the new
				 // connection.
				 if(state==SupplicantState.COMPLETED){
					 WifiService.this.mWifiManager.startScan();
				 }			
				 Log.i(TAG,state.toString());
			}
			
			else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				// savePassword runs before refreshScan, so a newly white-listed SSID is marked as
				// saved in the list sent right after. States other than CONNECTED, DISCONNECTED
				// and OBTAINING_IPADDR are only logged.
				NetworkInfo info = mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					 if(info!= null){
						 if(info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
							 savePassword();
							 WifiService.this.refreshScan();						 
							 notifyResult(WifiServiceConstant.CONNECTED);
						 }else if(info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED){
							 WifiService.this.refreshScan();
							 notifyResult(WifiServiceConstant.DISCONNECTED);
						 }else if(info.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR){
							 notifyResult(WifiServiceConstant.IPOBTAIN);
						 }
						 Log.i(TAG+"_Con",info.getDetailedState().toString());
					 }
			}
				
		}
	}
}
