/*
 * Drives Wi-Fi connection attempts from the UI and reacts to their results. doConnect,
 * doConnectWithNoProgress and the password dialog send a CONNECT broadcast carrying the current
 * WifiServiceItem. ConnectReceiver listens for WIFICONNECTRET, drops results whose ssid differs
 * from mCurrent, and dispatches by retCode to the handlers. The handlers close the progress
 * dialog, toast share outcomes, save user-entered logins to the LoggedWifi provider and notify the
 * registered IConnectCallbacks. setContext must be called before anything else, because it
 * supplies the Context and registers the receiver.
 */
package com.lanviren.cloudscan.wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lanviren.cloudscan.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Connector {
	/**
	 * Created lazily on first request; getInstance and getConnectClient return the same object.
	 */
	private static Connector instance = null;
	
	/**
	 * Network being connected. Incoming results are matched against its SSID, and the password
	 * dialog writes Password and Shared into it.
	 */
	private WifiServiceItem mCurrent = null;
	private Context mContext = null;
	private ConnectReceiver mReceiver = null;
	/**
	 * Set by doConnect when share is 1. It makes the handlers toast the share outcome, and it is
	 * cleared after one result.
	 */
	private boolean mSharedFlag = false;
	/**
	 * Set when the user confirms the password dialog. On success the network is then saved to the
	 * white list; on auth failure the dialog is offered again.
	 */
	private boolean mUserEnter = false;
	/**
	 * True for doConnectWithNoProgress attempts; it suppresses the password dialog after
	 * add-network or auth errors.
	 */
	private boolean mFreeWifi = false;
	
	/**
	 * Keyed by caller name, so registering a name again replaces its earlier callback.
	 */
	private Map<String,IConnectCallback> mCallbacks = new HashMap<String, IConnectCallback>();
	
	private Connector() {
	}
	
	public static Connector getInstance() {
		if (instance == null) {
			instance = new Connector();
		}
		return instance;
	}
	
	protected ProgressDialog m_Dialog;

	public static Connector getConnectClient() {
		if (instance == null) {
			instance = new Connector();
		}
		return instance;
	}

	/**
	 * Must run before connect, disconnect or any handler, since all of them use mContext.
	 */
	public void setContext(Context context) {
		mContext = context;
		mReceiver = new ConnectReceiver();
		registerReceiver();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		unregisterRecevier();
	}
	
	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiServiceConstant.WIFICONNECTRET);
		mContext.registerReceiver(mReceiver, intentFilter);
	}
	
	public void unregisterRecevier() {
		mContext.unregisterReceiver(mReceiver);
	}
	
	private class ConnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Results for another network, or arriving while mCurrent is null after doDisconnect,
			// are dropped. A retCode not in the switch, including the -1 default, does nothing.
			if (intent.getAction().equals(WifiServiceConstant.WIFICONNECTRET)) {
				String ssid = intent.getStringExtra("ssid");
				if (mCurrent != null && ssid != null && ssid.equals(mCurrent.SSID)) {
					int retCode = intent.getIntExtra("retCode", -1);
					switch(retCode){
					case WifiServiceConstant.ADD_NETWORK_ERROR:
						handleAddNetworkError(intent);
						break;
					case WifiServiceConstant.AUTHORITY_FAILD:
						handleAuthFailed(intent);
						break;
					case WifiServiceConstant.CONNECTED:
						handleConnectSuccess(intent);
						break;
					case WifiServiceConstant.DISCONNECTED:
						handleDisconnected(intent);
						break;
					case WifiServiceConstant.IPOBTAIN:
						handleObtainIp();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns false whether or not a callback was replaced.
	 */
	public boolean registerCallback(String name, IConnectCallback callback) {
		if (mCallbacks.containsKey(name)) {
			mCallbacks.remove(name);
		}
		mCallbacks.put(name, callback);
		return false;
	}
	
	public void unregisterCallback(String name) {
		if (mCallbacks.containsKey(name)) {
			mCallbacks.remove(name);
		}
	}
	
	/**
	 * On an add-network error, a share attempt only toasts. A normal attempt reopens the password
	 * dialog so the user can retry. A free-Wi-Fi attempt only closes the progress dialog.
	 */
	public void handleAddNetworkError(Intent intent) {
		stopProgress();
		
		if (mSharedFlag) {
			Toast toast = Toast.makeText(mContext, "分享失败！",
					Toast.LENGTH_SHORT);
			toast.show();
			mSharedFlag = false;
		}else if(!mFreeWifi){
			wifiPassLink();
		}
	}

	public void handleConnectSuccess(Intent intent) {
		stopProgress();
		if (mSharedFlag) {
			Toast toast = Toast.makeText(mContext, "亲，分享成功啦！",
					Toast.LENGTH_SHORT);
			toast.show();
			mSharedFlag = false;
		}
		// Only a connection completed through the password dialog is stored as a known network.
		if(mUserEnter){
			addCurrentToWhiteList();
			mUserEnter = false;
		}
		for(IConnectCallback callback:mCallbacks.values()){
			callback.connected();
		}
	}

	public void handleDisconnected(Intent intent) {
	}

	public void handleAuthFailed(Intent intent) {
		stopProgress();
		if (mSharedFlag) {
			Toast toast = Toast.makeText(mContext, "亲，密码输入有误，WiFi分享失败啦！",
					Toast.LENGTH_SHORT);
			toast.show();
			mSharedFlag = false;
		}
		
		if (mUserEnter) {
			Toast toast = Toast.makeText(mContext, "亲，密码输入有误，重新试试看看！",
					Toast.LENGTH_SHORT);
			toast.show();
			if(!mFreeWifi)
				wifiPassLink();
		}
		
		for(IConnectCallback callback:mCallbacks.values()){
			callback.authFailed();
		}
	}

	public void handleObtainIp() {
		setProgressMsg("正在获取IP地址...");
	}
	
	/**
	 * Inserts ssid, bssid, flag 1 and the current local time formatted as yyyy-MM-dd HH:mm:ss into
	 * the LoggedWifi provider; mCurrent must be non-null.
	 */
	public void addCurrentToWhiteList() {
		ContentResolver resolver = mContext.getContentResolver();
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(now);
		ContentValues values = new ContentValues();
		values.put("ssid",mCurrent.SSID);
		values.put("bssid",mCurrent.BSSID);
		values.put("flag",Integer.valueOf(1));
		values.put("updatetime",dateString);
		resolver.insert(Provider.LoggedWifi.CONTENT_URI, values);
		
	}
	
	/**
	 * The dialog stays up until a result handler calls stopProgress. Touching outside it does not
	 * close it, and cancelling runs an empty listener.
	 */
	protected void startProgress(String msg){
		m_Dialog = new ProgressDialog(mContext);
		m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		m_Dialog.setMessage(msg);
		m_Dialog.setIndeterminate(false);
		m_Dialog.setCanceledOnTouchOutside(false);
		m_Dialog.show();
	}
	
	protected void setProgressMsg(String msg){
		if(m_Dialog != null){
			m_Dialog.setMessage(msg);
		}
	}
	
	protected void stopProgress(){
		if (m_Dialog != null){
			m_Dialog.dismiss();
			m_Dialog = null;
		}
	}
	
	public void disconnect(){
    	Intent intent = new Intent(WifiServiceConstant.OPERATION);
    	intent.putExtra("cmd", WifiServiceConstant.DISCONNECT);
    	mContext.sendBroadcast(intent);
	}
	
	/**
	 * The broadcast is limited to this app's package and carries the item as a Parcelable under
	 * wifi inside a bundle. The outcome comes back later as a WIFICONNECTRET broadcast.
	 */
	public void connect(WifiServiceItem wifi){
		Intent intent = new Intent(WifiServiceConstant.OPERATION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("cmd", WifiServiceConstant.CONNECT);
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("wifi", wifi);
    	intent.putExtra("bundle", bundle);
	    mContext.sendBroadcast(intent);

	}
	/**
	 * Does nothing while mCurrent is null. The keyboard is requested on a Timer thread 500 ms
	 * after the password field takes focus.
	 */
	private void wifiPassLink(){
		if(mCurrent != null){
			final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        final View dialogView = inflater.inflate(R.layout.dialog, null);
	        final CheckBox showPass = (CheckBox) dialogView.findViewById(R.id.showPass);
	        final CheckBox shareWifi=(CheckBox)dialogView.findViewById(R.id.shareWifi);
	        final EditText inputServer = (EditText) dialogView.findViewById(R.id.wifiPass);
	        inputServer.setFocusable(true);
	        inputServer.setFocusableInTouchMode(true);
	        inputServer.requestFocus();
	        final Timer timer = new Timer();
	        timer.schedule(new TimerTask() {
	           @Override
	           public void run() {
	               inputManager.showSoftInput(inputServer, 0);
	               timer.cancel();
	           }
	        }, 500);
	        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	            	if(isChecked){
	            		inputServer.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	            	}else{
	            		inputServer.setTransformationMethod(PasswordTransformationMethod.getInstance());
	            	}
	            }
	        });
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        builder.setTitle(mCurrent.SSID)
			 .setView(dialogView);
	        builder.setPositiveButton("确认", 
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							inputManager.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
							String text = inputServer.getText().toString();
							// A checked share box maps to Shared 0 and an unchecked one to 1.
							int shared=shareWifi.isChecked()?0:1;
							mCurrent.Password = text;
							mCurrent.Shared = shared;
							// The progress dialog is opened before connect so that the result
							// handlers have a dialog to dismiss.
							startProgress("正在连接....");
							mUserEnter = true;							
							connect(mCurrent);
						}

					});
		    builder.setNegativeButton("取消", 
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							inputManager.hideSoftInputFromWindow(inputServer.getWindowToken(), 0);
						}
					});
		   builder.show();
		}
	}
	
	/**
	 * With share 1 it connects at once as a share check. Otherwise it connects without asking when
	 * the network was connected before, is shared, or has no password, and shows the password
	 * dialog in every other case. For example, Encrypt TYPE_NO_PASSWD with Shared 0 connects
	 * directly.
	 */
	public void doConnect(WifiServiceItem wifi, int share){
		mFreeWifi = false;
		mCurrent = wifi;
		if (share == 1){
			mSharedFlag = true;
			startProgress("正在验证密码....");
			connect(wifi);
			return;
		}
		
		if (wifi.Conntected == 1 || wifi.Shared == 1 || wifi.Encrypt == WifiServiceConstant.TYPE_NO_PASSWD) {
			startProgress("正在连接....");
			connect(wifi);
		} else {
			wifiPassLink();
		}
	}
	
	/**
	 * Clearing mCurrent first makes the receiver ignore any later result for the old network.
	 */
	public void doDisconnect(){
		mCurrent = null;
		disconnect();
	}
	
	/**
	 * Shows no progress dialog and, through mFreeWifi, no password prompt on failure; callbacks
	 * still hear of success or auth failure.
	 */
	public void doConnectWithNoProgress(WifiServiceItem wifi){
		mFreeWifi = true;
		mCurrent = wifi;
		connect(wifi);
	}
	
}
