// Stand-in for the ad server that GameContext talks to (not the real service):
// serves a batch of ads computed per request, a page for each menu key, and the
// game's network check. Start: java stubs/AdServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {

    static final String[][] MENU = {
        {"news", "CPBL News", "Latest news of the league", "News"},
        {"tickets", "Tickets", "Games this week", "Tickets"},
    };
    static final String[][] TEXT_ADS = {
        {"en", "<p>Thanks for playing CPBL! See you at the ballpark.</p>"},
        {"mx", "<p>Brothers Cola: the drink of champions.</p>"},
        {"", "<p>Lions Noodles: hot at every game.</p>"},
    };
    static int requests;
    static String last;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8377);
        System.out.println("ad server stand-in on port " + server.getAddress().getPort());
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ping", exchange -> reply(exchange, 200, "text/plain", "ok".getBytes()));
        server.createContext("/ads", AdServer::ads);
        server.start();
        return server;
    }

    static void ads(HttpExchange exchange) throws IOException {
        Map<String, String> form = new Hashtable<>();
        for (String line : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                form.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        last = "request: key=" + form.get("key") + " device=" + form.get("device")
                + (form.containsKey("tag") ? " tag=" + form.get("tag") : " reports=" + form.get("reports"));
        System.out.println(last);
        String tag = form.get("tag");
        if (tag == null) {
            reply(exchange, 200, "application/octet-stream", batch());
            return;
        }
        for (String[] option : MENU) {
            if (option[0].equals(tag)) {
                String page = "<h1>" + option[1] + "</h1>\n<p>" + option[2] + ", as of " + new java.util.Date() + ".</p>";
                reply(exchange, 200, "application/xhtml+xml", page.getBytes("UTF-8"));
                return;
            }
        }
        reply(exchange, 404, "text/plain", ("no page " + tag).getBytes());
    }

    // Batch: headers (Group, Count, ExpiryDate), then Count parts, each its
    // headers, mime type, length and content (DataOutputStream encoding).
    static synchronized byte[] batch() throws IOException {
        int request = ++requests;
        long now = System.currentTimeMillis();
        String expiry = Long.toString(now + 24L * 3600 * 1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        headers(out, "Group", "g" + request, "Count", Integer.toString(2 + TEXT_ADS.length), "ExpiryDate", expiry);

        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream menuOut = new DataOutputStream(menu);
        for (String[] option : MENU) {
            for (String field : option) {
                menuOut.writeUTF(field);
            }
        }
        headers(out, "Interval", "3600", "ConcurrentAds", "2", "MaxReports", "20", "ShowAdsImmediately", "true");
        part(out, "application/vnd.hovr.menu+options", menu.toByteArray());

        BufferedImage image = new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        adHeaders(out, "banner", request, "st", expiry);
        part(out, "image/png", png.toByteArray());
        for (int i = 0; i < TEXT_ADS.length; i++) {
            adHeaders(out, "text" + i, request, TEXT_ADS[i][0], expiry);
            part(out, "application/vnd.hovr.binary+xhtml", TEXT_ADS[i][1].getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    static void adHeaders(DataOutputStream out, String ad, int request, String placement, String expiry)
            throws IOException {
        String ids = ad + "-" + request + "-1," + ad + "-" + request + "-2," + ad + "-" + request + "-3";
        String transaction = "tx-" + request + "-" + ad + "-" + Long.toHexString(System.nanoTime());
        if (placement.isEmpty()) {
            headers(out, "Count", ids, "TransactionIDs", transaction, "ExpiryDate", expiry);
        } else {
            headers(out, "Count", ids, "TransactionIDs", transaction, "GamePlacement", placement, "ExpiryDate", expiry);
        }
    }

    static void headers(DataOutputStream out, String... pairs) throws IOException {
        for (String field : pairs) {
            out.writeUTF(field);
        }
        out.writeUTF("");
    }

    static void part(DataOutputStream out, String mimeType, byte[] content) throws IOException {
        out.writeUTF(mimeType);
        out.writeLong(content.length);
        out.write(content);
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
