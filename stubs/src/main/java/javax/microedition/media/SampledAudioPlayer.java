/*
 * Stand-in for the phone's sampled-audio player (JSR-135), under the name and package of the class
 * that MicroEmulator 2.0.4's Manager.createPlayer(InputStream, type) makes for audio/x-wav,
 * audio/basic and audio/mpeg. The emulator's own class reports no state, no media time and no
 * VolumeControl, and ends the media whenever its clip stops; the radio's and the messenger's
 * players rely on a phone's player, which does all of these. With the stubs jar before the
 * emulator on the classpath, Manager creates this one instead.
 * It reads the stream through javax.sound.sampled into a Clip (the host's sound device, or the
 * stubs.sound stand-in), keeps the JSR-135 states, takes the media time from the clip, holds the
 * position on stop() and goes on from there on start(), posts END_OF_MEDIA only when the audio
 * has played to its end, loops as setLoopCount says, and has a VolumeControl (level 0-100 and
 * mute, applied to the line's gain where the device has one). For tests and local runs only.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, LineListener {
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final Volume volume = new Volume();
    private String type;
    private Clip clip;
    private Exception failure;
    private volatile int state = UNREALIZED;
    private int loopCount = 1, loopsLeft;

    SampledAudioPlayer() {
    }

    /** Called by Manager: reads the whole stream into a clip; a stream that can't be played fails realize(). */
    boolean open(InputStream in, String type) {
        this.type = type;
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audio.getFormat()));
            clip.addLineListener(this);
            clip.open(audio);
            return true;
        } catch (Exception e) {
            failure = e;
            return false;
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (failure != null) throw new MediaException(failure.toString());
        if (state < REALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        if (state == STARTED) return;
        loopsLeft = loopCount;
        state = STARTED;
        clip.start();
        fire(PlayerListener.STARTED, getMediaTime());
    }

    /** Holds the position: the next start() goes on from here. */
    public void stop() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (state != STARTED) return;
        state = PREFETCHED;
        clip.stop();
        fire(PlayerListener.STOPPED, getMediaTime());
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            // stop() of a started clip does not fail
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public void close() {
        if (state == CLOSED) return;
        state = CLOSED;
        if (clip != null) clip.close();
        MIDletBridge.removeMediaPlayer(this);
        fire(PlayerListener.CLOSED, null);
    }

    /** The clip stopped by itself (stop() and close() change the state first): the audio has played to its end. */
    public void update(LineEvent event) {
        if (event.getType() != LineEvent.Type.STOP || state != STARTED) return;
        boolean again = loopsLeft == -1 || --loopsLeft > 0;
        if (!again) state = PREFETCHED;
        fire(PlayerListener.END_OF_MEDIA, getMediaTime());
        if (again) {
            clip.setFramePosition(0);
            clip.start();
        }
    }

    /**
     * JSR-135 throws IllegalStateException for an unrealized player here. This stub realizes it
     * instead.
     */
    public long setMediaTime(long now) throws MediaException {
        realize();
        clip.setMicrosecondPosition(Math.max(0, now));
        return getMediaTime();
    }

    public long getMediaTime() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public long getDuration() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Unlike JSR-135, a started or closed player does not throw IllegalStateException. The count
     * is read at the next start().
     */
    public void setLoopCount(int count) {
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * JSR-135 throws IllegalStateException here for an unrealized or closed player. This stub
     * always returns the control.
     */
    public Control[] getControls() {
        return new Control[] {volume};
    }

    public Control getControl(String name) {
        return name.equals("VolumeControl") || name.equals(VolumeControl.class.getName()) ? volume : null;
    }

    private void fire(String event, Object data) {
        for (PlayerListener l : listeners) l.playerUpdate(this, event, data);
    }

    /** Level 0-100 and mute; a change posts VOLUME_CHANGED with this control. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public int setLevel(int level) {
            level = Math.max(0, Math.min(100, level));
            if (level != this.level) {
                this.level = level;
                changed();
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                changed();
            }
        }

        public boolean isMuted() {
            return muted;
        }

        private void changed() {
            if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
                gain.setValue(Math.max(gain.getMinimum(), db));
            }
            fire(PlayerListener.VOLUME_CHANGED, this);
        }
    }
}
