package dalvaRex;

import Jampack.JampackException;
import Jampack.Times;
import Jampack.Z;
import Jampack.Zmat;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.SaveDialog;
import ij.process.ImageProcessor;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Holds the array geometry, the grid and the steering state. The volatile fields are flags and
 * settings read and written across threads.
 */
public class BX implements KeyListener {
    double version = 4.202;
    Java2DFrameConverter frameConverter = null;
    volatile boolean pendingUpdate = false;
    volatile boolean displayChanged = true;
    volatile boolean steeringChanged = true;
    volatile double displayLevel;
    boolean enabled = false;
    Settings settings;
    volatile int outputMode = 0;
    int[] roiIndices = null;
    volatile boolean running = false;
    volatile boolean recording = false;
    ImagePlus liveImage = null;
    volatile boolean useImageRoi = false;
    volatile boolean autoScale = false;
    volatile boolean holdPeak = false;
    volatile boolean showOverlay = false;
    int imageWidth = 640;
    int imageHeight = 480;
    int gridWidth = 320;
    int gridHeight = 240;
    double[][] aroundArray;
    double[][] gridPoints = null;
    boolean[] gridPointValid = null;
    double[] micWeights = null;
    ImagePlus displayImage = null;
    int sampleRate = 0;
    int fftSize;
    int NN;
    int[] scanDeviceDelays = null;
    float[] audioOut = null;
    volatile int audioSamples;
    double pixelAngle;
    volatile float frequencyScale;
    volatile int mirror = 0;
    int[] delayArray_RF = {20, 25, 30, 35, 23, 28, 33, 38, 0, 5, 10, 15, 3, 8, 13, 18, 21, 26, 31, 36};
    int binCount;
    volatile double offsetAngleX = 0.0;
    volatile double offsetAngleY = 0.0;
    volatile boolean circular_region = false;
    volatile double temperature = 25.0;
    volatile double machX = 0.0;
    volatile double machY = 0.0;
    volatile double machZ = 0.0;
    volatile int numberOfFrames = 1;
    volatile int dynamicRange = 30;
    volatile double frequency = 4000.0;
    volatile boolean useRoiGroup = false;
    volatile boolean roiGroupActive = false;
    volatile boolean useSecondaryRois = false;
    int pointCount;
    double wavenumberScale = 1.0;
    volatile double sourceDistance = 3.0;
    int frequencyBin;
    int[] bandBins = new int[2];
    volatile double bandWeight = 1.0;
    RoiGroup roiGroup = null;
    RoiGroup secondaryRoiGroup = null;
    volatile Scrollbar frequencyScrollbar;
    volatile int bandMode = 1;
    volatile double audioGain;

