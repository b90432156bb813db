package unnamed;

/** Made by every MusicPlayer; holds nothing. */
public final class Trace {
}
