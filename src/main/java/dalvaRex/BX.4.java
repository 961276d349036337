package dalvaRex;

import Jampack.JampackException;
import Jampack.Norm;
import Jampack.Times;
import Jampack.Zmat;
import Jampack.Zspec;
import ij.ImagePlus;
import ij.gui.ProgressBar;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ImageProcessor;
import ij.text.TextWindow;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import javax.swing.JCheckBox;
import org.bytedeco.javacv.Java2DFrameConverter;

public class  BX implements  KeyListener

{
	double version = 4.202; 
	double dataVersion = 0.0;
	
	
	Java2DFrameConverter frameConverter = null;
	boolean cameraRunning = false;
	TextWindow textWindow = null;
	volatile int frameCount = 0;
	volatile boolean running = true;
	volatile double currentLevel;

	PrefsStore defaultPrefs;
	boolean dirty = false;
	volatile int writeIndex = 0;
	volatile boolean bufferWrapped = false;
	volatile int displayFrame = 0;
	volatile boolean arrayLoaded = false;
	volatile boolean active2 = false;
	
	Zmat arrayMatrix = null;
	Zmat inverseMatrix = null;
	Zmat covariance = null;

	float dbBase = -21.5f;
	boolean autoScale3 = true;

	ImagePlus displayImage = null;
	ImagePlus displayImage2 = null;
	ImageProcessor displayProcessor = null;
	ImageProcessor colorProcessor = null;
	float[] floatBuffer = null;
	int destX, destY;
	volatile boolean computed = false;
	DataOutputStream logStream = null;

	boolean endianNative;

	int[] displayPixels = null;

	volatile boolean beamformEnabled = true;
	volatile boolean clipToRoi = false;
	int binning = 1;
	int gridSize = gridWidth * gridHeight;
	boolean[] maskFlags = null;
	double[] levels = null;
	int blockSize3;
	int bufferLength;
	float[][] spectrogram = (float[][]) null;
	double baseline = -1.0;

	Font dialogFont = null;
	int columns;

	float dbScale = (float) (10.0 / lnTen);
	volatile int frameRate = 30;
	volatile double defaultMax = 100.0;
	volatile double biasLevel = 0.0;
	volatile boolean dialogOpen = false;
	volatile boolean frozen = false;
	volatile boolean pendingSave = false;

	int activeChannels;

	float[] diagBuffer = null;

	double[][] jacobianMatrix = (double[][]) null;
	Zmat gramMatrix = null;
	Zmat gainMatrix = null;
	Zmat[] matrixHistory;
	Zmat[] conjugateHistory;
	boolean[] channelActive = null;
	double[] channelWeights = null;
	double angleOffset = 0.0;
	volatile JCheckBox checkBox;

	SimpleDateFormat dateFormat2 = null;
	String folder = "";
	volatile int lastCommand = 0;
	volatile float keyLevel = 0.0F;

	ProgressBar progressBar = null;

	int[] levelIndices = null;
	double[] levelValues = null;
	double[] peakValues = null;

