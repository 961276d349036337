/*
 * Finds a root of a ResidualFunction on a bracketing interval with Brent's method; solve holds no
 * state between calls.
 */
package dalvaRex;

/**
 * Brent's method: a root of f between two points where f changes sign, by inverse quadratic
 * interpolation, secant steps and bisection, always keeping the root bracketed.
 */
final class BrentSolver {
    static final int MAX_ITERATIONS = 100;
    /**
     * The relative precision term in tol1, so the stop test never asks for more than double
     * precision can resolve near b.
     */
    static final double EPS = Math.ulp(1.0);

    private BrentSolver() {
    }

    /**
     * Returns x in [lo, hi] with f(x) = 0 to within tol in x. tol is an absolute tolerance in
     * the units of x (BX.optimizeWeights passes a thousandth of the largest offset, the scale of
     * the shift it solves for); 0 means machine precision. If f does not change sign between lo and hi, the end with the smaller |f| is
     * returned.
     */
    static double solve(double lo, double hi, double tol, ResidualFunction f) {
        double a = lo, b = hi;
        double fa = f.evaluate(a), fb = f.evaluate(b);
        if (fa == 0.0)
            return a;
        if (fb == 0.0)
            return b;
        // NaN at an end, or no sign change, means there is no bracket; the better end is returned
        // instead, so the result need not be a root.
        if (Double.isNaN(fa) || Double.isNaN(fb) || (fa > 0.0) == (fb > 0.0))
            return Math.abs(fa) <= Math.abs(fb) ? a : b;

        // From here on, b is the best estimate, c lies across the root from b, and a is the
        // previous b.
        double c = b, fc = fb;
        double d = b - a, e = d;
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            if ((fb > 0.0) == (fc > 0.0)) {
                // c becomes the other end of the bracket
                c = a;
                fc = fa;
                d = b - a;
                e = d;
            }
            if (Math.abs(fc) < Math.abs(fb)) {
                // b is the best estimate so far
                a = b;
                b = c;
                c = a;
                fa = fb;
                fb = fc;
                fc = fa;
            }
            // Example: b = 2 and tol = 1e-6 give tol1 = 8.9e-16 + 5e-7, about 5e-7.
            double tol1 = 2.0 * EPS * Math.abs(b) + 0.5 * tol;
            // m is half the bracket, signed toward c; the loop ends once c is within 2·tol1 of b.
            double m = 0.5 * (c - b);
            if (Math.abs(m) <= tol1 || fb == 0.0)
                return b;
            if (Math.abs(e) >= tol1 && Math.abs(fa) > Math.abs(fb)) {
                double s = fb / fa, p, q;
                if (a == c) {
                    // secant step
                    p = 2.0 * m * s;
                    q = 1.0 - s;
                } else {
                    // inverse quadratic interpolation
                    double qa = fa / fc, r = fb / fc;
                    p = s * (2.0 * m * qa * (qa - r) - (b - a) * (r - 1.0));
                    q = (qa - 1.0) * (r - 1.0) * (s - 1.0);
                }
                // After this p is non-negative, and the sign of the step is carried by q.
                if (p > 0.0)
                    q = -q;
                else
                    p = -p;
                // The interpolated step is taken only if it lands inside the bracket short of
                // three quarters of the way to c, and is smaller than half the step before last;
                // otherwise the method bisects.
                if (2.0 * p < Math.min(3.0 * m * q - Math.abs(tol1 * q), Math.abs(e * q))) {
                    e = d;
                    d = p / q;
                } else {
                    d = m;
                    e = d;
                }
            } else {
                // bisection
                d = m;
                e = d;
            }
            a = b;
            fa = fb;
            // A step shorter than tol1 is raised to tol1 toward c, so b always moves.
            b += Math.abs(d) > tol1 ? d : (m > 0.0 ? tol1 : -tol1);
            fb = f.evaluate(b);
        }
        // Reaching MAX_ITERATIONS returns the current best estimate without the tolerance having
        // been met.
        return b;
    }
}
