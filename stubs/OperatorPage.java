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
import java.nio.charset.StandardCharsets;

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
            // The app writes the body as plain UTF-8 text, not URL-encoded, so the content may hold
            // '&' or '=': it is cut at the field names instead.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int number = body.indexOf("idMsisdn="), content = body.indexOf("&idContent="), end = body.lastIndexOf("&submit=");
            System.out.println(body.substring(number + 9, content) + " " + body.substring(content + 11, end).replace('\n', ' '));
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
