/*
 * Runs the start steps by hand (emulator, images, fonts, messages and error strings), builds a
 * LoadingScreen drawn into an offscreen image, and checks its soft key, its pixels and its next
 * spinner frame.
 */
package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.EmulatorSupport;
import unnamed.ImageCache;
import unnamed.MainCanvas;
import unnamed.Rect;
import unnamed.Strings;
import unnamed.TextFonts;

/** The start path of ItMobile.startApp up to the loading screen, drawn into an offscreen image. */
public class StartPathTest {

    @Test
    public void loadingScreenIsDrawnWithCancel() throws Exception {
        EmulatorSupport.init();
        ImageCache.init();
        TextFonts.init();
        Strings.loadMessages();
        Strings.loadErrors();
        assertEquals("eng", Strings.getText("AppLanguage"));
        // The key is looked up with its trailing space, as it stands.
        assertNotNull(Strings.getText("AlertSubAccessDenied "));
        assertEquals(16, ImageCache.getConnectingFrames().length);

        MainCanvas canvas = ItMobile.getMainCanvas();
        canvas.updateSize();
        int w = canvas.getWidth2(), h = canvas.getHeight2();
        assertTrue(w > 0 && h > 0);
        Image screen = Image.createImage(w, h);
        // Keeps a render thread, if another test started one, off the screen while this test draws.
        canvas.beginBusy();
        // Painting then goes into the offscreen image, so its pixels can be read.
        canvas.backBuffer = screen.getGraphics();
        ItMobile.initTabs();
        ItMobile.styleContainers();

        LoadingScreen loading = new LoadingScreen();
        assertEquals("Cancel", new String(canvas.gameState.rightItem.text));
        Rect area = new Rect(0, 0, 0, 0);
        canvas.handleTouch(area, 0, 0);
        canvas.currentScreen.paint(canvas.backBuffer);
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        // Counts pixels whose colour, alpha left out, is 0x5994C4; more than ten must match.
        int label = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0x5994C4) {
                label++;
            }
        }
        assertTrue("the Loading label is drawn", label > 10);
        Thread.sleep(150);
        // After 150 ms handleTouch must return true again.
        assertTrue("the spinner asks for its next frame", canvas.handleTouch(new Rect(0, 0, 0, 0), 0, 0));

        // An alert that closes returns to the loading screen.
        Object shown = canvas.currentScreen;
        // restore must leave the current screen as it was.
        loading.restore();
        assertSame(shown, canvas.currentScreen);
        canvas.endBusy();
    }
}
