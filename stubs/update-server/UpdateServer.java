import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update server, which can't be had here. On this machine's loopback only:
 * GET /app/get_updata.php?v=N answers "1" when N is at least the latest version code it was started
 * with, otherwise the URL of the APK it serves; GET /app/NAME.apk serves that file.
 * Start: java stubs/update-server/UpdateServer.java PORT LATEST_VERSION_CODE APK_FILE
 */
public class UpdateServer {
    public static HttpServer start(int port, int latestVersionCode, Path apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String apkPath = "/app/" + apk.getFileName();
        server.createContext("/app/get_updata.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int version;
            try {
                version = Integer.parseInt(query == null ? "" : query.replaceFirst("^(.*&)?v=([^&]*).*$", "$2"));
            } catch (NumberFormatException e) {
                send(exchange, 400, "v must be a version code".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String answer = version >= latestVersionCode ? "1" : "http://" + host + apkPath;
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(apkPath, exchange -> send(exchange, 200, Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
