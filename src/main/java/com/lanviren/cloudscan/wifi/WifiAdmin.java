/*
 * Wraps WifiManager and ConnectivityManager in a process-wide singleton that scans, builds a
 * filtered access-point list, creates and enables network configurations, and relays system Wi-Fi
 * broadcasts to the app. registerToActivity registers a long-lived receiver that tags intents with
 * an "index" code and rebroadcasts them under ADMIN_INFO. A per-attempt DynamicReceiver does the
 * same for supplicant changes while a connection is pending, and unregisters itself through the
 * handler once the supplicant stays idle. connectNetwork and checkShare record the typed password
 * in mConnectionRequest. When connectivity reports Wi-Fi CONNECTED, savePassword passes it to the
 * buffer manager and adds the SSID to the white list.
 */
package com.lanviren.cloudscan.wifi;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lint's NewApi check is suppressed for the whole class, so API-level availability of the
 * framework calls below is not checked at build time.
 */
@SuppressLint("NewApi") 
public class WifiAdmin
{
	/**
	 * Action name for every rebroadcast; listeners filter on it and read the "index" extra to
	 * learn which system event was forwarded.
	 */
	public static final String ADMIN_INFO = "com.lanviren.cloudscan.wifi.wifiadmin";
	/**
	 * Values written to the "index" extra, one per receiver branch.
	 */
	public static final int WIFIADMIN_RSSI = 1;
	public static final int WIFIADMIN_WIFICHANGE = 2;
	public static final int WIFIADMIN_NETWORK = 3;
	public static final int WIFIADMIN_SCAN = 4;
	public static final int WIFIADMIN_SUPPLICANT = 5;
	public static final int WIFIADMIN_CONNECTIVITY = 6;
	/**
	 * Return codes of isWifiContected.
	 */
	public static final int WIFI_CONNECTED = 1;
	public static final int WIFI_CONNECT_FAILED = 2;
	public static final int WIFI_CONNECTING = 3;
	/**
	 * Security codes produced by getSecurity and consumed by createWifiInfo; createWifiInfo has no
	 * branch for TYPE_EAP or any other value, so those yield a configuration with only the SSID
	 * set.
	 */
	public static final int TYPE_NO_PASSWD = 17;
	public static final int TYPE_WEP = 18;
	public static final int TYPE_WPA = 19;
	public static final int TYPE_EAP = 20;
	private static final String TAG = "WifiAdmin";

	/**
	 * Created lazily by getInstance; the context passed on the first call is the one kept for the
	 * process.
	 */
	public static WifiAdmin instance = null;
	private WifiManager mWifiManager;
	private ConnectivityManager mConManager;
	/**
	 * Cached connection snapshot read by the getters below; refreshed only by the constructor and
	 * the scan methods, which set it to null when Wi-Fi is not CONNECTED.
	 */
	private WifiInfo mWifiInfo;
	/**
	 * Filtered scan results from the last startScanOld/startScanNew; null until one of them runs,
	 * so getScanedWifi, getCurrentCapabilities and lookUpScan need a prior scan.
	 */
	private List<ScanResult> mWifiList;
	/**
	 * Saved-network snapshot taken by the scan methods; connectConfiguration and the scan return
	 * values index into this list.
	 */
	private List<WifiConfiguration> mWifiConfiguration;
	private WifiManager.WifiLock mWifiLock;
	private Context mContext = null;

	// 可用wifi接入点的列表
	private List<WifiConfiguration> mWifiAvaliableConfigurations = new ArrayList<WifiConfiguration>();
	private List<ScanResult> mWifiAvaliable = new ArrayList<ScanResult>();
	private List<ScanResult> mWifiOther = new ArrayList<ScanResult>();
	private ScanResult currScanResult = null;
	private String mConnectingSSID = null;
	
	private Map<String, OfflineWifiInfo> mAvaliableMap = new HashMap<String, OfflineWifiInfo>();

	private WifiBufferManager mBufferManager = WifiBufferManager.getInstance();

	/**
	 * Pending credentials consumed by savePasswordOld; the supplicant authentication-error branch
	 * clears mBSSID so nothing is stored for a rejected password.
	 */
	private String mBSSID = "", mPassword = "";
	private int mType = -1;

