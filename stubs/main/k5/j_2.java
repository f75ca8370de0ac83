// Stand-in for the Flutter fragment: d0.g tells that the host injected the engine.
package k5;

public class j_2 {
    public final Delegate d0 = new Delegate();

    public static final class Delegate {
        public boolean g;
    }
}
