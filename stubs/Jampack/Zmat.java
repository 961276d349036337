// Stands in for Jampack.Zmat (NIST's Jampack complex matrix package): a complex matrix whose
// accessors use the base index bx (1); the arrays re and im are 0-based.
package Jampack;

public class Zmat {
    public int nr, nc;
    /**
     * Fixed at 1 here; Jampack's Zmat takes it from Parameters' base index, which is also 1 unless
     * changed.
     */
    public int bx = 1;
    public double[][] re, im;

    public Zmat(int nr, int nc) throws JampackException {
        if (nr < 0 || nc < 0) throw new JampackException("Negative matrix dimensions");
        this.nr = nr; this.nc = nc;
        re = new double[nr][nc];
        im = new double[nr][nc];
    }

    Zmat(double[][] re, double[][] im) {
        this.re = re; this.im = im;
        nr = re.length; nc = nr == 0 ? 0 : re[0].length;
    }

    public Z get(int i, int j) { return new Z(re[i - bx][j - bx], im[i - bx][j - bx]); }

    public void put(int i, int j, Z z) { re[i - bx][j - bx] = z.re; im[i - bx][j - bx] = z.im; }

    /** Puts a into rows r1..r2 and columns c1..c2 (inclusive, base bx). */
    public void put(int r1, int r2, int c1, int c2, Zmat a) throws JampackException {
        if (r1 < bx || r2 >= nr + bx || c1 < bx || c2 >= nc + bx || r2 - r1 + 1 != a.nr || c2 - c1 + 1 != a.nc)
            throw new JampackException("Inconsistent submatrix dimensions");
        for (int i = 0; i < a.nr; i++) {
            System.arraycopy(a.re[i], 0, re[r1 - bx + i], c1 - bx, a.nc);
            System.arraycopy(a.im[i], 0, im[r1 - bx + i], c1 - bx, a.nc);
        }
    }

    public double[][] getRe() {
        double[][] copy = new double[nr][];
        for (int i = 0; i < nr; i++) copy[i] = re[i].clone();
        return copy;
    }
}
