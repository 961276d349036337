// Stands in for Jampack.Zdiagmat (NIST's Jampack complex matrix package): diagonal entries (real parts).
package Jampack;

public class Zdiagmat {
    /**
     * Real parts only; Jampack's Zdiagmat also holds im.
     */
    public double[] re;

    Zdiagmat(int n) { re = new double[n]; }
}
