/*
 * Drives block processing on its own thread. It idles until activate() is called. While the owner
 * is acquiring, it follows the owner's writeIndex and calls processBlock once for each ring block
 * written. While not acquiring, it calls processBlock repeatedly and backs off when busy reports
 * nothing to do. terminate() ends the loop at its next check.
 */
package dalvaRex;

/**
 * The consumer: once activated, calls BX.processBlock for each block written to the ring while
 * acquiring, and keeps calling it while frozen so that seeks and sweeps are computed.
 */
class SpectrogramThread extends Thread {

    final BX owner;
    volatile boolean active = false;
    volatile boolean done = false;
    /** Write position up to which blocks have been processed */
    volatile int seen = 0;

    SpectrogramThread(BX bx) {
        super();
        owner = bx;
    }

    void activate() {
        active = true;
    }

    void terminate() {
        done = true;
    }

    public void run() {
        boolean following = false;
        while (!done) {
            if (!active) {
                pause(10);
            } else if (owner.acquiring) {
                // Start from the current write position whenever acquisition (re)starts.
                if (!following) {
                    // seen jumps to the current write position, so blocks written before
                    // acquisition (re)started are never processed.
                    seen = owner.writeIndex;
                    following = true;
                }
                if (seen != owner.writeIndex) {
                    owner.processBlock();
                    // seen wraps modulo blocksPerRing, the same way writeIndex does.
                    seen = (seen + 1) % owner.blocksPerRing;
                } else {
                    pause(1);
                }
            } else {
                // Reset so that the next acquisition start resynchronizes seen.
                following = false;
                owner.processBlock();
                // processBlock sets busy when it had nothing to compute.
                if (owner.busy)
                    pause(10);
            }
        }
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
