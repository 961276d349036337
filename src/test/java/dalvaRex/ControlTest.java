/*
 * Starts one full BX.run replay for the whole class, then drives its controls and checks the
 * results. The replay uses a generated recording and a prefs file in a temporary user.home. Each
 * user action runs on the event thread and waits for the peak-list line that the recomputed frame
 * appends. Later tests share that running app, so a test that changes the resolution or the
 * partition restores it. The remaining tests set fields on a bare BX and check the index, band,
 * ROI-map and resolution rules directly.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.*;
import ij.gui.Roi;
import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.BooleanControl;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The control window's jobs on a replay started by BX.run, then the rules they rest on. */
public class ControlTest {

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static BX app;
    static java.util.List<Window> before;

    /** 1.5 s of a 4 kHz tone left of centre (64x48 image) into a 1 s ring, replayed to its end. */
    @BeforeClass public static void replay() throws Exception {
        File bin = tmp.newFile("rec.bin"), home = tmp.newFolder("home");
        RecordingWriter.write(bin, 1.5, 4000, -0.03, 0, 1.0, 64, 48, 0);
        // The prefs make the run an offline replay of bin into a 1-second ring.
        Files.write(new File(home, "optinav_prefs.txt").toPath(), ("optinav.offline=true\noptinav.secondsPerRing=1\n"
                + "optinav.inputFilePath=" + bin + "\n").getBytes());
        String userHome = System.getProperty("user.home");   // where BX.run reads its settings
        // Restored in the finally block once the replay has ended.
        System.setProperty("user.home", home.getPath());
        // Recorded so that stop() disposes only the windows the run opened.
        before = java.util.Arrays.asList(Window.getWindows());
        app = new BX();
        // ImageJ takes dialog values from Macro options only on threads named "Run$_..."
        Thread main = new Thread(() -> { Macro.setOptions(Thread.currentThread(), " "); app.run(); }, "Run$_BX");
        // A daemon thread does not keep the JVM alive after the tests end.
        main.setDaemon(true);
        main.start();
        try { until("end of the replay", () -> app.replayEnded && app.dataSource != null); }
        finally { System.setProperty("user.home", userHome); }
    }

    @AfterClass public static void stop() throws Exception {
        app.mainLoop.terminate();
        app.acquisitionThread.terminate();
        app.spectrogramThread.terminate();
        app.dataInput.close();
        for (Window w : Window.getWindows())   // the program's windows (not ImageJ's hidden ones)
            if (w.isVisible() && !before.contains(w)) {
                for (WindowListener l : w.getWindowListeners()) w.removeWindowListener(l); // would exit
                w.dispose();
            }
    }

