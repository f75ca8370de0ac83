/*
 * Puts the given service into the foreground under notification id 4106, passing the data-sync
 * type as startForeground's third argument.
 */
package a0;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class t_2 {
    /** API 29+: the foreground start with the data-sync type the manifest declares. */
    public static void t(Service service, Notification notification) {
        service.startForeground(4106, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
