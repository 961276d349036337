/*
 * Tests drive BX's startup through ImageJ macro options. session() builds a BX whose settings live
 * in a per-test temporary folder. configure() then runs configureSession with its dialogs answered
 * from an options string, and afterwards restores the calling thread. The camera list comes from
 * the videoinput.devices system property, which reset() clears after every test. The licence check
 * blocks on its dialogs, so a second thread plays the user: it polls for shown windows and presses
 * buttons on the event queue while the test thread waits for checkLicense to return.
 */
package dalvaRex;

import static org.junit.Assert.*;

import com.sig.ccm.CcmAccess;
import ij.Macro;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.GregorianCalendar;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * The live start (array camera listed, array opened, licence check) and the languages.
 * No valid key is made here: the keys tried hold letters that are no hex digits, so none can pass.
 */
public class LiveTest {
    /**
     * A fresh folder per test holds optinav_prefs.txt, so no test sees settings written by
     * another.
     */
    @Rule public TemporaryFolder home = new TemporaryFolder();

    @After public void reset() {
        // Tests that set a camera list rely on this, so their list never reaches the next test.
        System.clearProperty("videoinput.devices");
    }

    /** A BX with what run() sets up before configureSession: settings, English, the library. */
    BX session() throws Exception {
        BX bx = new BX();
        bx.dialogFont = new Font("SansSerif", Font.PLAIN, 12);
        bx.headerPrefs = new PrefsStore();
        bx.settings = new PrefsStore(home.getRoot().getPath(), "optinav_prefs.txt");
        bx.settings.load();
        bx.loadSettings();
        // The date format is taken from the translator, so it follows the language;
        // chosenLanguageTranslatesDialogsAndDates checks that configureSession replaces it.
        bx.translator = new Translator(0);
        bx.dateFormat = bx.translator.getDateFormat();
        bx.ccmAccess = new CcmAccess();
        return bx;
    }

    /** Runs configureSession, its dialogs answered by the macro options (read on "Run$_" threads). */
    static boolean configure(BX bx, String options) throws Exception {
        // The name is saved and put back in the finally block, together with clearing the options.
        // Later dialogs on this thread then never read stale answers, even when configureSession
        // throws.
        Thread t = Thread.currentThread();
        String name = t.getName();
        t.setName("Run$_live");
        Macro.setOptions(t, options);
        try {
            // The boolean is whether the session goes on: a refused input file makes it false.
            return (Boolean) ReplayTest.call(bx, "configureSession");
        } finally {
            Macro.setOptions(t, null);
            t.setName(name);
        }
    }

    static String[] items(Object choice) {
        // Items are copied in display order so whole lists can be compared with assertArrayEquals.
        Choice c = (Choice) choice;
        String[] s = new String[c.getItemCount()];
        for (int i = 0; i < s.length; i++) s[i] = c.getItem(i);
        return s;
    }

    static boolean hasLabel(Container c, String text) {
        // The search is depth-first through nested containers and matches on contains, so a label
        // with more text around the wanted words still counts.
        for (Component k : c.getComponents())
            if (k instanceof Label && ((Label) k).getText().contains(text)
                    || k instanceof Container && hasLabel((Container) k, text))
                return true;
        return false;
    }

    /** Waits for a shown licence dialog other than previous. */
    static LicenseDialog licenceDialog(Window previous) throws InterruptedException {
        // The loop polls up to 200 times with 50 ms sleeps, about 10 seconds, then gives null.
        // Skipping previous lets the caller wait for the dialog that reopens after a refused key.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof LicenseDialog && w != previous && w.isShowing())
                    return (LicenseDialog) w;
        return null;
    }

    static TextField key(LicenseDialog d) {
        // The key is the dialog's first string field.
        return (TextField) d.getStringFields().get(0);
    }

    static void press(LicenseDialog d, int button) throws Exception {
        // invokeAndWait runs the action on the event thread and waits for it, so the next step
        // sees its effects; button indexes into getButtons.
        EventQueue.invokeAndWait(() -> d.actionPerformed(
                new ActionEvent(d.getButtons()[button], ActionEvent.ACTION_PERFORMED, "")));
    }

