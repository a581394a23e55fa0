/*
 * Two checks on push classes, read through their fields. The first stores id 42 and expects sent
 * to rise once, and only for action "received" with id "42". The second expects i to be true only
 * after the seven bytes "12345ok", and false after shorter, null or "12345no" input.
 */
package com.igexin.push;

import com.igexin.push.core.a.f;
import com.igexin.push.core.a.n;
import com.igexin.push.core.c.c;
import com.igexin.push.f.a.b;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {
    @Test
    public void receiptFollowsUpOnlyForAStoredId() throws Exception {
        c.a().ids.add(42L);
        int before = f.a().sent;
        n receipt = new n();
        receipt.a(null, new JSONObject("{\"action\":\"received\",\"id\":\"42\"}"));
        assertEquals(before + 1, f.a().sent);
        receipt.a(null, new JSONObject("{\"action\":\"received\",\"id\":\"43\"}"));
        receipt.a(null, new JSONObject("{\"action\":\"received\",\"id\":\"x42\"}"));
        receipt.a(null, new JSONObject("{\"action\":\"sent\",\"id\":\"42\"}"));
        assertEquals(before + 1, f.a().sent);
    }

    @Test
    public void replyIsOkOnlyWithOkAtBytesFiveAndSix() throws Exception {
        b reply = new b("reply") {
        };
        reply.a("12345ok".getBytes("UTF-8"));
        assertTrue(reply.i);
        reply.a("12345ok".substring(0, 6).getBytes("UTF-8"));
        assertFalse(reply.i);
        // Setting i true first shows that null input clears it, rather than merely leaving it
        // false.
        reply.a("12345ok".getBytes("UTF-8"));
        reply.a((byte[]) null);
        assertFalse(reply.i);
        reply.a("12345no".getBytes("UTF-8"));
        assertFalse(reply.i);
    }
}
