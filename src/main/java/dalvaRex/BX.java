package dalvaRex;
import Jampack.Z;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.ProgressBar;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import Jampack.JampackException;
import ij.IJ;
import ij.process.FloatProcessor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import com.sig.ccm.CcmVersion;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import org.bytedeco.javacpp.videoInputLib.videoInput;
import Jampack.Norm;
import Jampack.Times;
import Jampack.Zspec;
import ij.gui.Roi;
import ij.process.Blitter;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import ij.gui.OvalRoi;
import java.awt.Rectangle;
import ij.io.FileSaver;
import ij.io.SaveDialog;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import ij.gui.GenericDialog;
import ij.gui.GUI;
import ij.io.Opener;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.security.MessageDigest;
import java.util.Date;
import java.awt.Image;
import org.bytedeco.ffmpeg.global.avcodec;


/**
 * Real-time acoustic beamforming of microphone-array signals, shown as a
 * map over the camera image.
 *
 * Shared state for acquisition, beamforming, display and controls. Most fields are volatile, so a
 * write on one thread is seen by the next read on another. Volatile does not make
 * read-modify-write steps such as increments atomic, so a counter updated from more than one
 * thread needs a lock around each update.
 *
 * Holds the array geometry, the grid and the steering state. The volatile fields are flags and
 * settings read and written across threads.
 *
 * Runs the BeamformX startup dialogs and chooses a live array via CcmAccess or a recorded .bin
 * file. It then derives the timing, transform length and grid size and stores the choices in
 * settings.
 *
 * Builds the false-color acoustic overlay. A coarse power map in dB (gridWidth x gridHeight) is
 * scaled to the camera size, color-mapped and blended into displayImage, either from the map
 * directly or from per-ROI levels.
 *
 * Draws the status overlay into annotationImage and holds in-place real FFT helpers. Other threads
 * can write the volatile flags while drawOverlay reads them, so one frame may mix settings from
 * before and after a change.
 */
public class BX implements	KeyListener{

	/** Version number */
    // Versioning

double version = 4.202;
	/** Date of this version */
String buildDate = "October 8, 2018";
double dataVersion = 0;               
SpectrogramThread spectrogramThread = null;
AcquisitionThread acquisitionThread = null;
	
MainLoop mainLoop = null;
Java2DFrameConverter frameConverter = null;
boolean connectionLogEnabled = false;

    // Log window
TextWindow connectionLogWindow = null; // "Log" window created when needed
volatile boolean sweepRunning = false;
volatile boolean paused = false;
	
volatile int rowsToReplay = 0;
volatile boolean restartAveraging = true;
volatile boolean ready = true;
volatile boolean abortRequested = false;
	/** Resume requested while playing a file */
volatile boolean resumeRequested = false;

volatile int phaseCounter;
volatile double blockPeriodMs;
	
volatile boolean replayEnded = false;
volatile String serialNumber = "serial";

ImageCanvas canvas = null;
PrefsStore headerPrefs;
	/** Input stream of the played file */
DataInputStream dataInput = null;
boolean logHeaderWritten = false;
	/** Number of hex digits in license string */
int keyLength = 6;
	/** Persistent settings */

    // Settings
PrefsStore settings;
String settingsDir = null;
String settingsFilePath = null;
	/** Interface to microphone array */
CcmAccess ccmAccess = null;
ReplaySource dataSource = null;

    // State
	
volatile boolean acquiring = false;
volatile boolean acquiring2 = false;
volatile boolean displaying = false;
	/** Index of next sample to write */

volatile int writeIndex = 0;
	/** Index of next data to read */
volatile int readIndex = 0;
	/** Whether buffer has been wrapped */
volatile boolean bufferWrapped = false;
volatile boolean capturing = false;
		
volatile boolean busy = false;
volatile int displayFrame = 0;
volatile boolean activeFocus = true;
volatile boolean cameraReady = false;

