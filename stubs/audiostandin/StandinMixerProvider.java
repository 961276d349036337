// Sound-device stand-in for machines without a sound card: a Java Sound MixerProvider offering one
// mixer (StandinMixer) whose SourceDataLines consume bytes at the format's rate and discard them.
// It offers the mixer only when the system property audio.standin is "true", so it never hides a
// real device. Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
package audiostandin;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandinMixerProvider extends MixerProvider {
    private static StandinMixer mixer;

    private static boolean enabled() { return Boolean.getBoolean("audio.standin"); }

    private static synchronized StandinMixer mixer() {
        if (mixer == null) mixer = new StandinMixer();
        return mixer;
    }

    @Override public Mixer.Info[] getMixerInfo() {
        return enabled() ? new Mixer.Info[] { StandinMixer.INFO } : new Mixer.Info[0];
    }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (enabled() && (info == null || info.equals(StandinMixer.INFO))) return mixer();
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
