package unnamed;

/**
 * Player driven by RadioController; the names are those MusicPlayer uses: isPaused starts,
 * isEnabled pauses, isVisible stops, isSelected/isReady mute/unmute, isLoading/isActive change
 * the volume, isEmpty tells whether it is loaded.
 */
public interface Playable {

    public void addItem(Track t);

    public boolean isPaused();

    public boolean isEnabled();

    public boolean isVisible();

    public boolean isSelected();

    public boolean isReady();

    public boolean isLoading();

    public boolean isActive();

    public boolean isEmpty();

    public int getCount();

    public int getSize();

    public int getIndex();
}
