/*
 * Checks the Spectrum sweep, band-mode frequency mapping, ROI partition, stoplight zones and
 * engine-order mode on replays frozen at the end of a synthetic file. replay writes the recording
 * and a settings file into a fresh folder and points user.home there. It then runs BX.run on a
 * macro-named thread until Spectrum is enabled, and recomputes frame 5. start does this once for
 * the static bx that most tests share and change, so each test restores what it changes. A test
 * drives BX through sweep, which presses Spectrum and joins the sweep thread, or through compute,
 * which seeks and waits on syncLock for the main loop; stop ends the loops and disposes only the
 * windows BX opened.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.Macro;
import ij.gui.Plot;
import ij.gui.Roi;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The spectrum sweep, the engine-order mode and the stoplight on a frozen replay. */
public class SweepTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One frozen replay shared by the tests; any field a test changes is set back in that test's
     * finally.
     */
    static BX bx;
    /**
     * The windows that existed before each BX was made, so stop disposes only the ones that BX
     * opened.
     */
    static Map<BX, Set<Window>> before = new HashMap<>();
    static String home;

    /** Replays a 64x48 recording of a tone at freq Hz (tacho at rpm if > 0) through BX.run until it freezes. */
    static BX replay(double freq, double rpm, String prefs) throws Exception {
        File dir = tmp.newFolder(), bin = new File(dir, "r.bin");
        // 1.2 s makes 12 rows of 0.1024 s (60000 / 5120 = 11.7, rounded up), with the source 5 cm
        // right, 3 cm up and 2 m away.
        RecordingWriter.write(bin, 1.2, freq, 0.05, 0.03, 2.0, 64, 48, rpm);
        // The settings stand in for the dialog answers: offline with this file, 10 frames a
        // second, 2 s per ring and 4 kHz, followed by each caller's extra lines.
        Files.write(new File(dir, "optinav_prefs.txt").toPath(), ("optinav.offline=true\noptinav.inputFilePath=" + bin
                + "\noptinav.framesPerSecond=10\noptinav.secondsPerRing=2\noptinav.frequency=4000\n" + prefs).getBytes());
        // start saves the original home, and end restores it.
        System.setProperty("user.home", dir.getPath());
        BX b = new BX();
        before.put(b, new HashSet<>(Arrays.asList(Window.getWindows())));
        // the startup dialogs take their values from the settings (macro mode, nothing shown)
        Thread t = new Thread(() -> { Macro.setOptions(Thread.currentThread(), "skip=0"); b.run(); }, "Run$_sweep");
        t.setDaemon(true);
        t.start();
        // Polls up to 300 × 100 ms for Spectrum to become enabled, which marks the replay as
        // frozen.
        for (int i = 0; i < 300 && !(b.spectrumButton != null && b.spectrumButton.isEnabled()); i++) Thread.sleep(100);
        assertTrue("replay did not freeze", b.spectrumButton.isEnabled());
        compute(b);   // frame 5: a whole row, not the last one that the file filled in part
        return b;
    }

    static void stop(BX b) throws Exception {
        // The loops are ended one by one and the input is closed, instead of going through
        // shutdown.
        b.mainLoop.terminate();
        b.acquisitionThread.terminate();
        b.spectrogramThread.terminate();
        b.dataInput.close();
        // closing the display window would end the program (shutdown, System.exit)
        for (Window w : Window.getWindows())
            if (!before.get(b).contains(w) && w.isShowing()) { // not ImageJ's hidden frame
                for (java.awt.event.WindowListener l : w.getWindowListeners()) w.removeWindowListener(l);
                w.dispose();
            }
    }

    @BeforeClass
    public static void start() throws Exception {
        home = System.getProperty("user.home");
        bx = replay(4000, 0, "optinav.bandwidthChoice=0\noptinav.specialFunctionString=Stoplight\noptinav.integralThreshold=false\n");
    }

    @AfterClass
    public static void end() throws Exception {
        stop(bx);
        System.setProperty("user.home", home);
    }

    /** Presses Spectrum as the user does and returns the last plot of the finished sweep. */
    static Plot sweep(BX b, double f1, double f2) throws Exception {
        b.sweepStartFreq = f1;
        b.sweepEndFreq = f2;
        // doClick presses the button on this thread; the sweep itself runs on controlWindow.sweep,
        // which is joined for up to 10 s.
        b.spectrumButton.doClick();
        b.controlWindow.sweep.join(10000);
        assertFalse("sweep still running", b.controlWindow.sweep.isAlive());
        // Its plot field holds the last plot the sweep drew.
        return b.controlWindow.sweep.plot;
    }

    /** Recomputes frame 5 (as a seek does) and waits until the main loop has shown it. */
    static void compute(BX b) throws Exception {
        // The lock is held from before the seek until the wait releases it. A notify from the main
        // loop must own the same lock, so it cannot slip in between the seek and the wait. After 5
        // s the wait returns without any sign that it timed out.
        synchronized (b.syncLock) {
            b.seekTo(5, true);
            b.syncLock.wait(5000);
        }
    }

    /**
     * The set's x values, and on the next line its y values.
     */
    static float[] x(Plot p, int set) { return p.getDataObjectArrays(set)[0]; }
    static float[] y(Plot p, int set) { return p.getDataObjectArrays(set)[1]; }

    @Test
    public void spectrumButtonPlotsTheBeamformedSpectrumPeakingAtTheTone() throws Exception {
        Plot p = sweep(bx, 3600, 4400);
        assertEquals("Beamformed Spectrum", p.getTitle());
        // Bin width 48.83 Hz: 3600 Hz is bin 73.73 and 4400 Hz is bin 90.11, rounded to 74 and 90,
        // which gives 17 points; 4000 Hz is bin 82, which is point 8.
        double df = 50000.0 / 1024;
        float[] f = x(p, 0);
        assertEquals(17, f.length);    // bins 74..90, rounded to the nearest
        assertEquals(74 * df, f[0], 1e-3);
        assertArrayEquals(f, x(p, 1), 0f);
        // the microphone line and the beamforming-peak points are both highest in the tone's bin
        assertEquals(82 * df, f[ReplayTest.argmax(y(p, 0))], 1e-3);
        assertEquals(82 * df, f[ReplayTest.argmax(y(p, 1))], 1e-3);
        // At the tone, the map peak stands more than 20 dB above its level at 3600 Hz.
        assertTrue(y(p, 1)[8] - y(p, 1)[0] > 20);
        // the last points are the microphone level and the map's peak at the last frequency
        assertEquals(bx.singleMicDb, y(p, 0)[16], 1e-4);
        assertEquals(bx.levelDb, y(p, 1)[16], 1e-4);
        // Band mode 0 keeps a linear axis.
        assertEquals(0, p.getFlags() & Plot.X_LOG_NUMBERS);
    }

    @Test
    public void bandModesOneAndTwoSweepInOctaveStepsOnALogAxis() throws Exception {
        try {
            // Steps per octave: 12 in mode 1 and 3 in mode 2, with indices counted from 1 kHz.
            int[] steps = {12, 3};
            for (int mode = 1; mode <= 2; mode++) {
                bx.bandMode = mode;
                Plot p = sweep(bx, 3000, 5000);
                assertTrue("mode " + mode, (p.getFlags() & Plot.X_LOG_NUMBERS) != 0);
                float[] f = x(p, 1);
                // The first index is round(s × log2 3), the step nearest 3000 Hz: 19.02 rounds to
                // 19 (2997 Hz) in mode 1, and 4.75 rounds to 5 (3175 Hz) in mode 2. 4000 Hz is
                // exactly two octaves up, at index 24 or 6, so the peak lands on it.
                int s = steps[mode - 1], first = (int) Math.round(s * Math.log(3) / Math.log(2));
                for (int i = 0; i < f.length; i++)
                    assertEquals("mode " + mode, 1000 * Math.pow(2, (first + i) / (double) s), f[i], 0.01);
                assertEquals("mode " + mode, 4000, f[ReplayTest.argmax(y(p, 1))], 0.01);
            }
        } finally {
            // Restores the shared BX's linear mode.
            bx.bandMode = 0;
        }
    }

    @Test
    public void conversionsBetweenIndexAndFrequencyInLinearAndLogModes() {
        BX b = new BX();
        // 48000 / 1024 = 46.875 Hz a bin, so index 10 is 468.75 Hz and 1000 Hz is index 21.333;
        // modes 0 and 3 both map linearly.
        b.sampleRate = 48000;
        b.fftSize = 1024;
        SpectrumThread s = new SpectrumThread(b);
        for (int mode : new int[] {0, 3}) {
            b.bandMode = mode;
            assertEquals(468.75, s.indexToFrequency(10), 1e-9);
            assertEquals(21.333, s.frequencyToIndex(1000), 1e-3);
        }
        // These asserts pin bandOffset to 1000: 1012 is one octave up at 2000 Hz, 988 is one
        // octave down at 500 Hz, and fractional indices round-trip.
        b.bandMode = 1;   // 12 steps per octave, index bandOffset at 1 kHz
        assertEquals(1000, s.indexToFrequency(s.bandOffset), 1e-9);
        assertEquals(2000, s.indexToFrequency(1012), 1e-9);
        assertEquals(988, s.frequencyToIndex(500), 1e-9);
        assertEquals(1007.3, s.frequencyToIndex(s.indexToFrequency(1007.3)), 1e-9);
    }

    @Test
    public void partitionSweepPlotsOneSeriesPerRoi() throws Exception {
        PressureWindow pw = new PressureWindow(bx, "Partition");
        try {
            // Boxes are 16 × 16 in the 64 × 48 image; the second box lies in the lower left, away
            // from the first.
            bx.displayImage.setRoi(new Roi(36, 8, 16, 16));   // around the source
            pw.labelField.setText("src");
            // addRoi takes its label from labelField; the second ROI, added with no new label, is
            // named roi_2.
            pw.addRoi();
            bx.displayImage.setRoi(new Roi(4, 28, 16, 16));
            pw.addRoi();
            // Recomputed so that the ROIs take part before the sweep.
            compute(bx);
            Plot p = sweep(bx, 3600, 4400);
            assertEquals("ROI Spectrum", p.getTitle());
            String[] names = p.getDataObjectDesignations();
            assertEquals(3, names.length);
            // Series 1 and 2 follow the order in which the ROIs were added.
            assertTrue(names[1].endsWith(": src") && names[2].endsWith(": roi_2"));
            float[] src = y(p, 1), other = y(p, 2);
            // Point 8 is 4000 Hz (bin 82, counting from 74), where the source's ROI must beat the
            // other by more than 20.
            assertEquals(8, ReplayTest.argmax(src));
            assertTrue(src[8] - other[8] > 20);
        } finally {
            pw.close();
            bx.displayImage.deleteRoi();
        }
    }

    @Test
    public void secondPressOfSpectrumAbortsTheSweep() throws Exception {
        // A range this wide keeps the sweep going past 300 ms, so the second press finds it still
        // running.
        bx.sweepStartFreq = 500;
        bx.sweepEndFreq = 24000;
        bx.spectrumButton.doClick();
        SpectrumThread s = bx.controlWindow.sweep;
        Thread.sleep(300);
        assertTrue(s.isAlive());
        bx.spectrumButton.doClick();
        s.join(3000);
        assertFalse(s.isAlive());
        // The abort also clears sweepRunning.
        assertFalse(bx.sweepRunning);
    }

    @Test
    public void sweepGoesOnWhenARowIsShownBeforeItWaits() throws Exception {
        javax.swing.JLabel label = bx.statusLabel;
        // a slow status label: each row is computed and shown before the sweep waits for it
        bx.statusLabel = new javax.swing.JLabel() {
            @Override public void setText(String text) {
                try { Thread.sleep(500); } catch (InterruptedException e) { }
                super.setText(text);
            }
        };
        try {
            // 4000 and 4040 Hz round to bins 82 and 83 (81.92 and 82.74), so two points are
            // expected even with the slow label.
            assertEquals(2, x(sweep(bx, 4000, 4040), 1).length);
        } finally {
            bx.statusLabel = label;
        }
    }

    @Test
    public void stoplightZoneFollowsTheThresholds() throws Exception {
        bx.frequency = 4000;
        compute(bx);
        double level = bx.levelDb;
        String[] zones = {"red", "yellow", "green"};
        // Zone 0 (red) when the level is above both thresholds, 1 between them, and 2 (green)
        // below both, each with a margin of 3 dB or more.
        double[][] thresholds = {{level - 3, level - 6}, {level + 3, level - 3}, {level + 6, level + 3}};
        for (int z = 0; z < 3; z++) {
            bx.redThreshold = thresholds[z][0];
            bx.greenThreshold = thresholds[z][1];
            compute(bx);
            assertEquals(zones[z], z, bx.alarmLevel);
            ij.text.TextPanel t = bx.consoleWindow.getTextPanel();
            // Column 3 of the latest console line names the zone.
            assertEquals(zones[z], t.getLine(t.getLineCount() - 1).split("\t")[3]);
        }
        // The integral threshold takes the map's summed power, which lies above its peak.
        bx.redThreshold = level + 0.5;
        bx.greenThreshold = level - 3;
        bx.integralThreshold = true;
        try {
            compute(bx);
            assertEquals("red", 0, bx.alarmLevel);
        } finally {
            // Restores the peak-based threshold for the other tests.
            bx.integralThreshold = false;
        }
    }

    @Test
    public void engineOrderModeSteersAtRpmOver60TimesTheOrder() throws Exception {
        // settings: 4 kHz at 1000 RPM is order 240; the tacho of the recording says 1500 RPM
        BX b = replay(6000, 1500, "optinav.bandwidthChoice=3\noptinav.rpm=1000\n");
        try {
            // A tacho pulse every 2000 samples gives 1500 RPM, which replaces the 1000 from the
            // settings.
            assertEquals(1500, b.engineRpm, 0.01);
            assertEquals(240, b.currentOrder, 1e-3);
            // The frequency follows the order at the measured speed: 240 × 1500 / 60 = 6000 Hz.
            assertEquals(6000, b.frequency, 1e-3);
            ij.text.TextPanel t = b.consoleWindow.getTextPanel();
            assertTrue(t.getColumnHeadings().startsWith("Time_s\tFreq\tRPM\tEngine Order\t"));
            // The columns are time, frequency, RPM, then the order with two decimals.
            assertTrue(t.getLine(t.getLineCount() - 1).contains("\t6000.0\t1500.0\t240.00\t"));
            // the sweep's axis is in engine orders: 6 kHz at 1500 RPM is order 240
            Plot p = sweep(b, 5900, 6100);
            float[] o = x(p, 1);
            assertEquals(240, o[ReplayTest.argmax(y(p, 1))], 1);
            // At 1500 RPM the order is Hz × 60 / 1500 = Hz / 25, so the first point, 5900 Hz, is
            // order 236.
            assertEquals(5900 / 25.0, o[0], 1);
        } finally {
            // Stops this second replay; the shared one is stopped in end.
            stop(b);
        }
    }
}
