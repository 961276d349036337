/*
 * A window that lets the user build a list of labelled ROIs taken from the display image's
 * selection. The ROIs and their labels are held in two parallel lists, and an AWT List on screen
 * mirrors them one row per entry. Constructing the window registers it as the owner's roiGroup,
 * and close() clears that again. Every add, remove and close calls changed(), which flags the
 * owner to rebuild the peak-list columns and recompute the frame. Other threads read the ROIs
 * through the synchronized getters.
 */
package dalvaRex;

import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

/**
 * The ROI partition window: a list of labelled ROIs of the display image whose levels are
 * computed, shown and listed while it is open.
 */
class PressureWindow extends Frame {

    final BX owner;
    /**
     * rois, labels and the entries of list stay index-aligned. Every change touches all three
     * inside synchronized(this), so getRois and labelAt never see the lists at different lengths.
     */
    final ArrayList<Roi> rois = new ArrayList<Roi>();
    final ArrayList<String> labels = new ArrayList<String>();
    final List list = new List(8);
    final TextField labelField = new TextField(12);

    PressureWindow(BX bx, String title) {
        super(title);
        owner = bx;
        setFont(owner.dialogFont);
        Panel top = new Panel();
        top.add(new Label(owner.translator.translate("Label")));
        top.add(labelField);
        Button add = new Button(owner.translator.translate("Add"));
        add.addActionListener(e -> addRoi());
        top.add(add);
        Button remove = new Button(owner.translator.translate("Remove"));
        remove.addActionListener(e -> removeRoi());
        top.add(remove);
        add(top, BorderLayout.NORTH);
        add(list, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
        // A zero width means no bounds were kept from an earlier close, so the packed size is used
        // instead.
        if (owner.partitionWindowWidth != 0)
            setBounds(owner.partitionWindowX, owner.partitionWindowY, owner.partitionWindowWidth, owner.partitionWindowHeight);
        // The window is registered before changed() is called, so the recompute it triggers
        // already sees this group.
        owner.roiGroup = this;
        owner.useRoiGroup = true;
        changed();
        setVisible(true);
    }

    // Takes the display image's current selection with the label typed.
    void addRoi() {
        Roi roi = owner.displayImage.getRoi();
        if (roi == null) {
            owner.showError(owner.translator.translate("Draw a selection on the display first"));
            return;
        }
        // The ROI is stored as a clone, so a new selection drawn on the display later leaves this
        // entry as it was.
        roi = (Roi) roi.clone();
        String label = labelField.getText().trim();
        synchronized (this) {
            rois.add(roi);
            labels.add(label);
            Rectangle r = roi.getBounds();
            // An unlabelled entry is shown as "roi_" plus its 1-based position, e.g. "roi_3  10,20
            // 32x48". The stored label stays empty, so labelAt still returns null for that entry.
            list.add((label.length() > 0 ? label : "roi_" + rois.size()) + "  " + r.x + "," + r.y + "  " + r.width + "x" + r.height);
        }
        labelField.setText("");
        changed();
    }

    // Removes the selected entry, or the last one.
    void removeRoi() {
        synchronized (this) {
            int i = list.getSelectedIndex();
            // With no selection the last entry is removed. On an empty list i becomes -1, and the
            // method returns with nothing changed.
            if (i < 0)
                i = rois.size() - 1;
            if (i < 0)
                return;
            rois.remove(i);
            labels.remove(i);
            list.remove(i);
        }
        changed();
    }

    synchronized Roi[] getRois() {
        // Returns null rather than an empty array when no ROI is held.
        return rois.isEmpty() ? null : rois.toArray(new Roi[0]);
    }

    /**
     * True as soon as one ROI has a non-empty label.
     */
    synchronized boolean hasLabels() {
        for (String s : labels)
            if (s.length() > 0)
                return true;
        return false;
    }

    // The label of ROI i, or null when it has none.
    synchronized String labelAt(int i) {
        if (i < 0 || i >= labels.size() || labels.get(i).length() == 0)
            return null;
        return labels.get(i);
    }

    // Keeps the bounds for the next opening and the settings, then stops the partition.
    void close() {
        // The bounds go to the owner's fields, which the next constructor call reuses, and also to
        // the settings.
        Rectangle r = getBounds();
        owner.partitionWindowX = r.x;
        owner.partitionWindowY = r.y;
        owner.partitionWindowWidth = r.width;
        owner.partitionWindowHeight = r.height;
        owner.settings.put("optinav.xPAw", r.x);
        owner.settings.put("optinav.yPAw", r.y);
        owner.settings.put("optinav.wPAw", r.width);
        owner.settings.put("optinav.hPAw", r.height);
        // The group is unregistered before changed(), so the recomputed frame is drawn without the
        // partition.
        owner.useRoiGroup = false;
        owner.roiGroup = null;
        changed();
        dispose();
    }

    // New column heads in the peak list, and the frame computed again (also when frozen).
    void changed() {
        owner.peakListChanged = true;
        owner.redrawPending = true;
    }
}
