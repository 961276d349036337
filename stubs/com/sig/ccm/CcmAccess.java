// Stands in for com.sig.ccm.CcmAccess (the microphone-array maker's device library). It behaves as a
// connected 40-channel array that delivers silence: after startInput(), readTimeDomainBlock hands out
// one block of zeros per block period (blockSize / sampleRate seconds). No real data. The settings
// belong to the one device, so every instance shares them (the program configures a second instance).
package com.sig.ccm;

public class CcmAccess {
    public static final int CHANNELS = 40;
    private static volatile int sampleRate = 51200, blockSize = 1024;
    private static volatile boolean timeDomain;
    private boolean running;
    private long nextBlockNanos;

    public void open() { }

    public void close() { stopInput(); }

    public void setSampleRate(int rate) {
        if (rate <= 0) throw new IllegalArgumentException("sample rate " + rate);
        sampleRate = rate;
    }

    public CcmVersion getFirmwareVersion() { return new CcmVersion(5, 0, 0); }
    public CcmVersion getServiceVersion() { return new CcmVersion(1, 0, 0); }
    public CcmVersion getLibraryVersion() { return new CcmVersion(1, 0, 0); }
    public String getSerialNumber() { return "STANDIN-0000"; }

    public void setTimeDomainEnabled(boolean enabled) { timeDomain = enabled; }

    public void setTimeDomainBlockSize(int size) {
        if (size <= 0) throw new IllegalArgumentException("block size " + size);
        blockSize = size;
    }

    public void setFrequencyDomainEnabled(boolean enabled) { }

    public synchronized void startInput() {
        if (!timeDomain) throw new IllegalStateException("time domain input not enabled");
        running = true;
        nextBlockNanos = System.nanoTime();
    }

    public synchronized void stopInput() { running = false; }

    /**
     * Waits for the next block period, then fills block[ch * blockSize + i] (40 channels) with zeros
     * and returns true. Returns false at once when input is not started, or when interrupted (the
     * interrupt flag stays set).
     */
    public boolean readTimeDomainBlock(int[] block) {
        int size = blockSize, n = CHANNELS * size;
        long due;
        synchronized (this) {
            if (!running) return false;
            if (block.length < n) throw new IllegalArgumentException("block shorter than " + n);
            nextBlockNanos += Math.round(size * 1e9 / sampleRate);
            due = nextBlockNanos;
        }
        try {
            for (long wait; (wait = due - System.nanoTime()) > 0; )
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        java.util.Arrays.fill(block, 0, n, 0);
        return true;
    }
}
