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

/**
 * Shared state for acquisition, beamforming, display and controls. Most fields are volatile, so a
 * write on one thread is seen by the next read on another. Volatile does not make
 * read-modify-write steps such as increments atomic, so a counter updated from more than one
 * thread needs a lock around each update.
 */
public class BX implements	KeyListener{

double version = 4.202;
String buildDate = "October 8, 2018";
double dataVersion = 0;               
AuxControl acquisition = null;
AnalysisWindow acquisitionThread = null;
	
ControlPanel controlPanel = null;
Java2DFrameConverter frameConverter = null;
boolean cameraRunning = false;
TextWindow logWindow = null;
volatile boolean running = false;
volatile boolean paused = false;
	
volatile int currentSlice = 0;
volatile boolean active = true;
volatile boolean ready = true;
volatile boolean abortRequested = false;
volatile boolean stopRequested = false;

volatile int phaseCounter;
volatile double blockPeriodMs;
	
volatile boolean calibrated = false;
volatile String serialNumber = "serial";

ImageCanvas canvas = null;
SettingsStore defaultPrefs;
DataInputStream dataInput = null;
boolean dirty = false;
int keyLength = 6; //Hard-coded to be keyLength = 6
SettingsStore settings;
String dataFilePath = null;
String arrayFilePath = null;
CcmAccess ccmAccess = null;
DataSource dataSource = null;
	
volatile boolean acquiring = false;
volatile boolean acquiring2 = false;
volatile boolean displaying = false;

volatile int writeIndex = 0;
volatile int readIndex = 0;
volatile boolean bufferWrapped = false;
volatile boolean capturing = false;
		
volatile boolean busy = false;
volatile int displayFrame = 0;
volatile boolean activeFocus = true;
volatile boolean cameraReady = false;

/**
 * Twelve names, so any index into this array must lie in 0 to 11; entry 0 is "Red Hot".
 */
static final String[] lutNames ={"Red Hot", "Rainbow", "Fire", "Grays", "Ice",
								"Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
volatile int lutIndex = 0;
volatile int outputMode = 0;
volatile int labelPlacement = 0;
boolean autoScale2 = false;

FloatControl gainControl = null;
BooleanControl muteControl = null;

int[] cameraPixels = null;
int[] displayPixels = null;
double[][] fdbfMatrix = null;
int[] beamPixels = null; 
boolean[] insideMask = null;
double[] delayLine = null;
volatile int roiCount = 0;
volatile int lastChannelCount = 0;
int fftSize2 = 1024;
volatile boolean stopped = false;
volatile boolean arrayLoaded = false;

volatile boolean active2 = false;
Zmat arrayMatrix = null;
Zmat inverseMatrix = null;
Zmat covariance = null;

float dbBase = (float)-21.5;
String arrayPath = "C:\\Arrays\\array.txt";
String logoPath = "C:\\Arrays\\optinavLogoTiny.tif";
String binaryDataPath = "C:\\Arrays\\dataFile.bin";
float blendAlpha = (float)0.3;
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
ImagePlus tempImage = null;
ImageProcessor colorProcessor = null;
float[] floatBuffer = null;

int destX;
int height;
int destY;
int bottomMargin;
int bandIndex = 0;

volatile int currentRow = 0;
volatile boolean alive = true;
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
Scrollbar frameScrollbar = null;
Scrollbar contrastBar = null;
JCheckBox autoCheckBox2 = null;
boolean calibrating = false;
boolean logActive = false;
DataOutputStream logStream = null;
DataOutputStream logStream2 = null;

boolean bigEndian;
JButton startButton, saveButton, logButton, loadButton, calibrateButton;
JButton pauseButton;
volatile boolean finished = false;

volatile boolean beamformEnabled = true;
volatile float maxFrequency = 1000.0f;
volatile long frameCounter = 0;
volatile long lastEdgeFrame = 0;
volatile long edgeInterval = 0;
volatile double gamma = 1.0;
volatile boolean clipToRoi = false;
volatile boolean fdbfActive = false;

volatile boolean dataValid = false;
volatile boolean closed = false;

/**
 * The sensor size is exactly twice the image size on each axis, 1280x960 against 640x480, while
 * binning starts at 1.
 */
int imageWidth = 640;
int imageHeight = 480;
int sensorWidth = 1280;
int sensorHeight = 960;
volatile long lastTimestamp;
int binning = 1;

/**
 * The grid is half the image on each axis, 320x240 against 640x480.
 */
int gridWidth = 320;
int gridHeight = 240;
/**
 * Computed once when the object is built, from the initial grid sizes: 320*240 = 76800. Later
 * changes to gridWidth or gridHeight do not update it. It must stay declared after them, since
 * fields initialize in text order and an earlier position would read both as 0.
 */
int gridSize = gridWidth*gridHeight;

volatile boolean initialized = false;

double[][] colorTable;
	
double[][] rayVectors = null;
boolean[] maskFlags = null;
double[] levels = null;

ImageProcessor outputProcessor = null;
ImageStack frameStack = null;
ImagePlus stackImage = null;
	
int sampleRate = 0;	
int fftSize;
int blockSize;
int blockSize2;
int gridCols; 
int blockSize3;
int blocksPerFrame;
int matrixSize;
int bufferSize;
double currentTime;
double frameDuration;
double secondsPerRing;
int bufferLength;
int blocksPerRing;

int[] ringBuffer = null;
boolean lastBit;
float[][] spectrogram = null;
int levelCount;

int[] bandIndices = null;
volatile boolean hasRoi = false;
volatile double lowerBound = 0.0;
volatile double pointY = 0.0;
volatile double maxRange = 100.0;
volatile float maxError = 1.0e8f;
	
double recordSeconds;
float[] audioOut = null;
int audioCapacity;
volatile int sampleCounter;
double framesPerSecond;
double maxSpectFreq;
int centerX;
int centerY;
int radiusPx;
	
int byteBufferSize;
byte[] byteBuffer;
long binWidthSec = 0;
long startTime = 0;
volatile boolean filterOn = false;
volatile boolean smoothOn = false;
volatile double levelDb = -99;
volatile boolean loopReplay = false;

double delaySeconds;
double frequency2;
volatile float lastValue;
volatile int orientation = 0;
volatile double displayMagnification = 1.0;
volatile double offsetFactor = 1.0;
volatile double dynamicRange2 = 25.0;
volatile double dialogMagnification = 2.0;
volatile double decayRate = 0.2;
volatile double cutoffHz = 1000;
volatile double maxFrequency2 = 10000;
volatile boolean lutEnabled = true;
volatile boolean logEnabled = true;
volatile boolean plotIntegral = true;
volatile boolean fitEnabled = true;
	
volatile int lineWidth = 1;

volatile boolean gridEnabled = true;
double baseline = -1.0;
Font dialogFont = null;
Font labelFont = null;

volatile double displayScaleX, displayHeight, meanPeak, centroid, spectrogramWidth, skew;
AudioInputStream audioStream = null;
SourceDataLine audioLine = null;
byte[] audioBytes = null;
float[] audioSamples = null;
int audioFrames;
/**
 * Twenty entries, each between 0 and 38.
 */
int[] delayTable = {20,25,30,35,23,28,33,38,0,5,10,15,3,8,13,18,21,26,31,36};

float[][] blockSpectra = null;
Zmat regressionMatrix = null;
float[] bandPowers;
float[] spectrumPower;
float[][] crossSpectra;

boolean hdrEnabled = true;
int activeIndex; 
int columns;
/**
 * Must stay above dbScale, which reads it during construction. Moved below, dbScale would see 0
 * here and become infinite.
 */
double lnTen = Math.log(10);
/**
 * Converts a natural logarithm to decibels, since 10*log10(x) = dbScale*ln(x) with dbScale about
 * 4.343. For x = 100, ln(100) is about 4.605, giving 20 dB.
 */
float dbScale = (float)(10.0/lnTen);
volatile double decayTime=0.0;
volatile double tiltX = 0.0;
volatile double tiltY = 0.0;
volatile double fieldAngle = 2.0;
volatile double scaleFactor = 1.0;
volatile double distortion = 0.0;
volatile boolean circular = false;
volatile int cameraChoice = 0;
volatile boolean apodized = true;
volatile double ambientTemp = 25.0;
volatile double machX = 0.0;
volatile double deltaValue = 0.0;
volatile double drift = 0.0;
int selectedIndex = 0;

volatile double lastZeroDelay=0.0;

volatile double lastZeroOffset=0;
volatile double lastGainScale = 2.0;
volatile double lastGainFactor = 1.0;
volatile double accumulator = 0.0;
volatile boolean clipping = false;
volatile int clipCount = 0;
volatile boolean lastApodized = true;
volatile double lastOffset = 25.0;
volatile double lastRangeOffset = 0.0;
volatile double lastRangeBias = 0.0;
volatile double lastRangeShift = 0.0;
	
volatile int averageCount = 1;
volatile float smoothFraction = 0.0f;
/**
 * Evaluated once at construction from smoothFraction's initial 0.0, so it starts at 1.0. Assigning
 * smoothFraction later leaves this unchanged, so the two must be set together to keep their sum at
 * 1.
 */
volatile float complement = 1.0f - smoothFraction;
	
volatile int frameRate = 30;
volatile double frequency = 4000.0;
volatile double currentOrder = 1.0;
volatile int repeatCount = 1;
volatile double defaultMax = 100.0;
volatile double brightnessValue = 40.0;
volatile double biasLevel = 0.0;
volatile boolean liveMode = true;
volatile boolean showDate = true;
volatile boolean showElapsed = true;
volatile boolean autoRange = true;
volatile boolean aWeight = false;
volatile boolean armed = false;
volatile boolean fastMode = false;
volatile boolean autoScale = true;
volatile boolean dialogOpen = false;
volatile boolean paintPending = false;
volatile boolean forceRepaint = false;
volatile boolean frozen = false;
volatile boolean adaptive = true;
volatile int errorCount = 0;
volatile int frameLag = 10;
volatile int maxRetries = 2;
volatile float freqTrigger = 1000;
volatile int frequencyCutoff = 1;
volatile float minPower = -100.0f;
volatile boolean tracking = false;
volatile boolean pendingSave = false;
	
int activeChannels;
FrameGrabber frameGrabber = null;
volatile double rollAngle = 0.0;
volatile double pitchAngle = -10.0;
IndexColorModel colorModel = null;
ImagePlus graphImage = null;
ImagePlus dialogImage = null;
volatile double dynamicRange = 20.0;
volatile boolean steering = false;
double gainFactor = 1.0;
int plotWidth = 400;
int binCount = 256;
volatile double altitude = 0.0;
volatile double angleY = 0.0;
volatile double baseDistance = 3.0;
int currentIndex;
int[] binRange = new int[2];
volatile double aspectRatio = 1.0;
Plot plot = null;
	
PlotWindow plotWindow = null;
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
float[] filterCoeffs = null;
float[] kernelBuffer = null;
float[] fftCos = null;
float[] fftSin = null;
float[] frameSpectrum = null;
float[][] channelData = null;
float[] diagBuffer = null;
double[][] jacobianMatrix = null;

float binWidth;
boolean matched = false;
boolean dropped = false;

Zmat inverseMatrix2 = null;
Zmat gramMatrix = null;
Zmat gainMatrix = null;
Zmat phaseMatrix = null;
Zmat instantCov = null;
Zmat blockCov = null;
	
int dimension = 0;
int order = 4;
Z complexValue = null;
Z complexResult = null;

Zmat[] matrixList;
Zmat[] matrixHistory;
Zmat[] matrixCache;
boolean[] activeChannels2 = null;
double[] doubleBuffer = null;
ColorProcessor beamColorProcessor = null;
ImageProcessor annotationProcessor = null;
float[] outputBuffer = null;
boolean[] pixelValid = null;
double angleOffset = 0.0;
double angleScale = 0.0;
int maxIndex;
int pairIndex = 0;

double[] accumulator2;
double[] dataY;

PressureWindow roiSource = null;
PressureWindow inputWindow = null;
	
volatile int pollInterval = 1;
volatile int pollCount = 2;
	
volatile boolean cancelled = false;

volatile boolean fileMode = false;

private int[] cachedIndices  = null;
int[] blockPixels = null;
int[] auxPixels = null;
int[] binEdges = null;

protected int theInitialSkip = 5;
protected int theTakeFrame = 1;
protected int theSkipFrame = 0;

volatile JButton toggleButton;
volatile JCheckBox checkBox;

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
float[] sampleBuffer = null;
volatile JLabel statusLabel;
volatile JLabel valueLabel;
volatile JLabel timeLabel;
volatile JLabel countLabel;
volatile JLabel infoLabel;
ImageViewWindow displayWindow = null;
ConsoleWindow consoleWindow = null;
/**
 * SimpleDateFormat keeps mutable formatting state, so each instance must be used by one thread at
 * a time.
 */
SimpleDateFormat dateFormat = null;
SimpleDateFormat dateFormat2 = null;
/**
 * Five modes; currentMode starts as "None", which matches entry 0.
 */
private static final String[] MODE_NAMES = {
	        "None", "Stoplight", "SeparateImages", "FDBF", "Drone"
	    };
boolean colorCoded = false;
boolean droneMode = false;
boolean sendingCommand = false;
boolean awaitingReply = false;
int commandIndex = 0;
String currentMode = "None";
volatile double redThreshold = 100;
volatile double greenThreshold = 0.0;
volatile int alarmLevel = 0;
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
double maxLogTime = 60.0;
volatile int lastCommand = 0;
volatile int framesLogged = 0;
volatile boolean interlaced = false;
volatile boolean autoGain = false;
volatile boolean autoExposure = false;
/**
 * Vector locks each call separately. Iterating, or checking and then acting over several calls
 * from different threads, still needs an outer lock.
 */
Vector checkboxes = null;
	
Vector frameList = null;
Vector choices = null;
Vector errorList = null;
String keyStatus = "No key";
LicenseDialog keyHandler = null;
String inputFileName = null;
volatile int bandwidthChoice = 1;
JButton helpButton;
	volatile boolean keyPressed=false;
	volatile float keyLevel=(float)0.0;
	boolean keyEnabled=true;
	LicenseDialog secondaryKeyHandler = null;
	TextField keyField = null;
	
	volatile int spareCounter1;
	volatile int spareCounter2;
	volatile int spareCounter3;
	volatile int spareCounter4;
	
	volatile int savedPlotX;
	volatile int savedPlotY;
	volatile int savedPlotWidth;
	volatile int savedPlotHeight;
	
	volatile int displayWindowX;
	volatile int displayWindowY;
	volatile int displayWindowWidth;
	volatile int displayWindowHeight;
	
	volatile int controlWindowX;
	volatile int controlWindowY;
	volatile int controlWindowWidth;
	volatile int controlWindowHeight;
	
	volatile int consoleX;
	volatile int consoleY;
	volatile int consolePlaced;

	volatile int peakWindowHeight;

	volatile int inputWindowX;
	volatile int inputWindowY;
	volatile int inputWindowWidth;
	volatile int inputWindowHeight;
	
	volatile int phaseWindowX;
	volatile int phaseWindowY;
	volatile int phaseWindowWidth;
	volatile int phaseWindowHeight;
	TableWindow stateHolder = null;
	volatile boolean synchronizing = false;
	Zmat inputMatrix = null;
	Zmat outputMatrix = null;
	Zmat errorMatrix = null;
	
	volatile double dBgain;
	volatile double audioGain;
	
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
	  double[] levelValues = null;
	  double[] peakValues = null;
	  int bufferCount = 0;
	 boolean firmwareAbove5 = false;
	 
	Messages translator = null;
	int dialogColumns = 0;
}
