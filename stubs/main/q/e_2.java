// Stand-in for a Flutter method channel's incoming-call handler: decodes a call with the channel's
// codec (j) and hands it to the handler with a ResultWrapper that encodes the answer for the reply.
package q;

import androidx.lifecycle.c0_2;

import app.channel.ResultWrapper;

import m5.g_2;

import v5.i_2;
import v5.o_2;

public class e_2 implements c0_2.Handler {
    public final i_2 j;
    public final o_2 handler;

    public e_2(i_2 channel, o_2 handler) {
        this.j = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(String message, g_2 reply) {
        handler.G(j.c.a(message), new ResultWrapper(2, this, reply));
    }
}
