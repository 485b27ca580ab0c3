// Stand-in for the operator's SMS page that M.java fetches and posts to
// (http://wap.viettelmobile.com.vn/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm), which cannot be reached
// from here. The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
// Run: java stubs/OperatorPage.java PORT [MESSAGES_LEFT]
// GET of the page's path: a page whose account line holds the count of free messages left.
// POST there: prints the number and the content on one line and lowers the count by one.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OperatorPage {

    static final String PATH = "/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm";
    static int remaining = 45;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            remaining = Integer.parseInt(args[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OperatorPage::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        // Through a proxy the request line holds the whole URL: match on its path.
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            // The body is a URL-encoded form: its fields are split at '&' and '=' and decoded.
            Map<String, String> fields = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
            }
            System.out.println(fields.get("idMsisdn") + " " + fields.get("idContent").replace('\n', ' '));
            remaining--;
        }
        byte[] page = ("<html><body><p>T\u00e0i kho\u1ea3n (B\u1ea1n c\u00f2n " + remaining
                + " tin nh\u1eafn mi\u1ec5n ph\u00ed)</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(page);
        }
    }
}
