// Stands in for Jampack.Norm (NIST's Jampack complex matrix package): the Frobenius norm.
package Jampack;

public class Norm {
    public static double fro(Zmat a) {
        double max = 0.0, sum = 0.0;
        for (int i = 0; i < a.nr; i++)
            for (int j = 0; j < a.nc; j++)
                max = Math.max(max, Math.max(Math.abs(a.re[i][j]), Math.abs(a.im[i][j])));
        if (max == 0.0 || Double.isNaN(max) || Double.isInfinite(max)) return max;
        for (int i = 0; i < a.nr; i++)
            for (int j = 0; j < a.nc; j++) {
                double x = a.re[i][j] / max, y = a.im[i][j] / max;   // scaled against overflow
                sum += x * x + y * y;
            }
        return max * Math.sqrt(sum);
    }
}
