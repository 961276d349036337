package dalvaRex;

import ij.IJ;
import ij.gui.Plot;
import ij.gui.Roi;

import java.awt.Color;

/**
 * This subclass of Thread calculates the spectrum over a range of frequencies
 * for one or more frames and plots the results.
 */
class SpectrumThread extends Thread {
    /**
     * In log modes index bandOffset maps to 1 kHz, so lower bands still get positive indices.
     */
    int bandOffset = 1000;
    double octaveResolution = 12;
    Plot plot = null;
    boolean previousState; // state of the "showImage" flag.
    int roiCount;

    final BX owner;

    SpectrumThread(BX bx) {
        super();
        owner = bx;

        // Remember current state of "showImage" flag so it can be restored when the thread ends.
        previousState = owner.showImage;
    }

    public void run() {

        float[] freq = null;
        float[] levels = null;
        float[][] roiLevels = null;
        float[] micLevels = null;
        int spectrumSize;
        Roi[] rois;

        // Set the number of frequency steps per octave for the band mode. Log plots use 12, linear plots none.
        if (owner.bandMode == 2) octaveResolution = 3;
        // In modes 0 and 3 the resolution is never used, because the conversions take the linear
        // branch.
        if (owner.bandMode == 0 || owner.bandMode == 3) octaveResolution = 0;

        // Keep the minimum frequency at or above the frequency resolution.
        if (owner.sweepStartFreq < 1.0 * owner.sampleRate / owner.fftSize)
            owner.sweepStartFreq = 1.0 * owner.sampleRate / owner.fftSize;
        if (owner.sweepEndFreq < owner.sweepStartFreq)
            owner.sweepEndFreq = owner.sweepStartFreq;
        // Adding 0.5 rounds to the nearest index. In linear mode at 48000 Hz with fftSize 1024,
        // 1000 Hz gives 21.33, which becomes 21. In log mode at 12 steps, 2000 Hz gives 1012.
        int start = (int) (frequencyToIndex(owner.sweepStartFreq) + 0.5);
        int end = (int) (frequencyToIndex(owner.sweepEndFreq) + 0.5);

        // Size of the new spectrum to be calculated in the loop below
        spectrumSize = end - start + 1;

        rois = owner.getActiveRois();

        // Set roiCount to the number of ROIs to track to prevent index out of bounds error
        roiCount = owner.roiCount;

        // Limit the roi count to the number of ROIs in the list, or use 0 if there is no list.
        if (owner.roiGroup != null) {
            Roi[] groupRois = owner.roiGroup.getRois();
            if (groupRois == null)
                roiCount = 0;
            else if (groupRois.length < roiCount)
                roiCount = groupRois.length;
        }

        // If ROIs aren't shown, set count to 0
        if (!owner.useRoiGroup) roiCount = 0;


        if (spectrumSize>0) {
            freq = new float[spectrumSize];
            levels = new float[spectrumSize];
            float[] dummy = new float[spectrumSize];
            micLevels = new float[spectrumSize];
            if (owner.useRoiGroup == true && roiCount > 0)
                roiLevels = new float[roiCount][spectrumSize];
        }


        // Indicate that a thread is running.
        owner.sweepRunning = true;

        // If images are to be shown, prepare the display and temporarily set the "showImage" flag so the
        // current image will be shown for each of the frames in a movie.
        if ((owner.showImagesDuringMovie || owner.recordingMovie) && owner.displayWindow != null) {
            owner.displayWindow.toFront();
            owner.render();
            owner.showImage = true;
        }

        // Create an empty string to hold the names of the windows (e.g. mic1, Beamforming, etc.) for each plot line.
        // This will get passed to the Plot legend. Initialize to "" so that it doesn't have to be set every time a level
        // is plotted.
        String legendLabels = "";
        int startFrame = owner.frameScrollbar.getValue();  // Store the frame number.

        // Loop over all frames
        for (int frame = 0; frame < owner.sweepFrameCount; frame++) {
            int pointCount = 0;
            legendLabels = "";
            // Frame to process, wrapping around at the last frame
            int frameIndex = (startFrame + frame) % owner.bufferLength;
            for (int index = start; index <= end; index++) {
                owner.frequency = indexToFrequency(index);
                // Engine order is the frequency divided by revolutions per second. An rpm of 0
                // gives infinity.
                owner.currentOrder = owner.frequency / (owner.engineRpm / 60.0f);
                // Trigger the calculation for this frame and frequency, holding syncLock so that its
                // notification cannot come before the wait below.
                synchronized (owner.syncLock) {
                    owner.seekTo(frameIndex, true);
                    // If the calculation is running in a dialog, update it with the current frequency
                    if (owner.statusLabel != null) {
                        String msg = "Processing frequency "+(pointCount+1)+"/"+spectrumSize+":   "+IJ.d2s((owner.frequency/1000),3)+" kHz "+
                                "Frame "+(frame+1)+"/"+owner.sweepFrameCount;
                        owner.statusLabel.setText(msg);
                    }
                    // Wait for sound processing thread to notify this thread that results are ready.
                    try {
                        owner.syncLock.wait();  // Wait for the results to be ready
                    } catch (InterruptedException e) {}
                }
                if (spectrumSize>0) {
                    freq[pointCount] = (float) owner.frequency;
                    levels[pointCount] = (float) owner.levelDb;
                    micLevels[pointCount] = owner.singleMicDb;
                    // Calculate the levels of all the ROIs
                    if (owner.useRoiGroup == true && roiCount > 0 && rois != null) {
                        // Loop over ROIS
                        for(int r=0;r<roiCount; r++) {
                            // Power is converted to dB. The 1E-99 term avoids log(0), and values
                            // below -99 dB are clamped to -99.
                            roiLevels[r][pointCount] = (float)(owner.dbScale * Math.log(owner.roiPower[r]+1E-99));
                            if (roiLevels[r][pointCount]< -99f) roiLevels[r][pointCount]=-99f;
                        }
                    }
                    pointCount++;
                }
                if (owner.abortRequested) break;  // Leave the loop if the flag has been set to abort the calculation.
            }
            // After an abort only the filled entries count, and the plot arrays below are trimmed
            // to this length.
            spectrumSize = pointCount;
            // The progress dialog is hidden only after the last frame finishes without an abort.
            if (owner.progressDialog != null && owner.abortRequested == false && frame == owner.sweepFrameCount - 1) {
                owner.progressDialog.hide();
            }

            // If microphones are enabled or the Beamformer is enabled then the spectrum gets plotted.
            // The displayLine flag separates whether the plot shows STFT or Beamforming.
            boolean displayLine = false;
            if (owner.useRoiGroup) {
                // The non-short-circuit | evaluates both sides, which is harmless because neither
                // side has side effects.
                displayLine =   owner.showMic |
                        (owner.plotIntegral && rois != null && roiCount > 0);  // plot a STFT line if mic is on or if ROIs and the ROI enabled flag found
            } else {
                displayLine =  owner.showMic | owner.showPeak;
            }
            // A line plot needs at least two points.
            if (spectrumSize > 1 && displayLine== true ) {
                if (owner.useRoiGroup) {  // STFT plot
                    // Textual description of the data source. This will be plotted in the graph legend.
                    if (owner.showMic == true) {
                        legendLabels = "Microphone "+(owner.selectedMic+1);
                    }
                    float[] freq2 = new float[spectrumSize];
                    float[] orders = new float[spectrumSize];
                    float[] micPlotLevels = new float[spectrumSize];
                    for(int s = 0; s < spectrumSize; s++){
                        freq2[s] = freq[s];
                        orders[s] = freq2[s] / (owner.engineRpm / 60.0f);
                        micPlotLevels[s] = micLevels[s];
                    }
                    // Create plot window
                    String units = owner.translator.translate("dB");
                    if (owner.aWeight) units = owner.translator.translate("dB") + "A";
                    String plotTitle="ROI Spectrum";
                    if (owner.sweepFrameCount > 1) plotTitle += " "+(frame+1)+"/"+owner.sweepFrameCount;
                    if (owner.fdbfActive) {
                        plot = new Plot(plotTitle,
                                owner.translator.translate("Engine Order"),
                                units);
                        plot.setFont(owner.dialogFont);
                        if (owner.showMic == true) {
                            plot.addPoints(orders, micPlotLevels, Plot.LINE);
                        }
                    } else {
                        plot = new Plot(plotTitle,
                                owner.translator.translate("Frequency, Hz"),
                                units);
                        plot.setFont(owner.dialogFont);
                        if (owner.showMic == true) {
                            plot.addPoints(freq2, micPlotLevels, Plot.LINE);
                        }
                    }
                    // Add STFT levels of each ROI
                    if (roiCount>0 && rois != null && rois.length>=roiCount) {
                        float[][] sameRoiLevels2 = new float[roiCount][spectrumSize];
                        for(int r=0;r<roiCount; r++) {
                            for(int s = 0; s < spectrumSize; s++) {
                                sameRoiLevels2[r][s] = roiLevels[r][s];
                            }
                            // ROI names may be missing so create one if needed.
                            String roiName = null;
                            if (owner.roiGroup != null && owner.roiGroup.hasLabels()) {
                                roiName = owner.roiGroup.labelAt(r);
                            }
                            if (roiName==null) roiName = "roi_"+(r+1);
                            // Legend entries are separated by newlines, one per addPoints call in
                            // the same order.
                            if (!legendLabels.equals(""))
                                legendLabels += "\n";
                            legendLabels += roiName;
                            if (rois[r].getStrokeColor() != null) {
                                plot.setColor(rois[r].getStrokeColor());
                            } else {
                                plot.setColor(Color.black);
                            }
                            if (owner.fdbfActive) {
                                plot.addPoints(orders, sameRoiLevels2[r], Plot.CIRCLE);
                            } else {
                                plot.addPoints(freq2, sameRoiLevels2[r], Plot.CIRCLE);
                            }
                        }
                        // set the color back to black and drop the plot into log scale X axis if enabled.
                        plot.setColor(Color.black);
                        if (owner.bandMode==1 || owner.bandMode==2) plot.setLogScaleX();
                    }

                } else { // Beamformer Plot
                    float[] freq2 = new float[spectrumSize];
                    float[] orders = new float[spectrumSize];
                    float[] peakPlotLevels = new float[spectrumSize];
                    float[] micPlotLevels = new float[spectrumSize];
                    for(int s = 0; s < spectrumSize; s++){
                        freq2[s] = freq[s];
                        orders[s] = freq2[s] / (owner.engineRpm / 60.0f);
                        peakPlotLevels[s] = levels[s];
                        micPlotLevels[s] = micLevels[s];
                    }
                    // Textual description of the data source. This will be plotted in the graph legend.
                    // Only plot the mic frequency if the mics are visible.
                    if (owner.showMic == true) {
                        legendLabels = "Microphone "+(owner.selectedMic+1);
                    }
                    if (owner.showPeak == true) {
                        if (!legendLabels.equals(""))
                            legendLabels += "\n";
                        legendLabels += "Beamforming Peak";
                    }
                    String units = "dB";
                    if (owner.aWeight) units += "A";
                    String plotTitle="Beamformed Spectrum";
                    if (owner.sweepFrameCount > 1) plotTitle += " "+(frame+1)+"/"+owner.sweepFrameCount;
                    // Create plot

                    if (owner.fdbfActive) {
                        plot = new Plot(plotTitle,
                                "Engine Order",
                                units);
                        plot.setFont(owner.dialogFont);
                        if (owner.bandMode==1 || owner.bandMode==2) plot.setLogScaleX();
                        if (owner.showMic == true) {
                            plot.addPoints(orders, micPlotLevels, Plot.LINE);
                        }
                        if (owner.showPeak == true) {
                            plot.addPoints(orders, peakPlotLevels, Plot.CIRCLE);
                        }
                    } else {

                        plot = new Plot(plotTitle,
                                "Frequency, Hz",
                                units);
                        plot.setFont(owner.dialogFont);
                        if (owner.bandMode==1 || owner.bandMode==2) plot.setLogScaleX();
                        if (owner.showMic == true) {
                            plot.addPoints(freq2, micPlotLevels, Plot.LINE);
                        }
                        if (owner.showPeak == true) {
                            plot.addPoints(freq2, peakPlotLevels, Plot.CIRCLE);
                        }
                    }
                }
            }

            // Drop out of movie if the "Stop Movie" button has been hit
            if (owner.abortRequested) break;

            // Update the plot to show the legend and adjust range.
            if (plot!=null) {
                if (owner.bandMode==1 || owner.bandMode==2) plot.setLogScaleX();
                plot.addLegend(legendLabels);
                // These loops widen the limits to whole decades. A lowest band of 250 gives 100
                // and a highest of 5000 gives 10000. Anything above 1 MHz keeps the 1E6 cap.
                double xLimitMin = 0.01;
                while(xLimitMin*10 < freq[0]) // limit before lowest freq band
                    xLimitMin *= 10;
                double xLimitMax = 1E6;
                while(xLimitMax/10.0 > freq[spectrumSize-1]) // limit before highest freq band
                    xLimitMax /= 10;
                // Linear modes tighten the limits to the nearest step within the decade. With
                // bands 250 and 5000 the limits become 200 and 6000. A lowest band of exactly 100
                // gives xm = 0, so the lower limit becomes 0.
                if (owner.bandMode==0 || owner.bandMode==3) {
                    int xm = 1;
                    while(xm*xLimitMin < freq[0]) // limit before 1st band
                        xm += 1 ;
                    xm -= 1;
                    xLimitMin = xLimitMin * xm;
                    xm = 1;
                    while(xLimitMax * (10-xm)/10.0 > freq[spectrumSize-1]) // limit before highest freq band
                        xm += 1;
                    xm -= 1;
                    xLimitMax = xLimitMax * (10-xm)/10.0;
                }
                if (owner.fdbfActive) {
                    // In engine order mode the frequency limits are divided by revolutions per
                    // second to match the x axis.
                    plot.setLimits(xLimitMin/(owner.engineRpm / 60.0f), xLimitMax/(owner.engineRpm / 60.0f), owner.bottomLevel, owner.defaultMax);
                } else {
                    plot.setLimits(xLimitMin, xLimitMax, owner.bottomLevel, owner.defaultMax);
                }
                plot.show();
            }
        }

        // Thread has finished, clear the flag.
        owner.sweepRunning = false;

        // Restore the "show image" flag from its value before the movie.
        owner.showImage = previousState;

    }

    // Convert array index to a frequency. Linear plots use zero as the first
    // index and log plots place the index bandOffset at 1 kHz
    double indexToFrequency(double index) {
        double frequency = 0;
        if (owner.bandMode == 0 || owner.bandMode ==3) {
            // For example, index 10 at 48000 Hz with fftSize 1024 gives 468.75 Hz.
            frequency = index * owner.sampleRate / owner.fftSize;
        } else {
            // For example, index 1012 with 12 steps per octave gives 1000 * 2^(12/12) = 2000 Hz.
            frequency = 1000.0 * Math.pow(2.0, (index - (double) bandOffset)/ octaveResolution);
        }
        return frequency;
    }

    // Convert a frequency to an array index. Linear plots use zero as the first
    // index and log plots place the index bandOffset at 1 kHz
    double frequencyToIndex(double frequency) {
        double index = 0;
        if (owner.bandMode == 0 || owner.bandMode == 3) {
            index = frequency * owner.fftSize / owner.sampleRate;
        } else {
            // This is the exact inverse of the log-mode mapping in indexToFrequency.
            index = octaveResolution * (Math.log(frequency) - Math.log(1000.0)) / Math.log(2.0) + (double)bandOffset;
        }
        return index;
    }
}
