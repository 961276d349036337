// Sound-device stand-in (see StandinMixerProvider): a mixer that hands out any number of PCM
// SourceDataLines. A line plays silently in real time: while running it drains its buffer at
// frameRate * frameSize bytes per second, so write() blocks as on a real device. Each line has
// MASTER_GAIN and MUTE controls.
package audiostandin;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.*;

public class StandinMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in audio", "dalvaRex",
            "Silent real-time output for machines without a sound card", "1.0") { };
    private static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true) };
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final List<Line> openLines = new ArrayList<>();
    private final Listeners listeners = new Listeners();
    private boolean open;

    // ---- Mixer ----
    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE_INFO }; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info != null && info.matches(SOURCE_INFO); }
    @Override public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
        AudioFormat format = DEFAULT_FORMAT;
        if (info instanceof DataLine.Info)
            for (AudioFormat f : ((DataLine.Info) info).getFormats())
                if (fullySpecified(f)) { format = f; break; }
        return new Output(format);
    }

    @Override public synchronized Line[] getSourceLines() { return openLines.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }
    @Override public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // ---- Line (the mixer itself) ----
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() {
        synchronized (this) { if (open) return; open = true; }
        listeners.fire(this, LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
    }
    @Override public void close() {
        Line[] lines = getSourceLines();
        for (Line l : lines) l.close();
        synchronized (this) { if (!open) return; open = false; }
        listeners.fire(this, LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
    }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("Unsupported control type: " + type);
    }
    @Override public void addLineListener(LineListener l) { listeners.add(l); }
    @Override public void removeLineListener(LineListener l) { listeners.remove(l); }

    static boolean fullySpecified(AudioFormat f) {
        return f != null && f.getFrameSize() > 0 && f.getFrameRate() > 0 && f.getSampleRate() > 0
                && f.getChannels() > 0 && f.getSampleSizeInBits() > 0
                && (AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
                    || AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding()));
    }

    private static final class Listeners {
        private final List<LineListener> list = new ArrayList<>();
        synchronized void add(LineListener l) { if (l != null && !list.contains(l)) list.add(l); }
        synchronized void remove(LineListener l) { list.remove(l); }
        void fire(Line line, LineEvent.Type type, long position) {
            LineListener[] copy;
            synchronized (this) { copy = list.toArray(new LineListener[0]); }
            for (LineListener l : copy) l.update(new LineEvent(line, type, position));
        }
    }

    /** A silent real-time SourceDataLine. All state is guarded by this. */
    final class Output implements SourceDataLine {
        private final Listeners lineListeners = new Listeners();
        /**
         * The gain and mute controls only hold the values set on them and change nothing, as the
         * line has no sound for them to act on; on a real device they change the output level.
         */
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
                -80f, 6.0206f, 0.01f, AudioSystem.NOT_SPECIFIED, 0f, "dB") { };
        private final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) { };
        private AudioFormat format;
        private int bufferSize;
        private boolean lineOpen, running;
        private double queued, consumed;   // bytes in the buffer; bytes played since open
        private long lastNanos;
        private int breaks;                // counts stop/flush/close, which end a blocked write or drain

        Output(AudioFormat format) { this.format = format; bufferSize = defaultBufferSize(format); }

        private int defaultBufferSize(AudioFormat f) {   // half a second
            return Math.max(1, (int) (f.getFrameRate() / 2)) * f.getFrameSize();
        }

        /** Advances playback to now. */
        private void update() {
            long now = System.nanoTime();
            if (running) {
                double played = Math.min(queued, (now - lastNanos) * 1e-9 * format.getFrameRate() * format.getFrameSize());
                queued -= played;
                consumed += played;
                if (queued < 1e-6) queued = 0;
            }
            lastNanos = now;
        }

        private double byteRate() { return format.getFrameRate() * format.getFrameSize(); }

        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }

        @Override public void open() throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
        @Override public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }

        @Override public void open(AudioFormat f, int size) throws LineUnavailableException {
            if (!fullySpecified(f)) throw new IllegalArgumentException("Unsupported format: " + f);
            synchronized (this) {
                if (lineOpen) {
                    if (!f.matches(format)) throw new IllegalStateException("Line already open with format " + format);
                    return;
                }
                format = f;
                int frame = f.getFrameSize();
                bufferSize = size > 0 ? Math.max(frame, size / frame * frame) : defaultBufferSize(f);
                lineOpen = true;
                running = false;
                queued = consumed = 0;
                lastNanos = System.nanoTime();
            }
            synchronized (StandinMixer.this) { openLines.add(this); }
            lineListeners.fire(this, LineEvent.Type.OPEN, 0);
        }

        @Override public void close() {
            long pos;
            synchronized (this) {
                if (!lineOpen) return;
                update();
                pos = getLongFramePosition();
                lineOpen = running = false;
                queued = 0;
                breaks++;
                notifyAll();
            }
            synchronized (StandinMixer.this) { openLines.remove(this); }
            lineListeners.fire(this, LineEvent.Type.CLOSE, pos);
        }

        @Override public synchronized boolean isOpen() { return lineOpen; }

        /**
         * A drain() called from another thread does not end a write blocked here, because drain
         * never increments breaks. Under the Java Sound contract, a drain, like a stop, flush or
         * close, ends the wait, and write returns the bytes written so far.
         */
        @Override public int write(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len % frame != 0) throw new IllegalArgumentException("Length " + len + " is not a whole number of frames");
            if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException("off " + off + ", len " + len);
            int written = 0;
            synchronized (this) {
                int myBreaks = breaks;
                while (lineOpen && breaks == myBreaks) {
                    update();
                    int space = (int) ((bufferSize - Math.ceil(queued - 1e-6)) / frame) * frame;
                    int n = Math.min(len - written, Math.max(0, space));
                    queued += n;
                    written += n;
                    if (written == len) break;
                    try {
                        if (!running) wait();
                        else {   // sleep until the rest fits, or at most the buffer, is free again
                            double need = Math.min(len - written, bufferSize) - (bufferSize - queued);
                            long nanos = Math.max(500_000L, (long) (need / byteRate() * 1e9));
                            wait(nanos / 1_000_000, (int) (nanos % 1_000_000));
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return written;
        }

        /**
         * On a stopped line this returns at once, even with data queued. Under the Java Sound
         * contract, drain on a stopped line blocks until the line is running and its queue is
         * empty.
         */
        @Override public void drain() {
            synchronized (this) {
                int myBreaks = breaks;
                while (lineOpen && running && breaks == myBreaks) {
                    update();
                    if (queued <= 0) break;
                    long nanos = Math.max(500_000L, (long) (queued / byteRate() * 1e9));
                    try {
                        wait(nanos / 1_000_000, (int) (nanos % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        @Override public synchronized void flush() {
            update();
            queued = 0;
            breaks++;
            notifyAll();
        }

        @Override public void start() {
            long pos;
            synchronized (this) {
                if (!lineOpen || running) return;
                update();
                running = true;
                pos = getLongFramePosition();
                notifyAll();
            }
            lineListeners.fire(this, LineEvent.Type.START, pos);
        }

        @Override public void stop() {
            long pos;
            synchronized (this) {
                if (!running) return;
                update();
                running = false;
                breaks++;
                pos = getLongFramePosition();
                notifyAll();
            }
            lineListeners.fire(this, LineEvent.Type.STOP, pos);
        }

        @Override public synchronized boolean isRunning() { return running; }
        @Override public synchronized boolean isActive() { update(); return running && queued > 0; }
        @Override public synchronized AudioFormat getFormat() { return format; }
        @Override public synchronized int getBufferSize() { return bufferSize; }

        @Override public synchronized int available() {
            if (!lineOpen) return 0;
            update();
            int frame = format.getFrameSize();
            return Math.max(0, (int) ((bufferSize - Math.ceil(queued - 1e-6)) / frame) * frame);
        }

        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() {
            update();
            return (long) (consumed / format.getFrameSize() + 1e-9);
        }
        @Override public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        @Override public Control[] getControls() { return new Control[] { gain, mute }; }
        @Override public boolean isControlSupported(Control.Type type) {
            return type == FloatControl.Type.MASTER_GAIN || type == BooleanControl.Type.MUTE;
        }
        @Override public Control getControl(Control.Type type) {
            if (type == FloatControl.Type.MASTER_GAIN) return gain;
            if (type == BooleanControl.Type.MUTE) return mute;
            throw new IllegalArgumentException("Unsupported control type: " + type);
        }
        @Override public void addLineListener(LineListener l) { lineListeners.add(l); }
        @Override public void removeLineListener(LineListener l) { lineListeners.remove(l); }
    }
}
