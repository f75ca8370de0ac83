// Stand-in for the Flutter injector: i_3 is its asset loader.
package a0;

public final class g_2 {
    private static final g_2 INSTANCE = new g_2();
    public final Object i_3 = new p5.d_2();

    public static g_2 P() {
        return INSTANCE;
    }
}
