/*
 * Hands the newest full sample batch from ImuTracker to its current callback, taking and clearing
 * the shared dispatch state under ImuTracker.lock.
 */
package app.channel;

import java.util.List;

import stream.BatchCallback;

public final class BatchDispatchTask implements Runnable {
    @Override
    public final void run() {
        List batch;
        synchronized (ImuTracker.lock) {
            batch = ImuTracker.pendingBatch;
            ImuTracker.pendingBatch = null;
            // Clearing the flag lets onSensorChanged post a fresh task for the next batch.
            ImuTracker.dispatchScheduled = false;
        }

        if (batch != null) {
            BatchCallback callback = ImuTracker.callback;
            if (callback != null) {
                callback.onBatch(batch);
            }
        }
    }
}
