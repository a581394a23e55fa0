// Stand-in for the push SDK's internal message store: answers from the message ids it holds.
package com.igexin.push.core.c;

import java.util.HashSet;
import java.util.Set;

public class c {
    private static final c instance = new c();
    public final Set<Long> ids = new HashSet<Long>();

    public static c a() {
        return instance;
    }

    public boolean a(long id) {
        return ids.contains(id);
    }
}
