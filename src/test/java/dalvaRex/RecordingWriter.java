/*
 * main reads the optional length, tone and source position and passes them down to the
 * nine-argument write, which does all the work. In write, a BX is built only to read its
 * microphone positions and ambient temperature, and each microphone's delay is computed once. The
 * header then goes out through a PrefsStore, and every row is filled in one reused ByteBuffer and
 * written whole. A row holds blocks × 512 × 40 audio ints ordered block, microphone, sample, then
 * a millisecond timestamp as two ints, then width × height pixel ints, so every row has the same
 * size.
 */
package dalvaRex;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Test helper: writes a synthetic .bin recording in the layout BX logs and replays (header, then
 * rows of audio blocks, two timestamp ints and the camera pixels): 40 microphones at the array's
 * positions hear one tone source, each delayed by its distance, with a plain mid-grey image.
 * Usage: java -cp ... dalvaRex.RecordingWriter out.bin [seconds] [freqHz] [x y z]
 * (source position in metres: x right and y up as seen in the image, z away from the array).
 */
public class RecordingWriter {

    /**
     * Sample rate in samples a second, samples per block, default image size, microphone count and
     * rows (frames) a second; the row length below is derived from RATE, FPS and BLOCK.
     */
    static final int RATE = 50000, BLOCK = 512, WIDTH = 640, HEIGHT = 480, CHANNELS = 40;
    static final double FPS = 10;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: RecordingWriter out.bin [seconds] [freqHz] [x y z]");
            return;
        }
        // Missing arguments take the defaults: 10 s at 4000 Hz.
        double seconds = args.length > 1 ? Double.parseDouble(args[1]) : 10;
        double freq = args.length > 2 ? Double.parseDouble(args[2]) : 4000;
        double[] p = { 0.3, 0.2, 2.0 };
        // Only as many coordinates as are given replace the defaults (0.3, 0.2, 2.0): out.bin 5
        // 3000 1 gives x = 1, with y and z left at 0.2 and 2.0.
        for (int i = 0; i < 3 && args.length > 3 + i; i++)
            p[i] = Double.parseDouble(args[3 + i]);
        write(new File(args[0]), seconds, freq, p[0], p[1], p[2]);
    }

    static void write(File file, double seconds, double freq, double x, double y, double z) throws IOException {
        // Default image size and no tacho pulse.
        write(file, seconds, freq, x, y, z, WIDTH, HEIGHT, 0);
    }

    /** As above with the image size, and with rpm > 0 a tacho pulse (bit 0 of channel 0) once per revolution. */
    static void write(File file, double seconds, double freq, double x, double y, double z,
            int width, int height, double rpm) throws IOException {
        BX bx = new BX();
        bx.matrixSize = CHANNELS;
        // The BX serves only as the source of micPositions and ambientTemp, with its channels set
        // up for 40 microphones first.
        bx.setupChannels();
        // array frame in inches: x and y point the other way from the image's right and up
        double[] src = { -x / 0.0254, -y / 0.0254, z / 0.0254 };
        // Speed of sound in inches a second, to match the inch positions: ambientTemp is taken as
        // °C, turned into °F, then into degrees Rankine by adding 459.7; sqrt(2405.2 × R) gives
        // feet a second, and × 12 gives inches. At 20 °C: 527.7 R, about 1126.6 ft/s, about 13,519
        // in/s.
        double c = Math.sqrt(2405.2 * (459.7 + (9.0 * bx.ambientTemp / 5.0 + 32.0))) * 12.0;
        double[] delay = new double[CHANNELS];
        for (int m = 0; m < CHANNELS; m++) {
            double dx = bx.micPositions[m][0] - src[0], dy = bx.micPositions[m][1] - src[1], dz = bx.micPositions[m][2] - src[2];
            // Travel time in seconds from the source to microphone m; it is subtracted from each
            // sample's time below, so farther microphones hear the tone later.
            delay[m] = Math.sqrt(dx * dx + dy * dy + dz * dz) / c;
        }
        // blocks per row as BX.configureSession derives them: rounded, at least 2, even
        int blocks = (int) (RATE / FPS / BLOCK + 0.5);
        if (blocks < 2) blocks = 2;
        if (blocks % 2 == 1) blocks++;
        // Rounded up, so the file can run a little long: 1.5 s is 75000 / 5120 = 14.65 rows,
        // giving 15 rows (1.536 s).
        int rows = (int) Math.ceil(seconds * RATE / (blocks * BLOCK));
        PrefsStore header = new PrefsStore();
        header.put("data.framesPerSecond", FPS);
        header.put("data.tl", 2.0 * BLOCK);
        header.put("data.secondsPerRing", 10.0);
        header.put("data.width", width);
        header.put("data.height", height);
        header.put("data.theBlockSize", BLOCK);
        header.put("data.serialNumber", "SYNTHETIC");
        header.put("data.version", 4.202);
        header.put("data.theSampleRate", RATE);
        // A fixed seed gives the same noise, and so the same audio, on every run; only the
        // timestamps change with the clock.
        Random noise = new Random(1);
        // Four bytes per int: the audio, two timestamp ints and one int per pixel. For 64 × 48
        // that is 204,800 + 2 + 3,072 = 207,874 ints; the whole array is written each row, so
        // every slot must be filled.
        ByteBuffer row = ByteBuffer.allocate(4 * (blocks * BLOCK * CHANNELS + 2 + width * height));
        long t0 = System.currentTimeMillis();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            DataOutputStream data = new DataOutputStream(out);
            // The header precedes all rows; writeTo reporting false is turned into an IOException.
            if (!header.writeTo(out, data))
                throw new IOException("cannot write the header to " + file);
            for (int r = 0; r < rows; r++) {
                // Rewinds the position so the same buffer is refilled; nothing is zeroed, because
                // every int is overwritten.
                row.clear();
                for (int b = 0; b < blocks; b++)
                    for (int m = 0; m < CHANNELS; m++)
                        for (int i = 0; i < BLOCK; i++) {
                            // The sample count runs on from the start of the file across blocks
                            // and rows; subtracting the delay shifts each microphone's copy of the
                            // tone.
                            double t = (double) ((r * blocks + b) * BLOCK + i) / RATE - delay[m];
                            // Amplitude 30000, with Gaussian noise of standard deviation 300.
                            double v = 30000 * Math.sin(2 * Math.PI * freq * t) + 300 * noise.nextGaussian();
                            // the low 8 bits carry flags (bit 0: tacho), the sample sits above them
                            long n = (long) (r * blocks + b) * BLOCK + i;
                            // The pulse period in samples is 60 × RATE / rpm, so 1500 rpm gives
                            // 2000 samples; bit 0 is set on channel 0 for the first 50 samples of
                            // each period and is clear everywhere else.
                            int pulse = m == 0 && rpm > 0 && n % Math.round(60 * RATE / rpm) < 50 ? 1 : 0;
                            // Shifting left by 8 leaves the low byte for the flags; 30000 × 256 is
                            // about 7.7 million, far inside int range.
                            row.putInt(((int) Math.round(v) << 8) | pulse);
                        }
                long t = t0 + Math.round(1000.0 * r * blocks * BLOCK / RATE);
                // Clock time at the row's first sample (t0 plus the row's offset, 102.4 ms a row,
                // rounded), stored as the high then the low 32 bits; ByteBuffer is big-endian by
                // default.
                row.putInt((int) (t >> 32)).putInt((int) t);
                for (int i = 0; i < width * height; i++)
                    row.putInt(0x808080);
                data.write(row.array());
            }
            // Pushes the buffered bytes out before the try closes the stream.
            data.flush();
        }
    }
}
