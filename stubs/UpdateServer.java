// Stand-in for the app's update server (the real one can't be had here): a small working
// replacement that SplashActivity's update check talks to when the system property
// lingma.update.base points at it. Run: java stubs/UpdateServer.java --port 8099 --ver-code 2
//   --ver-name 1.1.0 --changelog "修复若干问题" --apk path/to/new.apk
// It listens on 127.0.0.1 only, prints "port N" once ready, and one line "report PKG COUNT" per hit.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        int verCode = Integer.parseInt(opt.getOrDefault("ver-code", "1"));
        String verName = opt.getOrDefault("ver-name", "1.0.0");
        String changelog = opt.getOrDefault("changelog", "");
        File apk = new File(opt.getOrDefault("apk", "update.apk"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("port", "0"))), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Daily-active report: one hit counted per call, per package.
        server.createContext("/api/report.php", ex -> {
            String pkg = query(ex).getOrDefault("pkg", "");
            int n = hits.merge(pkg, 1, Integer::sum);
            System.out.println("report " + pkg + " " + n);
            send(ex, 200, "application/json", ("{\"ok\":true,\"count\":" + n + "}").getBytes(StandardCharsets.UTF_8));
        });
        // Update info from the version it was started with; the url points at this server.
        server.createContext("/api/check_update.php", ex -> {
            String json = "{\"ver_code\":" + verCode + ",\"ver_name\":\"" + esc(verName) + "\",\"changelog\":\"" + esc(changelog)
                + "\",\"url\":\"" + base + "/download/" + esc(apk.getName()) + "\"}";
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        // The .apk it was given, under its own name.
        server.createContext("/download/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/download/".length());
            if (!name.equals(apk.getName()) || !apk.isFile()) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
