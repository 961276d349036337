package dalvaRex;

/**
 * Residual function for finding a common offset that is added to a set of
 * weighted values so that they match a given ratio.
 */
class DispersionSolver implements ResidualFunction {
    int nPoints;
    double[] weights;
    double[] offsets;
    double ratio;
    double ratioSquared;

    final BX owner;

    /**
     * Constructor stores the weights, the offsets and the ratio, and
     * precomputes the squared ratio.
     */
    DispersionSolver(BX bx, double[] weights, double[] offsets, double ratio) {
        owner = bx;

        this.weights = weights;
        this.offsets = offsets;
        this.ratio = ratio;
        ratioSquared = ratio * ratio;
        // The point count comes from weights, so offsets must hold at least as many entries.
        nPoints = weights.length;
    }

    /**
     * This method computes the shift for which the last shifted offset
     * equals ratio times the first shifted offset. This is a good starting
     * point for the solver.
     */
    final double computeShift() {
        // This solves offsets[last] + s = ratio * (offsets[0] + s). With offsets 100 and 400 and
        // ratio 2, s = 200, giving 300 and 600. A ratio of exactly 1 divides by zero.
        return (ratio * offsets[0] - offsets[nPoints - 1]) / (1 - ratio);
    }

    /**
     * Returns the last offset divided by 1000.
     */
    final double maxFrequencyKhz() {
        return offsets[nPoints - 1] / 1000;
    }

    /**
     * Returns the ratio divided by the weighted sum of the inverse
     * shifted offsets.
     */
    final double scaleFor(double offset) {
        double sum = 0;
        for (int i = 0; i < nPoints; i++) {
            double shifted = offsets[i] + offset;
            sum += weights[i] / shifted;
        }
        // The square root of ratioSquared is |ratio|, so a negative ratio yields a positive scale.
        return Math.sqrt(ratioSquared) / sum;
    }

    /**
     * Residual for the given offset: the squared weighted sum of the inverse
     * shifted offsets, divided by the weighted sum of their squares, minus
     * the squared ratio.
     */
    @Override
    public double evaluate(double offset) {
        double sumInv = 0;
        double sumSq = 0;
        for (int i = 0; i < nPoints; i++) {
            double shifted = offsets[i] + offset;
            sumSq += weights[i] / (shifted * shifted);
            sumInv += weights[i] / shifted;
        }
        // The residual is zero when (sum w/s)^2 = ratio^2 * sum w/s^2. A shifted offset of zero
        // makes the sums infinite.
        return (sumInv * sumInv) / sumSq - ratioSquared;
    }
}
