// Stand-in for the logging facade: hands on to android.util.Log.
package d9;

import android.util.Log;

import java.util.Arrays;

public final class a_2 {
    public static void b(Object[] args) {
        Log.w("Log", Arrays.toString(args));
    }
}
