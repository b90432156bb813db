package ini.gui;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.ItemListBox;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.NotificationQueue;
import unnamed.Rect;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.TextFonts;
import unnamed.TitledContainer;

/**
 * MIDlet entry point. It loads resources, themes the shared widgets, picks a messaging server and
 * opens the loading screen, then starts reconnecting. The server list comes from the Servers
 * property. pickServerIndex fixes a three-entry rotation starting at the stored or random index.
 * Each connectServer call configures the ConnectionManager and advances serverIndex, so repeated
 * setServer calls walk the rotation and then cycle through every server. showScreen records the
 * last Displayable so startApp can restore it on resume.
 */
public class ItMobile extends MIDlet {
    public MessengerScreen mainView;
    public MailScreen mailScreen;
    public SpacesUploadScreen connector;
    public String language = "spa";
    public byte fetchFlag = 0;
    /**
     * Read once when the class loads; every screen shares this canvas through getMainCanvas.
     */
    private static MainCanvas mainCanvas = MainCanvas.instance;
    /**
     * Set on the first startApp; getInstance returns null before that.
     */
    private static ItMobile instance = null;
    /**
     * Each element is a String[] of {host} or {host, port}, in property order.
     */
    private Vector servers = new Vector();
    /**
     * Three server indices tried in order before falling back to plain cycling.
     */
    private int[] serverRotation = new int[3];
    /**
     * Index the next setServer call connects to.
     */
    private int serverIndex = -1;
    /**
     * True once the rotation has been passed; from then on serverIndex just increments and wraps.
     */
    private boolean rotationExhausted = false;
    private Display display;
    /**
     * True when a header number or a Header-Phone "true" flag was configured; passed to every
     * configure call.
     */
    private boolean headerMode = false;
    public String headerNumber = null;
    private Displayable currentScreen = null;

    public static ItMobile getInstance() {
        return instance;
    }

    public static MainCanvas getMainCanvas() {
        return mainCanvas;
    }

    public ItMobile() {
        display = Display.getDisplay(this);
    }

    public final Display getDisplay() {
        return display;
    }

