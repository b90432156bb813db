/*
 * Loads every image the interface uses, caching plain images by resource path and registering
 * sprite sheets with SpriteRegistry. The palette bytes SpriteRegistry returns are kept in the
 * static fields. init must run before the icon methods, because until then the palette fields are
 * 0 and the frame arrays are null. The icon methods pick a frame on a palette from a contact's
 * flags and status. getContactIcon uses the bubble sheet for starred or favorite contacts and
 * falls back to getStatusIcon otherwise. getMessageIcon maps a bare status byte the same way
 * getStatusIcon maps a contact's status.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static byte statusPalette;
    private static byte bubblePalette;

    public static byte listTreePalette;
    public static byte fileBrowserPalette;

    public static byte menuShortcutsPalette;
    public static byte menuArrowsPalette;
    public static byte menuCommonIconPalette;
    public static byte menuMessagingIconPalette;
    public static byte menuMailIconPalette;
    public static byte menuSpacesIconPalette;
    public static byte foldersMailPalette;
    public static byte smilesPalette;
    /** MailScreen's names for the palettes above, set by init(). */
    public static byte MAIL_SHEET, KEY_SHEET, MENU_SHEET, FOLDER_SHEET, TRANSFER_SHEET, CONTACT_SHEET;

    /**
     * Keyed by resource path; besides loadImage's entries, it holds the mutable check box copies
     * made in init.
     */
    private static final Hashtable imageCache = new Hashtable();
    private static ByteIndex[] connectingFrames;
    private static ByteIndex[] exitingFrames;

    public static final void init() {
        int i;
        Image img = loadImage("/connecting.png");
        // Each of this sheet's 16 frames is wrapped in a ByteIndex, so callers can step through
        // them by index.
        byte palette = SpriteRegistry.registerImage(img, 16, 1);
        connectingFrames = new ByteIndex[16];
        for (i = 0; i < 16; i++) {
            connectingFrames[i] = new ByteIndex(palette, i);
        }

        img = loadImage("/exiting.png");
        palette = SpriteRegistry.registerImage(img, 8, 1);
        exitingFrames = new ByteIndex[8];
        for (i = 0; i < 8; i++) {
            exitingFrames[i] = new ByteIndex(palette, i);
        }

        img = loadImage("/estados.png");
        // The status sheet has 10 frames; the icon methods use indices 0 to 8.
        statusPalette = SpriteRegistry.registerImage(img, 10, 1);

        Image palImg = loadImage("/bubblepalete.png");
        // Twelve frames, matching the bubble indices 0 to 11 that getContactIcon can produce.
        bubblePalette = SpriteRegistry.registerImage(palImg, 12, 1);

        Image folderIcon = loadImage("/openfolder.png");
        imageCache.put("/openfolder.png", folderIcon);

        Image selectedBg = loadImage("/selected.png");
        // The loaded image is copied into a mutable image of the same size, and the copy replaces
        // the cached entry, so later loadImage calls for this path return the copy.
        Image selectedOverlay = Image.createImage(selectedBg.getWidth(), selectedBg.getHeight());
        Graphics g = selectedOverlay.getGraphics();
        // The copy lands at the origin with no offset.
        g.drawRegion(selectedBg, 0, 0, selectedBg.getWidth(), selectedBg.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        imageCache.put("/selected.png", selectedOverlay);

        Image notSelectedBg = loadImage("/notSelected.png");
        Image notSelectedOverlay = Image.createImage(notSelectedBg.getWidth(), notSelectedBg.getHeight());
        Graphics g2 = notSelectedOverlay.getGraphics();
        g2.drawRegion(notSelectedBg, 0, 0, notSelectedBg.getWidth(), notSelectedBg.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        imageCache.put("/notSelected.png", notSelectedOverlay);
        // The check box images of every FocusableItem that has no icons of its own.
        FocusableItem.focusIcon = selectedOverlay;
        FocusableItem.normalIcon = notSelectedOverlay;

        img = loadImage("/smiles.png");
        // The smiles sheet is registered as 9 by 9, unlike the single-row sheets.
        smilesPalette = SpriteRegistry.registerImage(img, 9, 9);

        Image listTreeImg = loadImage("/ListTreePalete.png");
        listTreePalette = SpriteRegistry.registerImage(listTreeImg, 2, 1);

        Image fileBrowserImg = loadImage("/FileBrowserPalete.png");
        fileBrowserPalette = SpriteRegistry.registerImage(fileBrowserImg, 4, 1);

        Image menuShortcutsImg = loadImage("/MenuShortcutsPalete.png");
        menuShortcutsPalette = SpriteRegistry.registerImage(menuShortcutsImg, 11, 1);

        Image menuArrowsImg = loadImage("/MenuArrowsPalete.png");
        menuArrowsPalette = SpriteRegistry.registerImage(menuArrowsImg, 5, 1);

        Image menuCommonIconImg = loadImage("/MenuCommonIconPalete.png");
        menuCommonIconPalette = SpriteRegistry.registerImage(menuCommonIconImg, 31, 1);

        Image menuMessagingIconImg = loadImage("/MenuMessagingIconPalete.png");
        menuMessagingIconPalette = SpriteRegistry.registerImage(menuMessagingIconImg, 10, 1);

        Image menuMailImg = loadImage("/MenuMailIconPalete.png");
        menuMailIconPalette = SpriteRegistry.registerImage(menuMailImg, 19, 1);

        Image foldersImg = loadImage("/foldersmail.png");
        foldersMailPalette = SpriteRegistry.registerImage(foldersImg, 7, 1);

        Image spacesImg = loadImage("/MenuSpacesIconPalete.png");
        menuSpacesIconPalette = SpriteRegistry.registerImage(spacesImg, 3, 1);
        // The sheet aliases are copied last, after every palette they name has been registered.
        MAIL_SHEET = menuMailIconPalette;
        KEY_SHEET = menuShortcutsPalette;
        MENU_SHEET = menuCommonIconPalette;
        FOLDER_SHEET = foldersMailPalette;
        TRANSFER_SHEET = menuMessagingIconPalette;
        CONTACT_SHEET = statusPalette;
    }

    /**
     * Same as loadImage, cache included.
     */
    public static final Image load(String path) {
        return loadImage(path);
    }

    public static final ByteIndex contactIcon(Contact contact) {
        // A null contact goes to getStatusIcon, which answers it with frame 8 of the status sheet.
        return contact == null ? getStatusIcon(contact) : getContactIcon(contact);
    }

    public static final ByteIndex statusIcon(byte status) {
        return getMessageIcon(status);
    }

    public static final Image loadImage(String path) {
        Image img = (Image) imageCache.get(path);
        // A failed load is printed and returns null without being cached, so the next call tries
        // the resource again.
        if (img == null) {
            try {
                img = Image.createImage(path);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.err.println("Resource not found: " + path);
                return null;
            }
            imageCache.put(path, img);
        }
        return img;
    }

    public static final Image getOnlineIcon(byte network) {
        // An unknown network leaves the prefix empty and asks for '/online.png' at the root.
        String prefix = "";
        switch (network) {
            case 0:
                prefix = "/msn";
                break;
            case 1:
                prefix = "/yahoo";
                break;
            case 2:
                prefix = "/aol";
                break;
            case 3:
                prefix = "/gtalk";
                break;
            case 4:
                prefix = "/it";
                break;
        }
        return loadImage(prefix + "/online.png");
    }

    public static final ByteIndex getContactIcon(Contact contact) {
        // A new ByteIndex is made on each call, so callers may change its index without touching
        // other icons.
        ByteIndex bi = new ByteIndex(bubblePalette, 0);
        // Starred or favorite contacts use the bubble sheet, where a favorite takes the frame
        // after the starred one. Example: a favorite, unblocked contact with status 0 gets 10 + 1
        // = 11, the last of the 12 frames registered in init.
        if (contact.isStarred() || contact.isFavorite()) {
            // Blocking overrides status: the frame is 2 when status is 6, and 4 otherwise.
            if (contact.isBlocked()) {
                if (contact.getStatus() != 6) {
                    bi.index = 4;
                } else {
                    bi.index = 2;
                }
                if (contact.isFavorite()) {
                    bi.index++;
                }
                return bi;
            }
            switch (contact.getStatus()) {
                case 1:
                case 4:
                    bi.index = 6;
                    break;
                case 2:
                case 3:
                case 5:
                    bi.index = 0;
                    break;
                case 0:
                    bi.index = 10;
                    break;
                case 6:
                    bi.index = 8;
                    break;
                default:
                    bi.index = 0;
                    break;
            }
            if (contact.isFavorite()) {
                bi.index++;
            }
        } else {
            return getStatusIcon(contact);
        }
        return bi;
    }

    public static final ByteIndex getStatusIcon(Contact contact) {
        ByteIndex bi = new ByteIndex(statusPalette, 0);
        // Checks run in the order null, hidden, pending, blocked, then status, so a pending
        // contact that is also blocked gets 4.
        if (contact == null) {
            bi.index = 8;
            return bi;
        }
        if (!contact.isVisible()) {
            bi.index = 5;
            return bi;
        }
        if (contact.isPending()) {
            bi.index = 4;
            return bi;
        }
        if (contact.isBlocked()) {
            if (contact.getStatus() != 6) {
                bi.index = 6;
            } else {
                bi.index = 7;
            }
            return bi;
        }
        // Statuses 1 and 4 share frame 2, and statuses 2, 3 and 5 share frame 3; any unlisted
        // status gets 0.
        switch (contact.getStatus()) {
            case 0:
                bi.index = 0;
                break;
            case 6:
                bi.index = 1;
                break;
            case 1:
            case 4:
                bi.index = 2;
                break;
            case 2:
            case 3:
            case 5:
                bi.index = 3;
                break;
            default:
                bi.index = 0;
                break;
        }
        return bi;
    }

    public static final ByteIndex getMessageIcon(byte status) {
        ByteIndex bi = new ByteIndex(statusPalette, 0);
        // Uses the same mapping as getStatusIcon's status switch; an unlisted status keeps frame
        // 0.
        switch (status) {
            case 0:
                bi.index = 0;
                break;
            case 6:
                bi.index = 1;
                break;
            case 1:
                bi.index = 2;
                break;
            case 4:
                bi.index = 2;
                break;
            case 2:
                bi.index = 3;
                break;
            case 3:
                bi.index = 3;
                break;
            case 5:
                bi.index = 3;
                break;
        }
        return bi;
    }

    public static ByteIndex[] getConnectingFrames() {
        return connectingFrames;
    }

    public static ByteIndex[] getExitingFrames() {
        return exitingFrames;
    }
}