    // Color maps

/**
 * Twelve names, so any index into this array must lie in 0 to 11; entry 0 is "Red Hot".
 */
static final String[] lutNames ={"Red Hot", "Rainbow", "Fire", "Grays", "Ice",
								"Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
volatile int lutIndex = 0; // LUT
volatile int outputMode = 0;
volatile int labelPlacement = 0;
boolean autoScale2 = false;

FloatControl gainControl = null;
BooleanControl muteControl = null;

int[] cameraPixels = null;
int[] displayPixels = null;
double[][] lensMap = null;
int[] ringCameraPixels = null; 
boolean[] insideMask = null;
	/** Power of each logged region of interest */
double[] roiPower = null;
	/** Number of regions of interest that are logged */
volatile int roiCount = 0;
	/** Value of roiCount when the column heads were last written */
volatile int lastRoiCount = 0;
int maxRois = 1024; // maximum number of ROIs allowed
volatile boolean lensMapBuilt = false;
volatile boolean arrayLoaded = false;

volatile boolean active2 = false;
Zmat arrayMatrix = null;
Zmat inverseMatrix = null;
Zmat covariance = null;

float dbBase = -21.5f;
String arrayPath = "C:\\Arrays\\array.txt";
String logoPath = "C:\\Arrays\\optinavLogoTiny.tif";
String binaryDataPath = "C:\\Arrays\\dataFile.bin";
float blendAlpha = 0.3f; // blending factor for the acoustic image and the camera image
boolean autoScale3 = true;

ImagePlus cameraImage = null;
ImagePlus beamformImage = null; 
ImagePlus bf32Image = null;
ImagePlus annotationImage = null;
ImagePlus displayImage = null;
ImagePlus spectrogramImage = null;
ImageCanvas displayCanvas;

	/** Spectrogram window */
ImageWindow spectrogramWindow;
	/** Spectrogram image */

ImageProcessor spectrogramProcessor = null;
ImagePlus tempImage = null;
ImageProcessor spectrogramDbProcessor = null;
float[] spectrogramDb = null;
	/** Destination x for data, left axes boundary */

int destX;
int rightMargin;
int destY;
	/** Spectrogram y floor, bottom axis space  */
int bottomMargin;
int bandIndex = 0;

volatile int currentRow = 0;
volatile boolean redrawPending = true;
volatile int frameStep = 0;
volatile int delayMs = 0;
volatile int gainIndex = 0;
volatile int offsetIndex = 0;
volatile boolean mirrored = false;
volatile boolean computed = false;

JCheckBox autoCheckBox = null;
JCheckBox loopCheckBox = null;
JCheckBox fdbfCheckBox = null;
JCheckBox stoplightCheckBox = null;
JCheckBox overlayCheckBox = null;
JCheckBox logCheckBox = null;
	/** Frame position slider */
Scrollbar frameScrollbar = null;
Scrollbar contrastBar = null;
JCheckBox muteCheckBox = null;
boolean recordingMovie = false;
boolean logActive = false; // Logging or not ?
DataOutputStream logStream = null; // Log output stream
DataOutputStream logStream2 = null;

boolean littleEndianLog;

    // User GUI elements
JButton startButton, saveButton, logButton, freezeButton, spectrumButton;
JButton resumeButton;
volatile boolean finished = false;

volatile boolean functionalBeamforming = true;
volatile float engineRpm = 1000.0f; // RPM
volatile long tachoSampleCount = 0;
volatile long lastEdgeSample = 0;
volatile long edgeInterval = 0;
volatile double gamma = 1.0;
volatile boolean clipToRoi = false;
	/** Plot against engine order instead of frequency */
volatile boolean fdbfActive = false;

volatile boolean dataValid = false;
volatile boolean closed = false;
    // Image dimensions
	// dimensions used for default camera

/**
 * The sensor size is exactly twice the image size on each axis, 1280x960 against 640x480, while
 * binning starts at 1.
 */
int imageWidth = 640;
int imageHeight = 480;
int sensorWidth = 1280;
int sensorHeight = 960;
volatile long lastTimestamp;
int binning = 1; // Resolution choice; selects the blur radius: 0, 1 or 2
	/** Grid width in points */

/**
 * The grid is half the image on each axis, 320x240 against 640x480.
 */
int gridWidth = 320;
	/** Grid height in points */
	 // size of the coarse power map
int gridHeight = 240;
/**
 * Computed once when the object is built, from the initial grid sizes: 320*240 = 76800. Later
 * changes to gridWidth or gridHeight do not update it. It must stay declared after them, since
 * fields initialize in text order and an earlier position would read both as 0.
 */
int gridSize = gridWidth*gridHeight; // Grid dimensions

volatile boolean initialized = false;

double[][] micPositions;
	
double[][] gridPoints = null;
boolean[] gridPointValid = null;
double[] channelGains = null;

ImageProcessor outputProcessor = null;
ImageStack frameStack = null;
ImagePlus stackImage = null;
	/** Sample rate in Hz */
	
int sampleRate = 0;
	/** Length of FFT analysis block */
		
int fftSize;
	/**	Number of data points in block */
int blockSize;
int replayBlockSize;
int halfFftSize;
	/**
	 * Blocks per frame. readIndex and writeIndex divided by this give frame numbers.
	 */
	 
int ringBlocksPerFrame;
int blocksPerFrame;
int matrixSize;
int ringRowInts;
double frameDuration;
	/** Time interval represented by one circular ring of data */
double secondsPerRing;
	/**	Number of frames in the buffer */
int bufferLength;
int blocksPerRing;
  /**
   * Each row of ringRowInts ints holds ringBlocksPerFrame audio blocks of activeChannels*blockSize ints,
   * then a two-int timestamp, then one camera frame. Every offset below relies on this layout.
   */

int[] ringBuffer = null;
boolean lastBit;
float[][] spectrogram = null;
	/**	Audio sample rate for playback */
int audioSampleRate;

int[] focusDelays = null;
volatile boolean hasRoi = false;
	// source position in meters, used in drone mode
volatile double droneSourceX = 0.0;
volatile double droneSourceY = 0.0;
volatile double droneSourceZ = 100.0;
volatile float maxError = 1.0e8f;
	
double recordSeconds;
float[] audioOut = null;
int audioCapacity;
volatile int sampleCounter;
double framesPerSecond; // Frames per second
	/** Highest spectrogram frequency in kHz */
double maxSpectFreq;
int bytesPerWord;
int ringRowBytes;
int fileRowBytes;
	
int byteBufferSize;
byte[] byteBuffer;
	/** Date and time of first frame sampled */
long startTime = 0;
volatile boolean peakFound = false;
volatile boolean smoothOn = false;
	/** Level in dB */
volatile double levelDb = -99; // the real power maximum in db
volatile boolean loopReplay = false;

double replaySkipSeconds;
double frequency2;
volatile float lastValue;
volatile int orientation = 0; // camera orientation
	/** Magnification of display window */
volatile double displayMagnification = 1.0;
	/** Magnification of spectrogram window */
volatile double spectrogramMagnification = 1.0;
	/** Upper plot frequency in kHz */
volatile double plotMaxFreqKhz = 25.0;
	/** Dialog magnification */
volatile double dialogMagnification = 2.0;
volatile double decayRate = 0.2;
volatile double cutoffHz = 1000;
volatile double maxFrequency2 = 10000;
volatile boolean showMic = true;
volatile boolean showPeak = true;
volatile boolean plotIntegral = true;
volatile boolean fitEnabled = true;
	
volatile int lineWidth = 1;

volatile boolean gridEnabled = true;
double eigenExponent = -1.0;
	/** Font for dialogs and the spectrum plot */
Font dialogFont = null;
Font labelFont = null;
	/** Unmagnified height of display window */
	/** Unmagnified width of display window */

volatile double displayBaseWidth, displayBaseHeight, meanPeak, centroid, spectrogramWidth, spectrogramBaseHeight;
AudioInputStream audioStream = null;

	/** Output device for microphone sound samples */
SourceDataLine audioLine = null;
byte[] audioBytes = null;
float[] audioSamples = null;
int audioFrames;
  /**
   * Its length, 20, sets the second dimension of focusSamples and the length of singularVector.
   */
/**
 * Twenty entries, each between 0 and 38.
 */
int[] focusMics = {20,25,30,35,23,28,33,38,0,5,10,15,3,8,13,18,21,26,31,36}; // indices of the microphones used

float[][] focusSamples = null;
Zmat regressionMatrix = null;
float[] singularVector;
float[] focusedSignal;
float[][] crossSpectra;

boolean hdrEnabled = true;

	/**	Current number of points in spectrum */
int spectrumLength;
	 
int spectrogramRows;
/**
 * Must stay above dbScale, which reads it during construction. Moved below, dbScale would see 0
 * here and become infinite.
 */
double lnTen = Math.log(10);
	/**	Scale factor from power to decibels */
/**
 * Converts a natural logarithm to decibels, since 10*log10(x) = dbScale*ln(x) with dbScale about
 * 4.343. For x = 100, ln(100) is about 4.605, giving 20 dB.
 */
float dbScale = (float)(10.0/lnTen); // factor for converting ln values into dB values
volatile double decayTime=0.0;
	/** Tilt in degrees along x */
volatile double tiltX = 0.0; // angle of tilt in x-direction (left/right)
	/** Tilt in degrees along y */
volatile double tiltY = 0.0; // the same in y-direction (up/down)
volatile double fieldAngle = 2.0;
volatile double scaleFactor = 1.0;
volatile double distortion = 0.0;
	/** Circular (polar) grid */
volatile boolean circular = false; // if true: the image is circular
volatile int cameraChoice = 0; // Selected camera
volatile boolean reticleVisible = true;
volatile double ambientTemp = 25.0; // Temperature in Celsius
volatile double machX = 0.0;
volatile double machY = 0.0;
volatile double machZ = 0.0;
int selectedIndex = 0;

volatile double savedTiltX=0.0;

volatile double savedTiltY=0;
volatile double savedFieldAngle = 2.0;
volatile double savedScaleFactor = 1.0;
volatile double savedDistortion = 0.0;
volatile boolean savedCircular = false;
volatile int savedCameraChoice = 0;
volatile boolean savedReticleVisible = true;
volatile double savedAmbientTemp = 25.0;
volatile double savedMachX = 0.0;
volatile double savedMachY = 0.0;
volatile double savedMachZ = 0.0;
	
volatile int slowMotionFactor = 1;
volatile float smoothFraction = 0.0f;
/**
 * Evaluated once at construction from smoothFraction's initial 0.0, so it starts at 1.0. Assigning
 * smoothFraction later leaves this unchanged, so the two must be set together to keep their sum at
 * 1.
 */
volatile float complement = 1.0f - smoothFraction;
	
volatile int selectedMic = 30;
	/** Steering frequency in Hz */
volatile double frequency = 4000.0;
	/** Engine order of the steering frequency */
volatile double currentOrder = 1.0;
volatile int repeatCount = 1;
	/** Maximum of power scale in dB */
volatile double defaultMax = 100.0;
volatile double brightnessValue = 40.0;
	/** Minimum of power scale in dB */
volatile double bottomLevel = 0.0;

    // Legend
volatile boolean peakListEnabled = true;
volatile boolean showDate = true;
volatile boolean showElapsed = true;
volatile boolean showPeakLevel = true;
volatile boolean aWeight = false; // A-weighting (legend in dBA)
volatile boolean armed = false;
volatile boolean fastMode = false;
volatile boolean autoScale = true; // if true: scale levels relative to the max level
volatile boolean useRoiGroup = false;
volatile boolean paintPending = false;
volatile boolean forceRepaint = false;
volatile boolean frozen = false;
volatile boolean peakLevelShown = true;
volatile int framesSinceTrigger = 0;
volatile int triggerHoldFrames = 10;
volatile int preTriggerFrames = 2;
volatile float freqTrigger = 1000;
volatile int triggerBin = 1;
volatile float triggerLevelDb = -100.0f;
volatile boolean triggerEnabled = false;
volatile boolean awaitingTrigger = false;
	
int activeChannels; // Number of audio channels

	/** Interface for video camera */
FrameGrabber frameGrabber = null;
volatile double rollAngle = 0.0;
volatile double pitchAngle = -10.0;
IndexColorModel colorModel = null;
ImagePlus graphImage = null;
ImagePlus dialogImage = null;
volatile double dynamicRange = 20.0; // range of acoustic pressures to color in db
volatile boolean steering = false;
double gainFactor = 1.0;
	/** Width of spectrum plot window in pixels */
int plotWidth = 400;
int binCount = 256;
volatile double displayMaxDb = 0.0; // highest acoustic pressure to be colored
	/** Levels below this in dB are logged as -99 */
volatile double displayMinDb = 0.0; // lowest acoustic pressure to be colored
	/** Distance from array to grid plane */
volatile double baseDistance = 3.0;

	/** Index of the selected spectrum point */
int frequencyBin;
int[] binRange = new int[2];
volatile double bandWeight = 1.0;
	/**  ImageJ plot of the spectrum */
Plot plot = null;
	/**  ImageJ 1D plot window */
	
PlotWindow plotWindow = null;
	/**  Canvas or display surface for 1D plot */
ImageCanvas plotCanvas;
float[] frequencyBins = null;
float[] columnBuffer = null;
float[] powerBins = null;
	/** Power array used for 1D spectrum plot */
float[] dbValues = null;
	/** Frequency array used for 1D spectrum plot */

float[] frequencies = null;
	/** Engine orders used for 1D spectrum plot */
float[] engineOrders = null;
	
float[] aWeightingGains = null;
float[] hannWindow = null;
float[][] imagSpec = null;
float[][] realSpec = null;
float[] smoothedSpectrum = null;
float[] filterCoeffs = null;
float[] kernelBuffer = null;
float[] fftSinTable = null;
float[] fftCosTable = null;
float[] frameSpectrum = null;
float[][] channelData = null;
float[] diagBuffer = null;
double[][] eigenProjections = null;
	/**	Frequency spacing in 1D spectrum */

float binWidth;
boolean matched = false;
boolean dropped = false;

Zmat inverseMatrix2 = null;
Zmat gramMatrix = null;
Zmat gainMatrix = null;
Zmat averagedCsm = null;
Zmat instantCov = null;
Zmat blockCov = null;
	
int dimension = 0;
int order = 4;
Z complexValue = null;
Z complexResult = null;

Zmat[] steeringVectors;
Zmat[] normalizedSteering;
Zmat[] matrixCache;
boolean[] activeChannels2 = null;
double[] doubleBuffer = null;
ColorProcessor ringCameraProcessor = null;
ImageProcessor powerMapProcessor = null;
float[] outputBuffer = null;
boolean[] pixelValid = null;
double diagonalMedianLevel = 0.0;
double angleScale = 0.0;

	/**	Selected grid point, as row-major index */
int maxIndex;
int pairIndex = 0;

double[] accumulator2;
double[] dataY;

PressureWindow roiGroup = null;
PressureWindow inputWindow = null;
	
volatile int pollInterval = 1;
volatile int arrayCameraIndex = 2;
	
volatile boolean arrayCameraFound = false;
	/** Playback mode */

volatile boolean fileMode = false;

private int[] cachedIndices  = null;
int[] blockPixels = null;
int[] auxPixels = null;
int[] binEdges = null;

protected int theInitialSkip = 5;
protected int theTakeFrame = 1;
protected int theSkipFrame = 0;

volatile JButton recordButton;
volatile JCheckBox arrayLoadedCheckBox;

float minLevel = -99;
GaussianBlur blurFilter = null;
RankFilters rankFilter = null;
boolean audioEnabled;
volatile TextField startField;
volatile TextField endField;
volatile TextField dampingField;
volatile JComboBox modeCombo;

volatile Scrollbar exposureBar;
volatile Scrollbar gainBar;
volatile Scrollbar indexScrollbar;
String[] labelNames = null;
float[] levelMapDb = null;
volatile JLabel statusLabel;
volatile JLabel valueLabel;
volatile JLabel timeLabel;
volatile JLabel countLabel;
volatile JLabel infoLabel;
	/** Display window */
ImageViewWindow displayWindow = null;
	/** Text output window */

    // Text boxes
ConsoleWindow consoleWindow = null; // "Peak list" window created when needed
	/** Format of logged time stamps */
/**
 * SimpleDateFormat keeps mutable formatting state, so each instance must be used by one thread at
 * a time.
 */
SimpleDateFormat dateFormat = null;
SimpleDateFormat dateFormat2 = null;
/**
 * Five modes; specialFunctionName starts as "None", which matches entry 0.
 */
private static final String[] MODE_NAMES = {
	        "None", "Stoplight", "SeparateImages", "FDBF", "Drone"
	    };

	/** Log a color zone with each line */
boolean stoplightMode = false;
boolean droneMode = false;
boolean separateImagesMode = false;
boolean fdbfFunction = false;
int specialFunctionIndex = 0;
String specialFunctionName = "None";
volatile double redThreshold = 100;
volatile double greenThreshold = 0.0;
	/** Warning zone: 1 yellow, 2 green, else red */
volatile int alarmLevel = 0; // 0 = red, 1 = yellow, 2 = green
/**
 * Each Color component must be in 0 to 255, or the constructor throws IllegalArgumentException.
 */
Color accentColor = new Color(252, 209, 22);

String[] colorNames = {"Red", "Yellow", "Green"};
	    
volatile double droneMinFreqK = 16.0;
volatile double droneMaxFreqK = 22.0;
volatile double apertureValue = 4.0;
volatile int droneWindowLength = 7;
volatile int borderWidth = 3;
	    
String folder = "";
int errorIndex = 0;
double maxLogTime = 60.0; // s
volatile int roiScaleMode = 0;
volatile int framesLogged = 0;
volatile boolean triggeredFrameLogged = false;
volatile boolean autoGain = false;
volatile boolean peakListChanged = false;
/**
 * Vector locks each call separately. Iterating, or checking and then acting over several calls
 * from different threads, still needs an outer lock.
 */
Vector checkboxes = null;
	
Vector numericFields = null;
Vector choices = null;
Vector stringFields = null;

	/** License key last read or entered */
String keyStatus = "No key";
LicenseDialog keyHandler = null;
String inputFileName = null;
volatile int bandMode = 1;
JButton helpButton;
	volatile boolean keyPressed=false;
	volatile float singleMicDb=0.0f;
	boolean keyEnabled=true;
	LicenseDialog secondaryKeyHandler = null;
	TextField keyField = null;
	
	volatile int spectrogramWindowX;
	volatile int spectrogramWindowY;
	volatile int spectrogramWindowWidth;
	volatile int spectrogramWindowHeight;

	/** Location and size of plot window */
	
	volatile int savedPlotX;
	/** Location and size of plot window */
	volatile int savedPlotY;
	/** Location and size of plot window */
	volatile int savedPlotWidth;
	/** Location and size of plot window */
	volatile int savedPlotHeight;
	
	volatile int displayWindowX;
	volatile int displayWindowY;
	volatile int displayWindowWidth;
	volatile int displayWindowHeight;
	
	volatile int controlWindowX;
	volatile int controlWindowY;
	volatile int controlWindowWidth;
	volatile int controlWindowHeight;
	/** Location and size of console window */
	
	volatile int consoleX;
	/** Location and size of console window */
	volatile int consoleY;
	/** If not zero, open console at saved location */
	volatile int consoleWidth;

	volatile int peakWindowHeight;

	volatile int inputWindowX;
	volatile int inputWindowY;
	volatile int inputWindowWidth;
	volatile int inputWindowHeight;
	
	volatile int partitionWindowX;
	volatile int partitionWindowY;
	volatile int partitionWindowWidth;
	volatile int partitionWindowHeight;
	/** Window whose bounds are saved with the settings */
	ControlWindow controlWindow = null;
	volatile boolean synchronizing = false;
	Zmat inputMatrix = null;
	Zmat outputMatrix = null;
	Zmat errorMatrix = null;
	
	volatile double dBgain;
	volatile double audioGain;

	/** Synchronize on this string to manage spectrum UI with time synchronized data fetch */
	
	/**
	 * String literals are interned, so every lock taken on this same text anywhere in the JVM
	 * shares one monitor. The field must not be reassigned while threads hold or wait on it, or
	 * they would lock different objects.
	 */
	String syncLock = "Synchronize on this";
	
	volatile TextField valueField; 
	volatile JLabel warningLabel;
	  volatile JCheckBox debugCheckBox;
	  volatile boolean integralThreshold;
	  volatile boolean autoRepeat = true;
	  volatile boolean clearOnStart = true;
	  String peakLabel = "Peak";
	  String dbLabel = "dB";
	  ProgressBar progressBar = null;
	  int[] hitCounts = null;
	  double[] inverseEigenvalues = null;
	  double[] sortScratch = null;
	  int bufferCount = 0;
	 boolean firmwareAbove5 = false;

	/** Translations of UI strings */
	 
	Translator translator = null;
	int dialogColumns = 0;
	int[] micIndex;
	double[] micGain, micDelay;
	boolean auxPixelsEnabled;
	volatile boolean showImage = true;
	boolean showImagesDuringMovie;
	java.awt.Window progressDialog;
	volatile boolean windowResized;
	boolean useCustomSubtitle;
	String windowSubtitle;
	/**	Time interval represented by a single FFT */
  double framePeriodSec;
  volatile boolean TDMSperfectAlignment = false;
  ImagePlus logoImage = null;
	TextWindow textWindow = null;
	volatile int sweepFrameCount = 0;
	volatile double currentLevel;
	Zmat[] conjugateSteering;
	boolean[] channelActive = null;
	double[] channelWeights = null;

	int[] eigenOrder = null;
    volatile boolean pendingUpdate = false;
    volatile boolean displayChanged = true;
    volatile boolean steeringChanged = true;
    volatile double displayLevel;
    boolean enabled = false;
    int[] roiIndices = null;
    volatile boolean recording = false;
    volatile boolean holdPeak = false;
    volatile boolean showOverlay = false;
    double[] micWeights = null;
    volatile int audioPos;
    double pixelAngle;
    volatile float frequencyScale;
    volatile int mirror = 0;
    volatile boolean roiGroupActive = false;
    volatile boolean useSecondaryRois = false;
    int micPositionCount;
    double wavenumberScale = 1.0;
    volatile Scrollbar frequencyScrollbar;

    volatile boolean bPaused = false;
    volatile boolean bOptimizing = false;
    volatile boolean bStopped = false;
    volatile boolean updating = false;
    volatile double sweepStartFreq = 1000.0;
    volatile double sweepEndFreq = 10000.0;
    volatile boolean bPlotFiltered = true;
    volatile boolean bResetPeakList = true;
    volatile double saturationLevel = 40.0;

    // Conditional saving
    volatile boolean settingsLoaded = false;
    volatile boolean waitForBF = false;
    float[] powerMap = null;
    boolean[] BW = null;
    double[] dArray2;
    double[] dArray3;

    volatile TextField decayTimeBox;
    volatile JComboBox resolutionCombo;
    String[] resolutionNames = null;
    volatile double droneMinFreqKhz = 16.0;
    volatile double droneMaxFreqKhz = 22.0;
    volatile double droneMinExceedDb = 4.0;
    volatile int droneWindowSize = 7;
    volatile int droneToneCount = 3;
    int logChoice = 0;
    /**
     * This string is the shared lock object for the grid and steering buffers.
     */
    String gridLock = "Synchronize on this";

	/** Date and time stamp in milliseconds */
	long currentTime = 0;
	/** Height of spectrum plot window in pixels */
	volatile double plotHeight;
	/** Time in seconds to step back */
	volatile double timeShift = 0;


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
    headerPrefs = new PrefsStore();
    settingsDir = System.getProperty("user.home");
    settingsFilePath = settingsDir + File.separator + "optinav_prefs.txt";
    settings = new PrefsStore(settingsDir, settingsFilePath);
    settings.load();
    loadSettings();
    dialogColumns = (int) settings.getDouble("optinav.languageChoice", 0);
    translator = new Translator(dialogColumns);
    dateFormat = translator.getDateFormat();
    translateLabels();
    Dimension screenSize = IJ.getScreenSize();
    int width = screenSize.width;
    int height = screenSize.height;
    int margin = 30;
    spectrogramMagnification = settings.getDouble("optinav.magSpectrogram", 1.0);
    spectrogramWindowX = (int) settings.getDouble("optinav.xSGw", 0);
    spectrogramWindowY = (int) settings.getDouble("optinav.ySGw", 0);
    spectrogramWindowWidth = (int) settings.getDouble("optinav.wSGw", 0);
    spectrogramWindowHeight = (int) settings.getDouble("optinav.hSGw", 0);
    // Saved positions are clamped only from above, so the corner stays at least 30 px inside the
    // screen. Negative values pass through. The same rule repeats for each window below.
    if (spectrogramWindowX > width - margin)
      spectrogramWindowX = width - margin;
    if (spectrogramWindowY > height - margin)
      spectrogramWindowY = height - margin;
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
    consoleWidth = (int) settings.getDouble("optinav.wPKw", 400);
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
    partitionWindowX = (int) settings.getDouble("optinav.xPAw", 0);
    partitionWindowY = (int) settings.getDouble("optinav.yPAw", 0);
    partitionWindowWidth = (int) settings.getDouble("optinav.wPAw", 0);
    partitionWindowHeight = (int) settings.getDouble("optinav.hPAw", 0);
    if (partitionWindowX > width - margin)
      partitionWindowX = width - margin;
    if (partitionWindowY > height - margin)
      partitionWindowY = height - margin;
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
    if (!fileMode && connectionLogEnabled)
      appendLog("CcmAccess created");
    if (connectionLogEnabled)
      appendLog("BeamformX version = " + version);
    if (connectionLogEnabled)
      appendLog("BeamformX versionDate = " + buildDate);
    if (!fileMode)
      System.out.println("Online sampple rate = " + sampleRate);

    blockSize = fftSize / 2;
    halfFftSize = fftSize / 2;
    matrixSize = 40;
    audioSampleRate = 44100;
    recordSeconds = 180.0;
    bytesPerWord = 4;
    // One block's worth of samples at the fixed 44100 Hz held in audioSampleRate, 2 bytes each.
    // Multiplying first means the integer division rounds only once: 512*44100/48000 = 470
    // samples, 940 bytes.
    audioBytes = new byte[blockSize * audioSampleRate / sampleRate * 2];
    audioSamples = new float[blockSize * audioSampleRate / sampleRate];
    audioFrames = audioBytes.length / 2;
    // FFT bin at or below frequency: 4000*1024/48000 = 85.
    frequencyBin = (int)(frequency * fftSize / sampleRate);
    openPeakList();
    applyColorMap();
    headerPrefs.put("data.framesPerSecond", framesPerSecond);
    headerPrefs.put("data.tl", fftSize);
    headerPrefs.put("data.secondsPerRing", secondsPerRing);
    headerPrefs.put("data.width", imageWidth);
    headerPrefs.put("data.height", imageHeight);
    headerPrefs.put("data.theBlockSize", blockSize);
    headerPrefs.put("data.serialNumber", serialNumber);
    headerPrefs.put("data.version", version);
    headerPrefs.put("data.theSampleRate", sampleRate);
    framePeriodSec = 1.0 / framesPerSecond;
    // Number of whole blocks per frame, rounded to the nearest, at least 2 and then made even. At
    // 48000 Hz, 30 frames per second and blocks of 512: 48000/30/512 = 3.125, which rounds to 3
    // and is bumped to 4.
    ringBlocksPerFrame = (int) (sampleRate * framePeriodSec / blockSize + 0.5);
    if (ringBlocksPerFrame < 2)
      ringBlocksPerFrame = 2;
    // keep an even number of blocks per frame
    if (ringBlocksPerFrame % 2 == 1)
      ringBlocksPerFrame++;
    // Size of one ring slot in ints: blockSize × ringBlocksPerFrame × matrixSize values, then one image,
    // then 2 more. For 512, 4, 40 and 640x480 that is 81920 + 307200 + 2 = 389122.
    ringRowInts = blockSize * ringBlocksPerFrame * matrixSize + imageWidth * imageHeight + 2;
    // Frame length and rate are recomputed from the integer block count, so they match the frames
    // actually built. Four blocks of 512 at 48000 Hz give 0.04267 s per frame and 23.44 frames per
    // second. data.framesPerSecond was stored above before this step and keeps the requested rate.
    framePeriodSec = 1.0 * ringBlocksPerFrame * blockSize / sampleRate;
    framesPerSecond = 1.0 * sampleRate / (blockSize * ringBlocksPerFrame);
    System.out.println("secondsPerFrame = " + framePeriodSec);
    if (connectionLogEnabled)
      appendLog("framesPerSecond = " + framesPerSecond);
    settings.put("optinav.fileVersion", version);
    blockPeriodMs = 1000.0 * blockSize / sampleRate;
    settings.put("optinav.version", version);
    settings.put("optinav.framesPerSecond", framesPerSecond);
    settings.put("optinav.maxSpectFreq", maxSpectFreq);
    // Four times the per-slot int count, which sizes byteBuffer. 389122 ints give 1556488 bytes.
    ringRowBytes = bytesPerWord * (blockSize * matrixSize * ringBlocksPerFrame + imageWidth * imageHeight + 2);
    if (fileMode)
      fileRowBytes = bytesPerWord * (replayBlockSize * matrixSize * blocksPerFrame + imageWidth * imageHeight + 2);
    audioCapacity = (int) (recordSeconds * audioSampleRate);
    audioOut = new float[audioCapacity];
    byteBufferSize = ringRowBytes;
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
      averagedCsm = new Zmat(matrixSize, matrixSize);
      instantCov = new Zmat(matrixSize, matrixSize);
    } catch (JampackException ex) {
      showError("Out of memory: " + ex);
      System.out.println(ex);
    }
    // Number of frames the ring holds, rounded. 10 s at 0.04267 s per frame gives 234.
    bufferLength = (int) (secondsPerRing / framePeriodSec + 0.5);
    // preTriggerFrames is kept within 0..bufferLength-1. triggerHoldFrames only gets a lower bound.
    if (preTriggerFrames < 0)
      preTriggerFrames = 0;
    if (preTriggerFrames >= bufferLength)
      preTriggerFrames = bufferLength - 1;
    if (triggerHoldFrames < 0)
      triggerHoldFrames = 0;
    blocksPerRing = bufferLength * ringBlocksPerFrame;
    // bufferLength slots of ringRowInts ints each. 234 × 389122 is about 91 million ints.
    ringBuffer = new int[ringRowInts * bufferLength];
    blockPixels = new int[matrixSize * blockSize];
    if (connectionLogEnabled)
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
    System.out.println("blocksPerFrame = " + ringBlocksPerFrame);
    if (connectionLogEnabled)
      appendLog("secondsPerRing = " + secondsPerRing);
    if (connectionLogEnabled)
      appendLog("framesPerRing = " + bufferLength);
    if (connectionLogEnabled)
      appendLog("blocksPerRing = " + blocksPerRing);
    if (connectionLogEnabled)
      appendLog("blocksPerFrame = " + ringBlocksPerFrame);
    cameraPixels = new int[imageWidth * imageHeight];
    displayPixels = new int[imageWidth * imageHeight];
    lensMap = new double[imageWidth * imageHeight][2];
    insideMask = new boolean[imageWidth * imageHeight];
    logoImage = loadLogo();
    setupChannels();
    // setupChannels has just set activeChannels, which this bound and the channelData and
    // crossSpectra sizes depend on. selectedMic stays below activeChannels; any larger value falls
    // back to 0.
    if (selectedMic > activeChannels - 1)
      selectedMic = 0;
    spectrumLength = fftSize / 2;
    // Spectrogram rows up to maxSpectFreq, which the factor 1000 reads as kHz. With fftSize 1024,
    // maxSpectFreq 10 and 48000 Hz: 512*1000*10/24000 = 213. sampleRate/2 is integer division.
    spectrogramRows = (int) (spectrumLength * 1000 * maxSpectFreq / (sampleRate / 2));
    frequencyBins = new float[spectrumLength];
    columnBuffer = new float[spectrumLength];
    powerBins = new float[spectrumLength];
    dbValues = new float[spectrumLength];
    frequencies = new float[spectrumLength];
    engineOrders = new float[spectrumLength];
    aWeightingGains = new float[spectrumLength];
    // Hz per FFT bin. The cast comes before the division so the fraction is kept: 48000/1024 =
    // 46.875.
    binWidth = (float) sampleRate / fftSize;
    for (int i = 0; i < spectrumLength; i++) {
      frequencies[i] = i * binWidth;
      engineOrders[i] = frequencies[i] / (engineRpm / 60.0F);
      aWeightingGains[i] = (float) aWeighting(frequencies[i]);
    }
    // freqTrigger is scaled by 1000, so it is read in kHz, then turned into a bin index and
    // clamped to 0..spectrumLength-1. At 46.875 Hz per bin, 2 kHz gives bin 42.
    triggerBin = (int) (1000.0F * freqTrigger / binWidth);
    if (triggerBin < 0)
      triggerBin = 0;
    if (triggerBin >= spectrumLength)
      triggerBin = spectrumLength - 1;
    spectrogram = new float[bufferLength][spectrumLength];
    destX = 38;
    rightMargin = 2;
    destY = 2;
    bottomMargin = 24;
    // Width is bufferLength columns plus side margins of 38 and 2. Height is spectrogramRows rows plus a
    // top margin of 2 and a bottom margin of 24.
    spectrogramProcessor = new ColorProcessor(bufferLength + destX + this.rightMargin, spectrogramRows + destY + bottomMargin);
    spectrogramImage = new ImagePlus(translator.translate("Spectrogram"), spectrogramProcessor);
    spectrogramWindow = new SpectrogramWindow(this, spectrogramImage);
    spectrogramWindow.setResizable(true);
    Dimension size = spectrogramWindow.getSize();
    spectrogramWidth = size.width;
    spectrogramBaseHeight = size.height;
    plotMaxFreqKhz = settings.getDouble("optinav.maxSpectFreqkHz", 25.0);
    // A saved width of 0 means no saved geometry, so the window keeps its default placement.
    if (spectrogramWindowWidth != 0)
      spectrogramWindow.setLocationAndSize(spectrogramWindowX, spectrogramWindowY, spectrogramWindowWidth, spectrogramWindowHeight);
    spectrogramImage.updateAndDraw();
    displayCanvas = spectrogramImage.getCanvas();
    displayCanvas.setMagnification(spectrogramMagnification);
    displayCanvas.addKeyListener(this);
    drawAxes();
    updatePlot();
    plotCanvas.addKeyListener(this);
    spectrogramWindow.toFront();
    fftSinTable = new float[fftSize / 4];
    fftCosTable = new float[fftSize / 4];
    makeTwiddles(fftSize, fftSinTable, fftCosTable);
    frameSpectrum = new float[fftSize];
    channelData = new float[activeChannels + 1][fftSize];
    micIndex = new int[matrixSize];
    micGain = new double[matrixSize];
    micDelay = new double[matrixSize];
    hannWindow = new float[fftSize];
    float sumSquares = 0.0F;
    for (int i = 0; i < fftSize; i++) {
      // Raised cosine, 0 at i = 0 and peaking at 2 at i = halfFftSize.
      hannWindow[i] = (float) (1.0 + Math.cos(Math.PI * (i - halfFftSize) / halfFftSize));
      sumSquares += hannWindow[i] * hannWindow[i];
    }
    // normalize the window's power
    float norm = (float) Math.sqrt(2.0F * sumSquares / fftSize);
    for (int i = 0; i < fftSize; i++) {
      hannWindow[i] /= norm;
    }
    imagSpec = new float[activeChannels + 1][halfFftSize];
    realSpec = new float[activeChannels + 1][halfFftSize];
    smoothedSpectrum = new float[halfFftSize];
    // Both threads start here, while focusSamples, the beam and display images and the audio line
    // are still being created below. dataValid is set and acquisition.activate is called only near
    // the end.
    acquisitionThread = new AcquisitionThread(this);
    acquisitionThread.start();
    spectrogramThread = new SpectrogramThread(this);
    spectrogramThread.start();
    if (!fileMode) {
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ex) {
      }
    }
    focusSamples = new float[fftSize][focusMics.length];
    singularVector = new float[focusMics.length];
    focusedSignal = new float[fftSize];
    crossSpectra = new float[fftSize][activeChannels];
    ringCameraProcessor = new ColorProcessor(imageWidth, imageHeight);
    ringCameraPixels = (int[]) ringCameraProcessor.getPixels();
    if (cameraImage == null) {
      ImageProcessor processor1 = new ColorProcessor(imageWidth, imageHeight);
      processor1.setColor(Color.black);
      processor1.fill();
      cameraImage = new ImagePlus("No Camera Image", processor1);
    }
    setResolution(binning, true);
    applyColorMap();
    spectrogramDb = new float[bufferLength * spectrogramRows];
    spectrogramDbProcessor = new FloatProcessor(bufferLength, spectrogramRows, spectrogramDb, colorModel);
    roiPower = new double[maxRois];
    try {
      Thread.sleep(200L);
    } catch (InterruptedException ex) {
    }
    powerMapProcessor.setInterpolationMethod(ImageProcessor.BICUBIC);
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
    drawOverlay();
    ImageProcessor processor3 = new ColorProcessor(imageWidth, imageHeight);
    processor3.setColor(Color.black);
    processor3.fill();
    displayImage = new ImagePlus(translator.translate("Display"), processor3);
    canvas = new ImageCanvas(displayImage);
    displayWindow = new ImageViewWindow(this, displayImage, canvas);
    displayWindow.setResizable(true);
    displayWindow.show();
    Dimension size1 = displayWindow.getSize();
    displayBaseWidth = size1.width;
    displayBaseHeight = size1.height;
    displayMagnification = settings.getDouble("optinav.magDisplay", 1.0);
    // A saved width of 0 again means the default placement is kept.
    if (displayWindowWidth != 0)
      displayWindow.setLocationAndSize(displayWindowX, displayWindowY, displayWindowWidth, displayWindowHeight);
    ImageProcessor processor4 = new ColorProcessor(imageWidth, imageHeight);
    processor4.setColor(Color.black);
    processor4.fill();
    beamformImage = new ImagePlus("Beamform", processor4);
    buildLensMap();
    // Audio output is optional: any failure opening the line leaves audioLine null. A line without
    // a gain or mute control keeps running with that control set to null. The line starts muted.
    try {
      AudioFormat format = createAudioFormat();
      audioLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
      audioLine.open(format);
      try {
        gainControl = (FloatControl) audioLine.getControl(FloatControl.Type.MASTER_GAIN);
        // The int cast drops the fractional part of the gain.
        gainControl.setValue((int) dBgain);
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
    controlWindow = new ControlWindow(this, translator.translate("Control"));
    // Only the location of the control window is restored. Its size is not, and it is made
    // non-resizable.
    if (controlWindowWidth != 0)
      controlWindow.setLocation(controlWindowX, controlWindowY);
    controlWindow.show();
    canvas.requestFocus();
    controlWindow.setResizable(false);
    canvas.addKeyListener(this);
    // Set only after every buffer and window above exists.
    dataValid = true;
    spectrogramThread.activate();
    if (fileMode) {
      dataSource = new ReplaySource(dataInput, blockPeriodMs, imageWidth, imageHeight, TDMSperfectAlignment,
          replayBlockSize * blocksPerFrame * matrixSize, frameDuration, blockSize, activeChannels, replayBlockSize, blocksPerFrame);
      if (fileMode) {
        // Skips the configured number of seconds at the start of the data file. If that fails, it
        // reports the error and calls shutdown.
        replaySkipSeconds = settings.getDouble("optinav.inputSkipSeconds", 0.0);
        if (!skipInputSeconds(dataInput, replaySkipSeconds, sampleRate, replayBlockSize, blocksPerFrame, fileRowBytes)) {
          showError("Unable to skip " + IJ.d2s(replaySkipSeconds, 3) + " seconds from in data file.");
          shutdown();
        }
      }
    } else {
      if (connectionLogEnabled)
        appendLog("Creating CcmAccess");
      if (connectionLogEnabled) {
        String property = System.getProperty("java.library.path");
        appendLog("java.library.path before CcmAccess: " + property);
      }
      // This replaces the instance made in the library check above. java.library.path is logged
      // before and after the construction.
      ccmAccess = new CcmAccess();
      if (connectionLogEnabled) {
        String property = System.getProperty("java.library.path");
        appendLog("java.library.path after CcmAccess: " + property);
      }
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ex) {
      }
      try {
        if (connectionLogEnabled)
          appendLog("Reading serial number");
        serialNumber = ccmAccess.getSerialNumber();
        if (connectionLogEnabled)
          appendLog("Controller serial number = " + serialNumber);
        headerPrefs.put("data.serialNumber", serialNumber);
        if (connectionLogEnabled)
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
        if (connectionLogEnabled)
          appendLog("License key checked");
        if (connectionLogEnabled)
          appendLog("Setting controller properties");
        setupCcmAccess();
        if (connectionLogEnabled)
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
      if (connectionLogEnabled)
        appendLog("Starting delay for camera warm up");
    }
    // MainLoop runs on this thread, so run returns only when it does.
    mainLoop = new MainLoop(this, this);
    mainLoop.run();
  }


	private boolean chooseInputFile() {
		LicenseDialog gd = new LicenseDialog(
				translator.translate("Input") + " " + translator.translate("File") + "...", dialogMagnification, dialogColumns);
		gd.setFont(dialogFont);
		gd.addStringField(
				translator.translate("Input") + translator.translate(" ") + translator
						.translate("data file (will browse if  not found)"),
				settings.getString("optinav.inputFilePath", "file.bin"), 30);
		gd.addNumericField(translator.translate("Skip seconds"),
				settings.getDouble("optinav.inputSkipSeconds", 0.0), 1);

		gd.showDialog();
		if (gd.wasCanceled()) return false;
		binaryDataPath = gd.getNextString();

		double d = gd.getNextNumber();
		// d != d is true only for NaN. A blank or non-numeric entry becomes 0.
		if (d != d) d = 0.0;
		if (d < 0.0) d = 0.0;

		settings.put("optinav.inputFilePath", binaryDataPath);
		settings.put("optinav.inputSkipSeconds", d);

		int i;
		try {
			BufferedInputStream fin = new BufferedInputStream(new FileInputStream(binaryDataPath));
			dataInput = new DataInputStream(fin);
			// With no backslash, lastIndexOf returns -1 and the whole path becomes the file name.
			i = binaryDataPath.lastIndexOf("\\");
			inputFileName = binaryDataPath.substring(i + 1);
		} catch (FileNotFoundException exc) {
			Frame frame = new Frame();
			FileDialog fd = new FileDialog(frame,
					translator.translate("Data file "), FileDialog.LOAD);
			fd.setFont(dialogFont);
			fd.setVisible(true);
			String directory = fd.getDirectory();
			String fileName = fd.getFile();
			inputFileName = fileName;
			// Both are null when the browse dialog is cancelled.
			if (directory == null || fileName == null) return false;
			binaryDataPath = directory + fileName;
			settings.put("optinav.inputFilePath", binaryDataPath);
      try {
      		BufferedInputStream fin = new BufferedInputStream(new FileInputStream(binaryDataPath));
      		dataInput = new DataInputStream(fin);
      } catch (FileNotFoundException exc2) {
      		return false;
      }
		}
		return true;
	}

	private boolean configureSession() {
		String idString = null;
		
		keyStatus = settings.getString("optinav.licenseKey", "no key");
		setSpecialFunction(settings.getString("optinav.specialFunctionString", "None").trim());
		listCameraDevices();
		
		String[] dataSourceNames;
		// arrayCameraFound is set only when listCameraDevices finds an "IZONE" device. Only then is
		// "Connected array" offered, as index 0, with "File" as index 1.
		if (arrayCameraFound && ccmAccess != null)
			dataSourceNames = new String[] { translator.translate("Connected array"),
			translator.translate("File") };
		else
			dataSourceNames = new String[] { translator.translate("File") };

		String[] languageArray = { "English", "\u4e2d\u6587", "Deutsche" };
		keyHandler = new LicenseDialog(
				translator.translate("Operating Mode..."), dialogMagnification, dialogColumns);
		keyHandler.setFont(dialogFont);
		keyHandler.addMessage("BeamformX " + translator.translate("version") + " " + IJ.d2s(version, 3) + ", " + translator.translate(buildDate));

		if (ccmAccess == null)
			keyHandler.addMessage(translator.translate("SIG array connection software not installed"));

		if (!arrayCameraFound) keyHandler.addMessage(
				translator.translate("No USB connection to array"));

		keyHandler.addChoice(translator.translate("Language"), languageArray,
				languageArray[dialogColumns]);
		keyHandler.addNumericField(
				translator.translate("Magnification_of dialog windows"),
				100.0 * dialogMagnification, 0, 6, "%");
		keyHandler.addStringField(
				"OptiNav " + translator.translate("License Key"), keyStatus,
				keyLength);
		int dataSourceIndex = 0;
		if (fileMode) dataSourceIndex = 1;
		// Keeps the preselected source within the array when only "File" is offered.
		if (dataSourceIndex > dataSourceNames.length - 1)
			dataSourceIndex = dataSourceNames.length - 1;
		keyHandler.addChoice(translator.translate("Data source"), dataSourceNames,
				dataSourceNames[dataSourceIndex]);
		keyHandler.addNumericField(
				translator.translate("Frames per second (suggest 9.8 for acquisition, max 98 from file)"),
				framesPerSecond, 1);
		keyHandler.addNumericField(
				translator.translate("Transform length (power of 2; suggest 1024)"),
				fftSize, 0);
		keyHandler.addNumericField(
				translator.translate("Maximum spectrogram frequency (3-25)"),
				maxSpectFreq, 0, 6, translator.translate("kHz"));
		keyHandler.addNumericField(
				translator.translate("Buffer time, seconds. (perhaps 30)"),
				secondsPerRing, 0);
		keyHandler.addStringField(translator.translate("Special function"),
				specialFunctionName, 20);
		keyHandler.addCheckbox(
				translator.translate("Show connection log (for troubleshooting only)"),
				connectionLogEnabled);

		checkboxes = keyHandler.getCheckboxes();
		numericFields = keyHandler.getNumericFields();

		choices = keyHandler.getChoices();
		stringFields = keyHandler.getStringFields();

		keyHandler.showDialog();
		// Even on cancel, the first choice (language) and first number (magnification) are read
		// back and stored, so those two fields must stay first in the dialog.
		if (keyHandler.wasCanceled()) {
			dialogColumns = keyHandler.getNextChoiceIndex();
			dialogMagnification = keyHandler.getNextNumber() / 100.0;
			settings.put("optinav.magDialog", dialogMagnification);
			settings.put("optinav.languageChoice", dialogColumns);
			return false;
		}
		// readDialogSettings reads the fields back in exactly the order they were added: language,
		// magnification, licence key, data source, frames per second, transform length, maximum
		// frequency, buffer time, log checkbox, special function. Adding or reordering a field
		// here must be matched there.
		readDialogSettings();

		if (!fileMode) {
			try {
				if (connectionLogEnabled) appendLog("Opening CcmAccess");
				ccmAccess.open();
				// Gives the device a brief pause after opening, before the sample rate is set.
				try { Thread.sleep(100); } catch (InterruptedException ex) { }
				if (connectionLogEnabled) appendLog("CcmAccess opened");
				
				boolean foundSampleRate = false; 
				
				// Both rates are tried in turn and the last one accepted wins. If both succeed,
				// the array is left at 50000 and firmwareAbove5 ends up false.
				try {
					System.out.println("Trying 51200");
					if (connectionLogEnabled) appendLog("Trying 51200");
					ccmAccess.setSampleRate(51200);
					if (connectionLogEnabled) appendLog("No error on 51200");
					System.out.println("No error on 51200");
					foundSampleRate = true;
					firmwareAbove5 = true;
					sampleRate = 51200;
				} catch (Exception ex) { 
					System.out.println("Error on 51200");
					if (connectionLogEnabled) appendLog("Error on 51200");
				}
				
				try {
					System.out.println("Trying 50000");
					if (connectionLogEnabled) appendLog("Trying 50000");
					ccmAccess.setSampleRate(50000);
					System.out.println("No error on 50000");
					if (connectionLogEnabled) appendLog("No error on 50000");
					foundSampleRate = true;
					firmwareAbove5 = false;
					sampleRate = 50000;
				} catch (Exception ex) { 
					System.out.println("Error on 50000");
					if (connectionLogEnabled) appendLog("Error on 50000");
				}

				if (connectionLogEnabled) appendLog("foundSampleRate = " + foundSampleRate);
				if (connectionLogEnabled) appendLog("theSampleRate = " + sampleRate);
				if (connectionLogEnabled) appendLog("firmwareAbove5 = " + firmwareAbove5);

				CcmVersion ccmv = ccmAccess.getFirmwareVersion();
				int firmwareVersion = ccmv.getMajorNumber();
				if (connectionLogEnabled) appendLog("firmwareVersion = " + firmwareVersion);
				settings.put("optinav.ccmFirmwareMajorVersionNumber", firmwareVersion);
				settings.put("optinav.ccmFirmwareMinorVersionNumber", ccmv.getMinorNumber());
				settings.put("optinav.ccmFirmwareRevisionNumber", ccmv.getRevisionNumber());
				ccmv = ccmAccess.getServiceVersion();
				settings.put("optinav.ccmServiceMajorVersionNumber", ccmv.getMajorNumber());
				if (connectionLogEnabled) appendLog("ccmv.getMajorNumber() = " + ccmv.getMajorNumber());
				settings.put("optinav.ccmServiceMinorVersionNumber", ccmv.getMinorNumber());
				if (connectionLogEnabled) appendLog("ccmv.getMinorNumber() = " + ccmv.getMinorNumber());
				settings.put("optinav.ccmServiceRevisionNumber", ccmv.getRevisionNumber());
				if (connectionLogEnabled) appendLog("ccmv.getRevisionNumber() = " + ccmv.getRevisionNumber());
				ccmv = ccmAccess.getLibraryVersion();
				settings.put("optinav.ccmLibraryMajorVersionNumber", ccmv.getMajorNumber());
				if (connectionLogEnabled) appendLog("ccmv.getMajorNumber() = " + ccmv.getMajorNumber());
				settings.put("optinav.ccmLibraryMinorVersionNumber", ccmv.getMinorNumber());
				if (connectionLogEnabled) appendLog("ccmv.getMinorNumber() = " + ccmv.getMinorNumber());
				settings.put("optinav.ccmLibraryRevisionNumber", ccmv.getRevisionNumber());
				if (connectionLogEnabled) appendLog("ccmv.getRevisionNumber() = " + ccmv.getRevisionNumber());
			} catch (Exception eccm) {
				showError("ccm error version info. Complain to SIG. " + eccm);
				shutdown();
			}
		}

		if (!fileMode) fftSize = reduceToFrameRate(fftSize);
		
		if (fileMode) {
			if (!chooseInputFile()) {
				showError(
						translator.translate("Failed to open binary log file for input."));
				return false;
			}
			
			// The current values are copied into the saved* fields before the version-based resets
			// below overwrite scaleFactor, distortion, ambientTemp, machX, machY and machZ.
			savedTiltX = tiltX;
			savedTiltY = tiltY;
			savedFieldAngle = fieldAngle;
			savedScaleFactor = scaleFactor;
			savedDistortion = distortion;
			savedCircular = circular;
			savedCameraChoice = cameraChoice;
			savedReticleVisible = reticleVisible;
			savedAmbientTemp = ambientTemp;
			savedMachX = machX;
			savedMachY = machY;
			savedMachZ = machZ;
			
			if (!headerPrefs.readHeader(dataInput)) {  
				showError(translator.translate(
						"Error reading input file: ") + binaryDataPath + 
						"\n" + translator.translate(
								"Please select a binary (.bin) log file created by ") + "BeamformX");
	            return false;
	      }
			
			// Headers without a sample rate fall back to 50000. fftSize is then recomputed because
			// it depends on this rate.
			sampleRate = (int) headerPrefs.getDouble("data.theSampleRate", 0.50e5);
			fftSize = reduceToFrameRate(fftSize);
			
			dataVersion = headerPrefs.getDouble("data.version", 0.0);
			loopReplay = (dataVersion >= 1.1);
			if (dataVersion < 2.06) {
				scaleFactor = 1.0;
				distortion = 0.0;
			}
			
			if (dataVersion < 2.07) {
				ambientTemp = 25.0;
				machX = 0.0;
				machY = 0.0;
				machZ = 0.0;
			}
			
			// A missing header key yields -1 here, so frameDuration goes negative and replayBlockSize
			// is -1. The range check below then rejects the file.
			frameDuration = 1.0/headerPrefs.getDouble("data.framesPerSecond", -1.0);
			replayBlockSize = (int)headerPrefs.getDouble("data.theBlockSize", -1.0);
			// Example: sampleRate 50000, 9.8 frames per second gives frameDuration 0.10204 s. With
			// replayBlockSize 1024 that is 4.98 blocks, rounded to 5, bumped to 6 to make it even, so
			// frameDuration becomes 6*1024/50000 = 0.12288 s.
			blocksPerFrame = (int) (sampleRate*frameDuration/replayBlockSize + 0.5);  // Round to nearest
			// A frame always holds an even number of blocks, at least 2.
			if (blocksPerFrame < 2) blocksPerFrame = 2;
			if ((blocksPerFrame%2) == 1) blocksPerFrame++;
			frameDuration = 1.0*blocksPerFrame*replayBlockSize/sampleRate;
			imageWidth = (int)headerPrefs.getDouble("data.width", -1.0);
			imageHeight = (int)headerPrefs.getDouble("data.height", -1.0);
			serialNumber = headerPrefs.getString("data.serialNumber", serialNumber);
	      
			// Each out-of-range header value sets a flag. Any nonzero result rejects the file.
			int badValue = 
					(frameDuration < 0.001 ? 1 : 0) |
					(frameDuration > 30e3 ? 1 : 0) |
					(replayBlockSize < 16 ? 1 : 0) | 
					(replayBlockSize > 65536 ? 1 : 0) | 
					(imageWidth < 32 ? 1 : 0) | 
					(imageWidth > 8192 ? 1 : 0) | 
					(imageHeight < 16 ? 1 : 0) |
					(imageHeight > 8192 ? 1 : 0);
			if (badValue != 0) {
				showError("Error reading input file, invalid header data: " + 
						binaryDataPath + "\nPlease select a binary (.bin) log file created by BeamformX");
	            return false;
	      }
		} else {
			// For live input binning is capped at 2, so the grid is at most 160x120.
			if (binning > 2) binning = 2;  // Limit to 160x120 grid when using live feed
		}
		
		settings.put("optinav.theSampleRate", sampleRate);
    	
    	// binning 0..2 selects 32x24, 64x48 or 160x120. Any larger value selects 320x240.
    	if (binning == 0) {
    	   this.gridWidth = 32;
    	   this.gridHeight = 24;
    	} else if (binning == 1) {
    	   this.gridWidth = 64;
    	   this.gridHeight = 48;
    	} else if (binning == 2) {
    	   this.gridWidth = 160;
    	   this.gridHeight = 120;
    	} else {
    	   this.gridWidth = 320;
    	   this.gridHeight = 240;
    	}

    	// This must follow the grid choice above, since gridSize is otherwise left at its earlier
    	// value.
    	this.gridSize = gridWidth*gridHeight;
    	settings.put("optinav.licenseKey", keyStatus);
		settings.put("optinav.offline", fileMode);
		settings.put("optinav.framesPerSecond", framesPerSecond);
		settings.put("optinav.secondsPerRing", secondsPerRing);
		settings.put("optinav.tl", fftSize);
		settings.put("optinav.bandwidthChoice", bandMode);

		int maxColumns = 512;
		// Example: 20 fps * 30 s = 600 columns exceeds 512, so the buffer time drops to 512/20 =
		// 25.6 s.
		if ((int)(framesPerSecond * secondsPerRing) > maxColumns) {
			showError(
					"Too many colums in the spectrogram.  Reducing the buffer time so that \n(frames per second)*(buffer time) = " +
					maxColumns);
			secondsPerRing = maxColumns/framesPerSecond;
			settings.put("optinav.secondsPerRing", secondsPerRing);
		}

    // A failed save is ignored and the session still starts.
    try {
    	settings.save();
    } catch (java.io.IOException exc) {
    }

	return true;
	}

	/**
	 * Returns null when no capture devices exist. Names are cut before " and device". The scan
	 * stops at the first name starting with "IZONE", recording its index in arrayCameraIndex, so later
	 * entries stay null.
	 */
	private String[] listCameraDevices() {
		int nDevices = videoInput.listDevices();
		if (nDevices == 0) return null;
		else {
			String[] camArray = new String[nDevices];
			int devNum;
			for (devNum = 0; devNum < nDevices; devNum++) {
				String name = videoInput.getDeviceName(devNum)
						.getString();
				int and = name.indexOf(" and device");
				if (and > 0) name = name.substring(0, and);
				camArray[devNum] = name;
				if (name.startsWith("IZONE")) {
					arrayCameraFound = true;
					arrayCameraIndex = devNum;
					break;
				}
			}

			return camArray;
		}
	}

	void readDialogSettings() {
		int previousLanguage = this.dialogColumns;
		this.dialogColumns = keyHandler.getNextChoiceIndex();
		// The translator and date format are rebuilt only when the language actually changes.
		if (this.dialogColumns != previousLanguage) {
			translator = new Translator(this.dialogColumns);
			dateFormat = translator.getDateFormat();
			translateLabels();
		}
		dialogMagnification = keyHandler.getNextNumber() / 100.0;
		keyStatus = keyHandler.getNextString();
		int sourceIndex = keyHandler.getNextChoiceIndex();
		// Without a detected array, file input is forced whatever was chosen.
		if (arrayCameraFound) {
			fileMode = sourceIndex == 1 || ccmAccess == null;
		} else {
			fileMode = true;
		}
		// Magnification is clamped to 0.666..4.0. For example, 2.0 gives a 24-point font.
		if (dialogMagnification < 0.666) dialogMagnification = 0.666;
		if (dialogMagnification > 4.0) dialogMagnification = 4.0;
		dialogFont = new Font("SansSerif", Font.BOLD, (int) (12.0 * dialogMagnification));
		settings.put("optinav.magDialog", dialogMagnification);
		settings.put("optinav.languageChoice", this.dialogColumns);

		framesPerSecond = keyHandler.getNextNumber();
		// NaN or negative input falls back to 9.8. Anything above 98 is capped.
		if (framesPerSecond != framesPerSecond) framesPerSecond = 9.8;
		if (framesPerSecond < 0.0) framesPerSecond = 9.8;
		if (framesPerSecond > 98.0) framesPerSecond = 98.0;

		// Rounds up to a power of two, for example 1000 to 1024. Zero or negative input gives 2.
		fftSize = nextPowerOfTwo((int) keyHandler.getNextNumber());

		maxSpectFreq = keyHandler.getNextNumber();
		// The value is in kHz and kept within 3..25.
		if (maxSpectFreq > 25.0) maxSpectFreq = 25.0;
		if (maxSpectFreq < 3.0) maxSpectFreq = 3.0;

		secondsPerRing = keyHandler.getNextNumber();
		if (secondsPerRing != secondsPerRing) secondsPerRing = 30.0;
		if (secondsPerRing < 0.001) secondsPerRing = 0.001;
		if (secondsPerRing > 1000.0) secondsPerRing = 1000.0;

		connectionLogEnabled = keyHandler.getNextBoolean();
		// The connection log window is created only when requested. appendLog calls elsewhere are
		// gated on the same flag.
		if (connectionLogEnabled) {
			connectionLogWindow = new TextWindow("Connection log", "Logging connection\n", 350, 300);
			connectionLogWindow.show();
		}
		setSpecialFunction(keyHandler.getNextString().trim());
	}

	// Smallest power of two (at least 2) that is not less than n.
	int nextPowerOfTwo(int n) {
		int size;
		for (size = 2; size < n; size *= 2) { }
		return size;
	}

	/**
	 * Resets all mode flags to "None" first. The name is matched case-insensitively, and an
	 * unknown name leaves "None" in place and returns false.
	 */
	private boolean setSpecialFunction(String name) {
		specialFunctionIndex = 0;
		specialFunctionName = MODE_NAMES[0];
		stoplightMode = false;
		droneMode = false;
		separateImagesMode = false;
		fdbfFunction = false;
		for (int i = 0; i < MODE_NAMES.length; i++) {
			if (name.equalsIgnoreCase(MODE_NAMES[i])) {
				specialFunctionIndex = i;
				specialFunctionName = MODE_NAMES[i];
				// Index 1 is Stoplight, 2 is SeparateImages, 3 is FDBF and 4 is Drone.
				stoplightMode = (i == 1);
				separateImagesMode = (i == 2);
				fdbfFunction = (i == 3);
				droneMode = (i == 4);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a complex matrix as a two-slice stack, with the real part in slice 1 and the imaginary
	 * part in slice 2.
	 */
	public static void showMatrix(String title, Zmat A) {
      int n = A.nr;
      int m = A.nc;

      FloatProcessor FPreal = new FloatProcessor(m, n);
      float[] pixelsReal = (float[]) FPreal.getPixels();

      FloatProcessor FPimag = new FloatProcessor(m, n);
      float[] pixelsImag = (float[]) FPimag.getPixels();

      for (int i = 0; i < n; i++)
         for (int j = 0; j < m; j++) {
            // Elements are offset by the Jampack base index bx. Pixels are stored row-major, so
            // (i, j) maps to j + i*m.
            Z valueZ = A.get(A.bx + i, A.bx + j);
            pixelsReal[j + i * m] = (float)valueZ.re;
            pixelsImag[j + i * m] = (float)valueZ.im;
         }

      ImageStack IS = new ImageStack(m, n);
      IS.addSlice("real", FPreal);
      IS.addSlice("imag", FPimag);
      // In ImageJ a 0,0 range makes the float processor reset its display range to the data's own
      // minimum and maximum.
      FPreal.setMinAndMax(0, 0);


      ImagePlus IP = new ImagePlus(title, IS);
      IP.show();
   }

	
	
	
	/**
	 * Fills plane with a per-pixel level map from the covariance. It returns false only when
	 * channel selection fails, with plane zeroed. A zero covariance also zeroes plane, but returns
	 * true and leaves computed false, so the dB conversion at the end is skipped.
	 */
	boolean beamform(Zmat covariance, Zmat[] steering, float[] plane) {
		int planeSize = plane.length;
	    int channels = covariance.nr;

	    Roi[] activeRois = getActiveRois();
	    int[] activeRoiIndices = roiIndexMap(activeRois);
	    int activeRoiCount = activeRois.length;
	    

	    Roi[] secondaryRois = getSecondaryRois();
	    int[] secondaryRoiIndices = roiIndexMap(secondaryRois);
	    // Without secondary ROIs every pixel maps to -1, so no component counts as lying in one.
	    if (secondaryRoiIndices == null) {
	        secondaryRoiIndices = new int[planeSize];
	        for (int i = 0; i < planeSize; ++i) {
	            secondaryRoiIndices[i] = -1;
	        }
	    }


	    try {
	        double normValue = Norm.fro(covariance);
	        if (normValue == 0.0) {
	            for (int i = 0; i < planeSize; ++i) {
	                plane[i] = 0.0f;
	            }
	            this.computed = false;
	            return true;
	        }

	        this.computed = true;
	        this.diagonalMedianLevel = this.diagonalMedian(covariance);
	        if (!selectChannels(this.diagonalMedianLevel, covariance, steering, this.normalizedSteering, this.conjugateSteering)) {
	            for (int i = 0; i < planeSize; ++i) {
	                plane[i] = 0.0f;
	            }
	            return false;
	        }

	        this.singleMicDb = (float) covariance.re[this.selectedMic][this.selectedMic];
	        this.makeHermitian(this.gramMatrix);
	        for (int i = 0; i < channels; ++i) {
	            for (int j = 0; j < channels; ++j) {
	                // gainMatrix keeps a copy with the diagonal intact, taken before zeroDiagonal
	                // below.
	                this.gainMatrix.re[j][i] = this.gramMatrix.re[j][i];
	                this.gainMatrix.im[j][i] = this.gramMatrix.im[j][i];
	            }
	        }

	        if (this.functionalBeamforming) {
	            this.zeroDiagonal(this.gramMatrix);
	            if (this.arrayLoaded) {
	                // The diagonal is removed once more in the inverseMatrix basis. After the
	                // transform back, the matrix is symmetrized again, because the products may
	                // leave a small asymmetry.
	                Zmat product = Times.o(this.inverseMatrix, Times.o(this.gramMatrix, this.arrayMatrix));
	                this.zeroDiagonal(product);
	                Zmat result = Times.o(this.arrayMatrix, Times.o(product, this.inverseMatrix));
	                for (int i = 0; i < channels; ++i) {
	                    for (int j = 0; j < channels; ++j) {
	                        this.gramMatrix.re[j][i] = result.re[j][i];
	                        this.gramMatrix.im[j][i] = result.im[j][i];
	                    }
	                }

	                this.makeHermitian(this.gramMatrix);
	                this.zeroDiagonal(this.gramMatrix);
	            }

	            boolean clipToSecondary = secondaryRois != null && frozen;
	            // The -1 exponent makes inverseEigenvalues hold the inverse eigenvalues, and pow(x,
	            // 1/eigenExponent) at the output a reciprocal.
	            this.eigenExponent = -1.0;

	            Zspec spectrum = new Zspec(this.gramMatrix);

	            // Sorts the eigenvalues into eigenOrder, which the code reads as ascending:
	            // indices[n-1] is taken as the largest. It subtracts the median and floors at
	            // max/1e6, in place. Example: {1,3,5,9} minus 5 gives {-4,-2,0,4}, then
	            // {4e-6,4e-6,4e-6,4}.
	            this.clampSpectrum(1.0E6, spectrum, eigenOrder);
	            int eigenComponentCount = eigenOrder.length;
	            this.eigenProjections = new double[planeSize][eigenComponentCount];
	            Zmat eigenVectors = new Zmat(channels, eigenComponentCount);
	            int componentIndex;
	            for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                int eigenIndex = eigenOrder[componentIndex];
	                // inverseEigenvalues[0] belongs to the smallest eigenvalue, so it is the largest
	                // weight; components compared below it kept their own, smaller weight.
	                this.inverseEigenvalues[componentIndex] = Math.pow(spectrum.D.re[eigenIndex], this.eigenExponent);
	                for (int i = 0; i < channels; ++i) {
	                    eigenVectors.re[i][componentIndex] = spectrum.U.re[i][eigenIndex];
	                    eigenVectors.im[i][componentIndex] = spectrum.U.im[i][eigenIndex];
	                }
	            }

	            // Row p holds |a1_p^H u_k|^2 for each eigenvector. With unit-length steering and
	            // unitary U, a full row sums to 1. Unmasked rows stay zero.
	            for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                if (binning > 1) {
	                    this.progressBar.show(componentIndex, planeSize);
	                }

	                if (gridPointValid[componentIndex]) {
	                    Zmat projection = Times.o(this.conjugateSteering[componentIndex], eigenVectors);
	                    double[][] step1Re = projection.re;
	                    double[][] step1Im = projection.im;

	                    for (int j = 0; j < eigenComponentCount; ++j) {
	                        this.eigenProjections[componentIndex][j] = step1Re[0][j] * step1Re[0][j] + step1Im[0][j] * step1Im[0][j];
	                    }
	                }
	            }

	            int[] bestActiveRoiIndex = new int[eigenComponentCount];
	            int[] bestSecondaryRoiIndex = new int[eigenComponentCount];

	            for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                double bestValue = 0.0;
	                // If every projection is zero, pixel 0 is taken as the best pixel.
	                int bestPixel = 0;

	                for (int i = 0; i < planeSize; ++i) {
	                    if (this.eigenProjections[i][componentIndex] > bestValue) {
	                        bestValue = this.eigenProjections[i][componentIndex];
	                        bestPixel = i;
	                    }
	                }

	                bestActiveRoiIndex[componentIndex] = activeRoiIndices[bestPixel];
	                bestSecondaryRoiIndex[componentIndex] = secondaryRoiIndices[bestPixel];
	            }

	            if (clipToSecondary) {
	                for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                    if (bestSecondaryRoiIndex[componentIndex] >= 0) {
	                        this.inverseEigenvalues[componentIndex] = this.inverseEigenvalues[0];
	                    }
	                }
	            }


	            double[] eigenWeights = new double[eigenComponentCount];
	            double[] roiPeakPower = new double[activeRoiCount];
	            double[] roiScales = new double[activeRoiCount];

	            int pixelIndex;
	            // The loop runs over pixels. Rows of eigenProjections are normalized in place here
	            // and read again, already normalized, by the output loop below, so the two loops
	            // must stay in this order.
	            for (pixelIndex = 0; pixelIndex < planeSize; ++pixelIndex) {
	                int activeComponentCount = 0;

	                for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                    if (bestActiveRoiIndex[componentIndex] == activeRoiIndices[pixelIndex]) {
	                        eigenWeights[componentIndex] = this.inverseEigenvalues[componentIndex];
	                    } else {
	                        eigenWeights[componentIndex] = this.inverseEigenvalues[0];
	                    }

	                    if (eigenWeights[componentIndex] < this.inverseEigenvalues[0]) {
	                        activeComponentCount = componentIndex;
	                    }
	                }

	                // The count is the highest index whose weight fell below inverseEigenvalues[0], plus
	                // one, so it is at least 1.
	                ++activeComponentCount;
	                if (activeComponentCount < eigenComponentCount) {
	                    this.normalizeFirst(activeComponentCount, this.eigenProjections[pixelIndex]);
	                }
	                
	                if (gridPointValid[pixelIndex] && activeRoiIndices[pixelIndex] > -1) {
	                    componentIndex = activeRoiIndices[pixelIndex];
	                    double weightSum = 0.0;
	                    double squaredWeightSum = 0.0;

	                    for (int k = 0; k < activeComponentCount; ++k) {
	                        squaredWeightSum += this.eigenProjections[pixelIndex][k] / (eigenWeights[k] * eigenWeights[k]);
	                        weightSum += this.eigenProjections[pixelIndex][k] / eigenWeights[k];
	                    }
	                    if (squaredWeightSum > 0.0) {
	                        double candidatePower = weightSum * weightSum / squaredWeightSum;
	                        if (candidatePower > roiPeakPower[componentIndex]) {
	                            roiPeakPower[componentIndex] = candidatePower;
	                        }
	                    }
	                }
	            }

	            double roiMinScale = 0.85;
	            boolean hasImageRoi = displayImage.getRoi() != null;
	            if (roiScaleMode == 3 || hasImageRoi && clipToRoi || frozen || useRoiGroup) {
	                roiMinScale = 0.5;
	            }

	            double roiScale = 0;
	            for (int roiNumber = 0; roiNumber < activeRoiCount; ++roiNumber) {
	                if (roiPeakPower[roiNumber] > 1.0) {
	                    roiPeakPower[roiNumber] = 1.0;
	                }

	                roiScale = Math.sqrt(roiPeakPower[roiNumber]);

	                // Example for a peak power of 0.64, so sqrt gives 0.8. Mode 1: 0.8^0.85 ≈
	                // 0.827, raised to the 0.85 floor. Mode 2: 0.8^0.25 ≈ 0.946. Mode 3: 0.75.
	                if (roiScaleMode == 1) {
	                    roiScale = Math.pow(roiScale, 0.85);
	                } else if (roiScaleMode == 2) {
	                    roiScale = Math.pow(roiScale, 0.25);
	                } else if (roiScaleMode == 3) {
	                    roiScale -= 0.05;
	                }

	                if (roiScale < roiMinScale) {
	                    roiScale = roiMinScale;
	                }

	                // The cap keeps the ratio below 1, since optimizeWeights returns false for
	                // ratios of 1 or more.
	                if (roiScale > 0.99999) {
	                    roiScale = 0.99999;
	                }

	                roiScales[roiNumber] = roiScale;
	            }

	            for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                int maxComponentIndex = 0;

	                if (gridPointValid[componentIndex] && activeRoiIndices[componentIndex] > -1) {
	                    for (int m = 0; m < eigenComponentCount; ++m) {
	                        if (bestActiveRoiIndex[m] == activeRoiIndices[componentIndex]) {
	                            eigenWeights[m] = this.inverseEigenvalues[m];
	                        } else {
	                            eigenWeights[m] = this.inverseEigenvalues[0];
	                        }

	                        if (eigenWeights[m] < this.inverseEigenvalues[0]) {
	                            maxComponentIndex = m;
	                        }
	                    }

	                    ++maxComponentIndex;
	                    // The jacobian row is rescaled in place; its return value is ignored, so a
	                    // refused optimization keeps the normalized row.
	                    this.optimizeWeights(maxComponentIndex, this.eigenProjections[componentIndex], roiScales[activeRoiIndices[componentIndex]], eigenWeights, -1);
	                    double dExtr2 = 0.0;

	                    for (int m = 0; m < maxComponentIndex; ++m) {
	                        dExtr2 += this.eigenProjections[componentIndex][m] * eigenWeights[m];
	                    }

	                    if (dExtr2 == 0.0) {
	                        plane[componentIndex] = 0.0f;
	                    } else {
	                        plane[componentIndex] = (float) Math.pow(dExtr2, 1.0 / this.eigenExponent) / channels;
	                    }
	                } else {
	                    plane[componentIndex] = 0.0f;
	                }
	            }

	            // Mode 2 rescales the whole map so its peak equals a1^H G a2 / channels at the
	            // peak pixel, using the diagonal-free gramMatrix.
	            if (roiScaleMode == 2) {
	                int peakIndex = 0;
	                double peakPlane = 0.0;

	                for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                    if (plane[componentIndex] > peakPlane) {
	                        peakIndex = componentIndex;
	                        peakPlane = plane[componentIndex];
	                    }
	                }

	                if (peakPlane > 0.0) {
	                    Zmat levelProfileX = Times.o(this.conjugateSteering[peakIndex], Times.o(this.gramMatrix, this.normalizedSteering[peakIndex]));
	                    double levelProfileRatio = levelProfileX.getRe()[0][0];

	                    levelProfileRatio /= (double) channels;

	                    levelProfileRatio /= peakPlane;
	                    for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                        plane[componentIndex] = (float) ((double) plane[componentIndex] * levelProfileRatio);
	                    }
	                }
	            }
	        } else {
	            for (int i = 0; i < planeSize; ++i) {
	                if (binning > 1) {
	                    this.progressBar.show(i, planeSize);
	                }

	                // While the dialog is open, only pixels inside active ROIs are computed.
	                if (useRoiGroup && activeRoiIndices[i] <= -1) {
	                    plane[i] = 0.0f;
	                } else {
	                	Zmat beamResponse = Times.o(this.conjugateSteering[i], Times.o(this.gramMatrix, this.normalizedSteering[i]));
	                    plane[i] = (float) beamResponse.getRe()[0][0] / channels;
	                }
	            }
	        }
	    } catch (JampackException e) {
	        System.out.print("beamform " + e);
	    }

	    if (this.computed) {
	        for (int i = 0; i < planeSize; ++i) {
	            double dSupport = plane[i];
	            // Floors at Float.MIN_VALUE so that zero or negative levels give a finite log.
	            if (dSupport < 1.401298464324817E-45) {
	                dSupport = 1.401298464324817E-45;
	            }

	            plane[i] = (float) (this.dbScale * Math.log(dSupport)) + this.dbBase;
	        }

	        if (this.singleMicDb < Float.MIN_VALUE) {
	            this.singleMicDb = Float.MIN_VALUE;
	        }

	        this.singleMicDb = (float) (this.dbScale * Math.log(this.singleMicDb)) + this.dbBase;
	    }

	    return true;
	}
	

	void normalizeFirst(int cnt, double[] v) {
		int i;

		double sum = 0.0;
		for (i = 0; i < cnt; i++)
			sum += v[i];
		// A nonpositive sum leaves v unchanged.
		if (sum > 0.0) {
			for (i = 0; i < cnt; i++)
				v[i] /= sum;
		}
	}

	void clearCovariance() {
		// Symmetrizes gramMatrix and zeroes the covariance for the first activeChannels under the
		// gramMatrix lock. It also clears the loaded-array state and the checkbox.
		synchronized (gramMatrix) {
			makeHermitian(gramMatrix);
			double re[][] = covariance.re;
			double im[][] = covariance.im;
			int i, j;

			for (i = 0; i < activeChannels; i++) {
				for (j = i; j < activeChannels; j++) {
					re[i][j] = 0.0;
					im[i][j] = 0.0;
					re[j][i] = 0.0;
					im[j][i] = 0.0;
				}
			}
			arrayLoadedCheckBox.setEnabled(false);
			arrayLoaded = false;
			active2 = false;
			arrayLoadedCheckBox.setEnabled(false);
			arrayLoadedCheckBox.setSelected(false);
		}
	}

	static void clampEigenvalues(double dRatio, Zspec spec) {
		int i;
		int n = spec.D.re.length;
		double[] values = spec.D.re;

		double dMax = values[0];
		for (i = 1; i < n; i++)
			if (values[i] > dMax)
				dMax = values[i];
		// If the largest eigenvalue is not positive, nothing is clamped. Example: max 5 with ratio
		// 1000 floors values at 0.005.
		if (dMax > 0.0) {
			double dCut = dMax / dRatio;
			for (i = 0; i < n; i++)
				if (values[i] < dCut)
					values[i] = dCut;
		}
	}

	public boolean OptimizeDiagonalAdaptive(Zmat g, int dLoadExp) {
		makeHermitian(g);
		Zspec spec = new Zspec(g);

		// dLoadExp 3 gives a ratio of 1000.
		double dRatio = Math.pow(10.0, dLoadExp);
		clampEigenvalues(dRatio, spec);

		int i, j;
		int nEig = spec.D.re.length;

		for (i = 0; i < nEig; i++) {
			double dSum = 0.0;
			for (j = 0; j < nEig; j++) {
				double repart = spec.U.re[i][j];
				double impart = spec.U.im[i][j];
				// dSum is the i-th diagonal entry of the inverse rebuilt from the clamped
				// spectrum.
				dSum += (1.0 / spec.D.re[j]) * (repart * repart + impart * impart);
			}

			double dOrigValue = 1.0 / dSum;
			double dOrigDiag = g.re[i][i];

			// The diagonal is lowered by 1/(G^-1)_ii, floored at dOrigDiag/dRatio. Example: g_ii=4
			// and (G^-1)_ii=0.5 give 2. Nonpositive diagonals are left as they are.
			if (dOrigDiag > 0.0) {
				double dMinPossible = dOrigDiag / dRatio;
				double dNewVal = dOrigDiag - dOrigValue;

				if (dNewVal < dMinPossible)
					dNewVal = dMinPossible;

				g.re[i][i] = dNewVal;
			}
		}
		return true;
	}

	void zeroDiagonal(Zmat m) {
		int n = m.nr;

		for (int i = 0; i < n; i++)
			m.re[i][i] = 0.0;

	}

	/**
	 * Rescales the first cnt entries of w by 1/(eigenWeights + nu)^2, with the shift nu found by
	 * the dispersion solver for dPowerRatio, and normalizes them to sum 1.
	 */
	boolean optimizeWeights(int cnt, double[] w, double dPowerRatio, double[] eigenWeights, int iFmin) {
		if (iFmin > 0)
			return false;

		if (dPowerRatio >= 1.0)
			return false;

		int i;

		DispersionSolver dispFun = new DispersionSolver(this, w, eigenWeights, dPowerRatio);

		double nuLowDev = 0.0;
		double Q0 = dispFun.evaluate(nuLowDev);
		double nu = 0.0;

		// When Q0 is not negative, nu stays 0 and no root search is needed.
		if (Q0 >= 0.0) {
			double rad = dPowerRatio * dPowerRatio - Q0;
			if (rad < 0.0)
				rad = 0.0;
			dispFun = new DispersionSolver(this, w, eigenWeights, Math.sqrt(rad));
		} else {
			double nuHighDev = dispFun.computeShift();
			// Without a sign change over [0, nuHighDev] there is no bracket, and w is left
			// unchanged.
			if (dispFun.evaluate(nuHighDev) <= 0.0)
				return false;
			nu = BrentSolver.solve(nuLowDev, nuHighDev, dispFun.maxFrequencyKhz(), dispFun);
		}

		dispFun.scaleFor(nu);

		for (i = 0; i < cnt; i++) {
			double w1d = 1.0 / (eigenWeights[i] + nu);
			w[i] *= w1d * w1d;
		}

		double f3 = 0.0;
		for (i = 0; i < cnt; i++) {
			f3 += w[i];
		}
		for (i = 0; i < cnt; i++) {
			w[i] /= f3;
		}

		return true;
	}

	int[] clampSpectrum(double dRatio, Zspec spec, int[] indices) {
		int i;
		int n = spec.D.re.length;
		double[] values = spec.D.re;

		IndexSorter.sort(values, indices, sortScratch);

		double dMiddle = values[indices[n / 2]];
		for (i = 0; i < n; i++)
			values[i] -= dMiddle;

		double dMax = values[indices[n - 1]];
		double dMin = dMax / dRatio;

		for (i = 0; i < n; i++) {
			if (values[i] < dMin)
				values[i] = dMin;

		}
		return indices;
	}

	private boolean selectChannels(double dLevel, Zmat m, Zmat[] gridSteering, Zmat[] a2, Zmat[] a1) {
		int mmax = m.nr;
		int pixs = gridSize;
		double re[][] = m.re;
		double im[][] = m.im;
		
		int i, j, is;

		double dClip1 = dLevel / 10.0;
		double dClip2 = dLevel * 10.0;

		if (dLevel == 0.0)
			return false;

		// find the channels whose level lies within 10 dB of dLevel.
		int mk = 0;
		for (i = 0; i < mmax; i++) {

			channelActive[i] = re[i][i] >= dClip1 && re[i][i] <= dClip2;
			if (channelActive[i])
				mk++;
		}

		// Integer division: with 16 channels, at least 10 must lie in the window.
		if (mk < 2 * mmax / 3)
			return false;

		for (i = 0; i < mmax; i++) {

			if (channelActive[i]) {
				// Each active channel is scaled to level dLevel·levels[i]^2; for example, a
				// diagonal of 4·dLevel gets weight levels[i]/2.
				channelWeights[i] = channelGains[i] * Math.sqrt(dLevel / m.re[i][i]);
			} else
				channelWeights[i] = 0.0;
		}

		for (i = 0; i < mmax; i++) {
			for (j = 0; j < mmax; j++) {

				gramMatrix.re[i][j] = channelWeights[i] * channelWeights[j] * re[i][j];
				gramMatrix.im[i][j] = channelWeights[i] * channelWeights[j] * im[i][j];

			}
		}

		// Active steering entries are normalized to unit length, and a1 becomes their conjugate
		// row. Inactive channels are zeroed in the steering vectors and in gramMatrix.
		for (is = 0; is < pixs; is++) {

			if (gridPointValid[is]) {
				double dSum = 0.0;
				for (i = 0; i < mmax; i++) {

					if (channelActive[i]) {
						a2[is].re[i][0] = gridSteering[is].re[i][0];
						a2[is].im[i][0] = gridSteering[is].im[i][0];

						dSum += a2[is].re[i][0] * a2[is].re[i][0] + a2[is].im[i][0] * a2[is].im[i][0];

					} else {
						a2[is].re[i][0] = 0.0;
						a2[is].im[i][0] = 0.0;
						a1[is].re[0][i] = 0.0;
						a1[is].im[0][i] = 0.0;

						for (j = 0; j < mmax; j++) {

							gramMatrix.re[i][j] = 0.0;
							gramMatrix.re[j][i] = 0.0;
							gramMatrix.im[i][j] = 0.0;
							gramMatrix.im[j][i] = 0.0;
						}
					}

				}

				// This returns false after earlier pixels have already been written.
				if (!(dSum > 0.0))
					return false;

				double dScale = Math.sqrt(dSum);

				for (i = 0; i < mmax; i++) {

					a2[is].re[i][0] /= dScale;
					a2[is].im[i][0] /= dScale;

					a1[is].re[0][i] = a2[is].re[i][0];
					a1[is].im[0][i] = -a2[is].im[i][0];
				}
			} else {
				for (i = 0; i < mmax; i++) {

					a2[is].re[i][0] = 0.0;
					a2[is].im[i][0] = 0.0;
					a1[is].re[0][i] = 0.0;
					a1[is].im[0][i] = 0.0;
				}
			}
		}

		return true;
	}

	void openOutputFile() {
		littleEndianLog = false;

		String binFileName = dateFormat2.format(System.currentTimeMillis()) + ".bin";
		String folder2 = folder + "\\";
		String binFilePath = folder2 + binFileName;

		BufferedOutputStream os = null;

		try {
			os = new BufferedOutputStream(new FileOutputStream(binFilePath));
			// logHeaderWritten stays false while the header is written, then becomes true.
			logHeaderWritten = false;
			logStream = new DataOutputStream(os);

			// If the header write fails, logStream is dropped and the file closed.
			if (!headerPrefs.writeTo(os, logStream)) {
				logStream = null;
				try { os.close(); } catch (IOException e3) {}
			}
			logHeaderWritten = true;
			awaitingTrigger = true;
		} catch (FileNotFoundException e) {
			Frame frame = new Frame();
			FileDialog fd = new FileDialog(frame, translator.translate("Binary data file"), FileDialog.SAVE);
			fd.setFont(dialogFont);
			fd.setVisible(true);
			String sdir = fd.getDirectory();
			binFileName = fd.getFile();
			if (sdir == null || binFileName == null) {
				logStream = null;
				return;
			}
			binFilePath = sdir + binFileName;
			try {
				os = new BufferedOutputStream(new FileOutputStream(binFilePath));

				logHeaderWritten = false;
				logStream = new DataOutputStream(os);

				if (!headerPrefs.writeTo(os, logStream)) {
					logStream = null;
					try { os.close(); } catch (IOException e3) {}
				}
				logHeaderWritten = true;
				awaitingTrigger = true;
			} catch (FileNotFoundException e2) {
				showError("File not found " + binFilePath);
				logStream = null;
			}
		}
	}

	private static float median(float[] a) {
		// Sorts the caller's array in place. diagBuffer must hold exactly n entries, or stale
		// values enter the median.
		ensureSorted(a);
		int n = a.length;
		// For an even length it returns the mean of the two middle values: {1,2,4,9} gives 3.
		return (n & 1) == 0 ? (a[n / 2 - 1] + a[n / 2]) / 2.0f : a[n / 2];
	}

	private static void ensureSorted(float[] a) {
		if (!isSorted(a))
			quickSort(a, 0, a.length - 1);
	}

	private static void quickSort(float[] arr, int a, int b) {
		int i = a, j = b;
		float x = arr[(a + b) / 2];
		while (true) {
			while (i < b && x > arr[i])
				i++;
			while (j > a && x < arr[j])
				j--;
			if (i < j) {
				float temp = arr[i];
				arr[i] = arr[j];
				arr[j] = temp;
			}
			if (i <= j) {
				i++;
				j--;
			}
			if (i > j)
				break;
		}
		if (a < j)
			quickSort(arr, a, j);
		if (i < b)
			quickSort(arr, i, b);
	}

	private static boolean isSorted(float[] a) {
		for (int i = 1; i < a.length; i++) {
			if (a[i] < a[i - 1]) {
				return false;
			}
		}
		return true;
	}

	// Median of the real parts of the diagonal of S.
	private double diagonalMedian(Zmat S) {
		int n = S.nr;

		// A non-square matrix yields 0, which makes selectChannels return false.
		if (S.nc != n)
			return 0.0;

		for (int i = 0; i < n; i++)
			diagBuffer[i] = (float) S.re[i][i];

		return median(diagBuffer);
	}

	void makeHermitian(Zmat m) {

		for (int i = 0; i < m.nr; i++) {

			// A Hermitian diagonal is real.
			m.im[i][i] = 0.0;
			for (int j = 0; j < i; j++) {

				// The entry and the conjugate of its mirror are averaged: re 2 and 4 both become
				// 3; im 1 and 3 give -1 at [i][j] and 1 at [j][i].
				double re2 = (m.re[i][j] + m.re[j][i]) / 2.0;
				double im2 = (m.im[i][j] - m.im[j][i]) / 2.0;
				m.re[i][j] = re2;
				m.re[j][i] = re2;
				m.im[i][j] = im2;
				m.im[j][i] = -im2;
			}
		}
	}

	/**
	 * Redraws the display from the spectrogram history: scales the values to dB
	 * into spectrogramDb and copies the colored result into the display image.
	 */
	private void redrawSpectrogram() {
		int n = writeIndex / ringBlocksPerFrame;
		int i;
		for (i = 0; i < bufferLength; i++) {
			int iSrc = i;
			if (bufferWrapped) {
				// After wrapping, rows are read starting after the write position. With
				// bufferLength 100 and n 30, display row 0 reads row 31 and row 99 reads row 30.
				iSrc = i - bufferLength + 1 + n;
				if (iSrc < 0)
					iSrc += bufferLength;
			}
			int j0, iDst;
			for (j0 = 0; j0 < spectrogramRows; j0++) {
				float powerValue;
				// Columns are flipped, and each one is stored as a row of spectrogramDb with time
				// along x.
				iDst = spectrogramRows - j0 - 1;

				powerValue = spectrogram[iSrc][j0];
				// 1e-99 keeps the log finite for zero power; results are floored at -99 dB.
				double dbv = dbBase + dbScale * (float) Math.log(powerValue + 1.0e-99);
				if (dbv < -99.0)
					dbv = -99.0;
				spectrogramDb[i + bufferLength * iDst] = (float) dbv;
			}
		}

		spectrogramDbProcessor.setMinAndMax(bottomLevel, defaultMax);
		spectrogramProcessor.copyBits(spectrogramDbProcessor.convertToRGB(), destX, destY, Blitter.COPY);
		placeSpectrogramRoi(displayFrame);
		spectrogramImage.updateAndDraw();
	}

	
	// place the ROI on the small display image
	final void placeSpectrogramRoi(int n) {
		// One-shot gate: the ROI is placed only when busy was set, and the flag is cleared here,
		// so a second call without a new request does nothing.
		if (busy) busy = false;
		else return;
		
		int x = n + destX; // the horizontal position of the ROI
													
		// Rows count from the bottom, so index 0 maps to the lowest row (spectrogramRows - 1) before the
		// destY offset.
		int yRef = spectrogramRows - frequencyBin - 1 + destY; // the vertical position of the reference column

		int height = binRange[1] - binRange[0]; // a length describing the vertical size of the ROI
		
		// The width covers decayTime in bins, e.g. 0.5 s / 0.1 s per bin = 5 pixels. It is clamped
		// to 1 so a short decay still gives a visible ROI whose right edge sits at x.
		int length = (int) (decayTime / framePeriodSec); // the horizontal size of the ROI in pixels 
		
		if (length < 1) length = 1;
		
		// The height gets + 1 so that both bin bounds are inside the ROI.
		spectrogramImage.setRoi(x - length + 1, yRef - height / 2, length, height + 1);
		
	}
	
	
	// Generate (or update) the false-color display
	final void render() {
		redrawSpectrogram();
		
		// The ROI-based path is used only while the dialog is open and a ROI source exists;
		// otherwise the map is drawn directly.
		if (useRoiGroup && roiGroup != null) renderFromRois();
		
		else renderSingle();

	}

	// Generate the false-color image from the power map
	private void renderSingle() {
	
		redrawSpectrogram();
		
		float[] pixels = (float[]) powerMapProcessor.getPixels();

		// Compute the delays from the ROI to each of the microphones
		
		Roi roi = displayImage.getRoi();
		
		if (roi == null) { // coloring everything
		
			hasRoi = false;
			
			for (int i = 0; i < insideMask.length; i++) insideMask[i] = true;
			
		}
		
		else {
			
			hasRoi = true;
			
			double xRef = 0;
			double yRef = 0;
			double zRef = 100;
			
			if (droneMode) {
				
				// Meters to inches (* 100 / 2.54), e.g. 3 m -> 118.1 in, so positions match the
				// microphone coordinates in micPositions.
				zRef = droneSourceZ * 100 / 2.54;
				yRef = droneSourceY * 100 / 2.54;
				xRef = droneSourceX * 100 / 2.54;				
				
			}
			
			else {
				
				Rectangle boundingRect = roi.getBoundingRect();
				
				int x = boundingRect.x + boundingRect.width / 2;
				int y = boundingRect.y + boundingRect.height / 2;

				zRef = baseDistance * 100 / 2.54; // in inches
				
				if (circular) {
				
					// The radius is half the shorter image side, times scaleFactor. The integer
					// division drops a half pixel on odd sizes.
					double radius = imageHeight / 2;
					
					if (imageWidth < imageHeight) radius = imageWidth / 2;
					
					radius *= scaleFactor;

					double xN = ((double) (x - imageWidth / 2)) / radius;
					double yN = ((double) (y - imageHeight / 2)) / radius;
					double rad = Math.sqrt(xN * xN + yN * yN);

					// Clamping keeps asin defined; points outside the circle are treated as lying
					// on its rim (90 degrees).
					if (rad > 1) rad = 1;
					
					double theta1 = Math.asin(rad); // the angle from the image center
		
					// At the exact center rad is 0, and the direction xN / rad would divide by
					// zero.
					if (theta1 == 0) {

						xRef = 0;
						yRef = 0;
						
					}
					
					else {
						
						double offsetR1 = zRef * Math.tan(theta1);
						
						xRef = -offsetR1 * (xN / rad);
						yRef = offsetR1 * (yN / rad);
						
					}
					
				}
				
				else {
					
					// position of the ROI on the source plane
					double offsetR1 = zRef * Math.tan(fieldAngle * scaleFactor / 1000);
					// offsetR1 is the distance on the source plane per pixel from the image
					// center; x is negated so the image's right maps to the array's left.
					yRef = offsetR1 * (y - imageHeight / 2);
					xRef = -offsetR1 * (x - imageWidth / 2);

				}

				// Tilt angles are in degrees and are converted to radians.
				double tiltOffsetX = zRef * Math.tan(Math.PI * tiltX / 180);
				double tiltOffsetY = zRef * Math.tan(Math.PI * tiltY / 180);
				
				// These flips match the orientation-dependent pixel reads below: 1 mirrors x, 2
				// mirrors y, 3 mirrors both.
				if (orientation > 1) yRef *= -1;
		
				yRef -= tiltOffsetY;
				
				if ((orientation == 1) || (orientation == 3)) xRef *= -1;
				
				xRef += tiltOffsetX;
				
			}
			
			double T = ambientTemp; // room temperature in degrees Celsius
			double F = (9 * T / 5) + 32; // room temperature in degrees Fahrenheit
			double R = F + 459.7; // room temperature in degrees Rankine

			// Example at 25 C: 77 F, 536.7 R, about 1136 ft/s, so about 13634 in/s.
			double v = Math.sqrt(2405.2 * R); // speed of sound in ft/s
			v *= 12.0; // speed of sound in inches/s

			double c = v;	
			
			// compute digital delays
			// distance between ROI and each of the mics
			
			for (int i = 0; i < focusMics.length; i++) {
			
				int ii = focusMics[i];
				
				// micPositions rows are indexed by the focusMics entries and hold x, y, z in the
				// same inch units as xRef, yRef, zRef.
				double xx = micPositions[ii][0] - xRef;
				double yy = micPositions[ii][1] - yRef;
				double zz = micPositions[ii][2] - zRef;
				
				double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
				// Delay in whole samples, rounded. For example, 118 in at 48000 Hz gives 48000 *
				// 118 / 13634 = 415.4, which rounds to 415. focusDelays needs at least
				// focusMics.length slots.
				focusDelays[i] = (int) ((sampleRate * rr / c) + 0.5);
				
			}
			// relative digital delays
			int min = focusDelays[0];
			int max = focusDelays[0];
			
			for (int i = 1; i < focusMics.length; i++) {
				
				if (focusDelays[i] < min) min = focusDelays[i];
				if (focusDelays[i] > max) max = focusDelays[i];
				
			}
			
			// Subtracting the midpoint centers the delays on zero, so some become negative; e.g.
			// min 400 and max 420 give -10..10.
			int change = (max + min) / 2;
			
			for (int i = 0; i < focusMics.length; i++) focusDelays[i] -= change;

			// create mask
			if (roi != null) {
				
				// The mask is rebuilt only when clipping. Without clipToRoi, insideMask keeps
				// whatever it held from the previous pass.
				if (clipToRoi) {
					
					for (int y = 0; y < imageHeight; y++) {
						
						for (int x = 0; x < imageWidth; x++) insideMask[x + imageWidth * y] = roi.contains(x, y);
						
					}

				}
				
			}

		}
		
		levelDb = -99;
		peakFound = false;
		peakLevelShown = false;
		
	    // Each grid cell is tested against the mask at its top-left image pixel. For 640 / 320
	    // that is every second pixel.
	    int widthX = imageWidth / gridWidth;
	    int heightY = imageHeight / gridHeight;
	    
	    // The search starts at -99 dB, so peakFound becomes true only if some unmasked cell exceeds
	    // -99. pixels must hold at least gridSize values. The power of the unmasked cells is summed
	    // for the integral threshold.
	    double integral = 0;
	    for (int i = 0; i < gridSize; i++) {
	    	
	    	int x = widthX * (i % gridWidth);
	    	int y = heightY * (i / gridWidth);
	    	
	    	if (!insideMask[x + imageWidth * y]) continue;
		    	
	    	integral += Math.exp(pixels[i] / dbScale);
	    	
	    	if (pixels[i] > levelDb) {
	    		
	    		levelDb = pixels[i];
	    		
	    		maxIndex = i;
	    		
	    		peakFound = true;
	    			
	    	}
	    	
	    }
	    
		// displayMinDb still holds the display floor from the previous render at this point.
		peakLevelShown = showPeakLevel && (levelDb >= displayMinDb);

		// The integrated level in dB; the 1e-99 keeps the log finite.
		double value2 = dbScale * Math.log(integral + 1e-99);
		
	    if (stoplightMode) {
	    	
	    	if (integralThreshold) {
	    		
	    		if (value2 >= redThreshold) alarmLevel = 0;
	    		
	    		else if (value2 <= greenThreshold) alarmLevel = 2;
	    		
	    		else alarmLevel = 1;
	    		
	    	}
	    	
	    	else {
	    		
	    		// The red check comes first, so if the thresholds overlap, red (0) wins over green
	    		// (2).
	    		if (levelDb >= redThreshold) alarmLevel = 0;
	    		
	    		else if (levelDb <= greenThreshold) alarmLevel = 2;
	    		
	    		else alarmLevel = 1;
	    		
	    	}
	    		
	    }
	    
		ImageProcessor rawProcessor = powerMapProcessor;
		
		// With no interpolation, resize copies each grid value into a block; the blur then smooths
		// the block edges.
		rawProcessor.setInterpolationMethod(ImageProcessor.NONE);
		
		// Resizing to full image size makes levelMapDb index the same pixels as insideMask and
		// displayPixels.
		ImageProcessor processor = rawProcessor.resize(imageWidth, imageHeight, false);
		
		// binning selects the blur sigma (9, 4.7 or 1 pixels); any other value leaves the map
		// unblurred.
		if (binning == 0) blurFilter.blurFloat((FloatProcessor) processor, 9, 9, 0.01);
		
		else if (binning == 1) blurFilter.blurFloat((FloatProcessor) processor, 4.7, 4.7, 0.01);
		
		else if (binning == 2) blurFilter.blurFloat((FloatProcessor) processor, 1, 1, 0.01);
		
		ImageProcessor blurred = processor;
		
		if (circular) {
			
			OvalRoi ovalRoi = null;
			
			// The circle is centered and its diameter equals the shorter image side.
			if (imageWidth > imageHeight) ovalRoi = new OvalRoi((imageWidth - imageHeight) / 2, 0, imageHeight, imageHeight);
			
			else ovalRoi = new OvalRoi(0, (imageHeight - imageWidth) / 2, imageWidth, imageWidth);
			
			processor.setColor(Color.black);
			
			processor.fillOutside(ovalRoi);
			
		}
		
		float[] origPixels = (float[]) rawProcessor.getPixels();
		
		this.levelMapDb = (float[]) blurred.getPixels();
		
		float max = 0;
		
		if (this.levelMapDb != null) {
			
			// Masked-out pixels are forced to -470, below the -99 floor applied to displayMinDb, so they
			// never get colored.
			max = -470f;
			
			for (int i = 0; i < this.levelMapDb.length; i++) { 
				
				if (insideMask[i]) {
					
					if (this.levelMapDb[i] > max) max = this.levelMapDb[i];
					
				}
				
				else this.levelMapDb[i] = -470f;
				
			}

			// shift the levels so that the maximum matches the measured maximum
			
			if (binning < 3) {
				
				// Blurring lowers peaks, so the whole image is shifted to make its maximum equal
				// the grid maximum, e.g. a 60 dB grid peak blurred to 57 adds 3 dB everywhere.
				double offsetLevel = levelDb - max; 
			
				for (int i = 0; i < this.levelMapDb.length; i++) this.levelMapDb[i] += offsetLevel;
			
				max = (float) levelDb;
				
			}
						
		}
		
		if (autoScale) { 
			
			if (this.levelMapDb != null) {
			
				displayMaxDb = max;
				
				// The window spans dynamicRange below the peak but never starts below bottomLevel.
				// For example, a peak of 50 and a range of 20 give 30..50; with bottomLevel 40 it
				// becomes 40..60.
				displayMinDb = displayMaxDb - dynamicRange;
				
				if (displayMinDb < bottomLevel) {
					 							
					displayMinDb = bottomLevel;
					
					displayMaxDb = displayMinDb + dynamicRange;
					
				}
				
			}
			
		}

		else {
			
			displayMaxDb = defaultMax;
			
			displayMinDb = bottomLevel;

		}
		
		// The floor of -99 matches the "no level" value used for empty areas.
		if (displayMinDb < -99) {
			
			displayMinDb = -99;
			
			displayMaxDb = displayMinDb + dynamicRange;
			
		}
		
		// 2. Actually generate the image
		
		int[] cameraRgb = new int[3];
		int[] lutPixel = new int[3];
		int[] pixel = new int[3];
		
		float blendFactorAnnotation = 1 - blendAlpha;
		
		// The scale limits above are updated even when there is no camera image to draw on.
		if (cameraImage == null) return;
		
		outputProcessor = cameraImage.getProcessor();
		
		// scale to input range taking min and max value
		processor.setMinAndMax(displayMinDb, displayMaxDb);
		
		// get RGB pixels from false color LUT
		ImageProcessor colorProcessor = processor.convertToRGB(); 
		
		// get pixels of the output display
		ImageProcessor displayProcessor = displayImage.getProcessor();		

		drawOverlay();
		
		// combine color pixels of the two images and write them to the display
		float displayRangeDb = (float) (displayMaxDb - displayMinDb);

		// Avoids dividing by zero when the window has no span.
		if (displayRangeDb == 0) displayRangeDb = 1;
		
		float fraction = 0;

		int p = 0;
		// read the camera pixels in the order given by the orientation
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) {
				
				if (orientation == 0) p = displayPixels[x + y * imageWidth];
				
				else if (orientation == 1) p = displayPixels[imageWidth - x - 1 + y * imageWidth]; 
				
				else if (orientation == 2) p = displayPixels[x + (imageHeight - y - 1) * imageWidth];
				
				else p = displayPixels[imageWidth - x - 1 + (imageHeight - y - 1) * imageWidth];
				
				cameraRgb[0] = (0xff0000 & p) >> 16;
				cameraRgb[1] = (0xff00 & p) >> 8;
				cameraRgb[2] = 0xff & p;
				
				boolean grayscale = (cameraChoice == 0) || (cameraChoice == 1);
				
				if (grayscale) {

					// The gray camera image is dimmed to 75% so the overlay colors stand out.
					int value = (int) (0.75 * ((cameraRgb[0] + cameraRgb[1] + cameraRgb[2]) / 3));
					cameraRgb[0] = value;
					cameraRgb[1] = value;
					cameraRgb[2] = value;

				}
					
				float pixelLevelDb = levelMapDb[x + y * imageWidth];
				
				// Levels within 0.01 dB of the floor count as background and get no color.
				if (pixelLevelDb < displayMinDb + 0.01) { 
					
					fraction = 0; 
					
					lutPixel[0] = 0;
					lutPixel[1] = 0;
					lutPixel[2] = 0;
					
				}
				
				else {

					colorProcessor.getPixel(x, y, lutPixel);
					
					fraction = (float) ((pixelLevelDb - displayMinDb) / displayRangeDb);

				}
					
				// fraction != fraction is true only for NaN; such pixels are shown as mid-gray at
				// half weight.
				if (fraction != fraction) {	// can't determine the value						
					
					lutPixel[0] = 128;
					lutPixel[1] = 128;
					lutPixel[2] = 128;
					
					fraction = 0.5f;

				}
				
				autoScale3 = autoScale;
				
				// autoScale3 is always false here, so this path always uses the additive blend
				// below.
				autoScale3 = false;

				if (autoScale3) {
					
					float processedAlpha = fraction * blendFactorAnnotation;
										
					float processedBeta = 1 - processedAlpha;
					
					pixel[0] = (int) (processedAlpha * lutPixel[0] + processedBeta * cameraRgb[0] + 0.5);
					
					pixel[1] = (int) (processedAlpha * lutPixel[1] + processedBeta * cameraRgb[1] + 0.5);
					
					pixel[2] = (int) (processedAlpha * lutPixel[2] + processedBeta * cameraRgb[2] + 0.5);
					
				}
				
				else {
				
					float processedAlpha = 0.75f;
					
					int r = 0;
					int g = 0;
					int b = 0;
					
					// For cameraChoice 3 and above, the camera pixel is dropped and only the LUT
					// color is shown.
					if (cameraChoice < 3) {
						
						r = (int) (cameraRgb[0] + processedAlpha * lutPixel[0]);
						
						g = (int) (cameraRgb[1] + processedAlpha * lutPixel[1]);
						
						b = (int) (cameraRgb[2] + processedAlpha * lutPixel[2]);
						
					}
					
					else {
						
						r = lutPixel[0];
						
						g = lutPixel[1];
						
						b = lutPixel[2];
						
					}
						
					int max2 = r;

					if (g > max2) max2 = g; // prevent r, g, and b being larger than 255 to not wrap around the scale
				
					if (b > max2) max2 = b;
					
					// All three channels are scaled by the same factor, which keeps the hue, e.g.
					// (300, 150, 60) * 0.85 gives (255, 127, 51).
					if (max2 > 255) {
						
						double mult = 255.0 / max2;
						
						r = (int) (mult * r);
						
						g = (int) (mult * g);
						
						b = (int) (mult * b);
						
					}
						
					pixel[0] = r;
					
					pixel[1] = g;
					
					pixel[2] = b;

				}
				
				displayProcessor.putPixel(x, y, pixel);
				
			}
			
		}
		
		// COPY_TRANSPARENT treats white as transparent, so only the drawn annotations cover the
		// blended image.
		displayProcessor.copyBits(annotationImage.getProcessor(), 0, 0, Blitter.COPY_TRANSPARENT);

	}
	
	// Compute the level of each ROI from the power map
	final Roi[] computeRois() {
		
		float[] pixels = (float[]) powerMapProcessor.getPixels();

		Roi[] rois = getActiveRois();
		
		if (rois == null) return rois;
		
		int n = rois.length;
		
		// At most maxRois ROIs count toward roiCount, but the loop below fills roiPower for all
		// n, so roiPower needs n slots.
		if (n <= maxRois) roiCount = n;
		
		else roiCount = maxRois;

		if (roiCount <= 0) return rois;
		
		int widthX = imageWidth / gridWidth;
		int heightY = imageHeight / gridHeight;
		
		for (int i = 0; i < n; i++) {
			
			// A ROI that covers no grid sample gets -99 dB.
			float max = -99;
			
			// find the maximum of the power map inside the ROI
			
			for (int y = 0; y < gridHeight; y++) {
				
				for (int x = 0; x < gridWidth; x++) {
					
					if (rois[i].contains(widthX * x, heightY * y)) {
						
						if (pixels[x + gridWidth * y] > max) max = pixels[x + gridWidth * y];
						
					}
					
				}
				
			}
			
			// convert the dB value back to a power value
			float value2 = max;
			
			// Since dbScale = 10 / ln 10, this is 10^(dB/10), e.g. 30 dB -> 1000.
			double value = Math.exp(value2 / dbScale);
			
			roiPower[i] = value;

		}
		
		return rois;
		
	}
	
	// Generate the false-color image from the ROI levels
	private void renderFromRois() {

		redrawSpectrogram();
		
		Roi[] rois = computeRois();
		
		int pixelCount = imageWidth * imageHeight;
		
		ImageProcessor processor = new FloatProcessor(imageWidth, imageHeight); 
		
		processor.setColorModel(colorModel);

		levelMapDb = (float[]) processor.getPixels();
		
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) levelMapDb[x + imageWidth * y] = -99;
			
		}
		
		if (rois != null) {
			
			int n = rois.length;
			
			if (n <= maxRois) roiCount = n;
			
			else roiCount = maxRois;
			
			for (int y = 0; y < imageHeight; y++) {
				
				for (int x = 0; x < imageWidth; x++) {
					
					levelMapDb[x + imageWidth * y] = -99;
					
					for (int i = 0; i < roiCount; i++) {
						
						if (rois[i].contains(x, y)) {
							
							// The 1e-99 keeps the log finite for zero power. Where ROIs overlap,
							// the pixel takes the loudest one.
							float value2 = (float) (dbScale * Math.log(roiPower[i] + 1e-99));
							
							if (value2 > levelMapDb[x + imageWidth * y]) levelMapDb[x + imageWidth * y] = value2;
							
						}
						
					}
					
				}
				
			}
			
		}

		if (autoScale) { 

			// The peak search includes the -99 background, so with no ROI hits the maximum is -99.
			float max = levelMapDb[0];
							
			for (int i = 0; i < levelMapDb.length; i++) { 
				
				if (levelMapDb[i] > max) max = levelMapDb[i];
				
			}

			displayMaxDb = max;
			
			displayMinDb = displayMaxDb - dynamicRange;
			
			if (displayMinDb < bottomLevel) {
				 							
				displayMinDb = bottomLevel;
				
				displayMaxDb = displayMinDb + dynamicRange;
				
			}
			
		}

		else {
			
			displayMaxDb = defaultMax;
			
			displayMinDb = bottomLevel;

		}
		
		if (displayMinDb < -99) {
			
			displayMinDb = -99;
			
			displayMaxDb = displayMinDb + dynamicRange;
			
		}
	
		// 2. Actually generate the image
	
		int[] cameraRgb = new int[3];
		int[] lutPixel = new int[3];
		int[] pixel = new int[3];
		
		float blendFactorAnnotation = 1 - blendAlpha;
		
		if (cameraImage == null) return;
		
		outputProcessor = cameraImage.getProcessor();
		
		// scale to input range taking min and max value
		processor.setMinAndMax(displayMinDb, displayMaxDb);
		
		// get RGB pixels from false color LUT
		ImageProcessor colorProcessor = processor.convertToRGB(); 
		
		// Here the circle is blacked out on the RGB image, after color mapping.
		if (circular) {
			
			OvalRoi ovalRoi = null;
			
			if (imageWidth > imageHeight) ovalRoi = new OvalRoi((imageWidth - imageHeight) / 2, 0, imageHeight, imageHeight);
			
			else ovalRoi = new OvalRoi(0, (imageHeight - imageWidth) / 2, imageWidth, imageWidth);
			
			colorProcessor.setColor(Color.black);
			
			colorProcessor.fillOutside(ovalRoi);
			
		}
		
		// get pixels of the output display
		ImageProcessor displayProcessor = displayImage.getProcessor();		

		Roi roi = displayImage.getRoi();
		
		if (roi == null) {
			
			hasRoi = false;
			
			for (int i = 0; i < levelMapDb.length; i++) insideMask[i] = true;
			
		}
		
		else {
			
			hasRoi = true;
			
			double xRef = 0;
			double yRef = 0;
			double zRef = 100;
			
			Rectangle boundingRect = roi.getBoundingRect();

			int x = boundingRect.x + boundingRect.width / 2;
			int y = boundingRect.y + boundingRect.height / 2;

			zRef = baseDistance * 100 / 2.54; // in inches
			
			if (circular) {
				
				double radius = imageHeight / 2;
				
				if (imageWidth < imageHeight) radius = imageWidth / 2;
				
				radius *= scaleFactor;

				double xN = ((double) (x - imageWidth / 2)) / radius;
				double yN = ((double) (y - imageHeight / 2)) / radius;
				double rad = Math.sqrt(xN * xN + yN * yN);

				if (rad > 1) rad = 1;
				
				double theta1 = Math.asin(rad); // the angle from the image center
	
				if (theta1 == 0) {

					xRef = 0;
					yRef = 0;
					
				}
				
				else {
					
					double offsetR1 = zRef * Math.tan(theta1);
					
					xRef = -offsetR1 * (xN / rad);
					yRef = offsetR1 * (yN / rad);
					
				}
				
			}
			
			else {
				
				// position of the ROI on the source plane
				double offsetR1 = zRef * Math.tan(fieldAngle * scaleFactor / 1000);
				yRef = offsetR1 * (y - imageHeight / 2);
				xRef = -offsetR1 * (x - imageWidth / 2);

			}

			double T = ambientTemp; // room temperature in degrees Celsius
			double F = (9 * T / 5) + 32; // room temperature in degrees Fahrenheit
			double R = F + 459.7; // room temperature in degrees Rankine

			double v = Math.sqrt(2405.2 * R); // speed of sound in ft/s
			v *= 12.0; // speed of sound in inches/s

			double c = v;	
			
			// compute digital delays
			// distance between ROI and each of the mics
			
			for (int i = 0; i < focusMics.length; i++) {
			
				int ii = focusMics[i];
				
				double xx = micPositions[ii][0] - xRef;
				double yy = micPositions[ii][1] - yRef;
				double zz = micPositions[ii][2] - zRef;
				
				double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
				focusDelays[i] = (int) ((sampleRate * rr / c) + 0.5);
				
			}
			
			// relative digital delays
			int min = focusDelays[0];
			int max2 = focusDelays[0];
			
			for (int i = 1; i < focusMics.length; i++) {
				
				if (focusDelays[i] < min) min = focusDelays[i];
				if (focusDelays[i] > max2) max2 = focusDelays[i];
				
			}
			
			int change = (max2 + min) / 2;
			for (int i = 0; i < focusMics.length; i++) focusDelays[i] -= change;

			// create mask
			if (roi != null) {
				
				if (clipToRoi) {
					
					for (int y2 = 0; y2 < imageHeight; y2++) {
						
						for (int x2 = 0; x2 < imageWidth; x2++) insideMask[x2 + imageWidth * y2] = roi.contains(x2, y2);
						
					}

				}
				
			}

		}
		
		// This path does not search for a peak, so levelDb stays at -99 and peakFound stays false.
		levelDb = -99;
		
		peakFound = false;
		
		peakLevelShown = false;

		drawOverlay();
		
		// combine color pixels of the two images and write them to the display
		float displayRangeDb = (float) (displayMaxDb - displayMinDb);

		if (displayRangeDb == 0) displayRangeDb = 1;
		
		float fraction = 0;
		
		int p = 0;
		
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) {
				
				if (orientation == 0) p = displayPixels[x + y * imageWidth];
				
				else if (orientation == 1) p = displayPixels[imageWidth - x - 1 + y * imageWidth]; 
				
				else if (orientation == 2) p = displayPixels[x + (imageHeight - y - 1) * imageWidth];
				
				else p = displayPixels[imageWidth - x - 1 + (imageHeight - y - 1) * imageWidth];
				
				cameraRgb[0] = (0xff0000 & p) >> 16;
				cameraRgb[1] = (0xff00 & p) >> 8;
				cameraRgb[2] = 0xff & p;
				
				boolean grayscale = (cameraChoice == 0) || (cameraChoice == 1);
				
				if (grayscale) {

					int value = (int) (0.75 * ((cameraRgb[0] + cameraRgb[1] + cameraRgb[2]) / 3));

					cameraRgb[0] = value;
					cameraRgb[1] = value;
					cameraRgb[2] = value;

				}
					
				float pixelLevelDb = levelMapDb[x + y * imageWidth];
				
				if (pixelLevelDb < displayMinDb + 0.01) { 
					
					fraction = 0; 
					
					lutPixel[0] = 0;
					lutPixel[1] = 0;
					lutPixel[2] = 0;
					
				}
				
				else {

					colorProcessor.getPixel(x, y, lutPixel);
					
					fraction = (float) ((pixelLevelDb - displayMinDb) / displayRangeDb);

				}
					
				if (fraction != fraction) {	// can't determine the value						
					
					lutPixel[0] = 128;
					lutPixel[1] = 128;
					lutPixel[2] = 128;
					
					fraction = 0.5f;

				}
				
				// Here the blend mode follows autoScale. Overlay weight = fraction * (1 -
				// blendAlpha), e.g. 0.5 * 0.7 = 0.35.
				autoScale3 = autoScale;

				if (autoScale3) {
					
					float processedAlpha = fraction * blendFactorAnnotation;
										
					float processedBeta = 1 - processedAlpha;
					
					pixel[0] = (int) (processedAlpha * lutPixel[0] + processedBeta * cameraRgb[0] + 0.5);
					
					pixel[1] = (int) (processedAlpha * lutPixel[1] + processedBeta * cameraRgb[1] + 0.5);
					
					pixel[2] = (int) (processedAlpha * lutPixel[2] + processedBeta * cameraRgb[2] + 0.5);
				
				}
				
				else {
				
					float processedAlpha = 0.75f;
					
					int r = 0;
					int g = 0;
					int b = 0;
					
					r = (int) (cameraRgb[0] + processedAlpha * lutPixel[0]);
					
					g = (int) (cameraRgb[1] + processedAlpha * lutPixel[1]);
					
					b = (int) (cameraRgb[2] + processedAlpha * lutPixel[2]);
					
					int max2 = r;

					if (g > max2) max2 = g; // prevent r, g, and b being larger than 255 to not wrap around the scale
				
					if (b > max2) max2 = b;
					
					if (max2 > 255) {
						
						double mult = 255.0 / max2;
						
						r = (int) (mult * r);
						
						g = (int) (mult * g);
						
						b = (int) (mult * b);
						
					}
						
					pixel[0] = r;
					
					pixel[1] = g;
					
					pixel[2] = b;

				}
				
				displayProcessor.putPixel(x, y, pixel);
				
			}
			
		}
		
		displayProcessor.copyBits(annotationImage.getProcessor(), 0, 0, Blitter.COPY_TRANSPARENT);
		
	}


    /**
     * outputMode 0 writes video with audio, 2 writes video only, and any other value writes a
     * TIFF. The method returns without output when there is no image or stack, or when the dialog
     * is cancelled.
     */
    final void saveStack() {
        int audio_samplerate = 44100;
        if (stackImage == null)
            return;
        ImageStack stack = stackImage.getStack();
        if (stack == null)
            return;

        if (outputMode == 0 || outputMode == 2) {
            boolean includeAudio = (outputMode == 0);
            SaveDialog saveDialog = new SaveDialog("Save Video", "Video", ".mp4");
            if (saveDialog.getDirectory() == null || saveDialog.getFileName() == null)
                return;

            int totalNumSamples = slowMotionFactor * audioPos;
            byte[] ab=null;
            if (includeAudio) {
                //process audio
                AudioEnvelope audioEnvelope = new AudioEnvelope();
                audioEnvelope.load(audioOut, audioPos);

                // Two bytes are stored per 16-bit sample.
                ab = new byte[2 * totalNumSamples];
                for (int i = 0; i < totalNumSamples; i++) {
                    // The envelope position i / slowMotionFactor runs from 0 up to audioPos, so
                    // the stored audioPos values are stretched over slowMotionFactor times as
                    // many output samples.
                    int k = (int) (audioGain * audioEnvelope.sample(i * 1.0F / slowMotionFactor));
                    // Clamping before the cast to short keeps loud samples from wrapping to the
                    // opposite sign. The range is symmetric, so -32768 is never produced.
                    if (k > 32767)
                        k = 32767;
                    if (k < -32767)
                        k = -32767;

                    // 16-bit little-endian PCM
                    short w = (short) k;
                    ab[2 * i] = (byte) (w & 0xff);
                    ab[2 * i + 1] = (byte) (w >> 8);
                }
            }

            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(
                saveDialog.getDirectory() + saveDialog.getFileName(),
                        imageWidth, imageHeight, includeAudio ? 1 : 0);
            recorder.setInterleaved(true);
            
            if (includeAudio) {
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setAudioQuality(0.0);
                recorder.setAudioBitrate(192000);
                recorder.setSampleRate(audio_samplerate);
                recorder.setAudioChannels(1);
            } else {
                recorder.setAudioChannels(0);
            }
            
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFormat("mov"); 

            // total # samples per frame
            int samplesPerFrame = totalNumSamples / stack.getSize();  
            // The frame rate makes the video last as long as the audio. For example, 30 frames
            // over 44100 samples at 44100 Hz gives 30 frames per second.
            recorder.setFrameRate(1.0 * audio_samplerate * stack.getSize() / totalNumSamples);
            recorder.setVideoBitrate(512000);

            byte ab2[] = null;    
            if (includeAudio)
                ab2 = new byte[2 * samplesPerFrame];
            try {
                recorder.start();

                for (int i = 1; i <= stack.getSize(); i++) {
                    // process image
                    BufferedImage bi = stack.getProcessor(i).getBufferedImage();
                    org.bytedeco.javacv.Frame frame = frameConverter.getFrame(bi, 1.0, true);
                    frame.samples = null; // the converter reuses its Frame: no samples left from a save with audio

                    if (includeAudio) {
                        short[] s = new short[samplesPerFrame];
                        // Each frame takes the next 2 * samplesPerFrame bytes. i starts at 1
                        // because ImageStack slices are numbered from 1.
                        int ofs = (i-1)*2*samplesPerFrame;
                        for (int k = 0; k < 2*samplesPerFrame; k++)
                            ab2[k] = ab[ofs + k];
                        // Reading as LITTLE_ENDIAN matches the low-byte-first packing above. Any
                        // other byte order would scramble every sample.
                        ShortBuffer sb = ByteBuffer.wrap(ab2)
                                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        sb.get(s);
                        // mono
                        sb = ShortBuffer.wrap(s, 0, samplesPerFrame);
                        
                        frame.sampleRate = audio_samplerate;
                        frame.samples = new Buffer[] {sb};
                    }

                    recorder.record(frame, org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGRA);
                }

                recorder.stop();
            } catch (FrameRecorder.Exception e) {
                showError("Unable to save the video: " + e.getMessage());
                try {
                    recorder.release();
                } catch (FrameRecorder.Exception e2) {
                }
            }

        } else {
            if (stack != null && stackImage != null)
                new FileSaver(stackImage).saveAsTiff();
        }
    }

    void initMicPositions() {
        // NN must be at most 40, the number of positions in d.
        micPositionCount = activeChannels;
        // focusDelays gets one slot per entry of focusMics, independent of micPositionCount.
        focusDelays = new int[focusMics.length];
        micPositions = new double[micPositionCount][3];

        // array element positions (x, y, z)
        double[] d = new double[]{
                -2.165354331, -4.448818898, 0.0,
                0.433070866, -2.125984252, 0.0,
                0.708661417, -0.590551181, 0.0,
                2.283464567, -3.267716535, 0.0,
                1.417322835, -1.023622047, 0.0,
                4.448818898, -2.165354331, 0.0,
                2.125984252, 0.433070866, 0.0,
                0.590551181, 0.708661417, 0.0,
                3.267716535, 2.283464567, 0.0,
                1.023622047, 1.417322835, 0.0,
                2.165354331, 4.448818898, 0.0,
                -0.433070866, 2.125984252, 0.0,
                -0.708661417, 0.590551181, 0.0,
                -2.283464567, 3.267716535, 0.0,
                -1.417322835, 1.023622047, 0.0,
                -4.448818898, 2.165354331, 0.0,
                -2.125984252, -0.433070866, 0.0,
                -0.590551181, -0.708661417, 0.0,
                -3.267716535, -2.283464567, 0.0,
                -1.023622047, -1.417322835, 0.0,
                -5.31496063, -5.31496063, 0.0,
                -0.393700787, -3.267716535, 0.0,
                0.748031496, -1.220472441, 0.0,
                2.598425197, -5.511811024, 0.0,
                1.850393701, -1.88976378, 0.0,
                5.31496063, -5.31496063, 0.0,
                3.267716535, -0.393700787, 0.0,
                1.220472441, 0.748031496, 0.0,
                5.511811024, 2.598425197, 0.0,
                1.88976378, 1.850393701, 0.0,
                5.31496063, 5.31496063, 0.0,
                0.393700787, 3.267716535, 0.0,
                -0.748031496, 1.220472441, 0.0,
                -2.598425197, 5.511811024, 0.0,
                -1.850393701, 1.88976378, 0.0,
                -5.31496063, 5.31496063, 0.0,
                -3.267716535, 0.393700787, 0.0,
                -1.220472441, -0.748031496, 0.0,
                -5.511811024, -2.598425197, 0.0,
                -1.88976378, -1.850393701, 0.0
        };
        for (int n = 0; n < micPositionCount; n++) {
            // x and y are negated and z is copied, which turns the layout by 180 degrees about the
            // z axis.
            micPositions[n][0] = -d[3 * n];
            micPositions[n][1] = -d[3 * n + 1];
            micPositions[n][2] = d[3 * n + 2];
        }
    }

    /**
     * Computes the positions of the image grid points in the focal plane and marks which of them are valid.
     */
    void setupChannels() {
        activeChannels = matrixSize;
        initMicPositions();
        channelGains = new double[activeChannels];
        java.util.Arrays.fill(channelGains, 1.0);
        eigenOrder = new int[activeChannels];
        inverseEigenvalues = new double[activeChannels];
        sortScratch = new double[activeChannels];
    }

    public static void main(String[] args) {
        new BX().run();
    }

    void initGrid(int sourceWidth, int sourceHeight, int width, int height, double angleScale, double zoom) {
        // This shift applies to both axes and grows with width. For example, 320 columns give 0.5
        // * (5 - 1) = 2.0.
        double offset = 0.5 * (width / 64.0 - 1.0);
        // distance converted from meters to inches
        double distanceInches = baseDistance * 100.0 / 2.54;
        pixelAngle = angleScale * zoom * sourceWidth / width;
        // Dividing by 1000 treats pixelAngle as milliradians. pixelSize is the width of one grid
        // cell at the source distance.
        double pixelSize = distanceInches * Math.tan(pixelAngle / 1000.0);
        double offsetX = distanceInches * Math.tan(Math.PI * tiltX / 180.0);
        double offsetY = distanceInches * Math.tan(Math.PI * tiltY / 180.0);

        if (circular) {
            double radius = height / 2.0;
            if (width < height)
                radius = width / 2.0;
            // Points up to 3 pixels past the circle's edge stay valid. For a radius of 120 the
            // limit is 1.025.
            double limit = 1.0 + 3.0 / radius;
            for (int y = 0; y < height; y++) {
                double dy = y - offset - height / 2;
                for (int x = 0; x < width; x++) {
                    int index = x + y * width;
                    double dx = x - offset - width / 2;
                    double r = Math.sqrt(dx * dx + dy * dy);
                    double rho = r / radius;
                    if (rho >= limit) {
                        gridPointValid[index] = false;
                    } else {
                        double theta = -9.999999842920367E07;
                        // asin needs rho of at most 1, so points in the ring between 1 and limit
                        // keep the initial theta.
                        if (rho < 1.0)
                            theta = Math.asin(rho);
                        double px;
                        double py;
                        // theta is 0 only at the center, where r is 0 and dx / r would be
                        // undefined.
                        if (theta == 0.0) {
                            px = 0.0;
                            py = 0.0;
                        } else {
                            double tan = Math.tan(theta);
                            px = distanceInches * tan * dx / r;
                            py = distanceInches * tan * dy / r;
                        }
                        // mirror 0 leaves the grid as is, 1 flips x, 2 flips y and 3 flips both.
                        if (mirror > 1)
                            py *= -1.0;
                        double gy = py - offsetY;
                        if (mirror == 1 || mirror == 3)
                            px *= -1.0;
                        // x is negated after the offset is added, the same as in the rectangular
                        // branch below.
                        gridPoints[index][0] = -(px + offsetX);
                        gridPoints[index][1] = gy;
                        gridPoints[index][2] = distanceInches;
                        gridPointValid[index] = true;
                    }
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                double py = pixelSize * (y - offset - height / 2);
                if (mirror > 1)
                    py *= -1.0;
                double gy = py - offsetY;
                for (int x = 0; x < width; x++) {
                    double px = pixelSize * (x - offset - width / 2);
                    if (mirror == 1 || mirror == 3)
                        px *= -1.0;
                    double gx = px + offsetX;
                    int index = x + y * width;
                    gridPoints[index][0] = -gx;
                    gridPoints[index][1] = gy;
                    gridPoints[index][2] = distanceInches;
                    gridPointValid[index] = true;
                }
            }
        }
    }

    /**
     * Never returns null or an empty array. It falls back to the image ROI when that is enabled,
     * and then to a full-frame ROI. roiGroupActive ends up false whenever the group is not used,
     * including when the group returns null.
     */
    final Roi[] getActiveRois() {
        Roi[] rois = null;
        if (roiGroup != null && useRoiGroup) {
            rois = roiGroup.getRois();
            roiGroupActive = true;
        }
        if (rois == null) {
            roiGroupActive = false;
            Roi roi = null;
            if (displayImage != null && clipToRoi)
                roi = displayImage.getRoi();
            if (roi == null)
                roi = new Roi(0, 0, imageWidth, imageHeight);
            rois = new Roi[1];
            rois[0] = roi;
        }
        return rois;
    }

    /**
     * Returns null unless secondary ROIs are switched on and a group exists.
     */
    private Roi[] getSecondaryRois() {
        Roi[] rois = null;
        if (inputWindow != null && useSecondaryRois)
            rois = inputWindow.getRois();
        return rois;
    }

    /**
     * Maps each grid cell to the index of the last ROI containing it, or -1.
     */
    private int[] roiIndexMap(Roi[] rois) {
        // Null ROIs give a null map, not a map of all -1.
        if (rois == null)
            return null;
        int[] map = new int[gridWidth * gridHeight];
        int count = rois.length;
        // Each cell is tested at its top-left image pixel. A 640 by 480 image over a 320 by 240
        // grid gives a step of 2.
        int stepX = imageWidth / gridWidth;
        int stepY = imageHeight / gridHeight;
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                map[x + gridWidth * y] = -1;
                int px = stepX * x;
                int py = stepY * y;
                for (int n = 0; n < count; n++) {
                    if (rois[n].contains(px, py))
                        map[x + gridWidth * y] = n;
                }
            }
        }
        return map;
    }

    /**
     * Computes normalized steering vectors from every valid grid point to the array elements,
     * taking the flow (Mach) vector into account.
     */
    private void updateSteering(double freq, double[][] points, double[][] mics, Zmat[] steering) {
        // speed of sound from the temperature in degrees Celsius, in inches per second
        double waveNumber = 2.0 * Math.PI * freq / (Math.sqrt(2405.2 * (459.7 + (9.0 * ambientTemp / 5.0 + 32.0))) * 12.0);
        int pointTotal = points.length;
        int micTotal = mics.length;
        // Every matrix is assumed to share the base index of steering[0]. Each vector fills column
        // bx, rows bx to bx + micTotal - 1.
        int bx = steering[0].bx;
        Z z = new Z();
        Z zero = new Z();
        try {
            // computeShading must run before the loop because it refreshes micWeights for the
            // current frequency and resets wavenumberScale, and both are read below.
            computeShading();
            double mach2 = machX * machX + machY * machY + machZ * machZ;
            // A Mach magnitude near or above 1 makes beta2 zero or negative, so the path formula
            // below would divide by zero or take the root of a negative number. The flow fields
            // themselves are reset, so the change lasts beyond this call.
            if (mach2 > 0.999) {
                machX = 0.0;
                machY = 0.0;
                machZ = 0.0;
                mach2 = 0.0;
            }
            double beta2 = 1.0 - mach2;
            for (int i = 0; i < pointTotal; i++) {
                if (gridPointValid[i]) {
                    for (int m = 0; m < micTotal; m++) {
                        double dx = mics[m][0] - points[i][0];
                        double dy = mics[m][1] - points[i][1];
                        double dz = mics[m][2] - points[i][2];
                        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        double machDot = machX * dx + machY * dy + machZ * dz;
                        double cosine = 0.0;
                        if (dist > 0.0)
                            cosine = machDot / dist;
                        // This is the convected propagation distance. With no flow, beta2 is 1 and
                        // cosine is 0, so path equals dist.
                        double path = dist * (Math.sqrt(beta2 + cosine * cosine) - cosine) / beta2;
                        if (path == 0.0)
                            path = 0.0001;
                        // At 25 °C the speed term is sqrt(2405.2 * 536.7) ≈ 1136 ft/s, or about
                        // 13634 in/s, so 4000 Hz gives a waveNumber near 1.84 per inch.
                        double phase = wavenumberScale * waveNumber * path;
                        z.re = micWeights[m] * Math.cos(phase);
                        z.im = micWeights[m] * Math.sin(phase);
                        steering[i].put(bx + m, bx, z);
                    }
                    // The raw re and im arrays are indexed from 0 whatever the base index, so row
                    // m and column 0 match element (bx + m, bx) written above.
                    double[][] re = steering[i].re;
                    double[][] im = steering[i].im;
                    double sum = 0.0;
                    for (int m = 0; m < micTotal; m++)
                        sum += re[m][0] * re[m][0] + im[m][0] * im[m][0];
                    double norm = Math.sqrt(sum);
                    // Every valid steering vector is scaled to unit norm. A zero vector is left
                    // unscaled.
                    if (norm != 0.0)
                        steering[i].put(bx, bx + micTotal - 1, bx, bx, Times.o(new Z(1.0 / norm, 0.0), steering[i]));
                } else {
                    // Invalid grid points get all-zero vectors, so they contribute nothing.
                    for (int m = 0; m < micTotal; m++)
                        steering[i].put(bx + m, bx, zero);
                }
            }
        } catch (JampackException e) {
            System.out.println(e);
        }
    }

    /**
     * Computes the radial shading weights of the array elements, depending on the frequency.
     */
    private void computeShading() {
        // The array is created only once, so its length stays the micPositionCount of the first call.
        if (micWeights == null)
            micWeights = new double[micPositionCount];
        double lowFrequency = 500.0;
        double highFrequency = 10000.0;
        double lowWeight = 0.1;
        double highWeight = 1.0;
        double innerWeight;
        if (frequency < lowFrequency) {
            innerWeight = lowWeight;
        } else if (frequency > highFrequency) {
            innerWeight = highWeight;
        } else {
            // The inner weight rises linearly from 0.1 at 500 Hz to 1.0 at 10 kHz. At 5250 Hz it
            // is 0.55.
            innerWeight = lowWeight * (highFrequency - frequency) / (highFrequency - lowFrequency)
                    + highWeight * (frequency - lowFrequency) / (highFrequency - lowFrequency);
        }
        double outerWeight = 1.0;
        double maxRadius2 = 0.0;
        for (int n = 0; n < micPositionCount; n++) {
            double radius2 = micPositions[n][0] * micPositions[n][0] + micPositions[n][1] * micPositions[n][1];
            if (radius2 > maxRadius2)
                maxRadius2 = radius2;
        }
        for (int n = 0; n < micPositionCount; n++) {
            double r = Math.sqrt((micPositions[n][0] * micPositions[n][0] + micPositions[n][1] * micPositions[n][1]) / maxRadius2);
            // Weight grows linearly with radius, from innerWeight at the center to outerWeight at
            // the outermost element, so low frequencies lean on the outer elements.
            micWeights[n] = innerWeight * (1.0 - r) + outerWeight * r;
        }
        double sum = 0.0;
        for (int n = 0; n < micPositionCount; n++)
            sum += micWeights[n];
        // The scale factor is sqrt(micPositionCount / sum). When all weights are 1 it is 1 and nothing
        // changes.
        double scale = Math.sqrt(micPositionCount / sum);
        for (int n = 0; n < micPositionCount; n++)
            micWeights[n] *= scale;
        wavenumberScale = 1.0;
    }

    /**
     * Derives the scale, the FFT bin and the band limits from frequency. sampleRate, fftSize and
     * spectrumLength must be set first.
     */
    final void updateFrequency() {
        // frequencyScale is frequency in units of 10 kHz, clamped to 0.1..30. Anything under 1 kHz
        // therefore shows as 0.1, and 4000 Hz gives 0.4.
        frequencyScale = (float) (frequency / 10000.0);
        if (frequencyScale > 30.0F)
            frequencyScale = 30.0F;
        if (frequencyScale < 0.1)
            frequencyScale = 0.1F;
        displayChanged = true;
        steeringChanged = true;
        // The bin is truncated to a whole number. For example, 4000 Hz with fftSize 1024 at 44100
        // Hz gives 92.88, so bin 92.
        int bin = (int) (frequency * fftSize / sampleRate);
        settings.put("optinav.frequency", frequency);
        // half band width in octaves
        double halfBand = 0.041666666666666664;
        // By default the band spans 1/12 octave. bandMode 2 widens it to a third of an octave, and
        // modes 0 and 3 collapse it to a single frequency.
        if (bandMode == 2)
            halfBand = 0.16666666666666666;
        if (bandMode == 0 || bandMode == 3)
            halfBand = 0.0;
        // The factor is 2^(1/24) ≈ 1.0293, so 4000 Hz spans about 3886 to 4117 Hz.
        double factor = Math.pow(2.0, halfBand);
        double lowFrequency = frequency / factor;
        double highFrequency = frequency * factor;
        double lowBin = lowFrequency * fftSize / sampleRate;
        double highBin = highFrequency * fftSize / sampleRate;
        double bandWidth = highBin - lowBin;
        if (halfBand == 0.0)
            bandWidth = 1.0;
        int first = (int) lowBin;
        int last = (int) highBin;
        if (first < 0)
            first = 0;
        if (last < 0)
            last = 0;
        if (first > spectrumLength - 1)
            first = spectrumLength - 1;
        if (last > spectrumLength - 1)
            last = spectrumLength - 1;
        if (bin < 0)
            bin = 0;
        if (bin > spectrumLength - 1)
            bin = spectrumLength - 1;
        frequencyBin = bin;
        if (frequencyScrollbar != null)
            frequencyScrollbar.setValue(frequencyBin);
        binRange[0] = first;
        binRange[1] = last;
        // bandWeight is the fractional band width in bins divided by the number of whole bins
        // summed. A single-frequency band gets 1 / (last - first + 1), which is 1 when both limits
        // fall in one bin.
        bandWeight = bandWidth / (last - first + 1);
        Math.log(sampleRate / 50.0);
        Math.log(sampleRate / 8.0);
        Math.log(frequency);
        // pendingUpdate is cleared last, after every derived field has been written.
        pendingUpdate = false;
    }

    /**
     * Converts a polar angle and an azimuth, both in degrees, to image pixel coordinates.
     */
    private double[] projectPoint(double theta, double phi) {
        // The shorter image side is the diameter, so theta 90 lands on the edge of the inscribed
        // circle. With 640 by 480, theta 90 and phi 0 give (560, 240).
        int size = imageHeight;
        if (imageWidth < imageHeight)
            size = imageWidth;
        double thetaRad = Math.PI * theta / 180.0;
        double phiRad = Math.PI * phi / 180.0;
        double sin = Math.sin(thetaRad);
        double x = sin * Math.cos(phiRad);
        double y = sin * Math.sin(phiRad);
        double px = x * size / 2.0 + imageWidth / 2;
        double py = y * size / 2.0 + imageHeight / 2;
        return new double[]{px, py};
    }

    /**
     * Draws the circle of constant polar angle (in degrees).
     */
    void drawAngleCircle(double theta, ImageProcessor processor) {
        // The circle is drawn in 720 steps of 0.5 degrees. The last point, at 360, returns to the
        // start and closes the circle.
        int steps = 720;
        double step = 360.0 / steps;
        double[] start = projectPoint(theta, 0.0);
        if (start != null)
            processor.moveTo((int) start[0], (int) start[1]);
        for (int n = 1; n <= steps; n++) {
            double[] point = projectPoint(theta, n * step);
            if (point != null)
                processor.lineTo((int) point[0], (int) point[1]);
        }
    }


    // Applies the current language to labels and the resolution choices
    private void translateLabels()
    {
        peakLabel = translator.translate("Peak");
        dbLabel = translator.translate("dB");
        resolutionNames =
            new String[] { translator.translate("low"),
                    translator.translate("normal"),
                    translator.translate("high"),
                    translator.translate("very high") };
        if (null != resolutionCombo)
        {
            resolutionCombo.removeAllItems();
            for (int i = 0; i < resolutionNames.length; i++)
            {
                resolutionCombo.addItem(resolutionNames[i]);
            }
            // removeAllItems drops the selection, so it is restored from binning. resolutionNames is
            // ordered to match binning 0 to 3.
            resolutionCombo.setSelectedItem(resolutionNames[binning]);
        }
    }

    // Changes the beamforming grid size and reallocates the buffers
    void setResolution(int choice, boolean updateCombo)
    {
        // While both acquisition flags are set and the data is not offline, the grid is capped at
        // choice 2 (160 x 120). The combo is forced to update so it shows the capped value instead
        // of the requested one.
        if (!fileMode && acquiring2 && acquiring && choice > 2)
        {
            choice = 2;
            updateCombo = true;
        }
        // Grid size and every per-point buffer are swapped under this lock. updateFrequencyFromRpm takes
        // the same lock around updateSteering, so steering never sees buffers of mixed sizes.
        synchronized (gridLock)
        {
            binning = choice;
            if (updateCombo && null != resolutionCombo)
            {
                resolutionCombo.setSelectedItem(resolutionNames[binning]);
            }
            finished = false;
            // Choices 0, 1 and 2 give 32 x 24, 64 x 48 and 160 x 120. Any other value gives 320 x
            // 240.
            if (binning == 0)
            {
                gridWidth = 32;
                gridHeight = 24;
            }
            else if (binning == 1)
            {
                gridWidth = 64;
                gridHeight = 48;
            }
            else if (binning == 2)
            {
                gridWidth = 160;
                gridHeight = 120;
            }
            else
            {
                gridWidth = 320;
                gridHeight = 240;
            }
            // For example, choice 1 gives 64 * 48 = 3072 grid points. Each point gets its own
            // steering column and conjugate row below.
            gridSize = gridWidth * gridHeight;
            gridPoints = new double[gridWidth * gridHeight][3];
            gridPointValid = new boolean[gridWidth * gridHeight];
            initGrid(imageWidth, imageHeight, gridWidth, gridHeight, fieldAngle, scaleFactor);
            updateFrequency();
            try
            {
                // steeringVectors and normalizedSteering hold one channels x 1 column per grid point,
                // and conjugateSteering holds one 1 x
                // channels row. At 320 x 240 that is 76800 of each, which is why allocation
                // failure is caught here.
                steeringVectors = new Zmat[gridSize];
                normalizedSteering = new Zmat[gridSize];
                conjugateSteering = new Zmat[gridSize];
                channelActive = new boolean[activeChannels];
                channelWeights = new double[activeChannels];
                for (int i = 0; i < gridSize; i++)
                {
                    steeringVectors[i] = new Zmat(activeChannels, 1);
                    normalizedSteering[i] = new Zmat(activeChannels, 1);
                    conjugateSteering[i] = new Zmat(1, activeChannels);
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
            updateSteering(frequency, gridPoints, micPositions, steeringVectors);
            powerMap = new float[gridWidth * gridHeight];
            BW = new boolean[gridWidth * gridHeight];
            powerMapProcessor = new FloatProcessor(gridWidth, gridHeight, powerMap, colorModel);
            // These work arrays are one eighth of the grid, e.g. 320 * 240 / 8 = 9600 entries.
            dArray2 = new double[gridWidth * gridHeight / 8];
            dArray3 = new double[gridWidth * gridHeight / 8];
            finished = true;
        }
        redrawPending = true;
        // The stored choice is the one after capping, not the one requested.
        settings.put("optinav.resolutionChoice", binning);
    }

    void saveOrToggleLog()
    {
        // A logChoice of 0 makes this a PNG snapshot named by the date format inside folder.
        // Any other value toggles binary logging.
        if (logChoice == 0)
        {
            if (null != displayImage)
            {
                FileSaver fs = new FileSaver(displayImage);
                String pngFileName =
                    dateFormat.format(Long.valueOf(System.currentTimeMillis())) +
                        ".png";
                // The path is joined with a backslash, not the platform separator.
                String prefix = folder + "\\";
                fs.saveAsPng(prefix + pngFileName);
            }
        }
        else
        // Log .bin
        {
            // finished stays false while the log stream is opened or closed.
            finished = false;
            if (logActive)
            {
                logButton.setLabel(translator.translate("Log .bin data"));
                logActive = false;
                try
                {
                    logStream.flush();
                    logStream.close();
                    logStream = null;
                }
                catch (IOException e)
                {
                }
            }
            else
            // Start logging
            {
                // openOutputFile may leave logStream null, in which case logging stays off and the
                // button label is unchanged.
                openOutputFile();
                if (null != logStream)
                {
                    // Starting a log clears waitForBF, saves that setting, and restarts the record
                    // count.
                    waitForBF = false;
                    settings.put("optinav.waitForBF", waitForBF);
                    logActive = true;
                    framesLogged = 0;
                    logButton.setLabel(translator.translate("Stop log"));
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
        GenericDialog gd = new GenericDialog(translator.translate("Error"), null);
        gd.setFont(dialogFont);
        gd.addMessage(message);
        gd.showDialog();
    }

    // Builds the selected color map and applies it to the images
    void applyColorMap()
    {
        IndexColorModel cmdl = new LutBuilder(this).build(lutNames[lutIndex]);
        colorModel = cmdl;
        if (null != powerMapProcessor)
        {
            powerMapProcessor.setColorModel(cmdl);
        }
        if (null != spectrogramDbProcessor)
        {
            spectrogramDbProcessor.setColorModel(cmdl);
        }
    }

    // Halves the FFT size until the frame rate is reached
    int reduceToFrameRate(int nF2)
    {
        int nF3 = nF2;
        // The FFT size is halved until sampleRate / nF3 reaches framesPerSecond. For example,
        // sampleRate = 48000, framesPerSecond = 10 and nF3 = 8192 give 5.86 frames/s, then 4096
        // gives 11.7, so 4096 is returned. When framesPerSecond is 0 or less the input is returned
        // unchanged.
        while (sampleRate * 1d / nF3 < framesPerSecond)
        {
            nF3 /= 2;
        }
        return nF3;
    }

    // Appends a line to the log window
    void appendLog(String str)
    {
        if (null != connectionLogWindow)
        {
            connectionLogWindow.append(str + "\n");
            connectionLogWindow.show();
        }
    }

    // Loads the saved settings
    void loadSettings()
    {
        baseDistance = settings.getDouble("optinav.z_m", 2);
        bStopped = false;
        frequency = settings.getDouble("optinav.frequency", 4000);
        // Settings saved with a version number below 3.041 ignore the stored frame count and use
        // 30.
        if (settings.getDouble("optinav.version", 0) < 3.041)
        {
            selectedMic = 30;
        }
        else
        {
            selectedMic = (int) settings.getDouble("optinav.iMic", 30);
        }
        engineRpm =
            (float) settings.getDouble("optinav.rpm", 1000);
        // This needs frequencies and engineOrders to hold at least spectrumLength entries. Each bin
        // is expressed in engine orders, f / (rpm / 60). For example, 1000 RPM is 16.67 Hz per order, so 4000 Hz becomes
        // order 240.
        for (int i = 0; i < spectrumLength; i++)
        {
            engineOrders[i] = frequencies[i] / (engineRpm / 60);
        }
        // currentOrder is the selected frequency in engine orders, found by the same conversion.
        currentOrder = frequency / (engineRpm / 60);
        defaultMax = settings.getDouble("optinav.topLevel", 100);
        bottomLevel = settings.getDouble("optinav.bottomLevel", 0);
        dynamicRange = settings.getDouble("optinav.dynamicRangeBF", 10);
        saturationLevel = settings.getDouble("optinav.saturation", 40);
        activeFocus = settings.getBoolean("optinav.activeFocusing", false);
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
                saveButton.setLabel(translator.translate("Save") + " .mp4");
            }
            else
            {
                saveButton.setLabel(translator.translate("Save") + " .tif");
            }
        }
        functionalBeamforming = settings.getBoolean("optinav.useFB", true);
        clipToRoi = settings.getBoolean("optinav.limitToRoi", false);
        maxSpectFreq = settings.getDouble("optinav.maxSpectFreq", 25);
        framesPerSecond = settings.getDouble("optinav.framesPerSecond", 10);
        fileMode = settings.getBoolean("optinav.offline", false);
        // The stored value is truncated to whole seconds.
        secondsPerRing =
            (int) settings.getDouble("optinav.secondsPerRing", 30);
        decayTime = settings.getDouble("optinav.decayTime", 0.1);
        if (null != decayTimeBox)
        {
            decayTimeBox.setText(IJ.d2s(decayTime, 3));
        }

        tiltX = settings.getDouble("optinav.panCam_deg", 0);
        tiltY = settings.getDouble("optinav.tiltCam_deg", 0);
        fieldAngle = settings.getDouble("optinav.resolution", 2);
        bStopped = false;
        scaleFactor = settings.getDouble("optinav.magImage", 1);
        distortion = settings.getDouble("optinav.undistort", 0);
        circular = settings.getBoolean("optinav.showHemiGrid", false);
        cameraChoice =
            (int) settings.getDouble("optinav.cameraChoice", 0);
        reticleVisible = settings.getBoolean("optinav.showReticle", true);

        ambientTemp = settings.getDouble("optinav.tempC", 25);
        machX = settings.getDouble("optinav.machX", 0.0);
        machY = settings.getDouble("optinav.machY", 0.0);
        machZ = settings.getDouble("optinav.machZ", 0.0);
        slowMotionFactor = (int) settings.getDouble("optinav.sloMo", 1);
        peakListEnabled = settings.getBoolean("optinav.showResults", true);
        showDate = settings.getBoolean("optinav.showDate", true);
        showElapsed = settings.getBoolean("optinav.showTime", true);
        showPeakLevel = settings.getBoolean("optinav.showPeak", true);
        aWeight = settings.getBoolean("optinav.aWeight", false);

        triggerEnabled = false;
        freqTrigger = (float) settings.getDouble("optinav.freqTrigger", 4);
        triggerLevelDb =
            (float) settings.getDouble("optinav.triggerLevel", -100);
        triggerHoldFrames =
            (int) settings.getDouble("optinav.nFramesTrigger", 10);
        preTriggerFrames =
            (int) settings.getDouble("optinav.nFramesPreTrigger", 2);
        awaitingTrigger = false;
        settingsLoaded = true;
        waitForBF = settings.getBoolean("optinav.waitForBF", false);
        autoScale = settings.getBoolean("optinav.autoScale", true);
        useRoiGroup = false;
        frozen = false;

        orientation = (int)
            settings.getDouble("optinav.orientationIndex", 0);

        displayMagnification = settings.getDouble("optinav.magDisplay", 1);
        dialogMagnification = settings.getDouble("optinav.magDialog", 2);
        // Dialog fonts scale from 12 points, e.g. dialogMagnification = 2 gives 24 points.
        dialogFont = new Font("SansSerif", Font.BOLD, (int) (12 * dialogMagnification));
        labelFont =
            new Font("Monospaced", Font.PLAIN, (int) (12 * dialogMagnification));

        plotMaxFreqKhz = settings.getDouble("optinav.maxSpectFreqkHz", 25);
        sweepStartFreq = settings.getDouble("optinav.fSweep1", 1000);
        sweepEndFreq = settings.getDouble("optinav.fSweep2", 10000);

        showMic = settings.getBoolean("optinav.plotSingle", true);
        showPeak = settings.getBoolean("optinav.plotPeak", true);
        plotIntegral = settings.getBoolean("optinav.plotIntegral", true);
        bPlotFiltered = settings.getBoolean("optinav.plotFiltered", true);
        sweepFrameCount = (int) settings.getDouble("optinav.numTimeFrames", 1);
        // At least one time frame is always kept.
        if (sweepFrameCount < 1)
        {
            sweepFrameCount = 1;
        }
        bResetPeakList = settings.getBoolean("optinav.resetPeakList", true);
        setSpecialFunction(settings.getString("optinav.specialFunctionString", "None").trim());
        redThreshold = settings.getDouble("optinav.redThreshold", 100);
        greenThreshold = settings.getDouble("optinav.greenThreshold", 0);
        integralThreshold = settings.getBoolean("optinav.integralThreshold", true);
        droneMinFreqKhz = settings.getDouble("optinav.droneMinFreqK", 16);
        droneMaxFreqKhz = settings.getDouble("optinav.droneMaxFreqK", 22);
        droneWindowSize = (int) settings.getDouble("optinav.droneWindowLength", 7);
        droneToneCount = (int) settings.getDouble("optinav.droneNumTone", 3);
        droneMinExceedDb = settings.getDouble("optinav.droneMinExceedDB", 4);

        folder = settings.getString("optinav.logDirectory", "");
        logChoice = (int) settings.getDouble("optinav.rightClickChoice", 0);
        maxLogTime = settings.getDouble("optinav.maxLogTime", 60);
        roiScaleMode = 0;
        fftSize = (int) settings.getDouble("optinav.tl", 1024);
        binning = (int) settings.getDouble("optinav.resolutionChoice", 1);
        bandMode = (int) settings.getDouble("optinav.bandwidthChoice", 1);
        // Frequency-domain beamforming is on only when the bandwidth choice is 3.
        fdbfActive = (3 == bandMode);
        // The gain is truncated to whole dB. With dbScale = 10 / lnTen, exp(dBgain / (2 dbScale))
        // equals exp(dBgain * lnTen / 20).
        dBgain = (int) settings.getDouble("optinav.dBgain", 0);
        audioGain = Math.exp(dBgain / (2.0f * dbScale));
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
        settings.put("optinav.lutChoice", idx);

    }

    // Recomputes the frequency from the RPM and recomputes the steering when it changed
    void updateFrequencyFromRpm()
    {
        // The target frequency is RPM / 60 * currentOrder, e.g. 1000 RPM and order 240 give 4000 Hz. A
        // negative result is raised to the first bin, and anything above the last bin is lowered
        // to it.
        double fp = engineRpm / 60 * currentOrder;
        if (fp < 0)
        {
            fp = frequencies[0];
        }
        if (fp > frequencies[spectrumLength - 1])
        {
            fp = frequencies[spectrumLength - 1];
        }
        // A change of one bin width or less is ignored, which avoids clearing the covariance and
        // recomputing steering for no visible change.
        if (Math.abs(fp - frequency) > binWidth)
        {
            frequency = fp;
            updateFrequency();
            clearCovariance();
            // The index is updated here only when the second acquisition flag is off.
            if (!acquiring2)
            {
                updateIndex();
            }
            drawOverlay();
            finished = false;
            // Steering is rebuilt under the same lock setResolution uses, so the grid cannot
            // change size while this runs.
            synchronized (gridLock)
            {
                updateSteering(frequency, gridPoints, micPositions, steeringVectors);
            }
            finished = true;
            redrawPending = true;
        }
    }

    void openPeakList()
    {
        // The header columns depend on the mode. Stoplight mode adds a stoplight column, an open
        // partition dialog lists one column per ROI, and otherwise the peak position is listed.
        peakListChanged = false;
        String labels =
            translator.translate("Time_s") + "\t" + translator.translate("Freq");
        if (fdbfActive)
        {
            // With frequency-domain beamforming on, RPM and engine-order columns follow the
            // frequency column.
            labels +=
                "\t" + translator.translate("RPM") + "\t" +
                    translator.translate("Engine Order");
        }
        if (stoplightMode)
        {
            consoleWindow =
                new ConsoleWindow(this, "Peak list", labels + "\t" +
                    translator.translate("Peak") + translator.translate(" ") +
                    translator.translate("dB") + "\tStoplight\t" +
                    translator.translate("Single Mic dB") + "\t" +
                    translator.translate("Theta") + "\t" +
                    translator.translate("Phi") + "\tx_m\ty_m\tz_m\t" +
                    translator.translate("Date_Time") + "\n", "", consoleWidth, peakWindowHeight);
        }
        else if (useRoiGroup && null != roiGroup)
        {
            String roiHeadings = labels + "\t" + translator.translate("Single Mic dB");
            for (int i = 0; i < roiCount; i++)
            {
                String name = null;
                if (roiGroup.hasLabels())
                {
                    name = roiGroup.labelAt(i);
                }
                if (name != null)
                {
                    roiHeadings += "\t" + name;
                }
                else
                {
                    // An ROI without a label is named by its 1-based position, e.g. the first
                    // becomes roi_1.
                    roiHeadings += "\troi_" + (i + 1);
                }
            }
            labels = (roiHeadings + "\tDate_Time") + "\n";
            consoleWindow =
                new ConsoleWindow(this, translator
                    .translate("Partition Results"), labels, "", consoleWidth,
                    peakWindowHeight);
        }
        else
        // Time, frequency, peak, and x, y, z
        {
            consoleWindow =
                new ConsoleWindow(this, translator.translate("Peak list"),
                    labels + "\t" + translator.translate("Peak") +
                        translator.translate(" ") + translator.translate("dB") +
                        "\t" + translator.translate("Single Mic dB") + "\t" +
                        translator.translate("Theta") + "\t" +
                        translator.translate("Phi") + "\tx_m\ty_m\tz_m\t" +
                        translator.translate("Date_Time") + "\n", "", consoleWidth,
                    peakWindowHeight);
        }
        consoleWindow.setLocation(consoleX, consoleY);
    }


	/**
	 * Writes one line of results to the console window
	 */
	void appendPeakListLine()
	{
		// When the number of logged regions changes, or peakListChanged is set, the console is
		// cleared and the column heads are rewritten, so heads and data columns stay in step.
		if (peakListEnabled && (lastRoiCount != roiCount || peakListChanged))
		{
			if (consoleWindow != null)
				consoleWindow.clear();
			openPeakList();
			lastRoiCount = roiCount;
		}

		// This reads as (!peakListEnabled && !droneMode) || useRoiGroup. The inner branch writes only when
		// peakListEnabled is set, so with peakListEnabled clear nothing is appended.
		if (!peakListEnabled && !droneMode || useRoiGroup)
		{
			// One column per region of interest
			if (peakListEnabled && roiCount > 0)
			{
				String time2 = dateFormat.format(new Date(currentTime));
				String txt2 = IJ.d2s((currentTime - startTime) / 1000.0d, 3);
				txt2 += "\t" + IJ.d2s(frequency, 1);
				if (fdbfActive)
					txt2 += "\t" + IJ.d2s(engineRpm, 1) + "\t" + IJ.d2s(frequency / (engineRpm / 60.0f), 2);
				txt2 += "\t" + IJ.d2s(singleMicDb, 2);
				for (int i = 0; i < roiCount; i++)
				{
					// dbScale is 10/ln 10, so this is 10*log10(power); a power of 1e6 gives 60 dB.
					// The 1e-99 term keeps log finite when power is zero.
					double dB = dbScale * Math.log(roiPower[i] + 1.0e-99);
					// Levels below displayMinDb are logged as -99.
					if (dB < displayMinDb)
						dB = -99;
					txt2 += "\t" + IJ.d2s(dB, 2);
				}
				txt2 += "\t" + time2;

				this.consoleWindow.append(txt2 + "\n");
				if (!consoleWindow.isVisible())
				{
					if (consoleWidth != 0)
						consoleWindow.setLocation(consoleX, consoleY);
					consoleWindow.show();
				}
			}
		}
		else
		{
			// maxIndex is row-major. With gridWidth 320, index 1000 is column 40, row 3.
			int gridHoriz = maxIndex % gridWidth;
			int gridVert = maxIndex / gridWidth;

			// Position of the selected grid point on the source plane, with its elevation and azimuth
			double x = 0;
			double y = 0;
			double angle = 0;
			double elevation = 0;

			if (circular)
			{ // radial display
				double radius;
				radius = gridHeight / 2.0;
				if (gridWidth < gridHeight)
					radius = gridWidth / 2.0;

				// Points up to 3 grid units beyond the disc radius still count as on it. Radius
				// 120 gives edge 1.025.
				double edge = 1 + 3.0 / radius;
				double horiz = gridHoriz - gridWidth / 2;
				double vertOffset = gridVert - gridHeight / 2;
				double offAxis = Math.sqrt(horiz * horiz + vertOffset * vertOffset);
				double relative = offAxis / radius;
				if (relative <= edge)
				{
					// asin is undefined for relative between 1 and edge, so those points get this
					// fixed value instead.
					double temp = -9.999999842920367E07;
					if (relative < 1)
						temp = Math.asin(relative);
					elevation = temp;

					// At the centre offAxis is zero, so the divisions below are skipped and x, y
					// and angle stay 0.
					if (elevation == 0)
					{
						x = 0;
						y = 0;
					}
					else
					{
						// relative is the sine of elevation, so tan(elevation) times baseDistance
						// is the distance along the plane from the axis.
						double tanElevation = Math.tan(elevation);
						x = baseDistance * tanElevation * horiz / offAxis;
						// y is negated because image rows increase downward.
						y = -baseDistance * tanElevation * vertOffset / offAxis;
						elevation = elevation * (180.0 / Math.PI);

						// The azimuth runs clockwise from +y: a point on +y gives 0 and a point on
						// +x gives 90.
						angle = 90 - Math.atan2(y, x) * 180.0 / Math.PI;
					}
				}
			}
			else
			{
				// pixelAngle/1000 is used as an angle in radians per grid step. With pixelAngle 5
				// and baseDistance 3, one step is about 0.015 along the plane.
				double scale2 = baseDistance * Math.tan(pixelAngle / 1000.0);
				// Tilts shift the grid centre on the plane by baseDistance times the tangent of
				// the tilt.
				double slantX = baseDistance * Math.tan(Math.PI * tiltX / 180.0);
				double slantY = baseDistance * Math.tan(Math.PI * tiltY / 180.0);
				y = -(scale2 * (gridVert - gridHeight / 2) - slantY);
				x = scale2 * (gridHoriz - gridWidth / 2) + slantX;
				// Elevation is measured from the array axis: the in-plane offset over the slant
				// range r.
				double r = Math.sqrt(x * x + y * y + baseDistance * baseDistance);
				double sine = Math.sqrt(x * x + y * y) / r;
				elevation = 180.0 / Math.PI * Math.asin(sine);

				// Azimuth angle
				angle = 90 - Math.atan2(y, x) * 180.0 / Math.PI;
			}

			// Put angle in range 0 to 360
			if (angle < 0)
				angle = angle + 360;

			String time = this.dateFormat.format(new Date(this.currentTime));
			String txt = IJ.d2s((this.currentTime - this.startTime) / 1000.0d, 3);
			String peakLine = null;
			peakLine = txt + "\t" + IJ.d2s(frequency, 1);
			if (fdbfActive)
			{
				peakLine += "\t" + IJ.d2s(engineRpm, 1) + "\t" + IJ.d2s(frequency / (engineRpm / 60.0f), 2);
			}
			if (stoplightMode)
			{
				// Any alarmLevel other than 1 or 2, including the initial 0, reports red.
				String zone = "red";
				if (alarmLevel == 1)
					zone = "yellow";
				else if (alarmLevel == 2)
					zone = "green";
				peakLine += "\t" + IJ.d2s(levelDb, 2) + "\t" + zone + "\t" + IJ.d2s(singleMicDb, 2) + "\t" + IJ.d2s(elevation, 1) + "\t" + IJ.d2s(angle, 1) + "\t"
						+ IJ.d2s(x, 3) + "\t" + IJ.d2s(y, 3) + "\t" + IJ.d2s(baseDistance, 3) + "\t" + time;
			}
			else
				peakLine += "\t" + IJ.d2s(levelDb, 2) + "\t" + IJ.d2s(singleMicDb, 2) + "\t" + IJ.d2s(elevation, 1) + "\t" + IJ.d2s(angle, 1) + "\t" + IJ.d2s(x, 3)
						+ "\t" + IJ.d2s(y, 3) + "\t" + IJ.d2s(baseDistance, 3) + "\t" + time;
			if (peakListEnabled)
			{
				this.consoleWindow.append(peakLine + "\n");
				// Reopen the text window if it was closed
				if (!this.consoleWindow.isVisible())
				{
					if (consoleWidth != 0)
						consoleWindow.setLocation(consoleX, consoleY);
					this.consoleWindow.show();
				}
			}
		}
	}

	/**
	 * Check that user has obtained a valid key for the array serial number
	 * 
	 * @param arrayID serial number being validated
	 * 
	 * @return confirmation result, true meaning valid
	 */
	private boolean checkLicense(String arrayID)
	{
		String salt = "LICENSE_SALT_PLACEHOLDER";
		char[] hexChars = "0123456789ABCDEF".toCharArray();
		// The expected key is the first keyLength hex digits of SHA-1 over arrayID plus the salt,
		// compared without case.
		String expect = hashPrefix(arrayID + salt, hexChars, keyLength);
		boolean b = false;

		// The dialog repeats until the stored key matches. Cancel returns false, and every entered
		// key is stored even when wrong.
		while (!b)
		{
			// check that product key for this serial number has been validated
			b = true;
			keyStatus = settings.getString("optinav.licenseKey", "no key");
			if (!expect.equalsIgnoreCase(keyStatus))
			{
				b = false;
				LicenseDialog verifier = new LicenseDialog("License Examplecorp BeamformX for this array", dialogMagnification, dialogColumns);
				verifier.setFont(dialogFont);
				verifier.addMessage("                Array serial number:   " + arrayID);
				verifier.addMessage(" Obtain key from Examplecorp: keys@examplecorp.example, (555)010-0199, www.examplecorp.example");
				verifier.addStringField("OptiNav_License_Key", keyStatus, keyLength);
				verifier.showDialog();
				if (verifier.wasCanceled())
					return false;
				keyStatus = verifier.getNextString();
				settings.put("optinav.licenseKey", keyStatus);
			}
			// Save failures are ignored, so the key lasts only for this run.
			try
			{
				settings.save();
			}
			catch (IOException e)
			{
			}
		}

		return b;
	}

	/**
	 * Create short hexadecimal key ID based on serial number
	 * 
	 * @param m		message to be hashed 
	 * @param h		hexadecimal characters to use
	 * @param half	length of string of hashed characters to return
	 * 
	 * @return		hex prefix of the SHA-1 hash of the supplied message, or null on failure
	 */
	private static String hashPrefix(String m, char[] h, int half)
	{
		MessageDigest sha1;

		try
		{
			// Any failure, including an unsupported encoding, returns null.
			sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(m.getBytes("UTF-8"));
			return toHex(sha1.digest(), h, half);
		}
		catch (Exception e)
		{
			System.out.println("Exception " + e);

			return null;
		}
	}

	private static String toHex(byte[] i, char[] h, int half)
	{
		// Convert byte array to ASCII base 16 "FF" representation of key

		char[] hexChars = new char[i.length * 2];
		for (int j = 0; j < i.length; j++)
		{
			// Convert from signed to unsigned bytes
			int v = i[j] & 0xFF;

			// Get 4 high order bits
			hexChars[j * 2 + 0] = h[v >>> 4];

			// Get 4 low order bits
			hexChars[j * 2 + 1] = h[v & 0xF];
		}
		// half may not exceed twice the digest length (40 digits for SHA-1), or substring throws.
		return new String(hexChars).substring(0, half);
	}

	/**
	 * Arrow keys step the frequency (up, down) or the frame (left, right)
	 *  
	 * @param key event passed to this listener
	 */
	@Override
	public void keyPressed(KeyEvent key)
	{
		int keyCode = key.getKeyCode();
		// Keys are ignored while acquiring2 is set.
		if (acquiring2)
			return;

		int frameIndex = frameScrollbar.getValue();

		if (keyCode == KeyEvent.VK_UP)
		{
			// frequencyBin stays within 0..spectrumLength - 1, and currentOrder follows frequency.
			if (frequencyBin < spectrumLength - 1)
			{
				frequencyBin++;
				frequency = frequencies[frequencyBin];
				currentOrder = frequency / (engineRpm / 60.0f);
				seekTo(frameIndex, true);
			}
		}
		else if (keyCode == KeyEvent.VK_DOWN)
		{
			if (frequencyBin > 0)
			{
				frequencyBin--;
				frequency = frequencies[frequencyBin];
				currentOrder = frequency / (engineRpm / 60.0f);
				seekTo(frameIndex, true);
			}
		}
		else if (keyCode == KeyEvent.VK_RIGHT)
		{
			// The frame stays within 0..bufferLength - 1.
			if (frameScrollbar.getValue() < bufferLength - 1)
			{
				frameIndex++;
				seekTo(frameIndex, false);
			}
		}
		else if (keyCode == KeyEvent.VK_LEFT)
		{
			if (frameScrollbar.getValue() > 0)
			{
				frameIndex--;
				seekTo(frameIndex, false);
			}
		}

		// This runs for every key, including keys other than the arrows.
		busy = true;
		placeSpectrogramRoi(frameIndex);
	}

	/**
	 * @param key event passed to this listener
	 */
	@Override
	public void keyReleased(KeyEvent key)
	{
	}

	/**
	 * @param ev		event passed to this listener
	 */
	@Override
	public void keyTyped(KeyEvent ev)
	{
	}

	/**
	 * Draw axes and labels for the spectrogram
	 */
	private void drawAxes()
	{
		// Set size and typeface of axes legends
		int h = 14;
		Font font = new Font("Monospaced", Font.BOLD, h);

		FontMetrics fm = GUI.createBlankImage(128, 64).getGraphics().getFontMetrics(font);

		int upper = 0;

		double[] axisValues = null;
		// Above 15 kHz labels are placed every 5 kHz; otherwise every 1 kHz up to 14.
		if (maxSpectFreq > 15)
			axisValues = new double[] { 0, 5, 10, 15, 20 };
		else
			axisValues = new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

		spectrogramProcessor.setColor(Color.white);

		int width = spectrogramProcessor.getWidth();
		int height = spectrogramProcessor.getHeight();

		// Label frequency axis, kHz per pixel
		double verticalScale = sampleRate / (1000.0 * fftSize);
		int offsetY = h / 2;
		for (int i = 0; i < axisValues.length; i++)
		{
			if (axisValues[i] > maxSpectFreq)
				break;

			String f = IJ.d2s(axisValues[i], 0) + " k";
			int stringWidth = fm.stringWidth(f);
			int leftMargin = destX - upper - stringWidth;
			// Account for distance from top of text to baseline
			int baseline = height - bottomMargin - (int) (axisValues[i] / verticalScale) - 1 + offsetY;
			if (baseline < 0)
				break;
			spectrogramProcessor.moveTo(leftMargin, baseline);
			spectrogramProcessor.drawString(f);
		}

		// Tick marks every 1 kHz on the frequency axis
		double step = 1.0f;
		int left = destX;
		for (int t = 0;; t++)
		{
			double kHz = t * step;
			int y = height - bottomMargin - (int) (kHz / verticalScale) - 1;
			if (y <= 0)
				break;
			spectrogramProcessor.moveTo(left, y);
			spectrogramProcessor.lineTo(left - 3, y);
		}

		// Draw and label time axis
		double unit = 10;
		// Ticks are 1 s apart when a ring is under 40 s, otherwise 10 s apart.
		if (secondsPerRing < 40)
			unit = 1;
		double tickCount = 0;
		int baseline = spectrogramProcessor.getHeight() - bottomMargin;
		for (int t = 0;; tickCount++, t++)
		{
			// One column spans framePeriodSec seconds. With framePeriodSec 0.02 and unit 1, ticks fall
			// every 50 pixels.
			int x = (int) (unit * t / framePeriodSec) + destX;
			if (x >= width)
			{
				// Label axis showing duration of each scrolling window
				String time = IJ.d2s(secondsPerRing, 0) + "  seconds";
				int wide = fm.stringWidth(time);
				// bufferLength serves as the pixel width of the data area when centring the label.
				int offsetX = destX + bufferLength / 2 - wide / 2;
				int labelY = spectrogramProcessor.getHeight();
				spectrogramProcessor.moveTo(offsetX, labelY);
				spectrogramProcessor.drawString(time);

				break;
			}
			spectrogramProcessor.moveTo(x, baseline);
			spectrogramProcessor.lineTo(x, baseline + 2);
			// Every tenth tick is drawn longer.
			if (tickCount % 10 == 0)
				spectrogramProcessor.lineTo(x, baseline + 6);
		}
	}

	final void freezeSampling()
	{
		setIdleState();
	}

	/**
	 * In file mode, request a resume; otherwise call resumeAcquisition directly
	 */
	final void requestResume()
	{
		// In file mode only the flag is set, and resumeAcquisition is not called here.
		if (fileMode)
			resumeRequested = true;
		else
			resumeAcquisition();
	}

	/**
	 * Sets the acquisition flags and the button states
	 */
	private void resumeAcquisition()
	{
		// Binning above 2 is reduced to 2 here.
		if (binning > 2)
			this.setResolution(2, true);

		restartAveraging = true;
		ready = true;
		if (dataSource != null)
			dataSource.restart();
		acquiring = true;
		acquiring2 = true;
		if (this.muteControl != null)
			this.muteControl.setValue(muteCheckBox.isSelected());
		displaying = true;
		resumeButton.setEnabled(false);
		spectrumButton.setEnabled(false);
		freezeButton.setEnabled(true);

		resumeRequested = false;
	}

	/**
	 * Clears the acquisition flags and updates the buttons
	 */
	final void setIdleState()
	{
		acquiring = false;
		acquiring2 = false;
		displaying = false;
		// Resume is enabled only while the replay has not ended.
		if (replayEnded)
			resumeButton.setEnabled(false);
		else
			resumeButton.setEnabled(true);
		spectrumButton.setEnabled(true);
		freezeButton.setEnabled(false);

		abortRequested = false;
	}

	/**
	 * Specifications for Java audio playback
	 * 
	 * @return		audio line format object
	 */
	private AudioFormat createAudioFormat()
	{
		// audioSampleRate is the playback sample rate. 16-bit signed mono little-endian is 2 bytes per
		// frame.
		float rate = audioSampleRate;

		int bits = 16;
		int channels = 1; // mono
		boolean signed = true; // signed samples
		boolean uBigEndian = false; // little-endian

		return new AudioFormat(rate, bits, channels, signed, uBigEndian);
	}

	/**
	 * Stop sampling from CCM attached microphone array 
	 */
	protected void stopSample()
	{
		try
		{
			ccmAccess.stopInput();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Close connection to CCM attached microphone array 
	 */
	protected void closeConnection()
	{
		try
		{
			ccmAccess.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Set up time domain input from CCM attached microphone array 
	 */
	protected void setupCcmAccess()
	{
		try
		{
			ccmAccess.setTimeDomainEnabled(true);
			ccmAccess.setTimeDomainBlockSize(blockSize);
			ccmAccess.setFrequencyDomainEnabled(false);
		}
		catch (Exception e)
		{
			// Any setup failure ends the process after the message.
			showError("Exception setting up array: " + e);
		    System.exit(0);
		}
	}

	/**
	 * Create the 1D spectrum plot, opening its window the first time
	 */
	void updatePlot()
	{
		// Index of the upper frequency limit
		int last = (int) (plotMaxFreqKhz * 1e3f / binWidth) + 1;
		if (last > spectrumLength - 1)
			last = spectrumLength - 1;

		if (fdbfActive)
		{

			plot = new Plot(translator.translate("Spectrum"), translator.translate("Engine Order"), translator.translate("dB"), engineOrders, dbValues);
			plot.setFont(dialogFont);
			plot.setLimits(0, engineOrders[last], bottomLevel, defaultMax);
		}

		else
		{

			plot = new Plot(translator.translate("Spectrum"), translator.translate("Frequency"), translator.translate("dB"), frequencies, dbValues);
			plot.setFont(dialogFont);
			plot.setLimits(0, frequencies[last], bottomLevel, defaultMax);
		}

		// The window opens only once; later calls rebuild only the plot. A saved width of zero
		// means no saved geometry, so the default 20,20 is used.
		if (plotWindow == null && plot != null)
		{
			plotWindow = plot.show();
			plotWindow.setResizable(true);
			plotCanvas = plotWindow.getCanvas();
			Dimension r = plotWindow.getSize();
			plotWidth = r.width;
			plotHeight = r.height;

			if (savedPlotWidth == 0)
				plotWindow.setLocationAndSize(20, 20, plotWidth, (int) plotHeight);
			else
				plotWindow.setLocationAndSize(savedPlotX, savedPlotY, savedPlotWidth, savedPlotHeight);
		}
	}

	/**
	 * Close all cameras and the microphone array, then exit
	 */
	final void shutdown()
	{
		// Save window geometry and settings from this run
		saveWindowBounds();

		if (mainLoop != null)
			mainLoop.terminate();
		if (acquisitionThread != null)
			acquisitionThread.terminate();
		if (spectrogramThread != null)
			spectrogramThread.terminate();

		// One exception skips the rest of this closing block, but settings are still saved and the
		// process exits with status 0.
		try
		{
			if (fileMode)
			{
				dataInput.close();
			}
			else
			{

				if (frameGrabber != null)
					frameGrabber.release();
				stopSample();
				closeConnection();
			}
			if (logStream != null)
			{
				logStream.flush();
				logStream.close();
				logStream = null;
			}
			if (audioLine != null)
			{
				audioLine.drain();
				audioLine.close();
			}
		}
		catch (Exception e)
		{
		}

		// Save settings
		try
		{
			settings.save();
		}
		catch (IOException e)
		{
		}

		System.exit(0);
	}

	/**
	 * Store window locations, sizes and magnifications for the next run 
	 */
	void saveWindowBounds()
	{

		if (spectrogramWindow != null)
		{
			settings.put("optinav.xSGw", spectrogramWindow.getX());
			settings.put("optinav.ySGw", spectrogramWindow.getY());
			settings.put("optinav.wSGw", spectrogramWindow.getWidth());
			settings.put("optinav.hSGw", spectrogramWindow.getHeight());
			settings.put("optinav.magSpectrogram", spectrogramMagnification);
		}

		if (displayWindow != null)
		{
			settings.put("optinav.xDSw", displayWindow.getX());
			settings.put("optinav.yDSw", displayWindow.getY());
			settings.put("optinav.wDSw", displayWindow.getWidth());
			settings.put("optinav.hDSw", displayWindow.getHeight());

			// Magnification that fits the current window size
			Dimension r = displayWindow.getSize();
			// The smaller of the width and height ratios wins. A 640x400 window over 320x240 gives
			// min(2, 1.67) = 1.67.
			double ratio = r.width / displayBaseWidth;
			displayMagnification = ratio;
			ratio = r.height / displayBaseHeight;
			if (ratio < displayMagnification)
				displayMagnification = ratio;

			settings.put("optinav.magDisplay", displayMagnification);
		}
		if (roiGroup != null)
		{
			settings.put("optinav.xPAw", roiGroup.getX());
			settings.put("optinav.yPAw", roiGroup.getY());
			settings.put("optinav.wPAw", roiGroup.getWidth());
			settings.put("optinav.hPAw", roiGroup.getHeight());
		}
		if (inputWindow != null)
		{
			settings.put("optinav.xINw", inputWindow.getX());
			settings.put("optinav.yINw", inputWindow.getY());
			settings.put("optinav.wINw", inputWindow.getWidth());
			settings.put("optinav.hINw", inputWindow.getHeight());
		}
		if (plotWindow != null)
		{
			settings.put("optinav.xSPw", plotWindow.getX());
			settings.put("optinav.ySPw", plotWindow.getY());
		}
		if (plot != null)
		{
			// The plot size comes from the drawing frame, not the window.
			Rectangle r = plot.getDrawingFrame();
			savedPlotWidth = r.width;
			savedPlotHeight = r.height;
			settings.put("optinav.wSPw", savedPlotWidth);
			settings.put("optinav.hSPw", savedPlotHeight);
		}
		if (controlWindow != null)
		{
			settings.put("optinav.xCDw", controlWindow.getX());
			settings.put("optinav.yCDw", controlWindow.getY());
			settings.put("optinav.wCDw", controlWindow.getWidth());
			settings.put("optinav.hCDw", controlWindow.getHeight());
		}

		if (consoleWindow != null)
		{
			settings.put("optinav.xPKw", consoleWindow.getX());
			settings.put("optinav.yPKw", consoleWindow.getY());
			settings.put("optinav.wPKw", consoleWindow.getWidth());
			settings.put("optinav.hPKw", consoleWindow.getHeight());
		}
	}

	/**
	 * Move the read position back by timeShift seconds, unless closed
	 */
	final void updateIndex()
	{
		if (closed)
			return;

		if (muteControl != null)
			muteControl.setValue(muteCheckBox.isSelected());

		restartAveraging = true;

		// Reposition to correct time position by recalculating read pointer
		int framesBack = (int) (timeShift / framePeriodSec);
		// The read position always steps back at least one frame.
		if (framesBack < 1)
			framesBack = 1;

		displaying = false;
		// readIndex counts blocks, with ringBlocksPerFrame blocks per frame. For example, timeShift 0.5
		// s and framePeriodSec 0.02 s step back 25 frames. The loop below wraps a negative frame into
		// 0..bufferLength-1.
		int newIndex = readIndex / ringBlocksPerFrame - framesBack;
		while (newIndex < 0)
			newIndex += bufferLength;

		readIndex = newIndex * ringBlocksPerFrame;
		rowsToReplay = framesBack;
		capturing = false;
	}

	/**
	 * Called when dragging either frame slider or playback data file
	 * 
	 * @param frame		desired position in frame index, not time
	 * @param updatePlot		also updated displayed spectrum
	 */
	final void seekTo(int frame, boolean updatePlot)
	{
		// A frame equal to bufferLength is clamped to the last frame.
		if (frame == bufferLength)
			frame--;

		if (updatePlot)
			updateFrequency();

		if (updatePlot)
		{
			// The covariance is cleared before steering is recomputed for the new frequency.
			// finished stays false for the whole recomputation.
			clearCovariance();
			finished = false;
			// This is the same lock the spectrum UI and the time-synchronized fetch use, so
			// steering never changes while either runs.
			synchronized (syncLock)
			{
				updateSteering(frequency, gridPoints, micPositions, steeringVectors);
			}
			finished = true;
		}

		// Frame currently being written
		int currentPlaybackFrame = writeIndex / ringBlocksPerFrame;
		if (currentPlaybackFrame < 0)
			currentPlaybackFrame += bufferLength;
		if (currentPlaybackFrame >= bufferLength)
			currentPlaybackFrame -= bufferLength;

		// Determine new spectrogram position without exceeding displayed range
		int newFrame = 0;
		// When the buffer has wrapped, frame counts from the oldest frame. With bufferLength 500
		// and the write frame at 120, frame 499 gives 119 and slice 120 (newest), and frame 0
		// gives -380, then slice 121 after the wrap (oldest).
		if (bufferWrapped)
		{
			newFrame = currentPlaybackFrame - (bufferLength - frame);
		}
		else
		{
			// Before the buffer wraps, no data exists past the write frame, so the seek is clamped
			// to it.
			if (frame > currentPlaybackFrame)
				newFrame = currentPlaybackFrame;
			else
				newFrame = frame;
		}

		// The slice is one past newFrame. Negative values wrap by one buffer length, and values
		// past the end are held at bufferLength - 1.
		int newSlice = newFrame + 1;

		if (newSlice < 0)
			newSlice += bufferLength;
		if (newSlice > bufferLength - 1)
			newSlice = bufferLength - 1;

		frameScrollbar.setValue(newSlice);
		readIndex = newSlice * ringBlocksPerFrame;

		// The read position moves back by timeShift only when acquiring2 is clear.
		if (!acquiring2)
			updateIndex();

		drawOverlay();
		// The mute is released when the checkbox is not selected.
		if (!muteCheckBox.isSelected() && muteControl != null)
			muteControl.setValue(false);
	}

	private ImagePlus loadLogo()
	{
		Opener m = new Opener();
		ImagePlus logo = m.openZip("Optinav.jar");
		return logo;
	}

	/**
	 * Skip the first seconds of the replayed file, as whole rows
	 * 
	 * @param inputStream	the source of the data
	 * @param skipSeconds	seconds to skip
	 * @param samplesPerSecond	sample rate of the file
	 * @param fileBlockSize	samples in one block of the file
	 * @param fileBlocksPerFrame	blocks in one row of the file
	 * @param rowBytes		bytes in one row of the file
	 * 
	 * @return				result of the data source
	 */
	private boolean skipInputSeconds(DataInputStream inputStream, double skipSeconds, int samplesPerSecond, int fileBlockSize, int fileBlocksPerFrame, int rowBytes)
	{
		// The cast applies to the product only, and both divisions truncate. 0.5 * 8000 / 2 / 2
		// gives 1000.
		int rowsToSkip = (int) (skipSeconds * samplesPerSecond) / fileBlockSize / fileBlocksPerFrame;
		return dataSource.seek(rowsToSkip);
	}

  private void swapHalves(int []rb, int []swappedBlock) {
    // rb and indices must hold at least 2*halfEnd ints. When matrixSize*blockSize is odd, the last
    // element is not copied.
    int halfEnd=matrixSize*blockSize/2;
    for (int q=0; q<halfEnd; q++) {
      swappedBlock[q]=rb[q+halfEnd];
      swappedBlock[q+halfEnd]=rb[q];
    }
  }

  private void recordFrame() {
    // Points past the audio blocks of the row, at the timestamp slot.
    int index=currentRow*ringRowInts+activeChannels*ringBlocksPerFrame*blockSize;
    if (fileMode){
      try{
        synchronized(ringBuffer) {
          dataSource.readFrame(index,ringBuffer);
        }
      }catch(Exception e){
        replayEnded=true;
        freezeSampling();
      }
    }else{
      synchronized(cameraPixels) {
        // timestamp is stored as two ints, high word first
        long t=System.currentTimeMillis();
        ringBuffer[index++]=(int)(t>>32);
        ringBuffer[index++]=(int)t;
        for (int i=0; i<cameraPixels.length; i++) {
          ringBuffer[index++]=cameraPixels[i];
        }
      }
    }
  }
  
  private void readTimestamp(){
    int index=currentRow*ringRowInts+activeChannels*ringBlocksPerFrame*blockSize;
    synchronized(ringBuffer) {
      // The & binds tighter than |, so the low word is masked and cannot sign-extend into the high
      // word. Operands evaluate left to right, so the high word is read first.
      currentTime=((long)ringBuffer[index++]<<32)|ringBuffer[index++]&0xffffffffL;
      if (startTime==0 && currentTime>0) {
        startTime=currentTime;
        if (fileMode) {
          startTime-=(long)(1000.*replaySkipSeconds);
        }
      }
    }
  }

  private void loadFrame() {
    int [] coords= new int[2];
    int index=currentRow*ringRowInts+activeChannels*ringBlocksPerFrame*blockSize;
    synchronized(ringBuffer) {
      currentTime=((long)ringBuffer[index++]<<32)|ringBuffer[index++]&0xffffffffL;
      if (startTime==0 && currentTime>0) {
        startTime=currentTime;
        if (fileMode) {
          startTime-=(long)(1000.*replaySkipSeconds);
        }
      }
      for (int i=0; i<ringCameraPixels.length; i++) {
        ringCameraPixels[i]=ringBuffer[index++];
      }
      if (cameraChoice==1){
        blurFilter.blurGaussian(ringCameraProcessor,0.71);
        ringCameraProcessor.findEdges();
        ringCameraProcessor.autoThreshold();
      }
      if (circular) {
        for (int row=0; row<imageHeight; row++) {
          double dy=row-imageHeight/2;
          for (int col=0; col<imageWidth; col++) {
            int pixel=col+imageWidth*row;
            if (lensMap[pixel][0]>=0 && lensMap[pixel][0]<imageWidth && lensMap[pixel][1]>=0 && lensMap[pixel][1]<imageHeight) {
              displayPixels[pixel]=ringCameraProcessor.getInterpolatedRGBPixel(lensMap[pixel][0],lensMap[pixel][1]);
            } else {
              // Pixels outside the lens circle get the fill colour. Pixels inside the circle that
              // map outside the camera image stay black.
              if (lensMap[pixel][0]==-9999. && lensMap[pixel][1]==-9999.) {
                displayPixels[col+imageWidth*row]=8421504;
              } else {
                displayPixels[col+imageWidth*row]=0;
              }
            }
          }
        } 
      } else {
        double [] mapped=new double [2];
        for (int row=0; row<imageHeight; row++) {
          coords[1]=row;
          for (int col=0; col<imageWidth; col++) {
            coords[0]=col;
            int pixel=col+imageWidth*row;
            mapPoint( coords, mapped, scaleFactor);
            if (mapped[0]>=0.0 && mapped[0]<imageWidth && mapped[1]>=0.0 && mapped[1]<imageHeight) {
              displayPixels[col+imageWidth*row]=ringCameraProcessor.getInterpolatedRGBPixel(mapped[0],mapped[1]);
            } else {
              displayPixels[col+imageWidth*row]=0;
            }
          }
        }
      }
    } 
  }

  // Builds the lookup table that maps each display pixel to camera coordinates;
  // pixels outside the circular field are marked with -9999.
  final void buildLensMap() {
    double x0=0.0;
    double y0=0.0;
    // The 100/2.54 factor also appears in pixelScale, so it cancels in sx/pixelScale. Only
    // tan(angle)/tan(fieldAngle/1000) sets the offset.
    double baseDistanceInches=baseDistance*100./2.54;
    double pixelScale=baseDistanceInches*Math.tan(fieldAngle/1000.0);
    // The circle radius is half the smaller side, 240 for 640x480.
    int radius=imageHeight/2;
    if (imageWidth<imageHeight) {
      radius=imageWidth/2;
    }
    int [] coords=new int [2];
    for (int row=0; row<imageHeight; row++) {
      double dy=row-imageHeight/2;
      for (int col=0; col<imageWidth; col++) {
        int pixel=col+imageWidth*row;
        double dx=col-imageWidth/2;
        double dist=Math.sqrt(dx*dx+dy*dy);
        double ratio=dist/radius;
        if (ratio>1.0) {
          lensMap[pixel][0]=-9999.0;
          lensMap[pixel][1]=-9999.0;
        } else {
          double angle=Math.asin(ratio);
          double sx=0.0;
          double sy=0.0;
          // Skips the centre pixel, where dx/dist would be 0/0.
          if (angle!=0.0) {
            double t=Math.tan(angle);
            sx=baseDistanceInches*t*dx/dist;
            sy=baseDistanceInches*t*dy/dist;
          }
          coords[0]=(int)(sx/pixelScale+imageWidth/2);
          coords[1]=(int)(sy/pixelScale+imageHeight/2);
          mapPoint( coords, lensMap[pixel], 1.0);
        }
      }
    }
    lensMapBuilt=true;
  }

  private void fillUnmapped() {
    for (int row=0; row<imageHeight; row++) {
      for (int col=0; col<imageWidth; col++) {
        int pixel=col+imageWidth*row;
        if (circular && lensMap[pixel][0]==-9999. && lensMap[pixel][1]==-9999.) {
          displayPixels[col+imageWidth*row]=8421504;
        } else {
          displayPixels[col+imageWidth*row]=0;
        }
      }
    }
  }

  // Radial distortion correction; points whose correction factor leaves [0.7, 1.3] map to (-1, -1).
  private void mapPoint(int [] coords, double [] mapped, double scale) {
    double norm=2*(imageWidth*imageWidth+imageHeight*imageHeight);
    double dx=scale*(coords[0]-imageWidth/2);
    double dy=scale*(coords[1]-imageHeight/2);
    // For a 640x480 corner, r² is 160000 and norm is 1280000. With distortion 1, factor is 0.875.
    double factor=1.0-(dx*dx+dy*dy)/norm*distortion;
    if (factor<0.7 || factor>1.3) {
      mapped[0]=-1.0;
      mapped[1]=-1.0;
      return;
    } 
    double sx=factor*dx;
    double sy=factor*dy;
    mapped[0]=sx+imageWidth/2;
    mapped[1]=sy+imageHeight/2;
  }

  private void writeLogBlock(int start) {
    // A row of the same pass may already have closed the log (limit reached or a failed write).
    if (logStream==null) return;
    // Logging stops after maxLogTime*framesPerSecond rows, for example 60*30 = 1800 rows.
    if (framesLogged>=maxLogTime*framesPerSecond) {
      logButton.setLabel(translator.translate("Log .bin data"));
      logActive=false;
      try{
        logStream.close();
        logStream=null;
      }catch(IOException e){}
      return;
  }
    triggeredFrameLogged=true;
    framesLogged++;
    // This is one whole row: the audio ints, the frame pixels and the two timestamp ints, at four
    // bytes each.
    int wordCount=blockSize*matrixSize*ringBlocksPerFrame+imageWidth*imageHeight+2;
    int outPos=0;
    int value;
    if (littleEndianLog) {
      for (int w=0; w<wordCount; w++) {
        value=ringBuffer[start++];
        byteBuffer[outPos++]=(byte)(value);
        byteBuffer[outPos++]=(byte)(value>>8);
        byteBuffer[outPos++]=(byte)(value>>16);
        byteBuffer[outPos++]=(byte)(value>>24);
      }
    } else {
      for (int w=0; w<wordCount; w++) {
        value=ringBuffer[start++];
        byteBuffer[outPos++]=(byte)(value>>24);
        byteBuffer[outPos++]=(byte)(value>>16);
        byteBuffer[outPos++]=(byte)(value>>8);
        byteBuffer[outPos++]=(byte)(value);
      }
    }
    try{
      logStream.write(byteBuffer,0,byteBufferSize);
    }catch(IOException e1) {
      logButton.setLabel(translator.translate("Log .bin data"));
      logActive=false;
      try{
        logStream.close();
        logStream=null;
      }catch(IOException e2) {}
    }         
  }

  void storeBlock(int []b) {
    if (acquiring) {
      // Maps a block number to a row and a slot in that row. With ringBlocksPerFrame 4, blockSize 256 and
      // activeChannels 2, writeIndex 6 goes to row 1 at offset 1024.
      int index=writeIndex / ringBlocksPerFrame * ringRowInts + writeIndex % ringBlocksPerFrame*blockSize*activeChannels;
      for (int i=0; i<b.length; i++) {
        ringBuffer[index++]=b[i];
      }
      writeIndex=(writeIndex+1)%blocksPerRing;
      if (writeIndex==0) {
        bufferWrapped=true;
      }
    }
  }

  final void processBlock() {
    // In file mode with a resume pending, the display gates are skipped. The block is still
    // processed, so the resume is handled at the end of its row.
    if (!fileMode || (fileMode && !resumeRequested)) {
      if (!displaying && rowsToReplay==0) {
        busy=true;
        if (!muteCheckBox.isSelected() && muteControl!=null){
          muteControl.setValue(true);
          if (audioLine!=null) {
            audioLine.flush();
          }
        }
        return;
      } else {
        if (!acquiring2 && capturing && rowsToReplay==0) {
          if (muteControl!=null){
            muteControl.setValue(true);
            if (audioLine!=null) {
              audioLine.flush();
            }
          }
          return;
        }
      }
    }
    float fftSizeF=(float)fftSize;
    if (acquiring) {
      // While acquiring, reading starts at the most recently written block, wrapping to the last
      // block when writeIndex is 0.
      readIndex=writeIndex-1;
      if (readIndex<0) {
        readIndex=blocksPerRing-1;
      }
    } else {
      // When not acquiring, only one call in slowMotionFactor does any work. With slowMotionFactor 3,
      // calls 0 are processed and calls 1 and 2 return.
      boolean b=(phaseCounter==0);
      phaseCounter=(++phaseCounter)%slowMotionFactor;
      if (!b) {
        return;
      }
    }
    int lo=readIndex-1;
    if (lo<0) {
      lo=blocksPerRing-1;
    }
    int index=lo/ringBlocksPerFrame * ringRowInts + lo %ringBlocksPerFrame * blockSize*activeChannels;
    // The first block of a row clears the row accumulators. The last block of the row, below,
    // commits them.
    if (readIndex%ringBlocksPerFrame==0) {
      for (int i=0; i<activeChannels; i++) {
        for (int j=i; j<activeChannels; j++) {
          blockCov.re[i][j]=0.0;
          blockCov.im[i][j]=0.0;
        }
      }
      for (int k=0; k<spectrumLength; k++) {
        powerBins [k]=0.0f;
      }
    }
    // Each FFT frame starts with one block of the channel taken from the previous block, then
    // continues from the current block. Consecutive frames therefore overlap by one block.
    for (int i=0; i<activeChannels; i++) {
      float [] buffer=channelData[i];
      for (int k=0; k<blockSize; k++) {
        buffer[k]=(ringBuffer[index++]/256);
      }
    }
    int blockRow=readIndex/ringBlocksPerFrame;
    index=blockRow*ringRowInts+readIndex%ringBlocksPerFrame*blockSize*activeChannels;
    boolean b;
    for (int i=0; i<activeChannels; i++ ) {
      float [] buffer=channelData[i];
      if (i==0) {
        // the lowest bit of channel 0 carries a sync signal; measure the interval between rising edges
        int syncIndex=index;
        // The sync bit is taken from the raw ints before the division by 256 below discards the
        // low eight bits. tachoSampleCount counts samples, so edgeInterval is in samples.
        for (int k=blockSize; k < fftSize; k ++) {
          b=((ringBuffer[syncIndex++]&1)>0);
          tachoSampleCount+=1L;
          if (b && !lastBit) {
            edgeInterval=tachoSampleCount-lastEdgeSample;
            lastEdgeSample=tachoSampleCount;
          }
          lastBit=b;
          }
      }
      for (int k=blockSize; k < fftSize; k ++) {
        buffer[k]=(ringBuffer[index++]/256);
      }
    }
    if (audioLine!=null) {
      // This must run before the FFT loop, because the FFT works in place and would overwrite the
      // time samples the audio is rendered from.
      playAudio(channelData);
    }
    // The bound is inclusive, so the extra row channelData[activeChannels], filled by renderAudio,
    // is transformed as well.
    for (int i=0; i <= activeChannels; i++) {
      frameSpectrum=channelData[i];
      multiply(frameSpectrum, hannWindow);
      fft(frameSpectrum, 0, fftSize, fftSinTable, fftCosTable);
      imagSpec[i][0]=0.0f;
      // Bins j and fftSize-j are combined into the two parts of bin j, each divided by fftSize.
      // Bin 0 gets a zero imaginary part.
      realSpec[i][0]=2.0f*(frameSpectrum[0])/fftSizeF;
      for (int j=1; j < halfFftSize; j++) {
        imagSpec[i][j]=(frameSpectrum[j]-frameSpectrum[fftSize-j])/fftSizeF;
        realSpec[i][j]=(frameSpectrum[j]+frameSpectrum[fftSize-j])/fftSizeF;
      }
      if (aWeight) {
        for (int j=1; j < halfFftSize; j++) {
          imagSpec[i][j]*=aWeightingGains[j];
          realSpec[i][j]*=aWeightingGains[j];
        }
      }
    }
    int displayChannel=selectedMic;
    if (audioLine!=null) {
      displayChannel=activeChannels;
    }
    for (int k=0; k<spectrumLength; k++) {
      float t1=realSpec[displayChannel][k];
      float t2=imagSpec[displayChannel][k];
      powerBins[k]+=(t1*t1+t2*t2);
    }
    if (triggerEnabled) {
      float t1=realSpec[displayChannel][triggerBin];
      float t2=imagSpec[displayChannel][triggerBin];
      float t3=(t1*t1+t2*t2);
      // Adding 1e-99 keeps the log finite when the bin power is zero. A power of 1 gives exactly
      // dbBase.
      float db=dbBase+dbScale*(float)Math.log(1.e-99+t3);
      if (db>=triggerLevelDb) {
        framesSinceTrigger=0;
      }
    } else {
      framesSinceTrigger=0;
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=0; j<activeChannels; j++) {
        instantCov.re[i][j]=0.0;
        instantCov.im[i][j]=0.0;
      }
    }
    // cross-spectral matrix over the selected frequency bins (upper triangle)
    for (int k=binRange[0]; k<=binRange[1]; k++) {
      for (int i=0; i<activeChannels; i++) {
        double re=realSpec[i][k];
        double im=imagSpec[i][k];
        for (int j=i; j<activeChannels; j++) {
          double re2=realSpec[j][k];
          double im2=imagSpec[j][k];
          // Adds X_i times the conjugate of X_j. Only the upper triangle (j >= i) is ever filled,
          // here and in blockCov and averagedCsm.
          double mre=re*re2+im*im2;
          double mim=im*re2-re*im2;
          instantCov.re[i][j]+=mre;
          instantCov.im[i][j]+=mim;
        }
      }
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=0; j<activeChannels; j++) {
        instantCov.re[i][j]*=bandWeight;
        instantCov.im[i][j]*=bandWeight;        
      }
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=i; j<activeChannels; j++) {
        // Dividing by ringBlocksPerFrame makes blockCov the mean over the blocks of one row.
        blockCov.re[i][j]+=instantCov.re[i][j]/(double)(ringBlocksPerFrame);
        blockCov.im[i][j]+=instantCov.im[i][j]/(double)(ringBlocksPerFrame);
      }
    }
    if (readIndex%ringBlocksPerFrame==ringBlocksPerFrame-1) {
      synchronized(averagedCsm) {
        // exponential averaging; the first block initialises the matrix
        double exponent=1.0;
        // With decayTime 1.0 and framePeriodSec 0.1, alpha = exp(-0.1), about 0.905. A decayTime of 0
        // gives alpha 0, so nothing is carried over.
        double alpha=Math.exp(-exponent/(decayTime/framePeriodSec));
        if (restartAveraging) {
          restartAveraging=false;
          alpha=0.;
        }
        double beta=1.0-alpha;
        for (int i=0; i<activeChannels; i++) {
          for (int j=i; j<activeChannels; j++) {
            averagedCsm.re[i][j]=alpha*averagedCsm.re[i][j]+beta*blockCov.re[i][j];
            averagedCsm.im[i][j]=alpha*averagedCsm.im[i][j]+beta*blockCov.im[i][j];
          }
        }
      }
      for (int k=0; k<spectrumLength; k++) {
        spectrogram[blockRow][k]=powerBins[k]/ringBlocksPerFrame;
      }
      currentRow=blockRow;
      if (rowsToReplay<2) {
        redrawPending=true;
      }
      if (rowsToReplay==0) {
        capturing=true;
        closed=false;
        busy=true;  
      } else {
        rowsToReplay--;
        busy=false;
      }
      if (bufferWrapped) {
        // Counts how many rows the writer is ahead. With bufferLength 100, writer row 5 and reader
        // row 3, offset is 2 and the scrollbar shows 98.
        int offset=(writeIndex/ringBlocksPerFrame-readIndex/ringBlocksPerFrame);
        if (offset<0) {
          offset+=bufferLength;
        }
        frameScrollbar.setValue((bufferLength-offset));
        displayFrame=bufferLength-offset;
      } else {
        displayFrame=readIndex/ringBlocksPerFrame;
        frameScrollbar.setValue(displayFrame);
      }
      if (acquiring) {
        recordFrame();
      }
      if (cameraChoice<3){
        loadFrame();
      }else{
        readTimestamp();
        fillUnmapped();
      }
      if (logStream!=null && logHeaderWritten) {
        // Logging continues until triggerHoldFrames rows have passed without the tracked bin reaching
        // triggerLevelDb. After that, awaitingTrigger is set instead.
        if (framesSinceTrigger<triggerHoldFrames) {
          if (awaitingTrigger && triggerEnabled) {
            awaitingTrigger=false;
            // On resuming, the preTriggerFrames rows before the current one are written first. With
            // currentRow 1, preTriggerFrames 2 and bufferLength 10, this writes rows 9 and 0, then row
            // 1.
            int start=currentRow-preTriggerFrames;
            if (start<0) {
              start+=bufferLength;
            }
            for (int i=0; i<preTriggerFrames;i++) {
              writeLogBlock(start*ringRowInts);
              start=(start+1)%bufferLength;
            }
          }
          writeLogBlock(currentRow*ringRowInts);
          framesSinceTrigger++;
        } else {
          awaitingTrigger=true;
        }
      }
      if (fileMode) {
        if (resumeRequested){
          resumeAcquisition();
        }
        if (abortRequested){
          // While a sweep runs the flag is its stop request, which setIdleState would clear
          // before the sweep reads it.
          if (!sweepRunning)
            setIdleState();
        }
      }
    } else {
      capturing=false;
    }
    readIndex=(readIndex+1)%blocksPerRing;
  }

  private void playAudio(float [][] channelData) {
    try {
      renderAudio(channelData,audioBytes);
      int t=audioLine.available();
      int bytesToWrite=audioBytes.length;
      // The write is limited to what the line can accept without blocking.
      if (t<bytesToWrite) {
        bytesToWrite=t;
      }
      if (slowMotionFactor==1){
        audioLine.write(audioBytes,0,bytesToWrite);
      }
    }
    catch (Exception e) {
    }
  }

  private void renderAudio(float [][] channelData, byte [] audioBytes) {
    if (hasRoi || droneMode) {
      int length=focusMics.length;
      for (int i=0; i<fftSize; i++) {
        for (int j=0; j<length; j++) {
          int channelIndex=focusMics [j];
          // Each column of focusSamples takes channel focusMics[j] shifted by focusDelays[j]
          // samples. Shifts that fall outside the frame read as 0.
          int delayedIndex=i+focusDelays [j];
          if (delayedIndex<fftSize && delayedIndex>=0) {
            focusSamples[i][j]=(channelData [channelIndex][delayedIndex]);
          } else {
            focusSamples[i][j]=0.0f;
          }
        }
      }
      powerIteration(focusSamples, channelData[activeChannels], activeFocus);
    } else {
      float [] a=channelData[activeChannels];
      float [] b=channelData[selectedMic];
      for (int i=0; i<fftSize; i++) {
        a[i]=b[i];
      }
    }
    float []sourceSamples=channelData[selectedMic];
    if (hasRoi || droneMode) {
      sourceSamples=channelData[activeChannels];
    }
    int a;
    int b;
    short w;
    int lo=halfFftSize;
    // resample to the audio rate and convert to 16-bit little-endian PCM
    for (int k=0; k<audioFrames; k++) {
      // Picks one spectrum sample per audio frame, starting at halfFftSize and clamped to the last
      // index.
      a=lo+k*sampleRate/audioSampleRate;
      if (a>fftSize-1) {
        a=fftSize-1;
      }
      // The cast truncates toward zero, so adding 0.5 rounds only positive values.
      b=(int)(sourceSamples[a]+0.5)/4;
      if (b>32767) {
        b=32767;
      }
      if (b<-32767) {
        b=-32767;
      }
      w=(short)b;
      audioSamples[k]=b;
      // Low byte first, giving 16-bit little-endian PCM.
      audioBytes[2*k]=(byte)(w&0xff);
      audioBytes[2*k+1]=(byte)(w>>8);
    }
    // Samples are appended only while a whole batch still fits, so audioOut never overruns.
    if (recordingMovie && (audioPos < audioCapacity-audioFrames)) {
      for (int k=0; k<audioFrames; k++) {
        audioOut[audioPos++]=audioSamples[k];
      }
    }
  }

  // Estimates the dominant right singular vector of the matrix by power iteration
  // and writes the matrix times that vector, scaled by the vector's mean, to the output.
  private void powerIteration(float [][] matrix, float [] output, boolean iterateFully) {
    int rows=matrix.length;
    int columns=matrix[0].length;
    float sum=0.0f;
    // The start vector has unit length, about 0.2236 each for 20 columns.
    float val=(float)(1.0/Math.sqrt(columns));
    for (int i=0; i<columns; i++) {
      singularVector [i]=val;
    }
    int counter=10;
    // With activeFocus off, one pass is made instead of ten.
    if (!iterateFully) {
      counter=1;
    }
    for (int k=0; k<counter; k++) {
      // The iteration uses only the lower half of the rows. The final product below uses every
      // row.
      for (int i=rows/2; i<rows; i++) {
        sum=0.0f;
        for (int j=0; j<columns; j++) {
          sum+=matrix[i][j]*singularVector [j];
        }
        focusedSignal [i]=sum;
      }
      for (int i=0; i<columns; i++) {
        sum=0.0f;
        for (int j=rows/2; j<rows; j++) {
          sum+=matrix [j][i]*focusedSignal [j];
        }
        singularVector[i]=sum;
      }
      sum=0.0f;
      for (int i=0; i<columns; i++) {
        sum+=singularVector[i]*singularVector [i];
      }
      sum=(float)(1.0/Math.sqrt(sum));
      for (int i=0; i<columns; i++) {
        singularVector[i]*=sum;
      }
    }
    for (int i=0; i<rows; i++) {
      sum=0.0f;
      for (int j=0; j<columns; j++) {
        sum+=matrix[i][j]*singularVector[j];
      }
      focusedSignal[i]=sum;
    }
    sum=0.0f;
    for (int j=0; j<columns; j++) {
      sum+=singularVector[j];
    }
    sum=sum/(float)columns;
    for (int i=0; i<rows; i++) {
      output[i]=sum*focusedSignal[i];
    } 
  }


	/**
	 * Redraws the whole overlay on every call. colorModel must be set first. Once currentTime is
	 * positive, statusLabel must be set, and dateFormat too while showDate is on.
	 */
	final void drawOverlay() {
		if (annotationImage == null) return;
		ImageProcessor ip = annotationImage.getProcessor();
		int size = 18;
		int line = 2;
		Font font = new Font("Monospaced", Font.BOLD, size);
		ip.resetRoi();
		ip.setFont(font);
		ip.setColor(Color.white);
		// The ROI was reset just before, so this clears the entire image before anything is drawn.
		ip.fill();
		if (circular && reticleVisible) {
			ip.setColor(Color.green);
			ip.setFont(font);
			// Spokes join opposite azimuths at elevation 85, so each line passes straight across
			// the plot.
			double[] p0 = projectPoint(85.0, 0.0);
			if (p0 != null) ip.moveTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, 180.0);
			ip.lineTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, -90.0);
			if (p0 != null) ip.moveTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, 90.0);
			ip.lineTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, -45.0);
			if (p0 != null) ip.moveTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, 135.0);
			ip.lineTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, 45.0);
			if (p0 != null) ip.moveTo((int) p0[0], (int) p0[1]);
			p0 = projectPoint(85.0, 225.0);
			ip.lineTo((int) p0[0], (int) p0[1]);
			drawAngleCircle(15.0, ip);
			p0 = projectPoint(15.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("15");
			}
			drawAngleCircle(30.0, ip);
			p0 = projectPoint(30.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("30");
			}
			drawAngleCircle(45.0, ip);
			p0 = projectPoint(45.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("45");
			}
			drawAngleCircle(60.0, ip);
			p0 = projectPoint(60.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("60");
			}
			drawAngleCircle(90.0, ip);
		}
		int margin = size / 4;
		Image fmImage = GUI.createBlankImage(128, 64);
		FontMetrics fm = fmImage.getGraphics().getFontMetrics(font);
		ImageProcessor cb = makeColorBar(colorModel, size, line, Color.black);
		// Adding 0.5 and truncating rounds only non-negative values to nearest; truncation goes
		// toward zero, so -2.7 gives -2.
		String s1 = Integer.toString((int) (displayMaxDb + 0.5));
		String s2 = Integer.toString((int) (displayMinDb + 0.5));
		// Used only for its width: the box is sized to fit a three-character label like this.
		String s3 = "-19";
		@SuppressWarnings("UnusedDeclaration")
		int s1Width = fm.stringWidth(s1);
		@SuppressWarnings("UnusedDeclaration")
		int s2Width = fm.stringWidth(s2);
		int s3Width = fm.stringWidth(s3);
		int cbWidth = cb.getWidth();
		int cbHeight = cb.getHeight();
		// With size 18 the bar is 13 x 100 and margin is 4, so the box is 116 high.
		int backgroundHeight = 2 * line + cbHeight + 3 * margin;
		int backgroundWidth = cbWidth + s3Width + 2 * margin;
		int backgroundX = imageWidth - backgroundWidth - margin;
		int backgroundY = imageHeight - backgroundHeight - margin;
		// 0 puts the box bottom right, 1 bottom left, and 2 or more hides it. backgroundY still
		// places the signal light below.
		if (labelPlacement == 1) {
			// place on the left, above the elapsed time if it is shown
			backgroundX = margin;
			if (showElapsed) backgroundY = (int) (backgroundY - 1.1 * size);
		}
		// make sure background rectangle starts on screen
		if (backgroundX < margin) backgroundX = margin;
		if (backgroundY < margin) backgroundY = margin;
		if (labelPlacement < 2) {
			// draw the color bar with its scale labels
			ip.setRoi(backgroundX, backgroundY, backgroundWidth, backgroundHeight);
			ip.setColor(Color.lightGray);
			ip.fill();
			ip.resetRoi();
			ip.setColor(Color.black);
			// Text y is the baseline: s1 sits at the bar's top, s2 at its bottom, and the unit
			// halfway.
			ip.moveTo(backgroundX + 2 * margin + cbWidth, backgroundY + 2 * margin + size / 2 + margin / 2);
			ip.drawString(s1);
			ip.moveTo(backgroundX + 2 * margin + cbWidth, backgroundY + 2 * margin + size / 2 + cbHeight + margin / 2);
			ip.drawString(s2);
			ip.moveTo(backgroundX + 2 * margin + cbWidth, backgroundY + 2 * margin + (size + cbHeight) / 2 + margin / 2);
			ip.drawString("dB");
			ip.copyBits(cb, backgroundX + line + margin, backgroundY + line + margin + margin / 2, Blitter.COPY);
		}
		ip.setColor(Color.red);
		if (!droneMode) {
			ip.moveTo(0, margin + size);
			String s = IJ.d2s(frequency, 1) + " Hz";
			if (fdbfActive) s += " EO " + IJ.d2s(currentOrder, 2);
			ip.drawString(" " + s);
			ip.moveTo(0, (int) (2.0 * (1.1 * size) + margin));
			ip.drawString(" " + IJ.d2s(baseDistance, 1) + " m");
			if (functionalBeamforming) {
				ip.moveTo(0, (int) (3.0 * (1.2 * size)));
				ip.drawString(" QB");
			}
		}
		int j = 0;
		// Time is in milliseconds; no time text or label update happens until currentTime is
		// positive.
		if (currentTime > 0) {
			double elapsed = (currentTime - startTime) / 1000.0;    // elapsed time in seconds
			String s;
			// Fewer decimals as the value grows keep the text short, e.g. 0.123, 4.56, 12.3.
			if (elapsed < 1.0) s = IJ.d2s(elapsed, 3);
			else if (elapsed < 10.0) s = IJ.d2s(elapsed, 2);
			else s = IJ.d2s(elapsed, 1);
			statusLabel.setText(s);
			if (showElapsed) {
				ip.moveTo(0, imageHeight);
				ip.drawString(" " + s + " s");
				j++;
			}
			if (showDate) {
				String date = dateFormat.format(new Date(currentTime));
				int w = fm.stringWidth(date);
				ip.moveTo((imageWidth - w) / 2, imageHeight);
				ip.drawString(date);
			}
		}
		if (logActive) {
			// j is 1 when the elapsed time takes the bottom row, which lifts this message by
			// margin plus size (22 px).
			ip.moveTo(0, imageHeight - (margin + size) * j);
			if (!triggerEnabled) {
				// triggeredFrameLogged marks one triggered frame. It is cleared once shown, so the next
				// frame goes back to the armed message.
				triggeredFrameLogged = false;
				ip.drawString(translator.translate("Recording binary data"));
			} else if (triggeredFrameLogged) {
				ip.drawString(translator.translate("Recording triggered binary data"));
				triggeredFrameLogged = false;
			} else ip.drawString(translator.translate("Binary recording trigger armed"));
		}
		j = 0;
		if (peakLevelShown) {
			String level = IJ.d2s(levelDb, 2);
			while (level.length() < 6) level = " " + level;
			String s = peakLabel + ": " + level + " " + dbLabel;
			int w = fm.stringWidth(s);
			ip.moveTo(imageWidth - w - margin, size + margin + size * j++);
			ip.drawString(s);
		}
		if (stoplightMode && !useRoiGroup) {
			// The light is 5d by w*d (50 x 130): a rectangle whose corners are rounded by four
			// circles, with lamps at rows 1, 5 and 9.
			int d = 10;
			int w = 13;
			int l = d * w;
			// draw at the right edge, above the color bar
			int x = imageWidth - 4 * d - 3 * margin - 1;
			// Its bottom edge ends margin plus one pixel above the colour bar box.
			int y = backgroundY - l - margin - 1;
			ip.setColor(Color.black);
			ip.fill(new Roi(x + 1 * d, y, 3 * d, d));
			ip.fill(new Roi(x + 1 * d, y + (w - 1) * d, 3 * d, d));
			ip.fill(new Roi(x, y + 1 * d, 5 * d, (w - 2) * d));
			ip.fillOval(x, y, 2 * d, 2 * d);
			ip.fillOval(x + 3 * d, y, 2 * d, 2 * d);
			ip.fillOval(x, y + (w - 2) * d, 2 * d, 2 * d);
			ip.fillOval(x + 3 * d, y + (w - 2) * d, 2 * d, 2 * d);
			// An alarmLevel other than 0, 1 or 2 leaves every lamp dark.
			if (alarmLevel == 0) {
				ip.setColor(Color.red);
				ip.fillOval(x + 1 * d, y + 1 * d, 3 * d, 3 * d);
			}
			if (alarmLevel == 1) {
				ip.setColor(accentColor);
				ip.fillOval(x + 1 * d, y + 5 * d, 3 * d, 3 * d);
			}
			if (alarmLevel == 2) {
				ip.setColor(Color.green);
				ip.fillOval(x + 1 * d, y + 9 * d, 3 * d, 3 * d);
			}
		}
	}


	private ImageProcessor makeColorBar(IndexColorModel model, int size, int line, Color outlineColor) {
		int colorBarWidth = size / 2;
		int colorBarHeight = (128 * size) / (6 * 4);
		int totalWidth = colorBarWidth + 2 * line;
		int totalHeight = colorBarHeight + 2 * line;

		ImageProcessor cb = new ColorProcessor(totalWidth, totalHeight);
		int mapSize = model.getMapSize();
		byte[] reds = new byte[mapSize];
		byte[] greens = new byte[mapSize];
		byte[] blues = new byte[mapSize];
		model.getReds(reds);
		model.getGreens(greens);
		model.getBlues(blues);

		int v, y;
		cb.setLineWidth(1);
		for (int i = 0; i < colorBarHeight; i++) {
			// Maps row to colour index; with 256 entries and 96 rows the top row uses entry 253.
			v = (int) Math.round((double) i * mapSize / colorBarHeight);
			if (v < 0) v = 0;
			cb.setColor(new Color(reds[v] & 255, greens[v] & 255, blues[v] & 255));
			y = totalHeight - line - i - 1;
			cb.moveTo(line, y);
			cb.lineTo(line + colorBarWidth, y);
		}

		cb.setColor(outlineColor);
		cb.setLineWidth(line);
		// Half-line offsets keep the thick outline inside the image.
		cb.moveTo(line / 2, line / 2);
		cb.lineTo(totalWidth - line / 2, line / 2);
		cb.lineTo(totalWidth - line / 2, totalHeight - line / 2);
		cb.lineTo(line / 2, totalHeight - line / 2);
		cb.lineTo(line / 2, line / 2);

		return cb;
	}


	/**
	 * Multiplies a by b in place, element by element; b needs at least a.length entries.
	 */
	void multiply(float[] a, float[] b) {
		int n = a.length;
		for (int j = 0; j < n; j++)
			a[j] *= b[j];
	}


	/**
	 * Fills only n/4 entries, a quarter period, which covers every index fft uses. For n=16 the
	 * step is 22.5 degrees.
	 */
	static void makeTwiddles(int n, float[] sin, float[] cos) {
		int m = n / 4;
		double phase = 0.0;
		double delta = 6.2831853071795859 / n;
		for (int j = 0; j < m; j++) {
			cos[j] = (float) Math.cos(phase);
			sin[j] = (float) Math.sin(phase);
			phase += delta;
		}
	}


	/**
	 * Transforms n real floats in place from offset. n must be a power of two from 4 up to 32768,
	 * and sin and cos must come from makeTwiddles with the same n.
	 */
	static void fft(float[] ptr, int offset, int n, float[] sin, float[] cos) {
		// Gives log2 n for a power of two; 1024 gives 10.
		int bits = highestBit(n);
		bitReversePermute(ptr, offset, bits, n);

		// first two stages combined as 4-point butterflies
		int half = 2;
		int quarter = n / 4;
		for (int j = 0; j < quarter; j++) {
			int i0 = j * 4;
			int i1 = i0 + 1;
			int i2 = i0 + half;
			int i3 = i1 + half;
			float sum01 = ptr[offset + i0] + ptr[offset + i1];
			float diff01 = ptr[offset + i0] - ptr[offset + i1];
			float sum23 = ptr[offset + i2] + ptr[offset + i3];
			float diff23 = ptr[offset + i2] - ptr[offset + i3];
			ptr[offset + i0] = sum01 + sum23;
			ptr[offset + i1] = diff01 + diff23;
			ptr[offset + i2] = sum01 - sum23;
			ptr[offset + i3] = diff01 - diff23;
		}

		// remaining stages with twiddle factors
		if (bits > 2) {
			int span = 4;
			int halfSpan = 2;
			int groups = quarter / 2;
			// Each stage doubles span and halves groups, so k*groups stays below n/4, the table
			// size.
			for (int stage = 2; stage < bits; stage++) {
				for (int g = 0; g < groups; g++) {
					int base = g * span * 2;
					int a0 = base;
					int a1 = a0 + span;
					int b0 = a0 + span / 2;
					int b1 = b0 + span;
					float t0 = ptr[offset + a0];
					ptr[offset + a0] = ptr[offset + a0] + ptr[offset + a1];
					ptr[offset + a1] = t0 - ptr[offset + a1];
					float t1 = ptr[offset + b0];
					ptr[offset + b0] = ptr[offset + b0] + ptr[offset + b1];
					ptr[offset + b1] = t1 - ptr[offset + b1];
					// Each k is paired with its mirror span-k, so the pair forms one complex value
					// and the array stays real.
					for (int k = 1; k < halfSpan; k++) {
						int r0 = k + base;
						int r1 = r0 + span;
						int s0 = span - k + base;
						int s1 = s0 + span;
						int tw = k * groups;
						float re = ptr[offset + r1] * cos[tw] + ptr[offset + s1] * sin[tw];
						float im = ptr[offset + s1] * cos[tw] - ptr[offset + r1] * sin[tw];
						ptr[offset + r1] = ptr[offset + r0] - re;
						ptr[offset + r0] = ptr[offset + r0] + re;
						ptr[offset + s1] = ptr[offset + s0] + im;
						ptr[offset + s0] = ptr[offset + s0] - im;
					}
				}
				span *= 2;
				halfSpan *= 2;
				groups /= 2;
			}
		}
	}

	/**
	 * Scans down from bit 15. If n has no set bit in 0..15 no bit is found and the loop never
	 * ends.
	 */
	static int highestBit(int n) {
		int bit;
		for (bit = 15; !isBitSet(n, bit); bit--)
			;
		return bit;
	}


	static boolean isBitSet(int val, int bit) {
		return (val & 1 << bit) != 0;
	}


	/**
	 * Uses a scratch array of n floats per call; ptr needs offset+n elements.
	 */
	static void bitReversePermute(float[] ptr, int offset, int l, int n) {
		int i, j;
		float[] tmp = new float[n];
		for (i = 0; i < n; i++) {
			j = reverseBits(i, l);
			tmp[i] = ptr[offset + j];
		}
		for (i = 0; i < n; i++)
			ptr[offset + i] = tmp[i];
	}


	/**
	 * Reverses the low top bits: with top 3, 1 (001) becomes 4 (100) and 6 (110) becomes 3 (011).
	 * Inputs must be below 2^top.
	 */
	static int reverseBits(int original, int top) {
		int i;
		int reversedBits = 0;
		for (i = 0; i <= top; i++) {
			boolean isSetLower = (original & 1 << i) != 0;

			if (isSetLower) {
				// When i equals top the shift count is -1, which Java masks to 31; the 0xFFFF mask
				// below drops that bit.
				reversedBits = reversedBits | 1 << top - i - 1;
			}
		}

		int reverse = reversedBits & 0xFFFF;
		return reverse;
	}
}
