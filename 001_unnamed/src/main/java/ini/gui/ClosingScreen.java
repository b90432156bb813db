/*
 * Shows the shutdown splash on the main canvas: an optional branding logo and an animated spinner
 * labelled with the closing text, with key input restricted and no soft keys. The view is attached
 * while still empty, and items are appended afterwards to the same layout object it holds.
 */
package ini.gui;

import javax.microedition.lcdui.Image;

import unnamed.AnimatedIcon;
import unnamed.ChannelListener;
import unnamed.IconLabel;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.TextInput;
import unnamed.TitledContainer;

public final class ClosingScreen implements ChannelListener, FormListener, ScreenCallback {

    private TitledContainer closingView;
    private MainCanvas screen = ItMobile.getMainCanvas();

    public ClosingScreen() {
        ScrollableItemList layout = new ScrollableItemList(null, false, true, (byte) 2, true);
        closingView = new TitledContainer(layout);
        // Set before anything is shown, and never cleared here.
        screen.restrictKeys = true;
        screen.beginBusy();
        screen.setDisplay(null);
        screen.attachChild(closingView);
        Thread.yield();
        Image brandImage = unnamed.ImageCache.loadImage("/logoBranding.png");
        layout.addItem(new Spacer(), true, false, 0, 0);
        if (brandImage != null) {
            layout.addItem(new IconLabel(null, brandImage, 0, false, false), true, false, 0, 0);
        }
        // Uses the exiting animation frames rather than the connecting ones LoadingScreen uses.
        AnimatedIcon spinner = new AnimatedIcon(unnamed.ImageCache.getExitingFrames());
        spinner.setLabel(unnamed.Strings.getText("ClosingApp"), 5870788);
        spinner.image = unnamed.ImageCache.loadImage("/connectingBack.png");
        layout.addItem(spinner, true, false, 0, 0);
        // The trailing spacer is added with a different third flag than the leading one.
        layout.addItem(new Spacer(), true, true, 0, 0);
        // A null menu leaves the screen with no soft-key commands.
        screen.gameState = null;
        screen.endBusy();
        screen.reset2();
    }

    public final void onAction(MenuList menu, byte action) {
    }

    public final void refresh() {
        screen.reset2();
    }

    public final void onFieldBlur(TextInput input, boolean intentional) {
    }

    public final void onKey(byte keyCode) {
    }

    /**
     * Reattaches the splash and again clears the soft keys.
     */
    public final void restore() {
        screen.gameState = null;
        screen.attachChild(closingView);
    }
}
