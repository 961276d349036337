/*
 * Lets callers read a sample array at any fractional position: load sets the array and its valid
 * length, and sample blends the two neighbouring samples.
 */
package dalvaRex;

/**
 * The recorded audio as a function of a fractional sample position: linear interpolation between
 * neighbouring samples, held at the first and last sample outside them. BX.saveStack reads it at
 * i / slowMotionFactor to stretch the samples over the movie's sample count.
 */
class AudioEnvelope {
    private float[] samples = new float[0];
    private int count = 0;

    /** Uses the first count entries of samples (the array is not copied). */
    void load(float[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }

    /** The value at position (in samples); 0 when nothing is loaded. */
    float sample(float position) {
        if (count == 0)
            return 0f;
        if (!(position > 0f))   // also NaN
            return samples[0];
        // Any position at or past the last index holds the last sample, which also keeps i + 1
        // below count.
        if (position >= count - 1)
            return samples[count - 1];
        // Example: position 2.25 gives i 2 and t 0.25, a quarter of the way from samples[2] to
        // samples[3].
        int i = (int) position;
        float t = position - i;
        return samples[i] + t * (samples[i + 1] - samples[i]);
    }
}
