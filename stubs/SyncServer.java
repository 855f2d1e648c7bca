// Stand-in for the user's upload server (the `url` option that sync() posts the stored locations
// to). Not part of the app: it runs on this machine only, on 127.0.0.1.
//
//   java stubs/SyncServer.java <port> [status]
//
// Prints "listening <port>" once ready, then every request body it receives, one per line, and
// answers each with `status` (default 200; give e.g. 500 to make uploads fail).
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SyncServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (System.out) {
                    System.out.println(body.replace('\n', ' '));
                    System.out.flush();
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening " + port);
        System.out.flush();
    }
}
