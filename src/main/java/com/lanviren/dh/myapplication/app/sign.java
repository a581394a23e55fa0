/*
 * Builds HMAC-SHA1 request tokens keyed by a caller-supplied string. Both generators first add the
 * current Unix time in seconds under "time" to the caller's own map, then sign, Base64 the MAC and
 * percent-encode it as the token, returning it with the payload (a JSON body, or a query string
 * whose signed form comes from get_sign_data). If a crypto or encoding step fails, the exception
 * is printed and the unfilled slots stay null.
 */
package com.lanviren.dh.myapplication.app;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * @description sign to allow the access to the server
 * 
 */
public class sign {

    private static final String HMAC_SHA1// Hamc-sha1
            = "HmacSHA1";

    /**
     * 根据传入的参数列表编码得到token值和post字符串
     * 
     * @param sParaTemp
     *            参数列表
     * @return [0] token值, [1] JSON字符串
     */
    public static String[] json_generate_sign(String method,
            Map<String, Object> sParaTemp, String private_key_) {
        String ret[] = new String[2];
        // Added before serialising, so the timestamp is both signed and sent in the JSON body.
        sParaTemp.put("time", System.currentTimeMillis() / 1000);
        JSONObject jObj = new JSONObject(sParaTemp);
        String sPara = jObj.toString();
        byte[] rawKey = private_key_.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(rawKey, HMAC_SHA1);

        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            // The MAC covers the method name followed directly by the JSON text, with no
            // separator.
            byte[] rawHmac = mac.doFinal((method + sPara).getBytes());
            // Base64.DEFAULT ends its output with a newline, which trim removes before
            // percent-encoding.
            String request_token = encode64(rawHmac).trim();
            ret[0] = rawurlEncode(request_token, "utf-8");
            ret[1] = sPara;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /*
     * token over the sorted parameters, plus the url-encoded query string
     */
    public static String[] url_generate_sign(String method,
            Map<String, Object> sParaTemp, String private_key_) {
    	String ret[] = new String[2];
        byte[] rawKey = private_key_.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(rawKey, HMAC_SHA1);
        try {
        
			sParaTemp.put("time", System.currentTimeMillis() / 1000);
			String signData = get_sign_data(method, sParaTemp);
        
        
            
             Mac mac = Mac.getInstance(HMAC_SHA1);
             mac.init(signingKey);
             byte[] rawHmac = mac.doFinal(signData.getBytes());
             String request_token = encode64(rawHmac).trim();
             ret[0] = rawurlEncode(request_token, "utf-8");
             String sParam = "";
             
             
             // Iterates in the map's own order, while get_sign_data sorts keys; each pair is
             // prefixed with "&", so the result begins with "&".
             for (String key : sParaTemp.keySet()) {
                 sParam += "&" + key;
                 sParam += "=" + URLEncoder.encode(sParaTemp.get(key).toString(), "utf-8");
             }
             
             ret[1] = sParam;
        }  catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * generate the data to be signed
     */
    public static String get_sign_data(String method, Map<String, Object> para)
            throws UnsupportedEncodingException {
        String requestStr = "";
        // Sorting the keys makes the signed string independent of the caller's map order.
        TreeMap<String, Object> sPara = new TreeMap<String, Object>(para);

        for (String key : sPara.keySet()) {
            requestStr += "&" + key;
            requestStr += "=" + sPara.get(key);
        }
        // substring(1) drops the leading "&"; for method "m" and {b=2, a=1} this encodes
        // "m?a=1&b=2" to "m%3Fa%3D1%26b%3D2". An empty map throws StringIndexOutOfBoundsException
        // here.
        return rawurlEncode(method + "?"
                + requestStr.substring(1), "utf-8");
    }

    public static String encode64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * 采用URLEncoder.encode编码
     */
    public static String rawurlEncode(String str, String charset)
            throws UnsupportedEncodingException {
        if (str == null)
            return null;
        // URLEncoder writes spaces as "+", so replacing them turns "a b" into "a%20b"; a literal
        // "+" is already %2B.
        return URLEncoder.encode(str, charset).replace("+", "%20");
    }

}
