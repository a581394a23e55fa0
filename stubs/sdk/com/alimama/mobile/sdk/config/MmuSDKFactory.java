// Stand-in for the ad SDK's MmuSDKFactory: hands out the one placeholder MmuSDK.
package com.alimama.mobile.sdk.config;

import com.alimama.mobile.sdk.MmuSDK;

public class MmuSDKFactory {
    private static final MmuSDK sdk = new MmuSDK();

    public static MmuSDK getMmuSDK() {
        return sdk;
    }
}
