// Stand-in for the cloud scan server that com.lanviren.dh.myapplication.app.ApkEngine names
// (cloudscan.example, port 80): POST /scan/query answers verdicts for the samples asked about,
// POST /scan/upload stores a sample file. Both check the request's token (HmacSHA1 as the app's
// sign class makes it, with the key in stubs/data/cloudscan.txt). The samples the cloud knows
// come from that file; uploads are kept in a temporary folder for the server's lifetime.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CloudScanService {
    private static File uploads;

    static void register(HttpServer server) {
        server.createContext("/scan/query", StubServer.guarded(new StubServer.Route() {
            @Override
            public void serve(HttpExchange exchange) throws Exception {
                Map<String, String> params = query(exchange);
                String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
                // token over the method followed by the JSON text (sign.json_generate_sign)
                if (!signed(exchange.getRequestURI().getPath() + body, params.get("token"))) {
                    StubServer.reply(exchange, 403, "{\"error\":\"bad token\"}");
                    return;
                }
                Map<String, String> listed = listedBad();
                JSONArray samples = new JSONObject(body).getJSONArray("samples");
                JSONArray uploaded = new JSONArray();
                JSONArray noupload = new JSONArray();
                for (int i = 0; i < samples.length(); i++) {
                    String md5 = samples.getJSONObject(i).getString("md5");
                    String sha1 = samples.getJSONObject(i).getString("sha1");
                    JSONObject entry = new JSONObject().put("sample_md5", md5).put("sample_sha1", sha1);
                    String bad = listed.get(md5 + sha1);
                    if (bad != null) {
                        uploaded.put(entry.put("detail", new JSONObject().put("ScanStatus", "4")
                                .put("ScanDetail", bad)));
                    } else if (new File(uploads(), md5 + sha1).isFile()) {
                        uploaded.put(entry.put("detail", new JSONObject().put("ScanStatus", "success")
                                .put("ScanDetail", "0")));
                    } else {
                        noupload.put(entry);
                    }
                }
                StubServer.reply(exchange, 200,
                        new JSONObject().put("uploaded", uploaded).put("noupload", noupload).toString());
            }
        }));
        server.createContext("/scan/upload", StubServer.guarded(new StubServer.Route() {
            @Override
            public void serve(HttpExchange exchange) throws Exception {
                Map<String, String> params = query(exchange);
                String token = params.remove("token");
                // token over "method?k=v&..." with sorted keys, raw-url-encoded (sign.get_sign_data)
                StringBuilder data = new StringBuilder();
                for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
                    data.append(data.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                }
                String method = exchange.getRequestURI().getPath();
                if (!signed(URLEncoder.encode(method + "?" + data, "utf-8").replace("+", "%20"), token)) {
                    StubServer.reply(exchange, 403, "{\"error\":\"bad token\"}");
                    return;
                }
                byte[] file = StubServer.body(exchange);
                String md5 = hex("MD5", file);
                String sha1 = hex("SHA-1", file);
                if (!md5.equals(params.get("md5")) || !sha1.equals(params.get("sha1"))) {
                    StubServer.reply(exchange, 400, "{\"error\":\"file does not match md5/sha1\"}");
                    return;
                }
                File stored = new File(uploads(), md5 + sha1);
                Files.write(stored.toPath(), file);
                stored.deleteOnExit();
                StubServer.reply(exchange, 200,
                        new JSONObject().put("sample_md5", md5).put("sample_sha1", sha1).toString());
            }
        }));
    }

    private static synchronized File uploads() throws IOException {
        if (uploads == null) {
            uploads = Files.createTempDirectory("cloudscan-uploads").toFile();
            uploads.deleteOnExit();
        }
        return uploads;
    }

    /** The data file's "md5 sha1 name" lines: name by md5+sha1. */
    private static Map<String, String> listedBad() throws IOException {
        Map<String, String> bad = new HashMap<String, String>();
        for (String line : StubServer.readData("cloudscan.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) {
                bad.put(f[0] + f[1], f[2]);
            }
        }
        return bad;
    }

    private static boolean signed(String data, String token) throws Exception {
        String key = null;
        for (String line : StubServer.readData("cloudscan.txt").split("\n")) {
            if (line.startsWith("key ")) {
                key = line.substring(4).trim();
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(token);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
}
