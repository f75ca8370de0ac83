// Stand-in for the Kotlin lazy value: computed once, on the first a().
package g6;

import java.util.function.Supplier;

public final class e_2 {
    private Supplier<?> initializer;
    private Object value;

    public e_2(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object a() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
