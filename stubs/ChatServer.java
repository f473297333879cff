/*
 * Stand-in for the chat web server, which can't be had here, and for the HTTP proxy of
 * proxyUse=true. Run: java stubs/ChatServer.java PORT [userId userPwd]
 *
 * Point the launch string's URLs at it (any path; the last part of the path picks the reply):
 *   .../userchat   guest chat page with one link for each guest command of the window
 *   .../closechat  <retcode> reply: "0" (ReturnCodes.SUCCESS) when the request names a room
 *   .../mail       mail XML: RETCODE, MAIL_TO, MAIL_TITLE and a body with <br/> line breaks
 *   anything else  a page naming what was asked (favourites, history, support chat, ...)
 * A request in absolute form is a request to the proxy: it is answered the same way once it
 * carries Basic proxy credentials matching userId/userPwd, else 407. Every reply is made from
 * the request, and each request is printed on one line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class ChatServer {

    static String proxyAuth;

    public static void main(String[] args) throws IOException {
        if (args.length > 2)
            proxyAuth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ChatServer::handle);
        server.start();
        System.out.println("ChatServer on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        boolean proxied = uri.isAbsolute();
        Map<String, String> fields = new TreeMap<>();
        parse(uri.getRawQuery(), fields);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        String path = uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + fields + (proxied ? " via proxy" : ""));
        System.out.flush();

        if (proxied && (proxyAuth == null || !proxyAuth.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))) {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"chat\"");
            reply(exchange, 407, "text/html", "<html><body>proxy credentials needed</body></html>");
            return;
        }
        String room = fields.getOrDefault("room_id", "");
        String user = fields.getOrDefault("encurid", "");
        String host = proxied ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("Host");
        switch (name) {
        case "userchat":
            String mail = "http://" + host + path.substring(0, path.length() - name.length()) + "mail?encurid=" + user + "&room_id=" + room;
            reply(exchange, 200, "text/html", "<html><body><h3>Guest chat of room " + room + " (" + user + ")</h3><ul>"
                    + "<li><a href=\"app@id:1000@opt:8\">notify the agent</a></li>"
                    + "<li><a href=\"app@id:3000@url:" + mail + "@tag:mail\">mail</a></li>"
                    + "<li><a href=\"app@id:4000@room:" + room + "\">open page (4000)</a></li>"
                    + "<li><a href=\"app@id:5000@url:http://" + host + "/page?room_id=" + room + "\">open page (5000)</a></li>"
                    + "<li><a href=\"app@id:1000@opt:9\">close guest chat</a></li></ul></body></html>");
            break;
        case "closechat":
            reply(exchange, 200, "text/html", "<html><body><retcode>" + (room.isEmpty() || user.isEmpty() ? "9" : "0") + "</retcode></body></html>");
            break;
        case "mail":
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MAIL><RETCODE>" + (room.isEmpty() ? "9" : "0")
                    + "</RETCODE><MAIL_TO>" + (fields.getOrDefault("mail_to", "").isEmpty() ? "room-" + room + "@localhost" : fields.get("mail_to"))
                    + "</MAIL_TO><MAIL_TITLE>Chat of room " + room + "</MAIL_TITLE><body>Room: " + room + "<br/>Guest: " + user + "</body></MAIL>");
            break;
        default:
            reply(exchange, 200, "text/html", "<html><body><h3>" + name + "</h3><p>room " + room + ", guest " + user + ", " + fields + "</p></body></html>");
        }
    }

    static void parse(String query, Map<String, String> fields) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
