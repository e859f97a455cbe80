// Stand-in for the app's server, which is not available here: answers the app's five calls on
// localhost (JDK alone) from the plain data file data.properties, and serves the images in img/.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    private final Properties data = new Properties();
    private final File dir;
    private final HttpServer server;
    public final List<Map<String, String>> comments = new ArrayList<>();

    public StubServer(File dir, int port) throws IOException {
        this.dir = dir;
        try (FileReader r = new FileReader(new File(dir, "data.properties"), UTF_8)) {
            data.load(r);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File img = new File(dir, "img/" + new File(path).getName());
        byte[] body = !path.startsWith("/img/") ? answer(path.substring(1), form(ex)).getBytes(UTF_8)
                : img.isFile() ? Files.readAllBytes(img.toPath()) : new byte[0];
        ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        return params;
    }

    private String answer(String call, Map<String, String> p) {
        if (!get("key").equals(p.get("key"))) {
            return refuse("Invalid api key");
        }
        List<String> items = new ArrayList<>();
        if (call.equals("getcategory")) {
            for (String id : list("cats")) {
                items.add("{\"id\":" + id + ",\"name\":" + q("cat." + id + ".name") + "}");
            }
            return "{\"error\":false,\"cats\":[" + String.join(",", items) + "]}";
        }
        String cat = "cat." + p.get("catid") + ".";
        if (!list("cats").contains(p.get("catid")) || !get(cat + "code").equals(p.get("code"))) {
            return refuse("Wrong category or code");
        }
        String s = "service." + p.get("sid") + ".";
        switch (call) {
            case "getgroup":
                for (String id : list(cat + "services")) {
                    items.add("{\"id\":\"" + id + "\",\"type\":" + q("service." + id + ".type")
                            + ",\"name\":" + q("service." + id + ".name") + "}");
                }
                return "{\"error\":false,\"header\":" + q(cat + "header") + ",\"contact\":{\"website\":" + q(cat + "website")
                        + ",\"email\":" + q(cat + "email") + ",\"phone\":" + q(cat + "phone") + ",\"description\":"
                        + q(cat + "description") + "},\"services\":[" + String.join(",", items) + "]}";
            case "service_details":
                if (!list(cat + "services").contains(p.get("sid")) || !get(s + "type").equals(p.get("type"))) {
                    return refuse("Unknown service");
                }
                return "{\"error\":false,\"service\":{\"description\":" + q(s + "description") + ",\"photo\":" + q(s + "photo") + "}}";
            case "sendcomment":
                comments.add(p);
                return "{\"error\":false,\"msg\":" + json("Thank you " + p.get("cname") + ", your comment on "
                        + get(cat + "name") + " was received.") + "}";
            default:
                return refuse("Unknown call");
        }
    }

    private String get(String key) {
        return data.getProperty(key, "");
    }

    private List<String> list(String key) {
        return Arrays.asList(get(key).split(","));
    }

    private String q(String key) {
        return json(get(key));
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String refuse(String msg) {
        return "{\"error\":true,\"msg\":" + json(msg) + "}";
    }
}