    protected void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The first call does the full startup. Later calls, after a pause, only bring back the
        // last shown screen.
        if (instance == null) {
            instance = this;
            try {
                unnamed.ImageCache.init();
                TextFonts.init();
                unnamed.Strings.loadMessages();
                unnamed.Strings.loadErrors();
                // Each supported language sets its own scroll offset; any other value leaves the
                // default.
                language = unnamed.Strings.getText("AppLanguage");
                if (language.equals("spa")) {
                    unnamed.ThemeBase.scrollOffset = 2;
                } else if (language.equals("eng")) {
                    unnamed.ThemeBase.scrollOffset = 1;
                } else if (language.equals("por")) {
                    unnamed.ThemeBase.scrollOffset = 3;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return;
            }
            mainCanvas.setFullScreenMode(true);
            mainCanvas.updateSize();
            display.setCurrent(mainCanvas);
            mainCanvas.start();
            // Menus and the shared frame images must be set before the first screen is measured.
            initTabs();
            styleContainers();
            NotificationQueue.instance.display.imageIdle = unnamed.ImageCache.loadImage("/newMessage.png");
            NotificationQueue.instance.display.imageActive = unnamed.ImageCache.loadImage("/unreadmail_icon.png");
            NotificationQueue.instance.display.iconOff = unnamed.ImageCache.getMessageIcon((byte) 0);
            NotificationQueue.instance.display.iconOn = unnamed.ImageCache.getMessageIcon((byte) 1);
            NotificationQueue.instance.display.iconBusy = unnamed.ImageCache.getMessageIcon((byte) 3);
            NotificationQueue.instance.display.iconAlert = unnamed.ImageCache.getMessageIcon((byte) 6);
            NotificationQueue.instance.display.trailingIcon = new unnamed.ByteIndex(unnamed.ImageCache.menuShortcutsPalette, 9);
            this.loadServers();
            this.setServer();
            mailScreen = new MailScreen();
            connector = SpacesUploadScreen.instance;
            // Falls back to the version kept in the record store when the descriptor has none.
            String version = this.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = unnamed.RmsStore.loadAppVersion();
            }
            mainView = new MessengerScreen(version);
            String headerValue = this.getAppProperty("Header-Number");
            // A non-blank Header-Number wins and is stored. Otherwise Header-Phone enables header
            // mode only when it reads "true", ignoring case.
            if (headerValue == null || headerValue.trim().length() == 0) {
                headerValue = this.getAppProperty("Header-Phone");
                headerMode = headerValue != null && headerValue.toLowerCase().equals("true");
            } else {
                headerMode = true;
                headerNumber = headerValue;
            }
            mainView.hasStoredPhone = headerMode;
            // The loading screen attaches itself to the canvas in its constructor, so the
            // reference is not kept.
            new LoadingScreen();
            mainView.reconnect();
            return;
        }
        String model = unnamed.PlatformInfo.getInstance().getModel();
        // On that model an empty Form is made current before the saved screen is restored.
        if (model.equals("f305")) {
            Form fake = new Form("");
            display.setCurrent(fake);
        }
        display.setCurrent(currentScreen);
    }

    /**
     * Example: "a:80;b" yields {"a","80"} and {"b"}. Tokens are trimmed before splitting, and a
     * missing Servers property passes null to Rect.split.
     */
    private void loadServers() {
        String serverString = this.getAppProperty("Servers");
        String[] tokens = Rect.split(serverString, ';');
        for (int i = 0; i < tokens.length; ++i) {
            String[] entry = Rect.split(tokens[i].trim(), ':');
            servers.addElement(entry);
        }
        pickServerIndex(false);
    }

    /**
     * advance=true ignores the stored index and picks a fresh start. Example: with 4 servers and
     * stored index 3, the rotation is [3,0,1]. With 2 servers and index 1, it is [1,0,1].
     */
    private void pickServerIndex(boolean advance) {
        rotationExhausted = false;
        serverIndex = advance ? -1 : RmsStore.loadServer();
        if (serverIndex == -1 || serverIndex >= servers.size()) {
            if (servers.size() == 1) {
                serverIndex = 0;
            } else {
                Random rng = new Random(System.currentTimeMillis());
                // Random picks fall in 0 to size-2.
                serverIndex = rng.nextInt(servers.size() - 1);
            }
        }
        serverRotation[0] = serverIndex;
        int next = serverIndex + 1;
        if (next >= servers.size()) {
            next = 0;
        }
        serverRotation[1] = next;
        next++;
        if (next >= servers.size()) {
            next = 0;
        }
        serverRotation[2] = next;
    }

    /**
     * Saves the index of the first entry whose host matches and whose port matches or is absent.
     * The connection is configured with the given values even when no entry matches. port must
     * parse as an int.
     */
    public final void connectTo(String host, String port) {
        for (int i = 0; i < servers.size(); ++i) {
            String[] entry = (String[]) servers.elementAt(i);
            if (entry[0].equals(host) && (entry.length == 1 || entry.length > 1 && entry[1].equals(port))) {
                RmsStore.saveServer(String.valueOf(i));
                break;
            }
        }
        this.getAppProperty("Sdk_KEY");
        unnamed.ConnectionManager.getInstance().configure(host, Integer.parseInt(port), headerMode);
    }

    /**
     * -1 asks pickServerIndex for a fresh start that ignores the stored index.
     */
    public final void connectServer(int index) {
        if (index == -1) {
            pickServerIndex(true);
            index = serverIndex;
        }
        RmsStore.saveServer(String.valueOf(index));
        String[] entry = (String[]) servers.elementAt(index);
        // A stored host/port pair, when present, is used instead of the list entry and leaves the
        // rotation state unchanged.
        String[] override = RmsStore.loadConnection();
        if (override[0] == null) {
            this.getAppProperty("Sdk_KEY");
            unnamed.ConnectionManager.getInstance().configure(
                entry[0], entry.length > 1 ? Integer.parseInt(entry[1]) : 80, headerMode);
            if (!rotationExhausted) {
                boolean found = false;
                int slot = 0;
                // Finds the first rotation slot equal to index; any slot but the last sets
                // serverIndex to the following slot. Example: rotation [3,0,1] gives 3 then 0 then
                // 1. After 1, serverIndex becomes 0 and the rotation is marked exhausted.
                while (slot < serverRotation.length) {
                    if (serverRotation[slot] == index) {
                        if (slot < serverRotation.length - 1) {
                            serverIndex = serverRotation[slot + 1];
                            found = true;
                        }
                        break;
                    }
                    ++slot;
                }
                if (!found) {
                    serverIndex = 0;
                    rotationExhausted = true;
                }
            } else {
                // After exhaustion, each call moves to the next server, wrapping to 0.
                serverIndex++;
                if (serverIndex >= servers.size()) {
                    serverIndex = 0;
                }
            }
        } else {
            this.getAppProperty("Sdk_KEY");
            unnamed.ConnectionManager.getInstance().configure(
                override[0], Integer.parseInt(override[1]), headerMode);
        }
    }

    /**
     * Connects to serverIndex, which the previous connectServer call already advanced.
     */
    public final void setServer() {
        this.connectServer(serverIndex);
    }

    /**
     * The new screen is made current between beginBusy and endBusy, and recorded for startApp's
     * resume path.
     */
    public final void showScreen(Displayable screen) {
        MainCanvas.instance.beginBusy();
        this.display.setCurrent(screen);
        MainCanvas.instance.endBusy();
        currentScreen = screen;
        MainCanvas.instance.reset2();
    }

    public final Displayable getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Sets the four MenuList arrow icons from the menu-arrow palette.
     */
    public static void initTabs() {
        MenuList.setArrowIcons(
            new unnamed.ByteIndex(unnamed.ImageCache.menuArrowsPalette, 2),
            new unnamed.ByteIndex(unnamed.ImageCache.menuArrowsPalette, 3),
            new unnamed.ByteIndex(unnamed.ImageCache.menuArrowsPalette, 4),
            new unnamed.ByteIndex(unnamed.ImageCache.menuArrowsPalette, 1));
    }

    public static void styleTabs(ItemListBox tabs) {
        // Two models get a different header image set; all others use the default pair.
        if (unnamed.PlatformInfo.getInstance().isModel("m7600") || unnamed.PlatformInfo.getInstance().isModel("kp570")) {
            tabs.setHeaderFillImage(unnamed.ImageCache.loadImage("/topFull3.png"));
            tabs.headerImage = unnamed.ImageCache.loadImage("/topLeftFull3.png");
        } else {
            tabs.setHeaderFillImage(unnamed.ImageCache.loadImage("/topFull2.png"));
            tabs.headerImage = unnamed.ImageCache.loadImage("/topLeftFull2.png");
        }
        tabs.arrowImage = unnamed.ImageCache.loadImage("/arrow_tab.png");
        tabs.arrowDisabledImage = unnamed.ImageCache.loadImage("/arrow_blink_tab.png");
        tabs.setLeftImage(unnamed.ImageCache.loadImage("/tabselleft.png"));
        tabs.setBackgroundImage(unnamed.ImageCache.loadImage("/tabsel.png"));
        tabs.setIndicatorImage(unnamed.ImageCache.loadImage("/tabbackleft.png"));
        tabs.iconImage = unnamed.ImageCache.loadImage("/tabblinkleft.png");
        tabs.cornerImageB = unnamed.ImageCache.loadImage("/tabblink.png");
        tabs.cornerImageA = unnamed.ImageCache.loadImage("/tabback.png");
        tabs.trailingImage = unnamed.ImageCache.loadImage("/wmessenger.png");
        styleContainers();
    }

    /**
     * Sets static images shared by every ScrollableItemList and TitledContainer, so it affects all
     * screens built afterwards.
     */
    static void styleContainers() {
        ScrollableItemList.leftIndicatorImage = unnamed.ImageCache.loadImage("/bg2.png");
        ScrollableItemList.frameImage = unnamed.ImageCache.loadImage("/logDerecha.png");
        TitledContainer.cornerImage = unnamed.ImageCache.loadImage("/logTopLeft.png");
        TitledContainer.barImage = unnamed.ImageCache.loadImage("/logTopRepeat.png");
        TitledContainer.arrowImage = unnamed.ImageCache.loadImage("/logDerecha.png");
        unnamed.ImageCache.loadImage("/logTopLeft.png");
        unnamed.ImageCache.loadImage("/logTopRepeat.png");
    }

    /**
     * Applies the mail box images, then resets the same shared container statics as
     * styleContainers except frameImage.
     */
    public static void styleMailScreen(MessageBox mailBox) {
        mailBox.menuIcon = unnamed.ImageCache.loadImage("/mailHeader.png");
        mailBox.extraImage1 = unnamed.ImageCache.loadImage("/MailNodeDef.png");
        mailBox.extraImage2 = unnamed.ImageCache.loadImage("/MailNodeSel.png");
        mailBox.tileImage = unnamed.ImageCache.loadImage("/topMail.png");
        mailBox.topBar = unnamed.ImageCache.loadImage("/topLeftMail.png");
        mailBox.closeImage = unnamed.ImageCache.loadImage("/mailTitle.png");
        ScrollableItemList.leftIndicatorImage = unnamed.ImageCache.loadImage("/bg2.png");
        TitledContainer.cornerImage = unnamed.ImageCache.loadImage("/logTopLeft.png");
        TitledContainer.barImage = unnamed.ImageCache.loadImage("/logTopRepeat.png");
        TitledContainer.arrowImage = unnamed.ImageCache.loadImage("/logDerecha.png");
        unnamed.ImageCache.loadImage("/logTopLeft.png");
        unnamed.ImageCache.loadImage("/logTopRepeat.png");
    }

    /**
     * Asks the platform to dial via a tel: URI; if the request is refused, the exception is
     * printed and not rethrown.
     */
    public final void dial(String number) {
        try {
            this.platformRequest("tel:" + number);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
