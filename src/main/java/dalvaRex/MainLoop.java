/*
 * Runs the display loop on the calling thread until terminate. It waits in 5 ms steps until both
 * redrawPending and finished are set, then builds one full frame from the current spectrogram row.
 * It copies averagedCsm into covariance under the lock on averagedCsm, then beamforms and renders
 * under gridLock. After that it updates the image, the dB spectrum, the plot and the peak list.
 * The notify on syncLock comes last, after the frame and any recorded slice are complete.
 */
package dalvaRex;

/**
 * The display loop, run on the main thread: for each new spectrogram row it beamforms the
 * averaged cross-spectral matrix, renders the map over the camera image, redraws the spectrum
 * plot and the peak list, and wakes whoever waits on syncLock (the spectrum sweep).
 */
class MainLoop {

    final BX owner;
    /** Monitor the loop idles on between rows */
    final Object lock;
    /**
     * Checked on every pass, so the loop ends within one 5 ms wait or one frame after terminate.
     */
    volatile boolean done = false;

    MainLoop(BX bx, Object lock) {
        owner = bx;
        this.lock = lock;
    }

    void terminate() {
        done = true;
    }

    void run() {
        while (!done) {
            if (!owner.redrawPending || !owner.finished) {
                synchronized (lock) {
                    try {
                        lock.wait(5);
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }
            // Cleared before the work, so a row that sets it again during this frame causes
            // another pass.
            owner.redrawPending = false;
            // Only the upper triangle of averagedCsm is kept up to date; mirror it.
            int n = owner.activeChannels;
            double[][] re = owner.covariance.re, im = owner.covariance.im;
            synchronized (owner.averagedCsm) {
                for (int i = 0; i < n; i++) {
                    for (int j = i; j < n; j++) {
                        re[i][j] = re[j][i] = owner.averagedCsm.re[i][j];
                        im[i][j] = owner.averagedCsm.im[i][j];
                        // With the imaginary part negated the copy is Hermitian, and the
                        // diagonal's imaginary part is forced to 0.
                        im[j][i] = -im[i][j];
                    }
                    im[i][i] = 0.0;
                }
            }
            synchronized (owner.gridLock) {
                owner.beamform(owner.covariance, owner.steeringVectors, owner.powerMap);
                owner.render(); // reads the grid that setResolution swaps under this lock
            }
            owner.displayImage.updateAndDraw();
            float[] row = owner.spectrogram[owner.currentRow];
            for (int k = 0; k < owner.spectrumLength; k++)
                owner.dbValues[k] = (float) (owner.dbBase + owner.dbScale * Math.log(row[k] + 1.0e-99));
            owner.updatePlot();
            if (owner.plotWindow != null)
                owner.plotWindow.drawPlot(owner.plot);
            owner.appendPeakListLine();
            // The tacho edges are edgeInterval samples apart, one revolution each.
            if (owner.fdbfActive && owner.edgeInterval > 0) {
                // Example: 48000 Hz with edges 960 samples apart gives 60 × 48000 / 960 = 3000
                // rpm.
                owner.engineRpm = (float) (60.0 * owner.sampleRate / owner.edgeInterval);
                owner.updateFrequencyFromRpm();
            }
            if (owner.recordingMovie && owner.frameStack != null)
                owner.frameStack.addSlice(null, owner.displayImage.getProcessor().duplicate());
            synchronized (owner.syncLock) {
                owner.syncLock.notifyAll();
            }
        }
    }
}
