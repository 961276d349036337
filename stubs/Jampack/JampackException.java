// Stands in for Jampack.JampackException (NIST's Jampack complex matrix package): a checked error.
package Jampack;

public class JampackException extends Exception {
    public JampackException(String message) { super(message); }
}
