/*
 * Checks how Playlist parses a getPlayList answer: the header attributes, every field of the first
 * track, nextTrack handing out the tracks in order and then null, and how the mix flag maps to
 * achieved.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The getPlayList answer (radio.md 4.5). */
public class RadioParsingTest {

    @BeforeClass
    public static void emulator() {
        EmulatorSupport.init();
    }

    /**
     * The first track's url carries a query string and its playlist has mix="1"; both cases are
     * checked below.
     */
    static final String PLAYLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status code=\"200\"/>"
            + "<playlist playid=\"101\" name=\"Rock en Español\" mix=\"1\">"
            + "<track tid=\"5001\" url=\"http://127.0.0.1/media/5001.wav?x=1\" title=\"Canción A\" artist=\"Banda\" album=\"Disco 1\" gid=\"3\" length=\"20\" minplay=\"4\" art=\"5001.png\" rating=\"5\"/>"
            + "<track tid=\"5002\" url=\"http://127.0.0.1/media/5002.wav\" title=\"Canción B\" artist=\"Banda\" album=\"Disco 1\" gid=\"31\" length=\"16\" minplay=\"0\" art=\"5002.png\" rating=\"0\"/>"
            + "</playlist></response>";

    @Test
    public void playlistGivesTracksInOrderThenNull() {
        Playlist p = new Playlist(PLAYLIST);
        assertEquals("101", p.playId);
        assertEquals("Rock en Español", p.playName);
        assertFalse("mix=\"1\" is the genre mix", p.achieved);
        assertEquals(2, p.getTrackCount());
        Track a = p.nextTrack();
        assertEquals("5001", a.id);
        // The assertion shows getStreamUrl dropping the "?x=1" query from the stored url.
        assertEquals("http://127.0.0.1/media/5001.wav", a.getStreamUrl());
        assertEquals("Canción A", a.title);
        assertEquals(3, a.genreId);
        assertEquals(20, a.length);
        assertEquals(4, a.minPlaySeconds);
        assertEquals(5, a.rating);
        assertEquals("5001.png", a.artFile);
        assertEquals("5002", p.nextTrack().id);
        // A third call is past the two tracks, so it returns null.
        assertNull(p.nextTrack());
        // Only mix="1" marks the genre mix, so mix="0" gives achieved true.
        assertTrue(new Playlist(PLAYLIST.replace("mix=\"1\"", "mix=\"0\"")).achieved);
    }
}
