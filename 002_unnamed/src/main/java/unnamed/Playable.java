package unnamed;

/**
 * Player driven by RadioController; isPaused tells whether the last command was a pause.
 */
public interface Playable {

    public void addItem(Track t);

    public boolean start();

    public boolean pause();

    public boolean stop();

    public boolean mute();

    public boolean unmute();

    public boolean volumeUp();

    public boolean volumeDown();

    public boolean isPaused();

    public int getCount();

    public int getSize();

    public int getIndex();
}
