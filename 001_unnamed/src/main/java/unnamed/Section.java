/*
 * Groups a vector of DisplayItem rows under an optional ListItem header that swaps between an
 * expanded and a collapsed icon. It tracks the focused row in focusIndex, where -1 means the
 * header. Key handling moves focus across visible rows through focusPrevious and focusNext, and it
 * reports moves and FIRE presses to an ItemEventListener. The total height is summed from the
 * header and the visible rows and kept in cachedHeight. Every method that changes rows, focus or
 * expansion sets it back to -1 so the next getInnerHeight recomputes it. paint draws everything
 * shifted up by scrollOffset, and getScrollOffsetOf and getFocusY give the positions a scrolling
 * container needs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Section extends BaseComponent {

	private String name = null;
	private Vector items = new Vector();
	private ByteIndex expandedIcon, collapsedIcon;
	private DisplayItem header;
	private boolean expanded = true;
	/**
	 * Index into items of the focused row, or -1 when the header holds focus (or nothing does, if
	 * there is no header).
	 */
	private int focusIndex = -1;
	private int scrollOffset = 0;
	/**
	 * A negative value marks the cached total height as stale.
	 */
	private int cachedHeight = -1;
	private int selectedCount = 0;
	private int totalCount = 0;
	private boolean showCount = true;
	private ItemEventListener listener;

	/**
	 * Icons are stored and a header is built only when hasHeader is set. The header starts with
	 * the expanded icon because expanded is initially true. With showCount on, its label is the
	 * name followed by the counts, so a name "A" gives "A (0/0)".
	 */
	public Section(final String name, final ByteIndex expandedIcon,
			final ByteIndex collapsedIcon, final boolean hasHeader,
			final ItemEventListener listener) {
		this.name = name;
		if (hasHeader) {
			this.expandedIcon = expandedIcon;
			this.collapsedIcon = collapsedIcon;
			if (expanded) {
				this.header = new ListItem(this.expandedIcon, false, 1);
			} else {
				this.header = new ListItem(this.collapsedIcon, false, 1);
			}
			if (showCount) {
				header.getEntries().addElement(
						name + " (" + selectedCount + "/" + totalCount + ")");
			} else {
				header.getEntries().addElement(name);
			}
			// Registers this section with the header in the same way addItem does for each row, so
			// the header can later identify itself as caller in getPreferredWidth.
			this.header.attachChild(this);
		}
		this.listener = listener;
	}

	/**
	 * setFocus(false) runs before focusIndex is cleared, so the child that held focus is the one
	 * unfocused.
	 */
	public final void resetFocus() {
		setFocus(false);
		focusIndex = -1;
		cachedHeight = -1;
	}

	public final void setExpanded(final boolean expanded) {
		this.expanded = expanded;
		if (header != null) {
			this.header.setIcon(this.expanded ? expandedIcon : collapsedIcon);
		}
		cachedHeight = -1;
	}

	/**
	 * Passes the flag to whichever child holds focus: the header for -1, otherwise the row at
	 * focusIndex. With no header and -1, only the section's own flag changes.
	 */
	public final void setFocus(final boolean focused) {
		this.focused = focused;
		if (focusIndex == -1 && header != null) {
			header.setFocus(focused);
		} else if (focusIndex >= 0) {
			((DisplayItem) items.elementAt(focusIndex)).setFocus(focused);
		}
	}

	public final void invalidate() {

	}

	public final DisplayItem getItemAt(final int index) {
		// -1 maps to the header, which is null when the section has none.
		if (index == -1) {
			return header;
		}
		return (DisplayItem) items.elementAt(index);
	}

	/**
	 * Filters rows by their own isExpanded flag and skips null entries. It returns null rather
	 * than an empty vector when no row qualifies.
	 */
	public final Vector getVisibleItems() {
		Vector visibleItems = new Vector();
		DisplayItem nextItem;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			nextItem = (DisplayItem) items.elementAt(i);
			if (nextItem != null && nextItem.isExpanded()) {
				visibleItems.addElement(nextItem);
			}
		}
		if (visibleItems.size() == 0) {
			visibleItems = null;
		}
		return visibleItems;
	}

	public final void focusLastItem() {
		if (-1 < focusIndex && focusIndex < items.size()) {
			((DisplayItem) items.elementAt(focusIndex)).setFocus(false);
		}
		// A collapsed section puts focus on -1, the header. When no row is visible,
		// findLastVisible still returns the last index, or -1 for an empty list.
		focusIndex = expanded ? findLastVisible() : -1;
		setFocus(true);
		cachedHeight = -1;
	}

	public final void focusFirstItem() {
		if (-1 < focusIndex && focusIndex < items.size()) {
			((DisplayItem) items.elementAt(focusIndex)).setFocus(false);
		}
		// With a header, the header takes focus. Without one, the first visible row takes it, or
		// -1 if there is none.
		focusIndex = header == null ? findFirstVisible() : -1;
		setFocus(true);
		cachedHeight = -1;
	}

	public final int getFirstHeight() {
		if (header != null) {
			return header.getInnerHeight();
		}
		final int first = findFirstVisible();
		if (first >= 0) {
			// If no item is visible findFirstVisible returns -1 and the height is 0.
			return ((DisplayItem) items.elementAt(first))
					.getInnerHeight();
		}
		return 0;
	}

	/**
	 * Uses the last row whether or not it is visible and whether or not the section is expanded.
	 * An empty list falls back to the header height, then to 0.
	 */
	public final int getLastHeight() {
		if (items.size() == 0) {
			if (header != null) {
				return header.getInnerHeight();
			}
			return 0;
		}
		return ((DisplayItem) items.lastElement()).getInnerHeight();
	}

	public final void setScrollOffset(final int offset) {
		scrollOffset = offset;
	}

	public final int removeItem(final DisplayItem item) {
		final int index = items.indexOf(item);
		if (index > -1) {
			removeElementAt(index);
		}
		cachedHeight = -1;
		return index;
	}

	public final void removeElementAt(final int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		items.removeElementAt(index);
		// When the removed row sat at or before focus, focus steps back to the previous visible
		// row or the header. Example: rows a,b,c with focus on c (2). Removing b leaves focusIndex
		// at 2, and focusPrevious finds c at index 1, so focus stays on c.
		if (focusIndex >= index && !focusPrevious() && items.size() == 0) {
			focusIndex = -1;
		}
		cachedHeight = -1;
	}

	public final void insertItem(final int index, final DisplayItem item) {
		if (index >= items.size()) {
			items.addElement(item);
		} else {
			items.insertElementAt(item, index);
			// An insertion at or before the focused row pushes that row down one place, and
			// focusNext moves focusIndex forward so it follows the row. Appends at or past the end
			// never touch focus.
			if (focused && focusIndex >= index) {
				focusNext();
			}
		}
		item.attachChild(this);
		cachedHeight = -1;
	}

	public final void moveItem(final int from, final int to) {
		if (to == from) {
			return;
		}
		DisplayItem source = (DisplayItem) items.elementAt(from);
		items.removeElementAt(from);
		if (to >= items.size()) {
			items.addElement(source);
		} else {
			items.insertElementAt(source, to);
		}
		// Clamped to the last index because a `to` past the end appends instead of inserting.
		final int dest = Math.min(to, items.size() - 1);
		// Rows between from and dest shift one place toward from, so a focused row in that range
		// is followed by stepping focus back or forward. Example: rows a..e, focus on c (2), move
		// 0 to 3. c now sits at 1, and focusPrevious lands there.
		if (focused) {
			if (focusIndex == from) {
				focusIndex = dest;
			} else if (from < focusIndex
					&& focusIndex <= dest) {
				focusPrevious();
			} else if (dest <= focusIndex
					&& focusIndex < from) {
				focusNext();
			}
		}
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final int size() {
		// A collapsed section counts as one entry, whether or not a header exists.
		if (expanded) {
			return items.size();
		}
		return 1;
	}

	public final void clearItems() {
		items.removeAllElements();
		focusIndex = -1;
		cachedHeight = -1;
	}

	public final void addItem(final DisplayItem item) {
		item.attachChild(this);
		items.addElement(item);
		cachedHeight = -1;
	}

	public final int getPreferredWidth(final Widget caller) {
		// The header gets the full width. Rows are narrowed by the expanded icon's frame width
		// plus 2 pixels, or by 2 pixels when there is no icon.
		if (caller == header) {
			return getAvailableWidth();
		}
		if (expandedIcon != null) {
			return getAvailableWidth()
					- SpriteRegistry.getFrameWidth(expandedIcon.code) - 2;
		}
		return getAvailableWidth() - 2;
	}

	public final int getPreferredHeight(final Widget caller) {
		return caller.getInnerHeight();
	}

	public final int getInnerWidth() {
		return getAvailableWidth();
	}

	public final int getInnerHeight() {
		if (cachedHeight >= 0) {
			return cachedHeight;
		}
		int result = 0;
		if (header != null) {
			// Focus flags are set before each height is read, so the cached sum reflects the
			// current focus state.
			header.setFocus(focused && focusIndex == -1);
			result += header.getInnerHeight();
		}
		// A collapsed section counts only the header, and invisible rows add nothing.
		if (expanded) {
			DisplayItem item;
			for (int i = 0, size = items.size(); i < size; i++) {
				item = (DisplayItem) items.elementAt(i);
				if (item.isVisible()) {
					item.setFocus(focused && focusIndex == i);
					result += item.getInnerHeight();
				}
			}
		}
		cachedHeight = result;
		return cachedHeight;
	}

	public final void paint(final Graphics g) {
		final int height = getAvailableHeight();
		int offsetX = 0, nextY = 0;
		if (expandedIcon != null) {
			// Rows are indented by half the expanded icon's frame width.
			offsetX = SpriteRegistry.getFrameWidth(expandedIcon.code) >> 1;
		}
		if (header != null) {
			header.setFocus(focused && focusIndex == -1);
			final int h = header.getInnerHeight();
			// The header is drawn only while scrollOffset is below its height, shifted up by that
			// offset. The finally block undoes the translate even if painting throws.
			if (scrollOffset <= 0) {
				header.paint(g);
			} else if (scrollOffset < h) {
				g.translate(0, -scrollOffset);
				try {
					header.paint(g);
				} finally {
					g.translate(0, scrollOffset);
				}
			}
			nextY += h;
		}
		if (!expanded) {
			return;
		}
		g.translate(offsetX, 0);
		try {
			int itemHeight;
			DisplayItem nextItem;
			for (int i = 0, size = items.size(); i < size; i++) {
				nextItem = (DisplayItem) items.elementAt(i);
				if (nextItem.isVisible()) {
					nextItem.setFocus(focused && focusIndex == i);
					itemHeight = nextItem.getInnerHeight();
					// A row is drawn while its bottom lies below scrollOffset, with its top placed
					// at nextY - scrollOffset. Example: offset 30, header 20, a 15-high row at
					// nextY 20 is drawn at y -10, so only its lower 5 pixels show.
					if (scrollOffset <= nextY
							|| scrollOffset < nextY + itemHeight) {
						g.translate(0, nextY - scrollOffset);
						try {
							nextItem.paint(g);
						} finally {
							g.translate(0, -(nextY - scrollOffset));
						}
					}
					// stop once the rest lies below the visible area
					if (scrollOffset <= nextY - height) {
						return;
					}
					nextY += itemHeight;
				}
			}
		} finally {
			g.translate(-offsetX, 0);
		}
	}

	public final boolean handleKey(final int keyCode) {
		if (!enabled) {
			return false;
		}
		boolean result = false;
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			// Moving from the first visible row up to the header changes which child is focused,
			// so the cached height is dropped.
			if (header != null && expanded && focusIndex == findFirstVisible()) {
				cachedHeight = -1;
			}
			// onProgress fires after every UP press, whether or not focus moved, and gets -1 when
			// the header is focused.
			result = focusPrevious();
			if (listener != null) {
				listener.onProgress(name, focusIndex);
			}
			break;
		case Canvas.DOWN:
			if (header != null && expanded && focusIndex == -1) {
				cachedHeight = -1;
			}
			// A collapsed section never moves focus down, so result stays false and the caller can
			// handle the key.
			result = expanded && focusNext();
			if (listener != null) {
				// onFailure receives the new or unchanged focus index after every DOWN press.
				listener.onFailure(name, focusIndex);
			}
			break;
		case Canvas.FIRE:
			// FIRE on the header toggles expansion and reports the section through onEvent. FIRE
			// on a row hands that row to onSessionEvent.
			if (focusIndex == -1) {
				setExpanded(!expanded);
				result = true;
				if (header != null) {
					header.setFocus(true);
				}
				if (listener != null) {
					listener.onEvent(this);
				}
			} else if (listener != null) {
				listener.onSessionEvent((DisplayItem) items
						.elementAt(focusIndex));
			}
			break;
		}
		return result;
	}

	/**
	 * Scans upward for the nearest visible row and falls back to the header if none is found. It
	 * returns false only when neither exists, leaving focusIndex unchanged. The bounds check on
	 * the old index covers calls made after a removal left focusIndex past the end.
	 */
	private boolean focusPrevious() {
		DisplayItem nextItem;
		for (int i = this.focusIndex - 1; i >= 0; i--) {
			nextItem = (DisplayItem) items.elementAt(i);
			if (nextItem.isVisible()) {
				if (this.focusIndex >= 0 && this.focusIndex < items.size()) {
					((DisplayItem) items.elementAt(this.focusIndex))
							.setFocus(false);
				}
				this.focusIndex = i;
				nextItem.setFocus(true);
				return true;
			}
		}
		if (header != null) {
			if (focusIndex >= 0 && focusIndex < items.size()) {
				((DisplayItem) items.elementAt(focusIndex)).setFocus(false);
			}
			focusIndex = -1;
			header.setFocus(true);
			return true;
		}
		return false;
	}

	/**
	 * Scans downward only and never returns to the header. It returns false, with focus unchanged,
	 * when no visible row follows.
	 */
	private boolean focusNext() {
		DisplayItem nextItem;
		for (int i = this.focusIndex + 1, size = items.size(); i < size; i++) {
			nextItem = (DisplayItem) items.elementAt(i);
			if (nextItem.isVisible()) {
				if (this.focusIndex >= 0) {
					((DisplayItem) items.elementAt(this.focusIndex))
							.setFocus(false);
				} else if (header != null) {
					header.setFocus(false);
				}
				this.focusIndex = i;
				nextItem.setFocus(true);
				return true;
			}
		}
		return false;
	}

	private int findFirstVisible() {
		for (int i = 0, size = items.size(); i < size; i++) {
			if (((DisplayItem) items.elementAt(i)).isVisible()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Falls back to the last index, not -1, when no row is visible. For an empty list that index
	 * is -1.
	 */
	private int findLastVisible() {
		final int last = items.size() - 1;
		for (int i = last; i >= 0; i--) {
			if (((DisplayItem) items.elementAt(i)).isVisible()) {
				return i;
			}
		}
		return last;
	}

	/**
	 * Rebuilds the header label from the name and the stored counts. Example: name "A" with 2 of 5
	 * gives "A (2/5)".
	 */
	public final void setShowCount(final boolean showCount) {
		this.showCount = showCount;
		if (header != null) {
			header.getEntries().removeAllElements();

			if (this.showCount) {
				header.getEntries().addElement(
						name + " (" + selectedCount + "/" + totalCount + ")");
			} else {
				header.getEntries().addElement(name);
			}
		}

	}

	/**
	 * Returns 0 while focus is on the header or the first visible row, and returns the header
	 * height while focus is on the visible row after that. Further down, it adds rows as the loop
	 * below does.
	 */
	public final int getScrollOffsetOf() {
		if (items.size() == 0) {
			return 0;
		}
		int firstVisible = findFirstVisible();
		if (!expanded || this.focusIndex <= firstVisible) {
			return 0;
		}
		int scrollOff = header != null ? header.getInnerHeight() : 0;
		if (this.focusIndex <= nextVisibleIndex(firstVisible)) {
			return scrollOff;
		}
		// sum the heights of visible items above the focused one, skipping the two nearest
		int check = 2;
		DisplayItem nextItem;
		// Example: header 20, rows 10 high, focus on row 4. Rows 4 and 3 are skipped and rows 2..0
		// add 30, giving 50.
		for (int i = this.focusIndex; i >= 0; i--) {
			nextItem = (DisplayItem) items.elementAt(i);
			if (nextItem.isVisible()) {
				if (check == 0) {
					scrollOff += nextItem.getInnerHeight();
				} else {
					check--;
				}
			}
		}
		return scrollOff;
	}

	/**
	 * Sums the header height and the visible row heights up to and including the visible row after
	 * focus. Example: header 20, rows 10 high, focus 1 gives rows 0..2, so the result is 50. An
	 * empty list gives 0 even with a header.
	 */
	public final int getFocusY() {
		if (items.size() == 0) {
			return 0;
		}
		int nextY = header != null ? header.getInnerHeight() : 0;
		if (expanded) {
			DisplayItem nextItem;
			for (int i = 0, next = nextVisibleIndex(this.focusIndex); i <= next; i++) {
				nextItem = (DisplayItem) items.elementAt(i);
				if (nextItem.isVisible()) {
					nextY += nextItem.getInnerHeight();
				}
			}
		}
		return nextY;
	}

	/**
	 * Returns current itself when no later row is visible.
	 */
	private int nextVisibleIndex(int current) {
		int result = current, size = items.size();
		for (int i = current + 1; i < size; i++) {
			if (((DisplayItem) items.elementAt(i)).isVisible()) {
				result = i;
				break;
			}
		}
		return result;
	}

	public final boolean isHeaderFocused() {
		return (focusIndex == -1) ? true : false;
	}

	/**
	 * When expanded, compares focus with findLastVisible, which is -1 for an empty list, so the
	 * header then counts as last.
	 */
	public final boolean isLastFocused() {
		if (expanded) {
			return (focusIndex == findLastVisible()) ? true : false;
		} else {
			return (focusIndex == -1) ? true : false;
		}
	}

	/**
	 * The count is stored only when a header exists. The label becomes a CharArrayPair of the name
	 * and the bracketed counts.
	 */
	public final void setSelectedCount(final int selected) {
		if (header != null) {
			selectedCount = selected;
			header.getEntries().removeAllElements();
			if (showCount) {
				CharArrayPair buffer = new CharArrayPair(name,
						" (" + selectedCount + "/" + totalCount + ")");
				header.getEntries().addElement(buffer);
			} else {
				header.getEntries().addElement(name);
			}
		}
	}

	/**
	 * showSelected decides whether the selected count appears. Example: total 5 and selected 2
	 * give " (2/5)", or " (5)" without it.
	 */
	public final void setTotalCount(final int total, final boolean showSelected) {
		if (header != null) {
			totalCount = total;
			header.getEntries().removeAllElements();
			if (showCount) {
				String count = (showSelected ? (selectedCount + "/") : "")
						+ totalCount;
				header.getEntries().addElement(
						new CharArrayPair(name, " (" + count + ")"));
			} else {
				header.getEntries().addElement(name);
			}
		}
	}

	public final int getSelectedIndex() {
		return focusIndex;
	}

	/**
	 * Stops at the first row whose updateState returns true, so later rows are not called.
	 */
	public final boolean containsText(final boolean isCaseSensitive,
			final String text) {
		for (int i = 0, size = items.size(); i < size; i++) {
			if (((DisplayItem) items.elementAt(i)).updateState(isCaseSensitive,
					text)) {
				return true;
			}
		}
		return false;
	}

	public final void deselectAll() {
		for (int i = 0, size = items.size(); i < size; i++) {
			((DisplayItem) items.elementAt(i)).setSelected(false);
		}
	}

	public final DisplayItem getItemAtIndex(final int index) {
		return (DisplayItem) items.elementAt(index);
	}

	/** The list that holds this section is also its parent: items take their width from it. */
	public final void setEventListener(final ItemEventListener listener) {
		this.listener = listener;
		attachChild((Widget) listener);
	}
}
