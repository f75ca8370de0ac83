/*
 * Robolectric tests of CancellationCallback and ResultWrapper: mode 0 cancels the z3.u_2 it holds,
 * another mode passes g6.g_2.a to the d7.h_2 it holds, and both return g6.g_2.a. ResultWrapper
 * kind 1 stores its bytes in the channel's d only on success.
 */
package app.coroutines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.channel.ResultWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** CancellationCallback's two modes, and ResultWrapper kind 1 (restoration data). */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    @Test
    public void modeZeroCancelsTheFutureOthersResumeTheContinuation() {
        z3.u_2 future = new z3.u_2();
        assertEquals(g6.g_2.a, new CancellationCallback(0, future).g(new IllegalStateException()));
        assertTrue(future.isCancelled());
        List<Object> resumed = new ArrayList<>();
        // A lambda that records each value passed to it.
        d7.h_2 continuation = resumed::add;
        assertEquals(g6.g_2.a, new CancellationCallback(1, continuation).g(null));
        assertEquals(List.of(g6.g_2.a), resumed);
    }

    @Test
    public void restorationResultStoresDataAndLogsErrors() {
        f2.e_2 channel = new f2.e_2();
        byte[] data = {1, 2, 3};
        new ResultWrapper(1, channel, data).d(null);
        assertArrayEquals(data, channel.d);
        // An error leaves the stored data as it was and logs the code and message under the
        // RestorationChannel tag.
        new ResultWrapper(1, channel, new byte[0]).c("E1", "broken", null);
        assertArrayEquals(data, channel.d);
        assertEquals("Error E1 while sending restoration data to framework: broken", ShadowLog.getLogsForTag("RestorationChannel").get(0).msg);
        // b leaves the earlier data in place too.
        new ResultWrapper(1, channel, new byte[0]).b();
        assertFalse(channel.d.length == 0);
    }
}
