// Stand-in for the fragment host: s is its fragment manager, which finds a fragment by tag.
package l0;

import java.util.HashMap;

public class w_2 {
    public final Manager s = new Manager();

    public static final class Manager {
        public final HashMap<String, Object> byTag = new HashMap<>();

        public Object D(String tag) {
            return byTag.get(tag);
        }
    }
}
