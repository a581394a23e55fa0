/*
 * Carries a failed scan's error codes, partial results and the reply Messenger; errno starts at
 * 255.
 */
package com.lanviren.dh.myapplication.app;

import android.os.Messenger;

public class ErrMsg {
    public int errno;
    public int exterr1;
    public int exterr2;
    public Object obj;
    Messenger msger;
    public  ErrMsg(Messenger messenger) {
	errno = 255;
	msger = messenger;
    } 
}
