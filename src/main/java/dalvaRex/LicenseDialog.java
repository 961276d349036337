/*
 * A GenericDialog whose font grows with the magnification and whose OK and Cancel labels come from
 * a Translator for the given language.
 */
package dalvaRex;

import ij.gui.GenericDialog;

import java.awt.Font;

/**
 * The program's dialogs (startup, input file, licence key): an ImageJ GenericDialog whose font is
 * 12 pt scaled by the dialog magnification and whose OK/Cancel buttons are in the chosen language.
 */
class LicenseDialog extends GenericDialog {

    LicenseDialog(String title, double magnification, int language) {
        super(title);
        // Example: magnification 1.5 gives an 18 pt font.
        int size = (int) Math.round(12.0 * magnification);
        setFont(new Font("SansSerif", Font.PLAIN, size));
        Translator translator = new Translator(language);
        setOKLabel(translator.translate("OK"));
        setCancelLabel(translator.translate("Cancel"));
    }
}
