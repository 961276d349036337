package dalvaRex;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.Blitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;

/**
 * Builds the false-color acoustic overlay. A coarse power map in dB (gridWidth x gridHeight) is
 * scaled to the camera size, color-mapped and blended into displayImage, either from the map
 * directly or from per-ROI levels.
 */
public class BX implements KeyListener {
	volatile int currentSlice = 0;
	volatile boolean active = true;
	ImageCanvas canvas = null;
	boolean dirty = false;
	volatile boolean busy = false;
	int[] displayPixels = null;
	boolean[] insideMask = null;
	double[] delayLine = null;
	volatile int roiCount = 0;
	int fftSize2 = 1024; // maximum number of ROIs allowed
	float blendAlpha = 0.3f; // blending factor for the acoustic image and the camera image
	boolean autoScale3 = true;
	ImagePlus cameraImage = null;
	ImagePlus annotationImage = null;
	ImagePlus displayImage = null;
	ImagePlus displayImage2 = null;
	int destX;
	int destY;
	volatile boolean alive = true;
	volatile boolean mirrored = false;
	volatile boolean computed = false;
	volatile boolean clipToRoi = false;
	// dimensions used for default camera
	int imageWidth = 640;
	int imageHeight = 480;
	int binning = 1; // selects the blur radius: 0, 1 or 2
	int gridWidth = 320; // size of the coarse power map
	int gridHeight = 240;
	int gridSize = gridWidth * gridHeight;
	volatile boolean initialized = false;
	double[][] colorTable;
	ImageProcessor outputProcessor = null;
	int sampleRate = 0; // sample rate of the acquired data
	double binWidthSec; // the width of a bin in seconds
	int[] bandIndices = null;
	volatile boolean hasRoi = false;
	// source position in meters, used in drone mode
	volatile double lowerBound = 0;
	volatile double pointY = 0;
	volatile double maxRange = 100;
	volatile boolean filterOn = false;
	volatile double levelDb = -99; // the real power maximum in db
	volatile int orientation = 0; // camera orientation
	int[] delayTable = { 20, 25, 30, 35,
						23, 28, 33, 38,
						 0,  5, 10, 15,
						 3,  8, 13, 18, 
						21, 26, 31, 36 }; // indices of the microphones used
	int columns;
	float dbScale = (float) (10 / lnTen); // factor for converting ln values into dB values
	volatile double decayTime = 0.0;
	volatile double tiltX = 0; // angle of tilt in x-direction (left/right)
	volatile double tiltY = 0; // the same in y-direction (up/down)
	volatile double fieldAngle = 2;
	volatile double scaleFactor = 1.0;
	volatile boolean circular = false; // if true: the image is circular
	volatile int cameraChoice = 0;
	volatile double ambientTemp = 25; // room temperature in degrees Celsius
	volatile double defaultMax = 100.0; // maximum level when not auto scaling
	volatile double biasLevel = 0.0; // minimum display level
	volatile boolean autoRange = true;
	volatile boolean autoScale = true; // if true: scale levels relative to the max level
	volatile boolean dialogOpen = false;
	volatile boolean adaptive = true;
	IndexColorModel colorModel = null;
	volatile double dynamicRange = 20; // range of acoustic pressures to color in db
	volatile double altitude = 0; // highest acoustic pressure to be colored 
	volatile double angleY = 0; // lowest acoustic pressure to be colored
	volatile double baseDistance = 3.0; // distance from the array to the recording plane in meters
	int currentIndex;
	int[] binRange = new int[2];
	ImageProcessor annotationProcessor = null;
	int maxIndex;
	PressureWindow roiSource = null;
	GaussianBlur blurFilter = null;
	float[] sampleBuffer = null;
	boolean colorCoded = false;
	boolean droneMode = false;
	volatile double redThreshold = 100.0;
	volatile double greenThreshold = 0.0;
	volatile int alarmLevel = 0;
	volatile boolean integralThreshold;
	
