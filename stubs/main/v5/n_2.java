// Stand-in for a Flutter method call: a is the method's name, a(key) an argument or null.
package v5;

import org.json.JSONObject;

public class n_2 {
    public final String a;
    public final JSONObject args;

    public n_2(String method, JSONObject args) {
        this.a = method;
        this.args = args;
    }

    public Object a(String key) {
        Object value = args == null ? null : args.opt(key);
        return value == JSONObject.NULL ? null : value;
    }
}
