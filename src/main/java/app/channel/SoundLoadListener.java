/*
 * Reacts to SoundPool load completions for the activity's two sounds: it sets the matching ready
 * flag, then plays a request that arrived while that sound loaded. A queued tap volume goes
 * through playTapSound, while a queued click takes brief audio focus and plays at 0.7 on both
 * channels.
 */
package app.channel;

import android.media.SoundPool;

import io.miroren.cairn_companion.MainActivity;

/**
 * Marks each sound ready once it has loaded, and plays the tap or click that was asked for while it
 * loaded. Kind 0 is the only kind the app makes.
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final MainActivity activity;
    public final SoundPool pool;

    public SoundLoadListener(int kind, MainActivity activity, SoundPool pool) {
        this.activity = activity;
        this.pool = pool;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // A status other than 0 is a failed load, which leaves the sound not ready.
        if (status != 0) {
            return;
        }
        // A sample id that matches neither sound changes nothing.
        if (sampleId == activity.tapSoundId) {
            activity.soundReady = true;
            Float volume = activity.pendingVolume;
            if (volume != null) {
                // Cleared before playing, so a later load event cannot play the same queued volume
                // again.
                activity.pendingVolume = null;
                activity.playTapSound(volume);
            }
        } else if (sampleId == activity.secondTapSoundId) {
            activity.secondTapSoundReady = true;
            if (activity.clickPending) {
                activity.clickPending = false;
                MainActivity.requestAudioFocusBriefly(activity);
                pool.play(sampleId, 0.7f, 0.7f, 1, 0, 1.0f);
            }
        }
    }
}
