/*
 * Tests write a recording once per class, then replay it through BX.run on a daemon thread whose
 * ImageJ dialogs are answered by macro options, and press the live buttons. session() writes a
 * prefs file into a fresh home, points user.home at it and returns once a row has been processed.
 * close() stops the three worker threads, disposes shown windows and restores user.home. The
 * outputs are then checked from disk: .bin logs are byte-compared with rows of the source, PNGs
 * pixel-compared, movies reopened with FFmpeg. The remaining tests call writeLogBlock, saveStack
 * and renderAudio on hand-built objects.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.*;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.*;
import java.nio.*;
import java.util.Arrays;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import org.bytedeco.ffmpeg.global.*;
import org.bytedeco.javacv.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** .bin logs, PNG snapshots, the audio line and recorded movies. */
public class OutputsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so close() can restore the real home after each session.
     */
    static final String HOME = System.getProperty("user.home");
    /**
     * One row is 40 × 512 × 10 sample ints, plus 2 ints and 64 × 48 pixel ints: 207874 ints,
     * 831496 bytes. This is the same layout as the 83-int rows built in the byte-order test.
     */
    static final int ROW = 4 * (40 * 512 * 10 + 2 + 64 * 48);   // bytes of one row of rec
    static File rec;
    /**
     * The run() of the current session, set by session() and awaited in close().
     */
    Future<Object> running;

    @BeforeClass
    public static void recording() throws IOException {
        rec = tmp.newFile("rec.bin");
        // Written once for the whole class and only read afterwards, so the tests share it.
        RecordingWriter.write(rec, 1.5, 4000, 0.05, 0.03, 2.0, 64, 48, 0);
    }

    /** Runs job on a thread whose ImageJ dialogs take their values from options. */
    static Future<Object> macro(String options, Callable<Object> job) {
        // Macro options belong to a thread, so they are set on the worker thread itself before the
        // job runs.
        FutureTask<Object> task = new FutureTask<>(() -> { Macro.setOptions(Thread.currentThread(), options); return job.call(); });
        // The "Run$_" prefix makes dialogs read the options. Daemon, so a run that never ends
        // cannot keep the JVM alive.
        Thread t = new Thread(task, "Run$_outputs");
        t.setDaemon(true);
        t.start();
        return task;
    }

    /**
     * Polls up to 200 × 25 ms, about 5 s, then asserts, so a timeout fails with an assertion
     * instead of hanging.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
            Thread.sleep(25);
        assertTrue(c.getAsBoolean());
    }


    /** Starts a replay of rec as a user does, with these settings, and returns once it replays. */
    BX session(File home, String settings) throws Exception {
        // resolutionChoice is written first, then the caller's settings; each of their lines must
        // end with a newline.
        try (Writer w = new FileWriter(new File(home, "optinav_prefs.txt"))) { w.write("optinav.resolutionChoice=0\n" + settings); }
        // run() is given this folder as its home, so it finds the prefs file just written.
        System.setProperty("user.home", home.getPath());
        BX bx = new BX();
        running = macro("data=File buffer=2 input=[" + rec + "] skip=0", () -> { bx.run(); return null; });
        // Either run() ended early, or the main loop exists and has processed a row.
        until(() -> running.isDone() || bx.mainLoop != null && bx.currentRow >= 1);
        // get() rethrows a startup failure from run() here.
        if (running.isDone()) running.get();
        return bx;
    }

    /** Ends the session without BX.shutdown, which would end the JVM. */
    void close(BX bx) throws Exception {
        System.setProperty("user.home", HOME);
        System.clearProperty("audio.standin");
        bx.mainLoop.terminate();
        bx.acquisitionThread.terminate();
        bx.spectrogramThread.terminate();
        // run() is awaited only after its threads are told to stop. Five seconds is the limit
        // before the test fails.
        running.get(5, TimeUnit.SECONDS);
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;   // e.g. ImageJ's hidden frame
            // Listeners are removed first, so disposing does not run BX's window handlers.
            for (WindowListener l : w.getWindowListeners()) w.removeWindowListener(l);
            WindowManager.removeWindow(w);
            w.dispose();
        }
        if (bx.audioLine != null) bx.audioLine.close();
        // The replay input is closed last, releasing rec for later tests.
        bx.dataInput.close();
    }

    static DataInputStream open(File f) throws IOException {
        return new DataInputStream(new FileInputStream(f));
    }

    @Test
    public void logButtonLogsRowsThatReplayAsTheSourceOrSavesAPng() throws Exception {
        File home = tmp.newFolder();
        // The folder is joined to the file name with a backslash: the files land in home.
        BX bx = session(home, "optinav.rightClickChoice=1\noptinav.logDirectory=" + new File(home, "logs") + "\n");
        int[] shown;
        try {
            // The log is started, left running until at least three frames are logged, then
            // stopped.
            bx.logButton.doClick();
            assertEquals("Stop log", bx.logButton.getText());
            until(() -> bx.framesLogged >= 3);
            bx.logButton.doClick();
            // The PNG choice is made only after the replay has ended, so the snapshot and the
            // saved file show the same, frozen frame.
            until(() -> bx.replayEnded);   // frozen at the end of the file
            Thread.sleep(300);            // its last row drawn
            bx.logCheckBox.doClick();     // the PNG choice
            assertEquals("Save .png", bx.logButton.getText());
            // Cloned, so drawing after this point cannot change the copy.
            shown = ((int[]) bx.displayImage.getProcessor().getPixels()).clone();
            bx.logButton.doClick();
        } finally {
            close(bx);
        }
        // The four backslashes in the Java source become one literal backslash in the regex. The
        // .bin name is logs\ plus 8 digits, a dash, 6 digits. The PNG name is 10 digit-or-dash
        // characters, a space, then 12 digit-or-dot characters.
        File[] bin = home.listFiles((d, n) -> n.matches("logs\\\\\\d{8}-\\d{6}\\.bin")), png = home.listFiles((d, n) -> n.matches("logs\\\\[-\\d]{10} [.\\d]{12}\\.png"));
        assertEquals(1, bin.length);
        assertEquals(1, png.length);
        int[] saved = (int[]) IJ.openImage(png[0].getPath()).getProcessor().getPixels();
        // Only the low 24 bits are compared, so alpha differences are ignored.
        for (int i = 0; i < shown.length; i++)
            assertEquals("pixel " + i, shown[i] & 0xffffff, saved[i] & 0xffffff);

        PrefsStore source = new PrefsStore(), log = new PrefsStore();
        byte[] s, l;
        try (DataInputStream in = open(rec); DataInputStream lin = open(bin[0])) {
            // readHeader consumes the header, so the remaining bytes are rows only.
            assertTrue(source.readHeader(in));
            assertTrue(log.readHeader(lin));
            s = in.readAllBytes();
            l = lin.readAllBytes();
        }
        // data.secondsPerRing is the ring of the session that wrote the file; the rest describe the rows.
        for (String k : new String[] {"framesPerSecond", "tl", "width", "height", "theBlockSize", "serialNumber", "version", "theSampleRate"})
            assertEquals(k, source.getString("data." + k, null), log.getString("data." + k, "missing"));
        assertEquals("whole rows", 0, l.length % ROW);
        int n = l.length / ROW, k = 0;
        assertTrue(n + " rows", n >= 3);
        // Slides a row-aligned window over the source until the logged bytes match. With 3 logged
        // rows and 10 source rows, k tries 0 to 7 and stops at the first match.
        while (k * ROW + l.length <= s.length && !Arrays.equals(s, k * ROW, k * ROW + l.length, l, 0, l.length))
            k++;
        assertTrue("the logged rows are not rows of the source", k * ROW + l.length <= s.length);
    }

    static void save(BX bx, int mode, File f) throws Exception {
        bx.outputMode = mode;
        // outputMode picks the output kind, and saveStack's file dialog takes the path from
        // save=[...]. The call waits up to 30 s.
        macro("save=[" + f + "]", () -> { bx.saveStack(); return null; }).get(30, TimeUnit.SECONDS);
        assertTrue(f + " not written", f.length() > 0);
    }

    @Test
    public void recordThenSaveWritesTheMovieTheSaveChoiceAsksFor() throws Exception {
        File home = tmp.newFolder(), mp4 = new File(home, "a.mp4"), silent = new File(home, "v.mp4"), tif = new File(home, "m.tif");
        // Set before run() and cleared in close(); the test then expects an audio line.
        System.setProperty("audio.standin", "true");
        BX bx = session(home, "");
        ImageStack movie;
        try {
            assertNotNull("no audio line", bx.audioLine);
            // Each click flips muteControl, so two clicks leave it on.
            bx.muteCheckBox.doClick();
            assertFalse("Mute off", bx.muteControl.getValue());
            bx.muteCheckBox.doClick();
            assertTrue("Mute on", bx.muteControl.getValue());
            // About half a second of recording yields at least two frames.
            bx.recordButton.doClick();
            Thread.sleep(500);
            bx.recordButton.doClick();
            assertTrue(bx.stackImage.getWindow().isShowing());
            movie = bx.stackImage.getStack();
            assertTrue(movie.getSize() >= 2);
            // Per the checks below: mode 0 writes H.264 with one audio channel, mode 2 video
            // without audio, mode 1 a TIFF stack.
            save(bx, 0, mp4);
            save(bx, 2, silent);
            save(bx, 1, tif);
        } finally {
            close(bx);
        }
        assertEquals(movie.getSize(), IJ.openImage(tif.getPath()).getStackSize());
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(silent)) {
            g.start();
            assertTrue(g.hasVideo());
            assertFalse(g.hasAudio());
        }
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(mp4)) {
            // Samples are requested as signed 16-bit, so samples[0] can be read as a ShortBuffer.
            g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
            g.start();
            assertEquals(avcodec.AV_CODEC_ID_H264, g.getVideoCodec());
            assertEquals(1, g.getAudioChannels());
            int images = 0, loudest = 0;
            for (Frame f; (f = g.grab()) != null; ) {
                // images++ == 0 is true only for the first image.
                if (f.image != null && images++ == 0) {
                    // the first frame comes back in its colours (H.264 is lossy: compare the means)
                    var bi = new Java2DFrameConverter().convert(f);
                    // c = 0, 8 and 16 select the blue, green and red bytes of each packed pixel.
                    // The mean difference must stay within 8 levels.
                    for (int c = 0; c < 24; c += 8) {
                        double d = 0;
                        for (int i = 0; i < 64 * 48; i++)
                            d += (bi.getRGB(i % 64, i / 64) >> c & 255) - (movie.getProcessor(1).get(i) >> c & 255);
                        assertEquals("colour bits " + c, 0, d / (64 * 48), 8);
                    }
                }
                if (f.samples != null)
                    for (ShortBuffer sb = (ShortBuffer) f.samples[0]; sb.hasRemaining(); )
                        loudest = Math.max(loudest, Math.abs(sb.get()));
            }
            assertEquals(movie.getSize(), images);
            // The recorded track has to reach beyond ±1000.
            assertTrue("silent audio", loudest > 1000);
        }
    }

    @Test
    public void aVideoThatCannotBeWrittenShowsAnError() throws Exception {
        ReplayTest.Session bx = new ReplayTest.Session();
        // Fields are set by hand so saveStack needs no run(): a one-slice 64 × 48 movie.
        bx.imageWidth = 64; bx.imageHeight = 48; bx.slowMotionFactor = 1; bx.audioPos = 4410;
        bx.frameConverter = new Java2DFrameConverter();
        ImageStack stack = new ImageStack(64, 48);
        stack.addSlice(new ij.process.ColorProcessor(64, 48));
        bx.stackImage = new ImagePlus("movie", stack);
        bx.outputMode = 2;
        // The folder "missing" is never created, so writing fails; the failure must land in errors
        // exactly once.
        macro("save=[" + new File(tmp.getRoot(), "missing/v.mp4") + "]", () -> { bx.saveStack(); return null; }).get(30, TimeUnit.SECONDS);
        assertEquals(1, bx.errors.size());
    }

    /** writeLogBlock: rows in the byte order littleEndianLog selects, up to maxLogTime * framesPerSecond rows. */
    @Test
    public void logRowsTakeTheByteOrderOfLittleEndianLogAndStopAtTheMaximumLogTime() throws Exception {
        BX bx = new BX();
        // rows of one block of 2 samples of 40 channels, a 1 x 1 image and 2 timestamp ints
        bx.blockSize = 2; bx.ringBlocksPerFrame = 1; bx.matrixSize = 40; bx.imageWidth = bx.imageHeight = 1;
        // 83 ints per row: 40 channels × 2 samples × 1 block, plus 2, plus 1 pixel.
        bx.byteBuffer = new byte[bx.byteBufferSize = 4 * 83];
        bx.ringBuffer = new int[83];
        for (int i = 0; i < 83; i++)
            bx.ringBuffer[i] = (i - 41) * 0x01020304 + i;
        bx.translator = new Translator(0);
        bx.folder = new File(tmp.getRoot(), "order").getPath();
        bx.dateFormat2 = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
        bx.headerPrefs = new PrefsStore();
        bx.logButton = new JButton("Stop log");
        bx.logActive = true;
        // 0.5 s × 4 frames per second allows two rows before the log closes.
        bx.maxLogTime = 0.5;
        bx.framesPerSecond = 4;   // 2 rows
        bx.openOutputFile();      // sets littleEndianLog as logging uses it
        ReplayTest.call(bx, "writeLogBlock", 0);
        // The first row is written in the order openOutputFile set, the second in the flipped
        // order. The third call reaches the limit and closes the log.
        bx.littleEndianLog = !bx.littleEndianLog;
        ReplayTest.call(bx, "writeLogBlock", 0);
        ReplayTest.call(bx, "writeLogBlock", 0);
        ReplayTest.call(bx, "writeLogBlock", 0);   // a later row of the same pass, the log closed
        assertNull(bx.logStream);
        assertFalse(bx.logActive);
        assertEquals("Log .bin data", bx.logButton.getText());
        // The folder is joined with a backslash, so the file sits in the temporary root with a
        // name starting "order\".
        File[] f = tmp.getRoot().listFiles((d, n) -> n.startsWith("order\\"));
        try (DataInputStream in = open(f[0])) {
            assertTrue(new PrefsStore().readHeader(in));
            for (int v : bx.ringBuffer)
                assertEquals(v, in.readInt());   // as ReplaySource reads rows
            ByteBuffer other = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            // Exactly one more row follows, in the flipped order.
            assertEquals(4 * 83, other.capacity());
            for (int v : bx.ringBuffer)
                assertEquals(v, other.getInt());
        }
    }

    @Test
    public void audioIsTheMicrophoneOrWithARoiTheChannelsAlignedByItsDelays() throws Exception {
        // as run() sizes them for blocks of 512 at 50 kHz, played at 44.1 kHz
        BX bx = new BX();
        bx.activeChannels = 40; bx.fftSize = 1024; bx.halfFftSize = 512; bx.sampleRate = 50000; bx.audioSampleRate = 44100;
        // audioFrames = 512 × 44100 / 50000 = 451 in integer division, giving 902 bytes of 16-bit
        // mono.
        bx.audioBytes = new byte[2 * (bx.audioFrames = 512 * 44100 / 50000)];
        bx.audioSamples = new float[bx.audioFrames];
        bx.audioOut = new float[bx.audioCapacity = 5000];
        bx.focusSamples = new float[1024][20];
        bx.singularVector = new float[20];
        bx.focusedSignal = new float[1024];
        bx.focusDelays = new int[20];
        bx.selectedMic = 3;   // the microphone played without a ROI
        for (int j = 0; j < 20; j++)
            bx.focusDelays[j] = bx.focusMics[j] % 5;
        // channel c hears s(t) = 20000 sin(2 pi t / 17) delayed by c % 5 samples
        float[][] ch = new float[41][1024];
        for (int c = 0; c < 40; c++)
            for (int t = 0; t < 1024; t++)
                ch[c][t] = (float) (20000 * Math.sin(2 * Math.PI * (t - c % 5) / 17));
        for (boolean roi : new boolean[] {false, true}) {
            bx.hasRoi = bx.recordingMovie = roi;
            ReplayTest.call(bx, "renderAudio", ch, bx.audioBytes);
            // Output sample k is compared with input index a = 512 + k × 50000 / 44100, in the
            // second half of the block; for k = 100, a = 625. Without a ROI, microphone 3 is
            // played at a quarter of its level. With a ROI, the aligned signal s(a) at a quarter,
            // within 50.
            for (int k = 0; k < 440; k++) {
                int a = 512 + k * 50000 / 44100;
                double expected = (roi ? 20000 * Math.sin(2 * Math.PI * a / 17) : ch[3][a]) / 4;
                // Little-endian: the low byte is masked, and the cast to short keeps the sign of
                // the high byte.
                short played = (short) (bx.audioBytes[2 * k] & 255 | bx.audioBytes[2 * k + 1] << 8);
                assertEquals("roi " + roi + " sample " + k, expected, played, roi ? 50 : 2);
            }
        }
        // recorded only while recordingMovie is set: the second pass
        assertEquals(bx.audioFrames, bx.audioPos);
        assertEquals(bx.audioSamples[7], bx.audioOut[7], 0);
    }
}
