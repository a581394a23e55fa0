package com.cybetor.beauty;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The image feed's API: search by keyword and page, the search hints, a profile's info and its
 * pages of images. Each call posts a JSON object and gets one back.
 */
public class WebService {
    public static final String SEARCH_URL = "http://beauty.example/feed/search";
    public static final String KEYS_URL = "http://beauty.example/feed/keys";
    public static final String INFO_URL   = "http://beauty.example/feed/info";
    public static final String SHOWS_URL  = "http://beauty.example/feed/shows";

    /**
     * Posts param as JSON to url. Gives the reply, or null when the call fails or the status is
     * not 200.
     */
    public static JSONObject Post(String url, JSONObject param) {
        HttpClient      client   = new DefaultHttpClient ();
        HttpPost        post     = new HttpPost(url);
        JSONObject      response = null;
        try {
            StringEntity    se = new StringEntity(param.toString(), "UTF-8");
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse res = client.execute(post);
            if(res.getStatusLine().getStatusCode() == 200) {
                HttpEntity  entity = res.getEntity();
                response = new JSONObject(EntityUtils.toString(entity));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }
}
