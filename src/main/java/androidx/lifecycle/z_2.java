/*
 * A Runnable whose run calls abandonAudioFocus on the MainActivity it was built with; the kind
 * argument is not stored.
 */
package androidx.lifecycle;

import io.miroren.cairn_companion.MainActivity;

/** Releases the brief audio focus; kind 3 is the only kind the app makes. */
public final class z_2 implements Runnable {
    public final MainActivity activity;

    public z_2(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.abandonAudioFocus();
    }
}
