/*
 * Abstract base for subclasses of a_2 that holds a name, a result flag and a payload. a(byte[])
 * clears i and sets it only for data of at least 7 bytes whose bytes at indexes 5 and 6 match.
 * b(byte[]) stores the payload that d() returns, and a(Exception) does nothing.
 */
package com.igexin.push.f.a;

import com.igexin.a.a.d.a_2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

abstract public class b extends a_2 {
    public boolean i;
    byte[] f_2;
    InputStream g_2;
    long h;
    String e;

    public b(String name) {
        this.e = name;
    }

    public void a(Exception e) {
    }

    public void a(byte[] data) throws UnsupportedEncodingException {
        this.i = false;
        // bytes 5 and 6 spell "ok"
        if (data != null && data.length >= 7 && data[5] == 111 && data[6] == 107) {
            this.i = true;
        }
    }

    public void b(byte[] data) {
        this.f_2 = data;
    }

    public String c() {
        return this.e;
    }

    public byte[] d() {
        return this.f_2;
    }

    public InputStream e() {
        return this.g_2;
    }

    public long f() {
        return this.h;
    }
}
