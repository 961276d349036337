package dalvaRex;

import Jampack.JampackException;
import Jampack.Z;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.ProgressBar;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import org.bytedeco.javacv.Java2DFrameConverter;

// This file is the second of ten pieces of the BX class. It holds the field
// declarations and the startup routine that loads settings, sets up windows, buffers,
// the audio line and the camera connection. Members used here but declared in the other
// pieces are listed below:
//   volatile int spareCounter2
//   volatile int spareCounter3
//   volatile int savedPlotX
//   volatile int savedPlotY
//   volatile int displayWindowX
//   volatile int displayWindowY
//   volatile int displayWindowWidth
//   volatile int controlWindowX
//   volatile int controlWindowY
//   volatile int consoleX
//   volatile int consoleY
//   ControlWindow stateHolder
//   int bufferCount
//   Translator translator
//   private void setResolution(int i, boolean z)
//   void saveOrToggleLog()
//   double aWeighting(double d)
//   void showError(String s)
//   void applyColorMap()
//   int reduceToFrameRate(int i)
//   void appendLog(String s)
//   private boolean checkLicense(String s)
//   private static String hashPrefix(String s, char[] cs, int i)
//   private static String toHex(byte[] bs, char[] cs, int i)
//   private AudioFormat createAudioFormat()
//   final void shutdown()
//   final void seekTo(int i, boolean z)
//   private ImagePlus loadLogo()
//   int nextPowerOfTwo(int i)
//   void makeHermitian(Zmat zmat)
public class BX implements KeyListener {

  double version = 4.202;
  String buildDate = "October 8, 2018";
  double dataVersion = 0.0;
  SpectrogramThread acquisition = null;
  AcquisitionThread acquisitionThread = null;
  MainLoop controlPanel = null;

  Java2DFrameConverter frameConverter = null;
  boolean cameraRunning = false;
  volatile boolean running = false;
  volatile boolean paused = false;
  volatile double blockPeriodMs;
  volatile boolean calibrated = false;
  volatile String serialNumber = "serial";