    static void until(String what, BooleanSupplier done) throws Exception {
        // Polls every 10 ms and fails after 8 seconds.
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(10))
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
    }

    static int lines() { return app.consoleWindow.getTextPanel().getLineCount(); }

    /** Runs a user action on the event thread; returns the peak-list line of the frame it computes. */
    static String[] act(Runnable action) throws Exception {
        // Column 0 of the returned line is the time, column 1 the frequency and column 2 the peak
        // level, as the tests below read them.
        int n = lines();
        EventQueue.invokeAndWait(action);
        until("a new peak-list line", () -> lines() > n);
        return app.consoleWindow.getTextPanel().getLine(lines() - 1).split("\t");
    }

    static Runnable key(int code) {
        // The key event is passed straight to keyPressed, with the canvas as its source.
        return () -> app.keyPressed(new KeyEvent(app.canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    static Runnable slide(Scrollbar s, int v) {
        // AWT's setValue does not notify AdjustmentListeners, so the event is dispatched by hand.
        return () -> { s.setValue(v); s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, v)); };
    }

    /**
     * One decimal place, the same format as the peak-list frequency column.
     */
    static String hz(int bin) { return IJ.d2s(app.frequencies[bin], 1); }

    /**
     * The x of the spectrogram ROI marks the frame on display.
     */
    static int markerX() { return app.spectrogramImage.getRoi().getBounds().x; }

    @Test public void replayEndsFrozenWithResumeDisabled() {
        assertFalse(app.acquiring);
        assertFalse(app.resumeButton.isEnabled());
        assertFalse(app.freezeButton.isEnabled());
        assertTrue(app.spectrumButton.isEnabled());
    }

    @Test public void frameSliderAndArrowKeysMoveTheMapMarkerAndTime() throws Exception {
        double t = Double.parseDouble(act(slide(app.frameScrollbar, 5))[0]);
        int x = markerX(), frame = app.frameScrollbar.getValue();
        // One left step goes back one frame, about 0.102 s, and moves the marker one pixel to the
        // left.
        assertEquals(t - 0.102, Double.parseDouble(act(key(KeyEvent.VK_LEFT))[0]), 0.002);
        assertEquals(frame - 1, app.frameScrollbar.getValue());
        assertEquals(x - 1, markerX());
        // The overlay time is compared more loosely than the peak list, within 0.011.
        assertEquals(t - 0.102, Double.parseDouble(app.statusLabel.getText()), 0.011);   // overlay time
        assertEquals(t, Double.parseDouble(act(key(KeyEvent.VK_RIGHT))[0]), 0.0005);
        assertEquals(x, markerX());
    }

    @Test public void arrowKeysAndFrequencySliderStepTheBinAndTheMapFollows() throws Exception {
        int bin = app.frequencyBin;     // the 4 kHz tone's bin
        String[] line = act(key(KeyEvent.VK_UP));
        assertEquals(hz(bin + 1), line[1]);
        // The saved frequency is the stepped bin's own frequency.
        assertEquals(app.frequencies[bin + 1], app.settings.getDouble("optinav.frequency", 0), 1e-3);
        assertEquals(bin + 1, app.frequencyScrollbar.getValue());
        // Ten bins above the tone the level falls below 40, and back on the tone's bin it is above
        // 50.
        line = act(slide(app.frequencyScrollbar, bin + 10));   // off the tone: the peak drops
        assertEquals(hz(bin + 10), line[1]);
        assertTrue(line[2], Double.parseDouble(line[2]) < 40);
        line = act(key(KeyEvent.VK_DOWN));
        assertEquals(hz(bin + 9), line[1]);
        line = act(slide(app.frequencyScrollbar, bin));
        assertTrue(line[2], Double.parseDouble(line[2]) > 50);
    }

    @Test public void resolutionChoiceChangesTheGrid() throws Exception {
        act(() -> app.resolutionCombo.setSelectedIndex(0));
        assertEquals(32 * 24, app.powerMap.length);
        assertEquals(0, app.settings.getDouble("optinav.resolutionChoice", -1), 0);
        // Selecting index 1 restores the normal resolution.
        act(() -> app.resolutionCombo.setSelectedIndex(1));   // back to normal for the other tests
    }

    @Test public void partitionDrawsTheMapPerRoiUntilClosed() throws Exception {
        // The Partition button is found by its text among the control window's components.
        for (Component c : app.controlWindow.getComponents())
            if (c instanceof JButton && ((JButton) c).getText().equals("Partition"))
                EventQueue.invokeAndWait(((JButton) c)::doClick);
        PressureWindow pw = app.roiGroup;
        until("the empty partition", () -> app.consoleWindow.getTitle().equals("Partition Results") && lines() > 0);
        String[] labels = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            // Covers the left half (x 0 to 31) and then the right half (x 32 to 63) of the 64 x 48
            // image.
            app.displayImage.setRoi(new Roi(32 * i, 0, 32, 48));
            pw.labelField.setText(labels[i]);
            EventQueue.invokeAndWait(pw::addRoi);
        }
        until("the partition results", () -> app.consoleWindow.getTitle().equals("Partition Results")
                && app.consoleWindow.getTextPanel().getColumnHeadings().contains("\tleft\tright\t") && lines() > 0);
        float[] map = app.levelMapDb;
        // At row 24, x 10 lies in the left half and x 50 in the right. The tone is left of centre,
        // so the left half must be louder.
        assertTrue(map[10 + 64 * 24] > map[50 + 64 * 24]);
        for (int i = 0; i < map.length; i++)
            assertEquals(map[(i % 64) / 32 * 32], map[i], 0);
        // Dispatching WINDOW_CLOSING runs the window's close().
        EventQueue.invokeAndWait(() -> pw.dispatchEvent(new WindowEvent(pw, WindowEvent.WINDOW_CLOSING)));
        assertNull(app.roiGroup);
        until("the plain peak list", () -> app.consoleWindow.getTitle().equals("Peak list") && lines() > 0);
        map = app.levelMapDb;
        // Without the partition, these two pixels must differ by more than 1.
        assertNotEquals(map[0], map[10 + 64 * 24], 1);
    }

    @Test public void muteAndDecayTimeBoxes() throws Exception {
        boolean[] muted = {true};
        // setValue only records its argument in muted, so the effect of the check box can be read.
        app.muteControl = new BooleanControl(BooleanControl.Type.MUTE, true) {
            public void setValue(boolean b) { muted[0] = b; }
        };
        EventQueue.invokeAndWait(app.muteCheckBox::doClick);
        assertFalse(muted[0]);
        // Cleared so that later actions do not reach this control.
        app.muteControl = null;
        EventQueue.invokeAndWait(() -> app.decayTimeBox.setText("0.5"));
        // The new decay time is picked up on another thread, so the test waits for it.
        until("the decay time", () -> app.decayTime == 0.5);
        assertEquals(0.5, app.settings.getDouble("optinav.decayTime", 0), 0);
    }

    // the rules, on a bare BX
    static BX ring(int length, int writeIndex, boolean wrapped) {
        BX bx = new BX();
        bx.bufferLength = length;
        // Two ring blocks per frame, so readIndex is always twice the slice.
        bx.ringBlocksPerFrame = 2;
        bx.framePeriodSec = 0.1;
        bx.writeIndex = writeIndex;
        bx.bufferWrapped = wrapped;
        bx.frameScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, length);
        bx.muteCheckBox = new JCheckBox("Mute", true);
        bx.acquiring2 = true;   // no step back by updateIndex
        return bx;
    }

    static void seek(BX bx, int frame, int slice) {
        bx.seekTo(frame, false);
        assertEquals("slice for frame " + frame, slice, bx.frameScrollbar.getValue());
        assertEquals(2 * slice, bx.readIndex);
    }

    @Test public void seekToBeforeTheBufferWrapsStopsAtTheWrittenFrame() {
        // writeIndex 12 divided by 2 blocks per frame is frame 6.
        BX bx = ring(10, 12, false);    // writing frame 6
        seek(bx, 3, 4);
        seek(bx, 8, 7);
        seek(ring(10, 19, false), 9, 9);   // one past the last frame is held at the last
    }

    @Test public void seekToAfterTheBufferWrapsCountsFromTheOldestFrame() {
        BX bx = ring(10, 6, true);      // writing frame 3
        seek(bx, 9, 3);                 // newest
        seek(bx, 10, 3);                // bufferLength is taken as the last frame
        seek(bx, 0, 4);                 // oldest
        seek(bx, 5, 9);
    }

    @Test public void updateIndexStepsBackByTheTimeShiftAndWraps() {
        BX bx = ring(10, 0, true);
        bx.readIndex = 8;
        bx.updateIndex();               // at least one frame back
        // readIndex 8 is frame 4. Stepping back one frame gives frame 3, which is readIndex 6.
        assertEquals(6, bx.readIndex);
        assertEquals(1, bx.rowsToReplay);
        assertTrue(bx.restartAveraging);
        bx.timeShift = 0.35;
        bx.readIndex = 4;
        // 0.35 s over 0.1-second frames gives rowsToReplay 3.
        bx.updateIndex();               // frame 2 - 3 wraps to 9
        assertEquals(18, bx.readIndex);
        assertEquals(3, bx.rowsToReplay);
        bx.closed = true;
        // Once closed is set, updateIndex leaves readIndex unchanged.
        bx.updateIndex();
        assertEquals(18, bx.readIndex);
    }

    /** 50 kHz, 1024-point transform, 4 kHz. */
    static BX tuned() {
        BX bx = new BX();
        bx.settings = new PrefsStore();
        bx.sampleRate = 50000;
        bx.fftSize = 1024;
        bx.spectrumLength = 512;
        bx.frequency = 4000;
        return bx;
    }

    @Test public void updateFrequencyBandLimitsPerBandMode() {
        BX bx = tuned();
        bx.frequencyScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 512);
        // The bin width is 50000 / 1024 ≈ 48.83 Hz, so 4000 Hz falls at 4000 * 1024 / 50000 =
        // 81.92, and frequencyBin is 81 in every mode.
        int[][] expected = {{81, 81}, {79, 84}, {72, 91}, {81, 81}};   // 4000 Hz is bin 81.92
        for (int mode = 0; mode < 4; mode++) {
            bx.bandMode = mode;
            bx.frequency = 4000;
            bx.updateFrequency();
            assertArrayEquals("mode " + mode, expected[mode], bx.binRange);
            assertEquals(81, bx.frequencyBin);
            assertEquals(81, bx.frequencyScrollbar.getValue());
            assertEquals(mode == 1 ? 4.7326 / 6 : mode == 2 ? 18.97 / 20 : 1, bx.bandWeight, 0.001);
        }
        bx.bandMode = 2;
        bx.frequency = 22295;           // bin 456.6, band 406.8 .. 512.5: the top is held
        bx.updateFrequency();
        // 511 is spectrumLength - 1, the last bin.
        assertArrayEquals(new int[] {406, 511}, bx.binRange);
        assertEquals(456, bx.frequencyBin);
    }

    @Test public void roiIndexMapTestsEachCellAtItsTopLeftPixelAndTheLastRoiWins() throws Exception {
        BX bx = new BX();
        // A 64 x 48 image over a 32 x 24 grid gives 2 pixels per cell, so cell (cx, cy) is tested
        // at pixel (2cx, 2cy).
        bx.imageWidth = 64;
        bx.imageHeight = 48;
        bx.gridWidth = 32;
        bx.gridHeight = 24;
        // roiIndexMap is not accessible from the test, so it is called through reflection.
        Method m = BX.class.getDeclaredMethod("roiIndexMap", Roi[].class);
        m.setAccessible(true);
        // A null ROI array gives a null map.
        assertNull(m.invoke(bx, (Object) null));
        int[] map = (int[]) m.invoke(bx, (Object) new Roi[] {new Roi(0, 0, 10, 10), new Roi(5, 5, 10, 10), new Roi(41, 41, 1, 1)});
        assertEquals(0, map[1 + 32 * 1]);     // pixel 2,2: the first only
        assertEquals(1, map[3 + 32 * 3]);     // pixel 6,6: both, the last wins
        assertEquals(-1, map[20 + 32 * 20]);  // pixel 40,40: the third covers only 41,41
    }

    @Test public void droneSpecialFunctionTurnsOnDroneMode() throws Exception {
        BX bx = new BX();
        assertTrue((Boolean) ReplayTest.call(bx, "setSpecialFunction", "drone"));
        assertTrue(bx.droneMode);
        assertFalse(bx.stoplightMode);
    }

    @Test public void resolutionIsCappedAtHighWhileAcquiringLive() {
        BX bx = tuned();
        bx.matrixSize = 40;
        bx.setupChannels();
        bx.resolutionNames = new String[] {"low", "normal", "high", "very high"};
        bx.resolutionCombo = new JComboBox(bx.resolutionNames);
        bx.acquiring = bx.acquiring2 = true;
        // Asks for "very high" (3) while acquiring live; it is held at "high" (2), a 160 x 120
        // grid, and the combo box and settings show 2.
        bx.setResolution(3, false);
        assertEquals(160, bx.gridWidth);
        assertEquals(120, bx.gridHeight);
        assertEquals(2, bx.resolutionCombo.getSelectedIndex());
        assertEquals(2, bx.settings.getDouble("optinav.resolutionChoice", -1), 0);
    }
}
