// Stands in for Jampack.Times (NIST's Jampack complex matrix package): complex matrix products.
package Jampack;

public class Times {
    /** Returns a * b; throws when a.nc != b.nr. */
    public static Zmat o(Zmat a, Zmat b) throws JampackException {
        if (a.nc != b.nr) throw new JampackException("Unconformity in product");
        int n = a.nr, m = b.nc, l = a.nc;
        double[][] cr = new double[n][m], ci = new double[n][m];
        for (int i = 0; i < n; i++) {
            double[] ar = a.re[i], ai = a.im[i], rr = cr[i], ri = ci[i];
            for (int k = 0; k < l; k++) {
                double xr = ar[k], xi = ai[k];
                if (xr == 0.0 && xi == 0.0) continue;
                double[] br = b.re[k], bi = b.im[k];
                for (int j = 0; j < m; j++) {
                    rr[j] += xr * br[j] - xi * bi[j];
                    ri[j] += xr * bi[j] + xi * br[j];
                }
            }
        }
        return new Zmat(cr, ci);
    }

    /** Returns z * a. */
    public static Zmat o(Z z, Zmat a) {
        double[][] cr = new double[a.nr][a.nc], ci = new double[a.nr][a.nc];
        for (int i = 0; i < a.nr; i++)
            for (int j = 0; j < a.nc; j++) {
                cr[i][j] = z.re * a.re[i][j] - z.im * a.im[i][j];
                ci[i][j] = z.re * a.im[i][j] + z.im * a.re[i][j];
            }
        return new Zmat(cr, ci);
    }
}
