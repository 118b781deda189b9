/*
 * Stand-in for the radio station's server, which can't be had here. It plays through a playlist
 * file (one "Artist - Title" or bare title a line) at a given number of seconds a track, and
 * serves on loopback what the app reads of the station:
 *   /NowPlaying  {"current_track": {"title": ..., "artwork_url_large": URL}}, the track of the moment
 *   /History     {"tracks": [{"title": ..., "artwork_url": URL}, ...]}, the tracks played before it, newest first
 *   /logo.png and /artwork/N.png, the one placeholder image station.png beside this file.
 * Run from the project's root: java stubs/Station.java PLAYLIST SECONDS_A_TRACK [PORT, default 8090]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Station {
    static List<String> playlist;
    static long secondsATrack;
    static long started = System.currentTimeMillis();
    static String base;

    public static void main(String[] args) throws IOException {
        playlist = Files.readAllLines(Path.of(args[0])).stream().filter(l -> !l.isBlank()).toList();
        secondsATrack = Long.parseLong(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8090;
        base = "http://localhost:" + port;
        byte[] image = Files.readAllBytes(Path.of("stubs/station.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(path);
            long played = (System.currentTimeMillis() - started) / 1000 / secondsATrack;
            if (path.equals("/NowPlaying")) {
                send(exchange, "application/json", ("{\"current_track\": {\"title\": " + title(played)
                        + ", \"artwork_url_large\": \"" + base + "/artwork/" + played + ".png\"}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/History")) {
                StringBuilder tracks = new StringBuilder();
                for (long track = played - 1; track >= 0; track--) {
                    tracks.append(tracks.length() == 0 ? "" : ", ").append("{\"title\": ").append(title(track))
                            .append(", \"artwork_url\": \"").append(base).append("/artwork/").append(track).append(".png\"}");
                }
                send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logo.png") || path.startsWith("/artwork/")) {
                send(exchange, "image/png", image);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Station on " + base + ", " + playlist.size() + " tracks of " + secondsATrack + " s");
    }

    /** The playlist loops; the title comes as a JSON string. */
    static String title(long track) {
        String title = playlist.get((int) (track % playlist.size()));
        return "\"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
