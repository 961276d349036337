// Stands in for org.bytedeco.javacpp.videoInputLib (javacv's Windows-only videoinput camera listing
// library, excluded from the build). It lists the camera names given in the system property
// "videoinput.devices", separated by ';' (none by default).
package org.bytedeco.javacpp;

public class videoInputLib {
    public static class videoInput {
        public videoInput() { }

        private static String[] names() {
            String list = System.getProperty("videoinput.devices", "").trim();
            return list.isEmpty() ? new String[0] : list.split("\\s*;\\s*");
        }

        /**
         * Counts only the configured names; the real videoInput counts the capture devices the
         * system reports.
         */
        public static int listDevices() { return names().length; }

        public static BytePointer getDeviceName(int index) {
            String[] names = names();
            return index >= 0 && index < names.length ? new BytePointer(names[index]) : null;
        }
    }
}
