/*
 * Produces an ascending order of indices over a double array. It insertion-sorts a scratch copy
 * together with the index array, so the caller's values are left alone and no arrays are
 * allocated.
 */
package dalvaRex;

/**
 * Sorts indices by the values they point to, leaving the values where they are.
 */
final class IndexSorter {
    private IndexSorter() {
    }

    /**
     * Fills indices[0..n-1] (n = values.length) so that values[indices[0]] <= values[indices[1]]
     * <= ... ; values is not changed. scratch (at least n long) holds a copy of the values while
     * sorting. Equal values keep their index order; NaN sorts last.
     * Example: {5, 1, 3} gives {1, 2, 0}.
     */
    static void sort(double[] values, int[] indices, double[] scratch) {
        int n = values.length;
        System.arraycopy(values, 0, scratch, 0, n);
        for (int i = 0; i < n; i++)
            indices[i] = i;
        // insertion sort of the (value, index) pairs; n is the channel count, a few dozen
        for (int i = 1; i < n; i++) {
            double v = scratch[i];
            int idx = indices[i];
            int j = i - 1;
            // Double.compare orders NaN above every number and -0.0 below 0.0; the strict > leaves
            // equal values in index order.
            while (j >= 0 && Double.compare(scratch[j], v) > 0) {
                scratch[j + 1] = scratch[j];
                indices[j + 1] = indices[j];
                j--;
            }
            scratch[j + 1] = v;
            indices[j + 1] = idx;
        }
    }
}
