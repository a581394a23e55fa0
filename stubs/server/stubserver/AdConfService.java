// Stand-in for the ad-config server that com.lanviren.cloudscan.adblock.ADSafeActivity names
// (adconf.example, port 80): GET /service/Myads answers the ad-platform list, a JSON array of
// {adname, adurl, packagename}, built from the lines of stubs/data/adconf.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class AdConfService {
    static void register(HttpServer server) {
        server.createContext("/service/Myads", StubServer.guarded(new StubServer.Route() {
            @Override
            public void serve(HttpExchange exchange) throws Exception {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    StubServer.reply(exchange, 405, "{\"error\":\"GET only\"}");
                    return;
                }
                JSONArray platforms = new JSONArray();
                for (String line : StubServer.readData("adconf.txt").split("\n")) {
                    String[] f = line.trim().split("\\s+");
                    if (line.startsWith("#") || f.length != 3) {
                        continue;
                    }
                    Map<String, String> platform = new HashMap<String, String>();
                    platform.put("adname", f[0]);
                    platform.put("adurl", f[1]);
                    platform.put("packagename", f[2]);
                    platforms.put(new JSONObject(platform));
                }
                StubServer.reply(exchange, 200, platforms.toString());
            }
        }));
    }
}
