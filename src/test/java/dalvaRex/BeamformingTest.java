/*
 * Checks BX's numeric routines by calling them directly. beamformer() configures a bare BX the way
 * a 40-channel beamforming run does, and pointSource() builds the covariance matrix of one source,
 * optionally with unequal channel gains and dead channels. The tests check peak position and gain
 * invariance in both beamforming paths, the two-thirds channel rule, eigenvalue clamping, diagonal
 * optimization, the weight equation, the FFT bin layout, header round-trips, diffraction edge
 * points and matrix display, each against hand-computed numbers.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ColorProcessor;
import java.io.*;
import Jampack.*;
import org.junit.Test;

/** The Zspec-dependent rules and numeric jobs, each through BX's own code. */
public class BeamformingTest {

    /**
     * The rows are copied, so the Zmat shares no arrays with re and im. im must have the same
     * shape as re.
     */
    static Zmat mat(double[][] re, double[][] im) throws JampackException {
        Zmat z = new Zmat(re.length, re[0].length);
        for (int i = 0; i < re.length; i++) {
            z.re[i] = re[i].clone();
            z.im[i] = im[i].clone();
        }
        return z;
    }

    /** A BX set up as run() does it for beamforming: 40 channels, 32 x 24 grid, 4 kHz. */
    static BX beamformer() throws JampackException {
        BX bx = new BX();
        bx.settings = new PrefsStore();
        bx.matrixSize = 40;
        bx.setupChannels();
        bx.gramMatrix = new Zmat(40, 40);
        bx.gainMatrix = new Zmat(40, 40);
        bx.arrayMatrix = new Zmat(40, 40);
        bx.inverseMatrix = new Zmat(40, 40);
        bx.diagBuffer = new float[40];
        bx.sampleRate = 48000;
        bx.fftSize = 1024;
        bx.spectrumLength = 512;
        bx.frequency = 4000;
        bx.selectedMic = 0;
        bx.displayImage = new ImagePlus("display", new ColorProcessor(640, 480));
        // Resolution 0 builds the grid and steering vectors that the tests read: gridWidth,
        // gridPoints and steeringVectors.
        bx.setResolution(0, false);
        return bx;
    }

