// Stands in for Jampack.Z (NIST's Jampack complex matrix package): a mutable complex number.
package Jampack;

public class Z {
    public double re, im;

    public Z() { }
    public Z(double re) { this.re = re; }
    public Z(double re, double im) { this.re = re; this.im = im; }

    /** this = a * b; returns this. Either argument may be this. */
    public Z Times(Z a, Z b) {
        double r = a.re * b.re - a.im * b.im, i = a.re * b.im + a.im * b.re;
        re = r; im = i;
        return this;
    }

    /** this = a * b; returns this. */
    public Z Times(double a, Z b) {
        re = a * b.re; im = a * b.im;
        return this;
    }
}
