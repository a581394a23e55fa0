/*
 * Activity that shows the inset layout and fills its nat container with a native ad from an ad SDK
 * for a fixed slot id.
 */
package com.lanviren.cloudscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.alimama.mobile.sdk.MmuSDK;
import com.alimama.mobile.sdk.config.HandleProperties;
import com.alimama.mobile.sdk.config.MmuSDKFactory;

public class HandleActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		            setContentView(R.layout.inset);
		            ViewGroup nat = (ViewGroup)findViewById(R.id.nat);
		            String slotId = "64918";
		            setupAlimama(nat,slotId);

	}
	
	private void setupAlimama(ViewGroup nativeAdsView, String slotId) {
        // The SDK is initialised with the application on each call, and this happens before
        // attach.
        MmuSDK mmuSDK = MmuSDKFactory.getMmuSDK();
        mmuSDK.init(getApplication());
        // The ad attaches into nativeAdsView itself.
        HandleProperties properties = new HandleProperties(slotId, nativeAdsView);
        mmuSDK.attach(properties);
    }

}
