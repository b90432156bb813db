/*
 * Stand-in for a sound card: a javax.sound.sampled MixerProvider (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) whose one mixer hands out
 * SilentLine clips and source lines. Replaces the host's audio device on machines that have
 * none, so the emulator's player (AudioSystem.getLine(Clip)) works; for tests and local runs.
 */
package stubs.sound;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * getMixer answers only for the identical INFO object, and each getLine call makes a new
 * SilentLine, with no limit on how many are handed out.
 */
public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Plays audio silently in real time", "1.0") {};
    private static final Mixer MIXER = new SilentMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    private static final class SilentMixer implements Mixer {
        private static final Line.Info[] SOURCES = {
                new DataLine.Info(Clip.class, null, AudioSystem.NOT_SPECIFIED),
                new DataLine.Info(SourceDataLine.class, null, AudioSystem.NOT_SPECIFIED)};

        public Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return SOURCES.clone(); }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        /** Any clip or source line, whatever the audio format. */
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("unsupported line: " + info);
            return new SilentLine(info);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Always empty here, while a Java Sound Mixer lists the source lines currently open on it.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }
}
