// Stand-in for a Flutter channel, kind 1 a method channel and 0 an event channel, with a plain
// JSON codec: a call is {"method":..., "args":{...}}, a success [result], an error
// [code, message, details].
package v5;

import androidx.lifecycle.c0_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stream.EventStreamHandler;

public class i_2 {
    public final c0_2 messenger;
    public final String name;
    public final Codec c = new Codec();

    public i_2(c0_2 messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(o_2 handler) {
        messenger.handlers.put(name, new q.e_2(this, handler));
    }

    /** listen hands the stream handler a sink that sends each batch to the Dart side. */
    public void c(EventStreamHandler handler) {
        messenger.handlers.put(name, (message, reply) -> {
            n_2 call = c.a(message);
            if (call.a.equals("listen")) {
                handler.setCallback(call.args, batch -> messenger.toDart(name, c.b(batch)));
            } else if (call.a.equals("cancel")) {
                handler.onCancel();
            }
            reply.a(c.b(null));
        });
    }

    public static final class Codec {
        public n_2 a(String message) {
            try {
                JSONObject call = new JSONObject(message);
                return new n_2(call.getString("method"), call.optJSONObject("args"));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid method call: " + message, e);
            }
        }

        public String b(Object result) {
            return new JSONArray().put(JSONObject.wrap(result)).toString();
        }

        public String d(String code, String message, Object details) {
            return new JSONArray().put(code).put(message).put(JSONObject.wrap(details)).toString();
        }
    }
}
