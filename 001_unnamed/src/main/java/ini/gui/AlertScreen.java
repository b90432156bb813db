/*
 * Builds and shows one shared alert on the main canvas: a severity icon next to a bold heading,
 * then the wrapped body text, plus soft-key commands chosen by which labels are non-null. Each
 * command reports an action code from 1 to 4. onAction passes that code unchanged to the
 * ProgressListener given to setResultHandler, so the handler must be set before the user can press
 * a key.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.ByteIndex;
import unnamed.ChannelListener;
import unnamed.ChoiceGroup2;
import unnamed.StyledText;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.ProgressListener;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.TextArea;
import unnamed.TextFonts;

public final class AlertScreen implements ChannelListener {

    /**
     * One MessageBox per instance, reused by every show call; only the form inside it is replaced.
     */
    private MessageBox alertView = new MessageBox(true);
    private ProgressListener resultHandler;
    private static AlertScreen instance;
    private MainCanvas screen;
    private MenuList commands;
    private StyledText positiveCommand;
    private StyledText negativeCommand;
    private ScrollableItemList form;
    private ChoiceGroup2 messageItem;

    private AlertScreen() {
        alertView.setIcons(unnamed.ImageCache.loadImage("/wlBig.png"), null, null);
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static AlertScreen getInstance() {
        if (instance == null) {
            instance = new AlertScreen();
        }
        return instance;
    }

    public final void show(String heading, String body, AlertType severity, String positiveLabel, String negativeLabel, String neutralLabel, ByteIndex neutralIcon, ByteIndex negativeIcon) {
        screen = ItMobile.getMainCanvas();
        screen.beginBusy();
        // Assigns a static image that every ScrollableItemList shares.
        ScrollableItemList.leftIndicatorImage = unnamed.ImageCache.loadImage("/bg2.png");
        form = new ScrollableItemList(null, false, true, (byte) 2, true);
        form.addItem(new Spacer(3), true, false, 0, 0);
        messageItem = new ChoiceGroup2();
        // The same icon is used whether or not the heading row has focus.
        messageItem.normalImage = iconFor(severity);
        messageItem.focusImage = iconFor(severity);
        messageItem.addItem(heading, false, false, TextFonts.SIZE_MEDIUM_BOLD, TextFonts.SIZE_MEDIUM_BOLD);
        form.addItem(messageItem, true, false, 0, 0);
        form.addItem(new Spacer(3), true, false, 0, 0);
        form.addItem(new TextArea(body, screen.getMenuWidth(), "0", false, false), true, false, 0, 0);
        form.focusFirstSelectable();
        alertView.setScreen(form);
        MenuList menu = new MenuList(this);
        // Examples: positive label only gives one right soft key with code 1. Positive and
        // negative give left code 2 and right code 1. When all three labels are null, the menu has
        // no commands.
        if (positiveLabel != null || negativeLabel != null || neutralLabel != null) {
            if (positiveLabel != null && negativeLabel == null) {
                positiveCommand = new StyledText(null, positiveLabel, null, null, (byte) -1, (byte) 1);
                menu.rightItem = positiveCommand;
            } else {
                // Reached also when the positive label is null but others are not, which still
                // creates a left command carrying that null label.
                positiveCommand = new StyledText(null, positiveLabel, null, null, (byte) -1, (byte) 2);
                menu.leftItem = positiveCommand;
            }
            if (neutralLabel == null) {
                if (negativeLabel != null) {
                    negativeCommand = new StyledText(null, negativeLabel, null, null, (byte) -1, (byte) 1);
                    menu.rightItem = negativeCommand;
                }
            } else {
                // With a neutral label, the negative label becomes menu item 3 drawn with the icon
                // passed as neutralIcon, and the neutral label becomes item 4 drawn with
                // negativeIcon.
                menu.addItem(null, negativeLabel, neutralIcon, null, (byte) -1, (byte) 3);
                menu.addItem(null, neutralLabel, negativeIcon, null, (byte) -1, (byte) 4);
            }
        }
        commands = menu;
        screen.gameState = commands;
        screen.attachChild(alertView);
        screen.endBusy();
        screen.reset2();
        // Makes the main canvas the current Displayable and records it for resume.
        ItMobile.getInstance().showScreen(screen);
    }

    /**
     * Alarm and warning share one image, as do confirmation and info. Any other type gives null.
     * severity must be non-null because equals is called on it.
     */
    private Image iconFor(AlertType severity) {
        synchronized (this) {
            Image icon = null;
            if (severity.equals(AlertType.ALARM)) {
                icon = unnamed.ImageCache.loadImage("/alertWarning.png");
            } else if (severity.equals(AlertType.CONFIRMATION)) {
                icon = unnamed.ImageCache.loadImage("/alertInfo.png");
            } else if (severity.equals(AlertType.ERROR)) {
                icon = unnamed.ImageCache.loadImage("/alertError.png");
            } else if (severity.equals(AlertType.INFO)) {
                icon = unnamed.ImageCache.loadImage("/alertInfo.png");
            } else if (severity.equals(AlertType.WARNING)) {
                icon = unnamed.ImageCache.loadImage("/alertWarning.png");
            }
            return icon;
        }
    }

    /**
     * Codes other than 1 to 4 are ignored. Throws NullPointerException if no handler has been set.
     */
    public final void onAction(MenuList menu, byte action) {
        synchronized (this) {
            if (action == 2) {
                resultHandler.onProgress2(2);
            } else if (action == 1) {
                resultHandler.onProgress2(1);
            } else if (action == 3) {
                resultHandler.onProgress2(3);
            } else if (action == 4) {
                resultHandler.onProgress2(4);
            }
        }
    }

    public final void setResultHandler(ProgressListener handler) {
        resultHandler = handler;
    }
}
