// Stands in for com.sig.ccm.CcmVersion (the microphone-array maker's device library): a version number.
package com.sig.ccm;

public class CcmVersion {
    private final int major, minor, revision;

    public CcmVersion(int major, int minor, int revision) {
        this.major = major; this.minor = minor; this.revision = revision;
    }

    public int getMajorNumber() { return major; }
    public int getMinorNumber() { return minor; }
    public int getRevisionNumber() { return revision; }

    @Override public String toString() { return major + "." + minor + "." + revision; }
}
