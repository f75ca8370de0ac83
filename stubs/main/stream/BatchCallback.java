// Stand-in for the Flutter event sink: onBatch sends one event to the Dart side.
package stream;

import java.util.List;

public interface BatchCallback {
    void onBatch(List batch);
}