  ImageCanvas canvas = null;
  PrefsStore defaultPrefs;
  DataInputStream dataInput = null;
  PrefsStore settings;
  String dataFilePath = null;
  String arrayFilePath = null;
  CcmAccess ccmAccess = null;
  ReplaySource dataSource = null;
  volatile boolean acquiring = false;
  volatile boolean acquiring2 = false;
  volatile boolean displaying = false;
  volatile int writeIndex = 0;
  volatile int readIndex = 0;
  volatile boolean bufferWrapped = false;
  volatile boolean capturing = false;
  volatile boolean busy = false;
  volatile boolean cameraReady = false;
  FloatControl gainControl = null;
  BooleanControl muteControl = null;
  int[] cameraPixels = null;
  int[] displayPixels = null;
  double[][] fdbfMatrix = null;
  int[] beamPixels = null;
  boolean[] insideMask = null;
  double[] delayLine = null;
  int fftSize2 = 1024;
  Zmat arrayMatrix = null;
  Zmat inverseMatrix = null;
  Zmat covariance = null;
  boolean autoScale3 = true;
  ImagePlus cameraImage = null;
  ImagePlus beamformImage = null;
  ImagePlus bf32Image = null;
  ImagePlus annotationImage = null;
  ImagePlus displayImage = null;
  ImagePlus displayImage2 = null;
  ImageCanvas displayCanvas;
  ImageWindow imageWindow;
  ImageProcessor displayProcessor = null;
  ImageProcessor colorProcessor = null;
  float[] floatBuffer = null;
  int destX;
  int height;
  int destY;
  int bottomMargin;
  volatile boolean alive = true;
  volatile boolean calibrating = false;
  volatile float maxFrequency = 1000F;
  volatile boolean dataValid = false;
  int imageWidth = 640;
  int imageHeight = 480;
  volatile long lastTimestamp;
  int binning = 1;
  volatile boolean initialized = false;
  int sampleRate = 0;
  int fftSize;
  int blockSize;
  int blockSize2;
  int gridCols;
  int blockSize3;
  int blocksPerFrame;
  int matrixSize;
  int bufferSize;
  double binWidthSec;
  double frameDuration;
  double secondsPerRing;
  int bufferLength;
  int blocksPerRing;
  int[] ringBuffer = null;
  float[][] spectrogram = null;
  int levelCount;
  double recordSeconds;
  float[] audioOut = null;
  int audioCapacity;
  double framesPerSecond;
  double maxSpectFreq;
  int centerX;
  int centerY;
  int radiusPx;
  int byteBufferSize;
  byte[] byteBuffer;
  volatile boolean TDMSperfectAlignment = false;
  double delaySeconds;
  volatile double displayMagnification = 1.0;
  volatile double offsetFactor = 1.0;
  volatile double dynamicRange2 = 25;
  Font dialogFont = null;
  Font labelFont = null;
  volatile double displayScaleX, displayHeight, spectrogramWidth, skew;
  SourceDataLine audioLine = null;
  byte[] audioBytes = null;
  float[] audioSamples = null;
  int audioFrames;
  /**
   * Its length, 20, sets the second dimension of blockSpectra and the length of bandPowers.
   */
  int[] delayTable = {20, 25, 30, 35, 23, 28, 33, 38, 0, 5, 10, 15, 3, 8, 13, 18, 21, 26, 31, 36};
  float[][] blockSpectra = null;
  float[] bandPowers, spectrumPower;
  float[][] crossSpectra;
  int activeIndex, columns;
  volatile int frameRate = 30;
  volatile double frequency = 4000;
  volatile int frameLag = 10;
  volatile int maxRetries = 2;
  volatile float freqTrigger = 1000;
  volatile int frequencyCutoff = 1;
  int activeChannels;
  IndexColorModel colorModel = null;
  ImagePlus logoImage = null;
  ImagePlus dialogImage = null;
  int currentIndex;
  ImageCanvas plotCanvas;
  float[] frequencyBins = null;
  float[] columnBuffer = null;
  float[] powerBins = null;
  float[] dbValues = null;
  float[] frequencies = null;
  float[] magnitudeBuffer = null;
  float[] dbBins = null;
  float[] hannWindow = null;
  float[][] imagSpec = null;
  float[][] imagMatrix = null;
  float[] smoothedSpectrum = null;
  float[] fftCos = null;
  float[] fftSin = null;
  float[] frameSpectrum = null;
  float[][] channelData = null;
  float[] diagBuffer = null;
  float binWidth;
  Zmat inverseMatrix2 = null;
  Zmat gramMatrix = null;
  Zmat gainMatrix = null;
  Zmat phaseMatrix = null;
  Zmat instantCov = null;
  Zmat blockCov = null;
  Z complexValue = null;
  Z complexResult = null;
  ColorProcessor beamColorProcessor = null;
  ImageProcessor annotationProcessor = null;

  volatile boolean fileMode = false;
  int[] blockPixels = null;
  int[] auxPixels = null;
  boolean audioEnabled;
  GaussianBlur blurFilter = null;
  RankFilters rankFilter = null;
  DisplayWindow displayWindow = null;
  SimpleDateFormat dateFormat = null;
  SimpleDateFormat dateFormat2 = null;
  volatile int spareCounter1;

