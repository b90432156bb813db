package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scrollable list of components laid out in rows, with an optional scroll indicator.
 */
final public class ScrollableItemList extends BaseComponent {
	/** Direction toward we need to translate the offset (0 = none, 1 = up, 2 = down) */
	private int scrollDirection = 0;
	/** Scroll bar */
	private ScrollBar2 scrollIndicator;
	private int cachedContentHeight = -1;
	private boolean layoutDirty = false;
	/** Layout mode; in mode 2 the list scrolls freely by offset instead of following the selection */
	private byte layoutMode;
	/** Child components with their layout parameters */
	private Vector items = new Vector();
	private int selectedIndex = 0;
	/** Sum of the fixed heights of all items */
	private int totalItemHeight = 0;
	/** Vertical gap between rows */
	private int itemSpacing = 4;
	/** Width left for the item currently being laid out */
	private int itemWidth;
	/** Height left for the item currently being laid out */
	private int availableHeight;
	/** Reset the internal state of every component that is present in the list. */
	final public void reset2() {
		needsRepaint = true;
		int i = items.size();
		for (int a = 0; a < i; a++)
			((LayoutParams) items.elementAt(a)).parent.reset2();
	}
	
	/**
	 * Drops the cached content height so that it gets recomputed.
	 * The layout is marked dirty only when a scroll indicator is present.
	 */
	final public void invalidateContentHeight() {
		// The cached height is always dropped, and the methods that call computeContentHeight
		// recompute it. Only the scroll indicator needs the layout flag.
		cachedContentHeight = -1;
		if (scrollIndicator != null) {
			layoutDirty = true;
		}
	}
	/**
	 * Creates a new ScrollableItemList object.
	 */
	public ScrollableItemList(Widget owner, boolean anchor, boolean overlay, byte layoutMode, boolean needsRenderer) {
		this.parent = owner;
		this.anchorBottom = anchor;
		scrollbarOverlay = overlay;
		this.layoutMode = layoutMode;
		if (needsRenderer)
			scrollIndicator = new ScrollBar();
	}
	/**
	 * Returns true iff there are any items in the list.
	 */
	final public boolean hasItems() {
		if (items != null && items.size() > 0) return true;
		return false; 
	}
	/**
	 * Focuses the first selectable item in the list.
	 */
	final public void focusFirstSelectable() {
		// In mode 2 focusing moves the offset only and changes no focus. Otherwise the first item
		// with visible set gets the focus, all later visible items lose it, and the offset is
		// reset for a new layout.
		if (layoutMode == 2) {
			if (scrollOffset == 0) return;
			scrollOffset = 0;
			needsRepaint = true;
		} else {
			int count = items.size();
			if (count == 0) return;
			boolean cleared = false;
			for (int i = 0; i < count; i++) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				if (!lp.visible) continue;
				if (!cleared) {
					selectedIndex = i;
					lp.parent.setFocus(true);
					cleared = true;
				} else {
					lp.parent.setFocus(false);
				}
			}
			scrollOffset = -1;
			needsRepaint = true;
		}
	}
	/**
	 * Returns the number of items in the list.
	 */
	final public int getItemCount() {
		return items.size();
	}
	/**
	 * Returns true if the list is already at the bottom.
	 */
	final public boolean isAtBottom() {
		int count;
		if (layoutMode == 2) {
			// In mode 2 the bottom is reached when the offset reaches the maximum from
			// computeContentHeight.
			if (scrollOffset < computeContentHeight())
				return false;
		} else {
			count = items.size();
			if (count == 0) return true; 
			// In the other modes the list is at the bottom when no visible item follows the
			// selection.
			for (int i = count - 1, k = selectedIndex; i > k; i--)
				if (((LayoutParams) items.elementAt(i)).visible)
					return false;
		}
		return true;
	}
	/**
	 * Focuses the last selectable item in the list.
	 */
	final public void focusLastSelectable() {
		if (layoutMode == 2) {
			int cem = computeContentHeight();
			if (scrollOffset == cem) return;
			scrollOffset = cem;
			needsRepaint = true;
		} else {
			int count = items.size();
			if (count == 0) return;
			boolean cleared = false;
			for (int i = count - 1; i > 0; i--) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				if (!lp.visible) continue;
				if (!cleared) {
					selectedIndex = i;
					lp.parent.setFocus(true);
					cleared = true;
				} else {
					lp.parent.setFocus(false);
				}
			}
			invalidateContentHeight();
			scrollOffset = -1;
			needsRepaint = true;
		}
	}
	/**
	 * Returns the index of the currently selected component in the list.
	 */
	final public int getSelectedIndex() {
		return selectedIndex;	
	}
	/**
	 * Adds the component to this list with the specified parameters.
	 * The component becomes a child component and its attachChild method
	 * will be invoked.
	 * @see #addItem(Widget, boolean, boolean, int, int, int)
	 * 
	 * @param item the component
	 * @param selectable indicates if the item is focusable or not
	 * @param visible indicates initial visibility
	 * @param height ignored; the item is added with no fixed height
	 * @param width horizontal size
	 * @return the index of the newly added component
	 */
	final public int addItem(Widget item, boolean selectable, boolean visible, int height, int width) {
		return addItem(item, selectable, visible, 0, width, 0);
	}
	/**
	 * Adds the component to this list with the specified parameters.
	 * The component becomes a child component and its attachChild method
	 * will be invoked.
	 * 
	 * @param item the component
	 * @param selectable indicates if the item is focusable or not
	 * @param visible indicates initial visibility
	 * @param height vertical size
	 * @param width horizontal size
	 * @param alignment alignment of the component
	 * @return the index of the newly added component
	 */
	final public int addItem(Widget item, boolean selectable, boolean visible, int height, int width, int alignment) {
		return addItem(item, selectable, visible, height, width, alignment, false);
	}
	/**
	 * Adds the component to this list with the specified parameters.
	 * The component becomes a child component and its attachChild method
	 * will be invoked.
	 * 
	 * @param item the component
	 * @param selectable indicates if the item is focusable or not
	 * @param visible indicates initial visibility
	 * @param height vertical size
	 * @param width horizontal size
	 * @param alignment alignment of the component
	 * @param focusable indicates if the component can be manually focused by the user
	 * @return the index of the newly added component
	 */
	final public int addItem(Widget item, boolean selectable, boolean visible, int height, int width, int alignment, boolean focusable) {
		// A positive fixed height includes one itemSpacing. For example, 20 is stored as 24, and
		// totalItemHeight grows by the same amount.
		if (height > 0) height += itemSpacing;
		items.addElement(new LayoutParams(this, item, selectable, visible, height, width, alignment, focusable));
		totalItemHeight += height;
		item.attachChild(this);
		invalidateContentHeight();
		scrollOffset = -1;
		needsRepaint = true;
		// The returned index stays valid only until an item is inserted or removed before it.
		return items.size() - 1;
	}
	/**
	 * Inserts the component in this list with the specified parameters
	 * at specified index. The component becomes a child component and
	 * its attachChild method will be invoked.
	 * 
	 * @param index index at which to add this component
	 * @param item the component
	 * @param selectable indicates if the item is focusable or not
	 * @param visible iff the component needs to be visible initially
	 * @param height ignored; the item is inserted with no fixed height
	 * @param width horizontal size
	 * @param alignment alignment of the component
	 */
	final public void insertItem(int index, Widget item, boolean selectable, boolean visible, int height, int width, int alignment) {
		items.insertElementAt(new LayoutParams(this, item, selectable, visible, 0, width, alignment, false), index);
		totalItemHeight = totalItemHeight;
		item.attachChild(this);
		invalidateContentHeight();
		scrollOffset = -1;
		needsRepaint = true;
	}
	/**
	 * Removes the specified component from the list.
	 * 
	 * @param index the index of the component to be removed
	 */
	final public void removeItem(int index) {
		LayoutParams lp = (LayoutParams) items.elementAt(index); 
		totalItemHeight -= lp.width;
		items.removeElementAt(index);
		if (selectedIndex > 0 && selectedIndex >= items.size()) selectedIndex = items.size() - 1;
		invalidateContentHeight();
		scrollOffset = -1;
		needsRepaint = true;
	}
	/**
	 * Replaces the component at the specified index with
	 * another component.
	 * 
	 * @param index the index of the component to be replaced
	 * @param newItem the new component
	 */
	final public void replaceItem(int index, Widget newItem, boolean selectable, boolean visible, int height, int width, int alignment) {
		LayoutParams lp = (LayoutParams) items.elementAt(index);
		totalItemHeight -= lp.width;
		lp.parent.attachChild(null);
		items.setElementAt(new LayoutParams(this, newItem, true, visible, 0, 0, alignment, false), index);
		totalItemHeight = totalItemHeight;
		newItem.attachChild(this);
		if (scrollIndicator != null)
			layoutDirty = true;
		invalidateContentHeight();
		scrollOffset = -1;
		needsRepaint = true;
	}
	/**
	 * Returns the available inner height of this list.
	 */
	final public int getInnerHeight() {
		return getAvailableHeight();
	}

	/**
	 * Returns the available inner width of this list.
	 */
	final public int getInnerWidth() {
		return getAvailableWidth();
	}

	/**
	 * Returns the width available for a particular child component.
	 */
	final public int getPreferredWidth(Widget forcmp) {
		int sl = 0;
		if (scrollIndicator != null)
			sl = 5;
		// Five pixels are kept for the indicator, plus five more when the scroll bar is not drawn
		// over the content.
		return getAvailableWidth() - sl - ((scrollbarOverlay) ? 0 : 5);
	}

	/**
	 * Returns the height available for a particular child component.
	 */
	final public int getPreferredHeight(Widget forcmp) {
		return availableHeight;
	}

	/**
	 * Sets the starting point from which to display the list contents
	 */
	final public void setOffset(int offset) {
		// An explicit offset is honored only in mode 2. Other modes derive the offset from the
		// selection.
		if (layoutMode == 2) {
			scrollOffset = offset;
			needsRepaint = true;
		}
	}
	/**
	 * Set by computeContentHeight function and only reliable after
	 * it was invoked
	 */
	private int firstFocusableIndex = -1;
	private int lastFocusableIndex = -1;
	/**
	 * Handles a key: the selected item gets it first, then up and down
	 * move the selection. Returns true if the key was consumed.
	 */
	final public boolean handleKey(int keycode) {
		if (!enabled) return false;
		int ga = 0;
		try {
			ga = getGameAction(keycode);
		} catch (Exception e) {
		}
		int count = items.size();
		// The selected child gets the key first, and its own handling wins over moving the list
		// selection.
		if (selectedIndex < count && selectedIndex > -1) {
			LayoutParams lp = (LayoutParams) items.elementAt(selectedIndex);
			if (lp.parent.handleKey(keycode)) return true;
		}
		// Only negative key codes move the selection. Positive codes are left to the children and
		// to the left and right handling below.
		if (ga == Canvas.DOWN && keycode < 0) {
			scrollDirection = 2;
			int i = items.size();
			// At the last item the key is still consumed, so it does not pass to the owner. The
			// same applies to the first item when moving up.
			if (selectedIndex >= i - 1) return true;
			for (int k = selectedIndex + 1; k < i; k++) {
				LayoutParams lp = (LayoutParams) items.elementAt(k);
				if (!lp.visible) continue;
				if (selectedIndex > -1) {
					((LayoutParams) items.elementAt(selectedIndex)).parent.setFocus(false);
				}
				selectedIndex = k;
				layoutDirty = true;
				lp.parent.setFocus(true);
				return true;
			}
			return true;
		}
		if (ga == Canvas.UP && keycode < 0) {
			scrollDirection = 1;
			if (selectedIndex <= 0) return true;
			boolean b = false;
			// When the selected item is at least 60 pixels tall, pressing up first scrolls the
			// list through it. The selection moves only once the offset is no longer past th, the
			// end of the rows before the selection.
			if (((LayoutParams) items.elementAt(selectedIndex)).parent.getInnerHeight() < 60)
				b = false;
			else {
				// Tall items are scrolled through before the selection moves up
				int k = selectedIndex - 1;
				if (k > -1) {
					int offset = 0, th = 0, maxh = 0;
					boolean started = false;
					for (int i = 0; i <= k; i++) {
						LayoutParams lp = (LayoutParams) items.elementAt(i);
						int ch = lp.parent.getInnerHeight();
						// A row counts once any part of it lies below offset 0. From the first
						// such row on, th follows the end of each closed row.
						if (offset > 0 || offset + ch > 0) {
							started = true;
							th = offset + itemSpacing;
						}
						if (lp.enabled) {
							if (ch > maxh) {
								maxh = ch;
							}
							offset += maxh + itemSpacing;
							if (started) th += maxh + itemSpacing;
							maxh = 0;
						} else {
							if (maxh < ch)
								maxh = ch;
						}
					}
					b = scrollOffset > th;
				}
			}
			if (b) return true;
			int i = selectedIndex - 1;
			if (i > -1) {
				for (i = selectedIndex - 1; i > -1; i--) {
					LayoutParams lp = (LayoutParams) items.elementAt(i);
					if (!lp.visible) continue;
					((LayoutParams) items.elementAt(selectedIndex)).parent.setFocus(false);
					selectedIndex = i;
					layoutDirty = true;
					lp.parent.setFocus(true);
					return true;
				}
			}
			return true;
		}
		// Left and right go only to the first item whose bordered flag is set, whatever the
		// selection.
		if (ga == Canvas.LEFT || ga == Canvas.RIGHT) {
			for (int i = 0; i < count; i++) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				if (lp.bordered) return lp.parent.handleKey(keycode);
			}
		}
		return false;
	}
	/**
	 * Returns the list component with specified index.
	 */
	final public Widget getItem(int index) {
		return ((LayoutParams)items.elementAt(index)).parent;
	}
	/** Current offset from the top of the virtual list */
	public int scrollOffset = 0;
	public boolean needsRepaint = true;
	/**
	 * Returns the current offset in the list.
	 */
	final public int getOffset() {
		// When no scroll is pending and the offset is valid, the stored value is returned
		// unchanged. A negative offset, which the add, insert, remove and focus methods set as -1,
		// forces the layout path below to run again.
		if (scrollDirection == 0 && scrollOffset >= 0) return scrollOffset;
		if (layoutMode == 2) {
			int maxHeight = getAvailableHeight();
			// Free scrolling moves by one eighth of the viewport per key press. For example, a
			// viewport of 160 gives a step of 20, and the step is capped so the offset stays
			// between 0 and computeContentHeight().
			int step = maxHeight >> 3;
			if (scrollDirection == 1) {
				scrollOffset -= (scrollOffset > step) ? step : scrollOffset;
			} else if (scrollDirection == 2) {
				int cem = computeContentHeight();
				int diff = cem - scrollOffset;
				scrollOffset += (diff > step) ? step : diff;
			}
		} else {
			int h = 0, innerOffset = 0, tw = 0;
			int originalWidth = getAvailableWidth();
			availableHeight = getAvailableHeight();
			// When the first item or no item is selected, the list always shows from the top.
			if (selectedIndex <= 0) { scrollOffset = 0; scrollDirection = 0; return 0; }
			if (scrollDirection == 1) {
				int maxh = 0;
				int k = selectedIndex - ((selectedIndex > 0) ? 1 : 0);
				// Skip spacers above the selection
				for (int i = k; i >= 0; i--) {
					LayoutParams lp = (LayoutParams) items.elementAt(i);
					if (!(lp.parent instanceof Spacer)) {
						k = i;
						break;
					}
				}
				int count = k;
				// Adds up the rows above item k to find h, the offset at which the row just above
				// the selection starts.
				for (int i = 0; i < count; i++) {
					LayoutParams lp = (LayoutParams) items.elementAt(i);
					itemWidth = originalWidth - innerOffset;
					tw += lp.width;
					if (anchorBottom) {
						availableHeight = getAvailableHeight() - h - selectedIndex * itemSpacing - (totalItemHeight - tw);
					}
					int ch = lp.parent.getInnerHeight();
					if (lp.enabled) {
						innerOffset = 0;
						if (ch > maxh) {
							maxh = ch;
						}
						h += maxh + itemSpacing;
						maxh = 0;
					} else {
						innerOffset += lp.parent.getInnerWidth();
						if (ch > maxh)
							maxh = ch;
					}
				}
				// The target row is above the viewport. If the rows from k to the selection are
				// taller than the viewport, the view steps back a quarter screen at a time, but
				// not past h. Otherwise it jumps straight to h.
				if (h < scrollOffset) {
					int k2 = 0;
					for (int i = k; i <= selectedIndex; i++) {
						LayoutParams lp = (LayoutParams) items.elementAt(i);
						int ch = lp.parent.getInnerHeight();
						if (lp.enabled) {
							if (ch > maxh) {
								maxh = ch;
							}
							k2 += maxh + itemSpacing;
							maxh = 0;
						} else {
							lp.parent.getInnerWidth();
							if (ch > maxh)
								maxh = ch;
						}
					}
					if (k2 > availableHeight) {
						scrollOffset -= availableHeight >> 2;
						if (scrollOffset < h) scrollOffset = h;
					} else {
						scrollOffset = h;
					}
				} else {
					// The target row is already visible. The list still scrolls up in one-eighth
					// steps while the row lies before the first visible item, so leading items
					// that cannot be selected come into view.
					if (scrollOffset > 0 && k < firstFocusableIndex) {
						int step = availableHeight >> 3;
						scrollOffset -= (scrollOffset > step) ? step : scrollOffset;
					}
				}
			} else if (scrollDirection == 2) {
				// The running offset starts at minus the viewport height, so after the loop it is
				// the scroll offset at which the bottom of row k meets the bottom of the viewport.
				int offset = -availableHeight, maxh = 0;
				int count = items.size();
				int k = selectedIndex + ((selectedIndex < count - 1) ? 1 : 0);
				// Skip spacers below the selection
				for (int i = k; i < count; i++) {
					LayoutParams lp = (LayoutParams) items.elementAt(i);
					if (!(lp.parent instanceof Spacer)) {
						k = i;
						break;
					}
				}
				count = k;
				for (int i = 0; i <= count; i++) {
					LayoutParams lp = (LayoutParams) items.elementAt(i);
					itemWidth = originalWidth - innerOffset;
					tw += lp.width;
					if (anchorBottom) {
						availableHeight = getAvailableHeight() - offset - selectedIndex * itemSpacing - (totalItemHeight - tw);
					}
					int ch = lp.parent.getInnerHeight();
					if (lp.enabled) {
						innerOffset = 0;
						if (ch > maxh) {
							maxh = ch;
						}
						offset += maxh + itemSpacing;
						maxh = 0;
					} else {
						innerOffset += lp.parent.getInnerWidth();
						if (ch > maxh)
							maxh = ch;
					}
				}
				// The row is below the viewport. As with scrolling up, content taller than the
				// viewport is revealed a quarter screen at a time, capped at offset.
				if (offset > scrollOffset) {
					int k2 = 0;
					for (int i = selectedIndex; i <= count; i++) {
						LayoutParams lp = (LayoutParams) items.elementAt(i);
						int ch = lp.parent.getInnerHeight();
						if (lp.enabled) {
							if (ch > maxh) {
								maxh = ch;
							}
							k2 += maxh + itemSpacing;
							maxh = 0;
						} else {
							lp.parent.getInnerWidth();
							if (ch > maxh)
								maxh = ch;
						}
					}
					if (k2 > availableHeight) {
						scrollOffset += availableHeight >> 2;
						if (scrollOffset > offset) scrollOffset = offset;
					} else {
						scrollOffset = offset;
					}
				} else {
					// The row is already visible. The list keeps scrolling down in one-eighth
					// steps toward the end while k lies past the last visible item.
					count = computeContentHeight();
					int k2 = count - scrollOffset;
					if (k2 > 0 && k > lastFocusableIndex) {
						int step = availableHeight >> 3;
						scrollOffset += (k2 > step) ? step : k2;
					}
				}
			} else scrollOffset = 0;
		}
		// The pending direction is consumed, so the next call returns the cached offset unless
		// another key arrives.
		scrollDirection = 0;
		return scrollOffset;
	}
	/** Visible range markers */
	private int lastVisibleIndex, visibleRangeColor = -1;
	private boolean scrollbarOverlay = true;
	/**
	 * Sets the range of visible elements along with the color
	 * of visibility marker. Marker color <= 0 does not show
	 * the markers.
	 */
	final public void setVisibleRange(int color, int lastIndex) {
		visibleRangeColor = color;
		lastVisibleIndex = lastIndex;
	}
	/**
	 * Returns the current visibility range.
	 */
	final public int getVisibleCount() {
		// When no range was set this returns 1, because lastVisibleIndex starts at 0.
		return lastVisibleIndex + 1;
	}
	private boolean anchorBottom = false;
	private static int cachedBackHeight = -1;
	public static Image leftIndicatorImage;
	public static Image frameImage;
	private boolean drawFrame = true;
	public boolean drawSideCaps = true;
	public boolean autoFocus = false;
	private Image overlayImage = null;
	/** Whether the background is drawn from the shared back buffer */
	private boolean cacheEnabled = true;
	private static Image backBuffer = null;
	/**
	 * Paints this list at the current translation, restoring
	 * the clip afterwards.
	 */
	final public void paint(Graphics g) {
		int offset = getOffset();
		int h = 0, innerOffset = 0, tw = 0, w = -1;
		int originalWidth = getAvailableWidth();
		int maxHeight = getAvailableHeight();
		if (cacheEnabled) {
			itemWidth = originalWidth;
			if (!scrollbarOverlay && scrollIndicator != null) {
				itemWidth = originalWidth;
			}
			// The back buffer is static and shared by every instance. It is rebuilt only when it
			// is missing, or when the viewport height or width differs from the cached one. A
			// change of height also resets the main canvas.
			if (backBuffer == null || cachedBackHeight != maxHeight || itemWidth != backBuffer.getWidth()) {
				if (cachedBackHeight != maxHeight) {
					MainCanvas.instance.reset2();
				}
				cachedBackHeight = maxHeight;
				backBuffer = Image.createImage(itemWidth, maxHeight);
				Graphics backbuffGraphics = backBuffer.getGraphics();
				if (drawFrame) {
					backbuffGraphics.setColor(0x5994C4);
					backbuffGraphics.fillRect(0, 0, itemWidth, maxHeight);
					backbuffGraphics.setColor(0xFFFFFF);
					// The white fill inset by 2 pixels leaves the colored strip only along the
					// left and right edges.
					backbuffGraphics.fillRect(2, 0, itemWidth - 4, maxHeight);
					int fw = frameImage.getWidth();
					int fh = frameImage.getHeight();
					if (drawSideCaps) {
						backbuffGraphics.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_MIRROR_ROT90, 2, 0, Graphics.TOP | Graphics.LEFT);
						backbuffGraphics.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_MIRROR_ROT180, itemWidth - (fw + 2), 0, Graphics.TOP | Graphics.LEFT);
					}
					backbuffGraphics.drawRegion(frameImage, 0, 0, fw, fh, Sprite.TRANS_NONE, itemWidth - (fw + 2), maxHeight - fh, Graphics.TOP | Graphics.LEFT);
				}
				backbuffGraphics.drawImage(leftIndicatorImage, 2, maxHeight - leftIndicatorImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = backBuffer.getWidth() < g.getClipWidth() ? backBuffer.getWidth() : g.getClipWidth();
			int ch = backBuffer.getHeight() < g.getClipHeight() ? backBuffer.getHeight() : g.getClipHeight();
			if (cx < 0) cw = backBuffer.getWidth();
			if (cy < 0) ch = backBuffer.getHeight();
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		{
			g.setColor(0x000000);
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.setClip(0, 0, originalWidth, maxHeight);
			// Draw the marker
			int mn = ((visibleRangeColor > 0) ? getVisibilityMarkerY(offset) : 0);
			if (mn > 0 && visibleRangeColor > -1) {
				g.setColor(visibleRangeColor);
				g.fillRect(2, mn, getAvailableWidth() - 4 - ((scrollbarOverlay || scrollIndicator == null) ? 0 : 8), 2);
			}
			// Scan what is the widest row of plain items here
			int widest = 0;
			int lineWidth = 0;
			int count = items.size();
			// Labels, buttons and spacers are left out when measuring the widest row. Only the
			// remaining items decide where centered rows start.
			for (int i = 0; i < count; i++) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				if (lp.parent instanceof TextLabel || lp.parent instanceof IconLabel || lp.parent instanceof ActionButton || lp.parent instanceof Spacer)
					continue;
				lineWidth += lp.parent.getInnerWidth();
				if (lineWidth > widest) widest = lineWidth;
				if (lp.enabled) lineWidth = 0;
			}
			// Do normal cycle here
			int h2 = 0;
			for (int i = 0; i < count; i++) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				int ch2 = lp.parent.getInnerHeight();
				int hw = lp.parent.getInnerWidth();
				int screenY = h - offset;
				tw += lp.width;
				itemWidth = originalWidth - innerOffset - 4;
				if (!scrollbarOverlay && scrollIndicator != null) {
					itemWidth = originalWidth - innerOffset - 12;
				}
				// Each item is offered the space from its own top to the bottom of the viewport,
				// minus the fixed heights of the items after it.
				availableHeight = maxHeight - screenY - (totalItemHeight - tw);
				// Only items whose top or bottom edge falls below the top of the viewport are
				// painted. Items above it are skipped but still advance h.
				if (screenY > 0 || screenY + ch2 > 0) {
					int offx = 0;
					if (w == -1) {
						// Lookahead for the row occupied width
						int k2 = i, hbw = 0;
						int count2 = items.size();
						LayoutParams lp2;
						do {
							lp2 = (LayoutParams) items.elementAt(k2);
							hbw += hw;
						} while (++k2 < count2 && !lp2.enabled);
						lp = (LayoutParams) items.elementAt(i);
						w = hbw;
					}
					w -= hw;
					itemWidth -= w;
					offx = originalWidth - innerOffset - 4;
					// Now, use the alignment information, if present
					if (lp.align == 1) {
						offx = (!scrollbarOverlay && scrollIndicator != null) ? offx - 8 : offx;
						// Centered items are shifted so the widest row is centered. The left
						// offset stored in lp.height and a 4 pixel margin are then added on top.
						offx = (offx - widest) >> 1;
						offx += lp.height + 4;
						((BaseComponent) lp.parent).align = 1;
					} else offx = innerOffset + lp.height + 4;
					int offy = screenY;
					if (lp.parent instanceof TextLabel)
						offy += itemSpacing;
					g.translate(offx, offy);
					try {
						lp.parent.paint(g);
					} finally {
						g.translate(-offx, -offy);
					}
				}
				if (lp.enabled) {
					innerOffset = 0;
					if (ch2 > h2) {
						h2 = ch2;
					}
					h += h2 + itemSpacing;
					h2 = 0;
				} else {
					innerOffset += hw;
					if (ch2 > h2)
						h2 = ch2;
				}
				// Painting stops at the first item whose top lies below the viewport, and the
				// scroll bar is then drawn beside the content rather than over it.
				if (screenY > maxHeight) {
					scrollbarOverlay = false;
					break;
				}
			}
			if (scrollIndicator != null) {
				scrollIndicator.setTrackHeight(maxHeight);
				scrollIndicator.setRange(computeContentHeight());
				scrollIndicator.setOffset(offset);
				g.translate(originalWidth - scrollIndicator.getInnerWidth() - 4, 0);
				try {
					scrollIndicator.paint(g);
				} finally {
					g.translate(-(originalWidth - scrollIndicator.getInnerWidth() - 4), 0);
				}
			}
			// The caller's clip is restored, because the clip was narrowed to the list area above.
			g.setClip(cx, cy, cw, ch);
		}
	}
	/**
	 * Returns the vertical position of the marker drawn below the
	 * last item of the visible range, or 0 if there is none.
	 */
	private int getVisibilityMarkerY(int offset) {
		int markerY = 0;
		if (items != null) {
			int rowTop = 0, maxh = 0;
			boolean started = false;
			for (int i = 0; i <= lastVisibleIndex; i++) {
				LayoutParams lp = (LayoutParams) items.elementAt(i);
				int ch = lp.parent.getInnerHeight();
				// Walks the same row layout as paint. markerY ends just below the last row, up to
				// lastVisibleIndex, that is on screen.
				if (rowTop - offset > 0 || rowTop - offset + ch + itemSpacing > 0) {
					started = true;
					markerY = rowTop - offset + itemSpacing;
				}
				if (lp.enabled) {
					if (ch > maxh) {
						maxh = ch;
					}
					rowTop += maxh + itemSpacing;
					if (started) markerY += maxh + itemSpacing;
					maxh = 0;
				} else if (maxh < ch) {
					maxh = ch;
				}
			}
		}
		return markerY;
	}
	/** Offset at the last dirty area update */
	private int lastOffset = 0;
	/**
	 * Adds the dirty area of this list and of its visible child
	 * components to the rectangle.
	 * 
	 * @param rect dirty rectangle update
	 * @param x horizontal offset
	 * @param y vertical offset
	 * @return true iff the component UI was changed and it need to be repainted
	 */
	final public boolean handleTouch(Rect rect, int x, int y) {
		int offset = getOffset();
		int h = 0, innerOffset = 0, tw = 0;
		boolean changed = false;
		int w2 = -1;
		// The whole list area is marked dirty when the offset changed since the last call or a
		// repaint was requested. Each child still reports its own area below.
		if (lastOffset != offset || needsRepaint) {
			needsRepaint = false;
			lastOffset = offset;
			rect.include(x, y, getAvailableWidth(), getAvailableHeight());
			changed = true;
		}

		// Do normal cycle here
		int h2 = 0;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			LayoutParams lp = (LayoutParams) items.elementAt(i);
			int ch = lp.parent.getInnerHeight();
			int hw = lp.parent.getInnerWidth();
			tw += lp.width;
			itemWidth = getAvailableWidth() - innerOffset - 4;
			if (h - offset > getAvailableHeight())
				itemWidth = getAvailableWidth() - innerOffset - 8 - 4;
			availableHeight = getAvailableHeight() - (h - offset) - (totalItemHeight - tw);
			// Layout here must match paint, so the rectangles the children add line up with where
			// they are drawn.
			if (h - offset > 0 || (h - offset + ch > 0)) {
				int offx = 0;
				if (w2 == -1) {
					// Lookahead for the row occupied width
					int k2 = i, hbw = 0;
					int count2 = items.size();
					LayoutParams lp2;
					do {
						lp2 = (LayoutParams) items.elementAt(k2);
						hbw += hw;
					} while (++k2 < count2 && !lp2.enabled);
					lp = (LayoutParams) items.elementAt(i);
					w2 = hbw;
				}
				itemWidth -= w2 - hw;

				offx = innerOffset + lp.height + 4;
				// Let the child component add its own dirty area
				changed |= lp.parent.handleTouch(rect, x + offx, y + (h - offset));
			}
			if (lp.enabled) {
				innerOffset = 0;
				if (ch > h2) {
					h2 = ch;
				}
				h += h2 + itemSpacing;
				h2 = 0;
			} else {
				innerOffset += hw;
				if (ch > h2)
					h2 = ch;
			}
			// Like paint, the scan stops at the first row whose top is below the viewport.
			if (h - offset > getAvailableHeight()) {
				scrollbarOverlay = false;
				break;
			}
		}
		if (scrollIndicator != null && layoutDirty)
			layoutDirty = false;
		return changed;
	}
	/**
	 * Sums row heights the same way paint does: an item with enabled set closes its row and adds
	 * the tallest height seen in that row plus itemSpacing, while other items only raise that
	 * height. The total starts at minus the available height, so the result is the largest scroll
	 * offset, not the full height. For example, with a viewport of 100 and three closing rows of
	 * 40, the result is -100 + 3 * (40 + 4) = 32. It is clamped to 0 when everything fits, and
	 * cached until invalidateContentHeight runs.
	 */
	private int computeContentHeight() {
		if (cachedContentHeight > -1) return cachedContentHeight;
		int h = -getAvailableHeight();
		int h2 = 0;
		// The focusable range is rebuilt on every uncached pass, so firstFocusableIndex and
		// lastFocusableIndex read -1 until this has run at least once.
		firstFocusableIndex = -1;
		lastFocusableIndex = -1;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			LayoutParams lp = (LayoutParams) items.elementAt(i);
			if (lp.visible) {
				if (firstFocusableIndex == -1) {
					lastFocusableIndex = firstFocusableIndex = i;
				} else {
					if (i > lastFocusableIndex)
						lastFocusableIndex = i;
				}
			}
			int ch = lp.parent.getInnerHeight();
			if (lp.enabled) {
				if (ch > h2) {
					h2 = ch;
				}
				h += h2 + itemSpacing;
				h2 = 0;
			} else {
				if (ch > h2)
					h2 = ch;
			}
		}
		// A cached value of 0 is valid and is returned from the cache, because only -1 marks the
		// cache as empty.
		cachedContentHeight = h;
		if (cachedContentHeight < 0) cachedContentHeight = 0;
		return cachedContentHeight;
	}

	final public void invalidate() {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			LayoutParams lp = (LayoutParams) items.elementAt(i);
			lp.parent.invalidate();
			if (autoFocus && lp.parent instanceof TextInput) {
				TextInput input = (TextInput) lp.parent;
				input.stopEditing();
			}
		}
		invalidateContentHeight();
		// With autoFocus set, text inputs stop editing and the first visible item takes the focus
		// after every invalidate.
		if (autoFocus) focusFirstSelectable();
	}

	final public void setItemWidth(Widget item, int val) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			LayoutParams lp = (LayoutParams) items.elementAt(i);
			if (lp.parent == item) {
				// The value goes into the height field, which paint and handleTouch use as the
				// item's horizontal offset.
				lp.height = val;
				return;
			}
		}
	}

	final public void updateSliders(int sliderHeight) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			LayoutParams lp = (LayoutParams) items.elementAt(i);
			if (lp.parent instanceof IconLabel) {
				IconLabel ll = (IconLabel) lp.parent;
				ll.setFixedWidth(sliderHeight);
			}
		}
	}

	final public boolean isDirty() {
		// The selected index must be within range. An empty list makes elementAt throw.
		LayoutParams lp = (LayoutParams) items.elementAt(selectedIndex);
		if (lp.parent instanceof TextInput) {
			if (lp.parent.isDirty()) return true;
		}
		return false;
	}

	// MailScreen's names for the members above.
	/** Set by MailScreen on the mail view; the list keeps its own scrolling. */
	public boolean pageScroll;

	final public int add(Widget item, boolean selectable, boolean visible, int height, int width) {
		return addItem(item, selectable, visible, height, width);
	}

	final public int addHeader(Widget item, boolean selectable, boolean visible, int height, int width, int alignment, boolean bordered) {
		return addItem(item, selectable, visible, height, width, alignment, bordered);
	}

	final public void insert(int index, Widget item, boolean selectable, boolean visible, int height, int width, int alignment) {
		insertItem(index, item, selectable, visible, height, width, alignment);
	}

	final public void replace(int index, Widget item, boolean selectable, boolean visible, int height, int width, int alignment) {
		replaceItem(index, item, selectable, visible, height, width, alignment);
	}

	final public void remove(int index) {
		removeItem(index);
	}

	final public Widget get(int index) {
		return getItem(index);
	}

	final public void finishLayout() {
		focusFirstSelectable();
	}

	/** Marks the whole list for the next frame (MailScreen calls it after changing a row). */
	public void repaint() {
		needsRepaint = true;
		super.repaint();
	}

	final public void revalidate() {
		invalidateContentHeight();
	}

	final public void setSeparator(int color, int lastIndex) {
		setVisibleRange(color, lastIndex);
	}

	final public int getInsertIndex() {
		return getVisibleCount();
	}

	final public void setInset(Widget item, int inset) {
		setItemWidth(item, inset);
	}

	final public void setWidth(int width) {
		updateSliders(width);
	}
}
