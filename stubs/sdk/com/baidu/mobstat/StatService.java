// Stand-in for the analytics SDK's StatService: events are only written to the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.i("StatService", eventId + " " + label + " " + count);
    }
}
