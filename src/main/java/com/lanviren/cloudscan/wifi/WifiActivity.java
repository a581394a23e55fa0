/*
 * Shows the device's Wi-Fi state and the nearby networks reported by WifiService, and lets the
 * user connect, disconnect or share a password. It never scans on its own: requestData broadcasts
 * a request, the service answers with a WIFILISTREADY broadcast, MyReceiver stores that snapshot,
 * and refresh redraws from it. Every redraw runs on the main thread through mHandler.
 * handleRefresh copies the snapshot into mCurrentConnection and mAvailableList, which the item
 * clicks, the share dialog and WifiListAdapter then read. Connect, disconnect and share requests
 * all go through the shared Connector singleton.
 */
package com.lanviren.cloudscan.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiActivity extends Activity {




	/**
	 * Read only through isWifiEnabled and setWifiEnabled; the on/off result is cached in
	 * wifi_opend.
	 */
	private WifiManager mWifiManager;
	private PullToRefreshListView wifiList;
	private ImageView wifi_curr_singal;
	private TextView wifi_curr_ssid;
	private TextView wifi_myshare;
	private ImageView wifi_advice;
	private TextView wifi_open;
	private LinearLayout mNoWifi;
	private ImageView mWifiCry;
	private WifiListAdapter wifiListAdapter;
	private LinearLayout curr_wificonnect;
	/**
	 * Not read or written anywhere in this class.
	 */
	int currWifiId = -1;
	private LinearLayout curr_linearLayout;
	private LinearLayout curr_linearLayour_action;
	private TextView curr_disconn;
	private TextView curr_share;
	private TextView curr_nonshare;
	protected ProgressDialog m_Dialog;
	/**
	 * Cached result of updateWifiStatus; handleRefresh uses it to choose between the "turn Wi-Fi
	 * on" prompt and the network views.
	 */
	private Boolean wifi_opend = false;
	/**
	 * Singleton; onCreate gives it this activity as context, and onDestroy asks it to unregister
	 * its receiver.
	 */
	private Connector mConnector;
	private MyReceiver myReceiver;
	/**
	 * Maps operator SSIDs to display names, filled in onCreate; the adapter uses it to label
	 * operator hotspots.
	 */
	private Map<String, String> mOperator = new HashMap<String, String>();
	/**
	 * Connection the user acts on through the disconnect and share buttons; handleRefresh resets
	 * it from mCurWifiConnection, and handleNetworkChange sets it to null until fresh data
	 * arrives.
	 */
	private WifiServiceItem mCurrentConnection = new WifiServiceItem();
	/**
	 * List the adapter and item clicks read; handleRefresh refills it in place, so the adapter
	 * keeps pointing at the same list object.
	 */
	private List<WifiServiceItem> mAvailableList = new ArrayList<WifiServiceItem>();
	/**
	 * Latest snapshot from the service, replaced on each WIFILISTREADY and copied into the
	 * displayed fields only by handleRefresh.
	 */
	private WifiServiceItem mCurWifiConnection = new WifiServiceItem();
	private List<WifiServiceItem> mCurAvailableList = new ArrayList<WifiServiceItem>();
	private WifiServiceItem mCurrentRequest = new WifiServiceItem();
	/**
	 * Each run refreshes and then posts itself again 2000 ms later, so once posted it repeats
	 * until it is removed from mHandler.
	 */
	private Runnable mRefreshRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the service that answers data requests before any request is broadcast.
		Intent intent = new Intent(WifiActivity.this, WifiService.class);
		startService(intent);
		setContentView(R.layout.activity_wifi);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mConnector = Connector.getInstance();
		mConnector.setContext(WifiActivity.this);
		// 注册接收指定广播
		myReceiver = new MyReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiServiceConstant.WIFILISTREADY);
		mFilter.addAction(WifiServiceConstant.WIFISTATECHANGE);
		mFilter.addAction(WifiServiceConstant.NETWORKSTATECHANGE);
		// Registered before the first requestData, so the service's reply cannot be missed.
		registerReceiver(myReceiver, mFilter);

		String[] operator_wlan = getResources().getStringArray(
				R.array.operator_wlan);
		String[] operator_name = getResources().getStringArray(
				R.array.operator_name);
		// The two arrays are parallel: operator_name is indexed by the same position, so it must
		// have at least as many entries as operator_wlan.
		for (int i = 0; i < operator_wlan.length; ++i) {
			String key = operator_wlan[i];
			String value = operator_name[i];
			mOperator.put(key, value);
		}

		mRefreshRun = new Runnable() {
			public void run() {
				refresh();
				mHandler.postDelayed(mRefreshRun, 2000);
			}
		};
		
		// Order matters: the Wi-Fi flag is set and the views are found before the first redraw.
		// refresh only queues a message, so handleRefresh runs after onCreate returns.
		updateWifiStatus();
		initView();
		requestData();
		refresh();
		setListViewItemClick();
		setCurrWifiAction();

		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate; without this it would keep calling into
		// a destroyed activity.
		unregisterReceiver(myReceiver);
		if (mConnector != null) {
			mConnector.unregisterRecevier();
		}
	}

	private void updateWifiStatus() {
		if (mWifiManager.isWifiEnabled()) {
			wifi_opend = true;
		} else {
			wifi_opend = false;
		}
	}

	/**
	 * Only asks the system to enable Wi-Fi; the UI changes later, when the service reports the new
	 * state with WIFISTATECHANGE.
	 */
	private void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	private void initView() {
		wifiList = (PullToRefreshListView) findViewById(R.id.wifiList);
		curr_wificonnect = (LinearLayout) findViewById(R.id.cur_wificonnect);
		curr_linearLayout = (LinearLayout) findViewById(R.id.curr_linearLayout);
		curr_linearLayour_action = (LinearLayout) findViewById(R.id.curr_linearLayout_action);
		wifi_curr_ssid = (TextView) findViewById(R.id.wifi_curr_ssid);
		wifi_curr_singal = (ImageView) findViewById(R.id.wifi_curr_singal);
		curr_disconn = (TextView) findViewById(R.id.curr_disconn);
		curr_share = (TextView) findViewById(R.id.curr_share);
		curr_nonshare = (TextView) findViewById(R.id.curr_nonshare);
		wifi_myshare = (TextView) findViewById(R.id.wifi_myshare);

		wifi_advice = (ImageView) findViewById(R.id.wifi_advice);
		wifi_open = (TextView) findViewById(R.id.wifi_open);
		mNoWifi = (LinearLayout) findViewById(R.id.nowifi);
		mWifiCry = (ImageView) findViewById(R.id.wificry);
		// A pull-to-refresh stamps the current date and time as the last-updated label.
		// GetDataTask then requests new data and ends the pull animation.
		wifiList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {


			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME |
						DateUtils.FORMAT_SHOW_DATE | 
						DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		
		
		wifi_open.setClickable(true);
		wifi_open.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openWifi();
				Toast.makeText(getApplicationContext(), R.string.wifi_is_openning, Toast.LENGTH_SHORT).show();
			}
		});
		
		// Tapping the empty-state icon asks the service for a fresh list.
		mWifiCry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				requestData();
				Toast.makeText(getApplicationContext(), R.string.wifi_is_searching, Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void setCurrWifiAction() {
		
		
		curr_disconn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {


				// Null when handleNetworkChange has cleared it and no new snapshot has arrived
				// yet, so the tap does nothing then.
				if (mCurrentConnection != null && mConnector != null) {
					mConnector.doDisconnect();
					refresh();
				}
			}
		});
		
		curr_share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				
				// Builds a password dialog for the current connection.
				Toast.makeText(getApplicationContext(), R.string.wifi_only_master, Toast.LENGTH_SHORT).show();
				final EditText inputServer = new EditText(
						WifiActivity.this);
				inputServer.setFocusable(true);
				inputServer.setFocusableInTouchMode(true);
				inputServer.requestFocus();
				final InputMethodManager inputManager = (InputMethodManager) inputServer
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// The keyboard is opened 500 ms later on a Timer thread, after the dialog has had
				// time to show; the timer cancels itself after one run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						inputManager.showSoftInput(inputServer, 0);
						timer.cancel();
					}
				}, 500);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WifiActivity.this);
				builder.setTitle(R.string.wifi_input_password)
						.setView(inputServer);
				builder.setPositiveButton(R.string.act_btn_verify, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								inputManager.hideSoftInputFromWindow(
										inputServer.getWindowToken(), 0);
								String password = inputServer.getText()
										.toString();
								// Stores the typed password in the current connection, sets Shared
								// to 0 and passes the item to doConnect with 1 as the second
								// argument.
								if (mCurrentConnection != null && mConnector != null) {
									mCurrentConnection.Password = password;
									mCurrentConnection.Shared = 0;
									mConnector.doConnect(mCurrentConnection, 1);

								}
							}
						});
				builder.setNegativeButton(R.string.act_btn_cancle, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								inputManager.hideSoftInputFromWindow(
										inputServer.getWindowToken(), 0);
							}
						});

				builder.show();
				
				
			}
		});
	}

	private int currPosition = -1;

	private void setListViewItemClick() {
		wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				currPosition = position;
				// Position 0 is skipped. Position n maps to mAvailableList index n - 1, so tapping
				// position 3 connects to the item at index 2.
				if (currPosition >= 1) {

					mCurrentRequest = mAvailableList.get(currPosition - 1);

					if (mCurrentRequest != null) {
						// The item-click path passes -1 as doConnect's second argument, unlike the
						// share dialog, which passes 1.
						mConnector.doConnect(mCurrentRequest, -1);
					}
				}
			}
		});
	}

	private int getWifiSingalImageResourceByLevel(int level) {
		// calculateSignalLevel with 4 levels returns 0 to 3. For example, an RSSI of -70 gives
		// (-70 + 100) * 3 / 45 = 2, which selects ic_wifi_2. The resource stays 0 only for a level
		// outside 0 to 3.
		int wifi_singal = WifiManager.calculateSignalLevel(level, 4);
		int wifi_singal_resid = 0;
		if (wifi_singal == 3) {
			wifi_singal_resid = R.drawable.ic_wifi_3;
		} else if (wifi_singal == 2) {
			wifi_singal_resid = R.drawable.ic_wifi_2;
		} else if (wifi_singal == 1) {
			wifi_singal_resid = R.drawable.ic_wifi_1;
		} else if (wifi_singal == 0) {
			wifi_singal_resid = R.drawable.ic_wifi_0;
		}
		return wifi_singal_resid;
	}

	public void handleWifiStateChange() {
		updateWifiStatus();
		refresh();
	}

	/**
	 * The service packs the current connection under "current" and the visible networks under
	 * "available" inside a Bundle stored under "value". Only the snapshot fields change here; the
	 * displayed ones change in handleRefresh.
	 */
	public void handleWifisReady(Intent intent) {
		Bundle bundle = intent.getBundleExtra("value");
		mCurWifiConnection = bundle.getParcelable("current");
		mCurAvailableList = bundle.getParcelableArrayList("available");
		refresh();
	}

	public void handleNetworkChange(Intent intent) {
		// Clears the stale connection and asks the service again; the reply repopulates the
		// snapshot through handleWifisReady.
		mCurrentConnection = null;
		requestData();
	}

	private void refresh() {
		// Message 1 redraws the screen; posting it lets broadcast and timer callbacks share one
		// path onto the main thread.
		mHandler.sendEmptyMessage(1);
		Log.i("REFRESH", "refresh");
	}

	private void requestData() {
		// Message 2 sends the service a data request; the answer comes back as a WIFILISTREADY
		// broadcast.
		mHandler.sendEmptyMessage(2);
		Log.i("REFRESH", "Request Data");
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				handleRefresh();
				break;
			case 2:
				Intent intent = new Intent(WifiServiceConstant.INFORMATION);
				intent.putExtra("cmd", WifiServiceConstant.AVAILABLE);
				sendBroadcast(intent);
				break;
			}
		}
	};

	public boolean isRefresh = false;

	/**
	 * Redraws the whole screen from wifi_opend and the latest snapshot. When Wi-Fi is off, only
	 * the advice image and the open button are shown.
	 */
	public synchronized void handleRefresh() {
		if(wifi_opend == false) {
			curr_wificonnect.setVisibility(View.GONE);
			curr_linearLayout.setVisibility(View.GONE);
			curr_linearLayour_action.setVisibility(View.GONE);
			wifiList.setVisibility(View.GONE);
			wifi_advice.setVisibility(View.VISIBLE);
			wifi_open.setVisibility(View.VISIBLE);
			mNoWifi.setVisibility(View.GONE);
		}
		else {
			wifi_advice.setVisibility(View.GONE);
			wifi_open.setVisibility(View.GONE);
			wifiList.setVisibility(View.VISIBLE);
			// mCurrentConnection and mCurWifiConnection now point at the same object, so the share
			// dialog's edits also change the snapshot.
			mCurrentConnection = mCurWifiConnection;
			mAvailableList.clear();
			mAvailableList.addAll(mCurAvailableList);
			// The "no Wi-Fi" view appears only when the list is empty and there is no current
			// connection. A connection with an empty list still shows the list area.
			if (mAvailableList.size() == 0 && mCurrentConnection == null) {
				wifiList.setVisibility(View.GONE);
				mNoWifi.setVisibility(View.VISIBLE);
			} else {
				mNoWifi.setVisibility(View.GONE);
			}
			// A current connection with an empty SSID counts as no connection and hides the
			// connection panel.
			if (mCurrentConnection != null && !mCurrentConnection.SSID.equals("")) {
				// Operator hotspots take priority: they show the non-share label even if MyShared
				// is 1. Only a network that is neither an operator hotspot nor already shared by
				// the user gets a clickable share button.
				if (mCurrentConnection.Operator == 1) {
					curr_nonshare.setVisibility(View.VISIBLE);
					curr_share.setVisibility(View.GONE);
					wifi_myshare.setVisibility(View.GONE);

					curr_share.setClickable(false);
				}
				else if (mCurrentConnection.MyShared == 1) {
					curr_share.setVisibility(View.GONE);
					wifi_myshare.setVisibility(View.VISIBLE);
					curr_nonshare.setVisibility(View.GONE);
					curr_share.setClickable(false);
				}
				else {
					curr_share.setVisibility(View.VISIBLE);
					wifi_myshare.setVisibility(View.GONE);
					curr_nonshare.setVisibility(View.GONE);
					curr_share.setClickable(true);
				}
					
				wifi_curr_ssid.setText(mCurWifiConnection.SSID);
				wifi_curr_singal
						.setImageResource(getWifiSingalImageResourceByLevel(mCurWifiConnection.Level));
				curr_wificonnect.setVisibility(View.VISIBLE);
				curr_linearLayout.setVisibility(View.VISIBLE);
				curr_linearLayour_action.setVisibility(View.VISIBLE);
			} else {
				curr_wificonnect.setVisibility(View.GONE);
				curr_linearLayout.setVisibility(View.GONE);
				curr_linearLayour_action.setVisibility(View.GONE);

			}

			// The adapter is created on the first redraw with Wi-Fi on, since it reads
			// mAvailableList directly.
			if (wifiListAdapter == null) {
				wifiListAdapter = new WifiListAdapter(this);
				wifiList.setAdapter(wifiListAdapter);
				wifiListAdapter.notifyDataSetChanged();
			} else {
				wifiListAdapter.notifyDataSetChanged();
			}

		}
	}
	
	
	/**
	 * Backs the pull-to-refresh gesture. It waits 2000 ms off the main thread, then runs
	 * onPostExecute on the main thread, where it is safe to call requestData and
	 * onRefreshComplete.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<WifiServiceItem>> {

		@Override
		protected List<WifiServiceItem> doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			// Returns the shared list reference; onPostExecute does not use it except to pass it
			// to super.
			return mAvailableList;
		}

		@Override
		protected void onPostExecute(List<WifiServiceItem> result) {
			// Call onRefreshComplete when the list has been refreshed.
			requestData();
			wifiList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each action is handled on the main thread by the activity's methods. For a network
			// change the Wi-Fi flag is refreshed before the data request, so the next redraw uses
			// the current state.
			if (action.equals(WifiServiceConstant.WIFILISTREADY)) {
				handleWifisReady(intent);
			} else if (action.equals(WifiServiceConstant.WIFISTATECHANGE)) {
				handleWifiStateChange();
			} else if (action.equals(WifiServiceConstant.NETWORKSTATECHANGE)) {
				updateWifiStatus();
				handleNetworkChange(intent);
			}
		}
	}

	public final class ViewHolder {
		public TextView wifi_title;
		public TextView wifi_info;
		public ImageView wifi_singal;
		public ImageView wifi_pass;
	}
	public final class ViewOtherHolder {
		public TextView wifi_title;
		public ImageView wifi_singal;
	}
	public class WifiListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public WifiListAdapter(Context context) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// The row count follows mAvailableList; getItem and getItemId return placeholders, so
			// callers must read mAvailableList by position instead.
			return mAvailableList.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(int i, View vi, ViewGroup vg) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, which saves repeating the
			// findViewById lookups.
			if (vi == null) {
				holder = new ViewHolder();
				vi = mInflater.inflate(R.layout.wifi_list_item, null);
				holder.wifi_title = (TextView) vi.findViewById(R.id.wifi_title);
				holder.wifi_info = (TextView) vi.findViewById(R.id.wifi_info);
				holder.wifi_singal = (ImageView) vi
						.findViewById(R.id.wifi_singal);
				holder.wifi_pass = (ImageView) vi.findViewById(R.id.wifi_pass);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			WifiServiceItem item = mAvailableList.get(i);
			holder.wifi_title.setText(item.SSID);
			holder.wifi_singal
					.setBackgroundResource(getWifiSingalImageResourceByLevel(item.Level));
			// The status text is chosen in priority order: connected (unless the SSID is an
			// operator hotspot), shared password, operator name, open network, password needed.
			// For example, a connected operator SSID falls through to its operator name.
			if (item.Conntected == 1 && !mOperator.containsKey(item.SSID)) {
				
				holder.wifi_info.setText(R.string.wifi_have_connected);
			} else if (item.Shared == 1) {
				holder.wifi_info.setText(R.string.wifi_share_password);
			} else if (item.Operator == 1) {
				holder.wifi_info.setText(mOperator.get(item.SSID));
			} else if (item.Encrypt == WifiServiceConstant.TYPE_NO_PASSWD) {
				holder.wifi_info.setText(R.string.wifi_no_password);
			} else {
				holder.wifi_info.setText(R.string.wifi_need_password);
			}

			// Shared networks get the share icon, open networks no icon, and all others the lock
			// icon; each row sets a value so recycled rows never keep an old icon.
			if (item.Shared == 1) {
				holder.wifi_pass
						.setBackgroundResource(R.drawable.wifi_share);
			} else {
				if (item.Encrypt == WifiServiceConstant.TYPE_NO_PASSWD) {
					holder.wifi_pass.setBackgroundResource(0);
				} else {
					holder.wifi_pass.setBackgroundResource(R.drawable.wifi_pass);
				}
			}

			return vi;
		}
	}

}
