// Stand-in for the app's backend server, which can't be had here (see the class comment).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Stand-in for the app's backend server, which can't be had here. It keeps users, friendships,
 * invites and invite codes in memory and answers the calls of Commons: a form POSTed to /<action>
 * with login, passwd, lang and the call's own values, answered with [{"result":N,...}].
 * Users come from a data file with lines "login password [friend ...]".
 * Run: java stubs/server/stub/FriendServer.java stubs/server/users.txt PORT
 */
public class FriendServer {
    static final int OK = 1000, BAD_LOGIN = 1001, NO_USER = 1002, ALREADY_FRIENDS = 1003, NO_INVITE = 1004,
            WRONG_CODE = 1005, BAD_CALL = 1006;

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    /** Invites by sender: receiver to description. */
    private final Map<String, Map<String, String>> invites = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public FriendServer(String usersFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#")) continue;
            passwords.put(words[0], words[1]);
            for (int i = 2; i < words.length; i++) befriend(words[0], words[i]);
        }
    }

    /** Serves on 127.0.0.1 at the port, or a free one for 0; returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath().substring(1), form);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String action, Map<String, String> form) {
        String me = form.getOrDefault("login", "");
        if (!form.getOrDefault("passwd", "").equals(passwords.get(me)) || me.isEmpty())
            return result(BAD_LOGIN);
        String user = form.getOrDefault("user", "");
        switch (action) {
            case "get_friends": {
                int status = Integer.parseInt(form.getOrDefault("status", "0"));
                if (status == 0)
                    return result(OK, "\"data\":" + list(new TreeSet<>(friendsOf(me))));
                // 1: invites received by me, 2: invites sent by me
                StringJoiner data = new StringJoiner(",", "{", "}");
                for (String other : new TreeSet<>(status == 1 ? sendersTo(me) : invitesOf(me).keySet()))
                    data.add(quote(other) + ":{\"status\":" + status + "}");
                return result(OK, "\"data\":" + data);
            }
            case "get_friend_flags": {
                StringJoiner data = new StringJoiner(",", "{", "}").setEmptyValue("[]");
                for (String friend : new TreeSet<>(friendsOf(me)))
                    data.add(quote(friend) + ":1");
                for (String invited : new TreeSet<>(invitesOf(me).keySet()))
                    data.add(quote(invited) + ":0");
                return result(OK, "\"data\":" + data);
            }
            case "search_friend": {
                String text = form.getOrDefault("text", "").toLowerCase();
                Set<String> found = new TreeSet<>();
                for (String login : passwords.keySet())
                    if (login.toLowerCase().contains(text)) found.add(login);
                return result(OK, "\"data\":" + list(found));
            }
            case "invite_send":
                if (!passwords.containsKey(user) || user.equals(me)) return result(NO_USER);
                if (friendsOf(me).contains(user)) return result(ALREADY_FRIENDS);
                invites.computeIfAbsent(me, k -> new HashMap<>()).put(user, form.getOrDefault("description", ""));
                return result(OK);
            case "confirm_friend":
                if (invitesOf(user).remove(me) == null) return result(NO_INVITE);
                if ("1".equals(form.get("status"))) befriend(me, user);
                return result(OK);
            case "invite_cancel":
                return result(invitesOf(me).remove(user) == null ? NO_INVITE : OK);
            case "delete_friend":
                if (!friendsOf(me).remove(user)) return result(NO_USER);
                friendsOf(user).remove(me);
                return result(OK);
            case "get_qr_link":
                return result(OK, "\"code\":" + quote(codes.computeIfAbsent(me, k -> String.valueOf(100000 + random.nextInt(900000)))));
            case "invite_send_qr":
                if (user.equals(me) || !passwords.containsKey(user)) return result(NO_USER);
                if (friendsOf(me).contains(user)) return result(ALREADY_FRIENDS);
                if (!form.getOrDefault("code", "").equals(codes.get(user))) return result(WRONG_CODE);
                befriend(me, user);
                return result(OK);
            default:
                return result(BAD_CALL);
        }
    }

    private void befriend(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
        invitesOf(a).remove(b);
        invitesOf(b).remove(a);
    }

    private Set<String> friendsOf(String login) {
        return friends.computeIfAbsent(login, k -> new LinkedHashSet<>());
    }

    private Map<String, String> invitesOf(String login) {
        return invites.computeIfAbsent(login, k -> new HashMap<>());
    }

    private Set<String> sendersTo(String login) {
        Set<String> senders = new TreeSet<>();
        for (Map.Entry<String, Map<String, String>> entry : invites.entrySet())
            if (entry.getValue().containsKey(login)) senders.add(entry.getKey());
        return senders;
    }

    private static String result(int code) {
        return "[{\"result\":" + code + "}]";
    }

    private static String result(int code, String rest) {
        return "[{\"result\":" + code + "," + rest + "}]";
    }

    private static String list(Set<String> logins) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String login : logins)
            out.add(quote(login));
        return out.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        FriendServer server = new FriendServer(args[0]);
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in friend server on http://127.0.0.1:" + port);
    }
}
