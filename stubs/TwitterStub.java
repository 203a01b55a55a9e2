// Stand-in for the Twitter API's followers list, for trying the bot on this machine. It is not
// Twitter: it serves GET <twitterApiUrl>followers/list.json?screen_name=&cursor=&count= in pages
// with cursors, from follower sets that the lines typed on its standard input change.
//   java stubs/TwitterStub.java stubs/bot.properties
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves pages from the shared follower map under the same lock the console loop takes while
 * follow and unfollow edit it, so a request never reads a list mid-change. Numeric ids are handed
 * out on first listing and then kept.
 */
public class TwitterStub {

    // account (lower case) -> its followers' screen names, in the order they followed
    static final Map<String, List<String>> followers = new LinkedHashMap<>();
    static final Map<String, Long> ids = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/bot.properties"), StandardCharsets.UTF_8));
        URI api = URI.create(settings.getProperty("twitterApiUrl"));
        String account = settings.getProperty("twitterHandle").replace("@", "").trim();
        String consumerKey = "oauth_consumer_key=\"" + settings.getProperty("twitterConsumerKey").trim() + "\"";
        followers.put(account.toLowerCase(), new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext(api.getPath() + "followers/list.json", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Unlike Twitter, which verifies the whole OAuth signature, this only checks the OAuth
            // prefix and the configured consumer key, so any signature passes.
            if (auth == null || !auth.startsWith("OAuth ") || !auth.contains(consumerKey)) {
                reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (followers) {
                List<String> list = followers.get(q.getOrDefault("screen_name", "").toLowerCase());
                if (list == null) {
                    reply(ex, 404, "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}");
                    return;
                }
                long cursor = Long.parseLong(q.getOrDefault("cursor", "-1"));
                int from = cursor <= 0 ? 0 : (int) Math.min(cursor, list.size());
                int count = Math.min(200, Math.max(1, Integer.parseInt(q.getOrDefault("count", "20"))));
                int to = Math.min(list.size(), from + count);
                StringBuilder users = new StringBuilder();
                // Unlike Twitter, which lists the most recent follow first and uses opaque
                // cursors, this lists the oldest follow first, uses list offsets as cursors and
                // gives each user only four fields.
                for (int i = from; i < to; i++) {
                    String name = list.get(i);
                    if (users.length() > 0) users.append(',');
                    users.append("{\"id\":").append(ids.computeIfAbsent(name.toLowerCase(), k -> 1000L + ids.size()))
                            .append(",\"id_str\":\"").append(ids.get(name.toLowerCase())).append("\",\"name\":\"").append(name)
                            .append("\",\"screen_name\":\"").append(name).append("\"}");
                }
                long next = to < list.size() ? to : 0;
                long previous = from == 0 ? 0 : -Math.max(1, from - count);
                reply(ex, 200, "{\"users\":[" + users + "],\"next_cursor\":" + next + ",\"next_cursor_str\":\"" + next
                        + "\",\"previous_cursor\":" + previous + ",\"previous_cursor_str\":\"" + previous + "\"}");
            }
        });
        server.start();
        System.out.println("Twitter stand-in on " + api + "followers/list.json ; commands:\n"
                + "  follow NAME [ACCOUNT]     NAME follows ACCOUNT (" + account + " when left out)\n"
                + "  unfollow NAME [ACCOUNT]   NAME stops following it\n"
                + "  followers [ACCOUNT]       lists ACCOUNT's followers");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            synchronized (followers) {
                String target = (w.length > 2 ? w[2] : w.length > 1 && w[0].equals("followers") ? w[1] : account).replace("@", "").toLowerCase();
                List<String> list = followers.computeIfAbsent(target, k -> new ArrayList<>());
                if (w[0].equals("followers")) {
                    System.out.println(target + " is followed by " + list);
                } else if (w.length < 2 || !(w[0].equals("follow") || w[0].equals("unfollow"))) {
                    System.out.println("!! unknown command");
                } else {
                    String name = w[1].replace("@", "");
                    boolean has = list.stream().anyMatch(n -> n.equalsIgnoreCase(name));
                    if (w[0].equals("follow") && !has) list.add(name);
                    if (w[0].equals("unfollow")) list.removeIf(n -> n.equalsIgnoreCase(name));
                    System.out.println(has == w[0].equals("follow") ? "nothing changed" : name + (has ? " unfollowed " : " follows ") + target);
                }
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void reply(HttpExchange ex, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
