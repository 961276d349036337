/*
 * Checks replay of a recorded file from both ends. One test drives BX.run end to end on a macro
 * thread over a RecordingWriter file. The rest exercise single steps against small hand-made
 * streams: configureSession's refusal, ReplaySource's reblocking, skipInputSeconds, recordFrame's
 * freeze and AcquisitionThread's pacing. rows builds a stream whose every sample and frame value
 * is known from its position, source wraps it in a ReplaySource, and call reaches BX's non-public
 * methods by reflection. A test that runs BX for real must point user.home at a prepared folder,
 * wait by polling, and at the end stop the loops and dispose the windows itself.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.Macro;
import ij.WindowManager;
import ij.text.TextPanel;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowListener;
import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import javax.swing.JButton;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Replay of a recording (file mode) and the rules it rests on. */
public class ReplayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A BX whose error messages are kept instead of shown. */
    static class Session extends BX {
        /**
         * Every message showError would have displayed, in order; the tests expect it to be empty
         * or to hold exactly one.
         */
        final List<String> errors = new ArrayList<>();

        @Override
        void showError(String message) {
            errors.add(message);
        }
    }

    /**
     * Matches by name and argument count only, not by parameter types, so non-public BX methods
     * are reached without naming signatures. An exception thrown inside comes back wrapped in
     * InvocationTargetException, and NoSuchMethodException is thrown when nothing matches.
     */
    static Object call(BX bx, String name, Object... args) throws Exception {
        for (Method m : BX.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bx, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs job on a thread whose dialogs take their values from the macro options (ImageJ reads them on "Run$_" threads). */
    static FutureTask<Object> macro(String options, Callable<Object> job) {
        // A FutureTask lets the caller wait with a timeout and receive the job's result or its
        // exception.
        FutureTask<Object> task = new FutureTask<>(() -> {
            Macro.setOptions(Thread.currentThread(), options);
            return job.call();
        });
        Thread t = new Thread(task, "Run$_replay");
        // Daemon, so a job stuck in a dialog cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return task;
    }

    /** n rows after the header: 2 channels, 2 file blocks of 4 per row; sample s of channel c is 100 s + c; row r's frame is {0, r, r} (a 1 x 1 image). */
    static DataInputStream rows(int n) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // s counts samples per channel across rows: row 0 holds samples 0..7 and row 1 holds
        // 8..15. Each file block writes channel 0's four samples, then channel 1's, so row 0,
        // block 1, channel 1, j = 2 is 100 × 6 + 1 = 601.
        for (int r = 0, s = 0; r < n; r++) {
            for (int k = 0; k < 2; k++, s += 4)
                for (int c = 0; c < 2; c++)
                    for (int j = 0; j < 4; j++)
                        out.writeInt(100 * (s + j) + c);
            // The three ints after each row's audio form the frame {0, r, r} of the 1 x 1 image.
            out.writeInt(0);
            out.writeInt(r);
            out.writeInt(r);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static ReplaySource source(DataInputStream in, int blockSize) {
        // Only the session block size varies between the tests.
        return new ReplaySource(in, 0.01, 1, 1, false, 16, 0.16, blockSize, 2, 4, 2);
    }

    static String[] line(TextPanel list, int i) {
        // Splits a console line into its tab-separated columns.
        return list.getLine(i).split("\t");
    }

    @Test
    public void replayShowsTheSourceWhereItWasPut() throws Exception {
        File rec = tmp.newFile("rec.bin"), home = tmp.newFolder("home");
        // 1.5 s at 64 × 48 makes 15 rows of 0.1024 s, with the source 5 cm right, 3 cm up and 2 m
        // away.
        RecordingWriter.write(rec, 1.5, 4000, 0.05, 0.03, 2.0, 64, 48, 0);
        try (Writer w = new FileWriter(new File(home, "optinav_prefs.txt"))) {
            w.write("optinav.resolutionChoice=0\n");   // 32 x 24 grid
        }
        String userHome = System.getProperty("user.home");
        // Points user.home at the folder holding the prepared optinav_prefs.txt for this run; the
        // finally restores it.
        System.setProperty("user.home", home.getPath());
        Session bx = new Session();
        // The macro options answer the startup dialogs: file input from rec, skipping 0 seconds.
        FutureTask<Object> running = macro("data=File buffer=2 input=[" + rec + "] skip=0", () -> {
            bx.run();
            return null;
        });
        try {
            // Polls up to 200 × 50 ms, that is 10 s, for the replay to reach the end of the file.
            for (int i = 0; i < 200 && !bx.replayEnded; i++)
                Thread.sleep(50);
            // The end of the file freezes the replay on its last whole row (15 rows of 0.1024 s).
            assertTrue("not frozen at the end of the file", bx.replayEnded);
            assertFalse(bx.acquiring);
            // Lets display work still queued after the freeze finish before any error is counted.
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), bx.errors);
            // Bin of the tone: at 50000 / 1024 ≈ 48.83 Hz a bin, 4000 Hz falls at 81.92, so 82;
            // the checks allow one bin either way.
            int tone = Math.round(4000 / bx.binWidth);
            float[] row = bx.spectrogram[bx.currentRow];
            assertEquals("spectrogram", tone, argmax(row), 1);
            assertEquals("spectrum plot", tone, argmax(bx.dbValues), 1);
            // The peak list: after the display's start-up pass, each line places the source.
            TextPanel list = bx.consoleWindow.getTextPanel();
            int n = list.getLineCount();
            assertTrue(n + " lines", n >= 5);
            // The last line is the start of the last row: 14 × 0.1024 = 1.4336 s.
            assertEquals("1.434", line(list, n - 1)[0]);
            // Width of one map cell at the base distance, with pixelAngle read as milliradians;
            // every placed x and y must lie within two cells of the true position.
            double cell = bx.baseDistance * Math.tan(bx.pixelAngle / 1000.0);
            // Index 0 is skipped because it comes from the start-up pass.
            for (int i = 1; i < n; i++) {
                String[] v = line(list, i);
                assertEquals("4000.0", v[1]);
                assertEquals(list.getLine(i), 0.05, Double.parseDouble(v[6]), 2 * cell);
                assertEquals(list.getLine(i), 0.03, Double.parseDouble(v[7]), 2 * cell);
                assertEquals("2.000", v[8]);
            }
            // The frame slider browses the frozen buffer: frame 2 is shown again.
            bx.frameScrollbar.setValue(2);
            for (AdjustmentListener l : bx.frameScrollbar.getAdjustmentListeners())
                l.adjustmentValueChanged(new AdjustmentEvent(bx.frameScrollbar,
                        AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 2));
            // Frame 2 starts at 2 × 0.1024 = 0.2048 s, printed as 0.205; the loop waits up to 3 s
            // for its line.
            for (int i = 0; i < 60 && !line(list, list.getLineCount() - 1)[0].equals("0.205"); i++)
                Thread.sleep(50);
            assertEquals("0.205", line(list, list.getLineCount() - 1)[0]);
        } finally {
            System.setProperty("user.home", userHome);
            // BX.shutdown ends the JVM: stop the loops and close the windows here instead.
            if (bx.mainLoop != null) bx.mainLoop.terminate();
            if (bx.acquisitionThread != null) bx.acquisitionThread.terminate();
            if (bx.spectrogramThread != null) bx.spectrogramThread.terminate();
            running.get(5, TimeUnit.SECONDS);
            for (Window w : new Window[] {bx.displayWindow, bx.controlWindow, bx.spectrogramWindow, bx.plotWindow, bx.consoleWindow}) {
                if (w == null) continue;
                // Listeners are removed first so that disposing the window cannot reach BX's close
                // handling.
                for (WindowListener l : w.getWindowListeners()) w.removeWindowListener(l);
                WindowManager.removeWindow(w);
                w.dispose();
            }
            if (bx.audioLine != null) bx.audioLine.close();
            bx.dataInput.close();
        }
    }

    /**
     * Index of the first largest value; ties keep the earlier index, and an empty array gives 0.
     */
    static int argmax(float[] v) {
        int best = 0;
        for (int i = 1; i < v.length; i++) if (v[i] > v[best]) best = i;
        return best;
    }

    /** The startup dialogs with a file whose header is not a recording's, or holds an out-of-range value. */
    @Test
    public void aFileThatIsNoRecordingIsRefusedWithItsMessage() throws Exception {
        File other = tmp.newFile("other.bin"), narrow = tmp.newFile("narrow.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(other))) {
            out.writeInt(0x12345678);   // not the header's mark; then no entries
            out.writeInt(0);
        }
        RecordingWriter.write(narrow, 0.1, 4000, 0, 0, 2, 8, 16, 0);   // 8 pixels wide: below 32
        // Each case pairs a file with the start of the message expected for it.
        String[][] cases = { {other.getPath(), "Error reading input file: "},
                {narrow.getPath(), "Error reading input file, invalid header data: "} };
        for (String[] c : cases) {
            Session bx = new Session();
            // Font, header store, settings and translator are set by hand so configureSession can
            // be called alone; the settings come from the temporary folder, which holds no prefs
            // file in this test.
            bx.dialogFont = new Font("SansSerif", Font.PLAIN, 12);
            bx.headerPrefs = new PrefsStore();
            bx.settings = new PrefsStore(tmp.getRoot().getPath(), "optinav_prefs.txt");
            bx.loadSettings();
            bx.translator = new Translator(0);
            // configureSession runs on a macro thread so its dialogs read the options; its boolean
            // result is awaited for up to 10 s.
            boolean ok = (Boolean) macro("data=File input=[" + c[0] + "] skip=0",
                    () -> call(bx, "configureSession")).get(10, TimeUnit.SECONDS);
            bx.dataInput.close();
            assertFalse(c[0], ok);
            assertEquals(1, bx.errors.size());
            // The message must begin with the prefix, the path and a newline; what follows is not
            // checked.
            assertTrue(bx.errors.get(0), bx.errors.get(0).startsWith(c[1] + c[0] + "\n"));
        }
    }

    @Test
    public void readBlockReblocksTheFileToTheSessionBlockSize() throws Exception {
        // Session blocks of 3 straddle the file's blocks of 4 and its rows. Block 1 takes samples
        // 3, 4 and 5 from two file blocks, and block 2 takes 6, 7 and 8 across the frame ints
        // between rows.
        ReplaySource src = source(rows(2), 3);   // 16 samples a channel in file blocks of 4
        int[] b = new int[6];
        for (int block = 0; block < 6; block++) {
            src.readBlock(b);
            for (int c = 0; c < 2; c++)
                for (int i = 0; i < 3; i++) {
                    int s = 3 * block + i;
                    // Past the 16 samples the block is zero: block 5 holds sample 15 (1500 or
                    // 1501), then 0 and 0.
                    assertEquals("sample " + s + " channel " + c, s < 16 ? 100 * s + c : 0, b[c * 3 + i]);
                }
        }
    }

    @Test
    public void skipSecondsSkipsWholeRows() throws Exception {
        BX bx = new BX();
        DataInputStream in = rows(4);
        // File and session blocks are both 4 here, so each session block is one file block.
        bx.dataSource = source(in, 4);
        // 80 samples a second: 0.25 s is 20 samples, 2.5 rows of 8, so rows 0 and 1 are skipped.
        assertTrue((Boolean) call(bx, "skipInputSeconds", in, 0.25, 80, 4, 2, 0));
        int[] b = new int[8], frame = new int[3];
        // The first block after the skip is row 2's first, so sample 16 of channel 0 is 1600; that
        // row's frame carries r = 2.
        bx.dataSource.readBlock(b);
        assertEquals(100 * 16, b[0]);
        bx.dataSource.readFrame(0, frame);
        assertEquals(2, frame[1]);
        // More than is left cannot be skipped (run() then reports it).
        assertFalse((Boolean) call(bx, "skipInputSeconds", in, 1.0, 80, 4, 2, 0));
    }

    @Test
    public void theEndOfTheDataFreezesOnTheLastWholeRow() throws Exception {
        BX bx = new BX();
        // Set up as a running replay so that recordFrame acts on the end of the data.
        bx.fileMode = bx.acquiring = bx.acquiring2 = true;
        bx.activeChannels = 2;
        bx.blockSize = bx.ringBlocksPerFrame = 3;   // ring rows of 9 samples; the file holds 24
        // 2 channels × 3 blocks × 3 samples, plus the 3 frame ints, gives 21 ints a ring row, with
        // two rows in the buffer.
        bx.ringRowInts = 2 * 3 * 3 + 3;
        bx.ringBuffer = new int[2 * bx.ringRowInts];
        bx.resumeButton = new JButton();
        bx.spectrumButton = new JButton();
        bx.freezeButton = new JButton();
        bx.dataSource = source(rows(3), 3);
        int[] b = new int[6];
        // Each ring row takes 9 samples: row 0 takes 0..8 and row 1 takes 9..17. A third row would
        // need 18..26, past the file's 24, so the freeze comes with row 1.
        for (int row = 0; row < 2; row++) {
            for (int k = 0; k < 3; k++)
                bx.dataSource.readBlock(b);
            bx.currentRow = row;
            call(bx, "recordFrame");
            assertEquals("row " + row, row == 1, bx.replayEnded);
            // The frame sits after the 18 audio ints. Its second int is r of the file row holding
            // the ring row's last sample: sample 8 is in file row 1, and sample 17 is in file row
            // 2.
            assertEquals("frame of row " + row, row + 1, bx.ringBuffer[row * bx.ringRowInts + 18 + 1]);
        }
        assertFalse(bx.acquiring);
        // Once frozen, acquisition is off and Resume is disabled.
        assertFalse(bx.resumeButton.isEnabled());
    }

    /** The frame taken at a row's end must be the file row its audio came from. */
    @Test
    public void replayReadsOnOnlyAfterTheLastBlockIsProcessed() throws Exception {
        BX bx = new BX();
        bx.fileMode = true;
        bx.activeChannels = 2;
        bx.blockSize = bx.ringBlocksPerFrame = 3;
        // Two ring rows of 21 ints, 6 blocks in all.
        bx.ringRowInts = 21;
        bx.blocksPerRing = 6;
        bx.ringBuffer = new int[42];
        bx.spectrogramThread = new SpectrogramThread(bx);   // not started: the test is the consumer
        int[] reads = {0};
        // Counts the blocks the producer reads.
        bx.dataSource = new ReplaySource(rows(3), 0.01, 1, 1, false, 16, 0.16, 3, 2, 4, 2) {
            @Override
            void readBlock(int[] block) {
                reads[0]++;
                super.readBlock(block);
            }
        };
        AcquisitionThread producer = new AcquisitionThread(bx);
        bx.acquiring = true;
        producer.start();
        try {
            Thread.sleep(200);
            // One block has been read and written; the producer then waits for the spectrogram
            // thread.
            assertEquals(1, bx.writeIndex);
            assertEquals("read on before block 0 was processed", 1, reads[0]);
            bx.acquiring = false;   // frozen at the row's end
            Thread.sleep(200);
            assertEquals("read on while frozen", 1, reads[0]);
            // Block 0 now counts as processed and acquisition resumes, so exactly one more block
            // is read.
            bx.spectrogramThread.seen = 1;
            bx.acquiring = true;
            Thread.sleep(200);
            assertEquals(2, reads[0]);
            assertEquals(2, bx.writeIndex);
        } finally {
            // Stops the producer even when an assertion failed.
            producer.terminate();
        }
    }
}
