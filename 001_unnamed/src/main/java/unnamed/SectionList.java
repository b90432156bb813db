package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds named Section sections in sectionNames order. selectedIndex is the focused section
 * and is -1 when none is focused. scrollRange set to -1 means the value must be recomputed, and
 * scrollY set to -1 forces getScrollY to recalculate.
 */
public final class SectionList extends BaseComponent implements ItemEventListener
{
	private int				scrollDirection	= 0;

	public ByteIndex		headerSource;

	public ByteIndex		footerSource;

	private Hashtable		sections		= new Hashtable();

	private Vector			sectionNames	= new Vector();

	private ScrollBar2		scrollBar;

	private int				scrollRange		= -1;

	private int				scrollY			= 0;

	private int				selectedIndex	= -1;

	private ActionCallback	listener		= null;

	private int				renderedHeight	= 0;

	private boolean			dirty			= false;

	public boolean			visible			= true;

	private static boolean	showFocus		= false;

	/**
	 * Creates a new SectionList with the specified parameters.
	 * @param headerSource a RGB source of byte data.
	 * @param footerSource a RGB source of byte data.
	 * @param visible unused.
	 */
	public SectionList(ByteIndex headerSource, ByteIndex footerSource, boolean visible)
	{
		this.headerSource = headerSource;
		this.footerSource = footerSource;
		scrollBar = new ScrollBar();
	}

	/**
	 * Moves the focus of the current section to its first item.
	 */
	public final void activateSelected()
	{
		if (selectedIndex == -1) return;
		final Section section = (Section) sections.get(sectionNames.elementAt(selectedIndex));

		if (section != null)
		{
			section.focusFirstItem();
		}
	}

	/**
	 * Removes an item from the specified section.
	 * @param sectionName The name of the section from which the item should be
	 * removed.
	 * @param index The index of the item within the section.
	 */
	public final void removeItem(String sectionName, int index)
	{
		final Section section = (Section) sections.get(sectionName);
		if (section != null)
		{
			section.removeElementAt(index);
		}

		// If the item was removed at or above the selected section and the
		// section is expanded, scroll upwards.
		if (section != null && selectedIndex >= sectionNames.indexOf(sectionName) && section.isExpanded())
		{
			scrollDirection = -1;
			scrollY = -1;
		}
		scrollRange = -1;
		dirty = true;
	}