	/**
	 * A broadcast receiver for the wifi and the network state change
	 * 当wifi状态改变，网络连接状态改变，以及Wi-Fi连接建立或者丢失 的时候,该广播被发送
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@SuppressLint("NewApi") 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch only adds an "index" extra; the same intent is renamed and rebroadcast
			// at the end, so listeners also receive the system's own extras such as the new state
			// or supplicant error.
			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
			{
				// 当前网络信号强度改变
				Log.d(TAG, "RSSI changed");
				intent.putExtra("index", WIFIADMIN_RSSI);
			}
			else if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				// Wifi状体发生变化,开启和关闭的过程中都要被调用
				Log.d(TAG, "Wifi State Changed");
				intent.putExtra("index", WIFIADMIN_WIFICHANGE);
			}
			else if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				// 网络连接状态改变以后被发出
				Log.d(TAG, "Network State Changed");
				intent.putExtra("index", WIFIADMIN_NETWORK);
			}
			else if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// 设备初始化以后或者新的网络状态建立之后,发广播,定义所有的当前可用的wifi列表
				Log.d(TAG, "Scan Result Available");
				intent.putExtra("index", WIFIADMIN_SCAN);
			}
			else if (intent
					.getAction()
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				// Wifi连接.网络连接状态改变
				
				int errorCode = intent.getIntExtra(
						WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				// On an authentication failure the saved configuration for the SSID is removed,
				// and mBSSID is emptied so savePasswordOld has nothing to persist.
				if (errorCode == WifiManager.ERROR_AUTHENTICATING)
				{
					int index = getConfigNetworkID(mConnectingSSID);
					if (index != -1)
					{
						mWifiManager.removeNetwork(index);
						mBSSID = "";
					}
				}
				
				Log.d(TAG, "Supplocant State Changed");
				intent.putExtra("index", WIFIADMIN_SUPPLICANT);
			}
			else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION))
			{
				intent.putExtra("index", WIFIADMIN_CONNECTIVITY);
				ConnectivityManager connManager = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// With no Wi-Fi NetworkInfo the method returns before the rebroadcast, so this
				// CONNECTIVITY event never reaches listeners.
				if(info == null)
					return ;
				// A CONNECTED Wi-Fi ends the attempt: the pending password is persisted, then the
				// per-attempt receiver is dropped; an exception from unregistering, such as an
				// already-unregistered receiver, is only printed.
				if (info.getState() == NetworkInfo.State.CONNECTED)
				{
					savePassword();
					try {
						if (mDynamicReceiver != null)
						{
							DynamicUnregisterReceiver();
							mDynamicReceiver = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i("CONNECTIVITY", info.getDetailedState().toString());
			}
			// Reusing the incoming intent forwards all of its extras together with the added
			// index.
			intent.setAction(ADMIN_INFO);
			mContext.sendBroadcast(intent);
		}
	};

	private DynamicReceiver mDynamicReceiver = null;
	/**
	 * Covers one connection attempt. DynamicRegisterReceiver constructs it and registers it for
	 * supplicant changes, and it rebroadcasts each change with the SSID and the index. Once the
	 * supplicant stays idle or authentication fails, it asks mHandler to unregister it.
	 */
	public class DynamicReceiver extends BroadcastReceiver
	{
		private String mConSSID = "";
		/**
		 * Idle supplicant states seen after the timer fired; any non-idle state empties it.
		 */
		private List<SupplicantState> mStateMachine = new ArrayList<SupplicantState>();
		/**
		 * Set on an authentication error or when the idle threshold is crossed; after that every
		 * further event posts another unregister request.
		 */
		private boolean mIdle = false;
		private boolean mTimeOut = false;
		/**
		 * Fires 2000 ms after construction. Only after that do idle states count, so the states
		 * produced by the disconnect in DynamicRegisterReceiver are not counted.
		 */
		private Runnable mTimer = new Runnable() {
			
			@Override
			public void run() {
				mTimeOut = true;
			}
		};

		/**
		 * Posting the timer here makes the 2-second window start when the attempt begins, before
		 * registerReceiver is called.
		 */
		public DynamicReceiver(String connectingSSID)
		{
			mConSSID = connectingSSID;
			mStateMachine.clear();
			mTimeOut = false;
			mHandler.postDelayed(mTimer, 2000);
		}
		
