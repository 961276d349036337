/*
 * Runs the data producer on its own thread. It first waits until BX has set acquiring and, in file
 * mode, opened dataSource. It then refills one block array of activeChannels × blockSize ints and
 * hands it to BX.storeBlock, over and over. Before each store it spins until
 * spectrogramThread.seen equals writeIndex, so producer and consumer move through the ring in
 * lockstep. In array mode a daemon thread also copies scaled camera frames into cameraPixels under
 * that array's monitor. terminate sets done and interrupts, which cuts short whichever pause is
 * running.
 */
package dalvaRex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * The producer: puts blocks of 40 channels into the ring buffer through BX.storeBlock, from the
 * replayed file (paced by ReplaySource) or from the array, and in live mode keeps cameraPixels
 * filled from the camera.
 */
class AcquisitionThread extends Thread {

    final BX owner;
    /**
     * Volatile because both this thread and the camera thread read it while terminate writes it
     * from elsewhere.
     */
    volatile boolean done = false;

    AcquisitionThread(BX bx) {
        super();
        owner = bx;
    }

    void terminate() {
        done = true;
        // The interrupt wakes a sleeping pause early; pause swallows it and each loop then
        // rechecks done.
        interrupt();
    }

    public void run() {
        // BX.run sets acquiring once the file is open, or once the licence has been checked and
        // the array set up.
        while (!done && !(owner.acquiring && (!owner.fileMode || owner.dataSource != null)))
            pause(20);
        if (done)
            return;
        // The same array is refilled for every block, so its contents change with each read.
        int[] block = new int[owner.activeChannels * owner.blockSize];
        if (owner.fileMode) {
            while (!done) {
                // The row's frame is taken when its last block is processed: read on only after that.
                while (!done && owner.acquiring && owner.spectrogramThread.seen != owner.writeIndex)
                    pause(1);
                // While frozen the file is not read on.
                if (!owner.acquiring) {
                    pause(10);
                    continue;
                }
                owner.dataSource.readBlock(block);
                store(block);
            }
        } else {
            // Daemon, so a camera thread still blocked in grab does not keep the JVM running.
            Thread camera = new Thread(this::grabCamera);
            camera.setDaemon(true);
            camera.start();
            try {
                owner.ccmAccess.startInput();
                // The array delivers blocks while frozen too; storeBlock drops them then.
                while (!done && owner.ccmAccess.readTimeDomainBlock(block))
                    store(block);
            } catch (Exception e) {
                // After terminate an exception from the stopped input is expected, so it is not
                // reported.
                if (!done)
                    owner.showError("Array input stopped: " + e);
            }
        }
    }

    // Waits until the consumer has processed every block written so far, so that none is skipped
    // or counted twice (processBlock takes the newest block), then writes the block to the ring.
    private void store(int[] block) {
        while (!done && owner.acquiring && owner.spectrogramThread.seen != owner.writeIndex)
            pause(1);
        owner.storeBlock(block);
    }

    // Grabs camera frames and scales them into cameraPixels; cameraReady is set even without a camera.
    void grabCamera() {
        FrameGrabber grabber = null;
        try {
            grabber = FrameGrabber.createDefault(owner.arrayCameraIndex);
            grabber.start();
            owner.frameGrabber = grabber;
        } catch (Throwable e) {
            grabber = null;
        }
        owner.cameraReady = true;
        int w = owner.imageWidth, h = owner.imageHeight;
        // The int raster of this image is read directly, so drawing into scaled updates pixels
        // with no extra copy.
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) scaled.getRaster().getDataBuffer()).getData();
        while (grabber != null && !done) {
            try {
                Frame frame = grabber.grab();
                BufferedImage image = frame == null ? null : owner.frameConverter.convert(frame);
                if (image == null)
                    continue;
                Graphics2D g = scaled.createGraphics();
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                // A reader that also locks cameraPixels sees one whole frame, never a mix of two.
                synchronized (owner.cameraPixels) {
                    System.arraycopy(pixels, 0, owner.cameraPixels, 0, pixels.length);
                }
            } catch (Exception e) {
                // Any failure in grab or convert ends the camera loop for good, and the last
                // copied frame stays in cameraPixels.
                break;
            }
        }
    }

    /**
     * Interruption only shortens the sleep and clears the flag; callers recheck done themselves.
     */
    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
