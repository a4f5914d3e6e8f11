/*
 * Stand-in for the config server. That server checks the purchase key before it hands out the
 * app's config; this one listens on loopback and always refuses, naming the key it was sent.
 * start() points Config.host at it.
 */
package valretro.databasegdriveplayer.app;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ConfigServer {

    public static HttpServer start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String key = query != null && query.startsWith("key=") ? query.substring(4) : "";
            byte[] body = ("{\"status\":\"false\",\"msg\":" + JSONObject.quote("The purchase key " + key + " is not valid.") + "}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Config.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/app_web";
        return server;
    }
}