    /**
     * outputMode 0 writes video with audio, 2 writes video only, and any other value writes a
     * TIFF. The method returns without output when there is no image or stack, or when the dialog
     * is cancelled.
     */
    final void saveStack() {
        int audio_samplerate = 44100;
        if (displayImage == null)
            return;
        ImageStack stack = displayImage.getStack();
        if (stack == null)
            return;

        if (outputMode == 0 || outputMode == 2) {
            boolean includeAudio = (outputMode == 0);
            SaveDialog saveDialog = new SaveDialog("Save Video", "Video", ".mp4");
            if (saveDialog.getDirectory() == null || saveDialog.getFileName() == null)
                return;

            int totalNumSamples = numberOfFrames * audioSamples;
            byte[] ab=null;
            if (includeAudio) {
                //process audio
                AudioEnvelope audioEnvelope = new AudioEnvelope();
                audioEnvelope.load(audioOut, audioSamples);

                // Two bytes are stored per 16-bit sample.
                ab = new byte[2 * totalNumSamples];
                for (int i = 0; i < totalNumSamples; i++) {
                    // The envelope position i / numberOfFrames runs from 0 up to audioSamples, so
                    // the stored audioSamples values are stretched over numberOfFrames times as
                    // many output samples.
                    int k = (int) (audioGain * audioEnvelope.sample(i * 1.0F / numberOfFrames));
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
                recorder.setAudioCodec(86018); // AAC
                recorder.setAudioQuality(0.0);
                recorder.setAudioBitrate(192000);
                recorder.setSampleRate(audio_samplerate);
                recorder.setAudioChannels(1);
            } else {
                recorder.setAudioChannels(0);
            }
            
            recorder.setVideoCodec(28);
            recorder.setFormat("mov"); 

            // total # samples per frame
            int audioTotalSamples = totalNumSamples / stack.getSize();  
            // The frame rate makes the video last as long as the audio. For example, 30 frames
            // over 44100 samples at 44100 Hz gives 30 frames per second.
            recorder.setFrameRate(1.0 * audio_samplerate * stack.getSize() / totalNumSamples);
            recorder.setVideoBitrate(512000);

            byte ab2[] = null;    
            if (includeAudio)
                ab2 = new byte[2 * audioTotalSamples];
            try {
                recorder.start();

                for (int i = 1; i <= stack.getSize(); i++) {
                    // process image
                    BufferedImage bi = stack.getProcessor(i).getBufferedImage();
                    Frame frame = frameConverter.getFrame(bi, 1.0, true);

                    if (includeAudio) {
                        short[] s = new short[audioTotalSamples];
                        // Each frame takes the next 2 * audioTotalSamples bytes. i starts at 1
                        // because ImageStack slices are numbered from 1.
                        int ofs = (i-1)*2*audioTotalSamples;
                        for (int k = 0; k < 2*audioTotalSamples; k++)
                            ab2[k] = ab[ofs + k];
                        // Reading as LITTLE_ENDIAN matches the low-byte-first packing above. Any
                        // other byte order would scramble every sample.
                        ShortBuffer sb = ByteBuffer.wrap(ab2)
                                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        sb.get(s);
                        // mono
                        sb = ShortBuffer.wrap(s, 0, audioTotalSamples);
                        
                        frame.sampleRate = audio_samplerate;
                        frame.samples = new Buffer[] {sb};
                    }

                    recorder.record(frame, 30);
                }

                recorder.stop();
            } catch (FrameRecorder.Exception e) {
            }

        } else {
            if (stack != null && displayImage != null)
                new FileSaver(displayImage).saveAsTiff();
        }
    }

    void initPoints() {
        // NN must be at most 40, the number of positions in d.
        pointCount = NN;
        // scanDeviceDelays gets one slot per entry of delayArray_RF, independent of pointCount.
        scanDeviceDelays = new int[delayArray_RF.length];
        aroundArray = new double[pointCount][3];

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
        for (int n = 0; n < pointCount; n++) {
            // x and y are negated and z is copied, which turns the layout by 180 degrees about the
            // z axis.
            aroundArray[n][0] = -d[3 * n];
            aroundArray[n][1] = -d[3 * n + 1];
            aroundArray[n][2] = d[3 * n + 2];
        }
    }

    /**
     * Computes the positions of the image grid points in the focal plane and marks which of them are valid.
     */
    void computeDirections(int sourceWidth, int sourceHeight, int width, int height, double angleScale, double zoom) {
        // This shift applies to both axes and grows with width. For example, 320 columns give 0.5
        // * (5 - 1) = 2.0.
        double offset = 0.5 * (width / 64.0 - 1.0);
        // distance converted from meters to inches
        double distanceInches = sourceDistance * 100.0 / 2.54;
        pixelAngle = angleScale * zoom * sourceWidth / width;
        // Dividing by 1000 treats pixelAngle as milliradians. pixelSize is the width of one grid
        // cell at the source distance.
        double pixelSize = distanceInches * Math.tan(pixelAngle / 1000.0);
        double offsetX = distanceInches * Math.tan(Math.PI * offsetAngleX / 180.0);
        double offsetY = distanceInches * Math.tan(Math.PI * offsetAngleY / 180.0);

        if (circular_region) {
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
            if (liveImage != null && useImageRoi)
                roi = liveImage.getRoi();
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
        if (secondaryRoiGroup != null && useSecondaryRois)
            rois = secondaryRoiGroup.getRois();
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
    private void computeSteeringVectors(double freq, double[][] points, double[][] mics, Zmat[] steering) {
        // speed of sound from the temperature in degrees Celsius, in inches per second
        double waveNumber = 2.0 * Math.PI * freq / (Math.sqrt(2405.2 * (459.7 + (9.0 * temperature / 5.0 + 32.0))) * 12.0);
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
        // The array is created only once, so its length stays the pointCount of the first call.
        if (micWeights == null)
            micWeights = new double[pointCount];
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
        for (int n = 0; n < pointCount; n++) {
            double radius2 = aroundArray[n][0] * aroundArray[n][0] + aroundArray[n][1] * aroundArray[n][1];
            if (radius2 > maxRadius2)
                maxRadius2 = radius2;
        }
        for (int n = 0; n < pointCount; n++) {
            double r = Math.sqrt((aroundArray[n][0] * aroundArray[n][0] + aroundArray[n][1] * aroundArray[n][1]) / maxRadius2);
            // Weight grows linearly with radius, from innerWeight at the center to outerWeight at
            // the outermost element, so low frequencies lean on the outer elements.
            micWeights[n] = innerWeight * (1.0 - r) + outerWeight * r;
        }
        double sum = 0.0;
        for (int n = 0; n < pointCount; n++)
            sum += micWeights[n];
        // The scale factor is sqrt(pointCount / sum). When all weights are 1 it is 1 and nothing
        // changes.
        double scale = Math.sqrt(pointCount / sum);
        for (int n = 0; n < pointCount; n++)
            micWeights[n] *= scale;
        wavenumberScale = 1.0;
    }

    /**
     * Derives the scale, the FFT bin and the band limits from frequency. sampleRate, fftSize and
     * binCount must be set first.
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
        settings.set("optinav.frequency", frequency);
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
        if (first > binCount - 1)
            first = binCount - 1;
        if (last > binCount - 1)
            last = binCount - 1;
        if (bin < 0)
            bin = 0;
        if (bin > binCount - 1)
            bin = binCount - 1;
        frequencyBin = bin;
        if (frequencyScrollbar != null)
            frequencyScrollbar.setValue(frequencyBin);
        bandBins[0] = first;
        bandBins[1] = last;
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
    private double[] polarToPixel(double theta, double phi) {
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
        double[] start = polarToPixel(theta, 0.0);
        if (start != null)
            processor.moveTo((int) start[0], (int) start[1]);
        for (int n = 1; n <= steps; n++) {
            double[] point = polarToPixel(theta, n * step);
            if (point != null)
                processor.lineTo((int) point[0], (int) point[1]);
        }
    }
}
