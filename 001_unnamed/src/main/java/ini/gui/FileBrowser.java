/*
 * Lets the user walk the device file system and pick a file, or in folder mode a folder, then
 * reports the choice through a ResultCallback. The constructor builds the list screen and command
 * menu and starts a worker thread. run() loads the last saved folder or the root list, then waits
 * on pathSegments until onResult2 or onAction posts a selection in selectedName and sets the
 * pending flag. The worker opens directories by pushing each segment onto pathSegments, and saves
 * the current path to RmsStore after each move. close() clears running and wakes the worker so the
 * thread ends.
 */
package ini.gui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import unnamed.ActionCallback;
import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Strings;
import unnamed.PhaseState;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.SectionList;
import unnamed.StyledText;
import unnamed.TitledContainer;

public final class FileBrowser implements ChannelListener, ActionCallback, ScreenCallback, Runnable {
    /**
     * 0 lists every readable non-empty file and 1 lists only .png, .jpg, .jpeg and .gif files. Any
     * other value lists directories only, because files get no icon and are skipped.
     */
    private int mode;
    private TitledContainer rootForm;
    private MainCanvas screen;
    /**
     * Root names from FileSystemRegistry, read on the first loadRoots call and reused afterwards.
     */
    private Vector rootNames = new Vector();
    /**
     * Stack of directory segments, each ending in '/', that currentPath joins into a URL. It is
     * also the monitor that guards selectedName and pending and that the worker waits on.
     */
    private Vector pathSegments = new Vector();
    private SectionList fileList;
    /**
     * Maps each listed ListItem to its root or entry name. It is cleared before a new directory is
     * listed, so only the rows on screen resolve in onResult2.
     */
    private Hashtable itemPaths = new Hashtable();
    /**
     * Name handed from the UI thread to the worker; null tells the worker to go back to the root
     * list.
     */
    private String selectedName = null;
    /**
     * The up entry placed first in every directory section; picking it pops the path in onResult2.
     */
    private ListItem parentItem = null;
    private ScreenCallback parentListener;
    private boolean running = true;
    private ResultCallback callback;
    private ScrollableItemList fileScreen;
    private Object callbackData;
    private boolean folderChosen = false;
    /**
     * Set together with notifyAll under the pathSegments lock, so a selection made before the
     * worker starts waiting is not lost.
     */
    private boolean pending = false;
    private MenuList commandMenu;
    private boolean folderMode;
    /**
     * Free space of the last opened directory from availableSize, cut to int.
     */
    private int fileSize;
    private MailScreen mailScreen;
    /**
     * Listener passed to the access-denied alerts.
     */
    private ScreenCallback hostPage;

    /**
     * Runs on the caller's thread inside one beginBusy/endBusy pair. The listing itself is filled
     * later by the worker thread started near the end.
     */
    public FileBrowser(ScreenCallback parentListener, boolean setRoot, int mode, boolean folderMode) {
        this.folderMode = folderMode;
        this.screen = ItMobile.getMainCanvas();
        this.screen.beginBusy();
        this.mode = mode;
        this.parentListener = parentListener;
        this.fileList = new SectionList(new ByteIndex(ImageCache.fileBrowserPalette, 1), new ByteIndex(ImageCache.fileBrowserPalette, 2), true);
        this.fileList.visible = false;
        this.fileList.setListener(this);
        this.fileScreen = new ScrollableItemList(null, false, true, (byte) 1, false);
        this.fileScreen.addItem(this.fileList, true, true, 0, 0);
        this.fileScreen.focusFirstSelectable();
        this.commandMenu = new MenuList(this);
        // In folder mode Choose folder (action 4) starts hidden and is shown once a real folder is
        // open; Cancel raises action 1.
        if (folderMode) {
            this.commandMenu.addItem(null, Strings.getText("ChooseFolder"), new ByteIndex(ImageCache.menuCommonIconPalette, 12), null, (byte) -1, (byte) 4);
            this.commandMenu.addItem(null, Strings.getText("Cancel"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte) -1, (byte) 1);
            this.commandMenu.hideItem(0);
        } else {
            StyledText rightText = new StyledText(null, Strings.getText("Cancel"), null, null, (byte) 0, (byte) 1);
            this.commandMenu.rightItem = rightText;
        }
        this.screen.gameState = this.commandMenu;
        String path;
        // A saved path other than the bare root means the worker will reopen it, so the subtitle
        // shows it and Choose folder is offered at once.
        if ((path = RmsStore.loadPath()) != null && !path.equals("file:///")) {
            this.rootForm = new TitledContainer(Strings.getText("FileManager"), "file:///" + path, this.fileScreen);
            if (this.folderMode) {
                this.commandMenu.showItem(0);
            }
        } else {
            this.rootForm = new TitledContainer(Strings.getText("FileManager"), "file:///", this.fileScreen);
        }
        this.rootForm.image = ImageCache.loadImage("/fileSystem.png");
        this.rootForm.leadingImage = ImageCache.loadImage("/openfolder.png");
        this.screen.attachChild(this.rootForm);
        // The up item is created once and reused in every section that openDirectory builds.
        this.parentItem = new ListItem(new ByteIndex(ImageCache.fileBrowserPalette, 0), false, 2);
        (new Thread(this)).start();
        this.screen.endBusy();
    }

