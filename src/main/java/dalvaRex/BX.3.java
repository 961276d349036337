package dalvaRex;
import Jampack.Z;
import Jampack.Zmat;

import com.sig.ccm.CcmAccess;
import com.sig.ccm.CcmVersion;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.text.TextWindow;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.bytedeco.javacpp.videoInputLib.videoInput;

/**
 * Runs the BeamformX startup dialogs and chooses a live array via CcmAccess or a recorded .bin
 * file. It then derives the timing, transform length and grid size and stores the choices in
 * settings.
 */
public class BX implements KeyListener {	
	double version = 4.202;
	String buildDate = "October 8, 2018";
	double dataVersion = 0.0;
	
	ControlPanel controlPanel = null;
	boolean cameraRunning = false;
	TextWindow logWindow = null;
	volatile boolean running = false;
	volatile int phaseCounter;
	volatile String serialNumber = "serial";
	
	SettingsStore defaultPrefs;
	DataInputStream dataInput = null;
	
	boolean dirty = false;
	int keyLength = 6;
	SettingsStore settings;
	CcmAccess ccmAccess = null;
	volatile boolean acquiring = false;
	volatile boolean capturing = false;
	volatile boolean busy = false;
	
	String binaryDataPath = "C:\\Arrays\\dataFile.bin";
	boolean autoScale3 = true;
	boolean calibrating = false;
	int imageWidth = 640;
	int imageHeight = 480;
	int binning = 1;  
	int gridWidth = 320;
	int gridHeight = 240;
	int gridSize = gridWidth*gridHeight;
	int sampleRate = 0;  // samples per second
	int fftSize;
	int blockSize2;
	int blocksPerFrame;
	double frameDuration;
	double secondsPerRing;
	double framesPerSecond;
	double maxSpectFreq;
	volatile boolean loopReplay = false;
	
	volatile double dialogMagnification = 2.0;
	Font dialogFont = null;
	int activeIndex;
	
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
	
	volatile double lastZeroDelay = 0.0;
	volatile double lastZeroOffset = 0.0;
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
	volatile int pollCount = 2;
	volatile boolean cancelled = false;
		
	volatile boolean fileMode = false;
	
	SimpleDateFormat dateFormat = null;

	private static final String[] MODE_NAMES = { "None", "Stoplight",
			"SeparateImages", "FDBF", "Drone" };
	
	boolean colorCoded = false;
	boolean droneMode = false;
	
	boolean sendingCommand = false;
	boolean awaitingReply = false;
	int commandIndex = 0;
	String currentMode = MODE_NAMES[0];
	
	Vector checkboxes = null;
	Vector frameList = null;
	Vector choices = null;
	Vector errorList = null;

	String keyStatus = "No key";
	LicenseDialog keyHandler = null;
	String inputFileName = null;
	volatile int bandwidthChoice = 1;
	boolean firmwareAbove5 = false;
	Messages translator = null;
	int dialogColumns = 0;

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
		
		String[] arrayArray;
		// cancelled is set only when listCameraDevices finds an "IZONE" device. Only then is
		// "Connected array" offered, as index 0, with "File" as index 1.
		if (cancelled && ccmAccess != null)
			arrayArray = new String[] { translator.translate("Connected array"),
			translator.translate("File") };
		else
			arrayArray = new String[] { translator.translate("File") };

		String[] languageArray = { "English", "\u4e2d\u6587", "Deutsche" };
		keyHandler = new LicenseDialog(
				translator.translate("Operating Mode..."), dialogMagnification, dialogColumns);
		keyHandler.setFont(dialogFont);
		keyHandler.addMessage("BeamformX " + translator.translate("version") + " " + IJ.d2s(version, 3) + ", " + translator.translate(buildDate));

		if (ccmAccess == null)
			keyHandler.addMessage(translator.translate("SIG array connection software not installed"));

		if (!cancelled) keyHandler.addMessage(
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
		if (dataSourceIndex > arrayArray.length - 1)
			dataSourceIndex = arrayArray.length - 1;
		keyHandler.addChoice(translator.translate("Data source"), arrayArray,
				arrayArray[dataSourceIndex]);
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
				currentMode, 20);
		keyHandler.addCheckbox(
				translator.translate("Show connection log (for troubleshooting only)"),
				cameraRunning);

