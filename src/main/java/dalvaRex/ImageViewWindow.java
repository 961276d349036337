package dalvaRex;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * This subclass of ImageWindow keeps track when the window is closed so that the main program will know about
 * it.
 */
   class ImageViewWindow extends ImageWindow implements ComponentListener, WindowListener {

        final BX owner;

        ImageViewWindow(BX bx,ImagePlus imp, ImageCanvas ic) {
            super(imp, ic);
            owner = bx;
            addWindowListener(this);
            addComponentListener(this);
        }

        // Override createSubtitle method so that the window doesn't show ImageJ's default subtitle.
        public String createSubtitle() {
            String subtitle = null;
            if (owner != null && owner.useCustomSubtitle) // ImageWindow paints before owner is set
                subtitle = owner.windowSubtitle;
            else
                subtitle = "ACAM 100";

            return subtitle;
        }

        public void windowActivated(WindowEvent e) {}
        /**
         * Both closing and closed report to the owner, so imageWindowClosed can run twice for one
         * close and must tolerate repeated calls.
         */
        public void windowClosed(WindowEvent e) { owner.shutdown(); }
        public void windowClosing(WindowEvent e) { owner.shutdown(); }
        public void windowDeactivated(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
        public void componentHidden(ComponentEvent e) {}
        public void componentMoved(ComponentEvent e) {}
        // When the image window is resized a new optimal zoom level is calculated.
        public void componentResized(ComponentEvent e) {
            getCanvas().setScaleToFit(true);
            Dimension size = getSize();
            // Zoom takes the smaller of the width and height ratios so the whole image fits the
            // window. For example, an 800x600 window on a 400x400 image gives ratios 2 and 1.5, so
            // the zoom is 1.5.
            owner.displayMagnification = (double)size.width/owner.imageWidth;
            double q2 = (double)size.height/owner.imageHeight;
            if (q2<owner.displayMagnification) owner.displayMagnification = q2;
            repaint();
        }
        public void componentShown(ComponentEvent e) {}

        // Sets a flag indicating that the component size changed so the zoom factor has to be updated.
        public void setSliderHeight(int height) {
            // The height argument is ignored; only the resize flag is set.
            owner.windowResized = true;
        }

    }