    /**
     * Rebuilds the list as a single "root" section with one row per file system root. Each row is
     * registered in itemPaths under its root name, such as "e:/", which the worker later pushes as
     * the first path segment.
     */
    private void loadRoots() {
        if (this.rootNames.size() == 0) {
            Enumeration enumeration;
            if (this.mode == 2) {
                enumeration = FileSystemRegistry.listRoots();
                while (enumeration.hasMoreElements()) {
                    this.rootNames.addElement(enumeration.nextElement());
                }
            } else {
                enumeration = FileSystemRegistry.listRoots();
                while (enumeration.hasMoreElements()) {
                    this.rootNames.addElement(enumeration.nextElement());
                }
            }
        }
        this.screen.beginBusy();
        this.fileList.clearSections();
        // Header and footer sources are set again after the sections are cleared.
        this.fileList.footerSource = new ByteIndex(ImageCache.fileBrowserPalette, 2);
        this.fileList.headerSource = new ByteIndex(ImageCache.fileBrowserPalette, 1);
        this.fileList.addSection("root", "root", true);
        this.screen.endBusy();
        int index = 0;
        while (index < this.rootNames.size()) {
            try {
                ListItem item;
                (item = new ListItem(this.fileList.footerSource, false, 2)).items = new Vector();
                String root = (String) this.rootNames.elementAt(index);
                item.items.addElement(root);
                this.screen.beginBusy();
                this.fileList.addItemTo("root", item);
                this.screen.endBusy();
                this.itemPaths.put(item, root);
                ++index;
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                throw indexOutOfBoundsException;
            }
        }
    }

