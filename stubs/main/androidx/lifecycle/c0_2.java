// Stand-in for the Flutter binary messenger (the engine and the Dart side are not here).
// Channels register a handler by name; send carries a message from the Dart side to the handler
// and its encoded answer back to the reply; toDart carries a message to the Dart side.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.function.BiConsumer;

import m5.g_2;

public class c0_2 {
    public interface Handler {
        void onMessage(String message, g_2 reply);
    }

    public final HashMap<String, Handler> handlers = new HashMap<>();
    /** The Dart side's listener for messages the platform sends on a channel. */
    public BiConsumer<String, Object> dartSide = (channel, message) -> { };

    public void send(String channel, String message, g_2 reply) {
        Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.a(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public void toDart(String channel, Object message) {
        dartSide.accept(channel, message);
    }
}