		checkboxes = keyHandler.getCheckboxes();
		frameList = keyHandler.getNumericFields();

		choices = keyHandler.getChoices();
		errorList = keyHandler.getStringFields();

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
				if (cameraRunning) appendLog("Opening CcmAccess");
				ccmAccess.open();
				// Gives the device a brief pause after opening, before the sample rate is set.
				try { Thread.sleep(100); } catch (InterruptedException ex) { }
				if (cameraRunning) appendLog("CcmAccess opened");
				
				boolean foundSampleRate = false; 
				
				// Both rates are tried in turn and the last one accepted wins. If both succeed,
				// the array is left at 50000 and firmwareAbove5 ends up false.
				try {
					System.out.println("Trying 51200");
					if (cameraRunning) appendLog("Trying 51200");
					ccmAccess.setSampleRate(51200);
					if (cameraRunning) appendLog("No error on 51200");
					System.out.println("No error on 51200");
					foundSampleRate = true;
					firmwareAbove5 = true;
					sampleRate = 51200;
				} catch (Exception ex) { 
					System.out.println("Error on 51200");
					if (cameraRunning) appendLog("Error on 51200");
				}
				
				try {
					System.out.println("Trying 50000");
					if (cameraRunning) appendLog("Trying 50000");
					ccmAccess.setSampleRate(50000);
					System.out.println("No error on 50000");
					if (cameraRunning) appendLog("No error on 50000");
					foundSampleRate = true;
					firmwareAbove5 = false;
					sampleRate = 50000;
				} catch (Exception ex) { 
					System.out.println("Error on 50000");
					if (cameraRunning) appendLog("Error on 50000");
				}

				if (cameraRunning) appendLog("foundSampleRate = " + foundSampleRate);
				if (cameraRunning) appendLog("theSampleRate = " + sampleRate);
				if (cameraRunning) appendLog("firmwareAbove5 = " + firmwareAbove5);

				CcmVersion ccmv = ccmAccess.getFirmwareVersion();
				int firmwareVersion = ccmv.getMajorNumber();
				if (cameraRunning) appendLog("firmwareVersion = " + firmwareVersion);
				settings.put("optinav.ccmFirmwareMajorVersionNumber", firmwareVersion);
				settings.put("optinav.ccmFirmwareMinorVersionNumber", ccmv.getMinorNumber());
				settings.put("optinav.ccmFirmwareRevisionNumber", ccmv.getRevisionNumber());
				ccmv = ccmAccess.getServiceVersion();
				settings.put("optinav.ccmServiceMajorVersionNumber", ccmv.getMajorNumber());
				if (cameraRunning) appendLog("ccmv.getMajorNumber() = " + ccmv.getMajorNumber());
				settings.put("optinav.ccmServiceMinorVersionNumber", ccmv.getMinorNumber());
				if (cameraRunning) appendLog("ccmv.getMinorNumber() = " + ccmv.getMinorNumber());
				settings.put("optinav.ccmServiceRevisionNumber", ccmv.getRevisionNumber());
				if (cameraRunning) appendLog("ccmv.getRevisionNumber() = " + ccmv.getRevisionNumber());
				ccmv = ccmAccess.getLibraryVersion();
				settings.put("optinav.ccmLibraryMajorVersionNumber", ccmv.getMajorNumber());
				if (cameraRunning) appendLog("ccmv.getMajorNumber() = " + ccmv.getMajorNumber());
				settings.put("optinav.ccmLibraryMinorVersionNumber", ccmv.getMinorNumber());
				if (cameraRunning) appendLog("ccmv.getMinorNumber() = " + ccmv.getMinorNumber());
				settings.put("optinav.ccmLibraryRevisionNumber", ccmv.getRevisionNumber());
				if (cameraRunning) appendLog("ccmv.getRevisionNumber() = " + ccmv.getRevisionNumber());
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
			
			// The current values are copied into the last* fields before the version-based resets
			// below overwrite scaleFactor, distortion, ambientTemp, machX, deltaValue and drift.
			lastZeroDelay = tiltX;
			lastZeroOffset = tiltY;
			lastGainScale = fieldAngle;
			lastGainFactor = scaleFactor;
			accumulator = distortion;
			clipping = circular;
			clipCount = cameraChoice;
			lastApodized = apodized;
			lastOffset = ambientTemp;
			lastRangeOffset = machX;
			lastRangeBias = deltaValue;
			lastRangeShift = drift;
			