    /**
     * Lists a directory into a new section titled by its last segment. With addLevel false the
     * directory is currentPath itself, so callers push the segment first; with true, name is
     * appended to it.
     */
    private void openDirectory(String name, boolean addLevel) {
        String dirUrl;
        if (!(dirUrl = this.currentPath()).endsWith("/") || dirUrl.equals("file://")) {
            dirUrl += '/';
        }
        if (addLevel) {
            dirUrl += name;
        }
        if (!addLevel) {
            // keep only the last path segment as the section title
            int slash;
            // The scan starts one character before the end to skip the trailing slash: for
            // "e:/photos/" it stops at the '/' at index 2, so the title becomes "photos/".
            for (slash = name.length() - 2; slash >= 0 && name.charAt(slash) != '/'; --slash) {
                ;
            }
            name = name.substring(slash + 1, name.length());
        }
        this.parentItem.setFocus(false);
        this.screen.beginBusy();
        this.fileList.addSection(name, name, true);
        this.fileList.addItemTo(name, this.parentItem);
        this.screen.endBusy();
        try {
            FileConnection connection;
            Enumeration enumeration;
            enumeration = (connection = (FileConnection) Connector.open(dirUrl, Connector.READ)).list();
            // A read-only directory cannot take a chosen folder, so Choose folder is hidden.
            if (!connection.canWrite()) {
                this.commandMenu.hideItem(0);
            }
            this.fileSize = (int) connection.availableSize();
            connection.close();
            String prefix;
            String entry;
            prefix = "";
            // Each entry is opened on its own to learn its type, size and readability. An entry
            // that fails to open is skipped instead of ending the listing.
            while (enumeration.hasMoreElements()) {
                entry = (String) enumeration.nextElement();
                FileConnection connection2;
                try {
                    connection2 = (FileConnection) Connector.open(dirUrl + prefix + entry, Connector.READ);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    continue;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    continue;
                }
                int isDir;
                // directories are always listed, files only when readable and not empty
                int include = (isDir = !connection2.isDirectory() && !entry.endsWith("/") ? 0 : 1) == 0
                        && (connection2.fileSize() <= 0L || !connection2.canRead()) ? 0 : 1;
                connection2.close();
                // Directories get the folder icon. Files pass only when the mode accepts them, and
                // an entry left without an icon is not listed.
                if (include != 0) {
                    ByteIndex icon = null;
                    if (isDir != 0) {
                        icon = new ByteIndex(ImageCache.fileBrowserPalette, 2);
                    } else if (this.mode == 0) {
                        icon = new ByteIndex(ImageCache.fileBrowserPalette, 3);
                    } else if (this.mode == 1 && (entry.toLowerCase().endsWith(".png") || entry.toLowerCase().endsWith(".jpg") || entry.toLowerCase().endsWith(".jpeg") || entry.toLowerCase().endsWith(".gif"))) {
                        icon = new ByteIndex(ImageCache.fileBrowserPalette, 3);
                    }
                    if (icon != null) {
                        ListItem entryItem;
                        (entryItem = new ListItem(icon, false, 2)).items = new Vector();
                        entryItem.items.addElement(entry);
                        // Only the bare entry name is stored; the worker joins it to currentPath
                        // when it is picked.
                        this.itemPaths.put(entryItem, entry);
                        this.screen.beginBusy();
                        this.fileList.addItemTo(name, entryItem);
                        this.screen.endBusy();
                    }
                }
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The data object is passed back when a folder is chosen and on cancel. A file choice passes
     * the file size instead.
     */
    public final void setCallback(ResultCallback callback, Object callbackData) {
        this.callback = callback;
        this.callbackData = callbackData;
    }

    public final void setHostPage(ScreenCallback hostPage) {
        this.hostPage = hostPage;
    }

    /**
     * Brings the browser screen back without covering an Alert on display. It then reattaches the
     * root form and drops any waiting name.
     */
    public final void restore() {
        AlertQueue.getInstance();
        if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)
                && this.screen != ItMobile.getInstance().getCurrentScreen()) {
            ItMobile.getInstance().showScreen(this.screen);
        }
        this.screen.attachChild(this.rootForm);
        this.selectedName = null;
    }

    private String currentPath() {
        StringBuffer url;
        (url = new StringBuffer()).append("file://");
        int index = 0;
        while (index < this.pathSegments.size()) {
            try {
                String current;
                if (!(current = url.toString()).endsWith("/") || current.equals("file://")) {
                    url.append("/");
                }
                url.append(this.pathSegments.elementAt(index));
                ++index;
            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                throw indexOutOfBoundsException;
            }
        }
        return url.toString();
    }

    /**
     * Called with the picked list row. It only records the choice and wakes the worker, which does
     * all the file system work.
     */
    public final void onResult2(Object selected) {
        if (this.folderMode) {
            this.commandMenu.showItem(0);
        }
        if (selected == this.parentItem) {
            synchronized (this.pathSegments) {
                if (this.pathSegments.size() > 1) {
                    this.selectedName = (String) this.pathSegments.elementAt(this.pathSegments.size() - 2);
                    this.pathSegments.removeElementAt(this.pathSegments.size() - 1);
                    this.pathSegments.removeElementAt(this.pathSegments.size() - 1);
                } else {
                    this.pathSegments.removeAllElements();
                    this.selectedName = null;
                    if (this.folderMode) {
                        this.commandMenu.hideItem(0);
                    }
                }
                this.pending = true;
                this.pathSegments.notifyAll();
            }
        } else if (this.itemPaths.containsKey(selected)) {
            synchronized (this.pathSegments) {
                this.selectedName = (String) this.itemPaths.get(selected);
                this.pending = true;
                this.pathSegments.notifyAll();
            }
        } else if (this.selectedName == null && this.folderMode) {
            this.commandMenu.hideItem(0);
        }
    }

    public final void onComplete() {
    }

    /**
     * Worker loop: targetMode 1 means reload from the saved path, and 0 means a listing is already
     * shown. Each pass waits for a selection, then either finishes on a folder or file choice or
     * opens the picked directory and saves the new path.
     */
    public final void run() {
        int targetMode = 1;
        String targetUrl = null;
        String name;
        try {
            while (true) {
                if (!this.running) {
                    return;
                }
                // Runs the collector when free memory falls under 262144 bytes (256 KiB).
                if (Runtime.getRuntime().freeMemory() < 262144L) {
                    System.gc();
                }
                if (targetMode != 0) {
                    targetMode = 0;
                    String savedPath;
                    if ((savedPath = RmsStore.loadPath()) != null && !savedPath.equals("file:///")) {
                        // resume in the last visited folder
                        String path = savedPath;
                        FileBrowser browser = this;
                        int start = 0;
                        // Splits the saved path at every '/', keeping the slash on each piece:
                        // "e:/photos/" becomes "e:/" and "photos/". Text after the last slash is
                        // not pushed.
                        for (int sep = path.indexOf("/", 0); sep != -1; sep = path.indexOf("/", start)) {
                            String segment = path.substring(start, sep + 1);
                            browser.pathSegments.addElement(segment);
                            start = sep + 1;
                        }
                        // With addLevel false the URL comes from the segments just pushed, and
                        // savedPath only supplies the section title.
                        this.openDirectory(savedPath, false);
                    } else {
                        this.loadRoots();
                    }
                    this.screen.reset2();
                }
                // wait until an entry is picked or the browser is closed
                synchronized (this.pathSegments) {
                    try {
                        // The pending flag keeps an event that arrives before this wait starts.
                        while (!this.pending && this.running) {
                            this.pathSegments.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                    this.pending = false;
                    name = this.selectedName;
                }
                if (!this.running) {
                    return;
                }
                // A folder choice reports currentPath with callbackData and ends the thread. The
                // parent is restored first unless an alert is on display.
                if (this.folderChosen) {
                    this.close();
                    boolean keepOpen;
                    if (!(keepOpen = AlertQueue.getInstance().showing)) {
                        this.parentListener.restore();
                    }
                    String chosen = this.currentPath();
                    if (this.callback != null) {
                        try {
                            this.callback.onResult(chosen, this.callbackData);
                            if (PhaseState.getInstance().current == 13) {
                                this.parentListener.restore();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                }
                if (name != null) {
                    String base;
                    if (!(base = this.currentPath()).endsWith("/") || base.equals("file://")) {
                        base += '/';
                    }
                    targetUrl = base + name;
                    FileConnection connection = null;
                    int size = 0;
                    int isDir;
                    try {
                        // A connection counts as a directory when it says so or its name ends with
                        // '/'. The size, cut to int, is read only for files.
                        if ((isDir = !(connection = (FileConnection) Connector.open(targetUrl, Connector.READ)).isDirectory()
                                && !connection.getName().endsWith("/") ? 0 : 1) == 0) {
                            size = (int) connection.fileSize();
                        }
                    } catch (SecurityException securityException) {
                        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
                            AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 32, null, this.hostPage, (byte) 18);
                            return;
                        }
                        AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 25, null, this.hostPage, (byte) 18);
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        return;
                    } finally {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Picking a file ends the browser: the callback gets the full URL and size.
                    // The parent is restored unless phase 18 is current or an alert is showing.
                    if (isDir == 0) {
                        this.close();
                        if (this.callback != null) {
                            try {
                                this.callback.onResult(targetUrl, size);
                            } catch (Throwable throwable) {
                                System.out.println("Exception in fileBrowserFileSelected(...) handler: " + throwable.toString());
                                throwable.printStackTrace();
                            }
                        }
                        if (PhaseState.getInstance().current != 18 && !AlertQueue.getInstance().showing) {
                            this.parentListener.restore();
                        }
                        return;
                    }
                    // Entering a directory discards the old rows and their itemPaths keys before
                    // the new one is listed.
                    this.itemPaths.clear();
                    this.screen.beginBusy();
                    this.fileList.clearSections();
                    this.screen.endBusy();
                    // A name of "..." goes back to the roots without changing the stack.
                    if (name.equals("...")) {
                        this.loadRoots();
                    } else {
                        // The segment is pushed before the listing shows, so an entry or the up
                        // item picked while it fills finds the stack already holding it.
                        this.pathSegments.addElement(name);
                        this.openDirectory(name, false);
                    }
                    this.screen.reset2();
                } else {
                    targetMode = 1;
                    RmsStore.savePath("file:///");
                }
                // With targetMode 1 the subtitle resets and the loop goes straight to the reload
                // step without waiting.
                if (targetMode != 0) {
                    this.rootForm.setSubText("file:///");
                    RmsStore.savePath("file:///");
                    continue;
                }
                this.rootForm.setSubText(targetUrl);
                String current;
                // store the path without the "file:///" prefix
                RmsStore.savePath((current = this.currentPath()).substring(8, current.length()));
            }
        } catch (SecurityException e) {
            this.mailScreen = ItMobile.getInstance().mailScreen;
            if (PhaseState.getInstance().current != 13) {
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 25, null, this.hostPage, (byte) 18);
            } else if (this.mailScreen.previousState == MailScreen.STATE_COMPOSE) {
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 33, null, null, (byte) 18);
            } else {
                AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 35, null, null, (byte) 18);
            }
            if (PhaseState.getInstance().current == 13) {
                this.mailScreen.setState(this.mailScreen.previousState);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AlertQueue.getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte) 2, this, this.hostPage, (byte) 18);
        }
    }

