/*
 * Draws a horizontal strip of items below a header and, under the strip, the widget of the
 * selected item, with an optional detail panel and an optional T9 text input near the bottom.
 * Items are ListItem2 wrappers built by addItem and insertItem, and each may carry a Widget entry.
 * handleNavigation moves selectedIndex with wraparound and tells Callback2 listeners. handleTouch
 * decrements two frame counters on every call, decides what needs repainting, blinks the edge
 * arrows and selected items, and passes the call on to the selected entry. paint then redraws only
 * the parts flagged by needsRepaint, contentDirty and the paintNeeded gate that handleTouch sets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListBox extends BaseComponent implements Timed
{

    public ItemListBox(boolean inputEnabled)
    {
        // These are defaults; rowHeight is computed again below from the font once gap is known.
        rowHeight = 17;
        gap = 2;
        itemHeight = 40;
        selectedItemHeight = 95;
        frameCountA = -1;
        frameCountB = 2;
        leftPadding = 10;
        arrowMargin = 3;
        paintNeeded = false;
        selectedItems = new Vector();
        selectedIndices = new Vector();
        firstVisible = -1;
        lastVisible = -1;
        leftEdgeHit = false;
        rightEdgeHit = false;
        leftArrowOn = false;
        rightArrowOn = false;
        contentDirty = true;
        indicatorY = -1;
        selectedIndex = 0;
        topIndex = 0;
        needsRepaint = false;
        repaintPending = false;
        selectionChanged = false;
        labelX = -1;
        trailingX = -1;
        items = new Vector();
        listeners = new Vector();
        repaintIndex = -1;
        this.inputEnabled = inputEnabled;
        this.gap = 2;
        // The row is the font height plus gap, with a floor of 17. A font height of 12 gives 12 +
        // 2 = 14, so 17 is used; a font height of 18 gives 20.
        rowHeight = TextFonts.fontHeight(font) + gap <= 17 ? 17 : TextFonts.fontHeight(font) + gap;
        // Margin kept free on each side of the strip when items are fitted (twice this is
        // subtracted from the width). With rowHeight 17 and gap 2 it is 15.
        edgeMargin = rowHeight - gap;
        // inputTop is the y where the header/strip band ends and the content area starts: 72 on
        // the two models checked here, 68 on all others.
        if(!PlatformInfo.getInstance().isModel("m7600") && !PlatformInfo.getInstance().isModel("kp570"))
            inputTop = 68;
        else
            inputTop = 72;
        // The input sits at x 5, just above the bottom edge: the canvas's preferred height minus
        // one theme line height minus 3.
        inputField = new T9TextInput((byte)1, this, 5, MainCanvas.instance.getPreferredHeight(null) - ThemeBase.lineHeight - 3, ThemeBase.scrollOffset);
        inputField.setFocus(true);
        inputField.selectedFlag = true;
    }

    /**
     * Asks for a full strip redraw (repaintIndex -1) and a content redraw on the next paint that
     * gets past the paintNeeded gate.
     */
    public final void reset2()
    {
        repaintIndex = -1;
        contentDirty = true;
        needsRepaint = true;
    }

    /**
     * Only ever sets the edge flags, never clears them (deselectItem does that). With firstVisible
     * 2 and lastVisible 5, a selected index 6 sets rightEdgeHit and index 1 sets leftEdgeHit, and
     * handleTouch then blinks the matching arrow.
     */
    private void updateSelectionRange()
    {
        int size = selectedIndices.size();
        for(int i = 0; i < size; i++)
        {
            int index = ((Integer)selectedIndices.elementAt(i)).intValue();
            if(index > lastVisible - 1)
                rightEdgeHit = true;
            if(index < firstVisible)
                leftEdgeHit = true;
        }

    }

    public final void selectItem(int index)
    {
        // Duplicates are found by item identity, so selecting an already selected item changes
        // nothing.
        if(selectedItems.contains(items.elementAt(index)))
        {
            return;
        } else
        {
            selectedItems.addElement(items.elementAt(index));
            selectedIndices.addElement(new Integer(index));
            selectionChanged = true;
            // Trace of the counters: the next handleTouch decrements them to 1 and 0. Because
            // frameCountB reaches 0 with selectionChanged set, that call takes the blink branch
            // and flips each selected item's flag.
            frameCountA = 2;
            frameCountB = 1;
            updateSelectionRange();
            return;
        }
    }

    public final void deselectItem(int index)
    {
        ListItem2 item = (ListItem2)items.elementAt(index);
        selectedItems.removeElement(item);
        // Min and max are taken before the index is removed. If the current selection is at either
        // end, that edge stops blinking and its arrow is left drawn as on.
        int maxIndex = -1;
        int minIndex = 100;
        int size = selectedIndices.size();
        for(int i = 0; i < size; i++)
        {
            int val = ((Integer)selectedIndices.elementAt(i)).intValue();
            if(val > maxIndex)
                maxIndex = val;
            if(val < minIndex)
                minIndex = val;
        }

        if(selectedIndex == minIndex)
        {
            leftEdgeHit = false;
            leftArrowOn = true;
        }
        if(selectedIndex == maxIndex)
        {
            rightEdgeHit = false;
            rightArrowOn = true;
        }
        // Vector.removeElement compares with equals, so a fresh Integer with the same value
        // removes the stored entry.
        selectedIndices.removeElement(new Integer(index));
        item.selected = false;
        updateSelectionRange();
    }

    public final void setPrimaryText(String p_primaryString)
    {
        // A null string is ignored and the previous text is kept. Text is stored as a char array
        // for TextFonts.drawLine.
        if(p_primaryString != null)
            primaryText = p_primaryString.toCharArray();
    }

    public final void setSecondaryText(String p_secondaryString)
    {
        if(p_secondaryString != null)
            secondaryText = p_secondaryString.toCharArray();
    }

    public final void setHeaderFillImage(Image img)
    {
        headerFillImage = img;
    }

    public final void setLeftImage(Image img)
    {
        itemLeftImage = img;
    }

    public final void setIndicatorImage(Image img)
    {
        indicatorImage = img;
    }

    public final void setBackgroundImage(Image p_backgroundImage)
    {
        backgroundImage = p_backgroundImage;
    }

    public final void setCommandListener(ProgressListener p_commandListener)
    {
        commandListener = p_commandListener;
    }

    /**
     * If the removed row was at or before the selection, the selection moves one row back and stays at 0. A forced
     * full repaint follows, and the display is set to null.
     */
    public final synchronized void removeItem(int index)
    {
        if(selectedIndex >= index)
            if(selectedIndex > 0)
                selectedIndex--;
            else
                selectedIndex = 0;
        repaintIndex = -1;
        // topIndex moves back one on every removal and is then clamped at 0, whether or not the
        // removed row was before it.
        topIndex--;
        if(topIndex < 0)
            topIndex = 0;
        items.removeElementAt(index);
        int size = listeners.size();
        for(int i = 0; i < size; i++)
        {
            listeners.elementAt(i);
        }
        needsRepaint = true;
        contentDirty = true;
        MainCanvas.instance.setDisplay((BaseComponent)null);
        return;
    }

    public final void addListener(Callback2 listener)
    {
        // The listeners Vector is its own lock; setSelectedIndex and handleNavigation read it
        // under the same lock.
        synchronized(listeners)
        {
            listeners.addElement(listener);
        }
    }

    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * The index must be within the item count, or Vector.elementAt throws. The item's entry must
     * be non-null, because reset2 is called on it. topIndex is set to the same value, so the next
     * layout treats the new item as its anchor.
     */
    public final void setSelectedIndex(int p_selectedIndex)
    {
        selectedIndex = p_selectedIndex;
        topIndex = p_selectedIndex;
        needsRepaint = true;
        repaintPending = true;
        repaintIndex = -1;
        ListItem2 item;
        (item = (ListItem2)items.elementAt(selectedIndex)).index = 0;
        ListItem2.getEntryOf(item).reset2();
        updateSelectionRange();
        synchronized(listeners)
        {
            int size = listeners.size();
            for(int i = 0; i < size; i++)
            {
                Callback2 listener;
                (listener = (Callback2)listeners.elementAt(i)).onProgress(selectedIndex);
            }

        }
        return;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final void setDetailPanel(IconTextItem2 panel)
    {
        detailPanel = panel;
    }

    public final void addItem(String imageBack, Image item, Widget entry)
    {
        // A new item is always created visible. The entry, if any, is attached to this box.
        items.addElement(new ListItem2(this, imageBack, null, entry, true));
        if(entry != null)
            entry.attachChild(this);
        needsRepaint = true;
    }

    public final void insertItem(int index, String imageBack, Image item, Widget entry)
    {
        insertItem(index, imageBack, null, entry, true);
    }

    /**
     * This does not shift items. An index at or past the end appends a new item; any other index
     * overwrites the existing item in place, under that item's lock. With 3 items, insertItem(1,
     * …) replaces item 1 and the count stays 3, while insertItem(7, …) appends as item 3.
     */
    public final void insertItem(int index, String imageBack, Image item, Widget entry, boolean visibleFlag)
    {
        if(index >= items.size())
        {
            items.addElement(new ListItem2(this, imageBack, item, entry, visibleFlag));
        } else
        {
            ListItem2 listItem = (ListItem2)items.elementAt(index);
            ListItem2 listItem2 = listItem;
            synchronized(listItem)
            {
                // A null text keeps the old characters. The image and the entry are always
                // replaced, and the old entry is detached first.
                if(imageBack != null)
                    ListItem2.setChars(listItem2, imageBack.toCharArray());
                ListItem2.setImage(listItem2, item);
                if(ListItem2.getEntryOf(listItem2) != null)
                    ListItem2.getEntryOf(listItem2).attachChild(null);
                ListItem2.setEntry(listItem2, entry);
                listItem2.visible = visibleFlag;
                // The cached width is dropped because the text or image may have changed the
                // item's size.
                listItem2.invalidateWidth();
                listItem2.index = 0;
            }
        }
        if(entry != null)
            entry.attachChild(this);
        needsRepaint = true;
        repaintPending = true;
    }

    public final int getInnerWidth()
    {
        return getAvailableWidth();
    }

    public final int getInnerHeight()
    {
        return getAvailableHeight();
    }

    /**
     * Uses the parent's available width when attached, and the full canvas width otherwise.
     */
    public final int getPreferredWidth(Widget itemToMeasure)
    {
        if(parent != null)
            return getAvailableWidth();
        else
            return MainCanvas.instance.getWidth2();
    }

    /**
     * Height left for a content widget is the total height minus the strip band (inputTop), minus
     * the detail panel when shown, minus the input field's labelY. labelY is subtracted only when
     * input is enabled and the widget being measured is not the first item's entry. For example,
     * 320 − 68 − 40 − 30 = 182.
     */
    public final int getPreferredHeight(Widget itemToMeasure)
    {
        int y = 0;
        if(items.size() > 0 && ListItem2.getEntryOf((ListItem2)items.elementAt(0)) != itemToMeasure && inputEnabled)
            y = inputField.labelY;
        if(parent != null)
        {
            if(detailVisible)
                return (getAvailableHeight() - inputTop) - detailPanel.getInnerHeight() - y;
            else
                return (getAvailableHeight() - inputTop) - y;
        }
        if(detailVisible)
            return (MainCanvas.instance.getHeight2() - inputTop) - detailPanel.getInnerHeight() - y;
        else
            return (MainCanvas.instance.getHeight2() - inputTop) - y;
    }

    public final void paint(Graphics gc)
    {
        // A pending input is drawn even when the gate below skips everything else.
        if(selectedIndex != 0 && inputEnabled && inputField.isPending())
            inputField.paint(gc);
        // paintNeeded is set by handleTouch; without it nothing but the pending input is drawn.
        if(!paintNeeded)
            return;
        paintNeeded = false;
        if(needsRepaint)
        {
            needsRepaint = false;
            // Only a full strip repaint redraws the header.
            if(repaintIndex == -1)
            {
                int wid = getAvailableWidth();
                int headerFillWidth = 0;
                headerFillWidth = headerImage.getWidth();
                // The fill image is tiled one pixel column at a time between the two end caps.
                // With width 240 and a cap width of 10, columns 10 to 229 are filled.
                for(int i = headerFillWidth; i < wid - headerFillWidth; i++)
                    gc.drawImage(headerFillImage, i, 0, Graphics.TOP | Graphics.LEFT);

                gc.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Transform 2 is the MIDP Sprite mirror transform, so the right cap is the left
                // cap flipped, placed at width minus cap width.
                gc.drawRegion(headerImage, 0, 0, headerFillWidth, headerImage.getHeight(), 2, wid - headerFillWidth, 0, Graphics.TOP | Graphics.LEFT);
                gc.setColor(0xffffff);
                // indicatorY is computed once and cached from then on.
                if(indicatorY == -1)
                    indicatorY = inputTop - indicatorImage.getHeight();
                int w3 = badgeImage.getWidth();
                int h3 = badgeImage.getHeight();
                // Shift binds looser than minus, so this is (indicatorY − h3) / 2, which centres
                // the badge above the indicator. An indicatorY of 60 and a badge height of 20 give
                // a y2 of 20.
                int y2 = indicatorY - h3 >> 1;
                int statusIconWidth = 0;
                int statusIconHeight = 0;
                int xx2 = itemLeftImage.getWidth();
                int x2 = leftPadding + xx2;
                if(statusIcon != null)
                {
                    statusIconWidth = SpriteRegistry.getFrameWidth(statusIcon.code);
                    statusIconHeight = SpriteRegistry.getFrameHeight(statusIcon.code);
                }
                gc.setColor(0xb8c3de);
                // A light rounded frame, 2 px wider on every side than the badge.
                gc.fillRoundRect(x2 - 2, y2 - 2, w3 + 4, h3 + 4, 8, 8);
                gc.drawImage(badgeImage, x2, y2, Graphics.TOP | Graphics.LEFT);
                gc.setColor(0xffffff);
                if(labelX == -1)
                    labelX = x2 + 5;
                // Secondary text starts after the badge and after the status icon, if there is
                // one.
                int totalIntX = labelX + w3 + statusIconWidth;
                if(secondaryText == null || secondaryText.length == 0)
                {
                    TextFonts.drawLine(null, TextFonts.ELLIPSIS_CHARS, gc, totalIntX, y2 + statusIconHeight + 2 + 2, wid - (labelX + w3), font);
                } else
                {
                    // The width of the secondary line leaves 5 px plus room for the arrow image at
                    // the right edge.
                    int secondWidth = wid - (totalIntX + 5 + arrowImage.getWidth());
                    if(PlatformInfo.getInstance().isModel("kp570"))
                        TextFonts.drawLine(secondaryText, TextFonts.ELLIPSIS_CHARS, gc, totalIntX, y2 + statusIconHeight + 2 + 1, secondWidth, font);
                    else
                        TextFonts.drawLine(secondaryText, TextFonts.ELLIPSIS_CHARS, gc, totalIntX, y2 + statusIconHeight + 2 + 2, secondWidth, font);
                }
                // With a status icon, the primary text follows the icon and is centred on the
                // icon's height. Without one, it follows the badge and is centred on the badge's
                // height.
                if(statusIcon != null)
                {
                    int tempX = x2 + w3 + 5;
                    SpriteRegistry.drawFrame(gc, statusIcon, tempX, y2 + 2 + 4);
                    tempX += statusIconWidth;
                    if(primaryText != null && primaryText.length > 0)
                    {
                        gc.setColor(0xffffff);
                        int midY = y2 + (statusIconHeight - TextFonts.fontHeight(font) >> 1);
                        if(PlatformInfo.getInstance().isModel("kp570"))
                            TextFonts.drawLine(primaryText, TextFonts.ELLIPSIS_CHARS, gc, tempX, midY + 2 + 4, wid - tempX - 5 - arrowImage.getWidth(), font);
                        else
                            TextFonts.drawLine(primaryText, TextFonts.ELLIPSIS_CHARS, gc, tempX, midY + 2 + 6, wid - tempX - 5 - arrowImage.getWidth(), font);
                    }
                } else
                {
                    int initialX = x2 + w3 + 5;
                    int availWidth = wid - initialX - 5;
                    if(primaryText != null)
                    {
                        gc.setColor(0xffffff);
                        int midY = y2 + (h3 - TextFonts.fontHeight(font) >> 1);
                        TextFonts.drawLine(primaryText, TextFonts.ELLIPSIS_CHARS, gc, initialX, midY + 2 + 2, availWidth - arrowImage.getWidth(), font);
                    }
                }
                // The trailing image is right-aligned, with a 30 px margin for one vendor and 15
                // px for all others. It is drawn at y 0 on the two checked models and at y 2
                // elsewhere.
                if(trailingImage != null)
                {
                    if(PlatformInfo.getInstance().getVendor().equals("SE"))
                        trailingX = wid - trailingImage.getWidth() - 30;
                    else
                        trailingX = wid - trailingImage.getWidth() - 15;
                    if(PlatformInfo.getInstance().isModel("m7600") || PlatformInfo.getInstance().isModel("kp570"))
                        gc.drawImage(trailingImage, trailingX, 0, Graphics.TOP | Graphics.LEFT);
                    else
                        gc.drawImage(trailingImage, trailingX, 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            int xx_in_list = 0;
            int listEntranceXX = leftPadding;
            int totalItemWidth = 0;
            int width = getAvailableWidth();
            int numItemsToPaint = 0;
            int tempTopIndex = 0;
            int tempHour = 0;
            int tempMinute = 0;
            // The layout anchor is the later of topIndex and selectedIndex.
            if(topIndex < selectedIndex)
                tempTopIndex = selectedIndex;
            else
                tempTopIndex = topIndex;
            numItemsToPaint = items.size();
            // Wrap from the last item back to item 0: starting the backward walk at item 1 keeps
            // the strip at the beginning.
            if(numItemsToPaint > 1 && selectedIndex == 0 && topIndex == numItemsToPaint - 1)
                tempTopIndex = 1;
            if(repaintIndex == -1)
            {
                ItemListBox iListBox1 = this;
                // walk back from the top index to find the first item that still fits
                for (int row = tempTopIndex; row > -1; row--)
                {
                    // Each item's footprint is min(preferred width, height cap). The cap is
                    // selectedItemHeight for the selection and itemHeight for others.
                    ListItem2 currentItem = (ListItem2) iListBox1.items.elementAt(row);
                    int itemHeight;
                    if (row == iListBox1.selectedIndex)
                        itemHeight = iListBox1.selectedItemHeight;
                    else
                        itemHeight = iListBox1.itemHeight;

                    int itemWidth = currentItem.getPreferredWidth(row == iListBox1.selectedIndex);
                    // The limit is the width minus both edge margins. With width 240 and
                    // edgeMargin 15 it is 210. Walking back from selected item 3 (footprint 95)
                    // through two items of 40 gives 175. Item 0 would make 215, so the first
                    // visible item is 1. If nothing overflows, the first visible item stays 0.
                    if (xx_in_list + Math.min(itemWidth, itemHeight) >= width - 2 * iListBox1.edgeMargin) {
                        tempHour = row + 1;
                        break;
                    }
                    xx_in_list = xx_in_list + Math.min(itemWidth, itemHeight);
                }
                // The first visible item may not pass the selection, so both values step back one.
                if(tempHour > selectedIndex)
                {
                    topIndex--;
                    tempHour--;
                }
                if(selectedIndex > topIndex)
                    topIndex = selectedIndex;
                if(selectedIndex == 0 && topIndex == numItemsToPaint - 1)
                    topIndex = selectedIndex;
                // The forward pass counts the items that fit from the first visible one. The item
                // that overflows is still counted and drawn, clipped by the drawing budget below.
                firstVisible = tempHour;
                int usedWidth = 0;
                for(int i2 = tempHour; i2 < numItemsToPaint; i2++)
                {
                    ListItem2 tItem = (ListItem2)items.elementAt(i2);
                    int itemHeight;
                    if(i2 == selectedIndex)
                        itemHeight = selectedItemHeight;
                    else
                        itemHeight = this.itemHeight;
                    int itemWidth = tItem.getPreferredWidth(i2 == selectedIndex);
                    if(usedWidth + Math.min(itemWidth, itemHeight) >= width - 2 * edgeMargin)
                    {
                        tempMinute++;
                        break;
                    }
                    usedWidth += Math.min(itemWidth, itemHeight);
                    tempMinute++;
                }

                // Continuing the example: items 1 to 3 use 175 px and item 4 would reach 215. The
                // count is 4, firstVisible is 1 and lastVisible is 5.
                lastVisible = firstVisible + tempMinute;
                // Drawing budget is the width minus two row heights. Each item's extent is capped
                // by whatever budget is left, and every step adds 3 px of spacing.
                totalItemWidth = width - 2 * rowHeight;
                int i3 = tempHour + tempMinute;
                for(int i4 = tempHour; i4 < i3; i4++)
                {
                    ListItem2 tItem = (ListItem2)items.elementAt(i4);
                    int itemHeight = 0;
                    if(i4 == selectedIndex)
                    {
                        // A selected item 0 uses its own minimum width instead of the selected
                        // height cap.
                        if(i4 > 0)
                            itemHeight = selectedItemHeight;
                        else
                            itemHeight = tItem.getMinWidth() ;
                    } else
                    {
                        itemHeight = this.itemHeight;
                    }
                    if(totalItemWidth < itemHeight)
                        itemHeight = totalItemWidth;
                    tItem.drawItem(gc, listEntranceXX, inputTop - itemLeftImage.getHeight(), itemHeight, selectedIndex == i4);
                    int itemWidth = Math.min(tItem.getPreferredWidth(i4 == selectedIndex), itemHeight) + 3;
                    totalItemWidth -= itemWidth;
                    listEntranceXX += itemWidth;
                }

                // Arrows are vertically centred in the band from 0 to inputTop.
                int yyy_for_arrow = inputTop - arrowImage.getHeight() >> 1;
                // The left arrow, mirrored, appears only when the strip does not start at item 0.
                // When it does start there, the left arrow flag is reset to on so the next scroll
                // shows it lit. The right arrow works the same way for items past the last drawn
                // one.
                if(tempHour != 0)
                {
                    if(leftArrowOn)
                        gc.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, arrowMargin, yyy_for_arrow, Graphics.TOP | Graphics.LEFT);
                    else
                        gc.drawRegion(arrowDisabledImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, arrowMargin, yyy_for_arrow, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    leftArrowOn = true;
                }
                if(tempHour + tempMinute < numItemsToPaint)
                {
                    if(rightArrowOn)
                        gc.drawImage(arrowImage, width - arrowImage.getWidth() - arrowMargin, yyy_for_arrow, Graphics.TOP | Graphics.LEFT);
                    else
                        gc.drawImage(arrowDisabledImage, width - arrowImage.getWidth() - arrowMargin, yyy_for_arrow, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    rightArrowOn = true;
                }
            } else
            {
                // Single-item redraw: only item repaintIndex is drawn, as selected, with repaintY
                // as its x position and rowHeight above inputTop as its y.
                ItemListBox iListBox = this;
                Graphics g = gc;
                ListItem2 tItem = (ListItem2)iListBox.items.elementAt(iListBox.repaintIndex);
                tItem.drawItem(g, iListBox.repaintY, iListBox.inputTop - iListBox.rowHeight, iListBox.selectedItemHeight, true);
            }

        }
        // Content area: the selected item's entry is drawn at contentY, below the strip. When the
        // detail panel is shown, it is drawn first and pushes contentY down by its height.
        if(contentDirty)
        {
            contentDirty = false;
            ItemListBox iListBox = this;
            Graphics g = gc;
            ListItem2 selected;
            Widget entry;
            if((entry = (selected = (ListItem2)iListBox.items.elementAt(iListBox.selectedIndex)).getEntry()) != null)
            {
                iListBox.contentY = iListBox.inputTop;
                if(iListBox.detailPanel != null && iListBox.detailVisible)
                {
                    int localY = 0;
                    localY = iListBox.inputTop;
                    g.setColor(0x5994c4);
                    // Each translate sits in try/finally so the origin is restored even if a child
                    // paint throws, leaving later drawing in screen coordinates.
                    g.translate(0, localY);
                    try
                    {
                        g.fillRect(0, 0, iListBox.detailPanel.getInnerWidth() + (IconTextItem2.margin << 1), iListBox.detailPanel.getInnerHeight() + IconTextItem2.spacing);
                        // For any item but the first, the panel's trailing icon is hidden for this
                        // paint only and then turned back on.
                        if(iListBox.selectedIndex > 0)
                        {
                            iListBox.detailPanel.showTrailingIcon = false;
                            iListBox.detailPanel.paint(g);
                            iListBox.detailPanel.showTrailingIcon = true;
                        }else
                        {
                            iListBox.detailPanel.paint(g);
                        }
                    }
                    finally
                    {
                        g.translate(0, -localY);
                    }
                    iListBox.contentY += iListBox.detailPanel.getInnerHeight();
                }
                int localY = 0;
                localY = iListBox.contentY;
                g.translate(0, localY);
                try
                {
                    entry.paint(g);
                }
                finally
                {
                    g.translate(0, -localY);
                }
            }
        }
        // The input position is recomputed on every paint, because the preferred height it uses
        // may change.
        if(selectedIndex !=0 && inputEnabled)
        {
            inputField.setPosition(5, MainCanvas.instance.getPreferredHeight(null) - ThemeBase.lineHeight -3);
            inputField.resetLayout();
            inputField.paint(gc);
        }
    }
    private boolean handleNavigation(int keyCode)
    {
        boolean flag = false;
        try
        {
            // If mapping throws, the raw key code is compared as it is.
            keyCode = getGameAction(keyCode);
        }
        catch(Exception localException)
        {
        }
        int lastSelectedIndex = selectedIndex;
        if(keyCode == 5)
        {
            // While a T9 key is still pending on a non-first item, the key only ends the repeat
            // and repaints. It is consumed, and the selection does not move.
            if(inputField.isPending() && inputEnabled && selectedIndex > 0)
            {
                inputField.cancelKeyRepeat(false);
                update();
                return true;
            }
            selectedIndex++;
            flag = true;
            // Moving past the last item wraps to 0. Moving back from 0 wraps to the last item.
            if(selectedIndex > items.size() - 1)
                selectedIndex = 0;
            needsRepaint = true;
            repaintPending = true;
            contentDirty = true;
            repaintIndex = -1;
            ListItem2 prevSelected;
            (prevSelected = (ListItem2)items.elementAt(selectedIndex)).index = 0;
            Widget entry;
            (entry = ListItem2.getEntryOf(prevSelected)).reset2();
        }
        if(keyCode == 2)
        {
            if(inputField.isPending() && inputEnabled && selectedIndex > 0)
            {
                inputField.cancelKeyRepeat(false);
                update();
                return true;
            }
            selectedIndex--;
            flag = true;
            if(selectedIndex < 0)
                selectedIndex = items.size() - 1;
            needsRepaint = true;
            repaintPending = true;
            repaintIndex = -1;
            contentDirty = true;
            ListItem2 prevSelected;
            (prevSelected = (ListItem2)items.elementAt(selectedIndex)).index = 0;
            Widget entry;
            (entry = ListItem2.getEntryOf(prevSelected)).reset2();
        }
        if(flag)
        {
            // Listeners are copied under the lock and called outside it, so listeners added during
            // a callback are not called in this round. Call order: onProgress(new index), then
            // onMessage(text, old index) only when input is enabled, then onComplete(old index).
            Vector cbVector = new Vector();
            synchronized(listeners)
            {
                for(int i = 0; i < listeners.size(); i++)
                    cbVector.addElement(listeners.elementAt(i));

            }
            for(int i = 0; i < cbVector.size(); i++)
            {
                Callback2 listener;
                (listener = (Callback2)cbVector.elementAt(i)).onProgress(selectedIndex);
                if(inputEnabled)
                    listener.onMessage(inputField.getText(), lastSelectedIndex);
                listener.onComplete(lastSelectedIndex);
            }
            repaintPending = true;
        }
        return flag;
    }
    public final boolean handleKey(int keyCode)
    {
        if(!enabled)
            return false;
        ListItem2 selected = (ListItem2)items.elementAt(selectedIndex);
        int mappedKeyCode = 0;
        try
        {
            mappedKeyCode = getGameAction(keyCode);
        }
        catch(Exception localException)
        {
        }
        // Action 8 from a negative raw key code, with non-empty input text on a visible item, goes
        // only to the command listener and is consumed.
        if(mappedKeyCode == 8 && keyCode < 0 && inputField.getText().length() != 0 && selected.visible && commandListener != null)
        {
            commandListener.onProgress2(StateConstants.STATE_ACTIVE);
            return true;
        }
        if(inputEnabled)
        {
            // With input enabled, item 0 always navigates. On other items, action 2 from a
            // negative code switches items only when the caret is at the start, and action 5 only
            // when it is at the end. Otherwise the key stays with the text.
            if((selectedIndex == 0 || mappedKeyCode != 2 || !inputField.isAtStart() || keyCode >= 0) && (selectedIndex == 0 || mappedKeyCode != 5 || !inputField.isAtEnd() || keyCode >= 0))
            {
                if(selectedIndex == 0 && handleNavigation(keyCode))
                    return true;
            } else
            if(handleNavigation(keyCode))
                return true;
        } else
        if(handleNavigation(keyCode))
            return true;
        ListItem2 selected2 = (ListItem2)items.elementAt(selectedIndex);
        if(inputEnabled)
        {
            // With input enabled, only actions 1, 6 and 8 from negative codes reach the entry;
            // every other key goes to the text input. With input disabled, every key reaches the
            // entry, which must be non-null.
            if(mappedKeyCode == 1 && keyCode < 0 || mappedKeyCode == 6 && keyCode < 0 || mappedKeyCode == 8 && keyCode < 0)
                selected2.getEntry().handleKey(keyCode);
        }else if(!inputEnabled)
            selected2.getEntry().handleKey(keyCode);
        if(inputEnabled)
        {
            inputField.keyPressed(keyCode);
            repaintPending = true;
        }
        // Once the box is enabled, every key is reported as handled.
        return true;
    }

    public final void keyPressed(int keyCode)
    {
        handleKey(-8);
    }

    public final boolean handleTouch(Rect rect, int x, int y)
    {
        // Both counters drop by one on every call. After one passes 0 it never equals 0 again
        // until it is set anew, for example by setFrameCountA or resetFrameCountB.
        boolean tempRP = repaintPending;
        frameCountA--;
        frameCountB--;
        if(repaintPending || (selectionChanged || leftEdgeHit || rightEdgeHit || needsRepaint) && (frameCountA == 0 || frameCountB == 0))
        {
            int width = getAvailableWidth();
            int height = getAvailableHeight();
            // A blink step repaints only the header band (height inputTop). It toggles the arrows
            // at the edges that were hit and flips the flag of each selected item.
            if((selectionChanged || leftEdgeHit || rightEdgeHit) && frameCountB == 0)
            {
                // blink only the header strip
                height = inputTop;
                if(leftEdgeHit)
                    leftArrowOn = !leftArrowOn;
                if(rightEdgeHit)
                    rightArrowOn = !rightArrowOn;
                if(selectionChanged)
                {
                    int size = selectedItems.size();
                    for(int i = 0; i < size; i++)
                    {
                        ListItem2 item;
                        (item = (ListItem2)selectedItems.elementAt(i)).selected = !item.selected;
                    }
                }
            }
            tempRP = true;
            needsRepaint = true;
            // selectionChanged is cleared after one decision, so selected items flip once each
            // time it is set.
            selectionChanged = false;
            paintNeeded = true;
            rect.include(x, y, width, height);
        }
        repaintPending = false;
        if(items.size() == 0)
            return tempRP;
        Widget entry;
        if((entry = ListItem2.getEntryOf((ListItem2)items.elementAt(selectedIndex))) == null)
            return tempRP;
        // While input is pending on a non-first item, the touch is not forwarded and a repaint is
        // still reported.
        if(selectedIndex != 0 && inputEnabled && inputField.isPending())
            return true;
        // y is shifted into the entry's coordinates by adding the strip band and, when shown, the
        // detail panel height. The entry's result is ORed into contentDirty.
        if(detailVisible)
            contentDirty |= entry.handleTouch(rect, x, y + inputTop + detailPanel.getInnerHeight());
        else
            contentDirty |= entry.handleTouch(rect, x, y + inputTop);
        paintNeeded = true;
        if(!contentDirty && !tempRP)
            return false;
        return true;
    }

    public final void requestRepaint()
    {
        repaintPending = true;
    }

    /**
     * Every entry must be non-null. Scrollable lists are also reset to an unset offset and
     * refocused on their last selectable row. Any Throwable ends the method silently, so the items
     * after the failing one are skipped and no repaint is requested.
     */
    public final void invalidate()
    {
        try
        {
            int size = items.size();
            for(int i = 0; i < size; i++)
            {
                ListItem2 selected;
                ListItem2.getEntryOf(selected = (ListItem2)items.elementAt(i)).invalidate();
                if(ListItem2.getEntryOf(selected) instanceof ScrollableItemList)
                {
                    ScrollableItemList list;
                    (list = (ScrollableItemList)ListItem2.getEntryOf(selected)).reset2();
                    list.scrollOffset = -1;
                    list.focusLastSelectable();
                }
            }

            inputField.setPosition(5, MainCanvas.instance.getPreferredHeight(null) - ThemeBase.lineHeight - 3);
            inputField.resetLayout();
            update();
            return;
        }
        catch(Throwable e)
        {
            return;
        }
    }

    public final void showDetail()
    {
        detailVisible = true;
    }

    public final void hideDetail()
    {
        detailVisible = false;
    }

    /**
     * Returns 0 when the parent's mapping throws.
     */
    public final int mapValue(int keyCode)
    {
        int i = 0;
        try
        {
            i = parent.getGameAction(keyCode);
        }
        catch(Exception localException)
        {
        }
        return i;
    }

    /**
     * Needs a non-null parent.
     */
    public final void update()
    {
        repaintPending = true;
        parent.repaint();
    }

    public final String consumeText()
    {
        // Returns the current text and empties the field in one step.
        String answer = inputField.getText();
        inputField.clear();
        return answer;
    }

    public final boolean isEditable()
    {
        return inputEnabled;
    }

    public final void setEditable(boolean canEdit)
    {
        inputEnabled = canEdit;
        getPreferredHeight((Widget)null);
    }

    public final void setText(String textToSet)
    {
        inputField.setText(textToSet);
    }

    public final void setEmoticonText(String emotionString)
    {
        System.out.println((new StringBuffer()).append("p_emoticonString :: ").append(emotionString).toString());
        inputField.insertText(emotionString);
    }

    public final void setInputVisible(boolean hideInput)
    {
        inputField.setDisabled(hideInput);
    }

    public final boolean isInputActive()
    {
        return inputField.isDisabled();
    }

    /**
     * These static accessors let same-package code reach this box's private state.
     */
    static int getGap(ItemListBox x)
    {
        return x.gap;
    }

    static Integer getFont()
    {
        return font;
    }

    static Image getBackgroundImage(ItemListBox x)
    {
        return x.backgroundImage;
    }

    static int getFrameCountA(ItemListBox x)
    {
        return x.frameCountA;
    }

    static Vector getSelectedItems(ItemListBox x)
    {
        return x.selectedItems;
    }

    static int getFrameCountB(ItemListBox x)
    {
        return x.frameCountB;
    }

    static int resetFrameCountB(ItemListBox x, int k)
    {
        return x.frameCountB = 6;
    }

    static boolean markSelectionChanged(ItemListBox x, boolean flag)
    {
        return x.selectionChanged = true;
    }

    static int setFrameCountA(ItemListBox x, int newA)
    {
        return x.frameCountA = newA;
    }

    static int setSingleRepaintY(ItemListBox x, int v) {
        return x.repaintY = v;
    }

    private int gap;
    /**
     * One font shared by all instances. It sets rowHeight and the text layout.
     */
    private static Integer font = TextFonts.defaultFont;
    private int rowHeight;
    private int inputTop;
    private int edgeMargin;
    /**
     * -1 means the whole strip is redrawn; any other value redraws only that item.
     */
    private int repaintIndex;
    /**
     * Used as the x position of the single-item redraw.
     */
    private int repaintY = -1;
    private Vector items;
    private int selectedIndex;
    /**
     * Anchor item used for strip layout. It is kept at or after the selection, except after a wrap
     * to item 0.
     */
    private int topIndex;
    private Vector listeners;
    /**
     * The strip and the header need redrawing.
     */
    private boolean needsRepaint;
    public Image indicatorImage;
    private Image backgroundImage;
    public Image itemLeftImage;
    public Image iconImage;
    public Image headerImage;
    private Image headerFillImage;
    public Image cornerImageA;
    public Image cornerImageB;
    public Image badgeImage;
    private boolean repaintPending;
    private boolean selectionChanged;
    private int itemHeight;
    private int selectedItemHeight;
    /**
     * Blink countdowns, decremented in handleTouch. A blink or repaint fires on the call where one
     * of them reaches 0.
     */
    private int frameCountA;
    private int frameCountB;
    public Image arrowImage;
    public Image arrowDisabledImage;
    public Image trailingImage;
    public ByteIndex statusIcon;
    private char primaryText[];
    private char secondaryText[];
    private int leftPadding;
    private int arrowMargin;
    private boolean paintNeeded;
    /**
     * Selected items and their indices, added together in selectItem and removed together in
     * deselectItem.
     */
    private Vector selectedItems;
    private Vector selectedIndices;
    /**
     * Range found by the last full layout. updateSelectionRange compares selected indices against
     * it.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * A selected item lies outside the visible range, so that side's arrow blinks.
     */
    private boolean leftEdgeHit;
    private boolean rightEdgeHit;
    private boolean leftArrowOn;
    private boolean rightArrowOn;
    /**
     * The selected entry area needs redrawing.
     */
    private boolean contentDirty;
    private IconTextItem2 detailPanel;
    private int indicatorY;
    private int contentY;
    private boolean detailVisible;
    private ProgressListener commandListener;
    private T9TextInput inputField;
    private boolean inputEnabled;
    private int labelX, trailingX;

}
