/*
 * Local stand-in for the radio service's HTTP API (the server behind the JAD property
 * Garremex-API, "index.aspx?a=..."), for tests and local runs of the radio client only.
 * Replaces the remote radio API, its audio streams and its images: answers the client's
 * requests from a catalogue file (radio/catalogue.txt), keeps per-user state in memory
 * (sessions, My Mix genres, user lists, ratings, track reports), serves each track as a
 * short generated WAV and every image as a generated PNG. Run as the client's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; requests to 127.* stay direct), it also
 * answers the client's album-art requests to its fixed art host, with a blank placeholder of the
 * art that the catalogue names for each album.
 * Login answers unpaid (no session id) unless a test marked the user as subscribed with
 * GET /test/subscribe?uid=..., a request the client never makes.
 * Start: java -cp stubs.jar stubs.radio.RadioServer [port (18081)] [catalogue file]
 */
package stubs.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.radio.RadioCatalogue.Album;
import stubs.radio.RadioCatalogue.Artist;
import stubs.radio.RadioCatalogue.Channel;
import stubs.radio.RadioCatalogue.Track;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes each HTTP exchange by path: index.aspx calls go to api(), which reads the action from
 * parameter a and the session id from the parenthesised path segment, and answers XML wrapped by
 * reply() with a status code. Other paths serve the test subscribe switch, WAV tones and PNG
 * placeholders. Each api() call and the subscribe switch run under the server's lock, since they
 * share the users and sessions maps and the list id counter. A session exists only after a login
 * by a user already marked subscribed. Playlist requests move a per-user cursor, keyed "mix" or by
 * station or list id, which setGenreList and list edits clear so the next request starts again
 * from the first track.
 */
public final class RadioServer {
    private static final Pattern API = Pattern.compile("/(?:\\(([^)/]*)\\)/)?index\\.aspx");
    private static final Pattern ART = Pattern.compile("/o2/album_art/(?:(?:300|160)/)?([^/]+)");
    private static final int MIN_PHONE_DIGITS = 10; // radio.jad Garremex-Carrier-Length

    private final RadioCatalogue cat;
    private final HttpServer http;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Random random = new Random();
    private int nextListId = 7001;

    /** A user list: elements are {etype, id}, etype 0 track, 1 artist, 2 album. */
    private record UserList(int id, String name, List<List<Integer>> items) {}

    private static final class User {
        final String uid;
        boolean subscribed, renewalCancelled;
        Set<Integer> genres;                      // My Mix choice; null = catalogue defaults
        String active;                            // station or list id tuned; null = My Mix
        final Map<Integer, UserList> lists = new LinkedHashMap<>();
        final Map<Integer, Integer> ratings = new HashMap<>();
        final Map<String, Integer> cursors = new HashMap<>();
        final List<String> reports = new ArrayList<>(), forwards = new ArrayList<>();
        User(String uid) { this.uid = uid; }
    }

