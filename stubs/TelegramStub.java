// Stand-in for the Telegram Bot API, for trying the bot on this machine. It is not Telegram: it
// serves the methods the bot calls on loopback and lets the lines typed on its standard input act
// as Telegram users. Run it with the bot's jar on the class path (for Gson) and the settings file
// that points the bot at it:
//   java -cp target/airdrop-bot-1.0.jar stubs/TelegramStub.java stubs/bot.properties
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class TelegramStub {

    static final Object lock = new Object();
    static final List<JsonObject> updates = new ArrayList<>();
    static int nextUpdateId = 1;
    static Object waitingPoll; // the getUpdates call that waits now, if any
    static final Set<Object> conflicted = new HashSet<>();
    static final Map<Long, JsonObject> users = new HashMap<>();
    static final Map<Long, Map<Integer, JsonObject>> sent = new HashMap<>(); // chat -> the bot's live messages
    static final Map<Long, Integer> lastMessageId = new HashMap<>();
    static final Map<Long, Set<Long>> members = new HashMap<>();
    static final Set<String> openQueries = new HashSet<>();
    static int nextQueryId = 1;
    static long groupId, channelId;
    static String groupTitle;
    static final Path files = Paths.get("telegram-files");
    static final JsonObject botUser = new JsonObject();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/bot.properties"), StandardCharsets.UTF_8));
        URI api = URI.create(settings.getProperty("apiUrl"));
        groupId = Long.parseLong(settings.getProperty("groupChatId").trim());
        channelId = Long.parseLong(settings.getProperty("channelChatId").trim());
        groupTitle = settings.getProperty("groupName", "Group");
        members.put(groupId, new HashSet<>());
        members.put(channelId, new HashSet<>());
        // getMe answers with only id, is_bot and first_name, unlike Telegram, where a bot's User
        // always carries its username.
        botUser.addProperty("id", 1);
        botUser.addProperty("is_bot", true);
        botUser.addProperty("first_name", settings.getProperty("botName", "bot"));
        Files.createDirectories(files);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext("/", TelegramStub::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Telegram stand-in on " + api + "<token>/ ; type 'help' for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line.trim());
            } catch (Exception ex) {
                System.out.println("!! " + ex.getMessage());
            }
        }
    }

    static final String HELP = String.join("\n",
            "user N FIRSTNAME [USERNAME]  name user N (with no username, none)",
            "say N TEXT                   user N sends TEXT to the bot in private",
            "press N DATA                 user N presses the button with callback data DATA",
            "group N TEXT                 user N writes TEXT in the group",
            "join group|channel N         user N joins the group or the channel",
            "leave group|channel N        user N leaves it",
            "members                      who is in the group and the channel");

    static void command(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+", 3);
        synchronized (lock) {
            switch (w[0]) {
            case "help":
                System.out.println(HELP);
                return;
            case "members":
                System.out.println("group: " + members.get(groupId) + "  channel: " + members.get(channelId));
                return;
            case "user": {
                String[] n = w[2].split("\\s+");
                JsonObject u = user(Long.parseLong(w[1]));
                u.addProperty("first_name", n[0]);
                if (n.length > 1) u.addProperty("username", n[1].replace("@", "")); else u.remove("username");
                System.out.println("user " + u);
                return;
            }
            case "say": {
                long id = Long.parseLong(w[1]);
                JsonObject chat = new JsonObject();
                chat.addProperty("id", id);
                chat.addProperty("type", "private");
                chat.addProperty("first_name", user(id).get("first_name").getAsString());
                JsonObject m = message(chat, user(id));
                m.addProperty("text", w[2]);
                push("message", m);
                return;
            }
            case "group": {
                JsonObject m = message(groupChat(), user(Long.parseLong(w[1])));
                m.addProperty("text", w[2]);
                push("message", m);
                return;
            }
            case "press": {
                long id = Long.parseLong(w[1]);
                JsonObject target = null;
                for (JsonObject m : sent.getOrDefault(id, Map.of()).values()) {
                    if (m.has("reply_markup") && m.get("reply_markup").toString().contains("\"callback_data\":" + new Gson().toJson(w[2]))) target = m;
                }
                if (target == null) throw new IllegalArgumentException("no live message to " + id + " has a button " + w[2]);
                JsonObject q = new JsonObject();
                String qid = String.valueOf(nextQueryId++);
                openQueries.add(qid);
                q.addProperty("id", qid);
                q.add("from", user(id));
                q.add("message", target);
                q.addProperty("chat_instance", String.valueOf(id));
                q.addProperty("data", w[2]);
                push("callback_query", q);
                return;
            }
            case "join":
            case "leave": {
                String[] t = w[1].equals("group") || w[1].equals("channel") ? w : null;
                if (t == null || t.length < 3) throw new IllegalArgumentException("join|leave group|channel N");
                long id = Long.parseLong(t[2].trim());
                long chatId = t[1].equals("group") ? groupId : channelId;
                boolean joined = w[0].equals("join") ? members.get(chatId).add(id) : members.get(chatId).remove(id);
                if (!joined) throw new IllegalArgumentException("nothing changed");
                System.out.println("user " + id + (w[0].equals("join") ? " joined the " : " left the ") + t[1]);
                if (chatId == groupId) {
                    JsonObject m = message(groupChat(), user(id));
                    if (w[0].equals("join")) {
                        JsonArray list = new JsonArray();
                        list.add(user(id));
                        m.add("new_chat_members", list);
                        m.add("new_chat_member", user(id));
                    } else {
                        m.add("left_chat_member", user(id));
                    }
                    push("message", m);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("unknown command; type help");
            }
        }
    }

    static JsonObject user(long id) {
        return users.computeIfAbsent(id, k -> {
            JsonObject u = new JsonObject();
            u.addProperty("id", k);
            u.addProperty("is_bot", false);
            u.addProperty("first_name", "User" + k);
            return u;
        });
    }

    static JsonObject groupChat() {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", groupId);
        chat.addProperty("type", "supergroup");
        chat.addProperty("title", groupTitle);
        return chat;
    }

    static JsonObject message(JsonObject chat, JsonObject from) {
        long chatId = chat.get("id").getAsLong();
        JsonObject m = new JsonObject();
        m.addProperty("message_id", lastMessageId.merge(chatId, 1, Integer::sum));
        m.add("from", from);
        m.add("chat", chat);
        m.addProperty("date", System.currentTimeMillis() / 1000);
        return m;
    }

    static void push(String kind, JsonObject body) {
        JsonObject u = new JsonObject();
        u.addProperty("update_id", nextUpdateId++);
        u.add(kind, body);
        updates.add(u);
        lock.notifyAll();
    }

    // ---- the Bot API ----

    static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> p = params(ex);
            JsonElement result;
            synchronized (lock) {
                result = call(method, p);
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            ok.add("result", result);
            reply(ex, 200, ok);
        } catch (ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("ok", false);
            err.addProperty("error_code", e.code);
            err.addProperty("description", e.getMessage());
            reply(ex, e.code, err);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new JsonObject());
        }
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    static JsonElement call(String method, Map<String, Object> p) throws Exception {
        switch (method) {
        case "getMe":
            return botUser;
        case "getUpdates":
            return getUpdates(p);
        case "sendMessage": {
            JsonObject m = botMessage(p);
            m.addProperty("text", str(p, "text"));
            return keep(m, p, null);
        }
        case "sendPhoto":
            return keep(botMessage(p), p, "photo");
        case "sendDocument":
            return keep(botMessage(p), p, "document");
        case "answerCallbackQuery":
            if (!openQueries.remove(str(p, "callback_query_id"))) throw new ApiError(400, "Bad Request: query is too old and response timeout expired or query ID is invalid");
            if (p.get("text") != null && !str(p, "text").isEmpty()) System.out.println("   (notice: " + str(p, "text") + ")");
            return new JsonPrimitive(true);
        case "deleteMessage": {
            long chatId = Long.parseLong(str(p, "chat_id"));
            int id = Integer.parseInt(str(p, "message_id"));
            // Only the bot's own messages recorded by keep can be deleted, and with no age limit.
            // Telegram also lets a bot delete incoming messages in private chats, and it refuses
            // messages older than 48 hours.
            if (sent.getOrDefault(chatId, Map.of()).remove(id) == null) throw new ApiError(400, "Bad Request: message to delete not found");
            System.out.println("<- bot deleted message " + id + " in chat " + chatId);
            return new JsonPrimitive(true);
        }
        case "getChatMember": {
            long chatId = Long.parseLong(str(p, "chat_id"));
            long userId = Long.parseLong(str(p, "user_id"));
            if (!members.containsKey(chatId)) throw new ApiError(400, "Bad Request: chat not found");
            JsonObject member = new JsonObject();
            member.add("user", user(userId));
            // Status is only ever member or left. Telegram can also report creator, administrator,
            // restricted and kicked.
            member.addProperty("status", members.get(chatId).contains(userId) ? "member" : "left");
            return member;
        }
        default:
            throw new ApiError(404, "Not Found");
        }
    }

    static JsonElement getUpdates(Map<String, Object> p) throws InterruptedException {
        long offset = p.get("offset") == null ? 0 : Long.parseLong(str(p, "offset"));
        long timeout = p.get("timeout") == null ? 0 : Long.parseLong(str(p, "timeout"));
        updates.removeIf(u -> u.get("update_id").getAsLong() < offset);
        if (waitingPoll != null) {
            conflicted.add(waitingPoll);
            lock.notifyAll();
        }
        Object me = new Object();
        waitingPoll = me;
        long end = System.currentTimeMillis() + timeout * 1000;
        while (updates.isEmpty() && !conflicted.contains(me) && System.currentTimeMillis() < end) {
            lock.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (waitingPoll == me) waitingPoll = null;
        if (conflicted.remove(me)) throw new ApiError(409, "Conflict: terminated by other getUpdates request; make sure that only one bot instance is running");
        JsonArray list = new JsonArray();
        // The limit is not held to 1–100 here, unlike Telegram, which accepts only values in that
        // range.
        int limit = p.get("limit") == null ? 100 : Integer.parseInt(str(p, "limit"));
        for (int i = 0; i < updates.size() && i < limit; i++) list.add(updates.get(i));
        return list;
    }

    static JsonObject botMessage(Map<String, Object> p) {
        long chatId = Long.parseLong(str(p, "chat_id"));
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatId);
        if (members.containsKey(chatId)) {
            chat.addProperty("type", chatId == groupId ? "supergroup" : "channel");
        } else if (users.containsKey(chatId)) {
            chat.addProperty("type", "private");
        } else {
            throw new ApiError(400, "Bad Request: chat not found");
        }
        return message(chat, botUser);
    }

    static JsonObject keep(JsonObject m, Map<String, Object> p, String fileField) throws Exception {
        long chatId = m.getAsJsonObject("chat").get("id").getAsLong();
        int id = m.get("message_id").getAsInt();
        StringBuilder out = new StringBuilder("<- bot to chat " + chatId + " (message " + id + ")");
        if (fileField != null) {
            // Photo and document must be uploaded as files. A file_id or URL sent as a string,
            // which Telegram accepts, fails the cast here and gets a 500.
            FilePart f = (FilePart) p.get(fileField);
            if (f == null) throw new ApiError(400, "Bad Request: there is no " + fileField + " in the request");
            Path saved = files.resolve(chatId + "-" + id + "-" + f.name);
            Files.write(saved, f.bytes);
            JsonObject file = new JsonObject();
            file.addProperty("file_id", saved.getFileName().toString());
            file.addProperty("file_unique_id", saved.getFileName().toString());
            file.addProperty("file_size", f.bytes.length);
            // A photo comes back as one PhotoSize with no width or height, while Telegram returns
            // several sizes, each with both.
            if (fileField.equals("photo")) {
                JsonArray sizes = new JsonArray();
                sizes.add(file);
                m.add("photo", sizes);
            } else {
                file.addProperty("file_name", f.name);
                m.add("document", file);
            }
            out.append(" ").append(fileField).append(": ").append(saved.toAbsolutePath());
            if (p.get("caption") != null) {
                m.addProperty("caption", str(p, "caption"));
                out.append("\n   caption: ").append(str(p, "caption"));
            }
        } else {
            // The text is kept exactly as sent, markup and all, because parse_mode is never read.
            // Telegram strips the markup from the returned text and reports it as entities.
            out.append(":\n   ").append(m.get("text").getAsString().replace("\n", "\n   "));
        }
        if (p.get("reply_markup") != null) {
            JsonObject markup = JsonParser.parseString(str(p, "reply_markup")).getAsJsonObject();
            m.add("reply_markup", markup);
            for (JsonElement row : markup.getAsJsonArray("inline_keyboard")) {
                out.append("\n  ");
                for (JsonElement b : row.getAsJsonArray()) {
                    JsonObject button = b.getAsJsonObject();
                    out.append(" [").append(button.get("text").getAsString()).append(" | ")
                            .append(button.has("url") ? "url " + button.get("url").getAsString() : "data " + button.get("callback_data").getAsString()).append("]");
                }
            }
        }
        sent.computeIfAbsent(chatId, k -> new LinkedHashMap<>()).put(id, m);
        System.out.println(out);
        return m;
    }

    // ---- request bodies: form fields, or multipart with files ----

    static class FilePart {
        String name;
        byte[] bytes;
    }

    static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null) throw new ApiError(400, "Bad Request: " + key + " is empty");
        return v.toString();
    }

    static Map<String, Object> params(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, p);
        if (type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int start = at + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    FilePart f = new FilePart();
                    f.name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    f.bytes = value;
                    p.put(name, f);
                } else {
                    p.put(name, new String(value, StandardCharsets.UTF_8));
                }
                at = next;
            }
        } else {
            // Any body that is not multipart is read as form fields, so parameters sent as a JSON
            // body, which Telegram accepts, are lost here.
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void form(String s, Map<String, Object> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange ex, int code, JsonObject body) {
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