	Translator translator = null;

	
	
	
	/**
	 * Fills plane with a per-pixel level map from the covariance. It returns false only when
	 * channel selection fails, with plane zeroed. A zero covariance also zeroes plane, but returns
	 * true and leaves computed false, so the dB conversion at the end is skipped.
	 */
	private boolean beamform(Zmat covariance, Zmat[] steering, float[] plane) {
		int planeSize = plane.length;
	    int channels = covariance.nr;

	    Roi[] activeRois = getActiveRois();
	    int[] activeRoiIndices = buildRoiIndexMap(activeRois);
	    int activeRoiCount = activeRois.length;
	    

	    Roi[] secondaryRois = getSecondaryRois();
	    int[] secondaryRoiIndices = buildRoiIndexMap(secondaryRois);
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
	        this.angleOffset = this.diagonalMedian(covariance);
	        if (!selectChannels(this.angleOffset, covariance, steering, this.matrixHistory, this.conjugateHistory)) {
	            for (int i = 0; i < planeSize; ++i) {
	                plane[i] = 0.0f;
	            }
	            return false;
	        }

	        this.keyLevel = (float) covariance.re[this.frameRate][this.frameRate];
	        this.makeHermitian(this.gramMatrix);
	        for (int i = 0; i < channels; ++i) {
	            for (int j = 0; j < channels; ++j) {
	                // gainMatrix keeps a copy with the diagonal intact, taken before zeroDiagonal
	                // below.
	                this.gainMatrix.re[j][i] = this.gramMatrix.re[j][i];
	                this.gainMatrix.im[j][i] = this.gramMatrix.im[j][i];
	            }
	        }

	        if (this.beamformEnabled) {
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
	            // The -1 exponent makes levelValues the inverse eigenvalues, and pow(x,
	            // 1/baseline) at the output a reciprocal.
	            this.baseline = -1.0;

	            Zspec spectrum = new Zspec(this.gramMatrix);

	            // Sorts the eigenvalues into levelIndices, which the code reads as ascending:
	            // indices[n-1] is taken as the largest. It subtracts the median and floors at
	            // max/1e6, in place. Example: {1,3,5,9} minus 5 gives {-4,-2,0,4}, then
	            // {4e-6,4e-6,4e-6,4}.
	            this.clampSpectrum(1.0E6, spectrum, levelIndices);
	            int eigenComponentCount = levelIndices.length;
	            this.jacobianMatrix = new double[planeSize][eigenComponentCount];
	            Zmat eigenVectors = new Zmat(channels, eigenComponentCount);
	            int componentIndex;
	            for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                int componentOffset = levelIndices[componentIndex];
	                // levelValues[0] belongs to the smallest eigenvalue, so it is the largest
	                // weight; components compared below it kept their own, smaller weight.
	                this.levelValues[componentIndex] = Math.pow(spectrum.D.re[componentOffset], this.baseline);
	                for (int i = 0; i < channels; ++i) {
	                    eigenVectors.re[i][componentIndex] = spectrum.U.re[i][componentOffset];
	                    eigenVectors.im[i][componentIndex] = spectrum.U.im[i][componentOffset];
	                }
	            }

	            // Row p holds |a1_p^H u_k|^2 for each eigenvector. With unit-length steering and
	            // unitary U, a full row sums to 1. Unmasked rows stay zero.
	            for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                if (binning > 1) {
	                    this.progressBar.show(componentIndex, planeSize);
	                }

	                if (maskFlags[componentIndex]) {
	                    Zmat projection = Times.o(this.conjugateHistory[componentIndex], eigenVectors);
	                    double[][] step1Re = projection.re;
	                    double[][] step1Im = projection.im;

	                    for (int j = 0; j < eigenComponentCount; ++j) {
	                        this.jacobianMatrix[componentIndex][j] = step1Re[0][j] * step1Re[0][j] + step1Im[0][j] * step1Im[0][j];
	                    }
	                }
	            }

	            int[] bestRoiLinearIndex = new int[eigenComponentCount];
	            int[] bestRoiRawIndex = new int[eigenComponentCount];

	            for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                double bestValue = 0.0;
	                // If every projection is zero, pixel 0 is taken as the best pixel.
	                int bestPixel = 0;

	                for (int i = 0; i < planeSize; ++i) {
	                    if (this.jacobianMatrix[i][componentIndex] > bestValue) {
	                        bestValue = this.jacobianMatrix[i][componentIndex];
	                        bestPixel = i;
	                    }
	                }