	// place the ROI on the small display image
	final void updateRoiOffset(int n) {
		// One-shot gate: the ROI is placed only when busy was set, and the flag is cleared here,
		// so a second call without a new request does nothing.
		if (busy) busy = false;
		else return;
		
		int x = n + destX; // the horizontal position of the ROI
													
		// Rows count from the bottom, so index 0 maps to the lowest row (columns - 1) before the
		// destY offset.
		int yRef = columns - currentIndex - 1 + destY; // the vertical position of the reference column

		int height = binRange[1] - binRange[0]; // a length describing the vertical size of the ROI
		
		// The width covers decayTime in bins, e.g. 0.5 s / 0.1 s per bin = 5 pixels. It is clamped
		// to 1 so a short decay still gives a visible ROI whose right edge sits at x.
		int length = (int) (decayTime / binWidthSec); // the horizontal size of the ROI in pixels 
		
		if (length < 1) length = 1;
		
		// The height gets + 1 so that both bin bounds are inside the ROI.
		displayImage2.setRoi(x - length + 1, yRef - height / 2, length, height + 1);
		
	}
	
	
	// Generate (or update) the false-color display
	final void render() {
		redraw();
		
		// The ROI-based path is used only while the dialog is open and a ROI source exists;
		// otherwise the map is drawn directly.
		if (dialogOpen && roiSource != null) renderFromRois();
		
		else renderSingle();

	}

