package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GUI;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JLabel;

/**
 * Draws the status overlay into annotationImage and holds in-place real FFT helpers. Other threads
 * can write the volatile flags while drawOverlay reads them, so one frame may mix settings from
 * before and after a change.
 */
public class Beamformer implements KeyListener {

	double scale = 4.202;

	volatile boolean paused = false;
	volatile boolean active = true;

	PrefsStore defaultPrefs;

	boolean dirty = false;
	volatile int labelPlacement = 0;

	ImagePlus annotationImage = null;
	boolean recordingBinary = false;

	volatile boolean beamformEnabled = true;
	volatile boolean fdbfActive = false;

	int imageWidth = 640;
	int imageHeight = 480;

	volatile boolean baseline = false;

	long currentTime = 0;
	long startTime = 0;
	volatile double levelDb = -99.0;

	volatile boolean circular = false;
	volatile boolean apodized = true;

	volatile double frequency = 4000.0;

	volatile double currentOrder = 1.0d;

	volatile boolean showDate = true;
	volatile boolean showElapsed = true;

	volatile boolean dialogOpen = false;

	volatile boolean adaptive = true;
	volatile boolean tracking = false;

	IndexColorModel colorModel = null;

	volatile double altitude = 0.0;
	volatile double angleY = 0.0;
	volatile double baseDistance = 3.0;
	volatile JLabel statusLabel;

	SimpleDateFormat dateFormat = null;

	boolean colorCoded = false;
	boolean droneMode = false;
	volatile int alarmLevel = 0; // 0 = red, 1 = yellow, 2 = green

	Color accentColor = new Color(252, 209, 22);

	volatile boolean interlaced = false;

	String peakLabel = "Peak";
	String dbLabel = "dB";

	Translator translator = null;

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
		if (circular && apodized) {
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
			drawOutline(15.0, ip);
			p0 = projectPoint(15.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("15");
			}
			drawOutline(30.0, ip);
			p0 = projectPoint(30.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("30");
			}
			drawOutline(45.0, ip);
			p0 = projectPoint(45.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("45");
			}
			drawOutline(60.0, ip);
			p0 = projectPoint(60.0, -90.0);
			if (p0 != null) {
				ip.moveTo((int) p0[0], (int) p0[1]);
				ip.drawString("60");
			}
			drawOutline(90.0, ip);
		}
		int margin = size / 4;
		Image fmImage = GUI.createBlankImage(128, 64);
		FontMetrics fm = fmImage.getGraphics().getFontMetrics(font);
		ImageProcessor cb = makeColorBar(colorModel, size, line, Color.black);
		// Adding 0.5 and truncating rounds only non-negative values to nearest; truncation goes
		// toward zero, so -2.7 gives -2.
		String s1 = Integer.toString((int) (altitude + 0.5));
		String s2 = Integer.toString((int) (angleY + 0.5));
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
			if (beamformEnabled) {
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
		if (recordingBinary) {
			// j is 1 when the elapsed time takes the bottom row, which lifts this message by
			// margin plus size (22 px).
			ip.moveTo(0, imageHeight - (margin + size) * j);
			if (!tracking) {
				// interlaced marks one triggered frame. It is cleared once shown, so the next
				// frame goes back to the armed message.
				interlaced = false;
				ip.drawString(translator.translate("Recording binary data"));
			} else if (interlaced) {
				ip.drawString(translator.translate("Recording triggered binary data"));
				interlaced = false;
			} else ip.drawString(translator.translate("Binary recording trigger armed"));
		}
		j = 0;
		if (adaptive) {
			String level = IJ.d2s(levelDb, 2);
			while (level.length() < 6) level = " " + level;
			String s = peakLabel + ": " + level + " " + dbLabel;
			int w = fm.stringWidth(s);
			ip.moveTo(imageWidth - w - margin, size + margin + size * j++);
			ip.drawString(s);
		}
		if (colorCoded && !dialogOpen) {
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
			y = totalHeight - 2 * line - i - 2;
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
		return;
	}


	/**
	 * Reverses the low top bits: with top 3, 1 (001) becomes 4 (100) and 6 (110) becomes 3 (011).
	 * Inputs must be below 2^top.
	 */
	static int reverseBits(int lower, int top) {
		int i;
		int upper = 0;
		for (i = 0; i <= top; i++) {
			boolean isSetLower = (lower & 1 << i) != 0;

			if (isSetLower) {
				// When i equals top the shift count is -1, which Java masks to 31; the 0xFFFF mask
				// below drops that bit.
				upper = upper | 1 << top - i - 1;
			}
		}

		int reverse = upper & 0xFFFF;
		return reverse;
	}

}