	                bestRoiLinearIndex[componentIndex] = activeRoiIndices[bestPixel];
	                bestRoiRawIndex[componentIndex] = secondaryRoiIndices[bestPixel];
	            }

	            if (clipToSecondary) {
	                for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                    if (bestRoiRawIndex[componentIndex] >= 0) {
	                        this.levelValues[componentIndex] = this.levelValues[0];
	                    }
	                }
	            }


	            double[] eigenWeights = new double[eigenComponentCount];
	            double[] roiPeakPower = new double[activeRoiCount];
	            double[] roiScales = new double[activeRoiCount];

	            int roiIndex;
	            // The loop runs over pixels. Rows of jacobianMatrix are normalized in place here
	            // and read again, already normalized, by the output loop below, so the two loops
	            // must stay in this order.
	            for (roiIndex = 0; roiIndex < planeSize; ++roiIndex) {
	                int activeComponentCount = 0;

	                for (componentIndex = 0; componentIndex < eigenComponentCount; ++componentIndex) {
	                    if (bestRoiLinearIndex[componentIndex] == activeRoiIndices[roiIndex]) {
	                        eigenWeights[componentIndex] = this.levelValues[componentIndex];
	                    } else {
	                        eigenWeights[componentIndex] = this.levelValues[0];
	                    }

	                    if (eigenWeights[componentIndex] < this.levelValues[0]) {
	                        activeComponentCount = componentIndex;
	                    }
	                }

	                // The count is the highest index whose weight fell below levelValues[0], plus
	                // one, so it is at least 1.
	                ++activeComponentCount;
	                if (activeComponentCount < eigenComponentCount) {
	                    this.normalizeFirst(activeComponentCount, this.jacobianMatrix[roiIndex]);
	                }
	                
	                if (maskFlags[roiIndex] && activeRoiIndices[roiIndex] > -1) {
	                    componentIndex = activeRoiIndices[roiIndex];
	                    double weightSum = 0.0;
	                    double squaredWeightSum = 0.0;

	                    for (int k = 0; k < activeComponentCount; ++k) {
	                        squaredWeightSum += this.jacobianMatrix[roiIndex][k] / (eigenWeights[k] * eigenWeights[k]);
	                        weightSum += this.jacobianMatrix[roiIndex][k] / eigenWeights[k];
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
	            if (lastCommand == 3 || hasImageRoi && clipToRoi || frozen || dialogOpen) {
	                roiMinScale = 0.5;
	            }

	            double roiScale = 0;
	            for (int componentIndex2 = 0; componentIndex2 < activeRoiCount; ++componentIndex2) {
	                if (roiPeakPower[componentIndex2] > 1.0) {
	                    roiPeakPower[componentIndex2] = 1.0;
	                }

	                roiScale = Math.sqrt(roiPeakPower[componentIndex2]);

	                // Example for a peak power of 0.64, so sqrt gives 0.8. Mode 1: 0.8^0.85 ≈
	                // 0.827, raised to the 0.85 floor. Mode 2: 0.8^0.25 ≈ 0.946. Mode 3: 0.75.
	                if (lastCommand == 1) {
	                    roiScale = Math.pow(roiScale, 0.85);
	                } else if (lastCommand == 2) {
	                    roiScale = Math.pow(roiScale, 0.25);
	                } else if (lastCommand == 3) {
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

	                roiScales[componentIndex2] = roiScale;
	            }

	            for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                int maxComponentIndex = 0;

	                if (maskFlags[componentIndex] && activeRoiIndices[componentIndex] > -1) {
	                    for (int m = 0; m < eigenComponentCount; ++m) {
	                        if (bestRoiLinearIndex[m] == activeRoiIndices[componentIndex]) {
	                            eigenWeights[m] = this.levelValues[m];
	                        } else {
	                            eigenWeights[m] = this.levelValues[0];
	                        }

	                        if (eigenWeights[m] < this.levelValues[0]) {
	                            maxComponentIndex = m;
	                        }
	                    }

	                    ++maxComponentIndex;
	                    // The jacobian row is rescaled in place; its return value is ignored, so a
	                    // refused optimization keeps the normalized row.
	                    this.optimizeWeights(maxComponentIndex, this.jacobianMatrix[componentIndex], roiScales[activeRoiIndices[componentIndex]], eigenWeights, -1);
	                    double dExtr2 = 0.0;

	                    for (int m = 0; m < maxComponentIndex; ++m) {
	                        dExtr2 += this.jacobianMatrix[componentIndex][m] * eigenWeights[m];
	                    }

	                    if (dExtr2 == 0.0) {
	                        plane[componentIndex] = 0.0f;
	                    } else {
	                        plane[componentIndex] = (float) Math.pow(dExtr2, 1.0 / this.baseline) / channels;
	                    }
	                } else {
	                    plane[componentIndex] = 0.0f;
	                }
	            }

	            // Mode 2 rescales the whole map so its peak equals a1^H G a2 / channels at the
	            // peak pixel, using the diagonal-free gramMatrix.
	            if (lastCommand == 2) {
	                int peakIndex = 0;
	                double peakPlane = 0.0;

	                for (componentIndex = 0; componentIndex < planeSize; ++componentIndex) {
	                    if (plane[componentIndex] > peakPlane) {
	                        peakIndex = componentIndex;
	                        peakPlane = plane[componentIndex];
	                    }
	                }

	                if (peakPlane > 0.0) {
	                    Zmat levelProfileX = Times.o(this.conjugateHistory[peakIndex], Times.o(this.gramMatrix, this.matrixHistory[peakIndex]));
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
	                if (dialogOpen && activeRoiIndices[i] <= -1) {
	                    plane[i] = 0.0f;
	                } else {
	                	Zmat someWhat = Times.o(this.conjugateHistory[i], Times.o(this.gramMatrix, this.matrixHistory[i]));
	                    plane[i] = (float) someWhat.getRe()[0][0] / channels;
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

	        if (this.keyLevel < Float.MIN_VALUE) {
	            this.keyLevel = Float.MIN_VALUE;
	        }

	        this.keyLevel = (float) (this.dbScale * Math.log(this.keyLevel)) + this.dbBase;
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
			checkBox.setEnabled(false);
			arrayLoaded = false;
			active2 = false;
			checkBox.setEnabled(false);
			checkBox.setSelected(false);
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
	 * Rescales the first cnt entries of w by 1/(fmin + nu)^2, with the shift nu found by
	 * the dispersion solver for dPowerRatio, and normalizes them to sum 1.
	 */
	boolean optimizeWeights(int cnt, double[] w, double dPowerRatio, double[] fmin, int iFmin) {
		if (iFmin > 0)
			return false;

		if (dPowerRatio >= 1.0)
			return false;

		int i;

		DispersionSolver dispFun = new DispersionSolver(this, w, fmin, dPowerRatio);

		double nuLowDev = 0.0;
		double Q0 = dispFun.evaluate(nuLowDev);
		double nu = 0.0;

		// When Q0 is not negative, nu stays 0 and no root search is needed.
		if (Q0 >= 0.0) {
			double rad = dPowerRatio * dPowerRatio - Q0;
			if (rad < 0.0)
				rad = 0.0;
			dispFun = new DispersionSolver(this, w, fmin, Math.sqrt(rad));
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
			double w1d = 1.0 / (fmin[i] + nu);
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

		IndexSorter.sort(values, indices, peakValues);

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

	private boolean selectChannels(double dLevel, Zmat m, Zmat[] mic, Zmat[] a2, Zmat[] a1) {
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
				channelWeights[i] = levels[i] * Math.sqrt(dLevel / m.re[i][i]);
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

			if (maskFlags[is]) {
				double dSum = 0.0;
				for (i = 0; i < mmax; i++) {

					if (channelActive[i]) {
						a2[is].re[i][0] = mic[is].re[i][0];
						a2[is].im[i][0] = mic[is].im[i][0];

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
		endianNative = false;

		String sDate = dateFormat2.format(System.currentTimeMillis()) + ".bin";
		String folder2 = folder + "\\";
		String binFilePath = folder2 + sDate;

		BufferedOutputStream os = null;

		try {
			os = new BufferedOutputStream(new FileOutputStream(binFilePath));
			// dirty stays false while the header is written, then becomes true.
			dirty = false;
			logStream = new DataOutputStream(os);

			// If the header write fails, logStream is dropped but the file stays open.
			if (!defaultPrefs.writeTo(os, logStream)) {
				logStream = null;
			}
			dirty = true;
			pendingSave = true;
		} catch (FileNotFoundException e) {
			Frame frame = new Frame();
			FileDialog fd = new FileDialog(frame, translator.translate("Binary data file"), FileDialog.SAVE);
			fd.setFont(dialogFont);
			fd.setVisible(true);
			String sdir = fd.getDirectory();
			sDate = fd.getFile();
			if (sdir == null || sDate == null) {
				logStream = null;
				return;
			}
			binFilePath = sdir + sDate;
			try {
				os = new BufferedOutputStream(new FileOutputStream(binFilePath));

				dirty = false;
				logStream = new DataOutputStream(os);

				if (!defaultPrefs.writeTo(os, logStream)) {
					logStream = null;
				}
				dirty = true;
				pendingSave = true;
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
	 * into floatBuffer and copies the colored result into the display image.
	 */
	private void redraw() {
		int n = writeIndex / blockSize3;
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
			for (j0 = 0; j0 < columns; j0++) {
				float dBValue;
				// Columns are flipped, and each one is stored as a row of floatBuffer with time
				// along x.
				iDst = columns - j0 - 1;

				dBValue = spectrogram[iSrc][j0];
				// 1e-99 keeps the log finite for zero power; results are floored at -99 dB.
				double dbv = dbBase + dbScale * (float) Math.log(dBValue + 1.0e-99);
				if (dbv < -99.0)
					dbv = -99.0;
				floatBuffer[i + bufferLength * iDst] = (float) dbv;
			}
		}

		colorProcessor.setMinAndMax(biasLevel, defaultMax);
		displayProcessor.copyBits(colorProcessor.convertToRGB(), destX, destY, Blitter.COPY);
		updateRoiOffset(displayFrame);
		displayImage2.updateAndDraw();
	}

}
