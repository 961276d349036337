package dalvaRex;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GUI;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.io.Opener;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Real-time beamforming with a microphone array.
 */
public class Beamformer implements KeyListener
{
	/** Version number */
	double version = 4.202;
	/** Date of this version */
	String buildDate = "October 8, 2018";
	double dataVersion = 0;

	AuxControl acquisition = null;
	AnalysisWindow acquisitionThread = null;
	ControlPanel controlPanel = null;
	volatile int currentSlice = 0;
	volatile boolean active = true;
	volatile boolean ready = true;
	volatile boolean abortRequested = false;
	/** Stop requested while playing a file */
	volatile boolean stopRequested = false;
	volatile boolean calibrated = false;
	/** Input stream of the played file */
	DataInputStream dataInput = null;

	boolean dirty = false;
	/** Number of hex digits in license string */
	int keyLength = 6;
	/** Persistent settings */
	SettingsStore settings;
	/** Interface to microphone array */
	CcmAccess ccmAccess = null;
	DataSource dataSource = null;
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
	volatile boolean cameraReady = false;
	boolean autoScale2 = false;
	BooleanControl muteControl = null;
	/** Power of each logged region of interest */
	double[] delayLine = null;
	/** Number of regions of interest that are logged */
	volatile int roiCount = 0;
	/** Value of roiCount when the column heads were last written */
	volatile int lastChannelCount = 0;
	volatile boolean stopped = false;
	volatile boolean active2 = false;

	/** Spectrogram window */
	ImageWindow imageWindow;
	/** Spectrogram image */
	ImageProcessor displayProcessor = null;
	/** Destination x for data, left axes boundary */
	int destX;
	/** Spectrogram y floor, bottom axis space  */
	int bottomMargin;
	/** Frame position slider */
	Scrollbar frameScrollbar;
	JCheckBox autoCheckBox2;
	DataOutputStream logStream = null;

	JButton loadButton;
	JButton calibrateButton;
	JButton pauseButton;
	volatile boolean finished = false;
	volatile float maxFrequency = 1000;
	/** Plot against engine order instead of frequency */
	volatile boolean fdbfActive = false;
	volatile boolean closed = false;

	int binning = 1;
	/** Grid width in points */
	int gridWidth = 320;
	/** Grid height in points */
	int gridHeight = 240;
	volatile boolean initialized = false;

	double[][] colorTable;
	double[][] rayVectors = null;
	/** Sample rate in Hz */
	int sampleRate = 0;
	/** Length of FFT analysis block */
	int fftSize;
	/**	Number of data points in block */
	int blockSize;
	/**
	 * Samples per frame. readIndex and writeIndex divided by this give frame numbers.
	 */
	int blockSize3;
	/**	Time interval represented by a single FFT */
	double binWidthSec;
	/** Time interval represented by one circular ring of data */
	double secondsPerRing;
	/**	Number of frames in the buffer */
	int bufferLength;
	/**	Audio sample rate for playback */
	int levelCount;
	/** Highest spectrogram frequency in kHz */
	double maxSpectFreq;

	/** Date and time stamp in milliseconds */
	long currentTime = 0;
	/** Date and time of first frame sampled */
	long startTime = 0;
	/** Level in dB */
	volatile double levelDb = -99;
	double frequency2;
	/** Magnification of display window */
	volatile double displayMagnification = 1;
	/** Magnification of spectrogram window */
	volatile double offsetFactor = 1;
	/** Upper plot frequency in kHz */
	volatile double dynamicRange2 = 25;
	/** Dialog magnification */
	volatile double dialogMagnification = 2.0;
	/** Font for dialogs and the spectrum plot */
	Font dialogFont = null;
	/** Unmagnified width of display window */
	volatile double displayScaleX;
	/** Unmagnified height of display window */
	volatile double displayHeight;
	/** Width of spectrum plot window in pixels */
	volatile double plotWidth;
	/** Height of spectrum plot window in pixels */
	volatile double plotHeight;

	/** Output device for microphone sound samples */
	SourceDataLine audioLine = null;