		/**
		 * Returns true only on the call that crosses the threshold. After the timer fired, each
		 * SCANNING, DISCONNECTED or INACTIVE state adds one entry; the seventh makes the size 7,
		 * which is above 6, so the list is cleared, mIdle set and an unregister message posted. A
		 * non-idle state such as ASSOCIATING resets the count and removes the timer; if the timer
		 * had not run yet, mTimeOut stays false and later idle states are no longer counted.
		 */
		public boolean isIdle(SupplicantState state)
		{
			boolean ret = false;
			if (mIdle)
			{
				// Message what 1 is the only code MyHandler acts on; it calls
				// DynamicUnregisterReceiver on the handler's thread instead of inside onReceive.
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
			else if (state == SupplicantState.SCANNING
					|| state == SupplicantState.DISCONNECTED
					|| state == SupplicantState.INACTIVE)
			{
				if(mTimeOut)
				{
					mStateMachine.add(state);
				}
				if (mStateMachine.size() > 6)
				{
					mStateMachine.clear();
					mIdle = true;
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
					ret = true;
				}
			}
			else
			{
				mStateMachine.clear();
				mHandler.removeCallbacks(mTimer);
			}
			return ret;
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent
					.getAction()
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				int errorCode = intent.getIntExtra(
						WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				// An authentication error marks the attempt idle, deletes the saved configuration
				// and empties mConnectionRequest, so savePassword will not store the rejected
				// password when a later connection succeeds.
				if (errorCode == WifiManager.ERROR_AUTHENTICATING)
				{
					mIdle = true;
					int index = getConfigNetworkID(mConSSID);
					if (index != -1)
					{
						mWifiManager.removeNetwork(index);
					}
					mConnectionRequest.clear();
					Log.d("SUPPLICANT", "Auth Error.....");
				}
				SupplicantState state = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Log.i("SUPPLICANT", state.toString());
				if (isIdle(state))
				{
					// The "idle" extra appears only on the event that crosses the threshold; after
					// an authentication error isIdle sees mIdle already set and returns false, so
					// those events carry no flag.
					intent.putExtra("idle", true);
				}
				Log.d(TAG, "Supplocant State Changed");
				intent.putExtra("index", WIFIADMIN_SUPPLICANT);
				// The SSID lets listeners tell which attempt a forwarded state belongs to.
				intent.putExtra("ssid", mConSSID);
			}
			intent.setAction(ADMIN_INFO);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * The transitional states hold only while the register or unregister call runs; the guards
	 * compare against them and the settled states.
	 */
	private final int STATE_REGISTRING = 1;
	private final int STATE_REGISTERED = 2;
	private final int STATE_UNREGISTERING = 3;
	private final int STATE_UNREGISTERED = 4;
	private int mRegisterState = STATE_UNREGISTERED;

	public void registerToActivity()
	{
		// The check prevents registering mBroadcastReceiver twice.
		if ((mRegisterState != STATE_REGISTRING) && (mRegisterState != STATE_REGISTERED))
		{
			mRegisterState = STATE_REGISTRING;
			IntentFilter itFilter = new IntentFilter();
			// NETWORK_STATE_CHANGED_ACTION 网络连接状态改变
			itFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			itFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			itFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			itFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			itFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// SUPPLICANT_STATE_CHANGED_ACTION is not in this filter; supplicant changes reach
			// listeners through DynamicReceiver during a connection attempt.
			mContext.registerReceiver(mBroadcastReceiver, itFilter);
			mRegisterState = STATE_REGISTERED;
		}
	}
	
	/**
	 * Disconnects first so the attempt starts from a fresh supplicant sequence. It also empties
	 * mConnectionRequest, which is why connectNetwork and checkShare put their entry only after
	 * addNetwork returns, because addNetwork reaches this method.
	 */
	public void DynamicRegisterReceiver(String connectingSSID)
	{
		mWifiManager.disconnect();
		mConnectionRequest.clear();
		// The field is overwritten without unregistering an earlier receiver; addNetwork and
		// connectConfiguration unregister any previous one before calling.
		mDynamicReceiver = new DynamicReceiver(connectingSSID);
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mDynamicReceiver, itFilter);
	}
	
	/**
	 * Nulling the field makes a second call do nothing, which matters because both MyHandler and
	 * the CONNECTED branch may call it for the same receiver.
	 */
	public void DynamicUnregisterReceiver()
	{
		if(mDynamicReceiver != null)
		{
			mContext.unregisterReceiver(mDynamicReceiver);
			mDynamicReceiver = null;
		}
	}

	/**
	 * Mirrors registerToActivity; unregisterReceiver throws if the receiver was never registered,
	 * which the state guard prevents.
	 */
	public void unregisterToActivity()
	{
		if ((mRegisterState != STATE_UNREGISTERED) && (mRegisterState != STATE_UNREGISTERING))
		{
			mRegisterState = STATE_UNREGISTERING;
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegisterState = STATE_UNREGISTERED;
		}
	}

	/**
	 * Scan entry for the connected SSID. It becomes null when Wi-Fi is off or not CONNECTED;
	 * otherwise it is replaced only when the connected SSID appears in a scan, and keeps its
	 * earlier value if it does not.
	 */
	private WifiListItem mCurrentItem = null;
	/**
	 * Rows rebuilt by the scan methods and returned directly by getList, so callers see it change
	 * on the next scan.
	 */
	private List<WifiListItem> mWifiItems = new ArrayList<WifiListItem>();

	/**
	 * One row of the displayed list. In startScanOld isConntected means a saved configuration
	 * exists for the SSID, not an active link; isOperator requires an operator SSID with open
	 * security.
	 */
	public class WifiListItem
	{
		public ScanResult item;
		public boolean isShared;
		public boolean isMyShared;
		public boolean isConntected;
		public boolean isOperator;
	}

	/**
	 * SSID to operator name, built from two parallel resource arrays in the constructor.
	 */
	private Map<String, String> mOperator = new HashMap<String, String>();
	/**
	 * SSID to (password, type) for the attempt in progress, keyed by the raw scan SSID. It is
	 * emptied when a new attempt registers, on an authentication error, and after savePassword
	 * stores it.
	 */
	private Map<String, Pair<String, Integer>> mConnectionRequest = new HashMap<String, Pair<String, Integer>>();
	
	private MyHandler mHandler = new MyHandler();
	
	/**
	 * Created during construction, so it runs on the looper of the thread that first called
	 * getInstance.
	 */
	private class MyHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1:
					DynamicUnregisterReceiver();
					break;
				default:
					break;
			}
		}
		
	}

	/**
	 * Unsynchronized lazy creation; the context argument is ignored once the instance exists.
	 */
	public static WifiAdmin getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new WifiAdmin(context);
		}
		return instance;
	}
	/**
	 * Reads connection info, pairs operator SSIDs with names by index, and loads the white list
	 * from the provider. operator_name must be at least as long as operator_wlan, or the loop
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private WifiAdmin(Context context)
	{
		mContext = context;
		mBufferManager.setContext(context);
		
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		mConManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 取得WifiInfo对象
		mWifiInfo = mWifiManager.getConnectionInfo();

		String[] operator_wlan = mContext.getResources().getStringArray(
				R.array.operator_wlan);
		String[] operator_name = mContext.getResources().getStringArray(
				R.array.operator_name);

		for (int i = 0; i < operator_wlan.length; i++)
		{
			String wifi = operator_wlan[i];
			String operator = operator_name[i];
			mOperator.put(wifi, operator);
		}

		loadWhiteList();
		
		Log.v(TAG, "getIpAddress = " + mWifiInfo.getIpAddress());
	}

	/**
	 * Must run before acquireWifiLock or releaseWifiLock, which dereference mWifiLock.
	 */
	public void creatWifiLock()
	{
		mWifiLock = mWifiManager.createWifiLock("Test");
	}

	public List<WifiConfiguration> getConfiguration()
	{
		return mWifiConfiguration;
	}

	/**
	 * Compares SSIDs case-insensitively after stripping quotes, so a saved "\"cafe\"" matches a
	 * scanned CAFE; the first match is returned.
	 */
	public WifiConfiguration getConfigurationByScanResult(ScanResult scanResult)
	{
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration config : configs)
		{
			if (config.SSID.replace("\"", "").toUpperCase()
					.equals(scanResult.SSID.replace("\"", "").toUpperCase()))
				return config;
		}

		return null;
	}

	/**
	 * index is a position in the snapshot from the last scan, not a networkId, so a scan must have
	 * run first. The SSID is unquoted for the receiver, and enableNetwork with true disables the
	 * other saved networks.
	 */
	public boolean connectConfiguration(int index)
	{
		if (index >= mWifiConfiguration.size())
		{
			return false;
		}
		try {
			if (mDynamicReceiver != null)
			{
				DynamicUnregisterReceiver();
				mDynamicReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DynamicRegisterReceiver(mWifiConfiguration.get(index).SSID.replace("\"", ""));
		return mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, true);
	}

	/**
	 * Exact, case-sensitive match after stripping quotes. A null scan SSID or a configuration with
	 * a null SSID returns false at once without checking later entries.
	 */
	private Boolean configContainsScanresult(
			List<WifiConfiguration> wifiConfigurationsList,
			ScanResult scanresult)
	{
		if ((wifiConfigurationsList == null) || (scanresult == null))
		{
			return false;
		}

		for (WifiConfiguration wifiConfiguration : wifiConfigurationsList)
		{
			if ((wifiConfiguration == null)
					| (wifiConfiguration.SSID == null)
					| (scanresult.SSID == null))
			{
				return false;
			}
			if (wifiConfiguration.SSID.replace("\"", "").equals(
					scanresult.SSID.replace("\"", "")))
			{
				return true;
			}
		}
		return false;
	}

	public List<WifiConfiguration> getmWifiAvaliableConfigurations()
	{
		return mWifiAvaliableConfigurations;
	}

	public List<ScanResult> getmWifiAvaliable()
	{
		return mWifiAvaliable;
	}

	public List<ScanResult> getmWifiOther()
	{
		return mWifiOther;
	}

	public ScanResult getcurrScanResultt()
	{
		return currScanResult;
	}

	// 打开WIFI
	public void openWifi()
	{
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(true);
		}
	}

	// 关闭WIFI
	public void closeWifi()
	{
		if (mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(false);
		}
	}
	
	/**
	 * Only when the framework accepts the configuration (id not -1) is the previous receiver
	 * replaced and the network enabled exclusively. The new id, or -1, is returned either way.
	 */
	public int addNetwork(WifiConfiguration wcg)
	{
		int wcgID = mWifiManager.addNetwork(wcg);
		if (wcgID != -1)
		{
			if (mDynamicReceiver != null)
			{
				DynamicUnregisterReceiver();
				mDynamicReceiver = null;
			}
			DynamicRegisterReceiver(wcg.SSID.replace("\"", ""));
			boolean flag = mWifiManager.enableNetwork(wcgID, true);
			Log.i(TAG, flag + "");
		}
		return wcgID;
	}
	
	/**
	 * The argument is passed to enableNetwork as a networkId, and the other networks are disabled.
	 */
	public boolean enableConfig(int index)
	{
		return mWifiManager.enableNetwork(index, true);
	}
	
	/**
	 * type 17:无密码 18:WEP 19:WPA
	 */
	public int addNetwork(String SSID, String password, int type)
	{
		if (SSID == null || password == null || SSID.equals(""))
		{
			Log.e(TAG, "addNetwork() ## nullpointer error!");
			return -1;
		}
		if (type != TYPE_NO_PASSWD && type != TYPE_WEP && type != TYPE_WPA)
		{
			Log.e(TAG, "addNetwork() ## unknown type = " + type);
		}

		return addNetwork(createWifiInfo(SSID, password, type));
	}

	/**
	 * Same checks as the three-argument form; the BSSID goes into the configuration so the link is
	 * pinned to that access point.
	 */
	public int addNetwork(String SSID, String BSSID, String password, int type)
	{
		if (SSID == null || password == null || SSID.equals(""))
		{
			Log.e(TAG, "addNetwork() ## nullpointer error!");
			return -1;
		}
		if (type != TYPE_NO_PASSWD && type != TYPE_WEP && type != TYPE_WPA)
		{
			Log.e(TAG, "addNetwork() ## unknown type = " + type);
		}

		return addNetwork(createWifiInfo(SSID, BSSID, password, type));
	}

	/**
	 * Only delegates to Object.finalize and prints anything it throws.
	 */
	@Override
	protected void finalize()
	{
		try
		{
			super.finalize();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Besides building the configuration, it removes any saved network whose quoted SSID matches,
	 * before the new one is added. SSID and keys are wrapped in quotes, the form the framework
	 * reads as plain text: SSID Cafe becomes "\"Cafe\"".
	 */
	public WifiConfiguration createWifiInfo(String SSID, String password, int type)
	{
		Log.v("WifiAdmin", "SSID = " + SSID + "## Type = " + type);
		WifiConfiguration config = new WifiConfiguration(); // 初始化WIFI配置信息
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";

		WifiConfiguration tempConfig = this.IsExsits(SSID);
		if (tempConfig != null)
		{
			mWifiManager.removeNetwork(tempConfig.networkId);
		}

		if (type == TYPE_NO_PASSWD) // WIFICIPHER_NOPASS
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		else if (type == TYPE_WEP) // WIFICIPHER_WEP
		{
			// WEP uses key slot 0 with the quoted password and shared-key authentication, with
			// WEP40, WEP104, TKIP and CCMP group ciphers allowed.
			config.hiddenSSID = true;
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
		}

		else if (type == TYPE_WPA) // WIFICIPHER_WPA
		{
			// WPA uses the quoted password as a pre-shared key and allows both TKIP and CCMP for
			// pairwise and group ciphers.
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}

		return config;
	}
	
	/**
	 * Same as the three-argument form, plus config.BSSID when BSSID is non-null; the existing
	 * saved network is still looked up and removed by SSID alone.
	 */
	public WifiConfiguration createWifiInfo(String SSID, String BSSID
	        , String password, int type)
	{
		Log.v("WifiAdmin", "SSID = " + SSID + "## Type = " + type);
		WifiConfiguration config = new WifiConfiguration(); // 初始化WIFI配置信息
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";
		if(BSSID != null)
			config.BSSID = BSSID;

		WifiConfiguration tempConfig = this.IsExsits(SSID);
		if (tempConfig != null)
		{
			mWifiManager.removeNetwork(tempConfig.networkId);
		}

		if (type == TYPE_NO_PASSWD) // WIFICIPHER_NOPASS
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		else if (type == TYPE_WEP) // WIFICIPHER_WEP
		{
			config.hiddenSSID = true;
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
		}

		else if (type == TYPE_WPA) // WIFICIPHER_WPA
		{
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}

		return config;
	}
	
	/**
	 * 判断当前Wifi连接状态
	 */
	public int isWifiContected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		Log.v(
				"WifiAdmin",
				"isConnectedOrConnecting = "
						+ wifiNetworkInfo.isConnectedOrConnecting());
		Log.d("WifiAdmin",
				"wifiNetworkInfo.getDetailedState() = "
						+ wifiNetworkInfo.getDetailedState());
		if ((wifiNetworkInfo.getDetailedState() == (NetworkInfo.DetailedState.OBTAINING_IPADDR))
				|| (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING))
			return WIFI_CONNECTING;
		else if (wifiNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
		{
			Log.d("WifiAdmin",
					"getDetailedState() == "
							+ wifiNetworkInfo.getDetailedState());
			return WIFI_CONNECT_FAILED;
		}
		return WIFI_CONNECTED;
	}

	/**
	 * Accepts an SSID either already quoted or bare, and returns the networkId of the first match
	 * or -1.
	 */
	private int getConfigNetworkID(String ssid)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (int j = 0; j < existingConfigs.size(); j++)
		{
			WifiConfiguration existingConfig = existingConfigs.get(j);
			String configssid = existingConfig.SSID;
			if (configssid.equals(ssid))
			{
				return existingConfig.networkId;
			}
			if (existingConfig.SSID.equals("\"" + ssid + "\""))
			{
				return existingConfig.networkId;
			}
		}
		return -1;
	}

	/**
	 * 判断该SSID是否存在 
	 */
	private WifiConfiguration IsExsits(String SSID)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs)
		{
			if (existingConfig.SSID.equals("\"" + SSID + "\""))
			{
				return existingConfig;
			}
		}
		return null;
	}
	
	/**
	 * Like getConfigNetworkID but returns the position in getConfiguredNetworks, not the
	 * networkId.
	 */
	public int IsExsit(String SSID)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (int j = 0; j < existingConfigs.size(); j++)
		{
			WifiConfiguration existingConfig = existingConfigs.get(j);
			String configssid = existingConfig.SSID;
			if (configssid.equals(SSID))
				return j;
			if (existingConfig.SSID.equals("\"" + SSID + "\""))
				return j;
		}
		return -1;
	}

	/**
	 * netId is ignored and any pending DynamicReceiver stays registered, unlike the no-argument
	 * form.
	 */
	public void disconnectWifi(int netId)
	{
		mWifiManager.disconnect();
	}
	
	/**
	 * Dropping the receiver first keeps the supplicant events caused by this disconnect from being
	 * forwarded as part of an attempt.
	 */
	public void disconnectWifi()
	{
		if(mDynamicReceiver != null)
		{
			DynamicUnregisterReceiver();
			mDynamicReceiver = null;
		}
		mWifiManager.disconnect();
	}

	// 得到当前wifi网卡状态
	public int checkState()
	{
		return mWifiManager.getWifiState();
	}

	// 获取锁
	public void acquireWifiLock()
	{
		mWifiLock.acquire();
	}

	// 释放锁
	public void releaseWifiLock()
	{
		if (mWifiLock.isHeld())
		{
			mWifiLock.release();
		}
	}

	
	/**
	 * These getters read the cached mWifiInfo, so they reflect the last scan or construction,
	 * returning "NULL" or 0 when it was cleared.
	 */
	public String getMacAddress()
	{
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
	}

	// BSSID（基本服务集标志符）
	public String getBSSID()
	{
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
	}

	// 得到IP地址
	public int getIPAddress()
	{
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	// 得到连接的ID
	public int getNetworkId()
	{
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}

	public String getWifiInfo()
	{
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
	}

	/**
	 * Returns null, not an empty object, when no connection info is cached.
	 */
	public WifiState getActiveWifiInfo()
	{
		WifiState wifistate = null;
		if (mWifiInfo != null)
		{
			wifistate = new WifiState();
			wifistate.bssid = mWifiInfo.getBSSID();
			wifistate.ssid = mWifiInfo.getSSID();
			wifistate.mac = mWifiInfo.getMacAddress();
			wifistate.signal = mWifiInfo.getRssi();
		}
		return wifistate;
	}

	public List<ScanResult> getWifiList()
	{
		return mWifiList;
	}
	
	/**
	 * calculateSignalLevel with 4 buckets yields 0 to 3; results in bucket 0, the weakest, are
	 * dropped and the rest keep their order.
	 */
	public List<ScanResult> filterWifiList(List<ScanResult> wifiList)
	{
		List<ScanResult> ret = new ArrayList<ScanResult>();
		for(ScanResult item : wifiList)
		{
			int level = WifiManager.calculateSignalLevel(item.level, 4);
			if(level == 0)
				continue;
			ret.add(item);
		}
		
		return ret;
	}

	public ArrayList<NeighborWifi> getScanedWifi()
	{
		ArrayList<NeighborWifi> result = new ArrayList<NeighborWifi>();
		ScanResult item;
		for(int i = 0; i < mWifiList.size(); i++)
		{
			NeighborWifi nw = new NeighborWifi();
			item = mWifiList.get(i);
			nw.bssid = item.BSSID;
			nw.ssid = item.SSID;
			nw.capabilities = item.capabilities;
			nw.level = item.level;
			
			result.add(nw);
		}
		return result;
	}
	
	/**
	 * Finds the first scan result with the cached BSSID; the == test covers both being null.
	 * Returns null when nothing matches or no info is cached.
	 */
	public String getCurrentCapabilities()
	{
		String capabilities = null;
		if(mWifiInfo != null)
		{
			String currentBssid = mWifiInfo.getBSSID();
			for(ScanResult item : mWifiList)
			{
				if(item.BSSID == currentBssid
						|| (item.BSSID != null && item.BSSID.equals(currentBssid)))
				{
					capabilities = item.capabilities;
					break;
				}
			}
		}
		return capabilities;
	}

	// 搜索出所有的wifi接入点
	public StringBuilder lookUpScan()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mWifiList.size(); i++)
		{
			sb.append("Index_" + new Integer(i + 1).toString() + ":");

			sb.append(mWifiList.get(i).toString());
			sb.append("\n");
		}
		return sb;
	}

	/**
	 * Order matters because capability strings combine tokens: "[WPA2-EAP-CCMP]" contains both EAP
	 * and WPA and returns TYPE_EAP, "[WPA2-PSK-CCMP]" returns TYPE_WPA, "[WEP]" returns TYPE_WEP,
	 * and "[ESS]" returns TYPE_NO_PASSWD.
	 */
	public static int getSecurity(ScanResult scanResult)
	{
		if (scanResult.capabilities.contains("EAP"))
		{
			return TYPE_EAP;
		}
		else if (scanResult.capabilities.contains("WEP"))
		{
			return TYPE_WEP;
		}
		else if (scanResult.capabilities.contains("WPA"))
		{
			return TYPE_WPA;
		}
		else
		{
			return TYPE_NO_PASSWD;
		}
	}

	/**
	 * Reads live connection info and requires a COMPLETED supplicant on the same BSSID, not just
	 * the same SSID.
	 */
	public boolean isConnected(ScanResult scanResult)
	{
		final WifiInfo info = mWifiManager.getConnectionInfo();
		return info != null
				&& (info.getSupplicantState() == SupplicantState.COMPLETED)
				&& (info.getBSSID().equals(scanResult.BSSID));
	}

	/**
	 * Connects with a supplied password and, if the configuration was accepted, records it with
	 * type 0 for savePassword.
	 */
	public int checkShare(String pass, ScanResult scan)
	{
		int ret = addNetwork(scan.SSID, pass, getSecurity(scan));
		if(ret != -1)
			mConnectionRequest.put(scan.SSID, Pair.create(pass, 0));
		return ret;
	}

	/**
	 * index is used as a networkId and returned unchanged once removed.
	 */
	public int removeConfiguration(int index)
	{
		if (!mWifiManager.removeNetwork(index))
		{
			return -1;
		}
		return index;
	}

	/**
	 * Disconnects only when already linked to this exact BSSID; index is passed to the overload
	 * that ignores it.
	 */
	public int connectNetwork(ScanResult scanResult, String password, int type)
	{
		int index = getConfigNetworkID(scanResult.SSID);
		if (isConnected(scanResult))
		{
			disconnectWifi(index);
		}
		// The security type comes from the scan result. type is only stored with the password for
		// saving later.
		int ret = addNetwork(scanResult.SSID, password, getSecurity(scanResult));
		// The put follows addNetwork because DynamicRegisterReceiver, reached from there, empties
		// mConnectionRequest.
		if(ret != -1)
			mConnectionRequest.put(scanResult.SSID, Pair.create(password, type));
		return ret;
	}

	/**
	 * 将WIFI信息保存在本地
	 * 
	 * @param bssid
	 * @param password
	 * @param type
	 */
	public void savePassword(String bssid, String password, int type)
	{
		if(!bssid.equals(""))
		{
			mBufferManager.updateUserInput(bssid, password, type);
		}
	}
	
	/**
	 * mBSSID is emptied before storing, so a second call stores nothing until new credentials are
	 * set.
	 */
	public void savePasswordOld() 
	{
		if(!mBSSID.equals(""))
		{
			String bssid = mBSSID;
			mBSSID = "";
			mBufferManager.updateUserInput(bssid, mPassword, mType);
		}
	}
	
	/**
	 * Called when Wi-Fi reaches CONNECTED. Example: connectNetwork on Cafe with pw and type 19
	 * leaves {Cafe: (pw, 19)}; the live SSID "\"Cafe\"" strips to Cafe and matches, so
	 * updateUserInput gets the live BSSID, pw and 19. The whole map is then emptied and Cafe is
	 * white-listed.
	 */
	public void savePassword()
	{
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info != null)
		{
			String SSID = info.getSSID();
			if (SSID != null)
			{
				SSID = SSID.replace("\"", "");
				if (mConnectionRequest.containsKey(SSID))
				{
					String bssid = info.getBSSID();
					String password = mConnectionRequest.get(SSID).first;
					int type = mConnectionRequest.get(SSID).second;
					mBufferManager.updateUserInput(bssid, password, type);
					mConnectionRequest.clear();
					//记录好网络
					updateWhiteList(SSID);
				}
			}
		}
	}

	/**
	 * Uses a password already held by the buffer manager for this BSSID; returns -1 without
	 * connecting when none exists. No request is recorded, so savePassword does not store it
	 * again.
	 */
	public int connectViaShare(ScanResult scanResult)
	{
		int ret = -1;
		if(mBufferManager.isAvailable(scanResult.BSSID))
		{
			String password = mBufferManager.getWifiPassword(scanResult.BSSID);
			int encryptType = getSecurity(scanResult);
			ret = addNetwork(scanResult.SSID, password, encryptType);
		}
		
		return ret;
	}
	
	/**
	 * Only open networks are joined, pinned to the scanned BSSID with an empty password.
	 */
	public void connectWithNonpass(ScanResult scanResult)
	{
		if(getSecurity(scanResult) == TYPE_NO_PASSWD)
		{
			addNetwork(scanResult.SSID, scanResult.BSSID, "", TYPE_NO_PASSWD);
		}
	}
	
	/**
	 * If several rows share the BSSID, the last one read wins; null when none match.
	 */
	public OfflineWifiInfo getOfflineInfo(String bssid)
	{
		OfflineWifiInfo offlineInfo = null;
		ContentResolver cr = mContext.getContentResolver();
		String where = "bssid=?";
		Cursor cursor = cr.query(Provider.OfflineWifi.CONTENT_URI, null,
				where, new String[] {bssid}, null);
		while (cursor.moveToNext())
		{
			offlineInfo = new OfflineWifiInfo();
			offlineInfo.bssid = bssid;
			offlineInfo.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
			offlineInfo.password = cursor.getString(cursor.getColumnIndex("password"));
			offlineInfo.businessname = cursor.getString(cursor.getColumnIndex("business_name"));
			offlineInfo.businessinfo = cursor.getString(cursor.getColumnIndex("business_address"));
			offlineInfo.type = cursor.getString(cursor.getColumnIndex("ap_type"));
		}
		cursor.close();
		return offlineInfo;
	}
	
	public class OfflineWifiInfo
	{
		public String bssid;
		public String ssid;
		public String password;
		public String businessname;
		public String businessinfo;
		public String type;
	}

	/**
	 * startScan is asynchronous, so getScanResults returns the last completed scan. Returns the
	 * index in mWifiConfiguration of the last saved network whose quoted SSID equals the connected
	 * one, or -1.
	 */
	public int startScanOld()
	{
		int ret = -1;
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiItems.clear();
			mCurrentItem = null;
		}
		else
		{
			mWifiManager.startScan();
			mWifiList = mWifiManager.getScanResults();
			mWifiList = filterWifiList(mWifiList);//wifi list filter for invalide intensity
			mBufferManager.putWifiScans(mWifiList);
			mWifiConfiguration = mWifiManager.getConfiguredNetworks();

			mWifiItems.clear();
			mWifiInfo = mWifiManager.getConnectionInfo();
			NetworkInfo mNetworkInfo = mConManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mNetworkInfo != null)
			{
				if (mNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
				{
					mCurrentItem = null;
					mWifiInfo = null;
				}

				if (mWifiList != null)
				{
					// Keeps only the first result for each SSID in scan order, so other access
					// points of the same network are dropped; empty SSIDs and EAP networks are
					// skipped.
					Set<String> availables = new HashSet<String>();
					for (ScanResult item : mWifiList)
					{
						String SSID = item.SSID;
						if ("".equals(SSID))
							continue;
						if (getSecurity(item) == TYPE_EAP)
							continue;
						int level = WifiManager.calculateSignalLevel(item.level, 4);
						if (level == 0)
							continue;
						if(availables.contains(SSID))
							continue;
						availables.add(SSID);
						// Any SSID with a saved configuration is flagged isConntected; the one
						// matching the connected SSID becomes mCurrentItem instead of a list row.
						if (configContainsScanresult(mWifiConfiguration, item))
						{
							if ((mWifiInfo != null)
									&& (mWifiInfo.getSSID() != null)
									&& (mWifiInfo.getSSID()
											.replace("\"", "")
											.equals(item.SSID
													.replace("\"",
															""))))
							{
								mCurrentItem = new WifiListItem();
								mCurrentItem.item = item;
								mCurrentItem.isShared = mBufferManager.isSharedWifi(item.BSSID);
								mCurrentItem.isMyShared = mBufferManager.isMyshare(item.BSSID);
								mCurrentItem.isConntected = true;
								if (mOperator.containsKey(SSID))
								{
									if (getSecurity(item) == TYPE_NO_PASSWD)
										mCurrentItem.isOperator = true;
								}
							}
							else
							{
								WifiListItem sitem = new WifiListItem();
								sitem.item = item;
								sitem.isShared = mBufferManager.isSharedWifi(item.BSSID);
								sitem.isMyShared = mBufferManager.isMyshare(item.BSSID);
								sitem.isConntected = true;
								if (mOperator.containsKey(SSID))
								{
									if (getSecurity(item) == TYPE_NO_PASSWD)
										sitem.isOperator = true;
								}
								mWifiItems.add(sitem);
							}
						}
						else
						{
							WifiListItem sitem = new WifiListItem();
							sitem.item = item;
							sitem.isShared = mBufferManager.isSharedWifi(item.BSSID);
							sitem.isMyShared = mBufferManager.isMyshare(item.BSSID);
							sitem.isConntected = false;
							if (mOperator.containsKey(SSID))
							{
								if (getSecurity(item) == TYPE_NO_PASSWD)
									sitem.isOperator = true;
							}
							mWifiItems.add(sitem);
						}
					}
				}
				if ((mWifiConfiguration != null) && (mWifiInfo != null) && (mWifiInfo.getSSID() != null))
					for (int i = 0; i < mWifiConfiguration.size(); ++i)
					{
						WifiConfiguration wifiConfig = mWifiConfiguration.get(i);
						if (mWifiInfo.getSSID().equals(wifiConfig.SSID))
						{
							ret = i;
						}
					}
			}
		}
		return ret;
	}
	
	/**
	 * Only triggers a scan and computes the saved-network index. The lists are not rebuilt here;
	 * results arrive later through the rebroadcast SCAN_RESULTS_AVAILABLE_ACTION.
	 */
	public int startScanNew1()
	{
		int ret = -1;
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiItems.clear();
			mCurrentItem = null;
		}
		else
		{
			mWifiInfo = mWifiManager.getConnectionInfo();
			mWifiConfiguration = mWifiManager.getConfiguredNetworks();
			if ((mWifiConfiguration != null) && (mWifiInfo != null) && (mWifiInfo.getSSID() != null))
				for (int i = 0; i < mWifiConfiguration.size(); ++i)
				{
					WifiConfiguration wifiConfig = mWifiConfiguration.get(i);
					if (mWifiInfo.getSSID().equals(wifiConfig.SSID))
					{
						ret = i;
					}
				}
			mWifiManager.startScan();
		}
		return ret;
	}
	
	/**
	 * Same pipeline as startScanOld, except that the connected SSID becomes current whether or not
	 * it is saved. Other rows are flagged isConntected only when the SSID is in the white list and
	 * also has a saved configuration.
	 */
	public int startScanNew()
	{
		int ret = -1;
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiItems.clear();
			mCurrentItem = null;
		}
		else
		{
			mWifiManager.startScan();
			mWifiList = mWifiManager.getScanResults();
			mWifiList = filterWifiList(mWifiList);//wifi list filter for invalide intensity
			mBufferManager.putWifiScans(mWifiList);//save the wifi list
			mWifiConfiguration = mWifiManager.getConfiguredNetworks();

			mWifiItems.clear();
			mWifiInfo = mWifiManager.getConnectionInfo();
			NetworkInfo mNetworkInfo = mConManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mNetworkInfo != null)
			{
				if (mNetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
				{
					// Clearing mWifiInfo here means no row can become current and the cached
					// getters return their defaults until the next connected scan.
					mCurrentItem = null;
					mWifiInfo = null;
				}

				if (mWifiList != null)
				{
					Set<String> availables = new HashSet<String>();
					for (ScanResult item : mWifiList)
					{
						String SSID = item.SSID;
						if ("".equals(SSID))
						{
							continue;
						}
						if (getSecurity(item) == TYPE_EAP)
						{
							continue;
						}
						int level = WifiManager.calculateSignalLevel(item.level, 4);
						if (level == 0)
						{
							continue;
						}
						if(availables.contains(SSID))
						{
							continue;
						}
						
						availables.add(SSID);
						if ((mWifiInfo != null)
								&& (mWifiInfo.getSSID() != null)
								&& (mWifiInfo.getSSID()
										.replace("\"", "")
										.equals(item.SSID
												.replace("\"",
														""))))
						{
							mCurrentItem = new WifiListItem();
							mCurrentItem.item = item;
							mCurrentItem.isShared = mBufferManager.isSharedWifi(item.BSSID);
							mCurrentItem.isMyShared = mBufferManager.isMyshare(item.BSSID);
							mCurrentItem.isConntected = true;
							if (mOperator.containsKey(SSID))
							{
								if (getSecurity(item) == TYPE_NO_PASSWD)
									mCurrentItem.isOperator = true;
							}
						}
						else
						{
							if(isWhiteWifi(item))
							{
								WifiListItem sitem = new WifiListItem();
								sitem.item = item;
								sitem.isShared = mBufferManager.isSharedWifi(item.BSSID);
								sitem.isMyShared = mBufferManager.isMyshare(item.BSSID);
								sitem.isConntected = configContainsScanresult(mWifiConfiguration, item);
								if (mOperator.containsKey(SSID))
								{
									if (getSecurity(item) == TYPE_NO_PASSWD)
										sitem.isOperator = true;
								}
								mWifiItems.add(sitem);
							}
							else
							{
								WifiListItem sitem = new WifiListItem();
								sitem.item = item;
								sitem.isShared = mBufferManager.isSharedWifi(item.BSSID);
								sitem.isMyShared = mBufferManager.isMyshare(item.BSSID);
								sitem.isConntected = false;
								if (mOperator.containsKey(SSID))
								{
									if (getSecurity(item) == TYPE_NO_PASSWD)
										sitem.isOperator = true;
								}
								mWifiItems.add(sitem);
							}
						}
					}
				}
				// The last matching index wins if several saved entries share the SSID.
				if ((mWifiConfiguration != null) && (mWifiInfo != null) && (mWifiInfo.getSSID() != null))
					for (int i = 0; i < mWifiConfiguration.size(); ++i)
					{
						WifiConfiguration wifiConfig = mWifiConfiguration.get(i);
						if (mWifiInfo.getSSID().equals(wifiConfig.SSID))
						{
							ret = i;
						}
					}
			}
		}
		return ret;
	}
	public WifiListItem getCurrent()
	{
		return mCurrentItem;
	}
	
	public List<WifiListItem> getList()
	{
		return mWifiItems;
	}
	
	public void removeNetwork(int netID)
	{
		mWifiManager.removeNetwork(netID);
	}
	
	public Boolean isWifiOpened()
	{
		return mWifiManager.isWifiEnabled();
	}
	
	/**
	 * SSIDs loaded from the LoggedWifi provider plus those saved this session; the value is always
	 * true and only the keys are used.
	 */
	private Map<String, Boolean> mWhiteList = new HashMap<String, Boolean>();
	/**
	 * Runs once, from the constructor; later additions through updateWhiteList stay in memory
	 * only.
	 */
	private void loadWhiteList()
	{
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(Provider.LoggedWifi.CONTENT_URI,
				null, null, null, null);
		while (cursor.moveToNext())
		{
			String SSID = cursor.getString(cursor.getColumnIndex("ssid"));
			if(!mWhiteList.containsKey(SSID))
				mWhiteList.put(SSID, true);
		}
		
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Exact match on the raw scan SSID; savePassword adds quote-stripped SSIDs, which match scan
	 * SSIDs because these carry no quotes.
	 */
	private boolean isWhiteWifi(ScanResult result)
	{
		return mWhiteList.containsKey(result.SSID);
	}
	
	private void updateWhiteList(String SSID)
	{
		if(!mWhiteList.containsKey(SSID))
			mWhiteList.put(SSID, true);
	}
}
