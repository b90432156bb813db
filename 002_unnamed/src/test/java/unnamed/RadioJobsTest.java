/*
 * Runs the radio client against a local radio HTTP server on a free port. The class setup marks
 * one number as subscribed, puts the server's URL and the client's settings into the emulator's
 * JAD attributes, and starts the MIDlet. It then waits until a song is current, going past the
 * first-run notice when that screen appears. Tests share the controller rc and its API session,
 * calling both directly and reading some private fields by reflection. The controller and the
 * server's per-user state live on across tests, so a tuned station or created list stays in place
 * for the tests after it.
 */
package unnamed;

import static org.junit.Assert.*;

import com.garremex.ideasradio.IdeasRadioMIDlet;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;
import stubs.radio.RadioServer;

/** The radio jobs, run through the program's controller and API session against the local API stand-in. */
public class RadioJobsTest {
    /**
     * The number that start marks as subscribed. shareChecksTheNumber uses it as the valid
     * 10-digit number against a 5-digit one.
     */
    static final String UID = "5512345678";
    static RadioServer server;
    static RadioController rc;
    static ApiSession api;

    @BeforeClass
    public static void startApp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl then carries the real one.
        server = RadioServer.start(0);
        // The subscribe request has to come before the MIDlet starts, because the server's login
        // gives no session id to a number that is not marked subscribed.
        try (InputStream in = new URL(server.baseUrl() + "test/subscribe?uid=" + UID).openStream()) { in.readAllBytes(); }
        EmulatorSupport.init();
        // The emulator's jad field is null when no JAD was loaded, so an empty JadProperties is
        // put in first; the attributes are set in it before startApp runs.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        if (f.get(EmulatorSupport.emulator) == null) f.set(EmulatorSupport.emulator, new JadProperties());
        Attributes jad = ((JadProperties) f.get(EmulatorSupport.emulator)).getMainAttributes();
        // Pairs of name and value: the API base URL, the number, the version, the language,
        // carrier settings and device settings.
        String[] props = {"Garremex-API", server.baseUrl(), "Garremex-UID", UID, "MIDlet-Version", "1.0.0", "Garremex-Language", "es",
                "Garremex-Carrier-Id", "1", "Garremex-Carrier-Length", "10", "Garremex-Make", "MicroEmu", "Garremex-Model", "Default"};
        for (int i = 0; i < props.length; i += 2) jad.putValue(props[i], props[i + 1]);
        new IdeasRadioMIDlet().startApp();
        rc = RadioController.getInstance();
        api = RadioController.getService(rc);
        Field screen = RadioCanvas.class.getDeclaredField("screenId");
        screen.setAccessible(true);
        // The first-run notice shows as the player canvas's private screenId 15; any reflection
        // error counts as not showing.
        BooleanSupplier notice = () -> { try { return screen.getInt(RadioController.getPlayerCanvas(rc)) == 15; } catch (Exception e) { return false; } };
        await(() -> notice.getAsBoolean() || RadioController.getCurrentSong(rc) != null); // a stored login skips the notice
        if (notice.getAsBoolean()) rc.setState(RadioController.STATE_LOGIN_DO); // "Continuar" on the first-run notice
        // Either way, setup ends only once a song is current, so each test starts with a logged-in
        // session and a playlist.
        await(() -> RadioController.getCurrentSong(rc) != null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms at most 300 times, about 15 s in all, then checks once more so that a
        // late success still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void loginNeedsSubscription() throws Exception {
        // The setup's session has an id, and the idle timeout came from its login answer. A number
        // never subscribed gets false and no session id, and a request made without one ends in
        // ParseFailure.
        assertNotNull(RadioController.getSessionId(rc));
        assertEquals(30, RadioController.getIdleTimeout(rc));
        ApiSession unpaid = new ApiSession(rc);
        assertFalse(unpaid.login2("5550001111"));
        assertNull(unpaid.getSessionId());
        try {
            unpaid.getChannels2();
            fail("a request without a session must be refused");
        } catch (ParseFailure expected) {
        }
    }

    @Test
    public void trackPlaysToItsEndThenTheNext() throws Exception {
        Track first = RadioController.getCurrentSong(rc);
        // Passes once the current track is a different object, which needs the first track to
        // finish playing within await's time.
        await(() -> RadioController.getCurrentSong(rc) != first);
    }

