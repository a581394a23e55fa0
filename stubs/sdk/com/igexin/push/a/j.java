// Stand-in for the push SDK's internal settings class j: only the tag string n reads.
package com.igexin.push.a;

public class j {
    public static String a = "PushReceipt";
}
