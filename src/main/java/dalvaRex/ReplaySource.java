/*
 * Paces a recorded session back at the session's block rate. Each row of the stream is read whole
 * and split into its audio ints and its frame ints. readBlock sleeps until the next block is due,
 * then walks a sample position through the current row, loading the next row when the position
 * reaches the row's end and writing zeros once the data has ended. readFrame copies the current
 * row's frame into the ring and uses sinceFrame, which readBlock accumulates, to decide when to
 * stop. All access to position, the row arrays and sinceFrame is synchronized; nextBlock is
 * volatile so that restart can reset the clock from another thread.
 */
package dalvaRex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Plays back the rows of a .bin log file (after its header) in real time. Each row holds the
 * audio of blocksPerFrame file blocks (channel-major within each block), two timestamp ints and
 * the camera pixels. The audio is handed out re-blocked to the session's block size, one block
 * per block period; the image of the row being played is copied into the ring on request.
 */
class ReplaySource {

    final DataInputStream input;
    final double blockPeriodMs;
    final boolean perfectAlignment;
    final double frameDuration;
    final int blockSize, channels, fileBlockSize, rowSamples;
    final byte[] rowBytes;
    final int[] audio;
    /** The current row's two timestamp ints, then its pixels */
    final int[] frame;
    /** Samples of each channel of the current row already handed out */
    int position;
    long rowCount = 0;
    long firstTime;
    boolean ended = false;
    /** Samples per channel handed out since the last readFrame, i.e. in the current ring row */
    int sinceFrame = 0;
    /** Time the next block is due, in nanoseconds; 0 restarts the clock */
    volatile long nextBlock = 0;

    ReplaySource(DataInputStream in, double blockPeriodMs, int width, int height, boolean perfectAlignment,
            int rowAudioInts, double frameDuration, int blockSize, int channels, int fileBlockSize,
            int blocksPerFrame) {
        input = in;
        this.blockPeriodMs = blockPeriodMs;
        this.perfectAlignment = perfectAlignment;
        this.frameDuration = frameDuration;
        this.blockSize = blockSize;
        this.channels = channels;
        this.fileBlockSize = fileBlockSize;
        // Samples per channel in one row. For example, 256-sample file blocks with 4 blocks per
        // frame give 1024.
        rowSamples = fileBlockSize * blocksPerFrame;
        audio = new int[rowAudioInts];
        frame = new int[2 + width * height];
        // Four bytes per int, with the audio ints before the frame ints, matching the order in
        // which loadRow splits the row.
        rowBytes = new byte[4 * (audio.length + frame.length)];
        // Starting at rowSamples marks the current row as used up, so the first readBlock loads a
        // row.
        position = rowSamples;
    }

    // Reads the next row; false at the end of the data.
    private boolean loadRow() {
        try {
            // readFully throws EOFException, an IOException, on a short row, so a partial trailing
            // row also ends the replay.
            input.readFully(rowBytes);
        } catch (IOException e) {
            ended = true;
            return false;
        }
        IntBuffer ints = ByteBuffer.wrap(rowBytes).asIntBuffer();
        ints.get(audio);
        ints.get(frame);
        // Joins the two ints into one long: frame[0] is the high word, and the mask keeps a
        // negative low word from sign-extending.
        long t = ((long) frame[0] << 32) | (frame[1] & 0xffffffffL);
        if (rowCount == 0)
            firstTime = t;
        // With perfect alignment the timestamps follow the frame duration, not the recorded clock.
        if (perfectAlignment) {
            // Row n is stamped firstTime + round(1000 * n * frameDuration). For example,
            // frameDuration 0.1 gives row 5 firstTime + 500.
            t = firstTime + Math.round(1000.0 * rowCount * frameDuration);
            frame[0] = (int) (t >> 32);
            frame[1] = (int) t;
        }
        rowCount++;
        position = 0;
        return true;
    }

    /** Waits for the next block period, then fills b[ch*blockSize+i]; samples past the end are 0. */
    void readBlock(int[] b) {
        long now = System.nanoTime();
        if (nextBlock == 0)
            nextBlock = now;
        // The due time advances from the previous due time, not from now, so late wake-ups do not
        // accumulate drift. When playback falls behind, the following blocks are produced without
        // sleeping until it catches up.
        nextBlock += (long) (blockPeriodMs * 1e6);
        try {
            if (nextBlock > now)
                Thread.sleep((nextBlock - now) / 1000000, (int) ((nextBlock - now) % 1000000));
        } catch (InterruptedException e) {
            // On interrupt, b is left unfilled and sinceFrame does not advance.
            return;
        }
        synchronized (this) {
            for (int i = 0; i < blockSize; i++) {
                // Once ended is set, loadRow is no longer attempted, and every remaining sample of
                // the block is 0.
                if (position == rowSamples && (ended || !loadRow())) {
                    for (int ch = 0; ch < channels; ch++)
                        b[ch * blockSize + i] = 0;
                    continue;
                }
                // sample j of file block k for channel ch
                int k = position / fileBlockSize, j = position % fileBlockSize;
                for (int ch = 0; ch < channels; ch++)
                    b[ch * blockSize + i] = audio[(k * channels + ch) * fileBlockSize + j];
                position++;
            }
            // Zero-filled samples past the end also count toward sinceFrame.
            sinceFrame += blockSize;
        }
    }

    /**
     * Copies the timestamp and pixels of the row being played to ring[index...]. Throws at the end
     * of the data: when what is left would not fill another ring row as long as this one, so the
     * replay freezes on the last whole row.
     */
    synchronized void readFrame(int index, int[] ring) throws IOException {
        System.arraycopy(frame, 0, ring, index, frame.length);
        // This is the samples still unplayed in the current row plus one rowSamples for each whole
        // row the stream reports available. For example, rowSamples 1024, position 800 and two
        // rows buffered give 224 + 2048 = 2272.
        long left = rowSamples - position + (long) input.available() / rowBytes.length * rowSamples;
        boolean last = ended || left < sinceFrame;
        sinceFrame = 0;
        if (last)
            throw new EOFException("end of replay data");
    }

    /** Skips whole rows; false if the data ends first. */
    synchronized boolean seek(int rows) {
        for (int r = 0; r < rows; r++)
            if (!loadRow())
                return false;
        // Leaves the last skipped row's timestamp and pixels in frame and marks its audio as used
        // up, so the next readBlock starts on the following row.
        position = rowSamples;
        return true;
    }

    /** Restarts the pacing clock, e.g. after a pause. */
    void restart() {
        nextBlock = 0;
    }
}
