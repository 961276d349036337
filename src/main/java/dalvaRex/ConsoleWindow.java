/*
 * Keeps the peak list in an ImageJ TextWindow that outlives the user closing it: close only hides
 * it, and only clear empties the lines and disposes it through the superclass close.
 */
package dalvaRex;

import ij.text.TextWindow;

/**
 * The peak list: a text window with tab-separated columns, one line per result. Closing it only
 * hides it, so the headings and lines stay and BX shows it again with the next line; clear()
 * empties and really closes it before BX.openPeakList opens the next one.
 */
class ConsoleWindow extends TextWindow {
    final BX owner;

    ConsoleWindow(BX bx, String title, String headings, String text, int width, int height) {
        super(title, stripLineEnd(headings), text, width, height);
        owner = bx;
    }

    /** TextPanel splits the headings at tabs only, so a closing line break would stay in the last one. */
    private static String stripLineEnd(String s) {
        // Both kinds of line end are removed repeatedly, so "a\tb\r\n" ends as "a\tb".
        while (s.endsWith("\n") || s.endsWith("\r"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The window's close box and WindowManager hide it. */
    @Override
    public void close() {
        setVisible(false);
    }

    /** Empties the list and closes the window for good. */
    void clear() {
        getTextPanel().clear();
        // The superclass close bypasses the hiding override above.
        super.close(false);
    }
}
