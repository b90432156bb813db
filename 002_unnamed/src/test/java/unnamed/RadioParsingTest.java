package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

/** The getPlayList / getGenreList answers (radio.md 4.5, 4.4) and the on-canvas number field. */
public class RadioParsingTest {

    @BeforeClass
    public static void emulator() {
        EmulatorSupport.init();
    }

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
        assertEquals(2, p.getStreamUrl());
        Track a = p.nextTrack();
        assertEquals("5001", a.name);
        assertEquals("http://127.0.0.1/media/5001.wav", a.getStreamUrl());
        assertEquals("Canción A", a.title);
        assertEquals(3, a.duration);   // genre id
        assertEquals(20, a.index);     // length
        assertEquals(4, a.sortOrder);  // seconds before skip
        assertEquals(5, a.position);   // rating
        assertEquals("5001.png", a.extra);
        assertEquals("5002", p.nextTrack().name);
        assertNull(p.nextTrack());
        assertTrue(new Playlist(PLAYLIST.replace("mix=\"1\"", "mix=\"0\"")).achieved);
    }

    @Test
    public void genreListGroupsChildrenUnderTheirParent() {
        GenreList g = new GenreList("<response><status code=\"200\"/><genrelist>"
                + "<genre gid=\"903\" name=\"Rock\" parent=\"\" active=\"1\"/>"
                + "<genre gid=\"931\" name=\"Rock clásico\" parent=\"903\" active=\"0\"/>"
                + "<genre gid=\"907\" name=\"Jazz\" parent=\"\" active=\"0\"/></genrelist></response>");
        assertEquals(3, g.size());
        CachedEntry rock = (CachedEntry) g.elements().nextElement();
        assertEquals("Rock", rock.label);
        assertEquals("", rock.url);
        assertTrue(rock.active);
        Enumeration children = g.getGroup("903");
        assertEquals("931", ((CachedEntry) children.nextElement()).key);
        assertFalse(children.hasMoreElements());
        assertFalse(g.getGroup("907").hasMoreElements());
    }

    @Test
    public void numberFieldTakesDigitsAndStarDeletes() {
        TextField f = new TextField(0, 0, 80, 14, null, 2);
        f.maxLength = 3;
        f.handleKey(5);
        f.handleKey(10);
        f.handleKey(17);
        f.handleKey(9);
        f.handleKey(1);
        assertEquals("509", f.text);
        f.handleKey(12);
        assertEquals("50", f.text);
    }
}
