// Replacement for the shop's push server behind reg_url and push_update_url: it takes the form posts,
// keeps and prints them, and answers {"status":"200"}, or HTTP 400 with {"status":"400"} for a post that
// lacks shop_id or push_token. Run alone: java stubs/src/main/java/pushserver/PushServer.java 18765
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class PushServer {
    /** Each post's form fields, with its path under "path". */
    public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", PushServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        form.put("path", exchange.getRequestURI().getPath());
        posts.add(form);
        System.out.println("push server: " + exchange.getRequestMethod() + " " + form);
        int status = form.containsKey("shop_id") && form.containsKey("push_token") ? 200 : 400;
        byte[] answer = ("{\"status\":\"" + status + "\"}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("push server on localhost:" + args[0]);
    }
}
