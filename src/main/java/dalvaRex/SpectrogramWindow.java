/*
 * An ImageWindow that creates the owner's frame scrollbar, places it under the image and listens
 * to it. Every adjustment is passed to owner.seekTo.
 */
package dalvaRex;

import ij.ImagePlus;
import ij.gui.ImageWindow;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * The spectrogram window, with the frame slider (owner.frameScrollbar) under the image; moving the
 * slider shows that frame of the ring buffer.
 */
class SpectrogramWindow extends ImageWindow implements AdjustmentListener {

    final BX owner;

    SpectrogramWindow(BX bx, ImagePlus imp) {
        super(imp);
        owner = bx;
        // Value 0, visible amount 1, range 0 to bufferLength. Because AWT subtracts the visible
        // amount from the maximum, the highest reachable value is bufferLength - 1.
        owner.frameScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, owner.bufferLength);
        owner.frameScrollbar.addAdjustmentListener(this);
        add(owner.frameScrollbar);
        pack();
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Also reached when an AdjustmentEvent is dispatched to the scrollbar directly, not only
        // by user drags.
        owner.seekTo(owner.frameScrollbar.getValue(), false);
    }
}
