/*
 * Catalogue of the radio API stand-in (stubs.radio.RadioServer): stations, genres, artists,
 * albums, tracks, help and what's-new text, read from a data file (radio/catalogue.txt).
 * Replaces the radio service's music database. Test/development use only.
 */
package stubs.radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RadioCatalogue {
    record Genre(int id, String name, Integer parent, boolean active) {}
    record Artist(int id, String name) {}
    record Album(int id, String name, Artist artist, String art) {}
    record Track(int id, String title, Album album, int genre, int seconds, int minPlay) {}
    record Group(int id, String name) {}
    record Channel(int id, int group, String name, String info, String ach, String source) {}
    record Help(int id, String title, String body) {}

    final Map<Integer, Genre> genres = new LinkedHashMap<>();
    final Map<Integer, Artist> artists = new LinkedHashMap<>();
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    final Map<Integer, Track> tracks = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final List<Help> help = new ArrayList<>();
    String newsMessage = "", newsChannel = "";
    int idleTime = 30, offTime = 5;

    RadioCatalogue(Reader in) throws IOException {
        BufferedReader r = new BufferedReader(in);
        for (String line; (line = r.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "login" -> { idleTime = num(f[1]); offTime = num(f[2]); }
                case "news" -> { newsMessage = f[1]; newsChannel = f[2]; }
                case "genre" -> genres.put(num(f[1]), new Genre(num(f[1]), f[2], f[3].isEmpty() ? null : num(f[3]), f[4].equals("1")));
                case "artist" -> artists.put(num(f[1]), new Artist(num(f[1]), f[2]));
                case "album" -> albums.put(num(f[1]), new Album(num(f[1]), f[2], artists.get(num(f[3])), f[4]));
                case "track" -> tracks.put(num(f[1]), new Track(num(f[1]), f[2], albums.get(num(f[3])), num(f[4]), num(f[5]), num(f[6])));
                case "group" -> groups.put(num(f[1]), new Group(num(f[1]), f[2]));
                case "channel" -> channels.put(num(f[1]), new Channel(num(f[1]), num(f[2]), f[3], f[4], f[5], f[6]));
                case "help" -> help.add(new Help(num(f[1]), f[2], f[3]));
                default -> throw new IOException("unknown record: " + line);
            }
        }
    }

    private static int num(String s) { return Integer.parseInt(s.trim()); }

    /** True if the genre or one of its parents is in the set. */
    boolean inGenres(int genre, Set<Integer> set) {
        for (Genre g = genres.get(genre); g != null; g = g.parent() == null ? null : genres.get(g.parent()))
            if (set.contains(g.id())) return true;
        return set.contains(genre);
    }

    /** Tracks a station plays: "mix" = the given genres, g<id> = a genre with its children, a<id> = an artist. */
    List<Track> tracksOf(String source, Set<Integer> mixGenres) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values()) {
            boolean in = switch (source.charAt(0)) {
                case 'g' -> inGenres(t.genre(), Set.of(num(source.substring(1))));
                case 'a' -> t.album().artist().id() == num(source.substring(1));
                default -> inGenres(t.genre(), mixGenres);
            };
            if (in) out.add(t);
        }
        return out;
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