	/**
	 * Sets the listener for this list.
	 * @param listener
	 */
	public final void setListener(ActionCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * Inserts a new section in alphabetical order of the names; a section with an
	 * empty name is always placed at the end.
	 * @param name The key for the new section.  This value is used for internal book-keeping.
	 * @param title The label for the new section.
	 * @param expanded A flag indicating whether or not the section should be expanded.
	 * @param rtl unused.
	 * @param memberCount unused.
	 * @param active unused.
	 */
	public final void insertSection(String name, String title, boolean expanded, boolean rtl, int memberCount,
			boolean active)
	{

		final Section section = new Section(title, headerSource, footerSource, true, this);
		section.setShowCount(true);
		int index = 0;
		synchronized (sectionNames)
		{
			final int size = sectionNames.size();
			String compSection;
			// New names are compared case-insensitively. The index becomes one past the last
			// existing name that sorts lower, skipping empty-named sections. For example,
			// inserting "b" into [a, c] gives index 1.
			for (int i = 0; i < size; i++)
			{
				compSection = (String) sectionNames.elementAt(i);
				// A section with an empty name goes to the end
				if (name.equals(""))
				{
					index = sectionNames.size();
					break;
				}
				else if (name.toLowerCase().compareTo(compSection.toLowerCase()) > 0 && !compSection.equals(""))
				{
					index = i + 1;
				}
			}
		}

		// If the new section goes at or above the selected one, shift the
		// selection down and change to a scroll direction of down.
		if (index <= selectedIndex)
		{
			selectedIndex++;
			scrollDirection = 1;
			scrollY = -1;
		}

		section.setExpanded(expanded);

		if (index >= sectionNames.size())
		{
			sectionNames.addElement(name);
		}
		else
		{
			sectionNames.insertElementAt(name, index);
		}

		section.setEventListener(this);
		sections.put(name, section);

		// The first section added becomes the selected one and takes focus.
		if (sectionNames.size() == 1)
		{
			selectedIndex = 0;
			section.focusFirstItem();
		}

		scrollRange = -1;
		dirty = true;
	}

	/**
	 * Adds a new section to the end of the list.
	 * @param name The key for the new section.  This value is used for internal book-keeping.
	 * @param title The label for the new section.
	 * @param expanded A flag indicating whether or not the section should be expanded.
	 */
	public final void addSection(String name, String title, boolean expanded)
	{
		final Section section = new Section(title, headerSource, footerSource, expanded, this);
		section.setEventListener(this);
		section.setShowCount(visible);
		sectionNames.addElement(name);
		sections.put(name, section);
		if (sectionNames.size() == 1)
		{
			selectedIndex = 0;
			section.focusFirstItem();
		}

		scrollRange = -1;
		dirty = true;
	}

	public final boolean hasSection(String sectionName)
	{
		return sections.containsKey(sectionName);
	}

	/**
	 * Adds an item to the specified section.
	 * @param sectionName The name of the section to which the item should be added.
	 * @param displayItem The item to add to the section.
	 */
	public final void addItemTo(String sectionName, DisplayItem displayItem)
	{
		final Section section = (Section) sections.get(sectionName);
		section.addItem(displayItem);
		scrollRange = -1;
		dirty = true;
	}

	public final void insertItem(int orderIndex, String sectionName, DisplayItem displayItem)
	{
		final Section section = (Section) sections.get(sectionName);
		section.insertItem(orderIndex, displayItem);
		if (selectedIndex == -1)
		{
			selectedIndex = 0;
			section.focusFirstItem();
		}
		if (selectedIndex >= sectionNames.indexOf(sectionName) && section.isExpanded())
		{
			scrollDirection = 1;
			scrollY = -1;
		}
		scrollRange = -1;
		dirty = true;
	}

	public final void setSectionRange(int fromIndex, int length, String sectionName)
	{
		final Section section = (Section) sections.get(sectionName);
		section.moveItem(fromIndex, length);
		if (selectedIndex == -1)
		{
			selectedIndex = 0;
			section.focusFirstItem();
		}
		if (selectedIndex >= sectionNames.indexOf(sectionName) && section.isExpanded())
		{
			scrollDirection = 1;
			scrollY = -1;
		}
		scrollRange = -1;
		dirty = true;
	}

	public final int sectionSize(String sectionName)
	{
		final Section section = (Section) sections.get(sectionName);
		return section.size();
	}

	public final void clearSections()
	{
		final Enumeration sectionEnum = sections.elements();
		while (sectionEnum.hasMoreElements())
		{
			final Section section = (Section) sectionEnum.nextElement();
			section.clearItems();
		}
		sections.clear();
		sectionNames.removeAllElements();
		selectedIndex = -1;

		renderedHeight = 0;
		scrollDirection = -1;
		scrollRange = -1;
		scrollY = -1;
		dirty = true;
	}

	public final int findItemIndex(String sectionName, DisplayItem displayItem)
	{
		int index = -1;
		final Section section = (Section) sections.get(sectionName);
		if (section != null)
		{
			// The item is removed from its section, and the index it had is returned. That index
			// is -1 when the section does not exist.
			index = section.removeItem(displayItem);
		}

		// If the item was removed at or above the selected section and the
		// section is expanded, scroll upwards.
		if (section != null && selectedIndex >= sectionNames.indexOf(sectionName) && section.isExpanded())
		{
			scrollDirection = -1;
			scrollY = -1;
		}

		scrollRange = -1;
		dirty = true;

		return index;
	}

	public final int getPreferredHeight(Widget c)
	{
		if (c == scrollBar)
		{
			return getAvailableHeight();
		}
		else
		{
			// While scrollY is less than renderedHeight, the height is reduced by the part already
			// drawn beyond the scroll offset.
			if (scrollY < renderedHeight)
			{
				return getAvailableHeight() - renderedHeight + scrollY;
			}
			else
			{
				return getAvailableHeight();
			}
		}
	}

	public final int getPreferredWidth(Widget c)
	{
		return getAvailableWidth();
	}

	public final int getInnerWidth()
	{
		return getAvailableWidth();
	}

	public final int getInnerHeight()
	{
		return getAvailableHeight();
	}

	public final void paint(Graphics g)
	{
		final int width = getAvailableWidth();
		final int height = getAvailableHeight();

		int count;
		if ((count = sections.size()) == 0)
		{
			return;
		}

		g.setClip(0, 0, width, height);
		// reset the rendered height count.
		renderedHeight = 0;

		// Now we need to figure out what scrollY should be.  Unless a key event
		// occurs, scrollY retains it's previous value.  If a key event did occur
		// then scrollDirection was set.  If scrollDirection is -1 we need to
		// handle the up key and if it is 1 we need to handle the down key.
		final int scrollY = getScrollY();

		// Now we can iterate through and draw all the sections
		// making sure to break when the bottom of the scroll area is reached.
		Section s;
		boolean focus;
		int scrollOffset;

		// Drawing stops once the next section would start below the visible height. renderedHeight
		// then counts only the sections that were drawn.
		for (int i = 0; i < count && renderedHeight - scrollY < height; i++)
		{
			s = (Section) sections.get(sectionNames.elementAt(i));

			focus = this.selectedIndex == i;
			s.setFocus(focus);

			final int sectionHeight = s.getInnerHeight();
			// A section that starts above the viewport is shifted with its own scroll offset. The
			// sections below it are translated down instead, and the translation is undone in
			// finally even if paint throws.
			if (renderedHeight < scrollY)
			{
				// I.e. the section that is displayed at the top of the screen.
				scrollOffset = scrollY - renderedHeight;
				s.setScrollOffset(scrollOffset);
				s.paint(g);
			}
			else
			{
				s.setScrollOffset(0);
				g.translate(0, renderedHeight - scrollY);
				try
				{
					s.paint(g);
				}
				finally
				{
					g.translate(0, -(renderedHeight - scrollY));
				}
			}
			renderedHeight += sectionHeight;
		}

		if (null != scrollBar)
		{
			// Draw the scrollbar.
			scrollBar.setTrackHeight(height);
			scrollBar.setRange(getScrollRange());
			scrollBar.setOffset(scrollY);
			final int scrollX = width - scrollBar.getWidth() - 3;
			g.translate(scrollX, 0);
			try
			{
				scrollBar.paint(g);
			}
			finally
			{
				g.translate(-scrollX, 0);
			}
		}
	}

	public final boolean handleKey(int keyCode)
	{
		boolean repaint = false;

		if (!enabled || sections.size() == 0)
		{
			return false;
		}

		// This assumes selectedIndex is valid whenever sections is non-empty. A value of -1 here
		// would throw.
		Section section = (Section) sections.get(sectionNames.elementAt(selectedIndex));

		boolean callListener = false;
		boolean disallowRepaint = false;
		// Now convert to get the correct key code.
		final int actionCode = getGameAction(keyCode);
		// only negative key codes are handled
		if (keyCode < 0)
		{
			switch(actionCode)
			{
				case Canvas.UP:
					scrollDirection = -1;
					callListener = true;
					// If the header of the current section is focused,
					// activate the previous section if it exists.
					if (selectedIndex > 0 && section.isHeaderFocused())
					{
						section.resetFocus();
						final Section previousSection = (Section) sections.get(sectionNames
								.elementAt(--selectedIndex));
						previousSection.focusLastItem();
					}
					else if (!section.isHeaderFocused())
					{
						// Else allow the current section to move focus up
						section.handleKey(keyCode);
					}
					else
					{
						disallowRepaint = true;
						callListener = false;
					}
					scrollRange = -1;
					repaint = true;

					break;
				case Canvas.DOWN:
					scrollDirection = 1;
					callListener = true;
					// DOWN moves into the next section when the current one is collapsed or
					// already on its last item. Otherwise the section moves its own focus down.
					if (selectedIndex < sectionNames.size() - 1 && (!section.isExpanded() || section.isLastFocused()))
					{
						section.resetFocus();
						section = (Section) sections.get(sectionNames.elementAt(++selectedIndex));
						section.focusFirstItem();
					}
					else if (!section.isLastFocused())
					{
						// Let the section move its focus down
						// if it is not on its last item.
						section.handleKey(keyCode);
					}
					scrollRange = -1;
					repaint = true;

					break;
				case Canvas.FIRE:
					// Allow the current section to do it's own processing.
					if (section.handleKey(keyCode))
					{
						if (section.isExpanded())
						{
							scrollDirection = 1;
						}
						else
						{
							scrollDirection = -1;
						}
					}
					// Activate the displayItem
					final Object d = getSelectedItem();
					if (d instanceof DisplayItem)
					{
						((DisplayItem) d).handleKey(keyCode);
					}
					scrollRange = -1;
					repaint = true;

					break;
				default:
					break;
			}
		}

		if (listener != null && callListener)
		{
			sectionNames.elementAt(selectedIndex);
			listener.onComplete();
		}

		if (disallowRepaint)
		{
			repaint = false;
		}

		dirty = repaint;

		return repaint;
	}

	public final void activateItem()
	{
		Object item;
		if ((item = getSelectedItem()) instanceof DisplayItem) ((DisplayItem) item).toggle();
	}

	public final Object getSelectedItem()
	{
		if (selectedIndex == -1) return null;
		final Section s = (Section) sections.get(sectionNames.elementAt(selectedIndex));
		// A selection index equal to size means the selection is past the last item, and
		// Integer(-1) stands for it instead of an item.
		if (s.getSelectedIndex() == s.size()) // selection is past the last item
		{
			return new Integer(-1);
		}
		return s.getItemAt(s.getSelectedIndex());
	}

	public final Vector getSelectedItems()
	{
		if (selectedIndex == -1) return null;
		final Section s = (Section) sections.get(sectionNames.elementAt(selectedIndex));
		return s.getVisibleItems();
	}

	public final boolean handleTouch(Rect rect, int x, int y)
	{
		// Reports the area only once per change. Calling it clears dirty, so a second call returns
		// false until the list changes again.
		if (!dirty) return false;
		dirty = false;
		rect.include(x, y, getAvailableWidth(), getAvailableHeight());
		return true;
	}

	/**
	 * Gets the scroll range.
	 * @return the scroll range.
	 */
	private int getScrollRange()
	{
		// The result is cached until something resets it to -1. It equals the total section height
		// minus the viewport, clamped at 0. For example, sections of 300 in a 200 view give 100.
		// The cached field itself may keep a negative value, which causes it to be recomputed.
		if (scrollRange >= 0) return scrollRange;
		scrollRange = -getAvailableHeight();

		final Enumeration sectionEnum = sections.elements();
		while (sectionEnum.hasMoreElements())
		{
			final Section section = (Section) sectionEnum.nextElement();
			scrollRange += section.getInnerHeight();
		}

		if (scrollRange > 0) return scrollRange;
		else return 0;
	}

	/**
	 * Gets the vertical scroll offset of the list, recalculating it after a
	 * scroll direction change or a reset.
	 * @return the vertical scroll offset of the list.
	 */
	private int getScrollY()
	{
		int scrollY = this.scrollY;

		// First see if we need to recalc the scroll value.
		if (scrollDirection != 0 || scrollY < 0)
		{
			int visibleItemCount;
			int tempScrollY;

			// We need up to calculate the scroll position.
			final int maxHeight = getScrollRange();
			if (this.scrollY > maxHeight)
			{
				this.scrollY = maxHeight;
			}
			final Section section = (Section) sections.get(sectionNames.elementAt(selectedIndex));
			// Moving up scrolls back only when the focus has gone above the current offset. When
			// the header is focused, it also reveals the last row of the previous section, or all
			// of it if that section is collapsed.
			if (scrollDirection == -1)
			{
				tempScrollY = section.getScrollOffsetOf();

				// if Previous section exists:
				Section prevSection = null;
				if (selectedIndex > 0)
				{
					for (int i = 0; i < selectedIndex; i++)
					{
						prevSection = (Section) sections.get(sectionNames.elementAt(i));
						tempScrollY += prevSection.getInnerHeight();
					}
					if (section.isHeaderFocused())
					{
						if (prevSection.isExpanded())
						{
							tempScrollY -= prevSection.getLastHeight();
						}
						else
						{
							tempScrollY -= prevSection.getInnerHeight();
						}
					}
				}

				if (tempScrollY >= 0 && tempScrollY < this.scrollY)
				{
					this.scrollY = tempScrollY;
				}
			}
			else if (scrollDirection == 1)
			{
				// First get the focus position relative to the start of our Section Container,
				// minus the available height.
				tempScrollY = section.getFocusY() - getAvailableHeight();

				// Now add in the height of the previous sections from 0-selectedIndex.
				for (int i = 0; i < selectedIndex; i++)
				{
					visibleItemCount = ((Section) sections.get(sectionNames.elementAt(i))).getInnerHeight();
					tempScrollY += visibleItemCount;
				}

				// If I'm the last focused item add height of the next (headerView)
				// Unless I'm at the end of the list.
				if (selectedIndex < sectionNames.size() - 1 && section.isLastFocused())
				{
					final Section nextSection = (Section) sections.get(sectionNames
							.elementAt(selectedIndex + 1));
					tempScrollY += nextSection.getFirstHeight();
				}

				if (this.scrollY < tempScrollY && tempScrollY <= maxHeight)
				{
					this.scrollY = tempScrollY;
				}
			}

			// Reset the directional flag value.
			scrollDirection = 0;
			this.scrollY = this.scrollY >= 0 ? this.scrollY : 0;
			scrollY = this.scrollY;
		}

		return scrollY >= 0 ? scrollY : 0;
	}

	public final void selectSectionItem(String g, int count)
	{
		final Section section = (Section) sections.get(g);
		section.setSelectedCount(count);
	}

	public final void setSectionItemState(String g, int count, boolean state)
	{
		final Section section = (Section) sections.get(g);
		section.setTotalCount(count, state);
	}

	public final void applyFilter(boolean filter, String f2)
	{
		final Enumeration sectionEnum = sections.elements();
		while (sectionEnum.hasMoreElements())
		{
			// This stops at the first section whose containsText returns true. The filter argument
			// is not used.
			if (((Section) sectionEnum.nextElement()).containsText(true, f2))
			{
				return;
			}
		}
	}

	public final void refreshSections()
	{
		final Enumeration sectionEnum = sections.elements();
		while (sectionEnum.hasMoreElements())
		{
			final Section section = (Section) sectionEnum.nextElement();
			section.deselectAll();
		}
	}

	public final Vector getAllItems()
	{
		int count;
		final Vector items = new Vector();
		final Enumeration sectionEnum = sections.elements();
		while (sectionEnum.hasMoreElements())
		{
			final Section section = (Section) sectionEnum.nextElement();
			count = section.size();
			for (int i = 0; i < count; i++)
			{
				items.addElement(section.getItemAtIndex(i));
			}
		}
		return items;
	}

	public final void invalidate()
	{

	}

	/**
	 * Resets the scrolled position of the list and marks it for repaint.
	 */
	public final void reset()
	{
		scrollY = -1;
		scrollRange = -1;
		dirty = true;
	}

	public final void onSessionEvent(DisplayItem i)
	{
		if (listener != null) listener.onResult2(i);
	}

	public final void onFailure(String param, int eventKind)
	{
		if (listener != null) listener.onComplete();
		scrollDirection = 1;
		dirty = true;
	}

	public final void onProgress(String progress, int max)
	{
		if (listener != null) listener.onComplete();
		scrollDirection = -1;
		dirty = true;
	}

	/**
	 * An expanded group scrolls downward so its items come into view, and a collapsed group
	 * scrolls upward.
	 */
	public final void onEvent(Section eg)
	{
		if (eg.isExpanded())
		{
			scrollDirection = 1;
		}
		else
		{
			scrollDirection = -1;
		}
	}

	// MailScreen's names for the members above.
	public final void add(String sectionName, DisplayItem displayItem)
	{
		addItemTo(sectionName, displayItem);
	}

	public final void insert(int orderIndex, String sectionName, DisplayItem displayItem)
	{
		insertItem(orderIndex, sectionName, displayItem);
	}

	public final int remove(String sectionName, DisplayItem displayItem)
	{
		return findItemIndex(sectionName, displayItem);
	}

	public final Object getSelected()
	{
		return getSelectedItem();
	}

	public final Vector getChecked()
	{
		return getSelectedItems();
	}

	public final Vector getItems()
	{
		return getAllItems();
	}

	public final void clearChecks()
	{
		refreshSections();
	}

	public final void setChecked(boolean filter, String key)
	{
		applyFilter(filter, key);
	}

	public final void refresh()
	{
		activateSelected();
	}

	public final void dispose()
	{
		clearSections();
	}
}