    @Test(timeout = 30000) public void liveStartOpensArrayAndRefusesWrongKey() throws Exception {
        // One device whose name holds the array camera's, so "Connected array" is offered.
        System.setProperty("videoinput.devices", "IZONE Camera");
        BX bx = session();
        assertTrue(configure(bx, "language=English magnification=100 optinav=WRONGKEY data=[Connected array] "
                + "frames=9.8 transform=1024 maximum=25 buffer=30 special=None show"));
        assertArrayEquals(new String[] {"Connected array", "File"}, items(bx.choices.get(1)));
        assertFalse(bx.fileMode);
        assertEquals(50000, bx.sampleRate);   // both rates accepted: the last one tried wins
        // The firmware major version read from the array is kept in the settings and also appears
        // in the connection log.
        assertEquals(5, (int) bx.settings.getDouble("optinav.ccmFirmwareMajorVersionNumber", 0));
        String log = bx.connectionLogWindow.getTextPanel().getText();
        // The log text is copied first, then the window is disposed so it does not outlive the
        // test.
        bx.connectionLogWindow.dispose();
        for (String line : new String[] {"Opening CcmAccess", "No error on 50000", "firmwareVersion = 5"})
            assertTrue(line, log.contains(line));

        // As run() does next: the serial number, then the check of the key stored by the dialog.
        String serial = bx.ccmAccess.getSerialNumber();
        // The user thread writes these slots: the key first shown, whether the serial number
        // appears in a label, and whether a second dialog came up. They are read only after join.
        Object[] seen = new Object[3];
        // checkLicense blocks the test thread on its dialog, so answering must happen here.
        Thread user = new Thread(() -> {
            try {
                LicenseDialog first = licenceDialog(null);
                seen[0] = key(first).getText();
                seen[1] = hasLabel(first, serial);
                EventQueue.invokeAndWait(() -> key(first).setText("NOTAKEY"));
                press(first, 0);
                LicenseDialog second = licenceDialog(first);
                seen[2] = second != null;
                press(second, 1);
            } catch (Exception e) {
            }
        });
        user.start();
        assertFalse((Boolean) ReplayTest.call(bx, "checkLicense", serial));
        // The join is bounded, so a stuck user thread cannot hold the test past the assertions.
        user.join(5000);
        assertEquals("WRONGKEY", seen[0]);
        assertEquals(true, seen[1]);
        assertEquals("wrong key entered is refused again", true, seen[2]);
        // The typed key is stored even though it was refused.
        assertEquals("NOTAKEY", bx.settings.getString("optinav.licenseKey", ""));
    }

    @Test(timeout = 30000) public void shutdownWithNoCameraStillClosesTheLog() throws Exception {
        BX bx = session();
        bx.fileMode = false;   // live, and no camera was opened: frameGrabber is null
        boolean[] closed = {false};
        // Overriding close records that shutdown closed the log.
        bx.logStream = new java.io.DataOutputStream(new java.io.ByteArrayOutputStream() {
            @Override public void close() { closed[0] = true; }
        });
        // checkExit turns System.exit into an exception, so shutdown returns control to the test.
        // The empty checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            bx.shutdown();
            // Reaching here means shutdown returned without trying to exit.
            fail("no exit");
        } catch (SecurityException e) {
        } finally {
            // The security manager is removed in every case, so later code can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(closed[0]);
        assertNull(bx.logStream);
    }

    @Test(timeout = 30000) public void arrayOfferedOnlyWithItsCameraListed() throws Exception {
        // Three ';'-separated names. The array's entry carries extra text, yet it is expected back
        // as the array name at index 1, with a null in the third slot.
        System.setProperty("videoinput.devices", "USB Cam;IZONE Camera and device 7;Other");
        BX bx = session();
        assertArrayEquals(new String[] {"USB Cam", "IZONE Camera", null}, (String[]) ReplayTest.call(bx, "listCameraDevices"));
        assertTrue(bx.arrayCameraFound);
        assertEquals(1, bx.arrayCameraIndex);

        System.clearProperty("videoinput.devices");
        bx = session();
        assertNull(ReplayTest.call(bx, "listCameraDevices"));
        // An empty .bin file, which the file step refuses.
        File notBin = home.newFile("junk.bin");
        // Without the array only "File" is offered; the file here is refused, ending the session.
        assertFalse(configure(bx, "language=English data=File input=" + notBin + " skip=0"));
        assertArrayEquals(new String[] {"File"}, items(bx.choices.get(1)));
        // The startup dialog tells that no array is connected.
        assertTrue(hasLabel(bx.keyHandler, "No USB connection to array"));
        assertTrue(bx.fileMode);
    }

    @Test(timeout = 30000) public void chosenLanguageTranslatesDialogsAndDates() throws Exception {
        System.setProperty("videoinput.devices", "IZONE Camera");
        // A fixed local time. Adding 123 ms makes the milliseconds field non-zero, so its digits
        // and separator are tested.
        java.util.Date date = new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime();
        date.setTime(date.getTime() + 123);
        // Columns: the language choice, the name of the language field in that language, the
        // expected formatted time, the data source label, and the two button labels.
        String[][] cases = {
            {"\u4e2d\u6587", "\u8bed\u8a00", "2024\u5e7403\u670805\u65e5 14.07.09.123", "\u6570\u636e\u6765\u6e90", "\u786e\u5b9a", "\u53d6\u6d88"},
            {"Deutsche", "sprache", "05.03.2024 14.07.09,123", "Datenquelle", "OK", "Abbrechen"}};
        for (String[] c : cases) {
            BX bx = session();
            // The first run sets the language. The second answers the language field by its
            // translated key, which only works if the dialog was built in that language.
            assertTrue(configure(bx, "language=" + c[0] + " data=[Connected array]"));
            assertEquals(c[2], bx.dateFormat.format(date));
            // The next startup dialog is in the chosen language.
            assertTrue(configure(bx, c[1] + "=" + c[0]));
            assertTrue(c[3], hasLabel(bx.keyHandler, c[3]));
            assertEquals(c[4], bx.keyHandler.getButtons()[0].getLabel());
            assertEquals(c[5], bx.keyHandler.getButtons()[1].getLabel());
        }
    }
}
