/*
 * A Clip and SourceDataLine of the stand-in sound device (SilentMixerProvider): accepts audio
 * and "plays" it silently in real time, advancing its frame position with the clock, and fires
 * LineEvent START / STOP (at the end or on stop()), OPEN / CLOSE like a real line.
 * Replaces the lines of a host sound card where there is none; for tests and local runs.
 */
package stubs.sound;

import javax.sound.sampled.*;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One class serves both line kinds, chosen by the requested line class: a clip's position is
 * driven by a daemon thread from start(), a source line's by the frames passed to write().
 */
final class SilentLine implements Clip, SourceDataLine {
    private final Line.Info info;
    private final boolean clip;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private AudioFormat format;
    private int frames, bufferSize, loopStart, loops;
    private volatile double position;          // frames played
    private volatile boolean open, running;
    private Thread player;

    SilentLine(Line.Info info) {
        this.info = info;
        clip = info.getLineClass() == Clip.class;
    }

    private void opened(AudioFormat f, int frames, int bufferSize) {
        if (open) throw new IllegalStateException("line already open");
        format = f;
        this.frames = frames;
        this.bufferSize = bufferSize > 0 ? bufferSize : (int) rate() * frameSize();
        position = 0;
        open = true;
        fire(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat f, byte[] data, int off, int len) { format = f; opened(f, len / frameSize(), len); }
    public void open(AudioInputStream s) throws IOException { byte[] d = s.readAllBytes(); open(s.getFormat(), d, 0, d.length); }
    public void open(AudioFormat f, int bufferSize) { format = f; opened(f, 0, bufferSize); }
    public void open(AudioFormat f) { open(f, 0); }
    public void open() { open(new AudioFormat(8000, 16, 1, true, false)); }

    private float rate() { return format.getFrameRate() > 0 ? format.getFrameRate() : Math.max(1, format.getSampleRate()); }
    private int frameSize() { return Math.max(1, format.getFrameSize()); }

    public void start() {
        synchronized (this) {
            if (!open || running) return;
            running = true;
            if (clip) {
                player = new Thread(this::play, "silent-clip");
                player.setDaemon(true);
                player.start();
            }
        }
        fire(LineEvent.Type.START);
    }

    /** The clip's clock: advances the position until the end (and loops), then stops. */
    private void play() {
        long last = System.nanoTime();
        while (running) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            long now = System.nanoTime();
            position += (now - last) * rate() / 1e9;
            last = now;
            if (position >= frames) {
                if (loops != 0) {
                    if (loops > 0) loops--;
                    position = loopStart;
                } else {
                    position = frames;
                    halt();
                }
            }
        }
    }

    private void halt() {
        boolean was;
        synchronized (this) {
            was = running;
            running = false;
            if (player != null && player != Thread.currentThread()) player.interrupt();
        }
        if (was) fire(LineEvent.Type.STOP);
    }

    public void stop() { halt(); }

    public void close() {
        halt();
        if (open) {
            open = false;
            fire(LineEvent.Type.CLOSE);
        }
    }

    /** Source line: the data "plays" for as long as it lasts while the line runs. */
    public int write(byte[] b, int off, int len) {
        int n = len / frameSize();
        if (running) {
            try { Thread.sleep((long) (n * 1000L / rate())); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Unlike a Java Sound source line, whose position counts frames actually played, this
        // grows on every write, even while the line is stopped and write returns at once.
        position += n;
        return n * frameSize();
    }

    public void loop(int count) { loops = count; start(); }
    /**
     * The end argument is ignored, so loops run to the clip's last frame, whereas a Java Sound
     * Clip loops back at the given end point.
     */
    public void setLoopPoints(int start, int end) { loopStart = start; }
    public void setFramePosition(int f) { position = Math.max(0, Math.min(f, frames)); }
    public void setMicrosecondPosition(long us) { setFramePosition((int) (us * rate() / 1e6)); }
    public int getFrameLength() { return clip ? frames : AudioSystem.NOT_SPECIFIED; }
    public long getMicrosecondLength() { return clip ? (long) (frames * 1e6 / rate()) : AudioSystem.NOT_SPECIFIED; }
    public void drain() { while (clip && running) try { Thread.sleep(5); } catch (InterruptedException e) { return; } }
    public void flush() {}
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public int available() { return clip ? 0 : bufferSize; }
    public int getFramePosition() { return (int) position; }
    public long getLongFramePosition() { return (long) position; }
    public long getMicrosecondPosition() { return format == null ? 0 : (long) (position * 1e6 / rate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return info; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener l) { ((CopyOnWriteArrayList<LineListener>) listeners).addIfAbsent(l); }
    public void removeLineListener(LineListener l) { listeners.remove(l); }

    private void fire(LineEvent.Type type) {
        LineEvent e = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners) l.update(e);
    }
}
