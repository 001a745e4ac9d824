/*
 * Shared integer constants for PCM format, channel mode and waveform use (recording, playback,
 * editing), plus waveform sizing values and a boolean source flag.
 */
package effect;

public interface XEffectDefine {

    static final int JAVE_A_PCM_DEFAULT = 1;
    static final int JAVA_A_PCM_16BIT = 2;
    static final int JAVA_A_PCM_8BIT = 3;
    static final int JAVA_A_CHANNEL_STEREO = 12;
    static final int JAVA_A_CHANNEL_MONO = 4;
    static final int JAVA_A_RECORDER_WAVEFORM = 1;
    static final int JAVA_A_PLAY_WAVEFORM = 2;
    static final int JAVA_A_EDIT_WAVEFORM = 3;
    static final int JAVA_A_WAVEFORM_SPLIT_ELEMENT_SIZE = 256;
    static final int JAVA_A_WAVEFORM_POINT_ZOOM = 1000;
    static final boolean USE_C_SOURCE = true;

}
