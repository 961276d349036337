// Stands in for Jampack.Zspec (NIST's Jampack complex matrix package): the spectral decomposition
// A = U diag(D) U^H of a Hermitian matrix by the cyclic complex Jacobi method. Eigenvalues are in
// D.re in ascending order, the unit eigenvectors are the matching columns of U. Only the Hermitian
// part (A + A^H)/2 of the argument is used; the argument is not changed.
package Jampack;

public class Zspec {
    public Zdiagmat D;
    public Zmat U;

    public Zspec(Zmat A) {
        int n = A.nr;
        // A non-square matrix gives an unchecked IllegalArgumentException in this stub, unlike
        // Jampack, whose Zspec reports this with its checked JampackException.
        if (A.nc != n) throw new IllegalArgumentException("Zspec: matrix not square");
        double[][] ar = new double[n][n], ai = new double[n][n], vr = new double[n][n], vi = new double[n][n];
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            vr[i][i] = 1.0;
            for (int j = 0; j < n; j++) {
                ar[i][j] = (A.re[i][j] + A.re[j][i]) / 2;
                ai[i][j] = (A.im[i][j] - A.im[j][i]) / 2;
                total += ar[i][j] * ar[i][j] + ai[i][j] * ai[i][j];
            }
        }
        for (int sweep = 0; sweep < 60; sweep++) {
            double off = 0.0;
            for (int p = 0; p < n; p++)
                for (int q = p + 1; q < n; q++) off += ar[p][q] * ar[p][q] + ai[p][q] * ai[p][q];
            if (off <= 1e-32 * total || off == 0.0) break;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++) {
                    double r = Math.hypot(ar[p][q], ai[p][q]);
                    if (r == 0.0) continue;
                    double a = ar[p][p], b = ar[q][q];
                    if (sweep > 3 && Math.abs(a) + 1e2 * r == Math.abs(a) && Math.abs(b) + 1e2 * r == Math.abs(b)) {
                        ar[p][q] = ai[p][q] = ar[q][p] = ai[q][p] = 0.0;
                        continue;
                    }
                    // Phase e = conj(A_pq)/|A_pq| makes the pair real; then a real rotation zeroes it.
                    double er = ar[p][q] / r, ei = -ai[p][q] / r;
                    double theta = (b - a) / (2 * r);
                    double t = 1.0 / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    if (theta < 0) t = -t;
                    if (Double.isInfinite(theta * theta)) t = 0.5 / theta;
                    double c = 1.0 / Math.sqrt(t * t + 1.0), s = t * c;
                    rotate(ar, ai, n, p, q, c, s, er, ei, true);
                    rotate(vr, vi, n, p, q, c, s, er, ei, false);
                    ar[p][p] = a - t * r;
                    ar[q][q] = b + t * r;
                    ai[p][p] = ai[q][q] = 0.0;
                    ar[p][q] = ai[p][q] = ar[q][p] = ai[q][p] = 0.0;
                }
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        java.util.Arrays.sort(order, (x, y) -> Double.compare(ar[x][x], ar[y][y]));
        D = new Zdiagmat(n);
        double[][] ur = new double[n][n], ui = new double[n][n];
        for (int k = 0; k < n; k++) {
            int j = order[k];
            D.re[k] = ar[j][j];
            for (int i = 0; i < n; i++) { ur[i][k] = vr[i][j]; ui[i][k] = vi[i][j]; }
        }
        U = new Zmat(ur, ui);
    }

    // Columns p, q of M times J = [[c, s], [-s e, c e]]; for the Hermitian A (hermitian = true)
    // rows p, q are set to the conjugates, the 2x2 block is set by the caller.
    private static void rotate(double[][] mr, double[][] mi, int n, int p, int q,
                               double c, double s, double er, double ei, boolean hermitian) {
        for (int k = 0; k < n; k++) {
            if (hermitian && (k == p || k == q)) continue;
            double pr = mr[k][p], pi = mi[k][p];
            double qr = mr[k][q] * er - mi[k][q] * ei, qi = mr[k][q] * ei + mi[k][q] * er;   // M_kq e
            double npr = c * pr - s * qr, npi = c * pi - s * qi;
            double nqr = s * pr + c * qr, nqi = s * pi + c * qi;
            mr[k][p] = npr; mi[k][p] = npi; mr[k][q] = nqr; mi[k][q] = nqi;
            if (hermitian) { mr[p][k] = npr; mi[p][k] = -npi; mr[q][k] = nqr; mi[q][k] = -nqi; }
        }
    }
}
