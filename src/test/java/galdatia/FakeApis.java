/*
 * One loopback HTTP server answers the bot's Telegram calls, Mailgun message posts and Twitter
 * follower requests from fields that the tests read and edit directly. Tests queue updates with
 * say, sayInGroup, press and joinGroup, and getUpdates hands them out. Any other Telegram call is
 * recorded in sent and answered with a made-up message. settle queues a marker button press and
 * polls sent until the bot answers it. Requests run on a thread pool, so updates is only touched
 * under the instance lock, and the other shared collections are concurrent ones.
 */
package galdatia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Test helper: the Telegram Bot API, Mailgun's messages endpoint and Twitter's followers list,
 * answered on loopback from the test's own state.
 */
class FakeApis {

    final HttpServer server;
    /**
     * A plain list, guarded by synchronized in push and in getUpdates.
     */
    final List<JsonObject> updates = new ArrayList<>();
    int nextUpdateId = 1;
    final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();
    final Set<Long> group = ConcurrentHashMap.newKeySet();
    final Set<Long> channel = ConcurrentHashMap.newKeySet();
    final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
    volatile boolean mailDown;
    final List<String> followers = new CopyOnWriteArrayList<>();
    /**
     * Each sent message gets the next id above 100.
     */
    int messageId = 100;

    FakeApis() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- what users do ----

    synchronized void push(String kind, JsonObject body) {
        JsonObject update = new JsonObject();
        // Ids rise from 1, and getUpdates drops every update below the offset the bot confirms.
        update.addProperty("update_id", nextUpdateId++);
        update.add(kind, body);
        updates.add(update);
    }

