// Stand-in for the game's online score server, which can't be had here: a small HTTP server on
// localhost only, with a real leaderboard per game id kept in memory while it runs.
// Run: java stubs/ScoreServer.java PORT   (the JAD's "server" property points the game at it)
//
// Protocol: a POST whose body is key=value lines (gid, uid, score, then count or name). The reply is
// lines of fields split by '|': "true|message" or "false|message"; for count, the uid's best score
// and rank, then exactly count lines "name|score", best first, "-|0" filling empty places.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    // gid -> uid -> that player's entry
    private static final Map<String, Map<String, Entry>> boards = new HashMap<>();

    private static class Entry {
        String name = "-";
        int best;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0)
                fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        String reply;
        synchronized (boards) {
            reply = answer(fields);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(Map<String, String> fields) {
        String gid = fields.get("gid");
        String uid = fields.get("uid");
        if (gid == null || gid.isEmpty() || uid == null || uid.isEmpty())
            return "false|Unknown game or player\n";
        int score = number(fields.get("score"));
        Map<String, Entry> board = boards.computeIfAbsent(gid, g -> new HashMap<>());
        if (fields.containsKey("name")) {
            String name = fields.get("name");
            if (name.isEmpty())
                return "false|Your name was blank, so it was not saved\n";
            Entry entry = entry(board, uid);
            entry.name = name;
            entry.best = Math.max(entry.best, score);
            return "true|Name saved\n";
        }
        if (score <= 0)
            return "false|Only a score above 0 can be submitted\n";
        int count = number(fields.get("count"));
        Entry entry = entry(board, uid);
        entry.best = Math.max(entry.best, score);
        List<Entry> ranking = new ArrayList<>(board.values());
        ranking.sort((a, b) -> b.best - a.best);
        StringBuilder reply = new StringBuilder("true|Score submitted\n");
        reply.append(entry.best).append('|').append(ranking.indexOf(entry) + 1).append('\n');
        for (int i = 0; i < count; i++) {
            if (i < ranking.size())
                reply.append(ranking.get(i).name).append('|').append(ranking.get(i).best).append('\n');
            else
                reply.append("-|0\n");
        }
        return reply.toString();
    }

    // 0 for a number that is missing or not a number
    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Entry entry(Map<String, Entry> board, String uid) {
        return board.computeIfAbsent(uid, u -> new Entry());
    }
}
