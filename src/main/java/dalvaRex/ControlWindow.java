/*
 * Builds the AWT control frame as a GridBagLayout grid, stores each control in its BX field and
 * wires it to a BX method or a saved setting. Freeze acts by mode: in file mode it only raises
 * abortRequested so processing stops at the end of a row, and in array mode it calls
 * freezeSampling. Spectrum starts a SpectrumThread, or cancels one through the same abortRequested
 * flag. Record toggles BX.recordingMovie, and MainLoop then appends each drawn frame to
 * frameStack. Closing the window shuts the program down through BX.shutdown.
 */
package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.util.Tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The control window: replay/acquisition buttons, spectrum sweep, recording, logging and the
 * display settings. The controls are BX's fields, so the rest of the program can switch them.
 */
class ControlWindow extends Frame {

    final BX owner;
    final GridBagLayout layout = new GridBagLayout();
    /**
     * The sweep started last; spectrum checks isAlive on it to decide whether a press starts a
     * sweep or cancels one.
     */
    SpectrumThread sweep = null;

    ControlWindow(BX bx, String title) {
        super(title);
        owner = bx;
        setLayout(layout);
        setFont(owner.dialogFont);

        owner.statusLabel = new JLabel(" ");
        // wide enough for the sweep's progress messages
        FontMetrics fm = getFontMetrics(owner.dialogFont);
        // The label's size is fixed from a template string, so changing status text never re-lays
        // out the grid.
        owner.statusLabel.setPreferredSize(new Dimension(fm.stringWidth("Processing frequency 000/000:   00.000 kHz Frame 0/0"), fm.getHeight() + 4));
        put(owner.statusLabel, 0, 0, 3);

        // While running, only Freeze is enabled (the state resumeAcquisition sets).
        owner.freezeButton = put(new JButton(tr("Freeze")), 0, 1, 1);
        owner.freezeButton.addActionListener(e -> {
            if (owner.fileMode)
                owner.abortRequested = true; // processBlock calls setIdleState at the end of the row
            else
                owner.freezeSampling();
        });
        owner.resumeButton = put(new JButton(tr("Resume")), 1, 1, 1);
        owner.resumeButton.setEnabled(false);
        owner.resumeButton.addActionListener(e -> owner.requestResume());
        owner.spectrumButton = put(new JButton(tr("Spectrum")), 2, 1, 1);
        owner.spectrumButton.setEnabled(false);
        owner.spectrumButton.addActionListener(e -> spectrum());

        owner.recordButton = put(new JButton(tr("Record")), 0, 2, 1);
        owner.recordButton.addActionListener(e -> record());
        owner.saveButton = put(new JButton(tr("Save") + (owner.outputMode == 0 || owner.outputMode == 2 ? " .mp4" : " .tif")), 1, 2, 1);
        owner.saveButton.addActionListener(e -> owner.saveStack());
        JButton partition = put(new JButton(tr("Partition")), 2, 2, 1);
        partition.addActionListener(e -> {
            if (owner.roiGroup != null)
                owner.roiGroup.toFront();
            else
                new PressureWindow(owner, tr("Partition"));
        });

        // logCheckBox chooses what logButton does: .bin logging, or a PNG snapshot (logChoice 0)
        owner.logButton = put(new JButton(), 0, 3, 1);
        owner.logButton.addActionListener(e -> owner.saveOrToggleLog());
        owner.logCheckBox = put(new JCheckBox(tr("Log .bin data"), owner.logChoice != 0), 1, 3, 2);
        owner.logCheckBox.addActionListener(e -> {
            // Saved under optinav.rightClickChoice as 1 for .bin logging and 0 for PNG snapshots.
            owner.logChoice = owner.logCheckBox.isSelected() ? 1 : 0;
            owner.settings.put("optinav.rightClickChoice", owner.logChoice);
            logLabel();
        });
        // Sets the text once now, since the button was created without a label.
        logLabel();

        put(new JLabel(tr("Resolution")), 0, 4, 1);
        owner.resolutionCombo = put(new JComboBox(owner.resolutionNames), 1, 4, 2);
        // The combo index is the binning value itself, so resolutionNames must be listed in
        // binning order.
        owner.resolutionCombo.setSelectedIndex(owner.binning);
        owner.resolutionCombo.addActionListener(e -> {
            int i = owner.resolutionCombo.getSelectedIndex();
            // setResolution selects the item itself; only a new choice is applied
            if (i >= 0 && i != owner.binning)
                owner.setResolution(i, false);
        });

        put(new JLabel(tr("Frequency")), 0, 5, 1);
        // With a visible amount of 1 the value runs from 0 to spectrumLength - 1, which is exactly
        // the range of frequency bins.
        owner.frequencyScrollbar = put(new Scrollbar(Scrollbar.HORIZONTAL, owner.frequencyBin, 1, 0, owner.spectrumLength), 1, 5, 2);
        owner.frequencyScrollbar.addAdjustmentListener(e -> frequency(owner.frequencyScrollbar.getValue()));

        put(new JLabel(tr("Averaging time, s")), 0, 6, 1);
        owner.decayTimeBox = put(new TextField(IJ.d2s(owner.decayTime, 3), 6), 1, 6, 2);
        owner.decayTimeBox.addTextListener(e -> {
            // Tools.parseDouble gives NaN for text it cannot parse; NaN and negative values fail d
            // >= 0, so half-typed input leaves decayTime unchanged.
            double d = Tools.parseDouble(owner.decayTimeBox.getText());
            if (d >= 0) {
                owner.decayTime = d;
                owner.settings.put("optinav.decayTime", d);
            }
        });

        // The audio line starts muted, so Mute starts selected.
        owner.muteCheckBox = put(new JCheckBox(tr("Mute"), true), 0, 7, 1);
        owner.muteCheckBox.addActionListener(e -> {
            // When muteControl is null the box has no effect.
            if (owner.muteControl != null)
                owner.muteControl.setValue(owner.muteCheckBox.isSelected());
        });
        owner.arrayLoadedCheckBox = put(new JCheckBox(tr("Array loaded"), false), 1, 7, 2);
        owner.arrayLoadedCheckBox.setEnabled(false);
        owner.arrayLoadedCheckBox.addActionListener(e -> owner.arrayLoaded = owner.arrayLoadedCheckBox.isSelected());

        // The frame itself forwards keys to BX, as do the controls added through put.
        addKeyListener(owner);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                owner.shutdown();
            }
        });
        pack();
    }

    /**
     * Every label goes through owner.translator, so it must be set before this constructor runs.
     */
    String tr(String s) {
        return owner.translator.translate(s);
    }

    // Adds c at column x, row y over w columns, in the dialog font; buttons and check boxes pass
    // the arrow keys to BX.
    <T extends Component> T put(T c, int x, int y, int w) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.gridwidth = w;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(2, 4, 2, 4);
        c.setFont(owner.dialogFont);
        if (c instanceof JButton || c instanceof JCheckBox)
            c.addKeyListener(owner);
        layout.setConstraints(c, g);
        add(c);
        return c;
    }

    void logLabel() {
        // In snapshot mode the button saves a PNG; otherwise its label follows logActive,
        // switching between starting and stopping a log.
        if (owner.logChoice == 0)
            owner.logButton.setLabel(tr("Save") + " .png");
        else
            owner.logButton.setLabel(tr(owner.logActive ? "Stop log" : "Log .bin data"));
    }

    // Starts a spectrum sweep, or stops the one running.
    void spectrum() {
        if (sweep != null && sweep.isAlive()) {
            // Cancelling only raises the shared abortRequested flag; the thread is neither
            // interrupted nor joined.
            owner.abortRequested = true;
            return;
        }
        // Cleared first, so a flag left set by Freeze or by an earlier cancel does not carry into
        // the new sweep.
        owner.abortRequested = false;
        sweep = new SpectrumThread(owner);
        sweep.start();
    }

    // Starts recording the displayed frames and the focused audio; pressed again, stops and shows them.
    void record() {
        if (!owner.recordingMovie) {
            // Each recording restarts audioPos at 0 and gets a new stack sized to the display
            // image, so nothing from a previous take remains.
            owner.audioPos = 0;
            owner.frameStack = new ImageStack(owner.imageWidth, owner.imageHeight);
            owner.recordingMovie = true;
        } else {
            owner.recordingMovie = false;
            // A recording stopped before any frame was added opens no window.
            if (owner.frameStack.getSize() > 0) {
                owner.stackImage = new ImagePlus(tr("Movie"), owner.frameStack);
                owner.stackImage.show();
            }
        }
    }

    // What the up and down keys do in BX.keyPressed, for the bin chosen with the slider
    void frequency(int bin) {
        // Ignores an unchanged bin and any value out of range, so seeking happens only on a real
        // change.
        if (bin == owner.frequencyBin || bin < 0 || bin >= owner.spectrumLength)
            return;
        owner.frequencyBin = bin;
        owner.frequency = owner.frequencies[bin];
        // Expresses the frequency as a multiple of the rotation rate: 120 Hz at 3600 rpm (60
        // rev/s) is order 2.
        owner.currentOrder = owner.frequency / (owner.engineRpm / 60.0f);
        int frame = owner.frameScrollbar.getValue();
        // The current frame is sought again, so the map and the spectrogram ROI follow the new bin
        // without moving in time.
        owner.seekTo(frame, true);
        owner.busy = true;
        owner.placeSpectrogramRoi(frame);
    }
}
