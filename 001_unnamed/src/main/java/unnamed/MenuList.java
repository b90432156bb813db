package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends BaseComponent {

    /**
     * Key code mapping array. Indexed by key code; value is the action code for that key.
     * -1 means no action bound.
     */
    private byte[] keyMap = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Scroll direction requested by the last selection move: 0=none, 1=up, 2=down.
     * Used to adjust the scroll offset on the next paint.
     */
    private int scrollDir = 0;

    /**
     * Scroll offset (index of first visible item). -1 means not yet initialized.
     */
    private int scrollOffset = -1;

    /** The label "Menu" */
    public static final char[] menuLabel = { 'M', 'e', 'n', 'u' };

    /** Action listener callback — receives item selection events */
    private ChannelListener listener;

    /** Font used for menu text rendering */
    private static Integer font = TextFonts.SIZE_SMALL_PLAIN;

    /** Height of one row of text in the menu (computed from font height) */
    private static int fontHeight = TextFonts.fontHeight(font);

    /** Not used by the menu. */
    private static int spare = 0;

    /** Background color for the highlighted (selected) menu item */
    private static int highlightColor = 0xffffff;

    /** Background color for the menu panel */
    private static int backgroundColor = 0;

    /** Border color for the menu panel */
    private static int borderColor = 0x5994c4;

    /** List of StyledText menu items */
    private Vector items = new Vector();

    /** Current opening height in pixels; grows when opening, shrinks when closing */
    private int openHeight = 0;

    /** X position of the menu panel on screen */
    private int posX;

    /** Y position of the menu panel on screen */
    private int posY;

    /** Padding inside each row, in pixels */
    private int padding = 3;

    /** Frame counter for animation — used to throttle animation speed */
    private int frameSkip = 1;

    /**
     * Animation speed increment per frame during open/close animation.
     * Set to 30 in setArrowIcons(); -1 means instantly full height.
     */
    private static int animStep = 30;

    /** Menu state: 0=open/idle, 1=opening (expanding), 2=closing (shrinking) */
    public int state = 1;

    /**
     * Index of the item to select when the menu opens,
     * or -1 to select the first visible item.
     */
    private int pendingIndex = -1;

    /** Index of the currently highlighted/selected item in the menu */
    private int selectedIndex = -1;

    /** Set to true to request a repaint on the next frame */
    private boolean dirty = false;

    /**
     * Set to true by invalidate(); cleared again by the next paint call.
     */
    private boolean refreshRequested = false;

    /**
     * Reference to the parent menu, if this is a submenu.
     * Null if this is a top-level menu.
     */
    private MenuList parentMenu;

    /** X anchor point the panel is aligned against; defaults to the screen width */
    public int anchorX = 0;

    /** Y anchor point for menu positioning; defaults to the screen height */
    public int anchorY = 0;

    /** Number of items currently hidden using hideItem() */
    private int hiddenCount = 0;

    /** Set to true when a submenu has finished closing, so paint hands the display back to the parent */
    private boolean closing = false;

    /** Item whose action code fireLeftAction() sends to the listener */
    public StyledText leftItem;

    /** Whether the left item is shown */
    public boolean leftVisible = true;

    /** Item whose action code fireRightAction() sends to the listener */
    public StyledText rightItem;

    /** Whether the right item is shown */
    public boolean rightVisible = true;

    /** Cached inner width; -1 = needs recalculation */
    private int cachedWidth = -1;

    /** Cached inner height; -1 = needs recalculation */
    private int cachedHeight = -1;

    /** Cached row height in pixels (computed from font height + icon heights) */
    private int rowHeight = 0;

    /** Maximum width of any icon in the menu */
    private int maxIconWidth = 0;

    /** Maximum width of any trailing icon (arrow or end icon) in the menu */
    private int maxTrailWidth = 0;

    /** Maximum width of any text label in the menu */
    private int maxTextWidth = 0;

    /**
     * Scrolling text buffer used when the selected item's text is wider
     * than the available menu width. Builds text + gap + text for seamless scroll.
     */
    private char[] scrollText;

    /** Gap between repeated scroll text, in space characters */
    private char[] scrollGap = { ' ', ' ', ' ', ' ' };

    /** Current horizontal pixel offset for the scrolling text */
    private int scrollPixel = 0;

    /** Number of frames to pause at the start of scroll before advancing */
    private int scrollDelay = 0;

    /**
     * Maximum number of visible rows. -1 means fill available screen height.
     * A positive value limits the menu to a fixed number of rows.
     */
    private static int maxVisibleRows = -1;

    /** Maximum menu width in pixels — set to (screen_width * 4/5) */
    private static int maxWidth;

    /** Icon for the "scroll up" indicator arrow */
    private static ByteIndex upIcon;

    /** Icon for the "scroll down" indicator arrow */
    private static ByteIndex downIcon;

    /** Icon for the top/bottom edge indicator */
    private static ByteIndex edgeIcon;

    /** Icon shown next to items that have a submenu */
    private static ByteIndex submenuIcon;

    /** Height of the top arrow area in pixels */
    private static int topArrowHeight = 0;

    /** Height of the bottom arrow area in pixels */
    private static int bottomArrowHeight = 0;

    /** Not used by the menu. */
    private static int spareArrowHeight = 0;

    /**
     * Sets the scroll arrow and edge icons used by all menus.
     *
     * @param up     icon for the "scroll up" arrow (▲)
     * @param down   icon for the "scroll down" arrow (▼)
     * @param edge   icon for the top/bottom edge decoration
     * @param submenu icon for the submenu arrow
     */
    public static void setArrowIcons(ByteIndex up, ByteIndex down, ByteIndex edge, ByteIndex submenu) {
        // Max menu width is 4/5 of the screen width.
        maxWidth = (MainCanvas.instance.getWidth2() << 2) / 5;

        animStep = 30;

        // Store icon references
        upIcon = up;
        downIcon = down;
        edgeIcon = edge;
        submenuIcon = submenu;

        // Compute total arrow heights for the top and bottom indicator areas
        if (edge != null) {
            topArrowHeight = SpriteRegistry.getFrameHeight(edge.code);
            bottomArrowHeight = SpriteRegistry.getFrameHeight(edge.code);
        }
        if (up != null) {
            int h;
            if ((h = SpriteRegistry.getFrameHeight(up.code)) > topArrowHeight) {
                topArrowHeight = h;
            }
        }
        if (down != null) {
            int h;
            if ((h = SpriteRegistry.getFrameHeight(down.code)) > bottomArrowHeight) {
                bottomArrowHeight = h;
            }
        }
    }

    /**
     * Creates a new MenuList component.
     *
     * @param listener the callback to notify when a menu item is selected
     */
    public MenuList(ChannelListener listener) {
        this.listener = listener;

        // Default anchor is the bottom-right corner of the screen
        this.anchorX = MainCanvas.instance.getWidth2();
        this.anchorY = MainCanvas.instance.getHeight2();

        backgroundColor = 0xdbe8f7;
    }

    /**
     * Clears the hidden flag of all menu items.
     */
    public final void reset() {
        synchronized (items) {
            int n = items.size();
            for (int i = 0; i < n; i++) {
                showItem(i);
            }
        }
    }

    /**
     * Updates the display text of an existing menu item and invalidates layout.
     *
     * @param index the item index
     * @param text  the new display text; if null, the text remains unchanged
     */
    public final void setItemText(int index, String text) {
        StyledText item = (StyledText) items.elementAt(index);
        if (text != null) {
            item.text = text.toCharArray();
        }
        cachedWidth = -1;
    }

    /**
     * Updates the leading icon of an existing menu item.
     *
     * @param index the item index
     * @param icon  the new icon
     */
    public final void setItemIcon(int index, ByteIndex icon) {
        StyledText item = (StyledText) items.elementAt(index);
        item.startIcon = icon;
    }

    /**
     * Registers a key binding for a menu item.
     * Pressing the key code will trigger the item's endCode action.
     *
     * @param index the item index
     */
    public final void bindItemKey(int index) {
        StyledText item = (StyledText) items.elementAt(index);
        if (item.startCode != -1) {
            // startCode must be in 0..11, the size of keyMap; -1 means the item has no key.
            keyMap[item.startCode] = item.endCode;
        }
    }

    /**
     * Removes the key binding for a menu item.
     *
     * @param index the item index
     */
    public final void unbindItemKey(int index) {
        if (items.size() == 0) {
            return;
        }
        StyledText item = (StyledText) items.elementAt(index);
        if (item.startCode != -1) {
            keyMap[item.startCode] = -1;
        }
    }

    /**
     * Fires the left item's action (if a left item is configured).
     */
    public final void fireLeftAction() {
        if (leftItem != null && listener != null) {
            try {
                listener.onAction(this, leftItem.endCode);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Fires the right item's action (if a right item is configured).
     */
    public final void fireRightAction() {
        if (rightItem != null && listener != null) {
            try {
                listener.onAction(this, rightItem.endCode);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Makes a previously hidden item visible again.
     *
     * @param index the item index
     */
    public final void showItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        StyledText item = (StyledText) items.elementAt(index);
        if (!item.selected) {
            return;  // Already visible
        }
        if (item.startCode != -1) {
            keyMap[item.startCode] = item.endCode;  // Re-bind key
        }
        cachedWidth = -1;
        cachedHeight = -1;
        item.selected = false;
        hiddenCount--;
        dirty = true;
    }

    /**
     * Hides a menu item so it won't be rendered or navigable.
     *
     * @param index the item index
     */
    public final void hideItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        StyledText item = (StyledText) items.elementAt(index);
        // The item's selected flag is used as its hidden flag throughout this class.
        if (item.selected) {
            return;  // Already hidden
        }
        item.selected = true;
        if (item.startCode != -1) {
            keyMap[item.startCode] = -1;  // Unbind key while hidden
        }

        // If the hidden item owns the current display, switch back to this menu
        if (item.owner != null && MainCanvas.instance.currentDisplay == item.owner) {
            MainCanvas.instance.setDisplay(this);
        }

        // If we just hid the selected item, move selection to the first visible item
        if (this.selectedIndex == index) {
            int n = items.size();
            for (int i = 0; i < n; i++) {
                if (!((StyledText) items.elementAt(i)).selected) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        cachedWidth = -1;
        cachedHeight = -1;
        hiddenCount++;
        dirty = true;
    }

    /**
     * Adds a new item to the menu.
     *
     * @param parent    sub-menu owned by this item (null for a leaf item executing an action)
     * @param text      display text
     * @param startIcon leading icon
     * @param endIcon   trailing icon (shown only when no sub-menu)
     * @param startCode key code that triggers this item
     * @param endCode   action code returned to listener.onAction()
     * @return the index of the newly added item
     */
    public final int addItem(MenuList parent, String text, ByteIndex startIcon,
            ByteIndex endIcon, byte startCode, byte endCode) {
        items.addElement(new StyledText(parent, text, startIcon, endIcon, startCode, endCode));

        // Register the key binding if a key code is specified
        if (startCode != -1) {
            keyMap[startCode] = endCode;
        }

        // Register this as the child's parent if a sub-menu is assigned
        if (parent != null) {
            // Each sub-menu has a single parent; adding it to a second menu reassigns it.
            parent.parentMenu = this;
        }

        cachedWidth = -1;
        this.cachedHeight = -1;
        dirty = true;
        return items.size() - 1;
    }

    /**
     * Sets the currently selected item index without changing menu state.
     *
     * @param index the new selected index
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        invalidateScroll();
    }

    /**
     * Sets the item to select when the menu opens.
     *
     * @param index the index to select on opening
     */
    public final void setPendingIndex(int index) {
        this.pendingIndex = index;
        invalidateScroll();
    }

    /**
     * Transitions the menu to a new state (0=open/idle, 1=opening, 2=closing).
     * When closing, also closes the selected item's sub-menu.
     *
     * @param state the target state
     */
    public final void setState(int state) {
        // Closing cascades into the open sub-menu of the selected item, if any.
        if (state == 2) {
            // Close any sub-menu of the currently selected item
            int n = items.size();
            for (int i = 0; i < n; i++) {
                StyledText item = (StyledText) items.elementAt(i);
                if (i == selectedIndex && !item.selected && item.owner != null) {
                    item.owner.setState(2);  // Instruct the sub-menu to start closing
                }
            }
        } else if (state == 1) {
            // Recalculate layout dimensions when opening
            cachedWidth = -1;
            this.cachedHeight = -1;

            // Restore or reset selection
            if (this.pendingIndex == -1 || ((StyledText) items.elementAt(this.pendingIndex)).selected) {
                // No pending item or the pending item is hidden — find first visible item
                int idx = 0;
                StyledText item = (StyledText) items.elementAt(0);
                while (item.selected) {
                    idx++;
                    if (idx == items.size()) {
                        idx = 0;
                    }
                    item = (StyledText) items.elementAt(idx);
                }
                this.selectedIndex = idx;
            } else {
                // Select the pending item
                this.selectedIndex = this.pendingIndex;
            }
            scrollOffset = -1;  // Force scroll position recalculation on next paint
        }

        invalidateScroll();
        this.state = state;
    }

    /**
     * Handles key events and navigation. Returns true if the menu consumed the key.
     *
     * @param keyCode the key code
     * @return true if consumed
     */
    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }

        int action = MainCanvas.instance.getGameAction(keyCode);
        boolean consumed = false;
        boolean wrapped = false;  // Tracks whether scroll wrapped around

        // Debug output for the k510i model
        String deviceModel;
        // Extra logging only on that device model.
        if ((deviceModel = PlatformInfo.getInstance().getModel()) != null && deviceModel.equals("k510i")) {
            System.out.println(new StringBuffer().append("Key action on k510i").append(deviceModel).toString());
        }

        switch (action) {
            case 1: // UP — move selection up
                int prevIdx = selectedIndex - 1;
                invalidateScroll();
                // Loops forever if every item is hidden; callers need at least one visible item.
                while (true) {
                    // Wrap around to end of list
                    if (prevIdx == -1) {
                        prevIdx = items.size() - 1;
                        wrapped = true;
                    }

                    StyledText item = (StyledText) items.elementAt(prevIdx);
                    if (!item.selected) {
                        selectedIndex = prevIdx;
                        consumed = true;
                        // Wrapping from the first item to the last jumps to the end of the list,
                        // so the window must scroll down instead of up.
                        scrollDir = wrapped ? 2 : 1;  // Scroll down if wrapped, up otherwise
                        break;
                    }
                    prevIdx--;  // Skip hidden items
                }
                break;

            case 6: // DOWN — move selection down
                int nextIdx = selectedIndex + 1;
                invalidateScroll();
                while (true) {
                    // Wrap around to start of list
                    if (nextIdx == items.size()) {
                        nextIdx = 0;
                        wrapped = true;
                    }

                    StyledText item = (StyledText) items.elementAt(nextIdx);
                    if (!item.selected) {
                        selectedIndex = nextIdx;
                        consumed = true;
                        // Wrapping from the last item to the first needs the window to scroll back
                        // up.
                        scrollDir = wrapped ? 1 : 2;  // Scroll up if wrapped, down otherwise
                        break;
                    }
                    nextIdx++;  // Skip hidden items
                }
                break;

            case 5: // RIGHT — acts like FIRE only if the selected item has a sub-menu
                if (((StyledText) items.elementAt(selectedIndex)).owner == null) {
                    break;
                }
                // fall through

            case 8: // FIRE — reopen a closing menu, open the sub-menu or run the action
                if (state == 2) {
                    // Already closing — reopen
                    setState(1);
                } else {
                    StyledText selItem = (StyledText) items.elementAt(selectedIndex);
                    if (selItem.owner != null) {
                        // Open the selected item's sub-menu
                        selItem.owner.openHeight = 0;
                        selItem.owner.setState(1);
                        // Anchor the sub-menu next to the selected row of this menu
                        selItem.owner.anchorX = MainCanvas.instance.getWidth2() - getInnerWidth();
                        // Places the sub-menu's anchor just below the selected row: each row
                        // counts as font height plus top and bottom padding.
                        selItem.owner.anchorY = MainCanvas.instance.getHeight2() - this.openHeight
                                + (1 + visibleIndexOfSelection()) * (fontHeight + (padding * 2));
                        selItem.owner.closing = false;
                        MainCanvas.instance.setDisplay(selItem.owner);
                    } else {
                        // No sub-menu — execute the item's action
                        notifyListener(selItem.endCode);
                    }
                }
                consumed = true;
                break;

            case 2: // LEFT — go back / close
                if (parentMenu != null) {
                    if (state == 2) {
                        // Already closing — toggle back to opening
                        setState(1);
                    } else {
                        // Start closing this menu (return to parent)
                        setState(2);
                    }
                    consumed = true;
                }
                break;
        }

        // Any key the menu does not consume clears the repaint request.
        dirty = consumed;
        return consumed;
    }

    /**
     * Computes the total pixel height of the visible items area
     * (not including padding/borders).
     *
     * @return inner height in pixels
     */
    public final int getInnerHeight() {
        if (this.cachedHeight == -1) {
            int totalItems = items.size();
            int maxRows = totalItems - hiddenCount;  // Exclude hidden items

            // Determine maximum visible rows
            int displayRows;
            if (maxVisibleRows == -1) {
                // Fill the available screen height
                displayRows = (MainCanvas.instance.getMenuHeight() - topArrowHeight - bottomArrowHeight) / rowHeight;
            } else {
                displayRows = maxVisibleRows;
            }

            // Arrow areas are added only when the list must scroll.
            if (maxRows > displayRows) {
                // Scrolling needed — add arrow areas
                this.cachedHeight = (rowHeight * displayRows) + topArrowHeight + bottomArrowHeight;
            } else {
                // All items fit
                this.cachedHeight = rowHeight * maxRows;
            }
        }
        return this.cachedHeight;
    }

    /**
     * Computes the total pixel width of the menu panel.
     *
     * @return inner width in pixels
     */
    public final int getInnerWidth() {
        if (cachedWidth == -1) {
            // Scan all items to determine the maximum icon, text, and trail widths
            int iconWidth = 0;
            int textWidth = 0;
            int trailWidth = 0;
            maxIconWidth = 0;
            maxTextWidth = 0;
            maxTrailWidth = 0;

            int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                StyledText item = (StyledText) items.elementAt(i);
                if (!item.selected) {
                    // Track the widest leading icon
                    if (item.startIcon != null) {
                        iconWidth = SpriteRegistry.getFrameWidth(item.startIcon.code);
                        if (iconWidth > maxIconWidth) {
                            maxIconWidth = iconWidth;
                        }
                        // Row height grows to the tallest icon or text plus 2 pixels and is never
                        // reduced, even when items are hidden or changed.
                        iconWidth = SpriteRegistry.getFrameHeight(item.startIcon.code) + 2;
                        if (iconWidth > rowHeight) {
                            rowHeight = iconWidth;
                        }
                    }

                    // Track the widest text label
                    if (item.text != null) {
                        textWidth = TextFonts.charsWidth(item.text, font);
                        if (textWidth > maxTextWidth) {
                            maxTextWidth = textWidth;
                        }
                        textWidth = fontHeight + 2;
                        if (textWidth > rowHeight) {
                            rowHeight = textWidth;
                        }
                    }

                    // Track the widest trailing icon
                    ByteIndex trailIcon = item.owner == null ? item.endIcon : submenuIcon;
                    if (trailIcon != null) {
                        trailWidth = SpriteRegistry.getFrameWidth(trailIcon.code);
                        if (trailWidth > maxTrailWidth) {
                            maxTrailWidth = trailWidth;
                        }
                        trailWidth = SpriteRegistry.getFrameHeight(trailIcon.code) + 2;
                        if (trailWidth > rowHeight) {
                            rowHeight = trailWidth;
                        }
                    }
                }
            }

            // Total width = icons + text + trails + padding on each side
            int totalWidth = maxIconWidth + maxTextWidth + maxTrailWidth + (padding << 2);

            // If too wide, shrink the text width
            int excess;
            // Only the text column shrinks to fit maxWidth; long labels then scroll or get an
            // ellipsis when drawn.
            if ((excess = totalWidth - maxWidth) > 0) {
                totalWidth -= excess;
                maxTextWidth -= excess;
            }
            cachedWidth = totalWidth;
        }
        return cachedWidth;
    }

    public final int getPreferredHeight(Widget child) {
        return 0;
    }

    public final int getPreferredWidth(Widget child) {
        return 0;
    }

    /**
     * Sends an action notification to the listener.
     * Also closes all menus by setting the current display to null.
     *
     * @param actionCode the action code to send
     * @return true if the listener was notified
     */
    private boolean notifyListener(byte actionCode) {
        // Clears the display before the listener runs, so the listener can set a new display
        // itself.
        MainCanvas.instance.setDisplay((BaseComponent) null);  // Close all menus
        this.openHeight = 0;
        if (parentMenu != null) {
            parentMenu.openHeight = 0;
        }
        if (listener != null) {
            try {
                listener.onAction(this, actionCode);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Dispatches a key code through this menu's key map to the listener.
     *
     * @param keyCode the raw key code
     * @return true if the key was mapped and handled
     */
    public final boolean dispatchKey(byte keyCode) {
        byte actionCode;
        // keyCode indexes the 12-entry key map directly, so codes outside 0..11 throw.
        if ((actionCode = keyMap[keyCode]) != -1) {
            return notifyListener(actionCode);
        }
        return false;
    }

    /**
     * Resets scroll animation state so it restarts from the beginning.
     */
    private void invalidateScroll() {
        scrollText = null;
        scrollPixel = 0;
        scrollDelay = 0;
    }

    /**
     * Returns the number of visible items to skip at the top of the given menu,
     * updating it for the last scroll direction.
     *
     * @param menu the menu being painted
     * @return the scroll offset
     */
    private static int getScrollOffset(MenuList menu) {
        // A settled offset is reused until a key press sets a new scroll direction.
        if (menu.scrollDir == 0 && menu.scrollOffset > -1) {
            return menu.scrollOffset;
        }
        int visibleItems = menu.items.size() - menu.hiddenCount;
        int maxVisible;
        if (maxVisibleRows == -1) {
            maxVisible = (MainCanvas.instance.getMenuHeight() - topArrowHeight - bottomArrowHeight)
                    / menu.rowHeight;
        } else {
            maxVisible = maxVisibleRows;
        }
        if (visibleItems <= maxVisible) {
            // Everything fits, no scrolling
            menu.scrollDir = 0;
            menu.scrollOffset = 0;
            return menu.scrollOffset;
        }

        // Collect the visible items and the 1-based position of the selection among them
        int[] visibleIndices = new int[visibleItems];
        int count = 0;
        int selectedPos = 0;
        int n = menu.items.size();
        for (int i = 0; i < n && count < visibleItems; i++) {
            StyledText item = (StyledText) menu.items.elementAt(i);
            if (!item.selected) {
                visibleIndices[count++] = i;
                if (i == menu.selectedIndex) {
                    selectedPos = count;
                }
            }
        }

        if (menu.scrollDir == 1) {
            // Moving up keeps the selection near the top: top is the 1-based position minus 2,
            // never below 0, and never moves the window down.
            int top = selectedPos - 2 > 0 ? selectedPos - 2 : 0;
            if (top > menu.scrollOffset) {
                top = menu.scrollOffset;
            }
            menu.scrollOffset = top;
        } else if (menu.scrollDir == 2) {
            // Moving down keeps one row below the selection when possible, and never moves the
            // window up; e.g. position 7, 5 rows, offset 0 gives bottom 8 and offset 3.
            int bottom = selectedPos + 1 < visibleIndices.length ? selectedPos + 1 : visibleIndices.length;
            if (bottom < menu.scrollOffset + maxVisible) {
                bottom = menu.scrollOffset + maxVisible;
            }
            menu.scrollOffset = bottom > maxVisible ? bottom - maxVisible : 0;
        } else {
            menu.scrollOffset = 0;
        }
        menu.scrollDir = 0;
        return menu.scrollOffset;
    }

    /**
     * Renders the menu including panel background, items and scroll arrows.
     * A finished closing submenu hands the display back to its parent menu,
     * which is painted instead.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        // Walk up the parent chain while the menu has finished closing
        MenuList current = this;
        Graphics targetGfx = g;

        while (true) {
            // Get the current clip bounds
            int clipLeft = targetGfx.getClipX();
            int clipTop = targetGfx.getClipY();
            int clipWidth = targetGfx.getClipWidth();
            int clipHeight = targetGfx.getClipHeight();

            // Get the menu's inner width for panel sizing
            int panelWidth = current.getInnerWidth();

            // Clear the refresh request
            if (current.state == 2 || current.refreshRequested) {
                current.refreshRequested = false;
            }

            // If this submenu has finished closing, show and paint the parent instead
            if (current.closing) {
                current.parentMenu.dirty = true;
                MainCanvas.instance.setDisplay(current.parentMenu);
                current.parentMenu.dirty = true;
                current = current.parentMenu;
                continue;  // Loop again to handle the parent
            }

            // Start drawing this menu's panel
            int panelX = current.posX;
            int panelY = current.posY;

            // Set clip to the panel bounds
            targetGfx.setClip(panelX, panelY, panelWidth + 1,
                    current.openHeight + (current.parentMenu == null ? 1 : 2));

            // If this menu is a submenu, paint the parent menu first
            if (current.parentMenu != null) {
                current.parentMenu.paint(targetGfx);
            }

            // Paint the base panel background
            targetGfx.setColor(backgroundColor);
            targetGfx.fillRoundRect(panelX, panelY, panelWidth,
                    current.openHeight + (current.parentMenu == null ? 4 : 1), 8, 8);

            // Paint the border
            targetGfx.setColor(borderColor);
            targetGfx.drawRoundRect(panelX, panelY, panelWidth,
                    current.openHeight + (current.parentMenu == null ? 4 : 1), 8, 8);

            // Move inside the border for item rendering
            panelX++;
            panelY++;

            // Compute maximum visible rows
            int totalItems = current.items.size();
            int maxRows = totalItems - current.hiddenCount;
            int maxVisible;
            if (maxVisibleRows == -1) {
                maxVisible = (MainCanvas.instance.getMenuHeight() - topArrowHeight - bottomArrowHeight)
                        / current.rowHeight;
            } else {
                maxVisible = maxVisibleRows;
            }

            // Number of visible items scrolled out above the viewport
            int scrollTop = getScrollOffset(current);

            // --- Draw top scroll indicator ---
            int drawY = panelY;
            if (maxRows > maxVisible) {
                // When scrollTop == 0: this IS the top of the list, so use the edge icon.
                // When scrollTop > 0: there are items above, so use the up-arrow icon.
                ByteIndex topIcon = (scrollTop == 0) ? edgeIcon : upIcon;
                if (topIcon != null) {
                    SpriteRegistry.drawFrame(targetGfx, topIcon,
                            panelX + (panelWidth - SpriteRegistry.getFrameWidth(topIcon.code) >> 1), drawY);
                }
                drawY += topArrowHeight;
            }

            // --- Render visible items ---
            int remainingSkip = scrollTop;
            int visibleCount = maxVisible;

            int itemCount = current.items.size();
            // Stops at the row limit or once rows would start past the canvas height.
            for (int i = 0; i < itemCount && visibleCount > 0
                    && drawY < MainCanvas.instance.getPreferredHeight((Widget) null); i++) {
                StyledText item = (StyledText) current.items.elementAt(i);

                // Skip hidden items
                if (item.selected) {
                    continue;
                }

                // Apply scrolling offset — skip items above the viewport
                if (remainingSkip > 0) {
                    remainingSkip--;
                    continue;
                }

                // Highlight the selected item with a different background color
                if (i == current.selectedIndex) {
                    targetGfx.setColor(highlightColor);
                    targetGfx.fillRoundRect(panelX, drawY, panelWidth - 2, current.rowHeight, 8, 8);
                }

                int cursorX = panelX + current.padding;

                // --- Draw leading icon ---
                if (item.startIcon != null) {
                    SpriteRegistry.drawFrame(targetGfx, item.startIcon, cursorX,
                            drawY + (current.rowHeight - SpriteRegistry.getFrameHeight(item.startIcon.code) >> 1));
                }
                cursorX += current.padding + current.maxIconWidth;

                // --- Draw text label (with horizontal scrolling for long text) ---
                if (item.text != null) {
                    // If this is the selected item and text is wider than available,
                    // scroll the text horizontally
                    targetGfx.setColor(0);  // Black text
                    int textPixelWidth = TextFonts.charsWidth(item.text, font);

                    if (i == current.selectedIndex && textPixelWidth > current.maxTextWidth) {
                        // Scroll the text horizontally
                        int savedClipX = targetGfx.getClipX();
                        int savedClipY = targetGfx.getClipY();
                        int savedClipW = targetGfx.getClipWidth();
                        int savedClipH = targetGfx.getClipHeight();

                        // Clip to the text area
                        targetGfx.setClip(cursorX, drawY + (current.rowHeight - fontHeight >> 1),
                                current.maxTextWidth, fontHeight);

                        // Build the scrolling text buffer: text + gap + text + gap
                        if (current.scrollText == null) {
                            // Buffer holds text, gap, text, gap, so half its pixel width is one
                            // full cycle; e.g. 10 chars plus 4-space gap gives 28 chars.
                            current.scrollText = new char[(item.text.length + current.scrollGap.length) << 1];
                            int pos = 0;
                            // First copy of the text
                            System.arraycopy(item.text, 0, current.scrollText, pos, item.text.length);
                            pos += item.text.length;
                            // Gap
                            System.arraycopy(current.scrollGap, 0, current.scrollText, pos, current.scrollGap.length);
                            pos += current.scrollGap.length;
                            // Second copy of the text (for seamless wrap)
                            System.arraycopy(item.text, 0, current.scrollText, pos, item.text.length);
                            pos += item.text.length;
                            // Trailing gap
                            System.arraycopy(current.scrollGap, 0, current.scrollText, pos, current.scrollGap.length);
                        }

                        // Draw the scrolling text at the current pixel offset
                        TextFonts.drawLine(current.scrollText, null, targetGfx,
                                cursorX - current.scrollPixel,
                                drawY + (current.rowHeight - fontHeight >> 1), -1, font);

                        // Restore the original clip
                        targetGfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

                        // Advance scroll state
                        if (current.scrollDelay < 10) {
                            current.scrollDelay++;
                        } else {
                            // Wraps to the start once the offset reaches half the buffer width,
                            // where the second copy lines up with the first, so the loop looks
                            // seamless.
                            if (current.scrollPixel + 1 >= TextFonts.charsWidth(current.scrollText, font) >> 1) {
                                current.scrollPixel = 0;
                                current.scrollDelay = 0;
                            } else {
                                current.scrollPixel += 2;
                            }
                        }
                        // Keep redrawing for scroll animation
                        current.dirty = true;
                    } else {
                        // Text fits — draw normally with ellipsis if needed
                        TextFonts.drawLine(item.text, TextFonts.ELLIPSIS_CHARS, targetGfx,
                                cursorX, drawY + (current.rowHeight - fontHeight >> 1),
                                current.maxTextWidth, font);
                    }
                }
                cursorX += current.padding + current.maxTextWidth;

                // --- Draw trailing icon (arrow or end icon) ---
                if (item.owner != null) {
                    // Has a sub-menu — draw the submenu arrow
                    SpriteRegistry.drawFrame(targetGfx, submenuIcon, cursorX,
                            drawY + (current.rowHeight - SpriteRegistry.getFrameHeight(submenuIcon.code) >> 1));
                } else if (item.endIcon != null) {
                    // No sub-menu — use the item's custom end icon
                    SpriteRegistry.drawFrame(targetGfx, item.endIcon, cursorX,
                            drawY + (current.rowHeight - SpriteRegistry.getFrameHeight(item.endIcon.code) >> 1));
                }

                visibleCount--;
                drawY += current.rowHeight;
            }

            // --- Draw bottom scroll indicator ---
            if (maxRows > maxVisible) {
                // Check if there are items below the scroll viewport.
                // If so, use the ▼ icon; otherwise, use the edge icon (end of list).
                ByteIndex bottomIcon;
                // Edge icon when the last visible item is inside the window, down arrow when more
                // items lie below.
                if (scrollTop + maxVisible >= (current.items.size() - current.hiddenCount)) {
                    bottomIcon = edgeIcon;
                } else {
                    bottomIcon = downIcon;
                }
                if (bottomIcon != null) {
                    SpriteRegistry.drawFrame(targetGfx, bottomIcon,
                            panelX + (panelWidth - SpriteRegistry.getFrameWidth(bottomIcon.code) >> 1), drawY);
                }
            }

            // Restore the original clip before returning
            targetGfx.setClip(clipLeft, clipTop, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Animates the open/close transition and positions the panel
     * relative to {@link #anchorX}/{@link #anchorY}. Returns false
     * when there is nothing to update this frame or when a top-level
     * menu has fully closed.
     *
     * @param clipRegion  accumulates the dirty rectangle for efficient redraw
     * @param x           requested X coordinate
     * @param y           requested Y coordinate
     * @return true if the menu is still visible, false otherwise
     */
    public final boolean handleTouch(Rect clipRegion, int x, int y) {
        // Skip if idle and nothing changed
        if (state == 0 && !dirty) {
            return false;
        }

        int targetInnerWidth = getInnerWidth();
        int targetInnerHeight = getInnerHeight();

        // Frame skip to control animation speed
        frameSkip--;
        if (frameSkip > 0) {
            return false;
        }
        frameSkip = 1;

        boolean visible = true;

        // --- Handle animation transitions ---
        if (state == 1) {
            // Opening — expand from 0 to full height
            openHeight += (animStep == -1 ? targetInnerHeight : animStep);
            if (openHeight >= targetInnerHeight) {
                openHeight = targetInnerHeight;
                setState(0);  // Open state (idle)
                dirty = true;
            }
        } else if (state == 2) {
            // Closing — shrink from full height to 0
            openHeight -= (animStep == -1 ? targetInnerHeight : animStep);
            if (openHeight <= 0) {
                openHeight = 0;
                // Sub-menus set closing so paint returns display to the parent; top-level menus
                // leave the screen here.
                if (parentMenu != null) {
                    // Submenu: let paint hand the display back to the parent
                    dirty = true;  // Keep repainting
                    closing = true;
                } else {
                    // Top-level menu: hide from screen
                    MainCanvas.instance.setDisplay((BaseComponent) null);
                    visible = false;
                }
            }
        } else {
            // Fully open — full height
            openHeight = targetInnerHeight;
        }

        // --- Position the menu relative to its anchor ---
        posX = x;
        posY = y;

        // If the panel ends left of the anchor, align its right edge with the anchor
        if (posX + targetInnerWidth < anchorX && anchorX > 0) {
            posX = anchorX - targetInnerWidth;
        }

        // If the panel ends above the anchor, move it down to sit just above the anchor
        int sepHeight = fontHeight + 3;
        if (posY + openHeight < anchorY && anchorY > 0) {
            // Keeps a gap of font height plus 3 pixels between the panel bottom and the anchor.
            posY = anchorY - sepHeight - openHeight;
        }

        // Clamp to screen bounds
        if (posX + targetInnerWidth > MainCanvas.instance.getWidth2()) {
            posX = 0;
        }
        if (posY < 0 || posY + openHeight > MainCanvas.instance.getHeight2()) {
            posY = 0;
        }

        // --- Expand the dirty region for efficient redraw ---
        if (state != 0 || dirty) {
            dirty = false;
            if (state == 2) {
                // Closing: include the area the panel covered before shrinking
                if (animStep == -1) {
                    clipRegion.include(posX, posY - targetInnerHeight, targetInnerWidth + 1,
                            openHeight + (targetInnerHeight * 2));
                } else if (parentMenu != null) {
                    clipRegion.include(posX, (posY - animStep), targetInnerWidth + 1,
                            (openHeight + animStep * 2) + 2);
                } else {
                    clipRegion.include(posX, (posY - animStep), targetInnerWidth + 1,
                            openHeight + animStep * 2);
                }
            } else {
                // Opening or open: include the menu panel
                clipRegion.include(posX, posY, targetInnerWidth + 1, openHeight + 4);
            }
        }

        return visible;
    }

    /**
     * Checks if this menu has any items to display.
     *
     * @return true if no items are visible
     */
    public final boolean allItemsHidden() {
        int visibleCount = 0;
        int total = 0;
        while (total < items.size()) {
            StyledText item = (StyledText) items.elementAt(total);
            if (item.selected) {
                visibleCount++;
            }
            total++;
        }
        if (visibleCount == total) {
            return true;  // All items hidden
        }
        return false;
    }

    /**
     * Finds the 0-based index of the selected item among visible items only.
     */
    private int visibleIndexOfSelection() {
        int visibleIdx = 0;
        int total = items.size();
        for (int i = 0; i < total; i++) {
            StyledText item = (StyledText) items.elementAt(i);
            if (!item.selected) {
                if (i == this.selectedIndex) {
                    return visibleIdx;
                }
                visibleIdx++;
            }
        }
        // Returns the visible count when the selection is hidden or out of range.
        return visibleIdx;
    }

    /**
     * Forces a repaint of the menu and clears all cached dimensions.
     */
    public final void invalidate() {
        this.dirty = true;
        refreshRequested = true;
        cachedWidth = -1;
        this.cachedHeight = -1;

        // Only top-level menus follow the screen size; sub-menu anchors are set when opened.
        if (parentMenu == null) {
            // Top-level menu: reset anchor to the screen size
            this.anchorX = MainCanvas.instance.getWidth2();
            this.anchorY = MainCanvas.instance.getHeight2();
            // Set max width to 4/5 of screen width
            maxWidth = (MainCanvas.instance.getWidth2() << 2) / 5;
        }
    }

    // MailScreen's names for the members above.
    public final void resetItem(int index) {
        unbindItemKey(index);
    }

    public final void selectItem(int index) {
        showItem(index);
    }
}