			if (!defaultPrefs.readHeader(dataInput)) {  
				showError(translator.translate(
						"Error reading input file: ") + binaryDataPath + 
						"\n" + translator.translate(
								"Please select a binary (.bin) log file created by ") + "BeamformX");
	            return false;
	      }
			
			// Headers without a sample rate fall back to 50000. fftSize is then recomputed because
			// it depends on this rate.
			sampleRate = (int) defaultPrefs.getDouble("data.theSampleRate", 0.50e5);
			fftSize = reduceToFrameRate(fftSize);
			
			dataVersion = defaultPrefs.getDouble("data.version", 0.0);
			loopReplay = (dataVersion >= 1.1);
			if (dataVersion < 2.06) {
				scaleFactor = 1.0;
				distortion = 0.0;
			}
			
			if (dataVersion < 2.07) {
				ambientTemp = 25.0;
				machX = 0.0;
				deltaValue = 0.0;
				drift = 0.0;
			}
			
			// A missing header key yields -1 here, so frameDuration goes negative and blockSize2
			// is -1. The range check below then rejects the file.
			frameDuration = 1.0/defaultPrefs.getDouble("data.framesPerSecond", -1.0);
			blockSize2 = (int)defaultPrefs.getDouble("data.theBlockSize", -1.0);
			// Example: sampleRate 50000, 9.8 frames per second gives frameDuration 0.10204 s. With
			// blockSize2 1024 that is 4.98 blocks, rounded to 5, bumped to 6 to make it even, so
			// frameDuration becomes 6*1024/50000 = 0.12288 s.
			blocksPerFrame = (int) (sampleRate*frameDuration/blockSize2 + 0.5);  // Round to nearest
			// A frame always holds an even number of blocks, at least 2.
			if (blocksPerFrame < 2) blocksPerFrame = 2;
			if ((blocksPerFrame%2) == 1) blocksPerFrame++;
			frameDuration = 1.0*blocksPerFrame*blockSize2/sampleRate;
			imageWidth = (int)defaultPrefs.getDouble("data.width", -1.0);
			imageHeight = (int)defaultPrefs.getDouble("data.height", -1.0);
			serialNumber = defaultPrefs.getString("data.serialNumber", serialNumber);
	      
			// Each out-of-range header value sets a flag. Any nonzero result rejects the file.
			int badValue = 
					(frameDuration < 0.001 ? 1 : 0) |
					(frameDuration > 30e3 ? 1 : 0) |
					(blockSize2 < 16 ? 1 : 0) | 
					(blockSize2 > 65536 ? 1 : 0) | 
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
		settings.put("optinav.bandwidthChoice", bandwidthChoice);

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
	 * stops at the first name starting with "IZONE", recording its index in pollCount, so later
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
					cancelled = true;
					pollCount = devNum;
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
			translator = new Messages(this.dialogColumns);
			dateFormat = translator.dateFormat();
			refreshLabels();
		}
		dialogMagnification = keyHandler.getNextNumber() / 100.0;
		keyStatus = keyHandler.getNextString();
		int sourceIndex = keyHandler.getNextChoiceIndex();
		// Without a detected array, file input is forced whatever was chosen.
		if (cancelled) {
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

		cameraRunning = keyHandler.getNextBoolean();
		// The connection log window is created only when requested. appendLog calls elsewhere are
		// gated on the same flag.
		if (cameraRunning) {
			logWindow = new TextWindow("Connection log", "Logging connection\n", 350, 300);
			logWindow.show();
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
		commandIndex = 0;
		currentMode = MODE_NAMES[0];
		colorCoded = false;
		droneMode = false;
		sendingCommand = false;
		for (int i = 0; i < MODE_NAMES.length; i++) {
			if (name.equalsIgnoreCase(MODE_NAMES[i])) {
				commandIndex = i;
				currentMode = MODE_NAMES[i];
				// Index 1 is Stoplight, 2 is SeparateImages and 3 is FDBF.
				colorCoded = (i == 1);
				sendingCommand = (i == 2);
				awaitingReply = (i == 3);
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
}
