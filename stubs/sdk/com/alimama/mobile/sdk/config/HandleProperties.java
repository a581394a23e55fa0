// Stand-in for the ad SDK's HandleProperties: the ad slot id and the container the ad goes into.
package com.alimama.mobile.sdk.config;

import android.view.ViewGroup;

public class HandleProperties {
    private final String slotId;
    private final ViewGroup container;

    public HandleProperties(String slotId, ViewGroup container) {
        this.slotId = slotId;
        this.container = container;
    }

    public String getSlotId() {
        return slotId;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
