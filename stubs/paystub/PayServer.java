// A plain stand-in for PaySDK's billing/licence server, which can't be had here.
// Run: java stubs/paystub/PayServer.java [port] [price]
package paystub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PayServer {

    public static HttpServer start(int port, double price) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = switch (exchange.getRequestURI().getPath()) {
                case "/get_price" -> "{\"price\":" + price + "}";
                case "/get_pay_url" -> "{\"orderId\":\"" + UUID.randomUUID() + "\"}";
                case "/query_order" -> "{\"orderId\":\"" + param(exchange.getRequestURI().getQuery(), "orderId") + "\",\"paid\":false}";
                case "/active_app", "/active_status" -> "{\"code\":1}";
                default -> null;
            };
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Double.parseDouble(args[1]) : 9.9);
        System.out.println("io.github.pritavio.pay.baseUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