    /**
     * Covariance of a point source at grid point p (exp(+ikr) to each microphone, a little noise),
     * seen through channel gains (unequal ones stay within the 10 dB window); the channels in dead
     * have no signal and a level far below the window.
     */
    static Zmat pointSource(BX bx, int p, boolean gains, int... dead) throws JampackException {
        // Dividing 346.3 m/s by 0.0254 m per inch gives about 13634 in/s. At 4 kHz that makes k
        // about 25133 / 13634 ≈ 1.843 per inch, so positions are in inches.
        double k = 2 * Math.PI * bx.frequency / (346.3 / 0.0254);   // speed of sound at 25 C, in/s
        double[] sr = new double[40], si = new double[40];
        for (int m = 0; m < 40; m++) {
            double dx = bx.micPositions[m][0] - bx.gridPoints[p][0];
            double dy = bx.micPositions[m][1] - bx.gridPoints[p][1];
            double dz = bx.micPositions[m][2] - bx.gridPoints[p][2];
            // The gains 1 + 0.5 sin(3m) lie between 0.5 and 1.5. That is a power ratio of at most
            // 9, about 9.5 dB.
            double g = gains ? 1 + 0.5 * Math.sin(3 * m) : 1, r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            sr[m] = g * Math.cos(k * r);
            si[m] = g * Math.sin(k * r);
        }
        for (int d : dead) sr[d] = si[d] = 0;
        Zmat c = new Zmat(40, 40);
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 40; j++) {
                // Builds the outer product s s^H, which gives a Hermitian matrix.
                c.re[i][j] = sr[i] * sr[j] + si[i] * si[j];
                c.im[i][j] = si[i] * sr[j] - sr[i] * si[j];
            }
            // Adds noise on the diagonal equal to 5% of each channel's own power.
            c.re[i][i] += 0.05 * (sr[i] * sr[i] + si[i] * si[i]);
        }
        // A dead channel's diagonal of 1e-4 lies roughly 40 dB below a live channel of gain 1 or
        // more.
        for (int d : dead) c.re[d][d] = 1e-4;
        return c;
    }

    @Test
    public void beamformPeaksAtTheSourceInBothPaths() throws Exception {
        BX bx = beamformer();
        // Grid point p is column 21, row 7 of the grid.
        int w = bx.gridWidth, p = 21 + 7 * w;
        for (boolean adaptive : new boolean[] {true, false}) {
            bx.functionalBeamforming = adaptive;
            String path = adaptive ? "adaptive" : "plain";
            float[] even = new float[bx.gridSize], plane = new float[bx.gridSize];
            // even uses equal gains and plane uses unequal gains; channel 7 is dead in both.
            assertTrue(bx.beamform(pointSource(bx, p, false, 7), bx.steeringVectors, even));
            assertTrue(bx.beamform(pointSource(bx, p, true, 7), bx.steeringVectors, plane));
            assertFalse(path + ": dead channel 7 kept", bx.channelActive[7]);
            int peak = ReplayTest.argmax(plane);
            assertTrue(path + ": peak at " + peak % w + "," + peak / w + " not at 21,7",
                    Math.abs(peak % w - 21) <= 1 && Math.abs(peak / w - 7) <= 1);
            assertTrue(path + ": no contrast", plane[peak] - plane[0] > 3);
            // The channels are levelled first, so the gains change the map only by a constant.
            for (int i = 0; i < plane.length; i++)
                assertEquals(path + " at " + i, even[i] - even[peak], plane[i] - plane[peak], 0.05);
        }
    }

    @Test
    public void beamformRefusesWhenAThirdOfTheChannelsIsOutOfRange() throws Exception {
        BX bx = beamformer();
        float[] plane = new float[bx.gridSize];
        java.util.Arrays.fill(plane, 5f);
        int[] dead = new int[14];
        // Kills the even channels 0 to 26, which leaves 26 live.
        for (int i = 0; i < dead.length; i++) dead[i] = 2 * i;
        // 26 of 40 in range is enough (2 * 40 / 3 = 26); one more out of range is not.
        assertTrue(bx.beamform(pointSource(bx, 100, true, dead), bx.steeringVectors, plane));
        dead = java.util.Arrays.copyOf(dead, 15);
        // Channel 29 also dies, leaving 25, which is below 26.
        dead[14] = 29;
        assertFalse(bx.beamform(pointSource(bx, 100, true, dead), bx.steeringVectors, plane));
        // The refusing call also overwrote every 5 in the prefilled plane with 0.
        for (float v : plane) assertEquals(0f, v, 0f);
    }

    @Test
    public void clampEigenvaluesFloorsAtMaxOverRatio() throws Exception {
        // Eigenvalues 5, 0.001 and -2 with a ratio of 1000 give a floor of 5 / 1000 = 0.005. Both
        // small values are raised to it, and the expected D lists them in ascending order.
        Zspec spec = new Zspec(mat(new double[][] {{5, 0, 0}, {0, 0.001, 0}, {0, 0, -2}}, new double[3][3]));
        BX.clampEigenvalues(1000, spec);
        assertArrayEquals(new double[] {0.005, 0.005, 5}, spec.D.re, 1e-9);
    }

    @Test
    public void optimizeDiagonalAdaptiveLowersTheDiagonalByOneOverTheInverseDiagonal() throws Exception {
        // [[5, i, 0], [-i, 3, 1], [0, 1, 2]] (+) [5]: det 23, cofactors 5, 10, 14, so the diagonal
        // becomes 5 - 23/5, 3 - 23/10, 2 - 23/14; the lone 5 would drop to 0 and is floored at 5/10^3.
        Zmat g = mat(new double[][] {{5, 0, 0, 0}, {0, 3, 1, 0}, {0, 1, 2, 0}, {0, 0, 0, 5}},
                     new double[][] {{0, 1, 0, 0}, {-1, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        assertTrue(new BX().OptimizeDiagonalAdaptive(g, 3));
        double[] diagonal = {g.re[0][0], g.re[1][1], g.re[2][2], g.re[3][3]};
        assertArrayEquals(new double[] {0.4, 0.7, 5.0 / 14, 0.005}, diagonal, 1e-9);
        // The off-diagonal entries are left unchanged.
        assertEquals(1.0, g.re[1][2], 0);
        assertEquals(1.0, g.im[0][1], 1e-12);
    }

    @Test
    public void optimizeWeightsSolvesTheDispersionEquation() {
        // Q(0) = (0.5/4 + 0.5/1)^2 / (0.5/16 + 0.5/1) - 0.81 < 0, so the shift nu comes from Brent.
        double[] w = {0.5, 0.5}, fmin = {4, 1};
        assertTrue(new BX().optimizeWeights(2, w, 0.9, fmin, -1));
        assertEquals(1.0, w[0] + w[1], 1e-12);
        // w_i is proportional to 0.5 / (fmin_i + nu)^2; recover nu and check the equation.
        double q = Math.sqrt(w[0] / w[1]), nu = (4 * q - 1) / (1 - q);
        assertTrue("nu " + nu, nu > 0 && nu < 26);
        double s1 = 0.5 / (4 + nu) + 0.5 / (1 + nu), s2 = 0.5 / Math.pow(4 + nu, 2) + 0.5 / Math.pow(1 + nu, 2);
        assertEquals(0.81, s1 * s1 / s2, 1e-3);
    }

    @Test
    public void fftFindsAToneInItsBin() {
        int n = 64;
        // The twiddle tables are a quarter of the transform length.
        float[] sin = new float[n / 4], cos = new float[n / 4], x = new float[n];
        BX.makeTwiddles(n, sin, cos);
        // Five whole cycles in 64 samples put the tone exactly on bin 5, and the phase of 0.7
        // shows the power does not depend on phase.
        for (int t = 0; t < n; t++) x[t] = (float) Math.cos(2 * Math.PI * 5 * t / n + 0.7);
        BX.fft(x, 0, n, sin, cos);
        // As processBlock reads it: bins j and n - j give the two parts; a unit cosine has power 1.
        for (int j = 1; j < n / 2; j++) {
            double a = (x[j] + x[n - j]) / n, b = (x[j] - x[n - j]) / n;
            assertEquals("bin " + j, j == 5 ? 1.0 : 0.0, a * a + b * b, 1e-5);
        }
    }

    @Test
    public void prefsHeaderRoundTrip() throws Exception {
        PrefsStore out = new PrefsStore();
        out.put("data.width", 640);
        out.put("data.framesPerSecond", 23.4375);
        out.put("data.serialNumber", "SN 0042");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        assertTrue(out.writeTo(bytes, data));
        // The int must still be readable after the header, so readHeader has to stop exactly where
        // the header ends.
        data.writeInt(123456789);   // the first row int, as writeLogBlock writes it
        data.flush();
        PrefsStore in = new PrefsStore();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(in.readHeader(input));
        assertEquals(640, in.getDouble("data.width", -1), 0);
        assertEquals(23.4375, in.getDouble("data.framesPerSecond", -1), 0);
        assertEquals("SN 0042", in.getString("data.serialNumber", "none"));
        assertEquals(123456789, input.readInt());

        // Rows of silent audio with no header in front of them.
        byte[] rows = new byte[4096];
        assertFalse(new PrefsStore().readHeader(new DataInputStream(new ByteArrayInputStream(rows))));
    }

    @Test
    public void diffractionOverASquare() throws Exception {
        BX bx = new BX();
        bx.activeChannels = 1;
        double[] xs = {-5, 5, 5, -5}, ys = {-5, -5, 5, 5};
        Diffraction d = new Diffraction(bx, new double[][] {{0, 0, 0}}, xs, ys, 4, 0.5);
        // Four sides with four points each.
        assertEquals(16, d.nEdge);
        // The first side, (-5,-5) to (5,-5), gets points at x = -3, -1, 1, 3, spacing 2.
        assertArrayEquals(new double[] {-3, -5, 0}, d.xEdge[0], 1e-12);
        assertArrayEquals(new double[] {3, -5, 0}, d.xEdge[3], 1e-12);
        double k = 2.0;
        d.setup(k);
        // Entry = -cos * weight / (pi r) * exp(ikr) * (ik - 1/r), cos against the inward normal
        // (0, 1) of that side: -5 / r for the source at the centre; weight = 2 * 0.5.
        double r = Math.sqrt(34), cos = -5 / r, f = -cos * 1.0 / (Math.PI * r);
        double er = Math.cos(k * r), ei = Math.sin(k * r);
        Z e = d.TIArrayTH.get(1, 1);
        // Expanding exp(ikr)(ik - 1/r) gives the real part -cos(kr)/r - k sin(kr) and the
        // imaginary part k cos(kr) - sin(kr)/r.
        assertEquals(f * (-er / r - ei * k), e.re, 1e-12);
        assertEquals(f * (er * k - ei / r), e.im, 1e-12);
    }

    @Test
    public void showMatrixOpensATwoSliceWindow() throws Exception {
        Zmat a = mat(new double[][] {{1, 2, 3}, {4, 5, 6}}, new double[][] {{0, -1, 0}, {0, 0, 7}});
        BX.showMatrix("matrix under test", a);
        ImagePlus imp = WindowManager.getImage("matrix under test");
        assertNotNull(imp);
        try {
            assertEquals(2, imp.getStackSize());
            assertEquals(3, imp.getWidth());
            assertEquals(2, imp.getHeight());
            // getf(x, y) takes column then row. Slice 1 holds the real parts and slice 2 the
            // imaginary parts.
            assertEquals(6f, imp.getStack().getProcessor(1).getf(2, 1), 0f);
            assertEquals(7f, imp.getStack().getProcessor(2).getf(2, 1), 0f);
            assertEquals(-1f, imp.getStack().getProcessor(2).getf(1, 0), 0f);
        } finally {
            // Clearing changes lets close() proceed without a save prompt.
            imp.changes = false;
            imp.close();
        }
    }
}