    private RadioServer(int port, RadioCatalogue cat) throws IOException {
        this.cat = cat;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> { try (ex) { handle(ex); } });
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "radio-stub"); t.setDaemon(true); return t; }));
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the built-in catalogue. */
    public static RadioServer start(int port) throws IOException { return start(port, null); }

    public static RadioServer start(int port, Path catalogue) throws IOException {
        try (Reader r = catalogue != null ? Files.newBufferedReader(catalogue, UTF_8)
                : new InputStreamReader(RadioServer.class.getResourceAsStream("/radio/catalogue.txt"), UTF_8)) {
            return new RadioServer(port, new RadioCatalogue(r));
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** Base URL for the JAD property Garremex-API. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        RadioServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18081, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Radio API stand-in listening on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m = API.matcher(path), art = ART.matcher(path);
        if (m.matches()) {
            String body;
            synchronized (this) { body = api(m.group(1), q); }
            send(ex, 200, "text/xml; charset=utf-8", body.getBytes(UTF_8));
        } else if (path.equals("/test/subscribe") && q.get("uid") != null) {
            synchronized (this) { users.computeIfAbsent(q.get("uid"), User::new).subscribed = true; }
            send(ex, 200, "text/plain", ("subscribed " + q.get("uid")).getBytes(UTF_8));
        } else if (path.matches("/media/\\d+\\.wav") && cat.tracks.containsKey(Integer.valueOf(path.replaceAll("\\D", "")))) {
            Track t = cat.tracks.get(Integer.valueOf(path.replaceAll("\\D", "")));
            send(ex, 200, "audio/x-wav", wav(t.id(), t.seconds()));
        } else if (art.matches() && cat.albums.values().stream().anyMatch(a -> a.art().equals(art.group(1)))) {
            send(ex, 200, "image/png", png(path));
        } else if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", png(path));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    // ---- API ----

    private String api(String sid, Map<String, String> q) {
        String a = q.getOrDefault("a", "");
        if (a.equals("login") || a.equals("loginPromo")) return login(q.get("uname"));
        User u = sid == null ? null : sessions.get(sid);
        if (u == null) return reply(521, "sesion invalida", "");
        int max = intOr(q.get("max"), 25);
        switch (a) {
            case "getChannelList": {
                StringBuilder b = new StringBuilder("<channellist>");
                for (RadioCatalogue.Group g : cat.groups.values()) {
                    b.append("<group id=\"").append(g.id()).append("\" name=\"").append(g.name()).append("\">");
                    for (Channel c : cat.channels.values())
                        if (c.group() == g.id())
                            b.append("<channel id=\"").append(c.id()).append("\" name=\"").append(c.name()).append("\" info=\"")
                                    .append(c.info()).append("\" url=\"\" ach=\"").append(c.ach()).append("\"/>");
                    b.append("</group>");
                }
                return ok(b.append("</channellist>").toString());
            }
            case "setActivePlaylist": {
                int id = intOr(q.get("nplayid"), -1);
                if (!cat.channels.containsKey(id) && !u.lists.containsKey(id)) return reply(530, "estacion desconocida", "");
                u.active = String.valueOf(id);
                return ok("");
            }
            case "getPlayList":
                return playlist(u, intOr(q.get("max"), 6));
            case "getGenreList": {
                StringBuilder b = new StringBuilder("<genrelist>");
                for (RadioCatalogue.Genre g : cat.genres.values())
                    b.append("<genre gid=\"").append(g.id()).append("\" name=\"").append(g.name()).append("\" parent=\"")
                            .append(g.parent() == null ? "" : g.parent()).append("\" active=\"")
                            .append((u.genres == null ? g.active() : u.genres.contains(g.id())) ? 1 : 0).append("\"/>");
                return ok(b.append("</genrelist>").toString());
            }
            case "setGenreList": {
                Set<Integer> set = new LinkedHashSet<>();
                for (String g : q.getOrDefault("gid", "").split(","))
                    if (cat.genres.containsKey(intOr(g, -1))) set.add(intOr(g, -1));
                if (set.isEmpty()) return reply(520, "generos desconocidos", "");
                u.genres = set;
                u.cursors.remove("mix");
                return ok("");
            }
            case "setTrackInformation": {
                int tid = intOr(q.get("tid"), -1), rating = intOr(q.get("rating"), 0);
                if (!cat.tracks.containsKey(tid)) return reply(520, "cancion desconocida", "");
                if (rating != 0) u.ratings.put(tid, rating);
                u.reports.add(tid + " " + q.get("tlength") + "s skipped=" + q.get("tskipped"));
                return ok("");
            }
            case "getCustomPlaylists": {
                StringBuilder b = new StringBuilder("<playlists>");
                for (UserList l : u.lists.values())
                    b.append("<playlist playid=\"").append(l.id()).append("\" lname=\"").append(l.name()).append("\"/>");
                return ok(b.append("</playlists>").toString());
            }
            case "createPlaylist": {
                String name = esc(q.getOrDefault("lname", "").trim());
                if (name.isEmpty()) return reply(520, "nombre vacio", "");
                UserList l = new UserList(nextListId++, name, new ArrayList<>());
                u.lists.put(l.id(), l);
                return ok("<playlist playid=\"" + l.id() + "\" lname=\"" + name + "\"/>");
            }
            case "deletePlaylist": {
                if (u.lists.remove(intOr(q.get("playid"), -1)) == null) return reply(520, "lista desconocida", "");
                if (String.valueOf(q.get("playid")).equals(u.active)) u.active = null;
                return ok("");
            }
            case "addElementToPlaylist":
            case "removeElementFromPlaylist": {
                UserList l = u.lists.get(intOr(q.get("playid"), -1));
                List<Integer> e = List.of(intOr(q.get("etype"), -1), intOr(q.get("eid"), -1));
                Map<Integer, ?> kind = switch (e.get(0)) { case 0 -> cat.tracks; case 1 -> cat.artists; case 2 -> cat.albums; default -> Map.of(); };
                if (l == null || !kind.containsKey(e.get(1))) return reply(520, "elemento desconocido", "");
                if (a.startsWith("remove")) l.items().remove(e);
                else if (!l.items().contains(e)) l.items().add(e);
                u.cursors.remove(String.valueOf(l.id()));
                return ok("");
            }
            case "getPlaylistContent": {
                UserList l = u.lists.get(intOr(q.get("playid"), -1));
                if (l == null) return reply(520, "lista desconocida", "");
                List<Track> ts = new ArrayList<>(); List<Album> als = new ArrayList<>(); List<Artist> ars = new ArrayList<>();
                for (List<Integer> e : l.items())
                    switch (e.get(0)) {
                        case 0 -> ts.add(cat.tracks.get(e.get(1)));
                        case 1 -> ars.add(cat.artists.get(e.get(1)));
                        default -> als.add(cat.albums.get(e.get(1)));
                    }
                return ok(results(ts, als, ars, max));
            }
            case "musicSearch": {
                String s = RadioCatalogue.fold(q.getOrDefault("query", "").trim());
                Function<String, Boolean> hit = x -> !s.isEmpty() && RadioCatalogue.fold(x).contains(s);
                List<Track> ts = cat.tracks.values().stream().filter(t -> hit.apply(t.title()) || hit.apply(t.album().name())
                        || hit.apply(t.album().artist().name())).toList();
                List<Album> als = cat.albums.values().stream().filter(x -> hit.apply(x.name()) || hit.apply(x.artist().name())).toList();
                List<Artist> ars = cat.artists.values().stream().filter(x -> hit.apply(x.name())).toList();
                return ok(results(ts, als, ars, max));
            }
            case "forwardSong": {
                String number = q.getOrDefault("fnumb", "");
                if (!number.matches("\\d{" + MIN_PHONE_DIGITS + ",}")) return reply(520, "numero invalido", "");
                if (!cat.tracks.containsKey(intOr(q.get("tid"), -1))) return reply(520, "cancion desconocida", "");
                u.forwards.add(q.get("tid") + " -> " + number);
                return ok("");
            }
            case "getMessageContent":
                return ok("<message>" + cat.newsMessage + "</message><image>" + baseUrl() + "img/banner.png</image><channel>"
                        + cat.newsChannel + "</channel>");
            case "getHelpList": {
                StringBuilder b = new StringBuilder("<helplist count=\"" + cat.help.size() + "\">");
                for (RadioCatalogue.Help h : cat.help)
                    b.append("<help id=\"").append(h.id()).append("\" title=\"").append(h.title()).append("\" body=\"").append(h.body()).append("\"/>");
                return ok(b.append("</helplist>").toString());
            }
            case "cancelRenewAccount":
                if (u.renewalCancelled) return reply(210, "ya solicitado", "");
                u.renewalCancelled = true;
                return reply(200, "ok", "");
            default:
                return reply(520, "accion desconocida", "");
        }
    }

    private String login(String uid) {
        if (uid == null || uid.isEmpty()) return reply(520, "falta usuario", "");
        User u = users.get(uid);
        if (u == null || !u.subscribed) return ok("<login uid=\"" + esc(uid) + "\"/>");
        String sid;
        do sid = String.format("S%08X", random.nextInt()); while (sessions.containsKey(sid));
        sessions.put(sid, u);
        return ok("<login sid=\"" + sid + "\" uid=\"" + esc(uid) + "\" idletime=\"" + cat.idleTime + "\" offtime=\"" + cat.offTime + "\"/>");
    }

    /** The next tracks of the tuned station or list (My Mix when none), cycling through it. */
    private String playlist(User u, int max) {
        Channel mix = cat.channels.values().stream().filter(c -> c.source().equals("mix")).findFirst().orElseThrow();
        Channel c = u.active == null ? mix : cat.channels.get(Integer.valueOf(u.active));
        List<Track> ts = new ArrayList<>();
        String id, name;
        if (c != null) {
            id = String.valueOf(c.id());
            name = c.name();
            Set<Integer> genres = u.genres;
            if (genres == null) {
                genres = new HashSet<>();
                for (RadioCatalogue.Genre g : cat.genres.values()) if (g.active()) genres.add(g.id());
            }
            for (Track t : cat.tracksOf(c.source(), genres))
                if (c != mix || u.ratings.getOrDefault(t.id(), 0) != 1) ts.add(t); // the mix leaves out disliked songs
        } else {
            UserList l = u.lists.get(Integer.valueOf(u.active));
            id = String.valueOf(l.id());
            name = l.name();
            for (List<Integer> e : l.items())
                for (Track t : cat.tracks.values())
                    if (e.get(0) == 0 ? t.id() == e.get(1) : e.get(0) == 1 ? t.album().artist().id() == e.get(1) : t.album().id() == e.get(1))
                        if (!ts.contains(t)) ts.add(t);
        }
        if (ts.isEmpty()) return reply(510, "canal no disponible", "");
        String key = c == mix ? "mix" : id;
        int at = u.cursors.getOrDefault(key, 0);
        StringBuilder b = new StringBuilder("<playlist playid=\"" + id + "\" name=\"" + name + "\" mix=\"" + (c == mix ? 1 : 0) + "\">");
        for (int i = 0; i < max; i++) {
            Track t = ts.get((at + i) % ts.size());
            b.append("<track tid=\"").append(t.id()).append("\" url=\"").append(baseUrl()).append("media/").append(t.id())
                    .append(".wav\" title=\"").append(t.title()).append("\" artist=\"").append(t.album().artist().name())
                    .append("\" album=\"").append(t.album().name()).append("\" gid=\"").append(t.genre()).append("\" length=\"")
                    .append(t.seconds()).append("\" minplay=\"").append(t.minPlay()).append("\" art=\"").append(t.album().art())
                    .append("\" rating=\"").append(u.ratings.getOrDefault(t.id(), 0)).append("\"/>");
        }
        u.cursors.put(key, (at + max) % ts.size());
        return ok(b.append("</playlist>").toString());
    }

    private static String results(List<Track> ts, List<Album> als, List<Artist> ars, int max) {
        StringBuilder b = new StringBuilder();
        if (!ts.isEmpty()) {
            b.append("<tracks count=\"").append(Math.min(max, ts.size())).append("\">");
            for (Track t : ts.subList(0, Math.min(max, ts.size())))
                b.append("<track title=\"").append(t.title()).append("\" trackid=\"").append(t.id()).append("\" album=\"")
                        .append(t.album().name()).append("\" albumid=\"").append(t.album().id()).append("\" artist=\"")
                        .append(t.album().artist().name()).append("\" artistid=\"").append(t.album().artist().id()).append("\"/>");
            b.append("</tracks>");
        }
        if (!als.isEmpty()) {
            b.append("<albums count=\"").append(Math.min(max, als.size())).append("\">");
            for (Album x : als.subList(0, Math.min(max, als.size())))
                b.append("<album album=\"").append(x.name()).append("\" albumid=\"").append(x.id()).append("\" artist=\"")
                        .append(x.artist().name()).append("\" artistid=\"").append(x.artist().id()).append("\"/>");
            b.append("</albums>");
        }
        if (!ars.isEmpty()) {
            b.append("<artists count=\"").append(Math.min(max, ars.size())).append("\">");
            for (Artist x : ars.subList(0, Math.min(max, ars.size())))
                b.append("<artist artist=\"").append(x.name()).append("\" artistid=\"").append(x.id()).append("\"/>");
            b.append("</artists>");
        }
        return b.toString();
    }

    private static String ok(String body) { return reply(200, "", body); }

    private static String reply(int code, String message, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status code=\"" + code + "\" message=\"" + message + "\"/>"
                + body + "</response>";
    }

    /** Text taken from a request, made safe inside an attribute value (the client decodes only &amp;). */
    private static String esc(String s) { return s.replace("&", "&amp;").replaceAll("[\"<>]", "'"); }

    private static int intOr(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    /** Query parameters, %XX escapes read as UTF-8 bytes. */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i <= 0) continue;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                String v = p.substring(i + 1);
                for (int k = 0; k < v.length(); k++) {
                    char c = v.charAt(k);
                    if (c == '%' && k + 2 < v.length() && v.substring(k + 1, k + 3).matches("\\p{XDigit}{2}")) {
                        b.write(Integer.parseInt(v.substring(k + 1, k + 3), 16));
                        k += 2;
                    } else b.writeBytes(String.valueOf(c == '+' ? ' ' : c).getBytes(UTF_8));
                }
                m.put(p.substring(0, i), new String(b.toByteArray(), UTF_8));
            }
        return m;
    }

    // ---- media ----

    /** A tone as WAV, PCM 16-bit LE, 8 kHz mono; at most 15 s so it stays under 256 KB. */
    static byte[] wav(int id, int seconds) {
        int rate = 8000, n = rate * Math.min(seconds, 15);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(ISO_8859_1)).putInt(2 * n);
        double f = 220 * Math.pow(2, (id % 12) / 12.0);
        for (int i = 0; i < n; i++) b.putShort((short) (3000 * Math.sin(2 * Math.PI * f * i / rate)));
        return b.array();
    }

    /** A plain placeholder PNG: 300 or 160 px for album art of those sizes, 240x80 for the banner, else 96 px. */
    static byte[] png(String path) throws IOException {
        int w = path.contains("/300/") ? 300 : path.contains("/160/") ? 160 : path.contains("banner") ? 240 : 96;
        int h = path.contains("banner") ? 80 : w;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0x7F7F7F | 0x404040;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
