/*
 * Shows the startup splash with a branding logo, a connecting animation and a Cancel soft key, and
 * resets PhaseState to 0. Cancel opens an exit confirmation whose form depends on that phase.
 * While the phase is still 0, a two-button alert with no callback is queued, and the phase is set
 * to 17. In any later phase, a three-choice alert reporting back to this screen is queued.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedIcon;
import unnamed.ChannelListener;
import unnamed.StyledText;
import unnamed.IconLabel;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.PhaseState;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.TextInput;
import unnamed.TitledContainer;

public final class LoadingScreen implements ChannelListener, FormListener, ScreenCallback {

    private MainCanvas screen;
    private MenuList commands;
    private TitledContainer container;

    public LoadingScreen() {
        // Phase 0 marks the login stage that onAction checks for.
        PhaseState.getInstance().current = 0;
        screen = ItMobile.getMainCanvas();
        screen.beginBusy();
        ScrollableItemList layout = new ScrollableItemList(null, false, true, (byte) 2, true);
        container = new TitledContainer(layout);
        // The canvas display is cleared and the empty container attached; items are appended
        // afterwards to the same layout object.
        screen.setDisplay(null);
        screen.attachChild(container);
        Thread.yield();
        Image brandImage = unnamed.ImageCache.loadImage("/logoBranding.png");
        layout.addItem(new Spacer(), true, false, 0, 0);
        if (brandImage != null) {
            layout.addItem(new IconLabel(null, brandImage, 0, false, false), true, false, 0, 0);
        }
        AnimatedIcon spinner = new AnimatedIcon(unnamed.ImageCache.getConnectingFrames());
        spinner.setLabel(unnamed.Strings.getText("Loading4"), 5870788);
        spinner.image = unnamed.ImageCache.loadImage("/connectingBack.png");
        layout.addItem(spinner, true, false, 0, 0);
        layout.addItem(new Spacer(), true, true, 0, 0);
        commands = new MenuList(this);
        // Cancel carries action code 1, the only code onAction acts on.
        commands.rightItem = new StyledText(null, unnamed.Strings.getText("Cancel"), null, null, (byte) -1, (byte) 1);
        screen.gameState = commands;
        screen.endBusy();
        screen.reset2();
    }

    public final void refresh() {
        screen.reset2();
    }

    public final void onFieldBlur(TextInput input, boolean b) {
    }

    public final void onKey(byte keyCode) {
    }

    /**
     * Reinstates the Cancel soft key along with the splash view.
     */
    public final void restore() {
        screen.gameState = commands;
        screen.attachChild(container);
    }

    public final void onAction(MenuList menu, byte action) {
        String exitPrompt;
        if (action == 1) {
            exitPrompt = unnamed.Strings.getText("ExitApplication");
            // At phase 0, the alert is queued with Cancel and Ok and a null callback, and the
            // phase is then moved to 17.
            if (PhaseState.getInstance().current == 0) {
                AlertQueue.getInstance().showAlert(unnamed.Strings
                        .getText("Exit"), unnamed.Strings
                        .getText("ExitApplicationLogin"), AlertType.INFO, unnamed.Strings
                        .getText("Cancel"), unnamed.Strings
                        .getText("Ok"), null, (byte) 20, null, null, (byte) 17);
                PhaseState.getInstance().current = 17;
            } else {
                // In later phases, the alert offers Cancel plus these two menu choices and reports
                // to this screen.
                String noLabel = unnamed.Strings.getText("ExitApplicationMenu1");
                String yesLabel = unnamed.Strings.getText("ExitApplicationMenu2");
                AlertQueue.getInstance().showAlert(unnamed.Strings
                        .getText("Exit"), exitPrompt, AlertType.INFO, unnamed.Strings
                        .getText("Cancel"), noLabel, yesLabel, (byte) 19, null, this,
                        (byte) 17);
            }
        }
        // Code 100 is accepted and ignored.
        if (action == 100) {
            return;
        }
    }

}
