// Stand-in for Mailgun's messages endpoint, for trying the bot on this machine. It is not
// Mailgun: it takes POST <mailApiUrl>/<domain>/messages with basic auth (user "api" and the key
// in mailApiKey), answers as Mailgun does, and prints each mail so that a tester can read the code.
//   java stubs/MailgunStub.java stubs/bot.properties
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MailgunStub {

    static int sent;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/bot.properties"), StandardCharsets.UTF_8));
        URI api = URI.create(settings.getProperty("mailApiUrl"));
        String domain = settings.getProperty("mailDomain").trim();
        String auth = "Basic " + Base64.getEncoder().encodeToString(("api:" + settings.getProperty("mailApiKey").trim()).getBytes(StandardCharsets.UTF_8));
        String path = api.getPath().replaceAll("/$", "") + "/" + domain + "/messages";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext("/", ex -> {
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "Forbidden");
            } else if (!ex.getRequestURI().getPath().equals(path) || !ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, "{\"message\":\"Domain not found: " + ex.getRequestURI().getPath() + "\"}");
            } else {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (form.get("to") == null || form.get("from") == null) {
                    reply(ex, 400, "{\"message\":\"'to' and 'from' parameters are missing\"}");
                    return;
                }
                String id;
                synchronized (MailgunStub.class) {
                    id = "<" + System.currentTimeMillis() + "." + (++sent) + "@" + domain + ">";
                }
                // Prints the mail to standard output and delivers nothing, unlike Mailgun, which
                // sends it on to the recipient.
                System.out.println("mail " + id + "\n  from: " + form.get("from") + "\n  to: " + form.get("to")
                        + "\n  subject: " + form.get("subject") + "\n  " + form.get("text"));
                reply(ex, 200, "{\"id\":\"" + id + "\",\"message\":\"Queued. Thank you.\"}");
            }
        });
        server.start();
        System.out.println("Mailgun stand-in on " + api + "/" + domain + "/messages");
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void reply(HttpExchange ex, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
