// Stand-in for the push SDK's internal follow-up action f: g() counts the follow-ups it was asked for.
package com.igexin.push.core.a;

public class f {
    private static final f instance = new f();
    public int sent;

    public static f a() {
        return instance;
    }

    public void g() {
        sent++;
    }
}