    static JsonObject user(long id) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("is_bot", false);
        user.addProperty("first_name", "User" + id);
        return user;
    }

    static JsonObject message(long chatId, String type, long from) {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatId);
        chat.addProperty("type", type);
        JsonObject msg = new JsonObject();
        msg.addProperty("message_id", 1);
        msg.addProperty("date", 0);
        msg.add("chat", chat);
        msg.add("from", user(from));
        return msg;
    }

    void say(long userId, String text) {
        JsonObject msg = message(userId, "private", userId);
        msg.addProperty("text", text);
        push("message", msg);
    }

    void sayInGroup(long userId, String text) {
        JsonObject msg = message(Config.groupChatId, "supergroup", userId);
        msg.addProperty("text", text);
        push("message", msg);
    }

    void press(long userId, String data) {
        JsonObject query = new JsonObject();
        // The id reuses the number that push is about to assign, e.g. "q5" for update 5.
        query.addProperty("id", "q" + nextUpdateId);
        query.add("from", user(userId));
        query.add("message", message(userId, "private", 0));
        query.addProperty("chat_instance", "1");
        query.addProperty("data", data);
        push("callback_query", query);
    }

    void joinGroup(long userId, boolean join) {
        // The set is changed before the service message is queued, so getChatMember already agrees
        // when the bot handles the join or the leave.
        if (join) group.add(userId); else group.remove(userId);
        JsonObject msg = message(Config.groupChatId, "supergroup", userId);
        if (join) {
            JsonArray list = new JsonArray();
            list.add(user(userId));
            msg.add("new_chat_members", list);
        } else {
            msg.add("left_chat_member", user(userId));
        }
        push("message", msg);
    }

    // ---- waiting for the bot ----

    /**
     * Waits until the bot has handled every update so far: it handles them in order, so once it
     * answers a button pressed after them, they are done.
     */
    void settle() throws InterruptedException {
        // Built from the next update id, so each call waits for its own marker.
        String id = "settle" + nextUpdateId;
        JsonObject query = new JsonObject();
        query.addProperty("id", id);
        query.add("from", user(1));
        query.addProperty("chat_instance", "1");
        query.addProperty("data", "settle");
        push("callback_query", query);
        // Polls every 20 ms for up to 30 s; removeIf also drops the marker's answer, so to never
        // shows it.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (sent.removeIf(m -> id.equals(m.get("callback_query_id")))) return;
        }
        throw new AssertionError("the bot did not answer");
    }

    /** Everything the bot sent to the chat since the last clear, texts and file names together. */
    String to(long chatId) {
        StringBuilder all = new StringBuilder();
        for (Map<String, String> m : sent) {
            // Records are matched by chat_id as text, and each is appended as the Map's
            // {key=value, ...} text, which the tests search.
            if (String.valueOf(chatId).equals(m.get("chat_id"))) all.append(m).append('\n');
        }
        return all.toString();
    }

    // ---- the APIs ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.endsWith("/messages")) {
                if (mailDown) {
                    reply(ex, 503, "{\"message\":\"down\"}");
                } else {
                    mails.add(p);
                    reply(ex, 200, "{\"id\":\"<1@test>\",\"message\":\"Queued. Thank you.\"}");
                }
            } else if (path.endsWith("followers/list.json")) {
                // The cursor is just the index of the next follower, with Twitter4J's starting -1
                // clamped to 0. Pages hold two: with 5 followers, cursor 0 gives 0 and 1 with next
                // 2, cursor 2 gives 2 and 3 with next 4, and cursor 4 gives the last one with
                // next_cursor 0, which ends saveFollowersToFile's loop.
                int from = Math.max(0, Integer.parseInt(p.get("cursor")));
                int to = Math.min(followers.size(), from + 2);
                StringBuilder users = new StringBuilder();
                for (int i = from; i < to; i++) users.append(i > from ? "," : "").append("{\"id\":").append(i + 1).append(",\"screen_name\":\"").append(followers.get(i)).append("\"}");
                reply(ex, 200, "{\"users\":[" + users + "],\"next_cursor\":" + (to < followers.size() ? to : 0) + ",\"previous_cursor\":0}");
            } else {
                // The last path segment is taken as the Telegram method name.
                reply(ex, 200, "{\"ok\":true,\"result\":" + telegram(path.substring(path.lastIndexOf('/') + 1), p) + "}");
            }
        } catch (Exception e) {
            // Any failure, such as a missing or non-numeric parameter, is answered 500 with an
            // empty object.
            reply(ex, 500, "{}");
        }
    }

    private String telegram(String method, Map<String, String> p) throws InterruptedException {
        switch (method) {
        case "getUpdates": {
            long offset = Long.parseLong(p.getOrDefault("offset", "0"));
            JsonArray list = new JsonArray();
            synchronized (this) {
                // Updates below the offset have been confirmed by the bot; the rest are sent again
                // until they are.
                updates.removeIf(u -> u.get("update_id").getAsLong() < offset);
                updates.forEach(list::add);
            }
            // An empty answer is delayed by 50 ms, which slows the bot's polling loop while it is
            // idle.
            if (list.size() == 0) Thread.sleep(50);
            return list.toString();
        }
        case "getChatMember": {
            // Any chat other than the group is looked up in the channel set, and the status is
            // member or left.
            Set<Long> chat = Long.parseLong(p.get("chat_id")) == Config.groupChatId ? group : channel;
            return "{\"user\":" + user(Long.parseLong(p.get("user_id"))) + ",\"status\":\"" + (chat.contains(Long.parseLong(p.get("user_id"))) ? "member" : "left") + "\"}";
        }
        case "answerCallbackQuery":
        case "deleteMessage":
            p.put("method", method);
            sent.add(p);
            return "true";
        default:
            p.put("method", method);
            sent.add(p);
            // Every other method is recorded and answered as a message in the chat named by
            // chat_id; a call without chat_id fails to parse and gets a 500.
            JsonObject msg = message(Long.parseLong(p.get("chat_id")), "private", 0);
            synchronized (this) {
                msg.addProperty("message_id", ++messageId);
            }
            return msg.toString();
        }
    }

    /** Form fields and query parameters; a multipart file part is kept as its name and text. */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String query = ex.getRequestURI().getRawQuery();
        if (type.startsWith("multipart/form-data")) {
            // Parts are delimited by "--" followed by the boundary from the Content-Type header.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(boundary)) {
                int head = part.indexOf("\r\n\r\n");
                // Pieces without a header/body separator, such as the preamble and the closing
                // "--", are skipped.
                if (head < 0) continue;
                String name = part.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
                // Drops the CRLF that comes before the next boundary.
                String value = part.substring(head + 4, part.length() - 2);
                // File parts go under file and content, so only the last file in a request is
                // kept.
                if (part.substring(0, head).contains("filename=\"")) {
                    p.put("file", part.replaceAll("(?s).*?filename=\"([^\"]*)\".*", "$1"));
                    p.put("content", value);
                } else {
                    p.put(name, value);
                }
            }
        } else {
            // Query and body pairs are merged, with the body's value winning on a repeated key,
            // and a pair without = or with an empty name is skipped.
            for (String pair : (query != null ? query + "&" : "") .concat(body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void reply(HttpExchange ex, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            // The exchange is closed even when writing fails, and write errors are ignored.
            ex.close();
        }
    }
}