	// Generate the false-color image from the power map
	private void renderSingle() {
	
		redraw();
		
		float[] pixels = (float[]) annotationProcessor.getPixels();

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
				// microphone coordinates in colorTable.
				zRef = maxRange * 100 / 2.54;
				yRef = pointY * 100 / 2.54;
				xRef = lowerBound * 100 / 2.54;				
				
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
			
			for (int i = 0; i < delayTable.length; i++) {
			
				int ii = delayTable[i];
				
				// colorTable rows are indexed by the delayTable entries and hold x, y, z in the
				// same inch units as xRef, yRef, zRef.
				double xx = colorTable[ii][0] - xRef;
				double yy = colorTable[ii][1] - yRef;
				double zz = colorTable[ii][2] - zRef;
				
				double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
				// Delay in whole samples, rounded. For example, 118 in at 48000 Hz gives 48000 *
				// 118 / 13634 = 415.4, which rounds to 415. bandIndices needs at least
				// delayTable.length slots.
				bandIndices[i] = (int) ((sampleRate * rr / c) + 0.5);
				
			}
			// relative digital delays
			int min = bandIndices[0];
			int max = bandIndices[0];
			
			for (int i = 1; i < delayTable.length; i++) {
				
				if (bandIndices[i] < min) min = bandIndices[i];
				if (bandIndices[i] > max) max = bandIndices[i];
				
			}
			
			// Subtracting the midpoint centers the delays on zero, so some become negative; e.g.
			// min 400 and max 420 give -10..10.
			int change = (max + min) / 2;
			
			for (int i = 0; i < delayTable.length; i++) bandIndices[i] -= change;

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
		filterOn = false;
		adaptive = false;
		
	    // Each grid cell is tested against the mask at its top-left image pixel. For 640 / 320
	    // that is every second pixel.
	    int widthX = imageWidth / gridWidth;
	    int heightY = imageHeight / gridHeight;
	    
	    // The search starts at -99 dB, so filterOn becomes true only if some unmasked cell exceeds
	    // -99. pixels must hold at least gridSize values.
	    for (int i = 0; i < gridSize; i++) {
	    	
	    	int x = widthX * (i % gridWidth);
	    	int y = heightY * (i / gridWidth);
	    	
	    	if (!insideMask[x + imageWidth * y]) continue;
		    	
	    	if (pixels[i] > levelDb) {
	    		
	    		levelDb = pixels[i];
	    		
	    		maxIndex = i;
	    		
	    		filterOn = true;
	    			
	    	}
	    	
	    }
	    
		// angleY still holds the display floor from the previous render at this point.
		adaptive = autoRange && (levelDb >= angleY);

		double value2 = 0;
		
	    if (colorCoded) {
	    	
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
	    
		ImageProcessor rawProcessor = annotationProcessor;
		
		// With no interpolation, resize copies each grid value into a block; the blur then smooths
		// the block edges.
		rawProcessor.setInterpolationMethod(ImageProcessor.NONE);
		
		// Resizing to full image size makes sampleBuffer index the same pixels as insideMask and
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
		
		this.sampleBuffer = (float[]) blurred.getPixels();
		
		float max = 0;
		
		if (this.sampleBuffer != null) {
			
			// Masked-out pixels are forced to -470, below the -99 floor applied to angleY, so they
			// never get colored.
			max = -470f;
			
			for (int i = 0; i < this.sampleBuffer.length; i++) { 
				
				if (insideMask[i]) {
					
					if (this.sampleBuffer[i] > max) max = this.sampleBuffer[i];
					
				}
				
				else this.sampleBuffer[i] = -470f;
				
			}

			// shift the levels so that the maximum matches the measured maximum
			
			if (binning < 3) {
				
				// Blurring lowers peaks, so the whole image is shifted to make its maximum equal
				// the grid maximum, e.g. a 60 dB grid peak blurred to 57 adds 3 dB everywhere.
				double offsetLevel = levelDb - max; 
			
				for (int i = 0; i < this.sampleBuffer.length; i++) this.sampleBuffer[i] += offsetLevel;
			
				max = (float) levelDb;
				
			}
						
		}
		
		if (autoScale) { 
			
			if (this.sampleBuffer != null) {
			
				altitude = max;
				
				// The window spans dynamicRange below the peak but never starts below biasLevel.
				// For example, a peak of 50 and a range of 20 give 30..50; with biasLevel 40 it
				// becomes 40..60.
				angleY = altitude - dynamicRange;
				
				if (angleY < biasLevel) {
					 							
					angleY = biasLevel;
					
					altitude = angleY + dynamicRange;
					
				}
				
			}
			
		}

		else {
			
			altitude = defaultMax;
			
			angleY = biasLevel;

		}
		
		// The floor of -99 matches the "no level" value used for empty areas.
		if (angleY < -99) {
			
			angleY = -99;
			
			altitude = angleY + dynamicRange;
			
		}
		
		// 2. Actually generate the image
		
		int[] colorPixel = new int[3];
		int[] lutPixel = new int[3];
		int[] pixel = new int[3];
		
		float blendFactorAnnotation = 1 - blendAlpha;
		
		// The scale limits above are updated even when there is no camera image to draw on.
		if (cameraImage == null) return;
		
		outputProcessor = cameraImage.getProcessor();
		
		// scale to input range taking min and max value
		processor.setMinAndMax(angleY, altitude);
		
		// get RGB pixels from false color LUT
		ImageProcessor colorProcessor = processor.convertToRGB(); 
		
		// get pixels of the output display
		ImageProcessor displayProcessor = displayImage.getProcessor();		

		drawOverlay();
		
		// combine color pixels of the two images and write them to the display
		float oldAltitude = (float) (altitude - angleY);

		// Avoids dividing by zero when the window has no span.
		if (oldAltitude == 0) oldAltitude = 1;
		
		float fraction = 0;

		int p = 0;
		// read the camera pixels in the order given by the orientation
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) {
				
				if (orientation == 0) p = displayPixels[x + y * imageWidth];
				
				else if (orientation == 1) p = displayPixels[imageWidth - x - 1 + y * imageWidth]; 
				
				else if (orientation == 2) p = displayPixels[x + (imageHeight - y - 1) * imageWidth];
				
				else p = displayPixels[imageWidth - x - 1 + (imageHeight - y - 1) * imageWidth];
				
				colorPixel[0] = (0xff0000 & p) >> 16;
				colorPixel[1] = (0xff00 & p) >> 8;
				colorPixel[2] = 0xff & p;
				
				boolean grayscale = (cameraChoice == 0) || (cameraChoice == 1);
				
				if (grayscale) {

					// The gray camera image is dimmed to 75% so the overlay colors stand out.
					int value = (int) (0.75 * ((colorPixel[0] + colorPixel[1] + colorPixel[2]) / 3));
					colorPixel[0] = value;
					colorPixel[1] = value;
					colorPixel[2] = value;

				}
					
				float sonogramValue = sampleBuffer[x + y * imageWidth];
				
				// Levels within 0.01 dB of the floor count as background and get no color.
				if (sonogramValue < angleY + 0.01) { 
					
					fraction = 0; 
					
					lutPixel[0] = 0;
					lutPixel[1] = 0;
					lutPixel[2] = 0;
					
				}
				
				else {

					colorProcessor.getPixel(x, y, lutPixel);
					
					fraction = (float) ((sonogramValue - angleY) / oldAltitude);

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
					
					pixel[0] = (int) (processedAlpha * lutPixel[0] + processedBeta * colorPixel[0] + 0.5);
					
					pixel[1] = (int) (processedAlpha * lutPixel[1] + processedBeta * colorPixel[1] + 0.5);
					
					pixel[2] = (int) (processedAlpha * lutPixel[2] + processedBeta * colorPixel[2] + 0.5);
					
				}
				
				else {
				
					float processedAlpha = 0.75f;
					
					int r = 0;
					int g = 0;
					int b = 0;
					
					// For cameraChoice 3 and above, the camera pixel is dropped and only the LUT
					// color is shown.
					if (cameraChoice < 3) {
						
						r = (int) (colorPixel[0] + processedAlpha * lutPixel[0]);
						
						g = (int) (colorPixel[1] + processedAlpha * lutPixel[1]);
						
						b = (int) (colorPixel[2] + processedAlpha * lutPixel[2]);
						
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
		
		float[] pixels = (float[]) annotationProcessor.getPixels();

		Roi[] rois = getActiveRois();
		
		if (rois == null) return rois;
		
		int n = rois.length;
		
		// At most fftSize2 ROIs count toward roiCount, but the loop below fills delayLine for all
		// n, so delayLine needs n slots.
		if (n <= fftSize2) roiCount = n;
		
		else roiCount = fftSize2;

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
			
			delayLine[i] = value;

		}
		
		return rois;
		
	}
	
	// Generate the false-color image from the ROI levels
	private void renderFromRois() {

		redraw();
		
		Roi[] rois = computeRois();
		
		int pixelCount = imageWidth * imageHeight;
		
		ImageProcessor processor = new FloatProcessor(imageWidth, imageHeight); 
		
		processor.setColorModel(colorModel);

		sampleBuffer = (float[]) processor.getPixels();
		
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) sampleBuffer[x + imageWidth * y] = -99;
			
		}
		
		if (rois != null) {
			
			int n = rois.length;
			
			if (n <= fftSize2) roiCount = n;
			
			else roiCount = fftSize2;
			
			for (int y = 0; y < imageHeight; y++) {
				
				for (int x = 0; x < imageWidth; x++) {
					
					sampleBuffer[x + imageWidth * y] = -99;
					
					for (int i = 0; i < roiCount; i++) {
						
						if (rois[i].contains(x, y)) {
							
							// The 1e-99 keeps the log finite for zero power. Where ROIs overlap,
							// the pixel takes the loudest one.
							float value2 = (float) (dbScale * Math.log(delayLine[i] + 1e-99));
							
							if (value2 > sampleBuffer[x + imageWidth * y]) sampleBuffer[x + imageWidth * y] = value2;
							
						}
						
					}
					
				}
				
			}
			
		}

		if (autoScale) { 

			// The peak search includes the -99 background, so with no ROI hits the maximum is -99.
			float max = sampleBuffer[0];
							
			for (int i = 0; i < sampleBuffer.length; i++) { 
				
				if (sampleBuffer[i] > max) max = sampleBuffer[i];
				
			}

			altitude = max;
			
			angleY = altitude - dynamicRange;
			
			if (angleY < biasLevel) {
				 							
				angleY = biasLevel;
				
				altitude = angleY + dynamicRange;
				
			}
			
		}

		else {
			
			altitude = defaultMax;
			
			angleY = biasLevel;

		}
		
		if (angleY < -99) {
			
			angleY = -99;
			
			altitude = angleY + dynamicRange;
			
		}
	
		// 2. Actually generate the image
	
		int[] colorPixel = new int[3];
		int[] lutPixel = new int[3];
		int[] pixel = new int[3];
		
		float blendFactorAnnotation = 1 - blendAlpha;
		
		if (cameraImage == null) return;
		
		outputProcessor = cameraImage.getProcessor();
		
		// scale to input range taking min and max value
		processor.setMinAndMax(angleY, altitude);
		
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
			
			for (int i = 0; i < sampleBuffer.length; i++) insideMask[i] = true;
			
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
			
			for (int i = 0; i < delayTable.length; i++) {
			
				int ii = delayTable[i];
				
				double xx = colorTable[ii][0] - xRef;
				double yy = colorTable[ii][1] - yRef;
				double zz = colorTable[ii][2] - zRef;
				
				double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
				bandIndices[i] = (int) ((sampleRate * rr / c) + 0.5);
				
			}
			
			// relative digital delays
			int min = bandIndices[0];
			int max2 = bandIndices[0];
			
			for (int i = 1; i < delayTable.length; i++) {
				
				if (bandIndices[i] < min) min = bandIndices[i];
				if (bandIndices[i] > max2) max2 = bandIndices[i];
				
			}
			
			int change = (max2 + min) / 2;
			for (int i = 0; i < delayTable.length; i++) bandIndices[i] -= change;

			// create mask
			if (roi != null) {
				
				if (clipToRoi) {
					
					for (int y2 = 0; y2 < imageHeight; y2++) {
						
						for (int x2 = 0; x2 < imageWidth; x2++) insideMask[x2 + imageWidth * y2] = roi.contains(x2, y2);
						
					}

				}
				
			}

		}
		
