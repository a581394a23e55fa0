// Stand-in for the push SDK's internal action base class: one action handled per JSON message.
package com.igexin.push.core.a;

import org.json.JSONObject;

public abstract class b {
    public abstract boolean a(Object arg, JSONObject message);
}