	/**	Current number of points in spectrum */
	int activeIndex;
	/**	Scale factor from power to decibels */
	float dbScale = (float) (10.0 / lnTen);
	/** Time in seconds to step back */
	volatile double timeShift = 0;
	/** Tilt in degrees along x */
	volatile double tiltX = 0;
	/** Tilt in degrees along y */
	volatile double tiltY = 0;
	/** Circular (polar) grid */
	volatile boolean circular = false;
	/** Steering frequency in Hz */
	volatile double frequency = 4000;
	/** Engine order of the steering frequency */
	volatile double currentOrder = 1;
	/** Maximum of power scale in dB */
	volatile double defaultMax = 100;
	/** Minimum of power scale in dB */
	volatile double biasLevel = 0;
	volatile boolean liveMode = true;
	volatile boolean dialogOpen = false;

	/** Interface for video camera */
	FrameGrabber frameGrabber = null;
	/** Levels below this in dB are logged as -99 */
	volatile double angleY = 0;
	/** Distance from array to grid plane */
	volatile double baseDistance = 3.0;

	/** Index of the selected spectrum point */
	int currentIndex;
	/**  ImageJ plot of the spectrum */
	Plot plot = null;
	/**  ImageJ 1D plot window */
	PlotWindow plotWindow = null;
	/**  Canvas or display surface for 1D plot */
	ImageCanvas plotCanvas;
	/** Power array used for 1D spectrum plot */
	float[] dbValues = null;
	/** Frequency array used for 1D spectrum plot */
	float[] frequencies = null;
	/** Engine orders used for 1D spectrum plot */
	float[] magnitudeBuffer = null;
	/**	Frequency spacing in 1D spectrum */
	float binWidth;

	Zmat[] matrixList;

	/**	Selected grid point, as row-major index */
	int maxIndex;

	PressureWindow roiSource = null;
	PressureWindow inputWindow = null;
	/** Playback mode */
	volatile boolean fileMode = false;
	/** Display window */
	ImageViewWindow displayWindow = null;
	/** Text output window */
	ConsoleWindow consoleWindow = null;
	/** Format of logged time stamps */
	SimpleDateFormat dateFormat = null;

	/** Log a color zone with each line */
	boolean colorCoded = false;
	boolean droneMode = false;
	/** Warning zone: 1 yellow, 2 green, else red */
	volatile int alarmLevel = 0;
	volatile boolean autoExposure = false;

	/** License key last read or entered */
	String keyStatus = "No key";
	volatile float keyLevel = 0;

	/** Location and size of plot window */
	volatile int savedPlotX;
	/** Location and size of plot window */
	volatile int savedPlotY;
	/** Location and size of plot window */
	volatile int savedPlotWidth;
	/** Location and size of plot window */
	volatile int savedPlotHeight;
	/** Location and size of console window */
	volatile int consoleX;
	/** Location and size of console window */
	volatile int consoleY;
	/** If not zero, open console at saved location */
	volatile int consolePlaced;
	/** Window whose bounds are saved with the settings */
	TableWindow stateHolder = null;

	/** Synchronize on this string to manage spectrum UI with time synchronized data fetch */
	String syncLock = "Synchronize on this";

	/** Translations of UI strings */
	Messages translator = null;
	int dialogColumns = 0;

