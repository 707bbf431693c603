// Replaces the app's backend (the maker's owner_api_v2 web service and its image host) with a local in-memory server.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves POST/GET {@code /<any host>/owner_api_v2/<module>/<action>/} on 127.0.0.1 (the app's preference
 * protocolHost = "http://127.0.0.1:PORT/"), and uploaded files as {@code /files/<path>}.
 */
public class StubServer {
    /** One class per API module; returns the answer (a JSON object) for the action, or null if it has no such action. */
    public interface Module {
        Object call(String action, Req r) throws Exception;
    }

    /** Module "otl" is served by class server.Otl, "account" by server.Account, and so on. */
    static final Map<String, Module> MODULES = new HashMap<>();

    static Module module(String name) {
        return MODULES.computeIfAbsent(name, n -> {
            try {
                return (Module) Class.forName("server." + Character.toUpperCase(n.charAt(0)) + n.substring(1))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        });
    }

    static final String COOKIE = "OWNER_SESSION";

    public final Store db = new Store();
    private final HttpServer http;

    private StubServer(int port) throws Exception {
        Account.addOwner(db, "owner@example.com", "owner123", "Owner");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server with the seeded data; port 0 picks a free port (see port()). */
    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args[0]));
        System.out.println("Backend replacement on http://127.0.0.1:" + s.port() + "/ (owner@example.com / owner123)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = db.files.get(path.substring(7));
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, file == null ? 404 : 200, type == null ? "application/octet-stream" : type, file == null ? new byte[0] : file);
                return;
            }
            int at = path.indexOf("/owner_api_v2/");
            String[] call = at < 0 ? new String[0] : path.substring(at + 14).split("/");
            Module module = call.length < 2 || call[0].isEmpty() ? null : module(call[0]);

            Req r = new Req(db, "http://127.0.0.1:" + port() + "/");
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : header.split(";"))
                    if (c.trim().startsWith(COOKIE + "=")) r.session = c.trim().substring(COOKIE.length() + 1);
            r.form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type.startsWith("multipart/form-data")) r.multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else r.form(new String(body, StandardCharsets.UTF_8));

            Object answer;
            try {
                answer = module == null ? null : module.call(call[1], r);
            } catch (Req.Refused e) {
                answer = Req.fail("Sesi login telah berakhir, silahkan login kembali").put("login_detail", "false");
            }
            if (answer == null) {
                System.err.println("StubServer: no endpoint for " + path);
                send(ex, 404, "application/json; charset=utf-8", Req.fail("Tidak ditemukan").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (r.newSession != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.newSession + "; Path=/");
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
