// Stand-in for the Kotlin collections helper: a new list with the same items.
package h6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class j_2 {
    public static List H0(Collection items) {
        return new ArrayList<>(items);
    }
}
