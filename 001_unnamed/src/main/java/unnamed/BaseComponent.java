package unnamed;

/**
 * Base widget whose size, repaint and key translation are delegated to the parent widget when one
 * is attached.
 */
public abstract class BaseComponent implements Widget {

    /** The parent widget that contains this component, or null if root. */
    protected Widget parent;

    /** Alignment of this component. Defaults to 1. */
    public int align = 1;

    /** Whether this component is enabled (accepts input). */
    protected boolean enabled = true;

    /** Whether this component currently has focus. */
    protected boolean focused = false;

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void reset2() {
    }

    /**
     * Attaches this component to a parent widget.
     *
     * @param parentWidget the widget to attach to
     */
    public final void attachChild(Widget parentWidget) {
        // Replaces any earlier parent; the parent is not told about the child here.
        this.parent = parentWidget;
    }

    /**
     * Determines the width of this component based on its parent's preferred width.
     *
     * @return the preferred width, or 0 if no parent
     */
    public int getWidth() {
        // With no parent the width is 0; getAvailableWidth depends on this so it never recurses.
        if (parent != null) {
            return parent.getPreferredWidth(this);
        }
        return 0;
    }

    /**
     * Determines the height of this component based on its parent's preferred height.
     *
     * @return the preferred height, or 0 if no parent
     */
    public final int getHeight() {
        // getHeight is final and returns 0 without a parent, which getAvailableHeight relies on.
        if (parent != null) {
            return parent.getPreferredHeight(this);
        }
        return 0;
    }

    /**
     * Returns the width the parent gives this component, or {@link #getWidth()}
     * if there is no parent.
     *
     * @return the available width in pixels
     */
    public int getAvailableWidth() {
        if (parent != null) {
            return parent.getPreferredWidth(this);
        }
        // Reached only without a parent, so this is getWidth's fallback, 0 unless a subclass
        // overrides getWidth.
        return getWidth();
    }

    /**
     * Returns the height the parent gives this component, or {@link #getHeight()}
     * if there is no parent.
     *
     * @return the available height in pixels
     */
    public int getAvailableHeight() {
        if (parent != null) {
            return parent.getPreferredHeight(this);
        }
        // Without a parent getHeight always gives 0.
        return getHeight();
    }

    /**
     * Handles a key press.
     *
     * @param event the key code
     * @return true if the key was consumed
     */
    public abstract boolean handleKey(int event);

    /**
     * Requests that this component receive input focus.
     *
     * @param requested true if focus should be given to this component
     */
    public void setFocus(boolean requested) {
        // Subclasses may override
    }

    /**
     * Returns whether this component currently has input focus.
     *
     * @return true if focused, false otherwise
     */
    public boolean isFocused() {
        return this.focused;
    }

    /**
     * Notifies the parent that this component has been modified
     * and should be repainted.
     */
    public void repaint() {
        // Repaint requests bubble up to the root; a detached component does nothing.
        if (parent != null) {
            parent.repaint();
        }
    }

    /**
     * Translates a key press into a game action.
     * First asks the parent; if no parent, returns the keyCode unchanged.
     *
     * @param keyCode the raw key code
     * @return the translated game action, or keyCode as default
     */
    public int getGameAction(int keyCode) {
        if (parent != null) {
            // Translation is left to the root of the widget tree; a root component returns the raw
            // key code.
            return parent.getGameAction(keyCode);
        }
        return keyCode;
    }

    /**
     * Updates this component at the given position, adding any area that
     * needs redrawing to the clip region. Does nothing by default.
     *
     * @param clipRegion on output, this region is expanded to include the affected area
     * @param x          the x coordinate
     * @param y          the y coordinate
     * @return true if the component is still visible; false by default
     */
    public boolean handleTouch(Rect clipRegion, int x, int y) {
        // Default components report themselves not visible and add nothing to the clip region.
        return false;
    }

    /**
     * Resets this component. Does nothing by default.
     */
    public void reset() {
        // Subclasses may override
    }

    /**
     * Enables or disables this component.
     *
     * @param enabled true to enable this component, false to disable
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether this component is currently enabled.
     *
     * @return true if enabled, false if disabled
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns whether this component is dirty; false by default.
     *
     * @return false unless overridden
     */
    public boolean isDirty() {
        return false;
    }
}