  /**
   * Startup routine. It loads settings, builds every buffer and window, opens the audio line and
   * either the data file or the controller, and then runs the main loop on this same thread.
   * sampleRate must be non-zero once configureSession returns, because the sizes below divide by
   * it and integer division by 0 throws.
   */
  public void run() {
    progressBar = new ProgressBar(50, 16);
    frameConverter = new Java2DFrameConverter();
    dialogFont = new Font("Monospaced", Font.PLAIN, 18);
    labelFont = new Font("Monospaced", Font.PLAIN, 18);
    dataVersion = version;
    dateFormat2 = new SimpleDateFormat("yyyyMMdd-HHmmss");
    defaultPrefs = new PrefsStore();
    dataFilePath = System.getProperty("user.home");
    arrayFilePath = dataFilePath + File.separator + "optinav_prefs.txt";
    settings = new PrefsStore(dataFilePath, arrayFilePath);
    settings.load();
    loadSettings();
    dialogColumns = (int) settings.getDouble("optinav.languageChoice", 0);
    translator = new Translator(dialogColumns);
    dateFormat = translator.getDateFormat();
    refreshLabels();
    Dimension screenSize = IJ.getScreenSize();
    int width = screenSize.width;
    int height = screenSize.height;
    int margin = 30;
    offsetFactor = settings.getDouble("optinav.magSpectrogram", 1.0);
    spareCounter1 = (int) settings.getDouble("optinav.xSGw", 0);
    spareCounter2 = (int) settings.getDouble("optinav.ySGw", 0);
    spareCounter3 = (int) settings.getDouble("optinav.wSGw", 0);
    spareCounter4 = (int) settings.getDouble("optinav.hSGw", 0);
    // Saved positions are clamped only from above, so the corner stays at least 30 px inside the
    // screen. Negative values pass through. The same rule repeats for each window below.
    if (spareCounter1 > width - margin)
      spareCounter1 = width - margin;
    if (spareCounter2 > height - margin)
      spareCounter2 = height - margin;
    savedPlotX = (int) settings.getDouble("optinav.xSPw", 0);
    savedPlotY = (int) settings.getDouble("optinav.ySPw", 0);
    savedPlotWidth = (int) settings.getDouble("optinav.wSPw", 0);
    savedPlotHeight = (int) settings.getDouble("optinav.hSPw", 0);

    if (savedPlotX > width - margin)
      savedPlotX = width - margin;
    if (savedPlotY > height - margin)
      savedPlotY = height - margin;
    displayWindowX = (int) settings.getDouble("optinav.xDSw", 0);
    displayWindowY = (int) settings.getDouble("optinav.yDSw", 0);
    displayWindowWidth = (int) settings.getDouble("optinav.wDSw", 0);
    displayWindowHeight = (int) settings.getDouble("optinav.hDSw", 0);

    if (displayWindowX > width - margin)
      displayWindowX = width - margin;
    if (displayWindowY > height - margin)
      displayWindowY = height - margin;
    controlWindowX = (int) settings.getDouble("optinav.xCDw", 0);
    controlWindowY = (int) settings.getDouble("optinav.yCDw", 0);
    controlWindowWidth = (int) settings.getDouble("optinav.wCDw", 0);
    controlWindowHeight = (int) settings.getDouble("optinav.hCDw", 0);

    if (controlWindowX > width - margin)
      controlWindowX = width - margin;
    if (controlWindowY > height - margin)
      controlWindowY = height - margin;
    consoleX = (int) settings.getDouble("optinav.xPKw", 0);
    consoleY = (int) settings.getDouble("optinav.yPKw", 0);
    consolePlaced = (int) settings.getDouble("optinav.wPKw", 400);
    peakWindowHeight = (int) settings.getDouble("optinav.hPKw", 300);
    if (consoleX > width - margin)
      consoleX = width - margin;
    if (consoleY > height - margin)
      consoleY = height - margin;
    inputWindowX = (int) settings.getDouble("optinav.xINw", 0);
    inputWindowY = (int) settings.getDouble("optinav.yINw", 0);
    inputWindowWidth = (int) settings.getDouble("optinav.wINw", 0);
    inputWindowHeight = (int) settings.getDouble("optinav.hINw", 0);
    if (inputWindowX > width - margin)
      inputWindowX = width - margin;
    if (inputWindowY > height - margin)
      inputWindowY = height - margin;
    phaseWindowX = (int) settings.getDouble("optinav.xPAw", 0);
    phaseWindowY = (int) settings.getDouble("optinav.yPAw", 0);
    phaseWindowWidth = (int) settings.getDouble("optinav.wPAw", 0);
    phaseWindowHeight = (int) settings.getDouble("optinav.hPAw", 0);
    if (phaseWindowX > width - margin)
      phaseWindowX = width - margin;
    if (phaseWindowY > height - margin)
      phaseWindowY = height - margin;
    // without the controller library the program falls back to reading a data file
    try
    {
      ccmAccess = new CcmAccess();
    } catch (NoClassDefFoundError ex) {
      ccmAccess = null;
      fileMode = true;
    }
    // If configureSession declines, the settings are saved, save errors are ignored, and the JVM
    // exits.
    if (!configureSession()) {
      try {
        settings.save();
      } catch (IOException ex) {
      }
      System.exit(0);
    }
    if (!fileMode && cameraRunning)
      appendLog("CcmAccess created");
    if (cameraRunning)
      appendLog("BeamformX version = " + version);
    if (cameraRunning)
      appendLog("BeamformX versionDate = " + buildDate);
    if (!fileMode)
      System.out.println("Online sampple rate = " + sampleRate);

    blockSize = fftSize / 2;
    gridCols = fftSize / 2;
    matrixSize = 40;
    levelCount = 44100;
    recordSeconds = 180.0;
    centerX = 4;
    // One block's worth of samples at the fixed 44100 Hz held in levelCount, 2 bytes each.
    // Multiplying first means the integer division rounds only once: 512*44100/48000 = 470
    // samples, 940 bytes.
    audioBytes = new byte[blockSize * levelCount / sampleRate * 2];
    audioSamples = new float[blockSize * levelCount / sampleRate];
    audioFrames = audioBytes.length / 2;
    // FFT bin at or below frequency: 4000*1024/48000 = 85.
    currentIndex = (int)(frequency * fftSize / sampleRate);
    openPeakList();
    applyColorMap();
    defaultPrefs.put("data.framesPerSecond", framesPerSecond);
    defaultPrefs.put("data.tl", fftSize);
    defaultPrefs.put("data.secondsPerRing", secondsPerRing);
    defaultPrefs.put("data.width", imageWidth);
    defaultPrefs.put("data.height", imageHeight);
    defaultPrefs.put("data.theBlockSize", blockSize);
    defaultPrefs.put("data.serialNumber", serialNumber);
    defaultPrefs.put("data.version", version);
    defaultPrefs.put("data.theSampleRate", sampleRate);
    binWidthSec = 1.0 / framesPerSecond;
    // Number of whole blocks per frame, rounded to the nearest, at least 2 and then made even. At
    // 48000 Hz, 30 frames per second and blocks of 512: 48000/30/512 = 3.125, which rounds to 3
    // and is bumped to 4.
    blockSize3 = (int) (sampleRate * binWidthSec / blockSize + 0.5);
    if (blockSize3 < 2)
      blockSize3 = 2;
    // keep an even number of blocks per frame
    if (blockSize3 % 2 == 1)
      blockSize3++;
    // Size of one ring slot in ints: blockSize × blockSize3 × matrixSize values, then one image,
    // then 2 more. For 512, 4, 40 and 640x480 that is 81920 + 307200 + 2 = 389122.
    bufferSize = blockSize * blockSize3 * matrixSize + imageWidth * imageHeight + 2;
    // Frame length and rate are recomputed from the integer block count, so they match the frames
    // actually built. Four blocks of 512 at 48000 Hz give 0.04267 s per frame and 23.44 frames per
    // second. data.framesPerSecond was stored above before this step and keeps the requested rate.
    binWidthSec = 1.0 * blockSize3 * blockSize / sampleRate;
    framesPerSecond = 1.0 * sampleRate / (blockSize * blockSize3);
    System.out.println("secondsPerFrame = " + binWidthSec);
    if (cameraRunning)
      appendLog("framesPerSecond = " + framesPerSecond);
    settings.put("optinav.fileVersion", version);
    blockPeriodMs = 1000.0 * blockSize / sampleRate;
    settings.put("optinav.version", version);
    settings.put("optinav.framesPerSecond", framesPerSecond);
    settings.put("optinav.maxSpectFreq", maxSpectFreq);
    // Four times the per-slot int count, which sizes byteBuffer. 389122 ints give 1556488 bytes.
    centerY = centerX * (blockSize * matrixSize * blockSize3 + imageWidth * imageHeight + 2);
    if (fileMode)
      radiusPx = centerX * (blockSize2 * matrixSize * blocksPerFrame + imageWidth * imageHeight + 2);
    audioCapacity = (int) (recordSeconds * levelCount);
    audioOut = new float[audioCapacity];
    byteBufferSize = centerY;
    byteBuffer = new byte[byteBufferSize];
    lastTimestamp = System.currentTimeMillis();
    ImageProcessor processor = new ColorProcessor(imageWidth, imageHeight);
    cameraImage = new ImagePlus("Camera Image", processor);
    cameraPixels = (int[]) processor.getPixels();
    blurFilter = new GaussianBlur();
    rankFilter = new RankFilters();
    try {
      complexValue = new Z(0.0);
      complexResult = new Z(1.0);
      inverseMatrix2 = new Zmat(matrixSize, matrixSize);
      gramMatrix = new Zmat(matrixSize, matrixSize);
      gainMatrix = new Zmat(matrixSize, matrixSize);
      covariance = new Zmat(matrixSize, matrixSize);
      arrayMatrix = new Zmat(matrixSize, matrixSize);
      inverseMatrix = new Zmat(matrixSize, matrixSize);
      diagBuffer = new float[matrixSize];
      blockCov = new Zmat(matrixSize, matrixSize);
      phaseMatrix = new Zmat(matrixSize, matrixSize);
      instantCov = new Zmat(matrixSize, matrixSize);
    } catch (JampackException ex) {
      showError("Out of memory: " + ex);
      System.out.println(ex);
    }
    // Number of frames the ring holds, rounded. 10 s at 0.04267 s per frame gives 234.
    bufferLength = (int) (secondsPerRing / binWidthSec + 0.5);
    // maxRetries is kept within 0..bufferLength-1. frameLag only gets a lower bound.
    if (maxRetries < 0)
      maxRetries = 0;
    if (maxRetries >= bufferLength)
      maxRetries = bufferLength - 1;
    if (frameLag < 0)
      frameLag = 0;
    blocksPerRing = bufferLength * blockSize3;
    // bufferLength slots of bufferSize ints each. 234 × 389122 is about 91 million ints.
    ringBuffer = new int[bufferSize * bufferLength];
    blockPixels = new int[matrixSize * blockSize];
    if (cameraRunning)
      appendLog("theBlockSize = " + blockSize);
    if (auxPixelsEnabled)
      auxPixels = new int[matrixSize * blockSize];
    audioEnabled = false;
    // About a fifth of a second of blocks, never fewer than 4. 48000/512 = 93, and 93/5 = 18.
    bufferCount = sampleRate / blockSize;
    bufferCount /= 5;
    if (bufferCount < 4)
      bufferCount = 4;
    System.out.println("secondsPerRing = " + secondsPerRing);
    System.out.println("framesPerRing = " + bufferLength);
    System.out.println("blocksPerRing = " + blocksPerRing);
    System.out.println("blocksPerFrame = " + blockSize3);
    if (cameraRunning)
      appendLog("secondsPerRing = " + secondsPerRing);
    if (cameraRunning)
      appendLog("framesPerRing = " + bufferLength);
    if (cameraRunning)
      appendLog("blocksPerRing = " + blocksPerRing);
    if (cameraRunning)
      appendLog("blocksPerFrame = " + blockSize3);
    cameraPixels = new int[imageWidth * imageHeight];
    displayPixels = new int[imageWidth * imageHeight];
    fdbfMatrix = new double[imageWidth * imageHeight][2];
    insideMask = new boolean[imageWidth * imageHeight];
    logoImage = loadLogo();
    setupChannels();
    // setupChannels has just set activeChannels, which this bound and the channelData and
    // crossSpectra sizes depend on. frameRate stays below activeChannels; any larger value falls
    // back to 0.
    if (frameRate > activeChannels - 1)
      frameRate = 0;
    activeIndex = fftSize / 2;
    // Spectrogram rows up to maxSpectFreq, which the factor 1000 reads as kHz. With fftSize 1024,
    // maxSpectFreq 10 and 48000 Hz: 512*1000*10/24000 = 213. sampleRate/2 is integer division.
    columns = (int) (activeIndex * 1000 * maxSpectFreq / (sampleRate / 2));
    frequencyBins = new float[activeIndex];
    columnBuffer = new float[activeIndex];
    powerBins = new float[activeIndex];
    dbValues = new float[activeIndex];
    frequencies = new float[activeIndex];
    magnitudeBuffer = new float[activeIndex];
    dbBins = new float[activeIndex];
    // Hz per FFT bin. The cast comes before the division so the fraction is kept: 48000/1024 =
    // 46.875.
    binWidth = (float) sampleRate / fftSize;
    for (int i = 0; i < activeIndex; i++) {
      frequencies[i] = i * binWidth;
      magnitudeBuffer[i] = frequencies[i] / (maxFrequency / 60.0F);
      dbBins[i] = (float) aWeighting(frequencies[i]);
    }
    // freqTrigger is scaled by 1000, so it is read in kHz, then turned into a bin index and
    // clamped to 0..activeIndex-1. At 46.875 Hz per bin, 2 kHz gives bin 42.
    frequencyCutoff = (int) (1000.0F * freqTrigger / binWidth);
    if (frequencyCutoff < 0)
      frequencyCutoff = 0;
    if (frequencyCutoff >= activeIndex)
      frequencyCutoff = activeIndex - 1;
    spectrogram = new float[bufferLength][activeIndex];
    destX = 38;
    // The local variable height holds the screen height, so the field must be reached through
    // this.
    this.height = 2;
    destY = 2;
    bottomMargin = 24;
    // Width is bufferLength columns plus side margins of 38 and 2. Height is columns rows plus a
    // top margin of 2 and a bottom margin of 24.
    displayProcessor = new ColorProcessor(bufferLength + destX + this.height, columns + destY + bottomMargin);
    displayImage2 = new ImagePlus(translator.translate("Spectrogram"), displayProcessor);
    imageWindow = new SpectrogramWindow(this, displayImage2);
    imageWindow.setResizable(true);
    Dimension size = imageWindow.getSize();
    spectrogramWidth = size.width;
    skew = size.height;
    dynamicRange2 = settings.getDouble("optinav.maxSpectFreqkHz", 25.0);
    // A saved width of 0 means no saved geometry, so the window keeps its default placement.
    if (spareCounter3 != 0)
      imageWindow.setLocationAndSize(spareCounter1, spareCounter2, spareCounter3, spareCounter4);
    displayImage2.updateAndDraw();
    displayCanvas = displayImage2.getCanvas();
    displayCanvas.setMagnification(offsetFactor);
    displayCanvas.addKeyListener(this);
    initPlots();
    initSpectrumWindow();
    plotCanvas.addKeyListener(this);
    imageWindow.toFront();
    fftCos = new float[fftSize / 4];
    fftSin = new float[fftSize / 4];
    initFftTables(fftSize, fftCos, fftSin);
    frameSpectrum = new float[fftSize];
    channelData = new float[activeChannels + 1][fftSize];
    micIndex = new int[matrixSize];
    micGain = new double[matrixSize];
    micDelay = new double[matrixSize];
    hannWindow = new float[fftSize];
    float sumSquares = 0.0F;
    for (int i = 0; i < fftSize; i++) {
      // Raised cosine, 0 at i = 0 and peaking at 2 at i = gridCols.
      hannWindow[i] = (float) (1.0 + Math.cos(Math.PI * (i - gridCols) / gridCols));
      sumSquares += hannWindow[i] * hannWindow[i];
    }
    // normalize the window's power
    float norm = (float) Math.sqrt(2.0F * sumSquares / fftSize);
    for (int i = 0; i < fftSize; i++) {
      hannWindow[i] /= norm;
    }
    imagSpec = new float[activeChannels + 1][gridCols];
    imagMatrix = new float[activeChannels + 1][gridCols];
    smoothedSpectrum = new float[gridCols];
    // Both threads start here, while blockSpectra, the beam and display images and the audio line
    // are still being created below. dataValid is set and acquisition.activate is called only near
    // the end.
    acquisitionThread = new AcquisitionThread(this);
    acquisitionThread.start();
    acquisition = new SpectrogramThread(this);
    acquisition.start();
    if (!fileMode) {
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ex) {
      }
    }
    blockSpectra = new float[fftSize][delayTable.length];
    bandPowers = new float[delayTable.length];
    spectrumPower = new float[fftSize];
    crossSpectra = new float[fftSize][activeChannels];
    beamColorProcessor = new ColorProcessor(imageWidth, imageHeight);
    beamPixels = (int[]) beamColorProcessor.getPixels();
    if (cameraImage == null) {
      ImageProcessor processor1 = new ColorProcessor(imageWidth, imageHeight);
      processor1.setColor(Color.black);
      processor1.fill();
      cameraImage = new ImagePlus("No Camera Image", processor1);
    }
    setResolution(binning, true);
    applyColorMap();
    floatBuffer = new float[bufferLength * columns];
    colorProcessor = new FloatProcessor(bufferLength, columns, floatBuffer, colorModel);
    delayLine = new double[fftSize2];
    try {
      Thread.sleep(200L);
    } catch (InterruptedException ex) {
    }
    annotationProcessor.setInterpolationMethod(2);
    FloatProcessor processor1 = new FloatProcessor(imageWidth, imageHeight);
    try {
      Thread.sleep(100L);
    } catch (InterruptedException ex) {
    }
    bf32Image = new ImagePlus("BF 32", processor1);
    ImageProcessor processor2 = new ColorProcessor(imageWidth, imageHeight);
    processor2.setColor(Color.black);
    processor2.fill();
    annotationImage = new ImagePlus("Annotations", processor2);
    initAnnotations();
    ImageProcessor processor3 = new ColorProcessor(imageWidth, imageHeight);
    processor3.setColor(Color.black);
    processor3.fill();
    displayImage = new ImagePlus(translator.translate("Display"), processor3);
    canvas = new ImageCanvas(displayImage);
    displayWindow = new DisplayWindow(this, displayImage, canvas);
    displayWindow.setResizable(true);
    displayWindow.show();
    Dimension size1 = displayWindow.getSize();
    displayScaleX = size1.width;
    displayHeight = size1.height;
    displayMagnification = settings.getDouble("optinav.magDisplay", 1.0);
    // A saved width of 0 again means the default placement is kept.
    if (displayWindowWidth != 0)
      displayWindow.setLocationAndSize(displayWindowX, displayWindowY, displayWindowWidth, displayWindowHeight);
    ImageProcessor processor4 = new ColorProcessor(imageWidth, imageHeight);
    processor4.setColor(Color.black);
    processor4.fill();
    beamformImage = new ImagePlus("Beamform", processor4);
    initBeamformImage();
    // Audio output is optional: any failure opening the line leaves audioLine null. A line without
    // a gain or mute control keeps running with that control set to null. The line starts muted.
    try {
      AudioFormat format = createAudioFormat();
      audioLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
      audioLine.open(format);
      try {
        gainControl = (FloatControl) audioLine.getControl(FloatControl.Type.MASTER_GAIN);
        // The int cast drops the fractional part of the gain.
        gainControl.setValue((int) masterGain);
      } catch (Exception ex) {
        gainControl = null;
      }
      try {
        muteControl = (BooleanControl) audioLine.getControl(BooleanControl.Type.MUTE);
        muteControl.setValue(true);
      } catch (Exception ex) {
        muteControl = null;
      }
      audioLine.start();
    } catch (Exception ex) {
      audioLine = null;
    }
    ImageProcessor processor5 = new ColorProcessor(200, 20);
    processor5.setColor(Color.white);
    processor5.fill();
    try {
      Thread.sleep(100L);
    } catch (InterruptedException ex) {
    }
    dialogImage = new ImagePlus("Dialog", processor5);
    try {
      Thread.sleep(100L);
    } catch (InterruptedException ex) {
    }
    stateHolder = new ControlWindow(this, translator.translate("Control"));
    // Only the location of the control window is restored. Its size is not, and it is made
    // non-resizable.
    if (controlWindowWidth != 0)
      stateHolder.setLocation(controlWindowX, controlWindowY);
    stateHolder.show();
    canvas.requestFocus();
    stateHolder.setResizable(false);
    canvas.addKeyListener(this);
    // Set only after every buffer and window above exists.
    dataValid = true;
    acquisition.activate();
    if (fileMode) {
      dataSource = new ReplaySource(dataInput, blockPeriodMs, imageWidth, imageHeight, TDMSperfectAlignment,
          blockSize2 * blocksPerFrame * matrixSize, frameDuration, blockSize, activeChannels, blockSize2, blocksPerFrame);
      if (fileMode) {
        // Skips the configured number of seconds at the start of the data file. If that fails, it
        // reports the error and calls shutdown.
        delaySeconds = settings.getDouble("optinav.inputSkipSeconds", 0.0);
        if (!skipInput(dataInput, delaySeconds, sampleRate, blockSize2, blocksPerFrame, radiusPx)) {
          showError("Unable to skip " + IJ.d2s(delaySeconds, 3) + " seconds from in data file.");
          shutdown();
        }
      }
    } else {
      if (cameraRunning)
        appendLog("Creating CcmAccess");
      if (cameraRunning) {
        String property = System.getProperty("java.library.path");
        appendLog("java.library.path before CcmAccess: " + property);
      }
      // This replaces the instance made in the library check above. java.library.path is logged
      // before and after the construction.
      ccmAccess = new CcmAccess();
      if (cameraRunning) {
        String property = System.getProperty("java.library.path");
        appendLog("java.library.path after CcmAccess: " + property);
      }
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
      }
      try {
        if (cameraRunning)
          appendLog("Reading serial number");
        serialNumber = ccmAccess.getSerialNumber();
        if (cameraRunning)
          appendLog("Controller serial number = " + serialNumber);
        defaultPrefs.put("data.serialNumber", serialNumber);
        if (cameraRunning)
          appendLog("Checking license key");
        // A serial number that fails the check closes the controller, ignoring close errors, and
        // calls shutdown.
        if (!checkLicense(serialNumber)) {
          try {
            ccmAccess.close();
          } catch (Exception ex) {
          }
          shutdown();
        }
        if (cameraRunning)
          appendLog("License key checked");
        if (cameraRunning)
          appendLog("Setting controller properties");
        setupCcmAccess();
        if (cameraRunning)
          appendLog("Controller properties set");
      } catch (Exception ex) {
        showError("Array exception " + ex.getMessage());
        try {
          ccmAccess.close();
        } catch (Exception ex2) {
        }
        shutdown();
      }
    }
    // Ring indices restart at 0, with no wrap recorded, before the main loop begins.
    acquiring = true;
    acquiring2 = true;
    displaying = true;
    writeIndex = 0;
    readIndex = 0;
    bufferWrapped = false;
    if (!fileMode) {
      // Online only. Polls every 200 ms until another thread sets cameraReady. There is no
      // timeout, and an interrupt ends the JVM.
      while (!cameraReady) {
        try {
          Thread.sleep(200L);
        } catch (InterruptedException ex) {
          System.out.println("exception " + ex);
          System.exit(0);
        }
      }
      if (cameraRunning)
        appendLog("Starting delay for camera warm up");
    }
    // MainLoop runs on this thread, so run returns only when it does.
    controlPanel = new MainLoop(this, this);
    controlPanel.run();
  }

}
