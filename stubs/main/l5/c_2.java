// Stand-in for the Flutter engine: c is its Dart executor, whose l is the binary messenger.
package l5;

import androidx.lifecycle.c0_2;

public class c_2 {
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        public final c0_2 l = new c0_2();
    }
}