	/**
	 * Writes one line of results to the console window
	 */
	void refreshOutput()
	{
		// When the number of logged regions changes, or autoExposure is set, the console is
		// cleared and the column heads are rewritten, so heads and data columns stay in step.
		if (liveMode && (lastChannelCount != roiCount || autoExposure))
		{
			if (consoleWindow != null)
				consoleWindow.clear();
			openPeakList();
			lastChannelCount = roiCount;
		}

		// This reads as (!liveMode && !droneMode) || dialogOpen. The inner branch writes only when
		// liveMode is set, so with liveMode clear nothing is appended.
		if (!liveMode && !droneMode || dialogOpen)
		{
			// One column per region of interest
			if (liveMode && roiCount > 0)
			{
				String time2 = dateFormat.format(new Date(currentTime));
				String txt2 = IJ.d2s((currentTime - startTime) / 1000.0d, 3);
				txt2 += "\t" + IJ.d2s(frequency, 1);
				if (fdbfActive)
					txt2 += "\t" + IJ.d2s(maxFrequency, 1) + "\t" + IJ.d2s(frequency / (maxFrequency / 60.0f), 2);
				txt2 += "\t" + IJ.d2s(keyLevel, 2);
				for (int i = 0; i < roiCount; i++)
				{
					// dbScale is 10/ln 10, so this is 10*log10(power); a power of 1e6 gives 60 dB.
					// The 1e-99 term keeps log finite when power is zero.
					double dB = dbScale * Math.log(delayLine[i] + 1.0e-99);
					// Levels below angleY are logged as -99.
					if (dB < angleY)
						dB = -99;
					txt2 += "\t" + IJ.d2s(dB, 2);
				}
				txt2 += "\t" + time2;

				this.consoleWindow.append(txt2 + "\n");
				if (!consoleWindow.isVisible())
				{
					if (consolePlaced != 0)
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
				double depth = gridVert - gridHeight / 2;
				double offAxis = Math.sqrt(horiz * horiz + depth * depth);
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
						double distance = Math.tan(elevation);
						x = baseDistance * distance * horiz / offAxis;
						// y is negated because image rows increase downward.
						y = -baseDistance * distance * depth / offAxis;
						elevation = elevation * (180.0 / Math.PI);

						// The azimuth runs clockwise from +y: a point on +y gives 0 and a point on
						// +x gives 90.
						angle = 90 - Math.atan2(y, x) * 180.0 / Math.PI;
					}
				}
			}
			else
			{
				// frequency2/1000 is used as an angle in radians per grid step. With frequency2 5
				// and baseDistance 3, one step is about 0.015 along the plane.
				double scale2 = baseDistance * Math.tan(frequency2 / 1000.0);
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
			String k = null;
			k = txt + "\t" + IJ.d2s(frequency, 1);
			if (fdbfActive)
			{
				k += "\t" + IJ.d2s(maxFrequency, 1) + "\t" + IJ.d2s(frequency / (maxFrequency / 60.0f), 2);
			}
			if (colorCoded)
			{
				// Any alarmLevel other than 1 or 2, including the initial 0, reports red.
				String zone = "red";
				if (alarmLevel == 1)
					zone = "yellow";
				else if (alarmLevel == 2)
					zone = "green";
				k += "\t" + IJ.d2s(levelDb, 2) + "\t" + zone + "\t" + IJ.d2s(keyLevel, 2) + "\t" + IJ.d2s(elevation, 1) + "\t" + IJ.d2s(angle, 1) + "\t"
						+ IJ.d2s(x, 3) + "\t" + IJ.d2s(y, 3) + "\t" + IJ.d2s(baseDistance, 3) + "\t" + time;
			}
			else
				k += "\t" + IJ.d2s(levelDb, 2) + "\t" + IJ.d2s(keyLevel, 2) + "\t" + IJ.d2s(elevation, 1) + "\t" + IJ.d2s(angle, 1) + "\t" + IJ.d2s(x, 3)
						+ "\t" + IJ.d2s(y, 3) + "\t" + IJ.d2s(baseDistance, 3) + "\t" + time;
			if (liveMode)
			{
				this.consoleWindow.append(k + "\n");
				// Reopen the text window if it was closed
				if (!this.consoleWindow.isVisible())
				{
					if (consolePlaced != 0)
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
			keyStatus = settings.get("optinav.licenseKey", "no key");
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

		int currentFrameNorm = frameScrollbar.getValue();

		if (keyCode == KeyEvent.VK_UP)
		{
			// currentIndex stays within 0..activeIndex - 1, and currentOrder follows frequency.
			if (currentIndex < activeIndex - 1)
			{
				currentIndex++;
				frequency = frequencies[currentIndex];
				currentOrder = frequency / (maxFrequency / 60.0f);
				seekTo(currentFrameNorm, true);
			}
		}
		else if (keyCode == KeyEvent.VK_DOWN)
		{
			if (currentIndex > 0)
			{
				currentIndex--;
				frequency = frequencies[currentIndex];
				currentOrder = frequency / (maxFrequency / 60.0f);
				seekTo(currentFrameNorm, true);
			}
		}
		else if (keyCode == KeyEvent.VK_RIGHT)
		{
			// The frame stays within 0..bufferLength - 1.
			if (frameScrollbar.getValue() < bufferLength - 1)
			{
				currentFrameNorm++;
				seekTo(currentFrameNorm, false);
			}
		}
		else if (keyCode == KeyEvent.VK_LEFT)
		{
			if (frameScrollbar.getValue() > 0)
			{
				currentFrameNorm--;
				seekTo(currentFrameNorm, false);
			}
		}

		// This runs for every key, including keys other than the arrows.
		busy = true;
		updateRoiOffset(currentFrameNorm);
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

		displayProcessor.setColor(Color.white);

		int width = displayProcessor.getWidth();
		int height = displayProcessor.getHeight();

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
			displayProcessor.moveTo(leftMargin, baseline);
			displayProcessor.drawString(f);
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
			displayProcessor.moveTo(left, y);
			displayProcessor.lineTo(left - 3, y);
		}

		// Draw and label time axis
		double unit = 10;
		// Ticks are 1 s apart when a ring is under 40 s, otherwise 10 s apart.
		if (secondsPerRing < 40)
			unit = 1;
		double speed = 0;
		int baseline = displayProcessor.getHeight() - bottomMargin;
		for (int t = 0;; speed++, t++)
		{
			// One column spans binWidthSec seconds. With binWidthSec 0.02 and unit 1, ticks fall
			// every 50 pixels.
			int x = (int) (unit * t / binWidthSec) + destX;
			if (x >= width)
			{
				// Label axis showing duration of each scrolling window
				String time = IJ.d2s(secondsPerRing, 0) + "  seconds";
				int wide = fm.stringWidth(time);
				// bufferLength serves as the pixel width of the data area when centring the label.
				int offsetX = destX + bufferLength / 2 - wide / 2;
				int fountain = displayProcessor.getHeight();
				displayProcessor.moveTo(offsetX, fountain);
				displayProcessor.drawString(time);

				break;
			}
			displayProcessor.moveTo(x, baseline);
			displayProcessor.lineTo(x, baseline + 2);
			// Every tenth tick is drawn longer.
			if (speed % 10 == 0)
				displayProcessor.lineTo(x, baseline + 6);
		}
	}

	final void resumeSampling()
	{
		setIdleState();
	}

	/**
	 * In file mode, request a stop; otherwise call stopSampling directly
	 */
	final void requestStop()
	{
		// In file mode only the flag is set, and stopSampling is not called here.
		if (fileMode)
			stopRequested = true;
		else
			stopSampling();
	}

	/**
	 * Sets the acquisition flags and the button states
	 */
	private void stopSampling()
	{
		// Binning above 2 is reduced to 2 here.
		if (binning > 2)
			this.setResolution(2, true);

		active = true;
		ready = true;
		if (dataSource != null)
			dataSource.restart();
		acquiring = true;
		acquiring2 = true;
		if (this.muteControl != null)
			this.muteControl.setValue(autoCheckBox2.isSelected());
		displaying = true;
		pauseButton.setEnabled(false);
		calibrateButton.setEnabled(false);
		loadButton.setEnabled(true);

		stopRequested = false;
	}

	/**
	 * Clears the acquisition flags and updates the buttons
	 */
	final void setIdleState()
	{
		acquiring = false;
		acquiring2 = false;
		displaying = false;
		// Pause is enabled only when not calibrated.
		if (calibrated)
			pauseButton.setEnabled(false);
		else
			pauseButton.setEnabled(true);
		calibrateButton.setEnabled(true);
		loadButton.setEnabled(false);

		abortRequested = false;
	}

	/**
	 * Specifications for Java audio playback
	 * 
	 * @return		audio line format object
	 */
	private AudioFormat createAudioFormat()
	{
		// levelCount is the playback sample rate. 16-bit signed mono little-endian is 2 bytes per
		// frame.
		float rate = levelCount;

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
		int last = (int) (dynamicRange2 * 1e3f / binWidth) + 1;
		if (last > activeIndex - 1)
			last = activeIndex - 1;

		if (fdbfActive)
		{

			plot = new Plot(translator.translate("Spectrum"), translator.translate("Engine Order"), translator.translate("dB"), magnitudeBuffer, dbValues);
			plot.setFont(dialogFont);
			plot.setLimits(0, magnitudeBuffer[last], biasLevel, defaultMax);
		}

		else
		{

			plot = new Plot(translator.translate("Spectrum"), translator.translate("Frequency"), translator.translate("dB"), frequencies, dbValues);
			plot.setFont(dialogFont);
			plot.setLimits(0, frequencies[last], biasLevel, defaultMax);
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
				plotWindow.setLocationAndSize(20, 20, (int) plotWidth, (int) plotHeight);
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

		if (controlPanel != null)
			controlPanel.terminate();
		if (acquisitionThread != null)
			acquisitionThread.terminate();
		if (acquisition != null)
			acquisition.terminate();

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

		if (imageWindow != null)
		{
			settings.put("optinav.xSGw", imageWindow.getX());
			settings.put("optinav.ySGw", imageWindow.getY());
			settings.put("optinav.wSGw", imageWindow.getWidth());
			settings.put("optinav.hSGw", imageWindow.getHeight());
			settings.put("optinav.magSpectrogram", offsetFactor);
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
			double ratio = r.width / displayScaleX;
			displayMagnification = ratio;
			ratio = r.height / displayHeight;
			if (ratio < displayMagnification)
				displayMagnification = ratio;

			settings.put("optinav.magDisplay", displayMagnification);
		}
		if (roiSource != null)
		{
			settings.put("optinav.xPAw", roiSource.getX());
			settings.put("optinav.yPAw", roiSource.getY());
			settings.put("optinav.wPAw", roiSource.getWidth());
			settings.put("optinav.hPAw", roiSource.getHeight());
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
		if (stateHolder != null)
		{
			settings.put("optinav.xCDw", stateHolder.getX());
			settings.put("optinav.yCDw", stateHolder.getY());
			settings.put("optinav.wCDw", stateHolder.getWidth());
			settings.put("optinav.hCDw", stateHolder.getHeight());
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
			muteControl.setValue(autoCheckBox2.isSelected());

		active = true;

		// Reposition to correct time position by recalculating read pointer
		int tempBuffer = (int) (timeShift / binWidthSec);
		// The read position always steps back at least one frame.
		if (tempBuffer < 1)
			tempBuffer = 1;

		displaying = false;
		// readIndex counts samples, with blockSize3 samples per frame. For example, timeShift 0.5
		// s and binWidthSec 0.02 s step back 25 frames. The loop below wraps a negative frame into
		// 0..bufferLength-1.
		int newIndex = readIndex / blockSize3 - tempBuffer;
		while (newIndex < 0)
			newIndex += bufferLength;

		readIndex = newIndex * blockSize3;
		currentSlice = tempBuffer;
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
				updateSteering(frequency, rayVectors, colorTable, matrixList);
			}
			finished = true;
		}

		// Frame currently being written
		int currentPlaybackFrame = writeIndex / blockSize3;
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
		readIndex = newSlice * blockSize3;

		// The read position moves back by timeShift only when acquiring2 is clear.
		if (!acquiring2)
			updateIndex();

		drawOverlay();
		// The mute is released when the checkbox is not selected.
		if (!autoCheckBox2.isSelected() && muteControl != null)
			muteControl.setValue(false);
	}

	private ImagePlus loadLogo()
	{
		Opener m = new Opener();
		ImagePlus logo = m.openZip("Optinav.jar");
		return logo;
	}

	/**
	 * Position the data source at the byte offset computed from the arguments
	 * 
	 * @param inputStream	the source of the data
	 * @param firstPixel	scale applied to startByte
	 * @param startByte		poisition to fetch data
	 * @param pixelCount	divisor of the scaled position
	 * @param nBytes		number of bytes in a single sample
	 * @param currentFrame2	frame for which data is being read
	 * 
	 * @return				result of the data source
	 */
	private boolean readSample(DataInputStream inputStream, double firstPixel, int startByte, int pixelCount, int nBytes, int currentFrame2)
	{
		// The cast applies to the product only, and both divisions truncate. 0.5 * 8000 / 2 / 2
		// gives 1000.
		int correctedStartByte = (int) (firstPixel * startByte) / pixelCount / nBytes;
		return dataSource.seek(correctedStartByte);
	}
}
