// Stand-in for the image browser's servers: the image server (POST /images, images.example:5000,
// ImageGridActivity) and the feed API that com.cybetor.beauty.WebService names on beauty.example
// (/feed/search, /feed/keys, /feed/info, /feed/shows), plus the placeholder pictures their replies point at
// (/img/<name>). Everything is computed from stubs/data/beauty.json, stubs/data/img and the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class BeautyService {

    static void register(HttpServer server) {
        server.createContext("/images", guarded(new Api() {
            JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception {
                return images(data, request, base);
            }
        }));
        server.createContext("/feed/search", guarded(new Api() {
            JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception {
                return search(data, request, base);
            }
        }));
        server.createContext("/feed/keys", guarded(new Api() {
            JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception {
                return searchKeys(data);
            }
        }));
        server.createContext("/feed/info", guarded(new Api() {
            JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception {
                return info(data, request);
            }
        }));
        server.createContext("/feed/shows", guarded(new Api() {
            JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception {
                return shows(data, request, base);
            }
        }));
        server.createContext("/img/", StubServer.guarded(new StubServer.Route() {
            @Override
            public void serve(HttpExchange exchange) throws Exception {
                String name = exchange.getRequestURI().getPath().substring("/img/".length());
                File file = StubServer.data("img/" + new File(name).getName());
                if (!file.isFile()) {
                    StubServer.reply(exchange, 404, "{}");
                    return;
                }
                StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            }
        }));
    }

    /** A JSON-in, JSON-out route. */
    abstract static class Api {
        abstract JSONObject answer(JSONObject data, JSONObject request, String base) throws Exception;
    }

    private static HttpHandler guarded(final Api api) {
        return StubServer.guarded(new StubServer.Route() {
            @Override
            public void serve(HttpExchange exchange) throws Exception {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    StubServer.reply(exchange, 405, "{}");
                    return;
                }
                try {
                    JSONObject request = new JSONObject(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
                    JSONObject data = new JSONObject(StubServer.readData("beauty.json"));
                    // picture links point back at the host the client called
                    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
                    StubServer.reply(exchange, 200, api.answer(data, request, base).toString());
                } catch (org.json.JSONException e) {
                    StubServer.reply(exchange, 400, "{}");
                }
            }
        });
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ret", "10000");
    }

    /**
     * {direct, catg, idx}: direct 1 gives rows with seq above idx, -1 rows below it, 0 the
     * newest; at most one page, highest seq first.
     */
    static JSONObject images(JSONObject data, JSONObject request, String base) throws Exception {
        int direct = request.getInt("direct");
        int idx = request.getInt("idx");
        int size = data.getJSONObject("page_sizes").getInt("images");
        JSONArray rows = data.getJSONObject("images").optJSONArray(String.valueOf(request.getInt("catg")));
        JSONArray result = new JSONArray();
        for (int i = rows == null ? -1 : rows.length() - 1; i >= 0 && result.length() < size; i--) {
            int seq = rows.getJSONArray(i).getInt(0);
            if (direct == 0 || (direct == 1 && seq > idx) || (direct == -1 && seq < idx)) {
                result.put(new JSONObject().put("url", base + rows.getJSONArray(i).getString(1)).put("seq", seq));
            }
        }
        return ok().put("result", result);
    }

    /**
     * {keyword, page}: the profiles whose info, tag or place hold every word of the keyword (all
     * of them for no word), one page of {link: first picture, uid}; "page" is the page to ask next.
     */
    static JSONObject search(JSONObject data, JSONObject request, String base) throws Exception {
        String[] words = request.optString("keyword", "").trim().split("\\s+");
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            String text = p.getString("info") + "," + p.getString("tag") + "," + p.getString("loc");
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(new JSONObject().put("link", base + p.getJSONArray("shows").getString(0))
                        .put("uid", p.getString("uid")));
            }
        }
        return page(found, request.optInt("page"), data.getJSONObject("page_sizes").getInt("search"));
    }

    /** The search hints: every tag and place of the profiles, once each, comma-separated. */
    static JSONObject searchKeys(JSONObject data) throws Exception {
        Set<String> keys = new LinkedHashSet<String>();
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            for (String tag : profiles.getJSONObject(i).getString("tag").split(",")) {
                keys.add(tag);
            }
        }
        for (int i = 0; i < profiles.length(); i++) {
            keys.add(profiles.getJSONObject(i).getString("loc"));
        }
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() > 0 ? "," : "").append(key);
        }
        return ok().put("keys", text.toString());
    }

    /** {uid}: the profile's info, tag and place; ret "10001" for an unknown uid. */
    static JSONObject info(JSONObject data, JSONObject request) throws Exception {
        JSONObject p = profile(data, request.optString("uid"));
        if (p == null) {
            return new JSONObject().put("ret", "10001");
        }
        return ok().put("info", p.getString("info")).put("tag", p.getString("tag")).put("loc", p.getString("loc"));
    }

    /** {uid, page}: one page of the profile's picture links; ret "10001" for an unknown uid. */
    static JSONObject shows(JSONObject data, JSONObject request, String base) throws Exception {
        JSONObject p = profile(data, request.optString("uid"));
        if (p == null) {
            return new JSONObject().put("ret", "10001");
        }
        List<JSONObject> links = new ArrayList<JSONObject>();
        JSONArray shows = p.getJSONArray("shows");
        for (int i = 0; i < shows.length(); i++) {
            links.add(new JSONObject().put("link", base + shows.getString(i)));
        }
        return page(links, request.optInt("page"), data.getJSONObject("page_sizes").getInt("shows"));
    }

    private static JSONObject profile(JSONObject data, String uid) throws Exception {
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getString("uid").equals(uid)) {
                return profiles.getJSONObject(i);
            }
        }
        return null;
    }

    /** Page number page of items; the reply's "page" is the next page, or the same when this one is empty. */
    private static JSONObject page(List<JSONObject> items, int page, int size) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = page * size; i >= 0 && i < items.size() && i < (page + 1) * size; i++) {
            result.put(items.get(i));
        }
        return ok().put("result", result).put("page", result.length() > 0 ? page + 1 : page);
    }
}
