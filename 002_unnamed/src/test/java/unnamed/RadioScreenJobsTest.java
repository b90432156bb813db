package unnamed;

import static org.junit.Assert.*;

import com.garremex.ideasradio.IdeasRadioMIDlet;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;
import stubs.radio.RadioServer;

/** Radio jobs driven through the program's screens (menus, dialogs, player keys, idle warning), logged in against the API stand-in. */
public class RadioScreenJobsTest {
    /**
     * A uid of its own, subscribed separately on this class's server.
     */
    static final String UID = "5512340000";
    static RadioServer server;
    static IdeasRadioMIDlet midlet;
    static RadioController rc;
    static RadioCanvas canvas;
    static Graphics g;
    /**
     * A listener that ignores every call, for screens built outside the canvas; RadioJobsTest uses
     * it too.
     */
    static final ScreenListener owner = new ScreenListener() {
        public void unfocus() { }
        public void handleKey(int i) { }
        public void setLoading(boolean flag) { }
        public void hide() { }
    };

    @BeforeClass
    public static void startApp() throws Exception {
        server = RadioServer.start(0);
        try (InputStream in = new URL(server.baseUrl() + "test/subscribe?uid=" + UID).openStream()) { in.readAllBytes(); }
        System.setProperty("http.proxyHost", "127.0.0.1"); // the fixed album-art host is reached through the stand-in
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        EmulatorSupport.init();
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        // Always a fresh JAD, replacing any that another test class set.
        f.set(EmulatorSupport.emulator, new JadProperties());
        Attributes jad = ((JadProperties) f.get(EmulatorSupport.emulator)).getMainAttributes();
        String[] props = {"Garremex-API", server.baseUrl(), "Garremex-UID", UID, "MIDlet-Version", "1.0.0",
                "Garremex-Carrier-Length", "10"};
        for (int i = 0; i < props.length; i += 2) jad.putValue(props[i], props[i + 1]);
        midlet = new IdeasRadioMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet); // images load through the MIDlet's class
        midlet.startApp();
        rc = RadioController.getInstance();
        canvas = RadioController.getPlayerCanvas(rc);
        // An offscreen image the size of the canvas gives a Graphics to screens that the tests
        // build.
        g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        await(() -> (Integer) get(canvas, "screenId") == 15);
        rc.setState(RadioController.STATE_LOGIN_DO); // "Continuar" on the first-run notice
        await(() -> RadioController.getCurrentSong(rc) != null && get(canvas, "playerScreen") != null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Track song() {
        return RadioController.getCurrentSong(rc);
    }

    /** The media player of the song playing now. */
    static Player media() {
        return ((MusicPlayer) get(rc, "player")).player;
    }

    static boolean started() {
        // STARTED means sound is playing.
        return media() != null && media().getState() == Player.STARTED;
    }

    static boolean paused() {
        // A paused MMAPI player drops back to PREFETCHED, so that state counts as paused.
        return media() != null && media().getState() == Player.PREFETCHED;
    }

    /** Waits for the next song to start playing. */
    static Track nextSong() throws InterruptedException {
        Track now = song();
        await(() -> song() != now && started());
        return song();
    }

    /** The stand-in's track reports of this user: "tid tlength s skipped=0|1". */
    @SuppressWarnings("unchecked")
    static List<String> reports() {
        // The server keeps users by uid, each with its track reports in the order they arrived.
        return (List<String>) get(((Map<String, ?>) get(server, "users")).get(UID), "reports");
    }

    static String lastReport() {
        // Throws when nothing has been reported yet.
        return reports().get(reports().size() - 1);
    }

    /** Keys on the player screen, with the given icon tab selected first. */
    static void playerKeys(int tab, int... keys) throws ReflectiveOperationException {
        Object player = get(canvas, "playerScreen");
        set(player, "tab", tab);
        for (int key : keys) ((PlayerScreen) player).handleKey(key);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 tries of 50 ms, about 20 seconds, before failing.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50); // the shown canvas's own timer builds and paints the screens
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void myMixMenuReproducirGoesToThePlayer() throws Exception {
        rc.updateCanvasStatus(2); // Mi Estación
        PlaylistMenu menu = new PlaylistMenu(g, owner, null);
        menu.handleKey(16);
        menu.handleKey(16);
        menu.handleKey(17); // Reproducir: reloads the mix channel if a station is playing, then shows the player
        assertEquals(0, get(canvas, "screenId"));
    }

    @Test
    public void shareDialogAsksForTheFullNumber() {
        ShareDialog share = new ShareDialog(g, owner);
        share.song = RadioController.getCurrentSong(rc);
        share.paint(g); // builds the number field
        // Two digits, then Down to the Enviar button.
        share.handleKey(5);
        share.handleKey(5);
        share.handleKey(16);
        share.handleKey(17); // Enviar with two digits
        assertEquals("El teléfono de tu amigo debe ser de 10 dígitos", get(get(share, "messageBlock"), "text"));
    }

    @Test
    public void historyItemIsRatedFromItsMenu() throws Exception {
        Track first = RadioController.getCurrentSong(rc);
        // The current song is in the history as soon as it plays.
        assertTrue(rc.history.tracks.contains(first));
        MainMenuScreen2 menu = new MainMenuScreen2(g, owner);
        menu.song = first;
        menu.handleKey(16);
        menu.handleKey(16);
        menu.handleKey(17); // Calificar
        menu.paint(g);
        menu.handleKey(17); // the first button: like
        assertEquals(5, first.rating);
    }

    @Test
    public void idleWarningPausesTheNextSongAndContinuePlaysIt() throws Exception {
        Field start = RadioController.class.getDeclaredField("playStartTime");
        start.setAccessible(true);
        await(() -> rc.getPlaybackPosition() >= 1); // past the song start's own pass of the control loop
        start.setLong(rc, System.currentTimeMillis() - 31 * 60 * 1000L); // idletime from the login answer is 30 min
        Track before = song();
        await(() -> (Boolean) get(rc, "timeWarned")); // checked once the song has ended and the next is started
        Object player = get(canvas, "playerScreen");
        await(() -> get(player, "idleWarning") != null); // "¿Sigues ahí?" over the player
        Track paused = song();
        // The warning comes with the next song, not with the one playing when the time ran out.
        assertNotSame(before, paused);
        await(RadioScreenJobsTest::paused);
        // A second and a half to show the song stays paused and is not replaced.
        Thread.sleep(1500);
        assertSame(paused, song());
        canvas.keyPressed(-5); // Continuar
        // Continuar clears both warning flags before the song plays on.
        assertFalse((Boolean) get(rc, "timeWarned"));
        assertFalse((Boolean) get(player, "idleWarningShown"));
        await(() -> song() != paused); // played to its end
    }

    @Test
    public void playKeyPausesAndResumesThenTheSongEndsAndIsReportedWithItsTime() throws Exception {
        Track played = nextSong();
        await(() -> rc.getPlaybackPosition() >= 1); // the time label counts
        playerKeys(0, 17); // the play icon: pause
        await(RadioScreenJobsTest::paused);
        int at = rc.getPlaybackPosition();
        Thread.sleep(1500);
        // The position does not move while the song is paused.
        assertEquals(at, rc.getPlaybackPosition());
        playerKeys(0, 17); // resume
        await(() -> song() != played);
        // A song played to its end is reported with its full length and skipped=0, even after a
        // pause.
        assertEquals(played.id + " " + played.length + "s skipped=0", lastReport());
    }

    @Test
    public void pauseAskedWhileThePlayerStartsIsCarriedOut() throws Exception {
        nextSong();
        MusicPlayer player = (MusicPlayer) get(rc, "player");
        Player media = media();
        playerKeys(0, 17); // pause
        await(RadioScreenJobsTest::paused);
        // Pauses from inside the STARTED event, while the start is still under way.
        PlayerListener pauseOnStart = (p, event, data) -> {
            if (event.equals(PlayerListener.STARTED)) player.pause(); // as the idle warning may pause a song just started
        };
        media.addPlayerListener(pauseOnStart);
        playerKeys(0, 17); // resume: the pause comes while the player thread is still starting it
        Thread.sleep(500);
        // The late pause wins, so the media stays prefetched.
        assertEquals(Player.PREFETCHED, media.getState());
        // Removed, so the next resume plays normally.
        media.removePlayerListener(pauseOnStart);
        playerKeys(0, 17);
        await(RadioScreenJobsTest::started);
    }

    @Test
    public void skipIsRefusedBeforeTheSongsMinimumAndTakenAfterItEvenWhenPaused() throws Exception {
        Track refused = nextSong();
        playerKeys(0, 12); // '*'
        Thread.sleep(500);
        // A skip before minPlaySeconds is ignored.
        assertSame(refused, song());
        Track skipped = nextSong(); // the refused song plays to its end and is reported as not skipped
        assertEquals(refused.id + " " + refused.length + "s skipped=0", lastReport());
        // Waits until the song is strictly past its minimum before asking to skip.
        await(() -> rc.getPlaybackPosition() > skipped.minPlaySeconds);
        playerKeys(0, 17, 12); // pause, then skip: the next song plays
        nextSong();
        // A skipped song is reported with the seconds actually played, 4 to 9 here, and skipped=1.
        assertTrue(lastReport(), lastReport().matches(skipped.id + " [4-9]s skipped=1"));
    }

    @Test
    public void repeatStepsTheVolumeAndTheVolumeTabMutes() throws Exception {
        nextSong();
        VolumeControl volume = (VolumeControl) media().getControl("VolumeControl");
        int level = volume.getLevel();
        playerKeys(0, 11); // '#': repeat on
        // Repeat on raises the level by 10 and mutes; repeat off puts the level back.
        await(() -> volume.getLevel() == level + 10 && volume.isMuted());
        playerKeys(0, 11); // repeat off
        await(() -> volume.getLevel() == level);
        set(get(canvas, "playerScreen"), "volumeOpen", true); // the volume tab, opened
        // In the volume tab, Down unmutes and Up mutes again.
        playerKeys(7, 16); // down
        await(() -> !volume.isMuted());
        playerKeys(7, 15); // up
        await(volume::isMuted);
        // Ends unmuted, so later tests play with sound.
        playerKeys(7, 16);
    }

    @Test
    public void pausedMidletHoldsTheSongAndPlaysItOnWhenResumed() throws Exception {
        Track held = nextSong();
        Object player = get(rc, "player");
        midlet.pauseApp(); // the emulator's window minimised
        await(RadioScreenJobsTest::paused);
        int at = rc.getPlaybackPosition();
        Thread.sleep(1500);
        // The position is held while the MIDlet is paused.
        assertEquals(at, rc.getPlaybackPosition());
        midlet.startApp(); // and restored
        // Resuming keeps the same MusicPlayer instead of making a new one.
        assertSame(player, get(rc, "player"));
        await(() -> song() != held);
    }

    @Test
    public void onlyTheMediasEndReportsTheSongFinished() throws Exception {
        Track playing = nextSong();
        await(() -> rc.getPlaybackPosition() >= 1);
        int reported = reports().size();
        Playable player = (Playable) get(rc, "player");
        player.stop(); // a close the controller asks for, as its second one after a song's end
        Thread.sleep(1000);
        // A bare stop neither changes the song nor adds a report.
        assertSame(playing, song());
        assertEquals(reported, reports().size());
        rc.onPlayerFinished(player); // as the media's end reports it: the next song plays
        nextSong();
    }

    @Test
    public void albumArtIsShownForTheSong() throws Exception {
        await(() -> started() && song().icon != null);
    }

    @Test
    public void myMixSavedMidSongReportsEachSongAsItselfAndPlaysTheNewListsFirst() throws Exception {
        // The song playing at the save is counted first.
        List<Track> played = new java.util.ArrayList<>(List.of(nextSong()));
        await(() -> rc.getPlaybackPosition() >= 1);
        int from = reports().size();
        Vector jazz = new Vector();
        jazz.addElement("43");
        jazz.addElement("431");
        rc.setGenreSelection(jazz); // My Mix's save
        Track first;
        while ((first = nextSong()).genreId != 431) played.add(first); // the new list's first song is taken as the next one
        // Song 5008 is the server's first genre-431 song.
        assertEquals("5008", first.id);
        played.add(first);
        nextSong(); // it played to its end
        // Every song from the save on is reported in order, with its own id and full length.
        for (Track t : played) assertEquals(t.id + " " + t.length + "s skipped=0", reports().get(from++));
    }

    @Test
    public void myMixSongFromANewListPlaysToItsEnd() throws Exception {
        nextSong(); // past the second song, which the login took from the first list
        Playlist mix = RadioController.getPlaylist(rc);
        assertFalse(mix.achieved);
        while (mix.nextTrack() != null) { } // used up: the song after this one comes from a new list
        int reported = reports().size();
        await(() -> reports().size() >= reported + 2); // this song's report and the next one's
        // The second report after the list is used up belongs to the song from the new list; it
        // must show 5 to 8 seconds played and skipped=0.
        assertTrue(reports().get(reported + 1), reports().get(reported + 1).matches("\\d+ [5-8]s skipped=0"));
    }
}
