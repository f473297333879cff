/*
 * Serves HTTP on a free loopback port for the window tests, as the page server and as the HTTP
 * proxy at the same address. Each request's query and body fields are parsed, recorded in
 * requests, and answered by path: the guest page, a closechat reply, a mail reply built from the
 * fields, or a magenta page. Requests with an absolute address count as proxied and are refused
 * with 407 unless their Proxy-Authorization matches. Tests set guestPage and proxyAuthorization
 * from their own thread while handler threads read them.
 */
package Chatting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The web server (and HTTP proxy) peer of the window in the tests: records every request and
 * answers guest page, tab pages, close chat and mail from the request, gzipped when asked.
 */
final class WebPeer implements AutoCloseable {

    /**
     * proxied is true when the request line held an absolute address, as it does when a client
     * goes through a proxy.
     */
    record Request(String method, String path, Map<String, String> fields, boolean proxied, String proxyAuthorization) {
    }

    /**
     * 2000 px tall so the green background covers every spot the tests check.
     */
    static final String GREEN_PAGE = "<html><body style='margin:0;background:#00ff00;height:2000px'></body></html>";

    final HttpServer server;
    /**
     * Handler threads add while the test thread streams and clears the list, so a copy-on-write
     * list is used.
     */
    final List<Request> requests = new CopyOnWriteArrayList<Request>();
    volatile String guestPage = GREEN_PAGE;
    /**
     * While this is null every proxied request is refused.
     */
    volatile String proxyAuthorization;

    WebPeer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        // Eight handler threads, so requests arriving together are answered in parallel.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> fields = new TreeMap<String, String>();
        // Query fields are read first and body fields second, so a body field replaces a query
        // field with the same key.
        parse(uri.getRawQuery(), fields);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        // Each request is recorded before the answer, refused ones included.
        requests.add(new Request(exchange.getRequestMethod(), uri.getPath(), fields, uri.isAbsolute(), auth));
        String body;
        // String.valueOf turns a missing header into "null", so it never equals a set value; the
        // 407 with Proxy-Authenticate prompts a retry with credentials.
        if (uri.isAbsolute() && !String.valueOf(auth).equals(proxyAuthorization)) {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
            reply(exchange, 407, "no");
            return;
        } else if (uri.getPath().endsWith("/userchat")) {
            body = guestPage;
        } else if (uri.getPath().endsWith("/closechat")) {
            // The retcode is 0 only when caller=chat, otherwise 9.
            body = "<html><body><retcode>" + ("chat".equals(fields.get("caller")) ? "0" : "9") + "</retcode></body></html>";
        } else if (uri.getPath().endsWith("/mail")) {
            // Echoes room_id and encurid into the reply, for example room_id R1 gives MAIL_TO
            // to-R1@localhost.
            body = "<?xml version=\"1.0\"?><MAIL><RETCODE>0</RETCODE><MAIL_TO>to-" + fields.get("room_id") + "@localhost</MAIL_TO><MAIL_TITLE>title-"
                    + fields.get("encurid") + "</MAIL_TITLE><body>one<br/>two</body></MAIL>";
        } else {
            // Any other path gets a magenta page showing that path.
            body = "<html><body style='margin:0;background:#ff00ff;height:2000px'>" + uri.getPath() + "</body></html>";
        }
        reply(exchange, 200, body);
    }

    private static void parse(String query, Map<String, String> fields) {
        if (query != null && !query.isEmpty())
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Keys and values are URL-decoded as UTF-8, so + becomes a space and %26 becomes
                // &.
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // compressed when the client asks for it, as web servers do
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // The length is sent after any compression, so it matches the bytes written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The first request whose path ends with the given text, waited for. */
    Request await(String pathEnd) {
        // Waits until such a request exists, then returns the earliest one in the list.
        WindowProcess.await(() -> requests.stream().anyMatch(r -> r.path().endsWith(pathEnd)), "request " + pathEnd);
        return requests.stream().filter(r -> r.path().endsWith(pathEnd)).findFirst().get();
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still running.
        server.stop(0);
    }
}
