// Stand-in replacement of the app's server: REST on com.sun.net.httpserver, Socket.IO on netty-socketio, uploads served back.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer http;
    private final SocketIOServer io;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final int socketPort;
    final Api api = new Api(this);
    private final Map<String, String> queries = new ConcurrentHashMap<>();

    public static StubServer start(String host, int httpPort, int socketPort) throws Exception {
        return new StubServer(host, httpPort, socketPort);
    }

    private StubServer(String host, int httpPort, int socketPort) throws Exception {
        if (socketPort == 0) try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(host))) { socketPort = s.getLocalPort(); }
        this.socketPort = socketPort;
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(socketPort);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addEventListener("join", Map.class, (cl, d, ack) -> {
            int uid = Api.num(String.valueOf(d.get("sender"))), conv = Api.num(String.valueOf(d.get("conversation")));
            cl.set("uid", uid);
            cl.joinRoom("" + conv);
        });
        io.start();
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }

    public int getSocketPort() { return socketPort; }

    public void stop() {
        http.stop(0);
        io.stop();
        pool.shutdownNow();
    }

    /** Whether a socket that joined as user uid is in the room of conversation conv. */
    public boolean inRoom(int uid, int conv) {
        return io.getRoomOperations("" + conv).getClients().stream().anyMatch(cl -> Integer.valueOf(uid).equals(cl.get("uid")));
    }

    /** The query string of the last request to the path (such as /api/auth/login), "null" without one: what went in its address. */
    public String lastQuery(String path) {
        return queries.get(path);
    }

    /** Sends the message event to the conversation's room, skipping the sender's own sockets. */
    void emit(int conv, int sender, Map<String, Object> payload) {
        for (SocketIOClient cl : io.getRoomOperations("" + conv).getClients())
            if (!Integer.valueOf(sender).equals(cl.get("uid"))) cl.sendEvent("message", payload);
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
            byte[] out;
            int code = 200;
            queries.put(path, String.valueOf(ex.getRequestURI().getRawQuery()));
            if (path.startsWith("/api/")) {
                Req r = new Req(ex, api::save);
                JsonObject j;
                synchronized (api) { j = api.handle(r); }
                out = Api.GSON.toJson(j).getBytes(StandardCharsets.UTF_8);
                code = r.http;
            } else if ((out = api.files.get(path)) != null) {
                String t = URLConnection.guessContentTypeFromName(path);
                type = t == null ? "application/octet-stream" : t;
            } else {
                code = 404;
                out = "{\"status_code\":404,\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8898);
        System.out.println("REST http://127.0.0.1:" + s.getHttpPort() + "/api/  Socket.IO http://127.0.0.1:" + s.getSocketPort());
        Thread.currentThread().join();
    }
}
