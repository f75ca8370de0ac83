// Stand-in for the Flutter fragment activity (the Flutter embedding is a host, not rebuilt here):
// onCreate creates the engine and hands it to g, which the app overrides to configure it.
package k5;

import android.app.Activity;
import android.os.Bundle;

import l0.w_2;
import l5.c_2;

public class k_2 extends Activity {
    /** The Flutter fragment, when the activity holds one. */
    public j_2 E;
    /** The fragment controller; its field i is the fragment host. */
    public final Controller z = new Controller();
    public c_2 engine;

    public static final class Controller {
        public final Object i = new w_2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new c_2();
        g(engine);
    }

    public void g(c_2 flutterEngine) {
    }
}