    @Test
    public void ratingIsKeptWithTheTrack() throws Exception {
        // Rates the first track of station 123 with 5, reports it, and tunes the same station
        // again. Every occurrence of that track in the new playlist must carry the rating, and the
        // loop passes quietly when the track is absent.
        api.setActiveChannel2("123");
        Track t = api.getPlaylist2().nextTrack();
        t.setRating(5);
        api.setTrackInfo2(t, 3, 0, 0, true);
        api.setActiveChannel2("123");
        Playlist again = api.getPlaylist2();
        for (Track u; (u = again.nextTrack()) != null; )
            if (u.id.equals(t.id)) assertEquals(5, u.rating);
    }

    /** A player whose reader waits, as the program's player, made at start, long before a song. */
    static AudioPlayer idlePlayer() throws Exception {
        AudioPlayer player = new AudioPlayer(rc);
        // reader is private, while its thread field is public. The player is handed back only once
        // that thread is WAITING, so each test starts from the same idle player.
        Field reader = AudioPlayer.class.getDeclaredField("reader");
        reader.setAccessible(true);
        Thread reading = (Thread) reader.get(player).getClass().getField("thread").get(reader.get(player));
        await(() -> reading.getState() == Thread.State.WAITING);
        return player;
    }

    @Test
    public void stoppedSongsStreamIsNotOpenedAgain() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 16000 zero bytes make 8000 frames of 16-bit mono at 8 kHz, one second of silence. It is
        // served by a local server that counts each request.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav);
        AtomicInteger opened = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            opened.incrementAndGet();
            ex.sendResponseHeaders(200, wav.size());
            ex.getResponseBody().write(wav.toByteArray());
            ex.close();
        });
        http.start();
        AudioPlayer player = idlePlayer();
        player.addItem(new Track(0, "1", "http://127.0.0.1:" + http.getAddress().getPort() + "/1.wav", "t", "a", "b", "0", 0, 0, 0, 0, 1,
                null, true, 0));
        // start, then stop at once. Half a second later, the server must have seen exactly one
        // request.
        player.start();
        player.stop(); // the song is closed and its reader cancelled
        Thread.sleep(500);
        http.stop(0);
        assertEquals(1, opened.get());
    }

    /** A stream that can't be had lets the start return instead of holding the control loop. */
    @Test
    public void streamThatCantBeOpenedDoesNotHoldTheStart() throws Exception {
        // Binding and closing a socket gives a local port that nothing listens on, so opening the
        // stream is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        AudioPlayer player = idlePlayer();
        player.addItem(new Track(0, "1", "http://127.0.0.1:" + gone.getLocalPort() + "/1.wav", "t", "a", "b", "0", 0, 0, 0, 0, 1,
                null, true, 0));
        // start runs on its own thread and must end within 5 s; otherwise it is still alive and
        // the assert fails.
        Thread start = new Thread(player::start);
        start.start();
        start.join(5000);
        assertFalse(start.isAlive());
    }

    @Test
    public void stationsAndTuning() throws Exception {
        // The default station is 100. Tuning 131 is awaited through the controller's playlist, and
        // 131 must be among the channels of group 1.
        ChannelList channels = rc.getChannels();
        assertEquals("100", channels.defaultChannel);
        rc.setChannel("131");
        await(() -> RadioController.getPlaylist(rc) != null && "131".equals(RadioController.getPlaylist(rc).playId));
        assertEquals("Los Lobos Azules", RadioController.getCurrentSong(rc).artist);
        boolean inFavourites = false;
        for (Enumeration g = channels.getGroups(); g.hasMoreElements(); ) {
            ChannelGroup group = (ChannelGroup) g.nextElement();
            for (Enumeration c = group.getChannels(); group.id == 1 && c.hasMoreElements(); )
                inFavourites |= ((Achievement) c.nextElement()).id.equals("131");
        }
        assertTrue(inFavourites);
        try {
            // An id the server does not know must throw ServiceException.
            api.setActiveChannel2("999");
            fail("unknown station");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void myMixFollowsTheChosenGenres() throws Exception {
        // The genre list has 8 entries. After only 43 is chosen, every track of the playlist on
        // station 100 must have genre 43 or 431, and achieved must be false.
        assertEquals(8, rc.getGenres().size());
        Vector jazz = new Vector();
        jazz.addElement("43");
        assertTrue(api.setGenres2(jazz));
        api.setActiveChannel2("100");
        Playlist mix = api.getPlaylist2();
        assertFalse(mix.achieved);
        for (Track t; (t = mix.nextTrack()) != null; ) assertTrue(t.genreId == 43 || t.genreId == 431);
    }

    @Test
    public void whatsNewLoadsMessageAndImage() throws Exception {
        // loadCoverArt completes in the background, so the wait covers both the object and its
        // icon; the title must begin with Nuevo.
        rc.loadCoverArt();
        await(() -> rc.coverArt != null && rc.coverArt.icon != null);
        assertTrue(rc.coverArt.title.startsWith("Nuevo"));
    }

    @Test
    public void searchFindsByArtist() throws Exception {
        // loadChannel performs the search here: lobos must give 4 songs, with artist 301 listed
        // first.
        rc.loadChannel("lobos");
        await(() -> rc.results != null);
        assertEquals(4, ((Vector) rc.results.get("Canciones")).size());
        assertEquals("301", ((Track2) ((Vector) rc.results.get("Artistas")).elementAt(0)).number);
    }

    @Test
    public void searchWithAnAccentedLetterFindsTheSong() throws Exception {
        // The query holds an accented letter, and song 5002 must still be found through it.
        rc.loadChannel("neón");
        await(() -> rc.results != null);
        assertEquals("5002", ((Track2) ((Vector) rc.results.get("Canciones")).elementAt(0)).number);
    }

    @Test
    public void myListsCreateAddRemoveDelete() throws Exception {
        // lists is taken before the changes and read after them, so the controller must update
        // that same Hashtable. An empty name gives null.
        Hashtable lists = rc.getCustomPlaylists();
        assertNull(api.createPlaylist2(""));
        String id = rc.createPlaylist("Para correr");
        assertTrue(rc.addToPlaylist(id, "5001", Track2.KIND_TRACK));
        assertEquals(1, ((Vector) ((Playlist) lists.get(id)).trackMap.get("Canciones")).size());
        assertTrue(rc.removeFromPlaylist(id, "5001", Track2.KIND_TRACK));
        // Removing the only song leaves no Canciones entry at all, rather than an empty Vector.
        assertNull(((Playlist) lists.get(id)).trackMap.get("Canciones"));
        assertTrue(rc.deletePlaylist(id));
        // After deletion, the server's own list of playlists no longer has the id.
        assertFalse(api.getCustomPlaylists2().containsKey(id));
    }

    @Test
    public void listPlaysFromMisListasBeforeTheStationsWereLoaded() throws Exception {
        // Clears the controller's private channels field so the list is played with no stations
        // loaded.
        Field channels = RadioController.class.getDeclaredField("channels");
        channels.setAccessible(true);
        channels.set(rc, null); // Estaciones not opened yet
        String id = rc.createPlaylist("Para el camino");
        assertTrue(rc.addToPlaylist(id, "5005", Track2.KIND_TRACK));
        // The screen draws on the Graphics of a 176×208 image, with RadioScreenJobsTest.owner as
        // its owner.
        SongOptionsScreen options = new SongOptionsScreen(Image.createImage(176, 208).getGraphics(), RadioScreenJobsTest.owner);
        options.songUrl = id; // the list, as Mis Listas hands it on
        options.handleKey(17); // Reproducir
        await(() -> RadioController.getPlaylist(rc) != null && id.equals(RadioController.getPlaylist(rc).playId)
                && "Mar Abierto".equals(RadioController.getCurrentSong(rc).title));
    }

    @Test
    public void shareChecksTheNumber() {
        // A 5-digit number gives an answer starting API Error; the subscribed 10-digit number
        // gives one containing code 200.
        assertTrue(rc.getTrackUrl("12345", "5001").startsWith("API Error"));
        assertTrue(rc.getTrackUrl(UID, "5001").indexOf("code=\"200\"") > 0);
    }

    @Test
    public void helpList() {
        // The help list must have 4 items, the second named Mi Estación.
        HelpList help = rc.getAdInfo();
        assertEquals(4, help.items.size());
        assertEquals("Mi Estación", ((HelpItem) help.items.elementAt(1)).name);
    }

    @Test
    public void cancelRenewalOnce() {
        // The first call sends the cancellation, and the second, on the same session, must say it
        // was already sent.
        assertTrue(rc.getServerMessage().startsWith("La solicitud para cancelar"));
        assertTrue(rc.getServerMessage().indexOf("ya fue enviada") > 0);
    }
}
