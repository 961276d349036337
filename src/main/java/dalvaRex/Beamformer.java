package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileSaver;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import javax.swing.JButton;
import javax.swing.JComboBox;
import Jampack.JampackException;
import Jampack.Zmat;

/**
 * Real-time acoustic beamforming of microphone-array signals, shown as a
 * map over the camera image.
 */
public class Beamformer
    implements KeyListener
{
    // Versioning
    double version = 4.202, dataVersion = 0;

    // Log window
    TextWindow wLog = null; // "Log" window created when needed

    volatile boolean bPaused = false;
    volatile boolean active = true;
    volatile boolean stopRequested = false;
    volatile String serialNumber = "serial";
    boolean dirty = false;

    // Settings
    PrefsStore settings; // Settings store

    // State
    volatile boolean bAcquiring = false;
    volatile boolean bAcquiring2 = false;
    volatile boolean bOptimizing = false;
    volatile boolean autoFocus = true;

    // Color maps
    final static String[] lutNames = new String[]
        { "Red Hot", "Rainbow", "Fire", "Grays", "Ice", "Spectrum",
                "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow" };
    volatile int lutIndex = 0; // LUT
    volatile int outputMode = 0;
    volatile int labelPlacement = 0;
    volatile int roiCount = 0;
    volatile boolean bStopped = false;
    volatile boolean updating = false;
    ImagePlus imp = null;
    ImageProcessor ip = null;
    volatile boolean alive = true;
    boolean logActive = false; // Logging or not ?
    DataOutputStream dosLog = null; // Log output stream

    // User GUI elements
    JButton saveButton;
    JButton logButton;
    volatile boolean finished = false;
    volatile boolean bUseBeamforming = true;
    volatile float maxFrequency = 1000.0F; // RPM
    volatile boolean clipToRoi = false;
    volatile boolean FDBF = false;

    volatile boolean closed = false;
    // Image dimensions
    int width = 640;
    int height = 480;
    int binning = 1; // Resolution choice
    int bfWidth = 320;
    int bfHeight = 240;
    int bfSize = bfWidth * bfHeight; // Grid dimensions

    volatile boolean initialized = false;
    double[][] K;
    double[][] sourceDir = (double[][]) null;

    boolean[] dataActiveIndicator = null;
    int fs = 0; // Sample rate
    int nF; // FFT size
    double secondsPerRing;
    double FPS; // Frames per second
    double maxSpectFreq;

    volatile int orientation = 0;
    volatile double magDisplay = 1.0;
    volatile double displayRange = 25.0;
    volatile double magDialog1 = 2.0;
    volatile double fSweep1 = 1000.0;
    volatile double fSweep2 = 10000.0;

    volatile boolean bPlotSingle = true;
    volatile boolean bPlotPeak = true;
    volatile boolean bPlotIntegral = true;
    volatile boolean bPlotFiltered = true;
    volatile int maxFrames = 1;
    volatile boolean bResetPeakList = true;
    Font dSans = null;
    Font dConsolas = null;
    int bins; // Number of frequency bins

    float dbM = (float) (10.0 / logBase);

    volatile double decayTime = 0.0;

    volatile double elevation_deg = 0.0;
    volatile double azimuth_deg = 0.0;
    volatile double FOV = 2.0;

    volatile double scale = 1.0;
    volatile double distortion = 0.0;
    volatile boolean circular = false;

    volatile int cameraChoice = 0; // Selected camera

    volatile boolean apodized = true;

    volatile double tempC = 25.0; // Temperature in Celsius
    volatile double m_vX = 0.0;
    volatile double m_vY = 0.0;
    volatile double m_vZ = 0.0;

    volatile int frameRate = 1;
    volatile int frames = 30;
    volatile double frequency = 4000.0;
    volatile double gamma = 1.0;
    volatile double topLevel = 100.0;
    volatile double alpha = 40.0;
    volatile double bottomLevel = 0.0;

    // Legend
    volatile boolean showFooter = true;
    volatile boolean showHeader = true;
    volatile boolean showPeak = true;
    volatile boolean bPlotLines = true;
    volatile boolean aWeight = false; // A-weighting ? (Legend = dBA)

    // Conditional saving
    volatile boolean settingsLoaded = false;
    volatile boolean waitForBF = false;
    volatile boolean autoScale = true;
    volatile boolean dialogOpen = false;
    volatile boolean frozen = false;
    volatile int nFramesTrigger = 10;
    volatile int nFramesPreTrigger = 2;
    volatile float freqTrigger = 1000.0F;
    volatile float minPower = -100.0F;
    volatile boolean trackable = false;
    volatile boolean triggered = false;

    int channels; // Number of audio channels
    IndexColorModel cm = null;
    volatile double dynamicRange = 20.0;
    volatile double z0 = 3.0;
    float[] f = null; // Frequency
    float[] data = null;
    float df; // Bin width

    Zmat[] X;
    Zmat[] X1;
    Zmat[] baseline;
    boolean[] pinwheel = null;
    double[] xPos = null;

    ImageProcessor ipf = null;
    float[] fp = null;
    boolean[] BW = null;
    double[] dArray2;
    double[] dArray3;

    PressureWindow iw0 = null;
    volatile boolean forOffline = false;

    volatile TextField decayTimeBox;
    volatile JComboBox zColorMax;
    String[] strUnits = null;

    // Text boxes
    ConsoleWindow wPeakList = null; // "Peak list" window created when needed
    SimpleDateFormat dateFormat = null;

    volatile double clTrigger = 100.0;
    volatile double yTrigger = 0.0;
    volatile double fLow = 16.0;
    volatile double fHigh = 22.0;
    volatile double d1 = 4.0;
    volatile int nLargest = 7;
    volatile int nExceed = 3;
    String folder = "";
    int timer = 0;
    double timeTotalDefault = 60.0; // s
    volatile int mode = 0;
    volatile int count = 0;
    volatile int stabilize = 1;
    volatile double volume;
    volatile double speakergain;
    /**
     * This string is the shared lock object for the grid and steering buffers.
     */
    String synchObj = "Synchronize on this";
    volatile boolean greenThreshold;
    String peakLabel = "Peak";
    String dbLabel = "dB";
    Translator moduleMain = null;

    // Applies the current language to labels and the resolution choices
    private void translateLabels()
    {
        peakLabel = moduleMain.translate("Peak");
        dbLabel = moduleMain.translate("dB");
        strUnits =
            new String[] { moduleMain.translate("low"),
                    moduleMain.translate("normal"),
                    moduleMain.translate("high"),
                    moduleMain.translate("very high") };
        if (null != zColorMax)
        {
            zColorMax.removeAllItems();
            for (int i = 0; i < strUnits.length; i++)
            {
                zColorMax.addItem(strUnits[i]);
            }
            // removeAllItems drops the selection, so it is restored from binning. strUnits is
            // ordered to match binning 0 to 3.
            zColorMax.setSelectedItem(strUnits[binning]);
        }
    }

    // Changes the beamforming grid size and reallocates the buffers
    private void setResolution(int choice, boolean updateCombo)
    {
        // While both acquisition flags are set and the data is not offline, the grid is capped at
        // choice 2 (160 x 120). The combo is forced to update so it shows the capped value instead
        // of the requested one.
        if (!forOffline && bAcquiring2 && bAcquiring && choice > 2)
        {
            choice = 2;
            updateCombo = true;
        }
        // Grid size and every per-point buffer are swapped under this lock. updateFrequency2 takes
        // the same lock around updateSteering, so steering never sees buffers of mixed sizes.
        synchronized (synchObj)
        {
            binning = choice;
            if (updateCombo && null != zColorMax)
            {
                zColorMax.setSelectedItem(strUnits[binning]);
            }
            finished = false;
            // Choices 0, 1 and 2 give 32 x 24, 64 x 48 and 160 x 120. Any other value gives 320 x
            // 240.
            if (binning == 0)
            {
                bfWidth = 32;
                bfHeight = 24;
            }
            else if (binning == 1)
            {
                bfWidth = 64;
                bfHeight = 48;
            }
            else if (binning == 2)
            {
                bfWidth = 160;
                bfHeight = 120;
            }
            else
            {
                bfWidth = 320;
                bfHeight = 240;
            }
            // For example, choice 1 gives 64 * 48 = 3072 grid points. Each point gets its own
            // steering column and baseline below.
            bfSize = bfWidth * bfHeight;
            sourceDir = new double[bfWidth * bfHeight][3];
            dataActiveIndicator = new boolean[bfWidth * bfHeight];
            initGrid(width, height, bfWidth, bfHeight, FOV, scale);
            updateFrequency();
            try
            {
                // X and X1 hold one channels x 1 column per grid point, and baseline holds one 1 x
                // channels row. At 320 x 240 that is 76800 of each, which is why allocation
                // failure is caught here.
                X = new Zmat[bfSize];
                X1 = new Zmat[bfSize];
                baseline = new Zmat[bfSize];
                pinwheel = new boolean[channels];
                xPos = new double[channels];
                for (int i = 0; i < bfSize; i++)
                {
                    X[i] = new Zmat(channels, 1);
                    X1[i] = new Zmat(channels, 1);
                    baseline[i] = new Zmat(1, channels);
                }
            }
            catch (JampackException e)
            {
                // After a failure the method still goes on to compute steering and reallocate the
                // other buffers.
                showError("Out of memory: " + e);
                System.out.println(e);
            }
            // This must run after X is reallocated, because it fills the new arrays for the new
            // grid and frequency.
            updateSteering(frequency, sourceDir, K, X);
            fp = new float[bfWidth * bfHeight];
            BW = new boolean[bfWidth * bfHeight];
            ipf = new FloatProcessor(bfWidth, bfHeight, fp, cm);
            // These work arrays are one eighth of the grid, e.g. 320 * 240 / 8 = 9600 entries.
            dArray2 = new double[bfWidth * bfHeight / 8];
            dArray3 = new double[bfWidth * bfHeight / 8];
            finished = true;
        }
        alive = true;
        // The stored choice is the one after capping, not the one requested.
        settings.setInt("optinav.resolutionChoice", binning);
    }

    void saveOrToggleLog()
    {
        // A timer choice of 0 makes this a PNG snapshot named by the date format inside folder.
        // Any other value toggles binary logging.
        if (timer == 0)
        {
            if (null != imp)
            {
                FileSaver fs = new FileSaver(imp);
                String fiLog =
                    dateFormat.format(Long.valueOf(System.currentTimeMillis())) +
                        ".png";
                // The path is joined with a backslash, not the platform separator.
                String prefix = folder + "\\";
                fs.saveAsPng(prefix + fiLog);
            }
        }
        else
        // Log .bin
        {
            // finished stays false while the log stream is opened or closed.
            finished = false;
            if (logActive)
            {
                logButton.setLabel(moduleMain.translate("Log .bin data"));
                logActive = false;
                try
                {
                    dosLog.flush();
                    dosLog.close();
                    dosLog = null;
                }
                catch (IOException e)
                {
                }
            }
            else
            // Start logging
            {
                // openOutputFile may leave dosLog null, in which case logging stays off and the
                // button label is unchanged.
                openOutputFile();
                if (null != dosLog)
                {
                    // Starting a log clears waitForBF, saves that setting, and restarts the record
                    // count.
                    waitForBF = false;
                    settings.setBoolean("optinav.waitForBF", waitForBF);
                    logActive = true;
                    count = 0;
                    logButton.setLabel(moduleMain.translate("Stop log"));
                }
            }
            finished = true;
        }
    }

    // A-weighting curve
    /**
     * Retrieves A-weight at frequency f1.
     * @param f1 Frequency in Hertz.
     * @return The A-weight as a ratio.
     **/
    double aWeighting(double f1)
    {
        // The four terms are the squared corner frequencies 20.6, 107.7, 737.9 and 12200 Hz. The
        // factor 1.258925 is 10^(2/20), which lifts the curve so that 1000 Hz gives about 1.0.
        // Zero frequency gives 0.
        double f2 = f1 * f1;
        return 1.258925 * (1.4884E08 * f2 * f2) /
            ((f2 + 424.36000000000007) *
                Math.sqrt((f2 + 11599.29) * (f2 + 544496.4099999999)) * (f2 + 1.4884E08));
    }

    // Error dialog
    void showError(String message)
    {
        GenericDialog gd = new GenericDialog(moduleMain.translate("Error"), null);
        gd.setFont(dSans);
        gd.addMessage(message);
        gd.showDialog();
    }

    // Builds the selected color map and applies it to the images
    void adjustColorMap()
    {
        IndexColorModel cmdl = new LutBuilder(this).build(lutNames[lutIndex]);
        cm = cmdl;
        if (null != ipf)
        {
            ipf.setColorModel(cmdl);
        }
        if (null != ip)
        {
            ip.setColorModel(cmdl);
        }
    }

    // Halves the FFT size until the frame rate is reached
    int reduceFrequency(int nF2)
    {
        int nF3 = nF2;
        // The FFT size is halved until fs / nF3 reaches FPS. For example, fs = 48000, FPS = 10 and
        // nF2 = 8192 give 5.86 frames/s, then 4096 gives 11.7, so 4096 is returned. When FPS is 0
        // or less the input is returned unchanged.
        while (fs * 1d / nF3 < FPS)
        {
            nF3 /= 2;
        }
        return nF3;
    }

    // Appends a line to the log window
    void appendLog(String str)
    {
        if (null != wLog)
        {
            wLog.append(str + "\n");
            wLog.show();
        }
    }

    // Loads the saved settings
    void loadSettings()
    {
        z0 = settings.getDouble("optinav.z_m", 2);
        bStopped = false;
        frequency = settings.getDouble("optinav.frequency", 4000);
        // Settings saved with a version number below 3.041 ignore the stored frame count and use
        // 30.
        if (settings.getDouble("optinav.version", 0) < 3.041)
        {
            frames = 30;
        }
        else
        {
            frames = (int) settings.getDouble("optinav.iMic", 30);
        }
        maxFrequency =
            (float) settings.getDouble("optinav.rpm", 1000);
        // This needs f and data to hold at least bins entries. Each bin is expressed in engine
        // orders, f / (rpm / 60). For example, 1000 RPM is 16.67 Hz per order, so 4000 Hz becomes
        // order 240.
        for (int i = 0; i < bins; i++)
        {
            data[i] = f[i] / (maxFrequency / 60);
        }
        // gamma is the selected frequency in engine orders, found by the same conversion.
        gamma = frequency / (maxFrequency / 60);
        topLevel = settings.getDouble("optinav.topLevel", 100);
        bottomLevel = settings.getDouble("optinav.bottomLevel", 0);
        dynamicRange = settings.getDouble("optinav.dynamicRangeBF", 10);
        alpha = settings.getDouble("optinav.saturation", 40);
        autoFocus = settings.getBoolean("optinav.activeFocusing", false);
        lutIndex = (int) settings.getDouble("optinav.lutChoice", -1);
        // -1 means no numeric choice was stored, so the color map is looked up by name instead.
        if (-1 == lutIndex)
        {
            loadLutChoice();
        }
        labelPlacement =
            (int) settings.getDouble("optinav.legendChoice", 0);
        outputMode = (int) settings.getDouble("optinav.saveChoice", 0);
        if (null != logButton)
        {
            // Output modes 0 and 2 save .mp4. All others save .tif.
            if (0 == outputMode || 2 == outputMode)
            {
                saveButton.setLabel(moduleMain.translate("Save") + " .mp4");
            }
            else
            {
                saveButton.setLabel(moduleMain.translate("Save") + " .tif");
            }
        }
        bUseBeamforming = settings.getBoolean("optinav.useFB", true);
        clipToRoi = settings.getBoolean("optinav.limitToRoi", false);
        maxSpectFreq = settings.getDouble("optinav.maxSpectFreq", 25);
        FPS = settings.getDouble("optinav.framesPerSecond", 10);
        forOffline = settings.getBoolean("optinav.offline", false);
        // The stored value is truncated to whole seconds.
        secondsPerRing =
            (int) settings.getDouble("optinav.secondsPerRing", 30);
        decayTime = settings.getDouble("optinav.decayTime", 0.1);
        if (null != decayTimeBox)
        {
            decayTimeBox.setText(IJ.d2s(decayTime, 3));
        }

        elevation_deg = settings.getDouble("optinav.panCam_deg", 0);
        azimuth_deg = settings.getDouble("optinav.tiltCam_deg", 0);
        FOV = settings.getDouble("optinav.resolution", 2);
        bStopped = false;
        scale = settings.getDouble("optinav.magImage", 1);
        distortion = settings.getDouble("optinav.undistort", 0);
        circular = settings.getBoolean("optinav.showHemiGrid", false);
        cameraChoice =
            (int) settings.getDouble("optinav.cameraChoice", 0);
        apodized = settings.getBoolean("optinav.showReticle", true);

        tempC = settings.getDouble("optinav.tempC", 25);
        m_vX = settings.getDouble("optinav.machX", 0.0);
        m_vY = settings.getDouble("optinav.machY", 0.0);
        m_vZ = settings.getDouble("optinav.machZ", 0.0);
        frameRate = (int) settings.getDouble("optinav.sloMo", 1);
        showFooter = settings.getBoolean("optinav.showResults", true);
        showHeader = settings.getBoolean("optinav.showDate", true);
        showPeak = settings.getBoolean("optinav.showTime", true);
        bPlotLines = settings.getBoolean("optinav.showPeak", true);
        aWeight = settings.getBoolean("optinav.aWeight", false);

        trackable = false;
        freqTrigger = (float) settings.getDouble("optinav.freqTrigger", 4);
        minPower =
            (float) settings.getDouble("optinav.triggerLevel", -100);
        nFramesTrigger =
            (int) settings.getDouble("optinav.nFramesTrigger", 10);
        nFramesPreTrigger =
            (int) settings.getDouble("optinav.nFramesPreTrigger", 2);
        triggered = false;
        settingsLoaded = true;
        waitForBF = settings.getBoolean("optinav.waitForBF", false);
        autoScale = settings.getBoolean("optinav.autoScale", true);
        dialogOpen = false;
        frozen = false;

        orientation = (int)
            settings.getDouble("optinav.orientationIndex", 0);

        magDisplay = settings.getDouble("optinav.magDisplay", 1);
        magDialog1 = settings.getDouble("optinav.magDialog", 2);
        // Dialog fonts scale from 12 points, e.g. magDialog1 = 2 gives 24 points.
        dSans = new Font("SansSerif", Font.BOLD, (int) (12 * magDialog1));
        dConsolas =
            new Font("Monospaced", Font.PLAIN, (int) (12 * magDialog1));

        displayRange = settings.getDouble("optinav.maxSpectFreqkHz", 25);
        fSweep1 = settings.getDouble("optinav.fSweep1", 1000);
        fSweep2 = settings.getDouble("optinav.fSweep2", 10000);

        bPlotSingle = settings.getBoolean("optinav.plotSingle", true);
        bPlotPeak = settings.getBoolean("optinav.plotPeak", true);
        bPlotIntegral = settings.getBoolean("optinav.plotIntegral", true);
        bPlotFiltered = settings.getBoolean("optinav.plotFiltered", true);
        maxFrames = (int) settings.getDouble("optinav.numTimeFrames", 1);
        // At least one time frame is always kept.
        if (maxFrames < 1)
        {
            maxFrames = 1;
        }
        bResetPeakList = settings.getBoolean("optinav.resetPeakList", true);
        setSpecialFunction(settings.getString("optinav.specialFunctionString", "None").trim());
        clTrigger = settings.getDouble("optinav.redThreshold", 100);
        yTrigger = settings.getDouble("optinav.greenThreshold", 0);
        greenThreshold = settings.getBoolean("optinav.integralThreshold", true);
        fLow = settings.getDouble("optinav.droneMinFreqK", 16);
        fHigh = settings.getDouble("optinav.droneMaxFreqK", 22);
        nLargest = (int) settings.getDouble("optinav.droneWindowLength", 7);
        nExceed = (int) settings.getDouble("optinav.droneNumTone", 3);
        d1 = settings.getDouble("optinav.droneMinExceedDB", 4);

        folder = settings.getString("optinav.logDirectory", "");
        timer = (int) settings.getDouble("optinav.rightClickChoice", 0);
        timeTotalDefault = settings.getDouble("optinav.maxLogTime", 60);
        mode = 0;
        nF = (int) settings.getDouble("optinav.tl", 1024);
        binning = (int) settings.getDouble("optinav.resolutionChoice", 1);
        stabilize = (int) settings.getDouble("optinav.bandwidthChoice", 1);
        // Frequency-domain beamforming is on only when the bandwidth choice is 3.
        FDBF = (3 == stabilize);
        // The gain is truncated to whole dB. With dbM = 10 / logBase, exp(volume / (2 dbM)) equals
        // exp(volume * logBase / 20).
        volume = (int) settings.getDouble("optinav.dBgain", 0);
        speakergain = Math.exp(volume / (2.0f * dbM));
    }

    // Load lutChoice
    void loadLutChoice()
    {
        String choice = settings.getString("optinav.lutSelection", "None");
        int idx = 0;
        // "None", or a name not found in lutNames, falls back to index 0.
        if (!choice.equals("None"))
        {
            if (null != lutNames)
            {
                for (int i = 0; i < lutNames.length; i++)
                {
                    if (lutNames[i].equals(choice))
                    {
                        idx = i;
                        break;
                    }
                }
            }
        }
        lutIndex = idx;
        // The resolved index is stored, so later loads skip the name lookup.
        settings.setInt("optinav.lutChoice", idx);

    }

    // Recomputes the frequency from the RPM and recomputes the steering when it changed
    void updateFrequency2()
    {
        // The target frequency is RPM / 60 * gamma, e.g. 1000 RPM and gamma 240 give 4000 Hz. A
        // negative result is raised to the first bin, and anything above the last bin is lowered
        // to it.
        double fp = maxFrequency / 60 * gamma;
        if (fp < 0)
        {
            fp = f[0];
        }
        if (fp > f[bins - 1])
        {
            fp = f[bins - 1];
        }
        // A change of one bin width or less is ignored, which avoids clearing the covariance and
        // recomputing steering for no visible change.
        if (Math.abs(fp - frequency) > df)
        {
            frequency = fp;
            updateFrequency();
            clearCovariance();
            // The index is updated here only when the second acquisition flag is off.
            if (!bAcquiring2)
            {
                updateIndex();
            }
            drawOverlay();
            finished = false;
            // Steering is rebuilt under the same lock setResolution uses, so the grid cannot
            // change size while this runs.
            synchronized (synchObj)
            {
                updateSteering(frequency, sourceDir, K, X);
            }
            finished = true;
            alive = true;
        }
    }

    void openPeakList()
    {
        // The header columns depend on the mode. Stoplight mode adds a stoplight column, an open
        // partition dialog lists one column per ROI, and otherwise the peak position is listed.
        peakListUpdated = false;
        String labels =
            moduleMain.translate("Time_s") + "\t" + moduleMain.translate("Freq");
        if (FDBF)
        {
            // With frequency-domain beamforming on, RPM and engine-order columns follow the
            // frequency column.
            labels +=
                "\t" + moduleMain.translate("RPM") + "\t" +
                    moduleMain.translate("Engine Order");
        }
        if (stoplightMode)
        {
            wPeakList =
                new ConsoleWindow(this, "Peak list", labels + "\t" +
                    moduleMain.translate("Peak") + moduleMain.translate(" ") +
                    moduleMain.translate("dB") + "\tStoplight\t" +
                    moduleMain.translate("Single Mic dB") + "\t" +
                    moduleMain.translate("Theta") + "\t" +
                    moduleMain.translate("Phi") + "\tx_m\ty_m\tz_m\t" +
                    moduleMain.translate("Date_Time") + "\n", "", hWarning, vWarning);
        }
        else if (dialogOpen && null != iw0)
        {
            String tab = labels + "\t" + moduleMain.translate("Single Mic dB");
            for (int i = 0; i < roiCount; i++)
            {
                String name = null;
                if (iw0.hasLabels())
                {
                    name = iw0.labelAt(i);
                }
                if (name != null)
                {
                    tab += "\t" + name;
                }
                else
                {
                    // An ROI without a label is named by its 1-based position, e.g. the first
                    // becomes roi_1.
                    tab += "\troi_" + (i + 1);
                }
            }
            labels = (tab + "\tDate_Time") + "\n";
            wPeakList =
                new ConsoleWindow(this, moduleMain
                    .translate("Partition Results"), labels, "", hWarning,
                    vWarning);
        }
        else
        // Time, frequency, peak, and x, y, z
        {
            wPeakList =
                new ConsoleWindow(this, moduleMain.translate("Peak list"),
                    labels + "\t" + moduleMain.translate("Peak") +
                        moduleMain.translate(" ") + moduleMain.translate("dB") +
                        "\t" + moduleMain.translate("Single Mic dB") + "\t" +
                        moduleMain.translate("Theta") + "\t" +
                        moduleMain.translate("Phi") + "\tx_m\ty_m\tz_m\t" +
                        moduleMain.translate("Date_Time") + "\n", "", hWarning,
                    vWarning);
        }
        wPeakList.setLocation(xWarning, yWarning);
    }
}
