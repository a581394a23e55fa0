// Stand-in for the ad SDK's MmuSDK (the real SDK is not served by any registry): no ads are
// fetched; attach() puts one plain placeholder ad view into the container it is given.
package com.alimama.mobile.sdk;

import android.app.Application;
import android.graphics.Color;
import android.widget.TextView;

import com.alimama.mobile.sdk.config.HandleProperties;

public class MmuSDK {
    private Application application;

    public void init(Application application) {
        this.application = application;
    }

    public void attach(HandleProperties properties) {
        TextView ad = new TextView(properties.getContainer().getContext());
        ad.setText("Ad " + properties.getSlotId());
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.LTGRAY);
        properties.getContainer().addView(ad);
    }
}
