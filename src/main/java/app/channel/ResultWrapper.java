/*
 * Adapts callbacks to one result interface, with each method branching on kind. The two-argument
 * constructor always builds kind 0 around a MainActivity and the ResultWrapper to answer, while
 * the three-argument one takes any kind. For kind 0, success, error and not-implemented all end in
 * a startWarmup reply, and only success asks for the battery exemption first.
 */
package app.channel;

import android.util.Log;

import io.miroren.cairn_companion.MainActivity;

import m5.g_2;

import v5.i_2;
import v5.p_2;

/**
 * Result callback whose behaviour is picked by {@code kind}:
 * 0 remembers a pending result while the user goes through permission
 * dialogs and then reports the IMU warmup state, 1 stores restoration
 * data, any other value encodes the outcome and hands it to a reply.
 */
public final class ResultWrapper implements p_2 {
    /**
     * target and payload are cast according to kind, so a mismatched combination throws
     * ClassCastException at the first callback rather than at construction.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ResultWrapper(MainActivity activity, ResultWrapper realResult) {
        kind = 0;
        this.payload = activity;
        this.target = realResult;
    }

    /**
     * Kind 1 ignores b; the default kind passes null to the payload's a.
     */
    @Override
    public final void b() {
        switch (kind) {
            case 0: {
                ResultWrapper realResult = (ResultWrapper) target;
                MainActivity activity = (MainActivity) payload;
                realResult.d(ImuTracker.startWarmup(activity.getApplicationContext()));
                return;
            }
            case 1:
                break;
            default:
                ((g_2) payload).a(null);
                break;
        }
    }

    /**
     * The error code and message are not passed on for kind 0; the caller only sees the warmup
     * state.
     */
    @Override
    public final void c(String errorCode, String errorMessage, Object errorDetails) {
        switch (kind) {
            case 0: {
                ResultWrapper realResult = (ResultWrapper) target;
                MainActivity activity = (MainActivity) payload;
                realResult.d(ImuTracker.startWarmup(activity.getApplicationContext()));
                return;
            }
            case 1: {
                Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
                return;
            }
            default:
                ((g_2) payload).a(((i_2) ((q.e_2) target).j).c.d(errorCode, errorMessage, errorDetails));
                return;
        }
    }

    @Override
    public final void d(Object result) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) payload;
                activity.requestBatteryOptimizationExemption();
                ResultWrapper realResult = (ResultWrapper) target;
                realResult.d(ImuTracker.startWarmup(activity.getApplicationContext()));
                return;
            }
            // Kind 1 ignores result and copies the payload bytes into target's d field.
            case 1:
                ((f2.e_2) target).d = (byte[]) payload;
                return;
            default:
                ((g_2) payload).a(((i_2) ((q.e_2) target).j).c.b(result));
                return;
        }
    }

    /**
     * Nothing is checked here, so kind must match the types of target and payload.
     */
    public ResultWrapper(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