    /**
     * Action 1 cancels, 4 chooses the current folder, 2 and 3 do nothing, and 5 passes key 8 to
     * the list.
     */
    public final void onAction(MenuList menu, byte action) {
        boolean keepOpen = false;
        if (action == 1) {
            // Stops the worker before the cancel callback runs. The parent is restored only if the
            // callback left no alert showing.
            this.close();
            if (this.callback != null) {
                try {
                    this.callback.onResult(this.callbackData);
                    keepOpen = AlertQueue.getInstance().showing;
                } catch (Throwable throwable) {
                    System.out.println("Exception in fileBrowserCanceled(...) handler: " + throwable.toString());
                    throwable.printStackTrace();
                }
            }
            if (!keepOpen) {
                this.parentListener.restore();
            }
        } else {
            if (action == 4) {
                // folderChosen is set before the notify, so the woken worker takes the folder
                // branch instead of reading selectedName.
                this.folderChosen = true;
                synchronized (this.pathSegments) {
                    this.pending = true;
                    this.pathSegments.notifyAll();
                }
            }
            if (action == 2) {
                return;
            }
            if (action == 3) {
                return;
            }
            if (action == 5) {
                this.screen.beginBusy();
                this.fileList.handleKey(8);
                this.screen.endBusy();
                if (this.parentItem == null) {
                    synchronized (this.pathSegments) {
                        if (this.pathSegments.size() > 1) {
                            this.selectedName = (String) this.pathSegments.elementAt(this.pathSegments.size() - 2);
                            this.pathSegments.removeElementAt(this.pathSegments.size() - 1);
                            this.pathSegments.removeElementAt(this.pathSegments.size() - 1);
                        } else {
                            this.pathSegments.removeAllElements();
                            this.selectedName = null;
                        }
                        this.pending = true;
                        this.pathSegments.notifyAll();
                    }
                }
            }
        }
    }

    public final void onKey(byte key) {
    }

    /**
     * Clearing running and notifying wakes a waiting worker. Both its wait loop and the check
     * after it see running as false, so it returns.
     */
    private void close() {
        this.running = false;
        synchronized (this.pathSegments) {
            this.pathSegments.notifyAll();
        }
    }
}
