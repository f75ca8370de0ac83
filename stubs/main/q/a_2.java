// Stand-in for the AndroidX and Flutter static helpers the app calls; they hand on to the platform.
package q;

import android.app.Activity;
import android.content.Context;

import l5.c_2;

public final class a_2 {
    /** Registers the generated plugins: this app has none. */
    public static void g(c_2 engine) {
    }

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void i(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