		// This path does not search for a peak, so levelDb stays at -99 and filterOn stays false.
		levelDb = -99;
		
		filterOn = false;
		
		adaptive = false;

		drawOverlay();
		
		// combine color pixels of the two images and write them to the display
		float oldAltitude = (float) (altitude - angleY);

		if (oldAltitude == 0) oldAltitude = 1;
		
		float fraction = 0;
		
		int p = 0;
		
		for (int y = 0; y < imageHeight; y++) {
			
			for (int x = 0; x < imageWidth; x++) {
				
				if (orientation == 0) p = displayPixels[x + y * imageWidth];
				
				else if (orientation == 1) p = displayPixels[imageWidth - x - 1 + y * imageWidth]; 
				
				else if (orientation == 2) p = displayPixels[x + (imageHeight - y - 1) * imageWidth];
				
				else p = displayPixels[imageWidth - x - 1 + (imageHeight - y - 1) * imageWidth];
				
				colorPixel[0] = (0xff0000 & p) >> 16;
				colorPixel[1] = (0xff00 & p) >> 8;
				colorPixel[2] = 0xff & p;
				
				boolean grayscale = (cameraChoice == 0) || (cameraChoice == 1);
				
				if (grayscale) {

					int value = (int) (0.75 * ((colorPixel[0] + colorPixel[1] + colorPixel[2]) / 3));

					colorPixel[0] = value;
					colorPixel[1] = value;
					colorPixel[2] = value;

				}
					
				float sonogramValue = sampleBuffer[x + y * imageWidth];
				
				if (sonogramValue < angleY + 0.01) { 
					
					fraction = 0; 
					
					lutPixel[0] = 0;
					lutPixel[1] = 0;
					lutPixel[2] = 0;
					
				}
				
				else {

					colorProcessor.getPixel(x, y, lutPixel);
					
					fraction = (float) ((sonogramValue - angleY) / oldAltitude);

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
					
					pixel[0] = (int) (processedAlpha * lutPixel[0] + processedBeta * colorPixel[0] + 0.5);
					
					pixel[1] = (int) (processedAlpha * lutPixel[1] + processedBeta * colorPixel[1] + 0.5);
					
					pixel[2] = (int) (processedAlpha * lutPixel[2] + processedBeta * colorPixel[2] + 0.5);
				
				}
				
				else {
				
					float processedAlpha = 0.75f;
					
					int r = 0;
					int g = 0;
					int b = 0;
					
					r = (int) (colorPixel[0] + processedAlpha * lutPixel[0]);
					
					g = (int) (colorPixel[1] + processedAlpha * lutPixel[1]);
					
					b = (int) (colorPixel[2] + processedAlpha * lutPixel[2]);
					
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
	
}
