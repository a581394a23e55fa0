/*
 * Handles a JSON message whose "action" is "received". The "id" is parsed as a long and checked
 * through c.c.a().a; when that returns true, f.a().g() is called. A missing field or a non-numeric
 * id is swallowed, and the method always returns true.
 */
package com.igexin.push.core.a;

import org.json.JSONException;
import org.json.JSONObject;

public class n extends b {

    private static final String a = com.igexin.push.a.j.a;

    @Override
    public boolean a(Object arg, JSONObject message) {
        try {
            if(message.has("action")){
                String action = message.getString("action");
                if(action.equals("received")){
                    String id = message.getString("id");
                    try {
                        long msgID = Long.parseLong(id);
                        boolean messageExisted = com.igexin.push.core.c.c.a().a(msgID);
                        if (messageExisted) {
                            f.a().g();
                        }
                    }catch (NumberFormatException e){

                    }
                }
            }
        } catch (JSONException e) {
        }
        return true;
    }
}
